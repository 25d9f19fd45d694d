/*
 * Runs the MySQL nodes end to end through WorkflowExecutionEngine against a server given by
 * CDC_WINDOW_MYSQL_* variables. Each test starts with fixture, which cancels unless
 * RUN_MYSQL_NODES is 1. Otherwise it builds a randomly named schema with 21 source rows, an empty
 * target table whose triggers log every write into target_audit, and the ledger tables. The
 * snapshot test copies in splits twice under one execution id, while the CDC test keeps a run
 * streaming as changes arrive and then cancels it. Both judge the sink by comparing whole tables
 * and counting audit rows.
 */
package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.connectors.mysql.source.{MySQLCdcSourceNode, MySQLCdcStateConfig}
import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL.*
import cn.obrotro.magic.workflow.snapshot.SnapshotSplitState
import com.typesafe.config.ConfigFactory
import org.apache.pekko.Done
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.scalatest.wordspec.AnyWordSpec
import spray.json.*

import java.sql.{Connection, DriverManager}
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}

/** The MySQL nodes end to end through the engine, against a disposable MySQL (RUN_MYSQL_NODES=1). */
class MySQLNodesSpec extends AnyWordSpec with STSpec:
  /**
   * A local actor system runs the streams; afterAll terminates it once every test is done.
   */
  implicit private val system: ActorSystem[Nothing] =
    ActorSystem(Behaviors.empty, "mysql-nodes", ConfigFactory.parseString("pekko.actor.provider=local"))
  implicit private val ec: ExecutionContext = system.executionContext
  /**
   * Lazy because sys.env throws for an unset variable, and these are first read only after fixture
   * has passed its RUN_MYSQL_NODES check.
   */
  private lazy val host = sys.env("CDC_WINDOW_MYSQL_HOST")
  private lazy val port = sys.env("CDC_WINDOW_MYSQL_PORT")
  private lazy val user = sys.env("CDC_WINDOW_MYSQL_USER")
  private lazy val password = sys.env("CDC_WINDOW_MYSQL_PASSWORD")

  override def afterAll(): Unit =
    system.terminate()
    super.afterAll()

  /**
   * The schema is part of the URL path, so each connection opens in the database it names.
   */
  private def jdbc(schema: String) = s"jdbc:mysql://$host:$port/$schema?useSSL=false&allowPublicKeyRetrieval=true"
  /**
   * One connection per call runs the statements in order and is closed even when one fails; a
   * failing statement stops the ones after it.
   */
  private def sql(schema: String)(statements: String*): Unit =
    val c = DriverManager.getConnection(jdbc(schema), user, password)
    try statements.foreach(c.createStatement().execute) finally c.close()
  /**
   * Renders each row as its column strings joined by |, so a row (1, NULL) becomes 1|null; tables
   * are compared as vectors of these strings.
   */
  private def rows(schema: String, query: String): Vector[String] =
    val c = DriverManager.getConnection(jdbc(schema), user, password)
    try
      val rs = c.createStatement().executeQuery(query)
      Iterator.continually(rs).takeWhile(_.next())
        .map(r => (1 to r.getMetaData.getColumnCount).map(r.getString).mkString("|")).toVector
    finally c.close()
  /**
   * Splits the script on every semicolon, so a resource must not hold semicolons inside a
   * statement, such as in a trigger body.
   */
  private def script(schema: String, resource: String): Unit =
    val text = scala.io.Source.fromResource(resource).mkString
    sql(schema)(text.split(";").map(_.trim).filter(_.nonEmpty)*)

  /** A fresh schema with source_rows and an audited, empty target_rows. */
  private def fixture(): String =
    // cancel rather than fail, so a run without the opt-in variable counts the test as cancelled,
    // not broken.
    if !sys.env.get("RUN_MYSQL_NODES").contains("1") then cancel("external_blocked: set RUN_MYSQL_NODES=1 against a disposable MySQL")
    // Twelve hex characters of a random UUID keep repeated or parallel runs in separate schemas.
    val schema = s"pekko_test_nodes_${UUID.randomUUID.toString.replace("-", "").take(12)}"
    // utf8mb4 with a binary collation stores the labels' four-byte characters exactly and compares
    // them byte by byte.
    sql("")(s"CREATE DATABASE `$schema` CHARACTER SET utf8mb4 COLLATE utf8mb4_bin")
    val columns = "(id BIGINT PRIMARY KEY, label VARCHAR(128) NOT NULL, amount DECIMAL(18,4) NOT NULL, note VARCHAR(240) NULL, " +
      "updated_at DATETIME(6) NOT NULL) ENGINE=InnoDB"
    // The three triggers write one audit row per insert, update or delete on target_rows, which is
    // how the tests count what the sink did.
    sql(schema)(
      s"CREATE TABLE source_rows $columns", s"CREATE TABLE target_rows $columns",
      "CREATE TABLE target_audit (id BIGINT AUTO_INCREMENT PRIMARY KEY, op CHAR(1), row_id BIGINT) ENGINE=InnoDB",
      "CREATE TRIGGER audit_i AFTER INSERT ON target_rows FOR EACH ROW INSERT INTO target_audit (op,row_id) VALUES ('I',NEW.id)",
      "CREATE TRIGGER audit_u AFTER UPDATE ON target_rows FOR EACH ROW INSERT INTO target_audit (op,row_id) VALUES ('U',NEW.id)",
      "CREATE TRIGGER audit_d AFTER DELETE ON target_rows FOR EACH ROW INSERT INTO target_audit (op,row_id) VALUES ('D',OLD.id)")
    // Twenty rows with ids i*7-50, from -43 for i=1 to 90 for i=20, and a NULL note for every even
    // i. One more row has id 2^53+1 and a note that is empty rather than NULL.
    sql(schema)((1 to 20).map(i =>
      s"INSERT INTO source_rows VALUES (${i * 7 - 50},'行-$i🙂',$i.1200,${if i % 2 == 0 then "NULL" else "'n'"},'2026-10-18 01:02:03.654321')") :+
      "INSERT INTO source_rows VALUES (9007199254740993,'big',-1.5000,'','2026-10-21 23:59:59.999999')"*)
    // Adds the ledger tables that the snapshot test later reads as pekko_sync_batch_ledger.
    script(schema, "db/mysql/pekko-sync-ledger-schema.sql")
    schema

  /**
   * Source settings are merged before table is added, so a table key among them would be
   * overwritten by source_rows.
   */
  private def workflow(schema: String, source: (String, Map[String, JsValue]), sink: String): Workflow =
    val connection = Map("host" -> JsString(host), "port" -> JsNumber(port.toInt), "database" -> JsString(schema),
      "username" -> JsString(user), "passwordEnv" -> JsString("CDC_WINDOW_MYSQL_PASSWORD"))
    Workflow(schema, schema, "", "1", "test", Nil, List(
      Node("source", "source", source._1, "source", Position(0, 0), JsObject(connection ++ source._2 + ("table" -> JsString("source_rows")))),
      Node("sink", "sink", sink, "sink", Position(1, 0), JsObject(connection + ("table" -> JsString("target_rows"))))),
      List(Edge("edge", "source", "sink")), WorkflowMetadata("now", "now"))

  /**
   * A reliable context whose boundary and checkpoint callbacks do nothing and whose split state
   * lives only in a local reference. Every call starts with no split state, which is how the
   * snapshot test's second run forgets the first.
   */
  private def context(executionId: String): ReliableRunContext =
    val splits = AtomicReference(Option.empty[SnapshotSplitState])
    // An update that SnapshotSplitState.advance rejects fails the future with its message; an
    // accepted one is stored, then returned.
    ReliableRunContext(executionId, 1L, None, Vector.empty, _ => Future.successful(Done), _ => Future.successful(Done),
      Some(SnapshotSplitRunContext(() => Future.successful(splits.get), update =>
        SnapshotSplitState.advance(splits.get, update).fold(e => Future.failed(IllegalStateException(e)), s =>
          splits.set(Some(s))
          Future.successful(s)))))

  /**
   * Compares every column of both tables in id order, NULLs included.
   */
  private def same(schema: String) =
    rows(schema, "SELECT * FROM source_rows ORDER BY id") == rows(schema, "SELECT * FROM target_rows ORDER BY id")

  /**
   * condition is by-name, so it is evaluated again every 200ms until it holds or 60 seconds pass.
   */
  private def await(what: String)(condition: => Boolean): Unit =
    val deadline = 60.seconds.fromNow
    while !condition do
      if deadline.isOverdue() then fail(s"timed out waiting for $what")
      Thread.sleep(200)

  "mysql.snapshot into mysql.write" should {
    "copy a table in several splits, and a rerun of the execution add nothing twice" taggedAs ExternalIntegration in {
      val schema = fixture()
      // Adds pekko_snapshot_batch_evidence, whose row count is checked after both runs.
      script(schema, "db/mysql/pekko-snapshot-batch-evidence-schema.sql")
      // The 21 rows are cut into splits of about five, read two splits at a time in chunks of
      // three. quiescent is the consistency that validation demands of any split source.
      val copy = workflow(schema, "mysql.snapshot" -> Map("columns" -> JsArray(
        Vector("id", "label", "amount", "note", "updated_at").map(JsString(_))), "primaryKey" -> JsString("id"),
        "chunkSize" -> JsNumber(3), "splitRows" -> JsNumber(5), "splitParallelism" -> JsNumber(2),
        "maxPageBytes" -> JsNumber(4096), "snapshotConsistency" -> JsString("quiescent")), "mysql.write")
      val engine = WorkflowExecutionEngine()
      // The second run has lost the split journal, so it reads every page again under the same ids.
      for _ <- 1 to 2 do
        // Both runs use execution id copy, so the rerun reproduces the first run's batch ids.
        Await.result(engine.execute(copy, context("copy"), _ => ()), 60.seconds).status shouldBe "completed"
        same(schema) shouldBe true
        // 21|1 means 21 audit rows, all inserts: after each run every source row has been inserted
        // exactly once and nothing updated or deleted.
        rows(schema, "SELECT COUNT(*), COUNT(DISTINCT op) FROM target_audit") shouldBe Vector("21|1")
      // True for more than two partitions, and nine ledger rows after both runs, so the rerun
      // added no ledger entries.
      rows(schema, "SELECT COUNT(DISTINCT partition_id) > 2, COUNT(*) FROM pekko_sync_batch_ledger") shouldBe Vector("1|9")
      rows(schema, "SELECT COUNT(*) FROM pekko_snapshot_batch_evidence") shouldBe Vector("9")
    }
  }

  "mysql.cdc into mysql.cdc.apply" should {
    "replicate the initial rows, then an insert, an update and a delete, each once" taggedAs ExternalIntegration in {
      val schema = fixture()
      // Offsets and schema history are kept in tables inside the fresh schema, so each run starts
      // with no stored position.
      val state = MySQLCdcStateConfig(jdbc(schema), user, password, "debezium_offset_storage", "debezium_database_history", 0)
      val registry = NodeRegistry.builtins.withSource(new MySQLCdcSourceNode(state = () => state))
      val engine = WorkflowExecutionEngine(registry = registry)
      // A random serverId from 5400 to 6399 keeps concurrent runs from reusing a replication
      // client id.
      val replicate = workflow(schema, "mysql.cdc" -> Map("connectorId" -> JsString(schema),
        "serverId" -> JsNumber(5400 + scala.util.Random.nextInt(1000)), "maxBatchSize" -> JsNumber(4),
        "pollIntervalMillis" -> JsNumber(100)), "mysql.cdc.apply")
      // The streaming run is not awaited here; it is only awaited after it has been cancelled.
      val run = engine.execute(replicate, context("cdc"), _ => ())
      await("the initial rows")(same(schema))
      // -43 is row i=1 and -36 is row i=2, so the update clears a note that was 'n' and the delete
      // removes a row whose note was NULL.
      sql(schema)(
        "INSERT INTO source_rows VALUES (1000,'new',1.0000,NULL,'2026-10-18 00:00:00.000000')",
        "UPDATE source_rows SET label='changed', note=NULL WHERE id=-43",
        "DELETE FROM source_rows WHERE id=-36")
      await("the changes")(same(schema))
      // Cancelling by execution id ends the streaming run, whose result must then report
      // cancelled.
      Await.result(engine.cancel("cdc"), 30.seconds)
      Await.result(run, 30.seconds).status shouldBe "cancelled"
      // 22 inserts are the 21 initial rows plus id 1000, with one update and one delete, so each
      // change was applied exactly once.
      rows(schema, "SELECT op, COUNT(*) FROM target_audit GROUP BY op ORDER BY op") shouldBe Vector("D|1", "I|22", "U|1")
      // Audit rows in id order show the insert, update and delete applied in the order they were
      // made.
      rows(schema, "SELECT row_id FROM target_audit WHERE op<>'I' OR row_id=1000 ORDER BY id") shouldBe Vector("1000", "-43", "-36")
    }
  }
