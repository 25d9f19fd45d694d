/*
 * Runs a real capture against two MySQL servers and routes its source connection through a
 * commit-response proxy. The proxy holds the reply to the source marker's COMMIT and then drops
 * it. The test checks that the subscribe call fails with a release-unknown classification and that
 * the capture stops in PAUSED_UNPROVEN. It also checks that a later subscribe changes neither the
 * control table nor the store, and that the ledger and event journal stay empty. The helpers run
 * SQL through CdcJournalWindowSupport and save JSON snapshots of source, target, control, offset,
 * ledger and journal rows before, during and after the fault.
 */
package cn.obrotro.magic.workflow.integration

import java.nio.file.Files
import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.{ConcurrentLinkedQueue, CountDownLatch, Executors, TimeUnit}

import scala.concurrent._
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.Try

import spray.json._
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import cn.obrotro.magic.connectors.mysql.source._
import cn.obrotro.magic.connectors.mysql.source.capture._
import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}

class CaptureMarkerUnknownSpec extends AnyWordSpec with Matchers {
  import CdcJournalWindowSupport._

  /**
   * Queries with an empty schema; `.head` throws if the server returns no row.
   */
  private def uuid(s: Settings): String =
    withConnection(s, "") { c => query(c, "SELECT @@server_uuid AS uuid") }
      .elements.head.asJsObject.fields("uuid").convertTo[String]
  private def sql(s: Settings, q: String, schema: String): Unit =
    withConnection(s, schema)(c => executeSql(c, q))
  private def event(
      k: String,
      v: JsObject,
      events: ConcurrentLinkedQueue[JsObject],
      committed: CountDownLatch
  ): Unit = {
    // Copies the event's fields and adds "kind", replacing any "kind" already in v.
    events.add(JsObject(v.fields + ("kind" -> JsString(k))))
    // This latch is how the test thread learns that the proxy is holding the COMMIT reply; the
    // wait further down depends on it.
    if (k == "PROXY_COMMIT_OK_HELD") committed.countDown()
  }
  private def controls(source: Settings, schema: String) = withConnection(source, schema) { c =>
    query(c, "SELECT * FROM pekko_capture_control ORDER BY operation_id")
  }
  /**
   * Every query orders its rows by id, operation_id, group_id or ordering, so snapshots from
   * different moments compare row by row.
   */
  private def snapshot(
      source: Settings,
      schema: String,
      state: Settings,
      store: MySQLCaptureStore,
      offset: String
  ) = JsObject(
    "source" -> withConnection(source, schema) { c => query(c, "SELECT * FROM a ORDER BY id") },
    "target" -> withConnection(state, schema) { c => query(c, "SELECT * FROM target_a ORDER BY id") },
    "controls" -> controls(source, schema),
    "L" -> store.evidence,
    "D" -> withConnection(state, schema) { c =>
      query(c, s"SELECT offset_key,offset_val FROM `$offset`")
    },
    "T" -> withConnection(state, schema) { c =>
      query(c, "SELECT * FROM pekko_sync_cdc_group_ledger ORDER BY group_id")
    },
    "J" -> withConnection(state, schema) { c =>
      query(
        c,
        "SELECT persistence_id,sequence_number,event_ser_manifest,HEX(event_payload) AS payload_hex " +
        "FROM event_journal ORDER BY ordering"
      )
    }
  )

  "a source marker with a lost real COMMIT reply" should {
    "pause without rewriting B and retain release-unknown classification" taggedAs ExternalIntegration in {
      // A missing run flag cancels the test, but a missing exclusive lease fails it through
      // require.
      if (!sys.env.get("RUN_CAPTURE_ADMISSION_MATRIX").contains("1")) cancel("exclusive MySQL lease required")
      require(sys.env.get("CDC_LAB_EXCLUSIVE_LEASE").exists(_.nonEmpty))
      val source = Settings.environment()
      val state = source.copy(port = sys.env("CAPTURE_STATE_PORT").toInt)
      // Refuses to run if either server listens on one of the excluded ports.
      require(!Set(3306, 13365, 13366).contains(source.port) &&
        !Set(3306, 13365, 13366).contains(state.port))
      val lineage = uuid(source)
      // Both server UUIDs must match the expected values; the source UUID is later passed to the
      // store as its lineage.
      require(lineage == sys.env("CAPTURE_EXPECT_SOURCE_UUID") &&
        uuid(state) == sys.env("CAPTURE_EXPECT_STATE_UUID"))

      // Twelve hex characters from a random UUID make the schema, the capture id and the evidence
      // directory unique for each run.
      val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
      val schema = s"pekko_test_cdc_window_$suffix"
      val id = s"marker_$suffix"
      val out = Files.createDirectories(java.nio.file.Path.of(sys.env("CAPTURE_ADMISSION_EVIDENCE")).resolve(id))
      initialize(source, schema); initialize(state, schema)
      sql(source, "CREATE TABLE a LIKE source_rows", schema)
      // Source and target both get the rows with id<=4, so they start out equal; the final
      // source-equals-target check depends on this.
      sql(source, "INSERT INTO a SELECT * FROM source_rows WHERE id<=4", schema)
      sql(state, "CREATE TABLE target_a LIKE source_rows", schema)
      sql(state, "INSERT INTO target_a SELECT * FROM source_rows WHERE id<=4", schema)
      withConnection(state, schema) { c =>
        val in = getClass.getClassLoader.getResourceAsStream("db/mysql/pekko-sync-cdc-group-ledger-schema.sql")
        val ddl = try scala.io.Source.fromInputStream(in).mkString finally in.close()
        // Runs each non-empty, semicolon-separated statement of the ledger DDL resource in order.
        ddl.split(";").map(_.trim).filter(_.nonEmpty).foreach(executeSql(c, _))
      }

      val events = new ConcurrentLinkedQueue[JsObject]()
      val committed = new CountDownLatch(1)
      // The proxy and the capture share one callback, so the queue holds events from both,
      // interleaved.
      val proxy = new MySQLCommitResponseProxy(
        source.host,
        source.port,
        event(_, _, events, committed)
      )
      val store = new MySQLCaptureStore(
        () => DriverManager.getConnection(state.url(schema), state.user, state.password),
        id,
        lineage,
        64L * 1024L * 1024L
      )
      // The proxy is closed by hand here because the finally block below has not been entered yet.
      try store.initialize() catch { case e: Throwable => proxy.close(); throw e }
      val cfg = MySQLCdcStateConfig(state.url(schema), state.user, state.password, "capture_offsets", "capture_history", 0)
      val capture = try new SharedMySQLCapture(
        MySQLCdcSourceConfig(id, source.host, source.port, schema, "a", source.user, source.password, (id.hashCode.toLong & 0x7fffffffL) + 100000L, 128, 100),
        cfg,
        store,
        DebeziumEngineFactory.real,
        event(_, _, events, committed)
      ) {
        // The capture's source connection goes to the proxy's port with 5 s connect and socket
        // timeouts, added with "&" to the URL from url(schema).
        override def sourceConnection() = DriverManager.getConnection(
          source.copy(port = proxy.port).url(schema) + "&connectTimeout=5000&socketTimeout=5000",
          source.user,
          source.password
        )
      } catch { case e: Throwable => proxy.close(); throw e }
      // A single-thread executor runs subscribe off the test thread, so the test thread can wait
      // on the latch while that call blocks on the held reply.
      val executor = Executors.newSingleThreadExecutor()
      implicit val ec: ExecutionContext = ExecutionContext.fromExecutorService(executor)
      val offset = MySQLCdcSourceNode.connectorStateTables(cfg, id)._1
      try {
        capture.start()
        // Nothing is snapshotted or armed until the capture reports ADMISSION_READY, with a limit
        // of 90 s.
        awaitCondition("production admission", 90.seconds)(capture.startupEvidence.phase == "ADMISSION_READY")
        write(out, "before.json", snapshot(source, schema, state, store, offset))
        proxy.arm("C2", JsObject("stage" -> JsString("SOURCE_B_COMMIT")))
        // Try turns a thrown error into a successful Future of Failure; `.failed.get` below throws
        // if subscribe succeeded.
        val command = Future(Try(capture.subscribe("a", "a", "g1")))
        committed.await(20, TimeUnit.SECONDS) shouldBe true
        // Exactly one control row exists while the reply is held, which shows the marker's COMMIT
        // reached the source.
        controls(source, schema).elements.size shouldBe 1
        write(out, "actual-commit-reply-held.json", snapshot(source, schema, state, store, offset))
        proxy.dropHeldResponse()
        val failure = Await.result(command, 20.seconds).failed.get
        failure shouldBe a[CdcExecutionException]
        val classified = ExecutionFailure.from(failure, "test")
        classified.code shouldBe ExecutionFailure.ReleaseUnknown
        classified.releaseConfirmed shouldBe false
        classified.stage shouldBe "source-marker:MARKER_COMMIT_UNKNOWN"
        capture.startupEvidence.phase shouldBe "PAUSED_UNPROVEN"
        val before = controls(source, schema)
        // A second subscribe must throw, leave the control rows unchanged and record no
        // subscription named "again".
        intercept[Throwable](capture.subscribe("again", "a", "g2"))
        controls(source, schema) shouldBe before
        store.subscription("again") shouldBe None
        val finalState = snapshot(source, schema, state, store, offset)
        // Source rows still equal target rows, so the target was not rewritten.
        finalState.fields("source") shouldBe finalState.fields("target")
        finalState.fields("T").asInstanceOf[JsArray].elements shouldBe empty
        finalState.fields("J").asInstanceOf[JsArray].elements shouldBe empty
        write(out, "result.json", JsObject(
          "status" -> JsString("SAFE_PAUSED"),
          "failureCode" -> JsString(classified.code),
          "failureStage" -> JsString(classified.stage),
          "releaseConfirmed" -> JsBoolean(false),
          "state" -> finalState,
          "events" -> JsArray(events.iterator.asScala.toVector)
        ))
      } finally { capture.close(); proxy.close(); executor.shutdownNow() }
    }
  }
}
