/*
 * Runs CDC tasks held in a task store, driving each step through a pluggable kernel, and projects
 * stored task views through owner and capture state before returning them. Construction
 * initializes the store and claims ownership in the background, and every public operation goes
 * through `io`, which caps concurrent operations and waits for that initialization. A fixed-delay
 * poll claims grants per pool, tail before snapshot, and runs each kernel step on a worker pool,
 * recording its outcome back in the store. Stopping cancels polling, waits for in-flight steps and
 * ticks, then closes the kernel and ends ownership.
 */
package cn.obrotro.magic.workflow.cdc

import scala.concurrent.{ ExecutionContext, ExecutionContextExecutorService, Future, Promise }
import scala.util.control.NonFatal
import scala.util.{ Failure, Success }

import java.util.UUID
import java.util.concurrent.{
  Executors,
  ScheduledFuture,
  ThreadFactory,
  TimeUnit,
  ExecutorService,
  ScheduledExecutorService
}
import java.util.concurrent.atomic.{ AtomicBoolean, AtomicInteger }

import cn.obrotro.magic.workflow.bootstrap.BootstrapProgress
import cn.obrotro.magic.workflow.engine.ExecutionFailure

// ---------------------------------------------------------------------------
// Kernel boundary
// ---------------------------------------------------------------------------

final case class CdcKernelOutcome(
    progress: BootstrapProgress,
    releaseConfirmed: Boolean,
    didWork: Boolean,
    validationComplete: Boolean,
    // Ignored for STREAMING progress, where the runtime applies the tail delay;
    // for snapshot steps it is raised to at least the snapshot delay.
    nextDelayMillis: Long,
    initializationEvidence: Option[String])

/**
 * Thrown by a kernel step to ask for a retry later; the poll loop answers it with `store.defer` at
 * the tail delay instead of recording a failure.
 */
private[cdc] final class CdcKernelDeferred extends IllegalStateException("bounded validation cache occupied")

trait CdcPlatformKernel {

  /** Called once the runtime owns the store; throws to fail startup. */
  def start(): Unit

  /**
   * Capture views drive the existence check in `submit`, the readiness filter in `pollNow` and the
   * health projection in `observed`.
   */
  def captures: Vector[CdcCaptureView]

  /** Run one bounded step. */
  def run(
    task: CdcTaskRequest,
    id: String,
    cancel: Boolean,
    continuation: Option[BootstrapProgress],
    stop: () => Boolean,
    workPool: String): CdcKernelOutcome

  /** Close kernel resources; the result is recorded as the owner release confirmation. */
  def closeAndVerify(): Boolean

  /** Which task ids this runtime instance admits for `pool`. `None` = unfiltered. */
  def admissibleTasks(pool: String): Option[Set[String]] = None
}

// ---------------------------------------------------------------------------
// Runtime
// ---------------------------------------------------------------------------

/**
 * Daemon-hosted CDC task runtime: a single store owner, bounded tail and snapshot
 * steps, and a verified stop. The CDC engine is driven through {@link CdcPlatformKernel}.
 */
final class CdcPlatformRuntime(
  val store: CdcTaskStore,
  kernel: CdcPlatformKernel,
  val limits: CdcPlatformLimits,
  polling: Boolean = true,
  pollIntervalMillis: Long = 100L)
  extends CdcTaskService {

  /**
   * Random per instance; it names this owner in `beginOwner`, `claim` and `endOwner`, and its
   * first 8 characters tag thread names.
   */
  val runtimeAttemptId: String = UUID.randomUUID().toString
  /**
   * Daemon threads, so these pools never keep the JVM alive on their own.
   */
  private def threads(label: String): ThreadFactory = { r =>
    val t = new Thread(r, s"cdc-platform-$label-${runtimeAttemptId.take(8)}"); t.setDaemon(true); t
  }
  /**
   * Two control threads run initialization and every `io` body.
   */
  private val controls: ExecutorService = Executors.newFixedThreadPool(2, threads("control"))
  private val workers: ExecutorService =
    // Sized to the combined step limits, which is the most grants one poll tick can claim; e.g. 2
    // snapshot plus 3 tail steps gives 5 threads.
    Executors.newFixedThreadPool(limits.snapshotSteps + limits.tailSteps, threads("step"))
  /**
   * One clock thread runs both the poll schedule and the stop check.
   */
  private val clock: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(threads("clock"))
  private val controlEc: ExecutionContextExecutorService = ExecutionContext.fromExecutorService(controls)
  private val workerEc: ExecutionContextExecutorService = ExecutionContext.fromExecutorService(workers)

  /**
   * Running kernel steps; stop waits for this to reach zero.
   */
  private val active = new AtomicInteger
  private val pending = new AtomicInteger
  /**
   * Set by compare-and-set in `pollNow` so ticks never overlap; cleared when the tick's `io`
   * future completes.
   */
  private val ticking = new AtomicBoolean
  private val stopping = new AtomicBoolean
  private val stopped = new AtomicBoolean
  /**
   * Takes INITIALIZING, ACTIVE, UNKNOWN, FAILED, STOPPING or STOPPED.
   */
  @volatile private var ownerState = "INITIALIZING"
  @volatile private var reason: Option[String] = None
  /**
   * Succeeds after the construction block finishes, even when ownership was not obtained; fails
   * only if that block throws.
   */
  private val initialized = Promise[Unit]()
  /**
   * One shared result handed to every `stopRuntime` caller.
   */
  private val stopRequested = Promise[Boolean]()

  private def now = System.currentTimeMillis

  def status: CdcPlatformStatus =
    CdcPlatformStatus(true, ownerState, reason, active.get(), limits.snapshotSteps + limits.tailSteps)

  /**
   * With a limit of 10, an 11th concurrent call undoes its increment and fails with
   * CDC_PLATFORM_BUSY without running; if initialization failed, `f` never runs and that failure
   * is returned, and the counter is released however the call ends.
   */
  private def io[A](f: => A): Future[A] = {
    if (pending.incrementAndGet() > limits.maxPendingOperations) { pending.decrementAndGet();
      Future.failed(new CdcPlatformException("CDC_PLATFORM_BUSY")) }
    else initialized.future.flatMap(_ => Future(f)(controlEc))(ExecutionContext.parasitic).transform { r =>
      pending.decrementAndGet(); r
    }(ExecutionContext.parasitic)
  }

  /** Projects a stored view through the current owner and capture state. Without an
   * ACTIVE owner and a healthy capture, readiness and health read as unknown; cancel
   * needs an ACTIVE owner, and with an unhealthy capture only a queued, released task
   * without an execution may be canceled. */
  private def observed(v: CdcTaskView): CdcTaskView = {
    // A capture id not present in the kernel leaves `healthy` false.
    val capture = kernel.captures.find(_.captureId == v.captureId)
    val healthy = ownerState == "ACTIVE" && capture.exists(_.runtimeHealth == "HEALTHY")
    val readinessNow = if (healthy) capture.get.readiness else "UNKNOWN"
    val healthNow =
      // Example: a HEALTHY view observed 6000 ms ago reads STALE, since over 5000 ms have passed.
      if (v.phase == "CANCELED") "STOPPED"
      else if (!healthy) "UNKNOWN"
      else if (v.runtimeHealth == "HEALTHY" && now - v.observedAt > 5000L) "STALE"
      else v.runtimeHealth
    val releaseNow =
      // Without an active owner, IN_USE can no longer be vouched for.
      if (ownerState != "ACTIVE") (if (v.releaseStatus == "IN_USE") "UNKNOWN" else v.releaseStatus)
      else v.releaseStatus
    val cancelNow =
      if (ownerState != "ACTIVE" || stopping.get() || !v.cancelAllowed) false
      else if (!healthy) (v.phase == "QUEUED" && v.executionId.isEmpty && v.releaseStatus == "RELEASED")
      else true
    v.copy(captureReadiness = readinessNow, runtimeHealth = healthNow, releaseStatus = releaseNow, cancelAllowed = cancelNow)
  }

  /**
   * Without an active owner, readiness and health are blanked to UNKNOWN and carry the current
   * reason.
   */
  def captures(): Future[Vector[CdcCaptureView]] = io {
    kernel.captures.map(v =>
      if (ownerState != "ACTIVE") v.copy(readiness = "UNKNOWN", runtimeHealth = "UNKNOWN", reason = reason)
      else v)
  }

  /**
   * Checks run before any store write: not stopping, a valid request, then a configured capture.
   */
  def submit(request: CdcTaskRequest): Future[CdcTaskAcceptance] = io {
    if (stopping.get()) throw new CdcPlatformException("CDC_PLATFORM_STOPPING")
    request.validate()
    if (!kernel.captures.exists(_.captureId == request.captureId)) throw new CdcPlatformException("CAPTURE_NOT_CONFIGURED")
    val result = store.submit(request, now)
    result.copy(task = observed(result.task))
  }
  def get(taskId: String): Future[Option[CdcTaskView]] = io(store.get(taskId).map(observed))
  def listAfter(after: Option[String], limit: Int): Future[CdcTaskPage] = io {
    val p = store.listAfter(after, limit); p.copy(items = p.items.map(observed))
  }
  def cancel(taskId: String): Future[CdcTaskView] = io {
    if (ownerState != "ACTIVE" || stopping.get()) throw new CdcPlatformException("CANCEL_NOT_PERMITTED")
    val current = store.get(taskId).getOrElse(throw new CdcPlatformException("NOT_FOUND"))
    // Cancelling an already-canceled task returns its view without writing again.
    if (current.desiredState == "CANCELED" || current.phase == "CANCELED") observed(current)
    else if (!observed(current).cancelAllowed) throw new CdcPlatformException("CANCEL_NOT_PERMITTED")
    else observed(store.cancel(taskId, now))
  }

  def pollNow(): Future[Unit] =
    // Returns at once when stopping, not active or already ticking; the tick ends after claiming,
    // while its steps keep running and are tracked by `active`.
    if (stopping.get() || ownerState != "ACTIVE" || !ticking.compareAndSet(false, true)) Future.successful(())
    else io {
      val ready = kernel.captures.filter(c => c.readiness == "ADMISSION_READY" && c.runtimeHealth == "HEALTHY")
        .map(_.captureId).toSet
      // STREAMING tail steps drain before SNAPSHOT steps.
      Vector("TAIL", "SNAPSHOT").foreach { pool =>
        // Claim up to the pool's step limit; each grant runs on a worker thread.
        val maximum = if (pool == "TAIL") limits.tailSteps else limits.snapshotSteps
        var left = maximum
        var more = true
        while (left > 0 && more && !stopping.get()) {
          // Claims only from captures that are admission-ready and healthy, narrowed by the
          // kernel's filter for this pool.
          store.claim(runtimeAttemptId, pool, ready, now, kernel.admissibleTasks(pool)) match {
          case None => more = false
          case Some(g) =>
            // Counting before the step is scheduled keeps the stop check from closing the kernel
            // under it.
            left -= 1; active.incrementAndGet()
            Future {
              // Reread so a cancel recorded after the claim reaches the kernel as `cancel = true`.
              val current = store.getRecord(g.task.view.taskId).get
              val out = kernel.run(current.definition, current.view.taskId,
                current.view.desiredState == "CANCELED", store.continuation(g), () => stopping.get(), g.pool)
              if (out.releaseConfirmed) {
                // Non-streaming example: a 1000 ms snapshot delay with a 200 ms kernel request
                // gives 1000 ms; a 5000 ms request gives 5000 ms.
                store.finish(g, out.progress, out.initializationEvidence, "ADMISSION_READY",
                  out.didWork, out.validationComplete,
                  if (out.progress.phase == "STREAMING") limits.tailDelayMillis
                  else math.max(limits.snapshotDelayMillis, out.nextDelayMillis), now)
              } else {
                // Without confirmed release the step ends as ReleaseUnknown rather than
                // ADMISSION_READY.
                store.finishUnknown(g, ExecutionFailure.ReleaseUnknown, now)
              }
            }(workerEc).onComplete { result =>
              // A store error while recording a failure marks the owner UNKNOWN with
              // STORAGE_UNAVAILABLE.
              result match {
                case Failure(_: CdcKernelDeferred) =>
                  try store.defer(g, limits.tailDelayMillis, now)
                  catch { case NonFatal(_) => ownerState = "UNKNOWN"; reason = Some("STORAGE_UNAVAILABLE") }
                case Failure(e) =>
                  val code = ExecutionFailure.from(e, "cdc-step").code
                  try store.finishUnknown(g, code, now)
                  catch { case NonFatal(_) => ownerState = "UNKNOWN"; reason = Some("STORAGE_UNAVAILABLE") }
                case Success(_) => ()
              }
              // Decremented only after the outcome is recorded, so stop cannot end ownership
              // before it is persisted.
              active.decrementAndGet()
            }(ExecutionContext.parasitic)
          }
        }
      }
    }.transform(r => { ticking.set(false); r })(ExecutionContext.parasitic)

  /** Stops the runtime: refuses new work, waits for active steps to finish, then closes the kernel and releases ownership. */
  def stopRuntime(): Future[Boolean] = {
    // Only the first call sets up the stop check; later calls share the same future.
    if (stopping.compareAndSet(false, true)) {
      schedule.foreach(_.cancel(false)); ownerState = "STOPPING"
      clock.scheduleWithFixedDelay(() => {
        // Checked every 250 ms; waits for initialization to finish, even if it failed, so the
        // kernel is not closed mid-start.
        if (initialized.isCompleted && active.get() == 0 && !ticking.get() && !stopped.get()) {
          try {
            // The kernel's close verdict is persisted with the owner release.
            val clean = kernel.closeAndVerify(); val persisted = store.endOwner(runtimeAttemptId, clean, now)
            // Executors shut down only after a persisted release; otherwise `stopped` stays false
            // and later checks retry, though the future already holds false.
            if (persisted) { stopped.set(true); ownerState = "STOPPED"; stopRequested.trySuccess(true); clock.shutdown(); workers.shutdown(); controls.shutdown() }
            else { ownerState = "UNKNOWN"; reason = Some("RELEASE_UNKNOWN"); stopRequested.trySuccess(false) }
          } catch { case NonFatal(_) => ownerState = "UNKNOWN"; reason = Some("RELEASE_UNKNOWN"); stopRequested.trySuccess(false) }
        }
      }, 0L, 250L, TimeUnit.MILLISECONDS)
    }
    stopRequested.future
  }

  // Finish construction: initialize the store and claim ownership before any
  // operation is admitted.
  Future {
    store.initialize()
    // Ownership is attempted only after the store is initialized.
    val owned = store.beginOwner(runtimeAttemptId, now)
    // Without ownership the kernel is not started, but initialization still succeeds, so
    // operations run and report UNKNOWN views.
    if (!owned) {
      ownerState = "UNKNOWN"
      reason = Some("OWNER_RELEASE_UNPROVEN")
    } else if (!stopping.get()) {
      kernel.start()
      ownerState = "ACTIVE"
    }
    initialized.trySuccess(())
  }(controlEc).failed.foreach { _ =>
    // Any throw from initialize, beginOwner or start leaves the runtime FAILED, and every `io`
    // call fails.
    ownerState = "FAILED"; reason = Some("STORAGE_UNAVAILABLE")
    initialized.tryFailure(new CdcPlatformException("STORAGE_UNAVAILABLE"))
  }(ExecutionContext.parasitic)

  /**
   * Polls at a fixed delay, with the first poll one interval after construction; `stopRuntime`
   * cancels it.
   */
  private val schedule: Option[ScheduledFuture[_]] =
    if (polling) Some(clock.scheduleWithFixedDelay(() => pollNow(), pollIntervalMillis, pollIntervalMillis,
      TimeUnit.MILLISECONDS)) else None

}
