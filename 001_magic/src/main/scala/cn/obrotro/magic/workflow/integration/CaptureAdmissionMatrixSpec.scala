/*
 * An opt-in integration suite that checks the capture admission guard of SharedMySQLCapture
 * against two live MySQL servers: a source server and a separate state server. The fixture builds
 * a uniquely named schema on both servers, loads the ledger DDL and initializes a
 * MySQLCaptureStore. The legacy-crash tests drive a separate worker JVM to an INITIAL cut and
 * crash it. They then assert that each start is rejected with an exact code, with no engine
 * created and with the dumped state unchanged. The last test checks early rejection, idempotent
 * subscribe and a close racing an admitted subscribe, and writes JSON evidence into a per-capture
 * directory.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.source._
import cn.obrotro.magic.connectors.mysql.source.capture._
import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport._
import java.nio.file.{ Files, Path }
import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ CountDownLatch, Executors, TimeUnit }
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json._
import scala.concurrent.duration._
import scala.concurrent.{ Await, ExecutionContext, Future }
import scala.util.Try

class CaptureAdmissionMatrixSpec extends AnyWordSpec with Matchers {
  /**
   * Shared latch with count one: the close-race observer parks on it, and once counted down it
   * stays open for the rest of the instance.
   */
  private val hold = new CountDownLatch(1)
  /**
   * Cancels the test rather than failing it unless RUN_CAPTURE_ADMISSION_MATRIX is exactly "1".
   */
  private def enabled(): Unit = if (!sys.env.get("RUN_CAPTURE_ADMISSION_MATRIX").contains("1")) cancel("exclusive MySQL lease required")
  private def settings = Settings.environment()
  /**
   * Copies the source settings and changes only the port, read from CAPTURE_STATE_PORT; a missing
   * or non-numeric value throws.
   */
  private def stateSettings = settings.copy(port = sys.env("CAPTURE_STATE_PORT").toInt)
  /**
   * True only when, on both servers, no other client connection exists apart from event_scheduler
   * and system user, and no InnoDB transaction is open; the checking connection excludes itself
   * through CONNECTION_ID().
   */
  private def idle(): Boolean = Vector(settings, stateSettings).forall { s =>
    withConnection(s, "")(c =>
      query(c, "SELECT ID FROM information_schema.PROCESSLIST WHERE ID<>CONNECTION_ID() AND " + "USER NOT IN ('event_scheduler','system user')").elements.isEmpty &&
        query(c, "SELECT trx_id FROM information_schema.INNODB_TRX").elements.isEmpty)
  }
  /**
   * Returns (schema, capture id, evidence directory, initialized store); every guard check runs
   * before the first write.
   */
  private def fixture(): (String, String, Path, MySQLCaptureStore) = {
    enabled(); require(sys.env.get("CDC_LAB_EXCLUSIVE_LEASE").exists(_.nonEmpty))
    // Refuses the listed ports on either server before any connection writes.
    require(!Set(3306,13365,13366).contains(settings.port) && !Set(3306,13365,13366).contains(stateSettings.port))
    val sourceUuid = withConnection(settings, "")(c => query(c, "SELECT @@server_uuid AS uuid")).elements.head.asJsObject.fields("uuid").convertTo[String]
    val stateUuid = withConnection(stateSettings, "")(c => query(c, "SELECT @@server_uuid AS uuid")).elements.head.asJsObject.fields("uuid").convertTo[String]
    // Both server_uuid values must equal the expected environment values and differ, so fixture
    // writes can only land on the intended pair.
    require(sourceUuid == sys.env("CAPTURE_EXPECT_SOURCE_UUID") && stateUuid == sys.env("CAPTURE_EXPECT_STATE_UUID") && sourceUuid != stateUuid, "slot identity mismatch before fixture writes")
    // Twelve hex characters of a random UUID make the schema and capture id unique per run, e.g.
    // schema pekko_test_cdc_window_<suffix> and id admission_<suffix>.
    val suffix = UUID.randomUUID.toString.replace("-", "").take(12); val schema = s"pekko_test_cdc_window_$suffix"; val id = s"admission_$suffix"
    val dir = Path.of(sys.env.getOrElse("CAPTURE_ADMISSION_EVIDENCE", "target/capture-admission")).resolve(id); Files.createDirectories(dir)
    initialize(settings, schema); initialize(stateSettings, schema)
    // Each of the seven tables a to g is cloned from source_rows with rows id<=4 on the source,
    // and as target_<t> on the state server, so source and target start identical.
    Vector("a","b","c","d","e","f","g").foreach { t => sql(settings, schema, s"CREATE TABLE $t LIKE source_rows"); sql(settings, schema, s"INSERT INTO $t SELECT * FROM source_rows WHERE id<=4"); sql(stateSettings, schema, s"CREATE TABLE target_$t LIKE source_rows"); sql(stateSettings, schema, s"INSERT INTO target_$t SELECT * FROM source_rows WHERE id<=4") }
    withConnection(stateSettings, schema) { c =>
      val in = getClass.getClassLoader.getResourceAsStream("db/mysql/pekko-sync-cdc-group-ledger-schema.sql")
      val ddl = try scala.io.Source.fromInputStream(in).mkString finally in.close()
      // Splitting on ';' means no statement in the resource may contain a semicolon inside a
      // literal.
      ddl.split(";").map(_.trim).filter(_.nonEmpty).foreach(executeSql(c, _))
    }
    val uuid = withConnection(settings, schema)(c => query(c, "SELECT @@server_uuid AS uuid")).elements.head.asJsObject.fields("uuid").convertTo[String]
    // The store opens a fresh state-server connection through this factory for the fixture schema.
    val store = new MySQLCaptureStore(() => DriverManager.getConnection(stateSettings.url(schema), stateSettings.user, stateSettings.password), id, uuid, 67108864L)
    store.initialize(); (schema, id, dir, store)
  }
  private def sql(s: Settings, schema: String, value: String): Unit = withConnection(s, schema)(c => executeSql(c, value))
  /**
   * The numeric argument after the password comes from the capture id: hashCode masked to a
   * non-negative Long plus 100000, e.g. hashCode -1 gives 2147483647+100000 = 2147583647, stable
   * for the same id.
   */
  private def session(schema: String, id: String, store: MySQLCaptureStore, factory: DebeziumEngineFactory, observe: (String, JsObject) => Unit) =
    new SharedMySQLCapture(
      MySQLCdcSourceConfig(id, settings.host, settings.port, schema, "a", settings.user, settings.password, (id.hashCode & 0x7fffffffL) + 100000L, 128, 100),
      MySQLCdcStateConfig(stateSettings.url(schema), stateSettings.user, stateSettings.password, "capture_offsets", "capture_history", 0),
      store, factory, observe)
  "the production capture admission guard" should {
    // True when any row of the offset table has an offset_val containing "INITIAL".
    def initial(schema: String, offset: String) = withConnection(stateSettings, schema)(c => query(c, s"SELECT offset_val FROM `$offset`")).elements.exists(_.asJsObject.fields("offset_val").convertTo[String].contains("INITIAL"))
    // Starts a session whose factory must not run, then expects the given code, zero engine
    // creations and phase PAUSED_UNPROVEN. It writes <label>-guard.json and closes the session
    // even on failure.
    def reject(label: String, expected: String, schema: String, id: String, store: MySQLCaptureStore, never: DebeziumEngineFactory, creates: AtomicInteger, dir: Path): Unit = {
      val c = session(schema, id, store, never, (_, _) => ())
      try { intercept[CaptureAdmissionException](c.start()).code shouldBe expected; creates.get shouldBe 0; c.startupEvidence.phase shouldBe "PAUSED_UNPROVEN"
        write(dir, s"$label-guard.json", JsObject("startup" -> evidence(c.startupEvidence), "engineCreations" -> JsNumber(creates.get), "state" -> dump(schema, id, store))) }
      finally c.close() }
    // Runs twice: false crashes the worker after PREPARE, true crashes it after the B row is
    // committed but before its ack.
    Vector(false, true).foreach { bound =>
      ("pause the real legacy " + (if (bound) "B-bound INITIAL" else "prepared INITIAL") + " state before creating an Engine") taggedAs ExternalIntegration in {
      val (schema, id, dir, store) = fixture()
      val cp = sys.env("CAPTURE_LEGACY_CLASSPATH")
      // Runs the worker under the current JDK's java with the CAPTURE_LEGACY_CLASSPATH classpath,
      // passing schema, capture id and the two mode arguments picked by bound.
      val builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString, "-Xmx512m", "-Duser.timezone=UTC", "-cp", cp,
        "cn.obrotro.magic.workflow.integration.CaptureStartupRecoveryWorker", schema, id, if (bound) "128" else "1", if (bound) "SCHEMA_AND_CALLBACK" else "SCHEMA_EMITTED")
      // Merges stderr into stdout so the Child log holds both streams.
      builder.redirectErrorStream(true)
      val child = new Child(builder.start(), dir.resolve("legacy.log"))
      // Name of the offset table for this capture id; it is also renamed below to hide
      // checkpoints.
      val offset = MySQLCdcSourceNode.connectorStateTables(MySQLCdcStateConfig(stateSettings.url(schema), stateSettings.user, stateSettings.password, "capture_offsets", "capture_history", 0), id)._1
      try {
        child.awaitEvent("PROCESS_READY"); child.awaitEvent("SDK_CUTPOINT")
        val names = Vector("a","b","c","d","e","f","g")
        // The bound case needs schemas for all seven tables; the prepared case needs only one.
        awaitCondition("real schema", 20.seconds)(if (bound) names.forall(t => store.schema(t).nonEmpty) else names.exists(t => store.schema(t).nonEmpty))
        awaitCondition("actual INITIAL", 20.seconds)(initial(schema, offset))
        if (bound) {
          // Each command waits for its acknowledgement before the next, so the worker reaches the
          // B-bound window in a fixed order.
          child.awaitEvent("SDK_CALLBACK_HELD"); child.send("ARM_ACK B_BOUND"); child.awaitEvent("ARMED"); child.send("RELEASE_SDK"); child.awaitEvent("SDK_GATE_RELEASED")
          child.send("SUBSCRIBE a a g1"); child.awaitEvent("SUBSCRIBE_ACCEPTED"); child.awaitEvent("SDK_B_ROW_ENQUEUED"); child.send("RELEASE_CALLBACK"); child.awaitEvent("CALLBACK_GATE_RELEASED")
          // The cut must sit in B_COMMITTED_ACK_PENDING while the offset still reads INITIAL.
          child.awaitEvent("CUTPOINT").fields("window") shouldBe JsString("B_COMMITTED_ACK_PENDING"); initial(schema, offset) shouldBe true
          store.subscription("a").get.b should not be empty
          child.send("APPLY a a"); child.awaitEvent("APPLY_READY")
          // Source write after the B row was enqueued and before the worker crashes.
          sql(settings, schema, "UPDATE a SET label='before-guard-restart',amount=amount+0.1250,"+
            "revision=revision+1,note='',updated_at='2026-10-27 01:02:03.123456' WHERE id=1")
        } else {
          // The find succeeds because the wait above required at least one table with a schema.
          val visible = names.find(t => store.schema(t).nonEmpty).get
          child.send(s"PREPARE a $visible g1"); child.awaitEvent("PREPARED")
        }
        write(dir, "legacy-cut.json", child.state()); write(dir, "before-crash.json", dump(schema, id, store))
        // The worker must exit with status 86 after CRASH.
        child.send("CRASH"); child.exit() shouldBe 86
        // Waits up to 180 seconds so the crashed worker's sessions and transactions are gone
        // before the guard is tried.
        awaitCondition("old worker physical sessions and transactions released", 180.seconds)(idle())
        // Snapshot taken before rejection; later comparisons prove the rejected starts wrote
        // nothing.
        val before = dump(schema, id, store); val creates = new AtomicInteger
        // Counts every create call and then throws, so any engine creation shows up both as a
        // count and as an error.
        val never = new DebeziumEngineFactory { def create(p: java.util.Properties): DebeziumEngineAccess = { creates.incrementAndGet(); throw new AssertionError("unsafe Engine creation") } }
        // The bound state must fail with INITIAL_WITH_COMMITMENT, the prepared one with
        // UNBOUND_MARKER_UNPROVEN.
        reject("original", if (bound) "INITIAL_WITH_COMMITMENT" else "UNBOUND_MARKER_UNPROVEN", schema, id, store, never, creates, dir); dump(schema, id, store) shouldBe before
        if (bound) {
          // Hide safety frames of the B-bound durable state; each start must be rejected without creating an Engine.
          sql(stateSettings, schema, s"RENAME TABLE `$offset` TO `${offset}_held`")
          val c = session(schema, id, store, never, (_, _) => ()); try { intercept[CaptureAdmissionException](c.start()).code shouldBe "CHECKPOINT_MISSING"; creates.get shouldBe 0 }
          finally { c.close(); sql(stateSettings, schema, s"RENAME TABLE `${offset}_held` TO `$offset`") }
          // Hides the source control table; the start must fail with CONTROL_TABLE_MISSING and
          // must not recreate pekko_capture_control.
          sql(settings, schema, "RENAME TABLE pekko_capture_control TO pekko_capture_control_held")
          val c2 = session(schema, id, store, never, (_, _) => ()); try { intercept[CaptureAdmissionException](c2.start()).code shouldBe "CONTROL_TABLE_MISSING"; withConnection(settings, schema)(query(_, "SHOW TABLES LIKE 'pekko_capture_control'")).elements shouldBe empty }
          finally { c2.close(); sql(settings, schema, "RENAME TABLE pekko_capture_control_held TO pekko_capture_control") }
          // Both renames are undone, so the dump must equal the pre-rejection snapshot.
          dump(schema, id, store) shouldBe before
          // Deletes this capture's rows from four store tables and then hides both the offset and
          // control tables; the expected code becomes CAPTURE_LOG_HEAD_INCONSISTENT.
          Vector("pekko_capture_log","pekko_capture_subscriptions","pekko_capture_schemas","pekko_capture_fences").foreach(t => sql(stateSettings, schema, s"DELETE FROM $t WHERE capture_id='$id'"))
          sql(stateSettings, schema, s"RENAME TABLE `$offset` TO `${offset}_held`")
          sql(settings, schema, "RENAME TABLE pekko_capture_control TO pekko_capture_control_held")
          val events = session(schema, id, store, never, (_, _) => ()); try { intercept[CaptureAdmissionException](events.start()).code shouldBe "CAPTURE_LOG_HEAD_INCONSISTENT"; creates.get shouldBe 0
            withConnection(settings, schema)(query(_, "SHOW TABLES LIKE 'pekko_capture_control'")).elements shouldBe empty }
          finally { events.close(); sql(stateSettings, schema, s"RENAME TABLE `${offset}_held` TO `$offset`"); sql(settings, schema, "RENAME TABLE pekko_capture_control_held TO pekko_capture_control") }
          write(dir, "injected-lost-frame.json", dump(schema, id, store))
        }
        write(dir, "result.json", JsObject("status" -> JsString("SAFE_PAUSED"), "bound" -> JsBoolean(bound), "engineCreations" -> JsNumber(creates.get)))
      } finally child.kill()
      }
    }
    "reject before ready, retain idempotency, and linearize a close against an admitted source write" taggedAs ExternalIntegration in {
      val (schema, id, dir, store) = fixture()
      val gate = new CountDownLatch(1); val stopped = new CountDownLatch(1)
      // gateSchema = true holds the factory until release(), giving a window in which the capture
      // is still starting.
      val factory = new CaptureStartupRecoveryFactory((k, v) => cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.emit(k, v.fields.toSeq: _*), gateSchema = true)
      // Logs every event; the close-race admission opens gate and then parks on hold, and a stop
      // request opens stopped.
      val c = session(schema, id, store, factory, { (k, v) =>
        cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.emit(k, v.fields.toSeq: _*)
        if (k == "SUBSCRIBE_ADMITTED" && v.fields("requestId") == JsString("close-race")) { gate.countDown(); hold.await() }
        if (k == "CAPTURE_STOP_REQUESTED") stopped.countDown()
      })
      // Three threads, because the parked subscribe, the close and the late subscribe all run at
      // the same time.
      implicit val ec = ExecutionContext.fromExecutorService(Executors.newFixedThreadPool(3))
      try {
        c.start(); val names = Vector("a","b","c","d","e","f","g")
        awaitCondition("some schema emitted", 20.seconds)(names.exists(t => store.schema(t).nonEmpty))
        // A subscribe before readiness must fail with CAPTURE_STARTING and leave no subscription
        // and no control rows.
        val visible = names.find(t => store.schema(t).nonEmpty).get; intercept[CaptureAdmissionException](c.subscribe("early", visible, "g1")).code shouldBe "CAPTURE_STARTING"
        store.subscription("early") shouldBe None; withConnection(settings, schema)(query(_, "SELECT * FROM pekko_capture_control")).elements shouldBe empty
        // Releasing the factory lets startup continue; the test waits up to 90 seconds for
        // ADMISSION_READY.
        factory.release(); awaitCondition("production ready", 90.seconds)(c.startupEvidence.phase == "ADMISSION_READY")
        val a = Future(c.subscribe("a", "a", "g1")); val b = Future(c.subscribe("b", "b", "g1"))
        Await.result(a, 20.seconds); Await.result(b, 20.seconds)
        awaitCondition("both B", 20.seconds)(store.subscription("a").exists(_.b.nonEmpty) && store.subscription("b").exists(_.b.nonEmpty))
        // Repeating a subscribe with the same arguments returns the stored B, while reusing
        // request id "a" for table b throws IllegalArgumentException.
        c.subscribe("a", "a", "g1").b shouldBe store.subscription("a").get.b; intercept[IllegalArgumentException](c.subscribe("a", "b", "g1"))
        write(dir, "ready.json", JsObject("startup" -> evidence(c.startupEvidence), "state" -> dump(schema, id, store)))
        // The gate confirms this subscribe is admitted and parked inside the observer before close
        // begins.
        val admitted = Future(c.subscribe("close-race", "c", "g1")); gate.await(20, TimeUnit.SECONDS) shouldBe true
        // The stopped latch confirms that close has requested a stop while the admitted subscribe
        // is still held.
        val closing = Future(c.close()); stopped.await(20, TimeUnit.SECONDS) shouldBe true
        // Wrapped in Try so the expected failure comes back as a value instead of failing the
        // future.
        val rejected = Future(Try(c.subscribe("after-stop", "d", "g1")))
        // Releasing hold lets the parked subscribe finish; it and close must both complete within
        // their timeouts.
        hold.countDown(); Await.result(admitted, 20.seconds); Await.result(closing, 30.seconds)
        // The late subscribe must fail and leave no subscription row, and the phase reads
        // STOPPING.
        Await.result(rejected, 20.seconds).isFailure shouldBe true; store.subscription("after-stop") shouldBe None; c.startupEvidence.phase shouldBe "STOPPING"
        awaitCondition("physical release", 180.seconds)(idle()); write(dir, "result.json", JsObject("status" -> JsString("PASSED"), "state" -> dump(schema, id, store), "startup" -> evidence(c.startupEvidence)))
      } finally { hold.countDown(); factory.release(); c.close(); ec.shutdownNow() }
    }
  }
  /**
   * Snapshot keyed L (store evidence), D (offset rows), source and target table a, controls, T
   * (group ledger) and J (journal with hex payloads).
   */
  private def dump(schema: String, id: String, store: MySQLCaptureStore) = {
    def rows(s: Settings, t: String) = withConnection(s, schema)(c => query(c, s"SELECT * FROM $t ORDER BY id"))
    val table = MySQLCdcSourceNode.connectorStateTables(MySQLCdcStateConfig(stateSettings.url(schema), stateSettings.user, stateSettings.password, "capture_offsets", "capture_history", 0), id)._1
    JsObject("L" -> store.evidence, "D" -> withConnection(stateSettings, schema)(c => query(c, s"SELECT offset_key,offset_val FROM `$table`")),
      "source" -> rows(settings, "a"), "target" -> rows(stateSettings, "target_a"),
      "controls" -> withConnection(settings, schema)(c => query(c, "SELECT * FROM pekko_capture_control ORDER BY operation_id")),
      "T" -> withConnection(stateSettings, schema)(c => query(c, "SELECT * FROM pekko_sync_cdc_group_ledger ORDER BY group_id")),
      "J" -> withConnection(stateSettings, schema)(c => query(c, "SELECT persistence_id,sequence_number,event_ser_id,event_ser_manifest,HEX(event_payload) AS payload_hex FROM event_journal ORDER BY ordering")))
  }
  /**
   * A missing reason code is written as JSON null.
   */
  private def evidence(e: CaptureStartupEvidence) = JsObject("attempt" -> JsString(e.runtimeAttemptId), "phase" -> JsString(e.phase), "reason" -> e.reasonCode.map(JsString(_)).getOrElse(JsNull), "loadedCheckpoint" -> JsString(e.loadedCheckpoint))
}
