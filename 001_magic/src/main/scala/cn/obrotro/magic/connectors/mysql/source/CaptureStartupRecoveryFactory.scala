/*
 * Wraps a CaptureObservedFactory and hooks one Logback appender onto two Debezium loggers, raising
 * their levels so particular log lines reach it and turning those lines into emitted events. When
 * the snapshot logs the "Skipping snapshotting of data" step and the gate is still set, the
 * appender emits a cut-point event and blocks the logging thread on a latch until release() is
 * called. release() also releases the wrapped factory. The appender is attached during
 * construction, and only a failed create() or a close of the returned engine detaches it and
 * restores the saved levels.
 */
package cn.obrotro.magic.connectors.mysql.source

import ch.qos.logback.classic.{Level, Logger}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase
import org.apache.pekko.Done
import org.slf4j.LoggerFactory
import spray.json.{JsObject, JsString}

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import java.util.Properties
import scala.concurrent.Future

final class CaptureStartupRecoveryFactory(emit: (String, JsObject) => Unit,
                                          gateSchema: Boolean
                                         ) extends DebeziumEngineFactory {
  private val original = new CaptureObservedFactory(emit)
  /**
   * Exposes the wrapped factory's own reference, so callers and the wrapped factory share the same
   * state.
   */
  val armed: AtomicReference[String] = original.armed
  private val latch = new CountDownLatch(1)
  /**
   * Starts as gateSchema, so with false the snapshot thread is never held.
   */
  private val gate = new AtomicBoolean(gateSchema)
  private val logger = LoggerFactory.getLogger("io.debezium.relational.RelationalSnapshotChangeEventSource").asInstanceOf[Logger]
  private val oldLevel = logger.getLevel
  private val streamingLogger = LoggerFactory.getLogger("io.debezium.connector.binlog.BinlogStreamingChangeEventSource").asInstanceOf[Logger]
  private val oldStreamingLevel = streamingLogger.getLevel

  private val appender: AppenderBase[ILoggingEvent] = new AppenderBase[ILoggingEvent] {
    override def append(e: ILoggingEvent): Unit = {
      // Compares the unformatted template and its first two arguments, so it matches only a single
      // emitted CREATE record.
      if (e.getMessage == "Emitted {} {} record(s) for event: {}" && Option(e.getArgumentArray).exists(args =>
        args.length == 3 && args(0).toString == "1" && args(1).toString == "CREATE"))
        emit("SDK_B_ROW_ENQUEUED", JsObject(
          "message" -> JsString(e.getFormattedMessage),
          "scope" -> JsString("exclusive source: only control INSERT is issued after SDK startup")))
      // compareAndSet(true, false) lets only the first matching message reach the latch; later
      // matches skip the block.
      if (e.getFormattedMessage == "Snapshot step 7 - Skipping snapshotting of data" && gate.compareAndSet(true, false)) {
        emit("SDK_CUTPOINT", JsObject(
          "window" -> JsString("SCHEMA_EMITTED"),
          "logger" -> JsString(e.getLoggerName),
          "message" -> JsString(e.getFormattedMessage)))
        // holds the snapshot thread at the schema cut point until release() is called
        latch.await()
        emit("SDK_CUTPOINT_RELEASED", JsObject("window" -> JsString("SCHEMA_EMITTED")))
      }
    }
  }
  appender.setContext(logger.getLoggerContext)
  appender.start()
  // INFO and DEBUG make sure the step-7 snapshot message and the streaming debug message are
  // logged at all, so the appender can see them.
  logger.setLevel(Level.INFO)
  logger.addAppender(appender)
  streamingLogger.setLevel(Level.DEBUG)
  streamingLogger.addAppender(appender)

  /**
   * Calling this before the cut point is reached leaves the latch at zero, so a later await
   * returns at once.
   */
  def release(): Unit = {
    latch.countDown()
    original.release()
  }

  /** Detaches the appender from both loggers and restores their levels. */
  private def detach(): Unit = {
    logger.detachAppender(appender); logger.setLevel(oldLevel)
    streamingLogger.detachAppender(appender); streamingLogger.setLevel(oldStreamingLevel)
    appender.stop()
  }

  override def create(props: Properties): DebeziumEngineAccess = {
    // A failed property check or create detaches the appender, so the loggers do not keep it and
    // keep their raised levels.
    val e = try {
      require(props.getProperty("snapshot.mode") == "no_data" &&
        props.getProperty("snapshot.locking.mode") == "none", "probe requires original snapshot profile")
      original.create(props)
    } catch {
      case t: Throwable => detach(); throw t
    }
    new DebeziumEngineAccess {
      override def start(c: DebeziumBatchConsumer): Future[Done] = e.start(c)
      override def close(): Unit = {
        // The finally block restores the loggers even when closing the engine throws.
        try e.close() finally detach()
      }
    }
  }
}
