/*
 * Builds by hand a MySQL row change with Kafka Connect schemas: a create op carrying a binlog
 * position, an INT64 key, a scale-4 Decimal and a MicroTimestamp. It decodes the change with
 * MySQLCdcEnvelope and checks that each value keeps its exact text and that the canonical JSON
 * parses back to an equal change.
 */
package cn.obrotro.magic.cdc

import cn.obrotro.magic.testkit.STSpec
import io.debezium.time.MicroTimestamp
import org.apache.kafka.connect.data.{Decimal, Schema, SchemaBuilder, Struct}
import org.apache.kafka.connect.source.SourceRecord
import org.scalatest.wordspec.AnyWordSpec
import spray.json.*

import java.time.{LocalDateTime, ZoneOffset}
import scala.jdk.CollectionConverters.*

class MySQLCdcEnvelopeSpec extends AnyWordSpec with STSpec {

  "a decoded row change" should {
    "keep DECIMAL, DATETIME(6) and a 64-bit key exact through its canonical JSON" in {
      val id = 9007199254740993L // 2^53 + 1: a double would read it as ...992
      val created = LocalDateTime.parse("2024-02-29T23:59:59.000001")
      val keySchema = SchemaBuilder.struct().name("db.orders.Key").field("id", Schema.INT64_SCHEMA).build()
      val row = SchemaBuilder.struct().name("db.orders.Value").optional()
        .field("id", Schema.INT64_SCHEMA)
        .field("amount", Decimal.schema(4))
        .field("created", MicroTimestamp.builder().build())
        .build()
      val source = SchemaBuilder.struct().name("io.debezium.connector.mysql.Source")
        .field("db", Schema.STRING_SCHEMA).field("table", Schema.STRING_SCHEMA)
        .field("snapshot", Schema.STRING_SCHEMA).field("file", Schema.STRING_SCHEMA)
        .field("pos", Schema.INT64_SCHEMA).field("row", Schema.INT32_SCHEMA).field("server_id", Schema.INT64_SCHEMA)
        .build()
      val envelope = SchemaBuilder.struct().name("db.orders.Envelope")
        .field("op", Schema.STRING_SCHEMA).field("source", source).field("before", row).field("after", row).build()
      /**
       * Epoch microseconds, as MicroTimestamp stores them: the fraction .000001 is 1000
       * nanoseconds, and 1000 / 1000 adds the single microsecond the decoded text must keep.
       */
      val micros = created.toEpochSecond(ZoneOffset.UTC) * 1000000L + created.getNano / 1000
      val value = new Struct(envelope)
        .put("op", "c")
        .put("source", new Struct(source).put("db", "db").put("table", "orders").put("snapshot", "false")
          .put("file", "binlog.000002").put("pos", 4711L).put("row", 0).put("server_id", 3308L))
        .put("after", new Struct(row).put("id", id).put("amount", new java.math.BigDecimal("99999999999999.9000"))
          .put("created", micros))
      val record = new SourceRecord(Map("server" -> "orders").asJava, Map("file" -> "binlog.000002", "pos" -> 4711L).asJava,
        "orders.db.orders", keySchema, new Struct(keySchema).put("id", id), envelope, value)

      /**
       * decode gives an Either of an Option, so a Left or a Right(None) ends the test at get.
       */
      val decoded = MySQLCdcEnvelope.decode(record, "orders").toOption.flatten.get
      decoded.key shouldBe JsObject("id" -> JsNumber(id))
      // The amount has 18 significant digits, more than a double holds, so only a string keeps it;
      // its four decimals match the schema's scale.
      decoded.after.get.fields("amount") shouldBe JsString("99999999999999.9000")
      decoded.after.get.fields("created") shouldBe JsString("2024-02-29T23:59:59.000001")
      decoded.source shouldBe MySQLCdcSourcePosition("orders", "db", "orders", false, Some("binlog.000002"), Some(4711L), Some(0), Some(3308L))
      // The key stays an unquoted JSON integer, written in full rather than rounded.
      decoded.canonicalJson should include("\"id\":9007199254740993")
      MySQLCdcEnvelope.parse(decoded.canonicalJson) shouldBe Right(decoded)
    }
  }
}
