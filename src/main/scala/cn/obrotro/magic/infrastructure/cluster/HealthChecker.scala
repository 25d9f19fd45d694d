package cn.obrotro.magic.infrastructure.cluster

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ ActorRef, Behavior, DispatcherSelector }
import org.apache.pekko.cluster.MemberStatus
import org.apache.pekko.cluster.typed.Cluster
import org.apache.pekko.persistence.jdbc.db.SlickExtension

import java.io.File
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ ExecutionContext, Future }
import scala.util.Try

/** Readiness of a node: its JDBC store, its cluster membership and its disk. */
object HealthChecker:
  final case class ReadinessProbes(jdbc: () => Future[Boolean], cluster: () => Future[Boolean], disk: () => Future[Boolean])

  final case class ReadinessStatus(jdbcReady: Boolean, clusterReady: Boolean, diskReady: Boolean):
    def ready: Boolean = jdbcReady && clusterReady && diskReady

  sealed trait Command
  final case class CheckReadiness(replyTo: ActorRef[ReadinessStatus]) extends Command

  /** Runs every probe; one that throws or fails counts as not ready and never skips the others. */
  def readiness(probes: ReadinessProbes)(implicit ec: ExecutionContext): Future[ReadinessStatus] =
    def run(probe: () => Future[Boolean]) = Future.fromTry(Try(probe())).flatten.recover { case _ => false }
    val jdbc = run(probes.jdbc)
    val cluster = run(probes.cluster)
    val disk = run(probes.disk)
    for j <- jdbc; c <- cluster; d <- disk yield ReadinessStatus(j, c, d)

  /**
   * Answers readiness of this node within `bound`: a connection of the journal's database pool
   * answers, this member is Up, the working directory's disk has room.
   */
  def apply(bound: FiniteDuration): Behavior[Command] = Behaviors.setup { context =>
    val system = context.system
    given ExecutionContext = context.executionContext
    val blocking = system.dispatchers.lookup(DispatcherSelector.blocking())
    val check = ReadinessCheck(
      ReadinessProbes(
        jdbc = () =>
          Future {
            val journal = SlickExtension(system.classicSystem).database(system.settings.config.getConfig("jdbc-journal"))
            val connection = journal.database.source.createConnection()
            try connection.isValid(bound.toSeconds.toInt.max(1))
            finally connection.close()
          }(blocking),
        cluster = () => Future.successful(Cluster(system).selfMember.status == MemberStatus.Up),
        disk = () => Future.successful(new File(".").getUsableSpace > 0)
      ),
      bound
    )
    Behaviors.receiveMessage { case CheckReadiness(replyTo) =>
      check.check().foreach(replyTo ! _)
      Behaviors.same
    }
  }
