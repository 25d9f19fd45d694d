/*
 * Runs a bounded, two-phase release of a capture and records each outcome as an immutable evidence
 * snapshot. First a local close is invoked and then polled until it is confirmed. Next the server
 * is observed repeatedly, and only a confirmed observation lets the owner be closed, then the
 * observer once a second observation agrees. Each attempt runs on a small shared daemon pool. Its
 * future completes when the worker ends or when a timer fires after the combined budget, whichever
 * happens first. Atomic flags ensure closeLocal and closeOwner are each invoked at most once per
 * guard, and busy allows only one running attempt.
 */
package cn.obrotro.magic.connectors.mysql.source.capture

import java.util.UUID
import java.util.concurrent._
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}
import scala.concurrent.{Future, Promise}
import scala.util.control.NonFatal

/**
 * Both phases need a positive budget, and together they may not exceed 60000 ms; the defaults give
 * a 10000 ms overall deadline.
 */
final case class CaptureCloseBudget(localMillis: Long = 5000L, serverMillis: Long = 5000L) {
  require(localMillis > 0L && serverMillis > 0L && localMillis + serverMillis <= 60000L)
}

final case class CaptureServerRelease(
    runtimeAttemptId: String,
    status: String,
    reason: Option[String],
    sourceSessions: Vector[Long] = Vector.empty,
    stateSessions: Vector[Long] = Vector.empty,
    transactions: Vector[Long] = Vector.empty)

final case class CaptureReleaseEvidence(
    runtimeAttemptId: String,
    operationId: String,
    acceptingCommands: Boolean,
    localTermination: String,
    serverRelease: String,
    ownerReleased: Boolean,
    reusable: Boolean,
    reasonCode: Option[String],
    observedAt: Long
)

private object CaptureCloseWorkers {
  private val sequence = new AtomicLong()
  /**
   * Threads are daemons, so a stuck close never keeps the JVM alive; names carry an increasing
   * counter.
   */
  private val threads: ThreadFactory = { runnable =>
    val thread = new Thread(runnable, s"capture-close-${sequence.incrementAndGet()}")
    thread.setDaemon(true)
    thread
  }
  /**
   * Between zero and four threads, with idle ones dropped after 30 s. The SynchronousQueue holds
   * nothing, so a fifth concurrent attempt is rejected at once rather than queued.
   */
  val workers = new ThreadPoolExecutor(
    0,
    4,
    30,
    TimeUnit.SECONDS,
    new SynchronousQueue[Runnable](),
    threads)
  /**
   * One shared thread fires every attempt's overall deadline.
   */
  val timer = Executors.newSingleThreadScheduledExecutor((runnable: Runnable) => {
    val thread = new Thread(runnable, "capture-close-deadlines")
    thread.setDaemon(true)
    thread
  })
}

/**
 * Capture-owned, bounded and idempotent two-phase close state machine.
 * request() only starts a detached attempt and never blocks the caller.
 */
final class CaptureReleaseGuard(attempt: String,
                                closeLocal: () => Unit,
                                localConfirmed: () => Boolean,
                                observeServer: Boolean => CaptureServerRelease,
                                closeOwner: () => Unit,
                                ownerConfirmed: () => Boolean,
                                closeObserver: () => Unit,
                                budget: CaptureCloseBudget = CaptureCloseBudget()) {

  private val operation = UUID.randomUUID().toString
  /**
   * True while a worker runs an attempt; launch refuses to start a second.
   */
  private val busy = new AtomicBoolean(false)
  private val localInvoked = new AtomicBoolean(false)
  private val localReturned = new AtomicBoolean(false)
  private val ownerInvoked = new AtomicBoolean(false)
  private val observerClosed = new AtomicBoolean(false)
  @volatile private var localFailure = false
  @volatile private var ownerFailure = false
  /**
   * Memoised future of the first attempt, read and written only under this object's monitor.
   */
  private var first: Future[CaptureReleaseEvidence] = null
  /**
   * Pessimistic snapshot shown until an attempt records something.
   */
  private var current = CaptureReleaseEvidence(
    attempt, operation, acceptingCommands = false, "UNKNOWN", "UNKNOWN", ownerReleased = false,
    reusable = false, Some("CLOSE_IN_PROGRESS"), System.currentTimeMillis())

  def evidence: CaptureReleaseEvidence = synchronized(current)

  def request(): Future[CaptureReleaseEvidence] = synchronized {
    if (first == null) first = launch()
    first
  }

  /**
   * A new attempt runs only if the last one finished without a reusable result. Because
   * localInvoked is already set, it re-polls the local state instead of closing again.
   */
  def refresh(): Future[CaptureReleaseEvidence] = synchronized {
    if (first == null) request()
    else if (current.reusable || busy.get()) Future.successful(current)
    else launch()
  }

  /**
   * ownerReleased is re-read from ownerConfirmed on every call. Omitted phases default to UNKNOWN,
   * so a call naming only a reason downgrades local and server state. Reusable needs both phases
   * CONFIRMED, the owner released and the observer closed.
   */
  private def update(local: String = "UNKNOWN",
                     server: String = "UNKNOWN",
                     reason: Option[String]): Unit = synchronized {
    val released = ownerConfirmed() && !ownerFailure
    current = current.copy(
      localTermination = local,
      serverRelease = server,
      ownerReleased = released,
      reusable = local == "CONFIRMED" && server == "CONFIRMED" && released && observerClosed.get(),
      reasonCode = reason,
      observedAt = System.currentTimeMillis())
  }

  private def launch(): Future[CaptureReleaseEvidence] = {
    val result = Promise[CaptureReleaseEvidence]()
    // Returns the current snapshot if another attempt already holds the guard.
    if (!busy.compareAndSet(false, true)) return Future.successful(evidence)
    // When this fires, the caller gets whatever snapshot exists then while the worker keeps going;
    // the worker's later trySuccess is then ignored.
    val deadline = CaptureCloseWorkers.timer.schedule(
      new Runnable { def run(): Unit = result.trySuccess(evidence) },
      budget.localMillis + budget.serverMillis,
      TimeUnit.MILLISECONDS)
    try CaptureCloseWorkers.workers.execute(new Runnable {
      override def run(): Unit = {
        // 1. Local close, bounded by the local budget.
        val localDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budget.localMillis)
        try {
          if (localInvoked.compareAndSet(false, true)) {
            try { closeLocal(); localReturned.set(true) } catch {
              case NonFatal(_) => localFailure = true
                update(reason = Some("LOCAL_RELEASE_UNKNOWN"))
            }
          }
          // Polls every 5 ms until local close is confirmed or the local budget runs out; this is
          // skipped entirely if closeLocal threw.
          while (!localFailure && localReturned.get() && !localConfirmed() && System.nanoTime() < localDeadline) Thread.sleep(5)
          if (localFailure || !localReturned.get() || !localConfirmed()) {
            update(reason = Some("LOCAL_RELEASE_UNKNOWN")); return
          }
          update(local = "CONFIRMED", reason = Some("SERVER_RELEASE_UNKNOWN"))
          // 2. The owner is closed only after the server observation confirms the release.
          val serverDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budget.serverMillis)
          var continue = true
          while (continue) {
            // Tells the observer whether the owner close has already been attempted.
            val observed = observeServer(ownerInvoked.get())
            // A reply about another runtime attempt ends the attempt without touching the owner.
            if (observed.runtimeAttemptId != attempt) {
              update(local = "CONFIRMED", reason = Some("RELEASE_ATTEMPT_MISMATCH")); continue = false
            } else if (observed.status == "CONFIRMED") {
              if (ownerInvoked.compareAndSet(false, true)) try closeOwner() catch {
                case NonFatal(_) => ownerFailure = true
              }
              if (!ownerFailure && ownerConfirmed()) {
                // A second confirmed observation after the owner close is required before the
                // observer may be closed.
                val finalProof = observeServer(true)
                if (finalProof.runtimeAttemptId == attempt && finalProof.status == "CONFIRMED") {
                  closeObserver(); observerClosed.set(true)
                  update(local = "CONFIRMED", server = "CONFIRMED", reason = None)
                  continue = false
                } else update(local = "CONFIRMED", reason = finalProof.reason.orElse(Some("SERVER_RELEASE_UNKNOWN")))
              } else {
                update(local = "CONFIRMED", reason = Some("OWNER_RELEASE_UNKNOWN")); continue = false
              }
            } else update(local = "CONFIRMED", reason = observed.reason.orElse(Some("SERVER_RELEASE_UNKNOWN")))
            // Stops at the server deadline or when the observer reports itself unavailable;
            // otherwise it retries every 20 ms.
            if (continue && (System.nanoTime() >= serverDeadline || observed.reason.contains("OBSERVER_UNAVAILABLE"))) {
              continue = false
            } else if (continue) Thread.sleep(20)
          }
        } catch {
          case _: InterruptedException =>
            // Restores the interrupt flag that sleep cleared, so the pool thread still sees it.
            Thread.currentThread().interrupt()
            update(reason = Some("CLOSE_INTERRUPTED"))
          case NonFatal(_) =>
            // Local state is kept CONFIRMED only if it is still verifiably confirmed at this
            // point.
            update(local = if (localReturned.get() && !localFailure && localConfirmed()) "CONFIRMED" else "UNKNOWN",
              reason = Some("RELEASE_OBSERVATION_UNKNOWN"))
        } finally {
          // Clearing busy before completing the future lets a refresh triggered by the result
          // start a new attempt.
          busy.set(false); deadline.cancel(false); result.trySuccess(evidence)
        }
      }
    }) catch {
      // Pool saturation (execute rejected) ends this attempt immediately with its own reason code.
      case NonFatal(_) =>
        busy.set(false); deadline.cancel(false)
        update(reason = Some("CLOSE_WORKER_CAPACITY_UNKNOWN"))
        result.trySuccess(evidence)
    }
    result.future
  }
}
