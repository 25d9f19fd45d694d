/*
 * Wraps the real Debezium engine so that a probe can log each step the SDK takes, through the
 * record callback. create forces the heartbeat interval into the properties, then builds the real
 * engine and returns an access that logs around each of its calls. sdkProperties starts from the
 * connector's own properties and only switches the snapshot mode.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.source.*
import org.apache.kafka.connect.source.SourceRecord
import org.apache.pekko.Done
import spray.json.*

import java.util.Properties
import scala.concurrent.{ExecutionContext, Future}

/**
 * The real engine with the probe's heartbeat interval; records each engine's creation, callbacks,
 * acknowledgements, end and close, so the probe's evidence shows what the SDK did and when.
 */
final class CaptureAdmissionProbeFactory(heartbeatMillis: Int, record: (String, JsObject) => Unit)
    extends DebeziumEngineFactory:
  override def create(properties: Properties): DebeziumEngineAccess =
    // Set before the real factory reads the properties, so the engine it builds uses this
    // interval; the caller's Properties object is changed as well.
    properties.setProperty("heartbeat.interval.ms", heartbeatMillis.toString)
    record("SDK_ENGINE_CREATE", JsObject("heartbeatMillis" -> JsNumber(heartbeatMillis),
      "snapshotMode" -> JsString(properties.getProperty("snapshot.mode", "")),
      "offsetTable" -> JsString(properties.getProperty("offset.storage.jdbc.table.name"))))
    val engine = DebeziumEngineFactory.real.create(properties)
    new DebeziumEngineAccess:
      override def start(consumer: DebeziumBatchConsumer): Future[Done] =
        record("SDK_ENGINE_START", JsObject())
        val completion = engine.start { (records: Vector[SourceRecord], handle: CdcBatchCommitHandle) =>
          record("SDK_CALLBACK", JsObject("records" -> JsNumber(records.size),
            "topics" -> JsArray(records.map(r => JsString(r.topic)).distinct)))
          // SDK_ACK is recorded after markProcessedAndFinished returns, and only when the consumer
          // calls this callback.
          consumer.handleBatch(records, () => { handle.markProcessedAndFinished(); record("SDK_ACK", JsObject()) })
        }
        // parasitic runs the record on the thread that completes the future, so no pool is needed.
        completion.onComplete(outcome => record("SDK_ENGINE_END",
          JsObject("outcome" -> JsString(outcome.fold(_.toString, _ => "success")))))(ExecutionContext.parasitic)
        completion
      override def close(): Unit =
        record("SDK_ENGINE_CLOSE", JsObject())
        engine.close()
        // Read after close returns, so the record shows whether the engine confirmed its own
        // shutdown.
        record("SDK_ENGINE_CLOSED", JsObject("localTerminationConfirmed" -> JsBoolean(engine.localTerminationConfirmed)))
      override def localTerminationConfirmed: Boolean = engine.localTerminationConfirmed

object CaptureAdmissionProbeFactory:
  /** The SDK alone on the capture's startup profile: only schema is snapshotted, then it streams. */
  def sdkProperties(source: MySQLCdcSourceConfig, state: MySQLCdcStateConfig): Properties =
    val properties = MySQLCdcSourceNode.connectorProperties(source, state)
    properties.setProperty("snapshot.mode", "no_data")
    properties
