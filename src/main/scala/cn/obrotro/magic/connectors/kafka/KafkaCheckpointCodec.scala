/*
 * Converts Kafka cursors and boundaries to JSON strings and back. Encoders build a JsObject and
 * pass it through MySQLCdcGroup.canonical. Decoders parse with spray-json and read each field by
 * name, so a missing field fails the decode.
 */
package cn.obrotro.magic.connectors.kafka

import cn.obrotro.magic.cdc.MySQLCdcGroup
import spray.json.*
import spray.json.DefaultJsonProtocol.*

/** Checkpoint encoding of Kafka sources: the cursor's and the boundary's strings, as canonical JSON. */
object KafkaCheckpointCodec:
  /** The `SourceCursor.kind` of a Kafka source's checkpoints. */
  val CursorKind = "kafka.offsets.v1"

  /**
   * JSON object keys are strings, so partition numbers become keys: offsets Map(0 -> 42, 3 -> 7)
   * with 49 consumed give "nextOffsets" keys "0" and "3" and "recordsConsumed" 49.
   */
  def encodeCursor(cursor: KafkaCursorV1): String = MySQLCdcGroup.canonical(JsObject(
    "nextOffsets" -> JsObject(cursor.nextOffsets.map((partition, offset) => partition.toString -> JsNumber(offset))),
    "recordsConsumed" -> JsNumber(cursor.recordsConsumed)))

  def decodeCursor(value: String): KafkaCursorV1 =
    val fields = value.parseJson.asJsObject.fields
    KafkaCursorV1(
      fields("nextOffsets").asJsObject.fields.map((partition, offset) => partition.toInt -> long(offset)),
      long(fields("recordsConsumed")))

  def encodeBoundary(boundary: KafkaBoundaryV1): String = MySQLCdcGroup.canonical(JsObject(
    "topic" -> JsString(boundary.topic),
    "bootstrapServers" -> JsString(boundary.bootstrapServers),
    "deadlineEpochMillis" -> JsNumber(boundary.deadlineEpochMillis),
    "partitions" -> JsArray(boundary.partitions.map(p => JsObject(
      "partition" -> JsNumber(p.partition), "startOffset" -> JsNumber(p.startOffset), "endOffset" -> JsNumber(p.endOffset))))))

  def decodeBoundary(value: String): KafkaBoundaryV1 =
    val fields = value.parseJson.asJsObject.fields
    KafkaBoundaryV1(
      fields("topic").convertTo[String],
      fields("bootstrapServers").convertTo[String],
      long(fields("deadlineEpochMillis")),
      fields("partitions").convertTo[Vector[JsValue]].map { p =>
        val f = p.asJsObject.fields
        KafkaPartitionBoundary(long(f("partition")).toInt, long(f("startOffset")), long(f("endOffset")))
      })

  /**
   * Fails with a deserialization error when the value is not a JSON number.
   */
  private def long(value: JsValue): Long = value.convertTo[Long]
