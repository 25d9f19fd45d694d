/*
 * Runs a real MySQL Debezium engine and holds back each batch's raw commit ack until every row
 * group in it has been published through a DebeziumBatchBridge and confirmed, logging each step as
 * fsynced JSON lines. Engine callbacks log raw records, pair primary-key-change delete and create
 * halves into groups, publish ready groups as a delivery, and then ack retained callbacks in
 * arrival order. A daemon reader thread takes deliveries one at a time. Stdin commands open the
 * window, confirm deliveries, release the post-ack gate or halt the process.
 */
package cn.obrotro.magic.connectors.mysql.source

import org.apache.kafka.connect.source.SourceRecord
import spray.json._

import java.io.{FileOutputStream, OutputStreamWriter, PrintWriter}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong, AtomicReference}
import java.util.concurrent.{ConcurrentHashMap, CountDownLatch}
import scala.collection.mutable
import scala.concurrent.ExecutionContext.Implicits.global
import scala.io.Source

/** Drives the real MySQL Debezium engine and controls when its batch acks return. */
object RealMySQLDeferredAckProbe {

  def main(args: Array[String]): Unit = {
    // The probe starts only when this variable is exactly "1" and six arguments are given.
    require(sys.env.get("RUN_MYSQL_DEFERRED_ACK_PROBE").contains("1"))
    require(args.length == 6, "schema connector port batchSize bootstrap output")
    val schema = args(0)
    val connector = args(1)
    val port = args(2).toInt
    val size = args(3).toInt
    val bootstrap = args(4).toBoolean
    val output = Path.of(args(5))
    // The schema must be pekko_test_ack_ followed by twelve lowercase hex digits, or startup fails
    // before the engine is built.
    require(schema.matches("pekko_test_ack_[a-f0-9]{12}"))
    val password = sys.env("ACK_PROBE_MYSQL_PASSWORD")
    Files.createDirectories(output)
    val rawStream = new FileOutputStream(output.resolve("callbacks.jsonl").toFile)
    val raw = new PrintWriter(new OutputStreamWriter(rawStream, StandardCharsets.UTF_8))
    val traceStream = new FileOutputStream(output.resolve("trace.jsonl").toFile)
    val trace = new PrintWriter(new OutputStreamWriter(traceStream, StandardCharsets.UTF_8))
    val traceSequence = new AtomicLong(0L)

    // Trace writes are serialized on the writer's monitor, so seq values follow line order across
    // threads. The fixed keys are merged after the caller's fields, so a caller field named kind,
    // seq, pid or thread is overwritten. Each line is fsynced before it is echoed to stdout, so a
    // later halt cannot lose it.
    def emit(kind: String, fields: (String, JsValue)*): Unit = trace.synchronized {
      val line = JsObject(
        fields.toMap ++ Map(
          "kind" -> JsString(kind),
          "seq" -> JsNumber(traceSequence.getAndIncrement()),
          "pid" -> JsNumber(ProcessHandle.current().pid()),
          "thread" -> JsString(Thread.currentThread().getName)
        )
      )
      trace.println(line.compactPrint)
      trace.flush()
      traceStream.getFD.sync()
      println(s"ACKPROBE ${line.compactPrint}")
      System.out.flush()
    }

    def string(o: JsObject, k: String): String = o.fields(k).asInstanceOf[JsString].value

    // Records from the same binlog row event share db, table, file, pos and row, so a delete and
    // its matching create get the same compact JSON array as their id.
    def groupId(r: JsObject): String = {
      val s = r.fields("value").asJsObject.fields("source").asJsObject
      JsArray(Vector("db", "table", "file", "pos", "row").map(s.fields)).compactPrint
    }

    // Returns the value of the first header whose key equals name, or None if there is no such
    // header.
    def header(r: JsObject, name: String): Option[JsValue] =
      r.fields("headers").asInstanceOf[JsArray].elements.map(_.asJsObject)
        .find(_.fields("key") == JsString(name))
        .map(_.fields("value"))

    def op(r: JsObject): String = string(r.fields("value").asJsObject, "op")

    // A retained callback: its id, the group ids of its records, and the raw handle that is marked
    // only once all those groups are complete and covered.
    case class Entry(id: Long, groups: Set[String], handle: CdcBatchCommitHandle)

    // With bootstrap set, callbacks are acked at once until ARM arrives; without it, every
    // callback is held from the start.
    val inWindow = new AtomicBoolean(!bootstrap)
    val bridge = new DebeziumBatchBridge
    // Holds the delivery the reader took that CONFIRM has not yet acknowledged. The compareAndSet
    // on null makes a second delivery arriving before confirmation fail the reader.
    val activeDelivery = new AtomicReference[BridgedCdcBatch](null)
    // Group ids whose delivery handle was marked. It is written from that handle and read by the
    // drain loop inside callbacks.
    val covered = ConcurrentHashMap.newKeySet[String]()
    val firstDelayedAck = new AtomicBoolean(true)
    val afterAckGate = new CountDownLatch(1)
    val insideCallback = new AtomicBoolean(false)
    val marking = new AtomicBoolean(false)
    val callbacks = new AtomicLong(0L)
    // These four are used only inside handleBatch and rely on the non-overlap check rather than a
    // lock.
    var deliverySequence = 0L
    var half = Option.empty[JsObject]
    var complete = Set.empty[String]
    val pending = mutable.Queue.empty[Entry]

    val consumerThread = new Thread(
      () => {
        try while (true) {
          val delivery = bridge.take()
          require(activeDelivery.compareAndSet(null, delivery))
          emit(
            "DELIVERY_READY",
            "delivery" -> JsString(delivery.batchId),
            "groups" -> JsArray(delivery.rows.map(_.parseJson)),
            "cursor" -> delivery.cursorValue.parseJson
          )
        } catch {
          // The reader loop ends when an IllegalStateException escapes it; the reason is logged
          // and the thread exits.
          case failure: IllegalStateException =>
            emit(
              "BRIDGE_READER_STOPPED",
              "reason" -> JsString(failure.toString)
            )
        }
      },
      "ack-probe-bridge-reader"
    )
    // As a daemon, the blocked reader does not keep the JVM alive after main returns.
    consumerThread.setDaemon(true)
    consumerThread.start()

    val source = MySQLCdcSourceConfig(
      connector, "127.0.0.1", port, schema, "source_rows", "root", password, 186020L, size, 1000
    )
    val state = MySQLCdcStateConfig(
      s"jdbc:mysql://127.0.0.1:$port/$schema?useSSL=false&allowPublicKeyRetrieval=true&connectionTimeZone=UTC",
      "root",
      password,
      "ack_offset",
      "ack_history",
      0
    )
    val engine = DebeziumEngineFactory.real.create(MySQLCdcSourceNode.connectorProperties(source, state))

    engine.start(new DebeziumBatchConsumer {
      override def handleBatch(records: Vector[SourceRecord], handle: CdcBatchCommitHandle): Unit = {
        // A second callback entering before the first clears this flag fails at once.
        require(insideCallback.compareAndSet(false, true), "concurrent callbacks violate probe contract")
        val id = callbacks.getAndIncrement()
        val window = inWindow.get()
        try {
          val encoded = records.map(RealMySQLSourceRecordIdentityProbe.encode(_, connector).asJsObject)
          raw.println(
            JsObject("callback" -> JsNumber(id), "window" -> JsBoolean(window), "records" -> JsArray(encoded))
              .compactPrint
          )
          raw.flush()
          rawStream.getFD.sync()
          emit(
            "CALLBACK_ENTER",
            "callback" -> JsNumber(id),
            "window" -> JsBoolean(window),
            "records" -> JsNumber(records.size)
          )
          // Outside the window the raw handle is marked immediately, with no pairing or delivery.
          if (!window) {
            handle.markProcessedAndFinished()
            emit(
              "BOOTSTRAP_ACK",
              "callback" -> JsNumber(id)
            )
          } else {
            // Each held batch must carry 1 to size records. At most two callbacks may be retained,
            // for example one ending in a buffered delete half and the next one carrying its
            // create.
            require(records.nonEmpty && records.size <= size)
            pending.enqueue(Entry(id, encoded.map(groupId).toSet, handle))
            require(pending.size <= 2, "more than two retained callbacks")
            emit(
              "PENDING_CALLBACKS",
              "count" -> JsNumber(pending.size)
            )
            val groups = Vector.newBuilder[JsObject]
            encoded.foreach { record =>
              // Every record must have decoded into a normalized envelope without a decodeFailure.
              require(
                record.fields("normalizedEnvelope") != JsNull &&
                  !record
                    .fields("normalizedEnvelope")
                    .asJsObject
                    .fields
                    .contains("decodeFailure")
              )
              val gid = groupId(record)
              half match {
                case Some(old) =>
                  // A buffered delete completes only with a create from the same row event whose
                  // key equals the delete's newkey header, whose oldkey header equals the delete's
                  // key, and whose source offset is the same.
                  val completes = op(record) == "c" && gid == groupId(old)
                  require(completes, "unmatched PK component")
                  require(header(old, "__debezium.newkey").contains(record.fields("key")))
                  require(header(record, "__debezium.oldkey").contains(old.fields("key")))
                  require(old.fields("sourceOffset") == record.fields("sourceOffset"))
                  groups += JsObject(
                    "groupId" -> JsString(gid),
                    "members" -> JsArray(Vector(old, record))
                  )
                  complete += gid
                  half = None
                  emit(
                    "PAIR_ASSEMBLED",
                    "groupId" -> JsString(gid),
                    "callback" -> JsNumber(id)
                  )

                // A delete that carries a newkey header is the first half of a key change. It is
                // held across callbacks and is not yet complete, so its callback stays pending.
                case None if op(record) == "d" && header(record, "__debezium.newkey").nonEmpty =>
                  half = Some(record)
                  emit(
                    "HALF_BUFFERED",
                    "groupId" -> JsString(gid),
                    "callback" -> JsNumber(id)
                  )

                // An ordinary record forms a one-member group; a create with an oldkey header but
                // no buffered delete is rejected.
                case None =>
                  require(header(record, "__debezium.oldkey").isEmpty, "orphan PK create")
                  groups += JsObject("groupId" -> JsString(gid), "members" -> JsArray(Vector(record)))
                  complete += gid
              }
            }
            val ready = groups.result()
            // The delivery cursor is the source offset of the last member of the last group, and
            // ids come from deliverySequence.
            if (ready.nonEmpty) {
              val delivery = s"delivery-$deliverySequence"
              deliverySequence += 1L
              val ids = ready.map(group => string(group, "groupId"))
              val last = ready.last
                .fields("members")
                .asInstanceOf[JsArray]
                .elements
                .last
                .asJsObject
              emit(
                "DELIVERY_PUBLISH",
                "delivery" -> JsString(delivery),
                "groupIds" -> JsArray(ids.map(JsString(_)))
              )
              bridge.publish(
                delivery,
                ready.map(_.compactPrint),
                last.fields("sourceOffset").compactPrint,
                new CdcBatchCommitHandle {
                  // Marking this delivery handle only records its group ids as covered; the raw
                  // engine ack happens later, in the drain loop.
                  override def markProcessedAndFinished(): Unit = {
                    ids.foreach(covered.add)
                    emit(
                      "TEST_COVERAGE_CONFIRMED",
                      "delivery" -> JsString(delivery),
                      "groupIds" -> JsArray(ids.map(JsString(_)))
                    )
                  }
                }
              )
            }
            // Acks from the queue head while every group of that entry is complete and covered.
            // The loop runs only inside a callback, so coverage confirmed after this point is
            // acted on in the next callback. Example: callback 5 buffers a delete, and callback 6
            // brings the create; once that delivery is covered during callback 6, entry 5 is acked
            // there.
            while (pending.headOption.exists(e => e.groups.forall(complete) && e.groups.forall(covered.contains))) {
              val entry = pending.dequeue()
              require(marking.compareAndSet(false, true), "concurrent committer use")
              emit(
                "RAW_ACK_BEGIN",
                "callback" -> JsNumber(entry.id),
                "currentCallback" -> JsNumber(id)
              )
              try entry.handle.markProcessedAndFinished()
              finally marking.set(false)
              emit(
                "RAW_ACK_RETURNED",
                "callback" -> JsNumber(entry.id),
                "currentCallback" -> JsNumber(id)
              )
              // The first ack of an earlier callback inside a later one blocks this engine thread
              // until RELEASE_ACK, so behaviour after a delayed ack returns can be observed.
              if (entry.id < id && firstDelayedAck.compareAndSet(true, false)) {
                emit(
                  "AFTER_DELAYED_ACK_GATE",
                  "callback" -> JsNumber(entry.id),
                  "currentCallback" -> JsNumber(id)
                )
                afterAckGate.await()
              }
            }
          }
        } finally {
          // Always logs the exit state and clears the overlap flag, even when a require fails.
          emit(
            "CALLBACK_RETURNING",
            "callback" -> JsNumber(id),
            "window" -> JsBoolean(window),
            "pendingCallbacks" -> JsNumber(pending.size),
            "halfBuffered" -> JsBoolean(half.nonEmpty)
          )
          insideCallback.set(false)
        }
      }
    }).onComplete { result =>
      emit("ENGINE_DONE", "result" -> JsString(result.toString))
    }
    emit(
      "READY",
      "batchSize" -> JsNumber(size),
      "bootstrap" -> JsBoolean(bootstrap)
    )

    // Reads one command per line until stdin ends; any unknown command throws and ends main.
    Source.stdin.getLines().foreach {
      case "ARM" =>
        inWindow.set(true)
        emit("ARMED")
      case "RELEASE_ACK" =>
        afterAckGate.countDown()
        emit("ACK_GATE_RELEASED")
      case "CONFIRM" =>
        // Clears the active delivery before acknowledging it, which lets the reader accept the
        // next one.
        val delivery = activeDelivery.getAndSet(null)
        require(delivery != null, "no active delivery")
        bridge.acknowledge(delivery.deliveryToken, delivery.batchId)
        emit(
          "DELIVERY_CONFIRMED",
          "delivery" -> JsString(delivery.batchId)
        )
      case "CRASH" =>
        raw.flush()
        rawStream.getFD.sync()
        trace.flush()
        traceStream.getFD.sync()
        System.out.flush()
        // halt skips shutdown hooks and the engine close, so the files are flushed and synced
        // first and exit code 86 is returned.
        Runtime.getRuntime.halt(86)
      case other => throw new IllegalArgumentException(s"unexpected command: $other")
    }
    // Releases the gate so a blocked callback can return before the bridge, the engine and the
    // writers are closed.
    afterAckGate.countDown()
    bridge.close()
    engine.close()
    raw.close()
    trace.close()
  }
}
