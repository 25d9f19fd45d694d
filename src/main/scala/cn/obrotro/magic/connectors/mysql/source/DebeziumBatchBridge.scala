package cn.obrotro.magic.connectors.mysql.source

import scala.collection.mutable
import scala.concurrent.{Future, Promise}

/**
 * Hands engine batches to a reader one at a time. `publish` blocks the engine thread until the
 * reader acknowledges the batch, and only the acknowledgement runs the batch's commit handle; after
 * `close` no retained handle runs and every waiter fails with IllegalStateException.
 */
final class DebeziumBatchBridge:
  private val lock = Object()
  private val readers = mutable.Queue.empty[Promise[BridgedCdcBatch]]
  private var current = Option.empty[(BridgedCdcBatch, CdcBatchCommitHandle)]
  private var delivered = false
  private var tokens = 0L
  private var acknowledged = 0L
  private var closed = false

  /** Offers a batch and returns once it is acknowledged; waits first for the previous one. */
  def publish(batchId: String, rows: Vector[String], cursorValue: String, handle: CdcBatchCommitHandle): Unit =
    lock.synchronized {
      awaitCompletion(current.isEmpty)
      ensureOpen()
      tokens += 1
      val batch = BridgedCdcBatch(tokens, batchId, rows, cursorValue)
      current = Some(batch -> handle)
      delivered = false
      if readers.nonEmpty then
        delivered = true
        readers.dequeue().success(batch)
      lock.notifyAll()
      awaitCompletion(acknowledged == batch.deliveryToken)
    }

  /** The next batch, waiting for one to be published. */
  def take(): BridgedCdcBatch = lock.synchronized {
    awaitCompletion(current.nonEmpty && !delivered)
    delivered = true
    current.get._1
  }

  /** The next batch without holding a thread while none is published. */
  def takeAsync(): Future[BridgedCdcBatch] = lock.synchronized {
    if closed then Future.failed(IllegalStateException("CDC batch bridge closed"))
    else if current.nonEmpty && !delivered then
      delivered = true
      Future.successful(current.get._1)
    else
      val reader = Promise[BridgedCdcBatch]()
      readers.enqueue(reader)
      reader.future
  }

  /** Commits the delivered batch to the engine and releases its publisher. */
  def acknowledge(deliveryToken: Long, batchId: String): Unit = lock.synchronized {
    ensureOpen()
    val (batch, handle) = current.getOrElse(throw IllegalStateException("no CDC batch awaits acknowledgement"))
    require(delivered && batch.deliveryToken == deliveryToken && batch.batchId == batchId, "acknowledged CDC batch is not the delivered one")
    handle.markProcessedAndFinished()
    acknowledged = deliveryToken
    current = None
    lock.notifyAll()
  }

  def close(): Unit = lock.synchronized {
    if !closed then
      closed = true
      current = None
      readers.foreach(_.tryFailure(IllegalStateException("CDC batch bridge closed")))
      readers.clear()
      lock.notifyAll()
  }

  private def ensureOpen(): Unit = if closed then throw IllegalStateException("CDC batch bridge closed")

  // Called with the lock held.
  private def awaitCompletion(done: => Boolean): Unit =
    while !done do
      ensureOpen()
      lock.wait()
