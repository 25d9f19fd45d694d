/*
 * Runs one probe against two lab MySQL servers: "init" seeds a four-row source table and a
 * matching target table, and "observe" or "observe-sdk" starts a capture and watches it for a
 * quiet window. Every finding goes through record, which appends one JSON line per event to
 * events.jsonl under the evidence directory, tagged with a per-run attempt UUID. Observe mode
 * polls offset rows, Debezium MBean attributes and admission state, and records each change. In
 * production mode, when a non-initial offset was verified and the witness flag is set, it runs a
 * source-to-sink workflow to prove a row update reaches the target. Shutdown then closes the
 * capture under a bounded wait.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.sink.MySQLCdcApplySinkNode
import cn.obrotro.magic.connectors.mysql.source._
import cn.obrotro.magic.connectors.mysql.source.capture._
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor._
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.Settings
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.StringJsonFormat
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Edge, Node, Position, Workflow, WorkflowMetadata}
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import spray.json._

import java.lang.management.ManagementFactory
import java.nio.file.{Files, Path, StandardOpenOption}
import java.sql.DriverManager
import java.time.Instant
import java.util.UUID
import java.util.concurrent.{ConcurrentLinkedQueue, Executors, TimeUnit}
import javax.management.ObjectName
import scala.concurrent.duration.DurationInt
import scala.io.Source
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success}

object CaptureAdmissionReleaseProbe {
  def main(args: Array[String]): Unit = {
    // Exactly five positional arguments are accepted; heartbeatMillis must parse as Int later, and
    // the schema name is checked before any connection is opened.
    require(args.length == 5, "mode schema captureId heartbeatMillis evidenceDirectory required")
    val mode = args(0)
    val schema = args(1)
    val captureId = args(2)
    val heartbeat = args(3)
    val evidence = args(4)
    CdcJournalWindowSupport.validateSchema(schema)
    require(sys.env.get("CDC_LAB_EXCLUSIVE_LEASE").exists(_.nonEmpty), "exclusive slot lease required")
    val source = CdcJournalWindowSupport.Settings.environment()
    // The state server shares host and credentials with the source and differs only by port, so
    // the port check below is what keeps them apart.
    val state = source.copy(port = sys.env("CAPTURE_STATE_PORT").toInt)
    require(source.port != state.port && !Set(3306, 13365, 13366)(source.port) && !Set(3306, 13365, 13366)(state.port),
      "protected ports forbidden")
    val out = Path.of(evidence)
    Files.createDirectories(out)
    // A fresh UUID per process run lets events from separate runs in the same events.jsonl be told
    // apart.
    val attempt = UUID.randomUUID().toString
    val events = new ConcurrentLinkedQueue[JsObject]
    // Appends one evidence event to events.jsonl, tagged with this attempt and timestamps.
    def record(kind: String, value: JsObject = JsObject()): Unit = synchronized {
      // Fields from value come first, so the caller cannot override kind, attempt or the
      // timestamps: the added map wins on duplicate keys.
      val e = JsObject(value.fields ++ Map(
        "kind" -> JsString(kind), "attempt" -> JsString(attempt),
        "nanoTime" -> JsNumber(System.nanoTime()), "epoch_ns" -> JsNumber(System.currentTimeMillis * 1000000),
        "at" -> JsString(Instant.now.toString)))
      events.add(e)
      // The whole event is written under the object's monitor, so concurrent callbacks from
      // capture threads cannot interleave partial lines.
      Files.writeString(out.resolve("events.jsonl"), e.compactPrint + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }
    def sql(s: Settings, q: String): Unit = CdcJournalWindowSupport.withConnection(s, schema)(CdcJournalWindowSupport.executeSql(_, q))
    def loadSchema(c: java.sql.Connection): Unit = {
      val input = getClass.getClassLoader.getResourceAsStream("db/mysql/pekko-sync-cdc-group-ledger-schema.sql")
      val ddl = try Source.fromInputStream(input).mkString finally input.close()
      // Statements are split on every semicolon, so the DDL resource must not contain one inside a
      // literal or body.
      ddl.split(";").map(_.trim).filter(_.nonEmpty).foreach(CdcJournalWindowSupport.executeSql(c, _))
    }
    // The first row's uuid column is read directly; an empty result would fail here before any
    // identity check.
    val lineage = CdcJournalWindowSupport.withConnection(source, "")(c => CdcJournalWindowSupport.query(c, "SELECT @@server_uuid AS uuid"))
      .elements.head.asJsObject.fields("uuid").convertTo[String]
    val stateUuid = CdcJournalWindowSupport.withConnection(state, "")(c => CdcJournalWindowSupport.query(c, "SELECT @@server_uuid AS uuid"))
      .elements.head.asJsObject.fields("uuid").convertTo[String]
    // Both server UUIDs must match the expected environment values and differ from each other, so
    // a misrouted port cannot make source and state the same instance.
    require(lineage == sys.env("CAPTURE_EXPECT_SOURCE_UUID") && stateUuid == sys.env("CAPTURE_EXPECT_STATE_UUID") && lineage != stateUuid,
      "slot identity mismatch")
    record("INSTANCE_IDENTITY", JsObject("sourceUuid" -> JsString(lineage), "stateUuid" -> JsString(stateUuid)))
    // Each call opens a new JDBC connection with 5-second connect and socket timeouts; the capture
    // store receives this factory, not a shared connection.
    def stateConnection() = DriverManager.getConnection(
      state.url(schema) + "&connectTimeout=5000&socketTimeout=5000", state.user, state.password)
    if (mode == "init") {
      CdcJournalWindowSupport.initialize(source, schema); CdcJournalWindowSupport.initialize(state, schema)
      // Both tables copy only rows with id up to 4 from source_rows, so source a and target_a
      // start identical, which the witness comparison relies on.
      sql(source, "CREATE TABLE a LIKE source_rows"); sql(source, "INSERT INTO a SELECT * FROM source_rows WHERE id<=4")
      sql(state, "CREATE TABLE target_a LIKE source_rows"); sql(state, "INSERT INTO target_a SELECT * FROM source_rows WHERE id<=4")
      CdcJournalWindowSupport.withConnection(state, schema)(loadSchema)
      record("INITIALIZED", JsObject("fixture" -> JsString("copied baseline; not online bootstrap")))
    } else {
      require(mode == "observe" || mode == "observe-sdk", "unknown mode")
      // The store is keyed by capture id and the source server UUID, with a 64 MiB figure
      // (67,108,864 bytes) passed as its last argument.
      val store = new MySQLCaptureStore(stateConnection _, captureId, lineage, 64L * 1024 * 1024)
      store.initialize()
      val cfg = MySQLCdcStateConfig(state.url(schema), state.user, state.password, "capture_offsets", "capture_history", 0)
      val offsetTable = MySQLCdcSourceNode.connectorStateTables(cfg, captureId)._1
      // Offset rows of this capture, or none while the offset table does not exist yet.
      def offsets() = CdcJournalWindowSupport.withConnection(state, schema)(v =>
        if (CdcJournalWindowSupport.query(v, "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='" + offsetTable + "'").elements.isEmpty)
          JsArray()
        else CdcJournalWindowSupport.query(v, s"SELECT offset_key,offset_val FROM `$offsetTable` ORDER BY offset_key"))
      def checkedOffsets() = {
        val rows = offsets()
        // For captureId "cap1" the only accepted key is ["cap1",{"server":"cap1"}]; JSON equality
        // ignores field order inside the object.
        val expected = JsArray(JsString(captureId), JsObject("server" -> JsString(captureId)))
        // More than one row, or any row for another server name, fails the probe rather than being
        // recorded.
        require(rows.elements.size <= 1 && rows.elements.forall(r =>
          r.asJsObject.fields("offset_key").convertTo[String].parseJson == expected), "offset partition must be unique and match this capture")
        rows
      }
      val mbeans = ManagementFactory.getPlatformMBeanServer
      // Snapshot and connection attributes of the Debezium MBeans registered for this capture.
      def metrics() = JsArray(mbeans.queryNames(new ObjectName("debezium.mysql:*"), null).asScala.toVector
        .filter(_.getKeyProperty("server") == captureId).sortBy(_.toString).map { n =>
          val wanted = Set("SnapshotCompleted", "SnapshotRunning", "SnapshotAborted", "SnapshotSkipped", "Connected")
          val attrs = mbeans.getMBeanInfo(n).getAttributes.toVector.filter(a => a.isReadable && wanted(a.getName)).map { a =>
            // Boolean attributes stay JSON booleans; anything else becomes its string form, and a
            // read that throws is kept as UNKNOWN plus the exception class name.
            a.getName -> (try mbeans.getAttribute(n, a.getName) match {
              case v: java.lang.Boolean => JsBoolean(v.booleanValue)
              case v => JsString(String.valueOf(v))
            } catch { case e: Exception => JsString("UNKNOWN:" + e.getClass.getSimpleName) })
          }.toMap
          JsObject("objectName" -> JsString(n.toString), "attributes" -> JsObject(attrs))
        }: _*)
      // Any MBean already registered under this capture's server name before start stops the
      // probe, so later metrics can only come from this run.
      require(metrics().elements.isEmpty, "stale capture MBean before engine start")
      record("BEFORE_START", JsObject("pid" -> JsNumber(ProcessHandle.current.pid), "captureId" -> JsString(captureId),
        "jvmStartedMillis" -> JsNumber(ManagementFactory.getRuntimeMXBean.getStartTime),
        "schema" -> JsString(schema), "sourceUuid" -> JsString(lineage), "stateUuid" -> JsString(stateUuid), "D" -> checkedOffsets()))
      val factory = new CaptureAdmissionProbeFactory(heartbeat.toInt, record)
      // The server id masks the hash to non-negative and adds 100000; a hashCode of -1 gives
      // 2147483647 + 100000 = 2147583647.
      val sourceCfg = MySQLCdcSourceConfig(captureId, source.host, source.port, schema, "a", source.user, source.password,
        (captureId.hashCode.toLong & 0x7fffffffL) + 100000L, 128, 100)
      // Only the source connection is overridden, to record which server and connection id the
      // application actually reached.
      val capture = new SharedMySQLCapture(sourceCfg, cfg, store, factory, record) {
        override def sourceConnection(): java.sql.Connection = {
          val c = super.sourceConnection()
          try {
            record("APPLICATION_SOURCE_OPEN", JsObject(
              "identity" -> CdcJournalWindowSupport.query(c, "SELECT @@server_uuid AS uuid,CONNECTION_ID() AS connection_id")))
            c
          } catch { case e: Throwable => c.close(); throw e }
        }
      }
      val sdkOnly = mode == "observe-sdk"
      // sdk stays null in production mode and is dereferenced only on sdkOnly paths.
      val sdk = if (sdkOnly) factory.create(CaptureAdmissionProbeFactory.sdkProperties(sourceCfg, cfg)) else null
      // In SDK mode each batch is acknowledged immediately after being recorded, with no sink, so
      // only the embedded engine's own behaviour is observed.
      val completion = if (sdkOnly) sdk.start(new DebeziumBatchConsumer {
        override def handleBatch(records: Vector[org.apache.kafka.connect.source.SourceRecord], handle: CdcBatchCommitHandle): Unit = {
          record("SDK_COMPONENT_CALLBACK", JsObject("records" -> JsNumber(records.size))); handle.markProcessedAndFinished()
          record("SDK_COMPONENT_ACK_RETURNED")
        }
      }) else capture.start()
      record("PROBE_SCOPE", JsObject("sdkOnly" -> JsBoolean(sdkOnly), "LAndJournalSinkProof" -> JsBoolean(!sdkOnly)))
      record("QUIET_SOURCE_START", JsObject("status" -> CdcJournalWindowSupport.withConnection(source, schema)(c => CdcJournalWindowSupport.query(c, "SHOW BINARY LOG STATUS")),
        "rows" -> CdcJournalWindowSupport.withConnection(source, schema)(c => CdcJournalWindowSupport.query(c, "SELECT * FROM a ORDER BY id"))))
      val quietSeconds = sys.env.getOrElse("CAPTURE_PROBE_QUIET_SECONDS", "10").toInt
      // The quiet window must be 10 to 90 seconds; with the default 10 and the 250 ms sleep the
      // loop polls about 40 times.
      require(quietSeconds >= 10 && quietSeconds <= 90); val quietEnd = System.nanoTime() + quietSeconds.seconds.toNanos
      // last and lastAdmission hold the previous compact JSON so unchanged observations are
      // skipped; verified becomes true once any non-snapshot offset passes.
      var last = ""; var lastAdmission = ""; var verified = false
      def isFalseOrFalseString(v: JsValue) = v == JsBoolean(false) || v == JsString("false")
      // Observe offsets, metrics and admission during the quiet window, recording only changes.
      while (System.nanoTime() < quietEnd && capture.failure.isEmpty) {
        // Offsets are re-checked on every poll, so a second partition or foreign key appearing
        // mid-window aborts the loop via require.
        val d = checkedOffsets(); val m = metrics(); val signature = JsObject("D" -> d, "metrics" -> m).compactPrint
        if (signature != last) { record("QUIET_OBSERVATION", JsObject("D" -> d, "metrics" -> m)); last = signature }
        d.elements.foreach { r =>
          val value = r.asJsObject.fields("offset_val").convertTo[String]
          val f = value.parseJson.asJsObject.fields
          // An offset counts as non-initial when it has file and pos and its snapshot flag is
          // absent or false, as a boolean or the string "false".
          if (f.contains("file") && f.contains("pos") && f.get("snapshot").forall(isFalseOrFalseString)) try {
            // In SDK mode nothing is checked against the store, so verified means only observed
            // there; these events are recorded on every poll while the offset qualifies.
            if (!sdkOnly) store.verifyOffset(value); verified = true
            record(if (sdkOnly) "SDK_D_OBSERVED" else "D_VERIFIED", JsObject(
              "D" -> value.parseJson, "offset_key" -> r.asJsObject.fields("offset_key").convertTo[String].parseJson))
          } catch { case e: Exception => record("D_UNVERIFIED", JsObject("error" -> JsString(e.toString))) }
        }
        if (!sdkOnly) {
          val e = capture.startupEvidence
          val v = JsObject("phase" -> JsString(e.phase), "reason" -> e.reasonCode.map(JsString(_)).getOrElse(JsNull),
            "attempt" -> JsString(e.runtimeAttemptId), "floor" -> JsNumber(e.ackFloor), "durableAck" -> JsNumber(e.durableAck), "confirmedAck" -> JsNumber(e.confirmedAck))
          // Admission phase, reason, attempt and the floor, durable and confirmed ack values are
          // recorded only when any of them changes.
          if (v.compactPrint != lastAdmission) { record("PRODUCTION_ADMISSION", v); lastAdmission = v.compactPrint }
        }
        Thread.sleep(250)
      }
      def rows(s: Settings, t: String) = CdcJournalWindowSupport.withConnection(s, schema)(c => CdcJournalWindowSupport.query(c, s"SELECT * FROM $t ORDER BY id"))
      def completionOutcome() = completion.value match { case Some(Success(_)) => "success"; case Some(Failure(_)) => "failed"; case None => "pending" }
      record("QUIET_END", JsObject("verifiedNonInitialD" -> JsBoolean(verified), "D" -> offsets(),
        "metrics" -> metrics(), "completionOutcome" -> JsString(completionOutcome()),
        "sourceStatus" -> CdcJournalWindowSupport.withConnection(source, schema)(c => CdcJournalWindowSupport.query(c, "SHOW BINARY LOG STATUS")),
        "sourceRows" -> rows(source, "a"),
        "captureFailure" -> capture.failure.map(error => JsString(error.toString)).getOrElse(JsNull)))
      var kit: ActorTestKit = null
      try {
        // The workflow witness runs only in production mode, after a verified offset, and only
        // when CAPTURE_PROBE_WITNESS is exactly "1".
        if (!sdkOnly && verified && sys.env.get("CAPTURE_PROBE_WITNESS").contains("1")) {
          // Subscribing must bind B in the store within 20 seconds before the workflow starts.
          capture.subscribe("a", "a", "g1"); CdcJournalWindowSupport.awaitCondition("B bound", 20.seconds)(store.subscription("a").exists(_.b.nonEmpty))
          // Pekko persistence is pointed at the state schema, so the actor's event_journal lands
          // beside the capture tables read in the witness record.
          val actorConfig = com.typesafe.config.ConfigFactory.parseMap(Map(
            "pekko-persistence-jdbc.shared-databases.slick.profile" -> "slick.jdbc.MySQLProfile$",
            "pekko-persistence-jdbc.shared-databases.slick.db.driver" -> "com.mysql.cj.jdbc.Driver",
            "pekko-persistence-jdbc.shared-databases.slick.db.url" -> state.url(schema),
            "pekko-persistence-jdbc.shared-databases.slick.db.user" -> state.user,
            "pekko-persistence-jdbc.shared-databases.slick.db.password" -> state.password,
            "pekko.loglevel" -> "WARNING", "pekko.stdout-loglevel" -> "WARNING").asJava)
            .withFallback(com.typesafe.config.ConfigFactory.load("application-test"))
          kit = ActorTestKit("admission-" + captureId, actorConfig)
          implicit val ec = kit.system.executionContext
          // The registry adds a source that reads the captured log from the store and the CDC
          // apply sink on top of the built-in nodes.
          val registry = NodeRegistry.builtins.withSource(new CapturedLogSource(store, schema)).withSink(new MySQLCdcApplySinkNode())
          val engine = new WorkflowExecutionEngine(registry = registry)(kit.system, ec)
          val workflow = Workflow("probe-" + captureId, "probe", "known baseline", "1", "test", Nil, List(
            Node("source", "source", "mysql.cdc.log", "log", Position(0, 0), JsObject(
              "subscriptionId" -> JsString("a"), "initializedTarget" -> JsBoolean(true), "batchSize" -> JsNumber(128))),
            Node("target", "sink", "mysql.cdc.apply", "target", Position(1, 0), JsObject(
              "host" -> JsString(state.host), "port" -> JsNumber(state.port), "database" -> JsString(schema), "table" -> JsString("target_a"),
              "username" -> JsString(state.user), "passwordEnv" -> JsString("CDC_WINDOW_MYSQL_PASSWORD")))
          ), List(Edge("edge", "source", "target")), WorkflowMetadata("test", "test"))
          // The test probe takes Any because Defined and ExecutionAccepted replies arrive on the
          // same ref; each reply must arrive within 20 seconds and have the expected type.
          val actor = kit.spawn(cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor(workflow.id, engine)); val reply = kit.createTestProbe[Any]()
          actor ! DefineWorkflow(workflow, 0, reply.ref); require(reply.receiveMessage(20.seconds).isInstanceOf[Defined])
          actor ! ExecuteManual("start", reply.ref); require(reply.receiveMessage(20.seconds).isInstanceOf[ExecutionAccepted])
          // The update touches every non-key column of row 1, so a target that drops or truncates
          // any field fails the equality wait below.
          sql(source, "UPDATE a SET label='probe-witness',revision=revision+1,amount=amount+0.1250,note='',updated_at='2026-10-26 01:02:03.123456' WHERE id=1")
          // Full row sets of source a and target_a are compared until they are equal or 30 seconds
          // pass.
          CdcJournalWindowSupport.awaitCondition("full-field witness", 30.seconds)(rows(source, "a") == rows(state, "target_a"))
          val summary = kit.createTestProbe[WorkflowSummary]()
          // The summary is polled until the current execution reports at least one checkpoint,
          // showing the actor persisted progress.
          CdcJournalWindowSupport.awaitCondition("Actor checkpoint", 20.seconds) {
            actor ! GetSummary(summary.ref); summary.receiveMessage(5.seconds).currentExecution.exists(_.checkpoints.nonEmpty)
          }
          record("WITNESS", JsObject("source" -> rows(source, "a"), "target" -> rows(state, "target_a"),
            "T" -> CdcJournalWindowSupport.withConnection(state, schema)(c => CdcJournalWindowSupport.query(c, "SELECT * FROM pekko_sync_cdc_group_ledger ORDER BY group_id")),
            "J" -> CdcJournalWindowSupport.withConnection(state, schema)(c => CdcJournalWindowSupport.query(c, "SELECT persistence_id,sequence_number,event_ser_id,event_ser_manifest,HEX(event_payload) AS payload_hex FROM event_journal ORDER BY ordering")),
            "L" -> store.evidence, "D" -> offsets()))
          // Unsubscribing must bind K in the store within 20 seconds; the wait follows the WITNESS
          // record so the record shows the subscribed state.
          capture.unsubscribe("a"); CdcJournalWindowSupport.awaitCondition("K bound", 20.seconds)(store.subscription("a").exists(_.k.nonEmpty))
        }
      } finally {
        // The actor system is shut down before the capture closes, and this block runs whether or
        // not the witness ran.
        if (kit != null) kit.shutdownTestKit()
        // Close on a daemon thread so a hanging close cannot block the probe beyond the wait below.
        val closing = Executors.newSingleThreadExecutor { r => val t = new Thread(r, "probe-close"); t.setDaemon(true); t }
        // A failing close is recorded and rethrown, so the wait below sees it as an
        // ExecutionException and records CLOSE_WAIT_UNKNOWN as well.
        val f = closing.submit(new Runnable {
          override def run(): Unit = {
            record("CLOSE_BEGIN")
            try { if (sdkOnly) sdk.close() else capture.close(); record("CLOSE_RETURNED") }
            catch { case e: Throwable => record("CLOSE_FAILED", JsObject("error" -> JsString(e.toString))); throw e }
          }
        }); closing.shutdown()
        // After 10 seconds the probe stops waiting and records the timeout; the daemon thread may
        // keep running but cannot keep the JVM alive.
        try f.get(10, TimeUnit.SECONDS) catch { case e: Exception => record("CLOSE_WAIT_UNKNOWN", JsObject("error" -> JsString(e.toString))) }
        // The final record lists live threads named for Debezium, binlog or probe-close, showing
        // which survived close, plus whether the completion future finished and how.
        record("LOCAL_END", JsObject("completionCompleted" -> JsBoolean(completion.isCompleted), "completionOutcome" -> JsString(completionOutcome()),
          "threads" -> JsArray(Thread.getAllStackTraces.keySet.asScala.toVector.filter(t => t.isAlive && (
            t.getName.contains("debezium") || t.getName.contains("binlog") || t.getName == "probe-close")).map(t => JsString(t.getName)): _*), "metrics" -> metrics()))
      }
    }
  }
}
