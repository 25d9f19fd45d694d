package cn.obrotro.magic.workflow.spi

import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.util.control.NonFatal
import scala.util.{ Failure, Success }

import org.apache.pekko.Done

/**
 * Acquisition failed and releasing the resource failed as well; the cleanup failure is attached as suppressed.
 */
final class SourceAcquisitionCleanupFailed(cause: Throwable, cleanup: Throwable)
    extends IllegalStateException("source acquisition failed and resource release is unconfirmed", cause) {
  addSuppressed(cleanup)
}

/**
 * Tracks every resource opened for one source stream so they can be closed together.
 */
final class SourceResourceScope {

  private var closers  = Vector.empty[() => Future[Done]]
  private var closing  = false
  private val released = Promise[Done]()

  /**
   * Opens one resource and registers cleanup after the open request either completes or fails.
   *
   * <p>A completion that arrives after close has started still closes the resource that has just materialized.
   *
   * <p>The scope does not synthesize a timeout or cancellation for the open future.
   */
  def acquire[R](
    create: () => Future[R],
    closeResource: R => Future[Done]
  ): Future[R] = {
    val opened                        = Promise[R]()
    implicit val ec: ExecutionContext = ExecutionContext.parasitic

    val registered = synchronized {
      if (closing) {
        false
      } else {
        // The closer is registered before create runs and waits on the open future, so a resource
        // that materializes after close has started is still released. Close cannot finish until
        // every open future completes.
        closers = closers :+ (() =>
          opened.future
            .transformWith {
              case Success(resource) =>
                try closeResource(resource)
                catch { case NonFatal(e) => Future.failed(e) }
              // The earlier acquisition failure and its cleanup failure must survive together.
              case Failure(error: SourceAcquisitionCleanupFailed) => Future.failed(error)
              // A failed open left nothing to release, so it counts as a clean close.
              case Failure(_)                                     => Future.successful(Done)
            })
        true
      }
    }
    if (!registered) {
      Future.failed(new IllegalStateException("source session is closing"))
    } else {
      try create().onComplete(opened.tryComplete)
      catch { case NonFatal(error) => opened.tryFailure(error) }
      opened.future
    }
  }

  /**
   * Closes opened resources at most once.
   *
   * <p>A second call never starts another wave of close callbacks; it exposes the first wave's outcome.
   */
  def close(): Future[Done] = {
    implicit val ec: ExecutionContext = ExecutionContext.parasitic
    // Setting closing and taking the snapshot under the same lock means no acquire can register
    // after this wave.
    val pending = synchronized {
      if (closing) {
        None
      } else {
        closing = true
        Some(closers)
      }
    }
    pending.foreach { closers =>
      // Each failure becomes a Left so Future.sequence waits for every closer instead of stopping
      // at the first failure; only the first error is reported.
      Future.sequence(closers.map(closer => closer().map(Right(_)).recover { case NonFatal(e) => Left(e) })).foreach {
        outcomes =>
          outcomes.collectFirst { case Left(error) => error } match {
            case Some(error) => released.tryFailure(error)
            case None        => released.trySuccess(Done)
          }
      }
    }
    released.future
  }

}
