package cn.obrotro.magic.workflow.spi

import cn.obrotro.magic.workflow.checkpoint.SourceBatch
import org.apache.pekko.{Done, NotUsed}
import org.apache.pekko.stream.scaladsl.Source

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.control.NonFatal

/** An open batch reader: its batches and how to release what it holds. */
final case class BatchSourceSession(source: Source[SourceBatch, NotUsed], close: () => Future[Done])

object BatchSourceSession:

  /**
   * A reader over one resource: `acquire` opens it when the source runs, `response` reads the next
   * batch (None ends the stream), `close` releases it once.
   *
   * The session's `close` releases the resource at most once and always reports that outcome.
   * Unless `managedResource` or `splitReleaseOwnedByLease` hands the release to the session's
   * owner, the end of the stream releases it too. With `useHostRuntime` the reads run as plain
   * futures that a close cannot interrupt, so the release waits for the outstanding read.
   */
  def resource[R](
      acquire: () => Future[R],
      response: R => Future[Option[SourceBatch]],
      close: R => Future[Done],
      managedResource: Boolean = false,
      useHostRuntime: Boolean = false,
      splitReleaseOwnedByLease: Boolean = false
  ): BatchSourceSession =
    given ExecutionContext = ExecutionContext.parasitic
    val scope = SourceResourceScope()
    val released = Promise[Done]()
    val lock = Object()
    var closing = false
    var reading: Future[Any] = Future.unit

    val release = () =>
      val first = lock.synchronized:
        val first = !closing
        closing = true
        first
      if first then
        val drained = if useHostRuntime then lock.synchronized(reading).transform(_ => scala.util.Success(())) else Future.unit
        released.completeWith(drained.flatMap(_ => scope.close()))
      released.future

    def read(resource: R): Future[Option[SourceBatch]] = lock.synchronized:
      if closing then Future.successful(None)
      else
        val next = try response(resource) catch case NonFatal(error) => Future.failed(error)
        reading = next
        next

    val batches = Source
      .lazyFuture(() => scope.acquire(acquire, close))
      .flatMapConcat(resource => Source.unfoldAsync(())(_ => read(resource).map(_.map(() -> _))))
    val source =
      if managedResource || splitReleaseOwnedByLease then batches
      else batches.watchTermination() { (_, done) => done.onComplete(_ => release()); NotUsed }
    BatchSourceSession(source, release)
