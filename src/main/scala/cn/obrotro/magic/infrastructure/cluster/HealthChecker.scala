package cn.obrotro.magic.infrastructure.cluster

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.Try

/** Readiness of a node: its JDBC store, its cluster membership and its disk. */
object HealthChecker:
  final case class ReadinessProbes(jdbc: () => Future[Boolean], cluster: () => Future[Boolean], disk: () => Future[Boolean])

  final case class ReadinessStatus(jdbcReady: Boolean, clusterReady: Boolean, diskReady: Boolean):
    def ready: Boolean = jdbcReady && clusterReady && diskReady

  /** Runs every probe; one that throws or fails counts as not ready and never skips the others. */
  def readiness(probes: ReadinessProbes)(implicit ec: ExecutionContext): Future[ReadinessStatus] =
    def run(probe: () => Future[Boolean]) = Future.fromTry(Try(probe())).flatten.recover { case _ => false }
    val jdbc = run(probes.jdbc)
    val cluster = run(probes.cluster)
    val disk = run(probes.disk)
    for j <- jdbc; c <- cluster; d <- disk yield ReadinessStatus(j, c, d)
