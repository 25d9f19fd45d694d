package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}
import io.debezium.embedded.Connect
import io.debezium.engine.format.ChangeEventFormat
import io.debezium.engine.{DebeziumEngine, RecordChangeEvent}
import org.apache.kafka.connect.source.SourceRecord
import org.apache.pekko.Done

import java.util.Properties
import java.util.concurrent.atomic.AtomicLong
import scala.concurrent.{Future, Promise}
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal

/** Receives each engine batch; `handle` acknowledges it to the engine, now or later. */
trait DebeziumBatchConsumer:
  def handleBatch(records: Vector[SourceRecord], handle: CdcBatchCommitHandle): Unit

/** A started Debezium engine, seen through what the capture needs. */
trait DebeziumEngineAccess:
  /** Runs the engine; the future ends when the engine stops. */
  def start(consumer: DebeziumBatchConsumer): Future[Done]
  def close(): Unit
  /** Whether the engine's own thread is known to have ended; an access without one has none to wait for. */
  def localTerminationConfirmed: Boolean = true

trait DebeziumEngineFactory:
  def create(properties: Properties): DebeziumEngineAccess

object DebeziumEngineFactory:
  /** The embedded Debezium engine configured by the given connector properties. */
  val real: DebeziumEngineFactory = properties =>
    new RealDebeziumEngineAccess(properties, RealDebeziumEngineAccess.defaultEngineBuilder(properties))

/**
 * Runs the engine that `build` makes on a thread of its own, named
 * `mysql-cdc-debezium-engine-<name>-<n>`. A failed engine fails the future with a
 * CdcExecutionException classified from the original error, whose cause carries only the error
 * classes, never their messages (they may hold connection details or row data).
 */
final class RealDebeziumEngineAccess(properties: Properties, build: RealDebeziumEngineAccess.Builder)
    extends DebeziumEngineAccess:

  private val completion = Promise[Done]()
  @volatile private var engine: DebeziumEngine[RecordChangeEvent[SourceRecord]] = null
  @volatile private var runner: Thread = null
  @volatile private var terminated = false

  override def start(consumer: DebeziumBatchConsumer): Future[Done] = synchronized {
    require(engine == null, "Debezium engine already started")
    val changes = new DebeziumEngine.ChangeConsumer[RecordChangeEvent[SourceRecord]]:
      override def handleBatch(
          events: java.util.List[RecordChangeEvent[SourceRecord]],
          committer: DebeziumEngine.RecordCommitter[RecordChangeEvent[SourceRecord]]): Unit =
        val batch = events.asScala.toVector
        consumer.handleBatch(batch.map(_.record), () => {
          batch.foreach(committer.markProcessed)
          committer.markBatchFinished()
        })
    engine = build(changes, (success, _, error) => if success then completion.trySuccess(Done) else fail(error))
    val name = properties.getProperty("name", "engine")
    runner = new Thread(() =>
      try engine.run()
      catch case NonFatal(error) => fail(error)
      finally terminated = true,
      s"mysql-cdc-debezium-engine-$name-${RealDebeziumEngineAccess.threads.incrementAndGet()}")
    runner.setDaemon(true)
    runner.start()
    completion.future
  }

  private def fail(error: Throwable): Unit =
    val classes = Iterator.iterate(error)(_.getCause).takeWhile(_ != null).take(8).map(_.getClass.getName).mkString(" <- ")
    val sanitized = IllegalStateException(s"Debezium engine failed ($classes)")
    completion.tryFailure(CdcExecutionException(ExecutionFailure.from(error, "debezium-engine"), sanitized))

  /** Stops the engine and waits up to 30 seconds for its thread to end. */
  override def close(): Unit =
    val (e, thread) = synchronized((engine, runner))
    if e != null then
      e.close()
      if thread ne Thread.currentThread() then thread.join(30000L)

  override def localTerminationConfirmed: Boolean = runner == null || terminated

object RealDebeziumEngineAccess:
  private val threads = AtomicLong()

  /** Builds an engine around the adapted consumer and completion callback. */
  type Builder =
    (DebeziumEngine.ChangeConsumer[RecordChangeEvent[SourceRecord]], DebeziumEngine.CompletionCallback) =>
      DebeziumEngine[RecordChangeEvent[SourceRecord]]

  def defaultEngineBuilder(properties: Properties): Builder =
    (consumer, callback) =>
      DebeziumEngine.create(ChangeEventFormat.of(classOf[Connect])).using(properties).notifying(consumer).using(callback).build()
