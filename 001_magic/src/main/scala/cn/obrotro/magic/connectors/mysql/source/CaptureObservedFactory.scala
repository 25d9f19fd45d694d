package cn.obrotro.magic.connectors.mysql.source

import io.debezium.engine.{DebeziumEngine, RecordChangeEvent}
import org.apache.kafka.connect.data.Struct
import org.apache.kafka.connect.source.SourceRecord
import spray.json.*

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.math.BigDecimal as JBigDecimal
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.CountDownLatch
import scala.jdk.CollectionConverters.*

/**
 * Capture-only DebeziumEngineFactory: observes the records and the SDK committer callbacks
 * in their order. When the armed window is reached a CUTPOINT event is emitted and the
 * engine thread blocks until release() is called.
 */
final class CaptureObservedFactory(emit: (String, JsObject) => Unit) extends DebeziumEngineFactory:
    // one-shot predicate: non-empty = the window that is armed
    val armed: AtomicReference[String] = new AtomicReference("")
    /**
     * The latch counts down only once, so after the first release() every later await returns at
     * once and later cutpoints no longer block.
     */
    private val gate                    = new CountDownLatch(1)
    // a window only fires when it currently matches the armed predicate AND the CAS
    // wins — once per arming
    private def take(mode: String): Boolean =
        val current = armed.get
        // Clearing the predicate by CAS means that, of several calls matching the same mode, only
        // one fires, and only once per arming.
        current == mode && armed.compareAndSet(current, "")
    def release(): Unit                     = gate.countDown()

    // recursive conversion of Connect values (Struct, lists, maps, ...) to JsValue
    private def raw(v: Any): JsValue = v match
        case null                => JsNull
        // getWithoutDefault yields the stored value, so unset fields show as null rather than the
        // schema default.
        case s: Struct           => JsObject(s.schema.fields.asScala.map(f => f.name -> raw(s.getWithoutDefault(f.name))).toMap)
        case s: String           => JsString(s)
        case b: java.lang.Boolean => JsBoolean(b)
        // This must precede the Number case. Plain form avoids exponents, so 1E+3 is written as
        // "1000".
        case d: JBigDecimal      => JsString(d.toPlainString)
        case n: java.lang.Number => JsNumber(scala.math.BigDecimal(n.toString))
        case l: java.util.List[?] => JsArray(l.asScala.toVector.map(e => raw(e.asInstanceOf[Any])))
        // Bytes 1, 2, 3 become "AQID".
        case b: Array[Byte]      => JsString(Base64.getEncoder.encodeToString(b))
        case m: java.util.Map[?, ?] => JsObject(m.asScala.map { case (k, x) => k.toString -> raw(x.asInstanceOf[Any]) }.toMap)
        case other               => JsString(other.toString)

    override def create(props: java.util.Properties): DebeziumEngineAccess =
        new RealDebeziumEngineAccess(props, (consumer, completion) => {
            val wrapped = new DebeziumEngine.ChangeConsumer[RecordChangeEvent[SourceRecord]]:
                override def handleBatch(records: java.util.List[RecordChangeEvent[SourceRecord]],
                        committer: DebeziumEngine.RecordCommitter[RecordChangeEvent[SourceRecord]]): Unit =
                    // 1) every record as it arrives, with its headers
                    records.asScala.foreach: re =>
                        val r = re.record
                        emit("ORIGINAL_RECORD", JsObject(
                            "schema"     -> JsString(String.valueOf(r.valueSchema)),
                            "value"      -> JsString(String.valueOf(r.value)),
                            // the record's cursor value, parsed as JSON
                            "offset"     -> MySQLCdcSourceNode.cursorValue(r).parseJson,
                            "key"        -> raw(r.key),
                            "data"       -> raw(r.value),
                            "headers"    -> JsArray(r.headers.iterator.asScala.map: h =>
                                JsObject("name" -> JsString(h.key), "value" -> raw(h.value))
                            .toVector),
                            "pkDelete"   -> JsBoolean(r.headers.lastWithName("__debezium.newkey") != null),
                            "pkCreate"   -> JsBoolean(r.headers.lastWithName("__debezium.oldkey") != null)
                        ))
                    // 2) SDK callbacks: the real committer behind a proxy that observes its calls
                    val cls = classOf[DebeziumEngine.RecordCommitter[?]]
                    // set when the last processed record carries a primary-key change header
                    var pk = false
                    val proxy = Proxy.newProxyInstance(
                        cls.getClassLoader, Array(cls),
                        new InvocationHandler {
                            override def invoke(o: Any, m: Method, a: Array[Object]): Object =
                                val result =
                                    // Reflection passes null args for no-arg methods such as
                                    // markBatchFinished. Unwrapping makes callers see the
                                    // committer's own exception, and the observations below are
                                    // then skipped.
                                    try m.invoke(committer, (if a == null then Array.empty[Object] else a) *)
                                    catch case e: InvocationTargetException => throw e.getCause
                                // Events are emitted only after the real call returns, so a
                                // cutpoint blocks with the offset already marked, before control
                                // returns to the consumer.
                                if m.getName == "markProcessed" then
                                    val r = a(0).asInstanceOf[RecordChangeEvent[SourceRecord]].record
                                    // Overwritten on every markProcessed, so markBatchFinished
                                    // sees only the header state of the last marked record.
                                    pk = r.headers.lastWithName("__debezium.newkey") != null
                                    emit("SDK_MARK_PROCESSED_RETURNED",
                                        JsObject("offset" -> MySQLCdcSourceNode.cursorValue(r).parseJson))
                                    if pk && take("MID_ACK") then
                                        emit("CUTPOINT", JsObject("window" -> JsString("MID_ACK")))
                                        // This blocks the engine thread inside the committer call
                                        // until release().
                                        gate.await()
                                if m.getName == "markBatchFinished" then
                                    emit("SDK_MARK_BATCH_FINISHED_RETURNED", JsObject())
                                    if pk && take("BETWEEN_ACK") then
                                        emit("CUTPOINT", JsObject("window" -> JsString("BETWEEN_ACK")))
                                        gate.await()
                                result
                        }).asInstanceOf[DebeziumEngine.RecordCommitter[RecordChangeEvent[SourceRecord]]]
                    // The consumer gets the proxy rather than the real committer, so all its
                    // acknowledgements are observed.
                    consumer.handleBatch(records, proxy)
                    // 3) the consumer has returned from a batch holding a primary-key change record
                    if records.asScala.exists(_.record.headers.lastWithName("__debezium.newkey") != null) then
                        emit("DELETE_CALLBACK_RETURNED", JsObject())
                    // 4) a batch holding the control-table insert marker
                    val marker = records.asScala.exists: r =>
                        val v = String.valueOf(r.record.value)
                        // The match is on the value's toString text; both substrings must appear.
                        v.contains("table=pekko_capture_control") && v.contains("op=c")
                    if marker && take("MARKER_RETURNED") then
                        emit("CUTPOINT", JsObject("window" -> JsString("MARKER_RETURNED")))
                        gate.await()

                // Tombstones reach the loop above with a null value, which raw turns into JsNull.
                override def supportsTombstoneEvents(): Boolean = true
            RealDebeziumEngineAccess.defaultEngineBuilder(props).apply(wrapped, completion)
        })
end CaptureObservedFactory
