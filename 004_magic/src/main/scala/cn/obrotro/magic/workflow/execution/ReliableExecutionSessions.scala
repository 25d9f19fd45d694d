/*
 * Keeps a list of attempt controls per execution id, guarded by one lock. register appends a new
 * control and cancels the newest earlier one, handing the new control out only after that
 * predecessor is released. release removes a control and completes its release future. cancel
 * cancels every listed control, and cancelWithin races a cancellation future against a timer to
 * report how it ended.
 */
package cn.obrotro.magic.workflow.execution

import com.typesafe.scalalogging.Logger
import org.apache.pekko.Done
import org.apache.pekko.actor.typed.ActorSystem
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine.{ CloseFailed, ReleaseStatus, Released, TimedOut }

import scala.collection.mutable
import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.concurrent.duration.FiniteDuration
import scala.util.{ Failure, Success }

/**
 * Tracks reliable execution controls per execution id.
 */
private[execution] final class ReliableExecutionSessions(logger: Logger)(implicit
    system: ActorSystem[_],
    ec: ExecutionContext) {
  private val activeReliableExecutions = mutable.Map.empty[String, Vector[ReliableExecutionControl]]
  private val activeReliableExecutionsLock = new Object

  def cancel(executionId: String): Future[Done] = {
    val releases = activeReliableExecutionsLock.synchronized {
      // Every attempt still listed for the id is cancelled while the lock is held.
      activeReliableExecutions.getOrElse(executionId, Vector.empty).map(_.cancel())
    }
    // 这里要把所有仍覆盖该执行实例的 attempt 全部取消完，而不是只取最后一个。
    if (releases.isEmpty) Future.successful(Done) else Future.sequence(releases).map(_ => Done)
  }

  /**
   * Completes with Released or CloseFailed once requestCancel settles, or with TimedOut or CloseFailed when the
   * timeout fires first.
   */
  def cancelWithin(executionId: String, timeout: FiniteDuration)(
      requestCancel: => Future[Done]): Future[ReleaseStatus] = {
    val controls = activeReliableExecutionsLock.synchronized {
      // The controls are read once here, so attempts registered later are not consulted when the
      // timer fires.
      activeReliableExecutions.getOrElse(executionId, Vector.empty)
    }
    val result = Promise[ReleaseStatus]()
    // One timer bounds the complete cancellation.
    val timer = system.scheduler.scheduleOnce(
      timeout,
      new Runnable {
        override def run(): Unit = {
          val status =
            // If any listed control has recorded a close failure by the time the timer fires, the
            // result is CloseFailed, otherwise TimedOut.
            if (controls.exists(_.closeFailure.get() != null)) CloseFailed else TimedOut
          // Only the first of the timer and requestCancel sets the result, and the warning is
          // logged only when the timer wins.
          if (result.trySuccess(status)) {
            logger.warn("Execution session not released: executionId={} status={}", executionId, status)
          }
        }
      })
    requestCancel.onComplete {
      case Success(_) =>
        if (result.trySuccess(Released)) timer.cancel()
      case Failure(_) =>
        // Any failure of requestCancel is reported as CloseFailed, whatever the error.
        if (result.trySuccess(CloseFailed)) timer.cancel()
    }
    result.future
  }

  def activeCount: Int = activeReliableExecutionsLock.synchronized {
    activeReliableExecutions.valuesIterator.map(_.size).sum
  }

  def register(executionId: String): Future[ReliableExecutionControl] = {
    val registration = activeReliableExecutionsLock.synchronized {
      val existing = activeReliableExecutions.getOrElse(executionId, Vector.empty)
      val created = new ReliableExecutionControl()
      activeReliableExecutions.update(executionId, existing :+ created)
      // For example, with [a, b] listed, registering c gives [a, b, c] and cancels only b; c is
      // handed out when b is released.
      created -> existing.lastOption.map(_.cancel()).getOrElse(Future.successful(Done))
    }
    val (created, predecessorRelease) = registration
    // The newest predecessor is cancelled under the lock; the successor is handed out once it has been released.
    predecessorRelease.map(_ => created)
  }

  def release(executionId: String, control: ReliableExecutionControl): Unit = {
    activeReliableExecutionsLock.synchronized {
      activeReliableExecutions.get(executionId).foreach { existing =>
        val remaining = existing.filterNot(_ eq control)
        // The id is dropped once empty, so activeCount and later lookups ignore it.
        if (remaining.isEmpty) activeReliableExecutions.remove(executionId)
        else activeReliableExecutions.update(executionId, remaining)
      }
    }
    // Runs outside the lock, even if the control was no longer listed.
    control.release()
  }

}
