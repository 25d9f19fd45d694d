/*
 * Integration tests run SharedMySQLCapture against a live MySQL source and a separate state
 * database, and cancel unless RUN_SHARED_CAPTURE_MATRIX is "1". The first test wraps the source
 * connection in a reflective proxy whose close throws. It checks that start fails without
 * confirmed release and that the failed session then opens no more connections. The second test
 * walks subscriptions from schema capture and admission through readiness, grouped reads, cursor
 * checks and stop, and ends with a DDL that must pause capture. The sql helper gives each
 * statement its own connection, and await polls against the implicit session.
 */
package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.connectors.mysql.source.capture._
import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.engine.CdcExecutionException
import org.apache.pekko.Done
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json._

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.sql.{Connection, DriverManager, SQLException}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}
import java.util.{Properties, UUID}
import scala.concurrent.{Future, Promise}
import scala.concurrent.duration._

class SharedCaptureReaderSpec extends AnyWordSpec with Matchers {
  /**
   * Each statement gets a fresh connection under JDBC's default autocommit, so every DDL or DML is
   * committed before the helper returns.
   */
  private def sql(s: String, sourceUrl: String, user: String, pw: String): Unit = {
    val c = DriverManager.getConnection(sourceUrl, user, pw)
    try { val q = c.createStatement(); try q.execute(s) finally q.close() } finally c.close()
  }
  /**
   * Polls every 20 ms for up to 45 seconds and rethrows any failure the session has recorded, so a
   * broken capture ends the wait at once instead of timing out. The final assertion carries the
   * label, so a timeout names the condition that never held.
   */
  private def await(label: String, p: => Boolean)(implicit session: SharedMySQLCapture): Unit = {
    val end = System.nanoTime() + 45.seconds.toNanos
    while (!p && System.nanoTime() < end) { session.failure.foreach(throw _); Thread.sleep(20) }
    withClue(label) { p shouldBe true }
  }

  "the real shared Reader" should {
    "fence commands when source connection release is uncertain" taggedAs ExternalIntegration in {
      if (!sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1")) cancel("isolated MySQL required")
      val user = sys.env("CDC_WINDOW_MYSQL_USER"); val pw = sys.env("CDC_WINDOW_MYSQL_PASSWORD")
      val sourceUrl = sys.env("CAPTURE_TEST_URL"); val stateUrl = sys.env("CAPTURE_STATE_URL")
      // The first ten hex characters of a random UUID keep each run's capture id apart from
      // earlier runs.
      val id = s"release_${UUID.randomUUID().toString.replace("-", "").take(10)}"
      val c = DriverManager.getConnection(sourceUrl, user, pw)
      // The source's @@server_uuid is handed to the store as its lineage.
      val lineage = try { val q = c.createStatement(); try { val r = q.executeQuery("SELECT @@server_uuid"); try { r.next(); r.getString(1) } finally r.close() } finally q.close() } finally c.close()
      val store = new MySQLCaptureStore(() => DriverManager.getConnection(stateUrl, user, pw), id, lineage, 10000000L)
      store.initialize(); store.rememberSchema("missing", """{"columns":[],"primaryKeyColumnNames":[]}""")
      // failClose stays false while the session is built and is switched on only just before
      // start. opened counts every sourceConnection call.
      val failClose = new AtomicBoolean(false); val opened = new AtomicInteger(0); val done = Promise[Done]()
      // The stub engine's start future completes only when close is called, so no change batches
      // are ever delivered.
      val factory = new DebeziumEngineFactory {
        override def create(properties: Properties): DebeziumEngineAccess = new DebeziumEngineAccess {
          override def start(consumer: DebeziumBatchConsumer): Future[Done] = done.future
          override def close(): Unit = { done.trySuccess(Done); () }
        }
      }
      val source = MySQLCdcSourceConfig(id, sys.env.getOrElse("CDC_WINDOW_MYSQL_HOST", "127.0.0.1"), sys.env.getOrElse("CDC_WINDOW_MYSQL_PORT", "13365").toInt,
        "pekko_test_shared_wire", "missing", user, pw, 310002L, 1, 100)
      val session = new SharedMySQLCapture(source, MySQLCdcStateConfig(stateUrl, user, pw, "capture_offsets", "capture_history", 0), store, factory) {
        // Every call is forwarded to the real connection, and InvocationTargetException is
        // unwrapped so callers see the original SQLException. close runs on the real connection
        // before the injected exception is thrown, so the release happens but the session cannot
        // confirm it.
        override protected[source] def sourceConnection(): Connection = {
          opened.incrementAndGet()
          val real = super.sourceConnection()
          Proxy.newProxyInstance(classOf[Connection].getClassLoader, Array(classOf[Connection]), new InvocationHandler {
            override def invoke(o: AnyRef, m: Method, a: Array[AnyRef]): AnyRef = {
              // Reflection passes null arguments for no-arg methods such as close, hence the
              // empty-array fallback.
              val value = try m.invoke(real, Option(a).getOrElse(Array.empty[AnyRef]): _*)
              catch { case e: java.lang.reflect.InvocationTargetException => throw e.getCause }
              if (m.getName == "close" && failClose.get()) throw new SQLException("injected release uncertainty")
              value
            }
          }).asInstanceOf[Connection]
        }
      }
      failClose.set(true)
      try {
        val failure = intercept[CdcExecutionException] { session.start() }
        failure.failure.releaseConfirmed shouldBe false
        session.failure should not be empty
        // After the failed start, a new subscribe must be refused without opening another source
        // connection, so the count must not change.
        val before = opened.get()
        intercept[Throwable] { session.subscribe("again", "missing", "g1") }
        opened.get() shouldBe before
      } finally session.close()
    }

    "prepare schema and commit B before capturing changes, without declaring initialization" taggedAs ExternalIntegration in {
      if (!sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1")) cancel("isolated MySQL required")
      val user = sys.env("CDC_WINDOW_MYSQL_USER"); val pw = sys.env("CDC_WINDOW_MYSQL_PASSWORD")
      val sourceUrl = sys.env("CAPTURE_TEST_URL"); val stateUrl = sys.env("CAPTURE_STATE_URL")
      val suffix = UUID.randomUUID().toString.replace("-", "").take(10); val id = s"reader_$suffix"; val table = s"orders_$suffix"
      // A TEXT column: the Reader's schema names it VARCHAR, the JDBC metadata LONGVARCHAR.
      sql(s"CREATE TABLE $table(id BIGINT PRIMARY KEY,label VARCHAR(64),note TEXT)", sourceUrl, user, pw)
      sql(s"INSERT INTO $table(id,label) VALUES(1,'baseline')", sourceUrl, user, pw)
      val c = DriverManager.getConnection(sourceUrl, user, pw)
      val lineage = try {
        val q = c.createStatement(); try { val r = q.executeQuery("SELECT @@server_uuid"); try { r.next(); r.getString(1) } finally r.close() } finally q.close()
      } finally c.close()
      val store = new MySQLCaptureStore(() => DriverManager.getConnection(stateUrl, user, pw), id, lineage, 10000000L)
      store.initialize()
      val source = MySQLCdcSourceConfig(id, sys.env.getOrElse("CDC_WINDOW_MYSQL_HOST", "127.0.0.1"), sys.env.getOrElse("CDC_WINDOW_MYSQL_PORT", "13365").toInt,
        "pekko_test_shared_wire", table, user, pw, 310002L, 1, 100)
      val state = MySQLCdcStateConfig(stateUrl, user, pw, "capture_offsets", "capture_history", 0)
      implicit val session: SharedMySQLCapture = new SharedMySQLCapture(source, state, store)
      // This store is built on the source URL instead of the state URL, and a session using it
      // must reject start. It is closed whether or not the assertion passes.
      val misplaced = new MySQLCaptureStore(() => DriverManager.getConnection(sourceUrl, user, pw), s"${id}_misplaced", lineage, 10000000L)
      misplaced.initialize()
      val invalid = new SharedMySQLCapture(source.copy(connectorId = misplaced.captureId), state, misplaced)
      try intercept[IllegalArgumentException] { invalid.start() } finally invalid.close()
      session.start()
      try {
        await("schema callback", store.schema(table).nonEmpty)
        await("recoverable capture admission", session.startupEvidence.phase == "ADMISSION_READY")
        session.subscribe("request", table, "g1")
        // The subscription must reach CAPTURE_READY yet stay uninitialized with no rows, so
        // readiness alone writes no data.
        await("durable B", store.subscription("request").exists(_.status == "CAPTURE_READY"))
        store.subscription("request").get.initialized shouldBe false
        store.read("request", 0L, 100) shouldBe empty
        sql(s"UPDATE $table SET label='updated' WHERE id=1", sourceUrl, user, pw)
        // Changing the primary key from 1 to 2 is expected to come back as one group of two
        // members, after the single-row label update.
        sql(s"UPDATE $table SET id=2 WHERE id=1", sourceUrl, user, pw)
        await("complete groups", store.read("request", 0L, 100).size == 2)
        store.read("request", 0L, 100).last.group.members.size shouldBe 2
        val log = new CapturedLogSource(store, source.databaseName)
        val batch = log.readBatch("request", 0L, 100, "source", "execution", 0L).get
        batch.cursor.kind shouldBe "mysql.capture.groups.v1"
        log.resumePosition("request", batch.cursor) shouldBe store.read("request", 0L, 100).last.sequence
        intercept[IllegalArgumentException] { log.resumePosition("other", batch.cursor) }
        // Setting the cursor's sequence to 999999 forges a position the log never produced, so
        // resumePosition must refuse it.
        val skipped = JsObject(batch.cursor.value.parseJson.asJsObject.fields + ("sequence" -> JsNumber(999999)))
        intercept[IllegalArgumentException] { log.resumePosition("request", batch.cursor.copy(value = skipped.compactPrint)) }
        session.unsubscribe("request")
        await("durable K", store.subscription("request").exists(_.status == "CAPTURE_STOPPED"))
        sql(s"INSERT INTO $table(id,label) VALUES(3,'after stop')", sourceUrl, user, pw)
        // The 200 ms pause gives the reader time to capture the insert if it wrongly kept going;
        // the count must stay at 2.
        Thread.sleep(200)
        store.read("request", 0L, 100).size shouldBe 2
        sql(s"ALTER TABLE $table MODIFY label VARCHAR(96)", sourceUrl, user, pw)
        // The schema id must move past the one pinned by the stopped subscription, while its old
        // cursor still resolves and replays the same rows.
        await("unselected schema advances", store.schema(table).exists(_.id != store.subscription("request").get.schemaId))
        log.resumePosition("request", batch.cursor) shouldBe store.read("request", 0L, 100).last.sequence
        log.readBatch("request", 0L, 100, "source", "execution", 0L).get.rows shouldBe batch.rows
        session.subscribe("request2", table, "g2")
        await("second generation B", store.subscription("request2").exists(_.b.nonEmpty))
        // VARCHAR(96) to VARCHAR(128) keeps the JDBC type unchanged, and with request2 active the
        // session must still record a failure.
        sql(s"ALTER TABLE $table MODIFY label VARCHAR(128)", sourceUrl, user, pw)
        await("same-JDBC-type DDL must pause capture", session.failure.nonEmpty)
      } finally session.close()
    }
  }
}
