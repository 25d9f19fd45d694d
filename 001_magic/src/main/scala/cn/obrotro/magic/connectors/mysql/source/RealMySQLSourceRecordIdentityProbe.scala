/*
 * Runs a real Debezium MySQL engine against an isolated fixture schema and writes every delivered
 * batch of SourceRecords, fully serialized to JSON, as one line of records.jsonl in the output
 * directory. Commands read from stdin drive the run: ARM opens the counting window, RELEASE
 * unblocks the first in-window callback, and CRASH halts the JVM after syncing output. Each batch
 * is fsynced before it is acknowledged, so the file never lags behind acked batches. Progress goes
 * to stdout as IDENTITY-prefixed JSON lines, while encode, schema and value walk each Connect
 * record recursively into JSON.
 */
package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.cdc.MySQLCdcEnvelope
import org.apache.kafka.connect.data.{ Schema, Struct }
import org.apache.kafka.connect.source.SourceRecord
import spray.json._

import java.util.Base64
import java.util.concurrent.atomic.{ AtomicBoolean, AtomicLong }
import java.util.concurrent.CountDownLatch
import scala.jdk.CollectionConverters._

/**
 * Isolated complete-SourceRecord identity probe. It requires an explicit
 * opt-in plus a fixture schema name and a password read from the environment.
 * It must be run only against that isolated fixture schema.
 */
object RealMySQLSourceRecordIdentityProbe {
  /**
   * Holds the object's monitor so that lines from the batch callback and the stdin loop print
   * whole. The kind entry is added last, so it overrides any field that is also named kind.
   */
  private def emit(kind: String, fields: (String, JsValue)*): Unit = synchronized {
    println("IDENTITY " + JsObject(fields.toMap + ("kind" -> JsString(kind))).compactPrint)
    System.out.flush()
  }

  def main(args: Array[String]): Unit = {
    require(
      sys.env.get("RUN_MYSQL_IDENTITY_PROBE").contains("1"),
      "explicit isolated-fixture opt-in required")
    require(
      args.length == 7,
      "expected schema connector port batchSize ackLimit bootstrap output")
    val Array(schema, connector, port, batchSize, ackLimitText, bootstrapText, output) =
      args
    // Rejects any schema other than the fixture pattern, which is the prefix followed by exactly
    // twelve lowercase hex characters.
    require(schema.matches("pekko_test_identity_[a-f0-9]{12}"))
    // sys.env apply throws NoSuchElementException when the variable is unset.
    val password = sys.env("IDENTITY_MYSQL_PASSWORD")
    val source = MySQLCdcSourceConfig(
                  connectorId = connector,
                  hostname = "127.0.0.1",
                  port = port.toInt,
                  databaseName = schema,
                  tableName = "source_rows",
                  username = "root",
                  password = password,
                  serverId = 186019L,
                  maxBatchSize = batchSize.toInt,
                  pollIntervalMillis = 1000)
                val state = MySQLCdcStateConfig(
                  jdbcUrl =
                    s"jdbc:mysql://127.0.0.1:$port/$schema?useSSL=false&allowPublicKeyRetrieval=true&connectionTimeZone=UTC",
                  username = "root",
                  password = password,
                  offsetTable = "identity_offset",
                  schemaHistoryTable = "identity_history",
                  serverId = 0)
                val properties = MySQLCdcSourceNode.connectorProperties(source, state)
    // In bootstrap mode the window starts closed, so batches delivered before ARM are acked
    // without being counted; otherwise counting starts at once.
    val window = new AtomicBoolean(!bootstrapText.toBoolean)
    val firstWindow = new AtomicBoolean(true)
    val gate = new CountDownLatch(1)
    val batchSequence = new AtomicLong(0)
    val windowCount = new AtomicLong(0)
    // Caps the cumulative in-window record count that may be acknowledged; zero or a negative
    // value means no in-window batch is ever acked.
    val ackLimit = ackLimitText.toLong
    java.nio.file.Files.createDirectories(java.nio.file.Path.of(output))
    val stream = new java.io.FileOutputStream(
      java.nio.file.Path.of(output, "records.jsonl").toFile)
    val writer = new java.io.PrintWriter(
      new java.io.OutputStreamWriter(stream, java.nio.charset.StandardCharsets.UTF_8))
    val engine = DebeziumEngineFactory.real.create(properties)
    emit(
      "READY",
      "pid" -> JsNumber(ProcessHandle.current().pid()),
      "batchSize" -> JsNumber(batchSize.toInt),
      "ackLimit" -> JsNumber(ackLimit),
      "bootstrap" -> JsBoolean(bootstrapText.toBoolean))
    val done = engine.start(new DebeziumBatchConsumer {
      override def handleBatch(
          records: Vector[SourceRecord], handle: CdcBatchCommitHandle): Unit = {
        val inWindow = window.get()
        val number = batchSequence.getAndIncrement()
        val start = windowCount.get()
        val encoded = records.map(encode(_, source.connectorId))
        // Running total of in-window records including this batch; outside the window it is 0 and
        // the total is left unchanged.
        val count = if (inWindow) windowCount.addAndGet(records.size.toLong)
                    else 0L
        // Out-of-window batches are always acked. In the window, a batch is acked only while the
        // total stays within the limit, so with ackLimit 4 and batches of 2 the totals 2, 4 and 6
        // give ack, ack, no ack.
        val shouldAck = !inWindow || (ackLimit > 0 && count <= ackLimit)
        // Fails when a batch straddles the limit, meaning start is below ackLimit but count is
        // above it. With ackLimit 3 and batches of 2, the second batch has start 2 and count 4 and
        // throws, whereas batchSize 1 never straddles.
        require(
          !inWindow || ackLimit <= start || count <= ackLimit,
          "ack prefix falls inside a callback; choose batchSize=1 for exact prefix")
        val batch = JsObject(
          "batch" -> JsNumber(number),
          "window" -> JsBoolean(inWindow),
          "pid" -> JsNumber(ProcessHandle.current().pid()),
          "ackRequested" -> JsBoolean(shouldAck),
          "records" -> JsArray(encoded))
        // The line is written and fsynced before any acknowledgement, so a crash never leaves
        // acked batches missing from the file.
        writer.println(batch.compactPrint)
        writer.flush()
        stream.getFD().sync()
        // compareAndSet lets exactly one in-window callback park on the gate, until RELEASE
        // arrives or stdin ends.
        if (inWindow && firstWindow.compareAndSet(true, false)) {
          emit(
            "FIRST_WINDOW_GATE",
            "batch" -> JsNumber(number),
            "records" -> JsNumber(records.size))
          gate.await()
        }
        if (shouldAck) {
          handle.markProcessedAndFinished()
          emit("ACK_RETURNED", "batch" -> JsNumber(number))
        }
        emit(
          "BATCH_OBSERVED",
          "batch" -> JsNumber(number),
          "window" -> JsBoolean(inWindow),
          "count" -> JsNumber(count))
        // return only leaves this callback after reporting the sentinel; it does not stop the
        // engine.
        if (records.exists(isSentinel)) {
          emit("SENTINEL", "count" -> JsNumber(count))
          return
        }
      }
    })
    // Reports the engine future's Success or Failure text once it completes.
    done.onComplete(result => emit("ENGINE_DONE", "result" -> JsString(result.toString)))(
      scala.concurrent.ExecutionContext.Implicits.global)
    // Blocks the main thread on commands; an unknown command throws, which runs the finally block.
    try scala.io.Source.stdin.getLines().foreach {
      case "RELEASE" =>
        gate.countDown()
        emit("RELEASED")
      case "CRASH" =>
        writer.flush()
        stream.getFD().sync()
        System.out.flush()
        // halt skips shutdown hooks and the finally block, so the engine is never closed. This is
        // why the writer and stdout are flushed and synced just before.
        Runtime.getRuntime.halt(86)
      case "ARM" =>
        window.set(true)
        emit("ARMED")
      case command =>
        throw new IllegalArgumentException("unknown command: " + command)
    } finally {
      // The gate is released before close, so a callback still parked on it can return.
      gate.countDown()
      engine.close()
      writer.close()
    }
  }

  /**
   * Only a Struct value with an after field can match. A null after image, or a row with no
   * revision field, is not a sentinel.
   */
  private def isSentinel(record: SourceRecord): Boolean =
    record.value() match {
      case value: Struct if value.schema().field("after") != null =>
        Option(value.getStruct("after")).exists { row =>
          row.schema().field("revision") != null &&
          row.getInt32("revision") == 999
        }
      case _ => false
    }

  /**
   * Stores both the raw Connect record and its MySQLCdcEnvelope canonical form. A decode error
   * becomes a decodeFailure object instead of failing the batch, while Right(None) becomes null.
   */
  private[magic] def encode(record: SourceRecord, connectorId: String): JsValue = {
    val normalized = MySQLCdcEnvelope.decode(record, connectorId) match {
      case Right(Some(envelope)) => envelope.canonicalJson.parseJson
      case Right(None)           => JsNull
      case Left(error)           => JsObject("decodeFailure" -> JsString(error.message))
    }
    JsObject(
      "topic" -> JsString(record.topic()),
      "kafkaPartition" -> value(record.kafkaPartition()),
      "timestamp" -> value(record.timestamp()),
      "sourcePartition" -> value(record.sourcePartition()),
      "sourceOffset" -> value(record.sourceOffset()),
      "keySchema" -> schema(record.keySchema()),
      "valueSchema" -> schema(record.valueSchema()),
      "key" -> value(record.key()),
      "value" -> value(record.value()),
      "headers" -> JsArray(record.headers().iterator().asScala.map { header =>
        JsObject(
          "key" -> JsString(header.key()),
          "schema" -> schema(header.schema()),
          "value" -> value(header.value()))
      }.toVector),
      "normalizedEnvelope" -> normalized)
  }

  /**
   * Every schema object has the same keys. Fields are listed only for STRUCT, keySchema only for
   * MAP, and valueSchema for ARRAY and MAP, while other types get an empty array or null.
   */
  private def schema(s: Schema): JsValue =
    if (s == null) JsNull
    else
      JsObject(
        "type" -> JsString(s.`type`().toString),
        "name" -> this.value(s.name()),
        "version" -> this.value(s.version()),
        "optional" -> JsBoolean(s.isOptional),
        "parameters" -> this.value(s.parameters()),
        "fields" ->
        (if (s.`type`() == Schema.Type.STRUCT)
           JsArray(
             s.fields().asScala.map(field =>
               JsObject("name" -> JsString(field.name()),
                        "schema" -> schema(field.schema()))).toVector)
         else JsArray()),
        "keySchema" ->
        (if (s.`type`() == Schema.Type.MAP) schema(s.keySchema()) else JsNull),
        "valueSchema" ->
        (if (Set(Schema.Type.ARRAY, Schema.Type.MAP).contains(s.`type`))
           schema(s.valueSchema())
         else JsNull))

  /**
   * getWithoutDefault returns the stored value, so an unset field becomes null rather than its
   * schema default. Numbers pass through toString into BigDecimal, which keeps long and decimal
   * digits exact. Any unlisted type throws and fails the batch callback.
   */
  private def value(v: Any): JsValue = {
    v match {
      case null => JsNull
      case struct: Struct =>
        JsObject(
          struct.schema().fields().asScala.map { field =>
            field.name() -> this.value(struct.getWithoutDefault(field.name()))
          }.toMap)
      case map: java.util.Map[_, _] =>
        JsObject(map.asScala.map {
          case (key, mapValue) => key.toString -> this.value(mapValue)
        }.toMap)
      case list: java.util.List[_] => JsArray(list.asScala.map(this.value).toVector)
      case value: Boolean          => JsBoolean(value)
      case value: Number           => JsNumber(BigDecimal(value.toString))
      case value: String           => JsString(value)
      case value: java.util.Date   =>
        JsObject("javaDateMillis" -> JsNumber(value.getTime))
      case value: Array[Byte] =>
        JsObject("base64" -> JsString(Base64.getEncoder.encodeToString(value)))
      case other =>
        throw new IllegalArgumentException(
          "unhandled SourceRecord value type: " + other.getClass.getName)
    }
  }
}
