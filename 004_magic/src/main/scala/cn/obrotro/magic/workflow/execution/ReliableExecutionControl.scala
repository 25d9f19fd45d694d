/*
 * Holds the control state of one execution attempt: the sessions it has opened, the batches still
 * running, a cancel flag and a kill switch. processBatch admits and tracks work only while the
 * attempt is neither cancelled nor draining. drainAndClose stops admission, waits for tracked
 * batches, then closes every session. cancel shuts the kill switch down once both the flag and the
 * switch are set, in either order, and its future completes only when release is called.
 */
package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.workflow.spi.BatchSourceSession
import org.apache.pekko.Done
import org.apache.pekko.stream.UniqueKillSwitch

import java.util.concurrent.atomic.{ AtomicBoolean, AtomicReference }
import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.util.control.NonFatal

/**
 * Mutable control state for one reliable execution attempt.
 */
private[execution] final class ReliableExecutionControl(implicit ec: ExecutionContext) {
  private val cancelled = new AtomicBoolean(false)
  private val killSwitch = new AtomicReference[UniqueKillSwitch]
  private val shutdownStarted = new AtomicBoolean(false)
  private val released = Promise[Done]()
  // Records a checkpoint-close failure for this attempt so timeout observers
  // can distinguish CloseFailed from a generic TimedOut.
  val closeFailure = new AtomicReference[Throwable]
  // Hook for mapping close failures; identity by default.
  @volatile var sanitizeCloseFailure: Throwable => Throwable = identity
  private var sessions = Vector.empty[BatchSourceSession]
  private var inFlight = Set.empty[Promise[Done]]
  private var draining = false

  def installSession(session: BatchSourceSession): Unit = synchronized {
    // Throws IllegalArgumentException once drainAndClose has begun, because that call has already
    // taken the list of sessions it will close.
    require(!draining, "execution session is draining")
    sessions = sessions :+ session
  }

  def isCancellationRequested: Boolean = cancelled.get()

  def removeSession(session: BatchSourceSession): Unit = synchronized {
    // Matches by reference, so a distinct session that is merely equal stays installed.
    sessions = sessions.filterNot(_ eq session)
  }

  /**
   * Runs one batch so draining can wait for in-flight work to settle before sessions are closed.
   */
  def processBatch(work: => Future[Long]): Future[Long] = {
    val finished = Promise[Done]()
    val admitted = synchronized {
      if (cancelled.get() || draining) false
      else {
        inFlight += finished
        true
      }
    }
    // A refused batch reports 0 processed instead of failing.
    if (!admitted) return Future.successful(0L)
    val running =
      // A synchronous throw from work becomes a failed future, so the bookkeeping below still
      // runs.
      try work
      catch {
        case error if NonFatal(error) => Future.failed(error)
      }
    // The batch is untracked on success and on failure alike, and its outcome passes through
    // unchanged.
    running.transform { outcome =>
      synchronized {
        inFlight -= finished
        finished.trySuccess(Done)
      }
      outcome
    }
  }

  def drainAndClose(): Future[Done] = {
    val (pending, resources) = synchronized {
      draining = true
      inFlight.toVector.map(_.future) -> sessions
    }
    // The tracked promises only ever succeed, so this waits for every in-flight batch without
    // failing early.
    Future.sequence(pending).flatMap { _ =>
      Future
        .sequence(
          resources.map(session =>
            session
              .close()
              .map(Right(_))
              .recover {
                case error if NonFatal(error) => Left(error)
              }
          )
        )
        .flatMap { outcomes =>
          // The first close error in session order wins; a recorded closeFailure is reported only
          // if every session closed cleanly.
          outcomes
            .collectFirst {
              case Left(error) => error
            }
            .orElse(Option(closeFailure.get()))
            .fold[Future[Done]](Future.successful(Done))(Future.failed)
        }
    }
  }

  def cancel(): Future[Done] = {
    cancelled.set(true)
    shutdownIfReady()
    released.future
  }

  /**
   * Fails once cancellation has been requested.
   */
  def continueIfActive(): Future[Done] =
    if (cancelled.get()) {
      Future.failed(new IllegalStateException("workflow execution cancelled"))
    } else Future.successful(Done)

  def install(value: UniqueKillSwitch): Unit = {
    // A second install throws and leaves the first switch in place.
    if (!killSwitch.compareAndSet(null, value)) {
      throw new IllegalStateException("reliable execution kill switch is already installed")
    }
    shutdownIfReady()
  }

  def release(): Unit = {
    released.trySuccess(Done)
  }

  private def shutdownIfReady(): Unit = {
    val current = killSwitch.get()
    // Both cancel and install call this, so whichever runs second sees the flag and the switch;
    // compareAndSet keeps shutdown to a single call.
    if (cancelled.get() && current != null && shutdownStarted.compareAndSet(false, true)) {
      current.shutdown()
    }
  }
}
