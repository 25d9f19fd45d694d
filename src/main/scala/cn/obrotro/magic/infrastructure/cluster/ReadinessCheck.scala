package cn.obrotro.magic.infrastructure.cluster

import cn.obrotro.magic.infrastructure.cluster.HealthChecker.{ ReadinessProbes, ReadinessStatus }

import java.util.concurrent.{ CompletableFuture, TimeUnit }
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ ExecutionContext, Future, Promise }

/**
 * Readiness checks that share one probe run. A run answers within `bound` of its start (not ready
 * if the probes are still going) and keeps its slot until the probes really finish, so slow probes
 * are never started twice; every check during that time gets the run's answer.
 */
final class ReadinessCheck(probes: ReadinessProbes, bound: FiniteDuration)(implicit ec: ExecutionContext):
  // The run's probes and its bounded answer.
  private var run: Option[(Future[ReadinessStatus], Future[ReadinessStatus])] = None

  def check(): Future[ReadinessStatus] = synchronized {
    // A finished run is never joined, so a check after it starts fresh probes.
    run.filterNot(_._1.isCompleted).getOrElse {
      val work = HealthChecker.readiness(probes)
      val expired = Promise[ReadinessStatus]()
      CompletableFuture
        .delayedExecutor(bound.toMillis, TimeUnit.MILLISECONDS)
        .execute(() => expired.trySuccess(ReadinessStatus(jdbcReady = false, clusterReady = false, diskReady = false)))
      val started = (work, Future.firstCompletedOf(Seq(work, expired.future)))
      run = Some(started)
      started
    }._2
  }
