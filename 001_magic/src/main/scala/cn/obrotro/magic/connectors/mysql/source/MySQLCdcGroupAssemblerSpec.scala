/*
 * Exercises MySQLCdcGroupAssembler by feeding it Debezium-shaped SourceRecords in raw batches,
 * each with its own commit handle, and checking the order of publish calls and batch
 * acknowledgements. The record helper builds a Connect Struct envelope, and pair links a delete
 * and a create at one binlog position through key headers. The handle helper turns a side effect
 * into a CdcBatchCommitHandle. The failure cases expect an IllegalArgumentException or
 * IllegalStateException from accept, with the acknowledgement counter left at zero.
 */
package cn.obrotro.magic.connectors.mysql.source

import scala.jdk.CollectionConverters._

import cn.obrotro.magic.cdc.MySQLCdcGroupProtocol
import cn.obrotro.magic.testkit.STSpec
import java.util.{HashMap => JHashMap}
import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger
import org.apache.kafka.connect.data.{Schema, SchemaBuilder, Struct}
import org.apache.kafka.connect.source.SourceRecord
import org.scalatest.wordspec.AnyWordSpec
import spray.json._

class MySQLCdcGroupAssemblerSpec extends AnyWordSpec with STSpec {

  private val config = MySQLCdcSourceConfig(
    connectorId = "orders",
    hostname = "mysql",
    port = 3306,
    databaseName = "db",
    tableName = "rows",
    username = "u",
    password = "p",
    serverId = 1L,
    maxBatchSize = 16,
    pollIntervalMillis = 100,
    groupProtocol = Some(MySQLCdcGroupProtocol("replication", "generation-1", "server-uuid"))
  )

  private val keySchema = SchemaBuilder
    .struct()
    .name("db.rows.Key")
    .field("id", Schema.INT64_SCHEMA)
    .build()
  private val image = SchemaBuilder
    .struct()
    .name("db.rows.Value")
    .optional()
    .field("id", Schema.INT64_SCHEMA)
    .build()
  private val source = SchemaBuilder
    .struct()
    .name("io.debezium.connector.mysql.Source")
    .field("db", Schema.STRING_SCHEMA)
    .field("table", Schema.STRING_SCHEMA)
    .field("snapshot", Schema.STRING_SCHEMA)
    .field("file", Schema.STRING_SCHEMA)
    .field("pos", Schema.INT64_SCHEMA)
    .field("row", Schema.INT32_SCHEMA)
    .field("ts_ms", Schema.INT64_SCHEMA)
    .build()
  /**
   * Both before and after use the optional image schema, so the record helper can leave one side
   * null depending on op.
   */
  private val envelope = SchemaBuilder
    .struct()
    .name("db.rows.Envelope")
    .field("op", Schema.STRING_SCHEMA)
    .field("source", source)
    .field("before", image)
    .field("after", image)
    .build()

  "complete-group assembly" should {
    "cover ordinary prefixes and PK chains while acknowledging raw callbacks in order" in {
      // Both halves of each pair share one position: 200 for the first pair, 300 for the second.
      val (d1, c1) = pair(1L, 11L, 200L)
      val (d2, c2) = pair(2L, 12L, 300L)
      val trace = scala.collection.mutable.ArrayBuffer.empty[String]
      val assembler = new MySQLCdcGroupAssembler(
        config,
        publish = (rows, _, h) => {
          // A single publish call may carry several rows, so the covered count adds up the members
          // arrays across all of them.
          val count = rows.map(_.parseJson.asJsObject.fields("members")
            .asInstanceOf[JsArray].elements.size).sum
          trace += s"covered:$count"
          // Confirming the publish handle at once lets the assembler fire any raw batch callback
          // whose records are now all covered.
          h.markProcessedAndFinished()
        },
        onLog = _ => ()
      )

      // Only the update at 100 can be covered, giving covered:1. d1 is still waiting for c1, so
      // batch A stays unacknowledged.
      assembler.accept(Vector(record("u", 3L, 100L), d1), handle(trace += "ack:A"))
      trace.toVector shouldBe Vector("covered:1")
      // c1 completes the first pair, giving covered:2, which finishes batch A. d2 now keeps batch
      // B open.
      assembler.accept(Vector(c1, d2), handle(trace += "ack:B"))
      trace.toVector shouldBe Vector("covered:1", "covered:2", "ack:A")
      // c2 and the update at 400 arrive in one publish of three members, which then releases B and
      // C in order.
      assembler.accept(Vector(c2, record("u", 3L, 400L)), handle(trace += "ack:C"))

      trace.toVector shouldBe Vector(
        "covered:1",
        "covered:2",
        "ack:A",
        "covered:3",
        "ack:B",
        "ack:C"
      )
      assembler.close()
    }

    "reject orphan components and mismatched restart offsets without confirming either callback" in {
      // c1 arrives without its delete half, which makes it an orphan.
      val (_, c1) = pair(1L, 11L, 200L)
      val ack = new AtomicInteger()
      val assembler = new MySQLCdcGroupAssembler(
        config, publish = (_, _, _) => fail("invalid group was delivered"), onLog = _ => ())

      intercept[IllegalArgumentException] {
        assembler.accept(
          Vector(c1),
          handle(ack.incrementAndGet())
        )
      }
      ack.get() shouldBe 0
      assembler.close()

      val (d1, c2) = pair(1L, 11L, 200L)
      // Moving the create's offset to 201 makes it disagree with the delete's offset of 200.
      c2.sourceOffset.asInstanceOf[java.util.Map[String, Any]].put("pos", 201L)
      val other = new MySQLCdcGroupAssembler(
        config, publish = (_, _, _) => fail("invalid pair was delivered"), onLog = _ => ())
      // A lone delete is accepted and retained while it waits for its partner.
      other.accept(Vector(d1), handle(ack.incrementAndGet()))
      intercept[IllegalArgumentException] {
        other.accept(
          Vector(c2),
          handle(ack.incrementAndGet())
        )
      }
      ack.get() shouldBe 0
      other.close()
    }

    "fail a retained-byte overflow before delivery or SDK acknowledgement" in {
      val ack = new AtomicInteger()
      // A budget of one byte is exceeded by any record.
      val assembler = new MySQLCdcGroupAssembler(
        config,
        publish = (_, _, _) => fail("over-budget delivery"),
        onLog = _ => (),
        maxRetainedBytes = 1L
      )

      intercept[IllegalArgumentException] {
        assembler.accept(
          Vector(record("u", 1L, 100L)),
          handle(ack.incrementAndGet())
        )
      }
      ack.get() shouldBe 0
      assembler.close()
    }

    "cancel a blocked delivery without invoking retained SDK handles" in {
      // bridge.publish blocks the worker inside accept until the batch is acknowledged or the
      // bridge is closed.
      val bridge = new DebeziumBatchBridge()
      val ack = new AtomicInteger()
      val finished = new CountDownLatch(1)
      val assembler = new MySQLCdcGroupAssembler(
        config,
        publish = (rows, cursor, h) => bridge.publish("delivery", rows, cursor, h),
        onLog = _ => ()
      )
      val worker = new Thread(() => {
        try assembler.accept(Vector(record("u", 1L, 100L)), handle(ack.incrementAndGet()))
        catch { case _: IllegalStateException => }
        finally finished.countDown()
      })

      worker.start()
      val batch = bridge.take()
      // Closing while the worker is blocked must end its accept with an IllegalStateException,
      // which the worker swallows.
      assembler.close()
      bridge.close()

      finished.await(2, TimeUnit.SECONDS) shouldBe true
      // The batch taken earlier must no longer be acknowledgeable after close.
      intercept[IllegalStateException] {
        bridge.acknowledge(
          batch.deliveryToken,
          batch.batchId
        )
      }
      ack.get() shouldBe 0
    }

    "reject an unexpected source partition before it can acquire coverage" in {
      val r = record("u", 1L, 100L)
      // Partitions are built with server "orders", the same string as connectorId. Only this record
      // points elsewhere.
      r.sourcePartition.asInstanceOf[java.util.Map[String, Any]].put("server", "other-source")
      val ack = new AtomicInteger()
      val assembler = new MySQLCdcGroupAssembler(
        config, publish = (_, _, _) => (), onLog = _ => ())

      intercept[IllegalArgumentException] {
        assembler.accept(
          Vector(r),
          handle(ack.incrementAndGet())
        )
      }
      ack.get() shouldBe 0
      assembler.close()
    }
  }

  /**
   * effect is by-name, so it runs each time markProcessedAndFinished is called, not when the
   * handle is built.
   */
  private def handle(effect: => Unit): CdcBatchCommitHandle =
    new CdcBatchCommitHandle {
      override def markProcessedAndFinished(): Unit = effect
    }

  private def pair(oldId: Long, newId: Long, pos: Long): (SourceRecord, SourceRecord) = {
    val d = record("d", oldId, pos)
    val c = record("c", newId, pos)
    // Each half carries the other's key in a header, which is how a PK-change chain is linked.
    d.headers.add("__debezium.newkey", c.key, keySchema)
    c.headers.add("__debezium.oldkey", d.key, keySchema)
    d -> c
  }

  private def record(
      op: String,
      id: Long,
      pos: Long
  ): SourceRecord = {
    val value = new Struct(envelope)
      .put("op", op)
      .put(
        "source",
        new Struct(source)
          .put("db", "db")
          .put("table", "rows")
          .put("snapshot", "false")
          .put("file", "mysql-bin.000003")
          .put("pos", pos)
          .put("row", 0)
          .put("ts_ms", 1700000000000L)
      )
    // A create has no before image and a delete has no after image. An update ("u") carries both
    // with the same id.
    value.put("before", if (op == "c") null else new Struct(image).put("id", id))
    value.put("after", if (op == "d") null else new Struct(image).put("id", id))

    // Copying into HashMap keeps partition and offset mutable, so tests can rewrite server or pos
    // with put.
    new SourceRecord(
      new JHashMap[String, Object](Map[String, Object]("server" -> "orders").asJava),
      new JHashMap[String, Object](
        Map[String, Object](
          "file" -> "mysql-bin.000003",
          "pos" -> java.lang.Long.valueOf(pos)
        ).asJava
      ),
      "orders.db.rows",
      keySchema,
      new Struct(keySchema).put("id", id),
      envelope,
      value
    )
  }
}
