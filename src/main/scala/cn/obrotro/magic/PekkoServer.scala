package cn.obrotro.magic

import cn.obrotro.magic.api.http.routes.HttpRoutes
import cn.obrotro.magic.bootstrap.http.HttpServerLifecycle
import cn.obrotro.magic.infrastructure.cluster.HealthChecker
import cn.obrotro.magic.infrastructure.cluster.sharding.WorkflowSharding
import cn.obrotro.magic.workflow.actors.WorkflowSupervisor
import cn.obrotro.magic.workflow.cdc.CdcPlatformExtension
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine
import cn.obrotro.magic.workflow.scheduler.SchedulerCoordinator
import cn.obrotro.magic.workflow.scheduling.{ BoundedTableDispatcher, SnapshotOwnerBootstrap, SnapshotOwnerJdbc, TableSchedulingExtension }
import com.typesafe.config.{ Config, ConfigFactory }
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.cluster.typed.{ Cluster, ClusterSingleton, Join, SingletonActor }
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.DurationInt
import scala.util.control.NonFatal
import scala.util.{ Failure, Success }

/**
 * Starts a node: the cluster member, workflow sharding and supervision, the cron scheduler, the
 * table-scheduling and CDC platforms configured on, and the HTTP API. A failed start exits with 1;
 * the process ends when its actor system does.
 */
object PekkoServer:
  private val log = LoggerFactory.getLogger(getClass)

  def main(args: Array[String]): Unit =
    try
      // Snapshot HA registers this process as an owner and rewrites the journal settings, so it
      // runs before the actor system exists.
      val prepared = SnapshotOwnerBootstrap.prepare(ConfigFactory.load())
      // Only the server's own process may end with its actor system; test systems share the files.
      val config = ConfigFactory.parseString("pekko.coordinated-shutdown.exit-jvm = on").withFallback(prepared)
      start(ActorSystem(Behaviors.empty[Nothing], config.getString("pekko.pekko-sys"), config), config)
    catch case NonFatal(e) => fail(e)

  private def start(system: ActorSystem[Nothing], config: Config): Unit =
    given ExecutionContext = system.executionContext
    val cluster = Cluster(system)
    // Without seed nodes a bootstrapping node founds its own cluster.
    if config.getBoolean("pekko.workflow.cluster-bootstrap.enabled") && config.getStringList("pekko.cluster.seed-nodes").isEmpty
    then cluster.manager ! Join(cluster.selfMember.address)
    val runtime = TableSchedulingExtension(system).runtime
    val engine = new WorkflowExecutionEngine()(using system, summon[ExecutionContext])
    val region = WorkflowSharding.init(system, engine, config.getInt("pekko.cluster.sharding.number-of-shards"))
    val workflows = system.systemActorOf(WorkflowSupervisor.withSharding(region, runtime), "workflow-supervisor")
    val scheduler = ClusterSingleton(system).init(SingletonActor(SchedulerCoordinator(region, interval = 1.second), "SchedulerCoordinator"))
    runtime.foreach(scheduling => system.systemActorOf(BoundedTableDispatcher(scheduling, region), "table-dispatcher"))
    CdcPlatformExtension(system)
    val health = system.systemActorOf(HealthChecker(3.seconds), "health")
    HttpServerLifecycle.bind(system, HttpRoutes.createRoutes(system, health, system, scheduler, workflows)(summon[ExecutionContext])).onComplete {
      case Success(binding) => log.info(s"HTTP API of ${cluster.selfMember.address} on ${binding.localAddress}")
      case Failure(e) => fail(e)
    }

  private def fail(e: Throwable): Unit =
    log.error("Node start failed", e)
    SnapshotOwnerJdbc.context.foreach(_.close())
    // The JVM's shutdown hook ends a started actor system.
    System.exit(1)
