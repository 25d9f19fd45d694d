/*
 * Runs an external integration test that starts a capture worker in a child JVM against a source
 * MySQL and a separate state MySQL, drives it with text commands and awaited events, crashes it,
 * and restarts it to check that capture continues across startup. Each of three variants gets a
 * fresh schema with seven tables seeded identically on both servers and the ledger DDL loaded into
 * the state server. It then follows its own sequence of gates, subscriptions and crashes. JSON
 * evidence snapshots go to a per-run directory at each stage, and a failure records extra evidence
 * before rethrowing; both children are killed in the finally block.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.source.MySQLCdcSourceNode
import cn.obrotro.magic.connectors.mysql.source.MySQLCdcStateConfig
import cn.obrotro.magic.connectors.mysql.source.capture.MySQLCaptureStore
import cn.obrotro.magic.tags.ExternalIntegration
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.*

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.sql.DriverManager
import java.util.UUID
import scala.concurrent.duration.*
import scala.io.Source

import CdcJournalWindowSupport.*

class CaptureStartupRecoverySpec extends AnyWordSpec with Matchers:

  /**
   * Each statement opens its own connection through withConnection, scoped to the given schema.
   */
  private def sql(s: Settings, q: String, schema: String): Unit = withConnection(s, schema)(c => executeSql(c, q))
  private def offsets(s: Settings, schema: String, table: String): JsArray =
    withConnection(s, schema)(c => query(c, s"SELECT offset_key,offset_val FROM `$table`"))
  /**
   * True when any offset row's offset_val, itself a JSON string, parses to an object whose
   * "snapshot" field equals "INITIAL"; rows without that field do not count.
   */
  private def initial(s: Settings, schema: String, table: String): Boolean =
    offsets(s, schema, table).elements.exists(r => r.asJsObject.fields("offset_val").convertTo[String].parseJson.asJsObject.fields.get("snapshot").contains(JsString("INITIAL")))

  /**
   * The label names the child's log file; the worker's arguments are passed in the order schema,
   * captureId, size, gate.
   */
  private def start(label: String, gate: String, size: Int = 128)
      (schema: String, captureId: String, dir: java.nio.file.Path): Child =
    // file entries of every URLClassLoader along the parent chain
    val loaders = Iterator.iterate(Option(getClass.getClassLoader))(_.flatMap(x => Option(x.getParent)))
      .takeWhile(_.nonEmpty).flatten.collect:
        case loader: URLClassLoader => loader.getURLs.iterator
      .flatten.filter(_.getProtocol == "file").map(url => java.nio.file.Path.of(url.toURI).toString)
    // Loader entries come before java.class.path entries, and distinct keeps the first occurrence,
    // so the test runner's classpath order wins.
    val cp = (loaders ++ System.getProperty("java.class.path", "").split(File.pathSeparator).iterator)
      .filter(_.nonEmpty).toVector.distinct.mkString(File.pathSeparator)
    val p = ProcessBuilder(
      java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString,
      "-Xmx512m", "-Duser.timezone=UTC", "-cp", cp, CaptureStartupRecoveryWorker.getClass.getName.stripSuffix("$"),
      schema, captureId, size.toString, gate
    )
    // stderr is merged into stdout so the Child reads one combined stream.
    p.redirectErrorStream(true)
    new Child(p.start(), dir.resolve(s"$label.log"))

  /**
   * Rows are keyed by id. "equal" compares the whole ordered arrays, so every column counts.
   * "differences" covers only ids present on both sides, e.g. source id 1 label 'x' vs target
   * label 'y' gives one entry with field "label"; a field absent in the target is reported as
   * JsNull. "missing" holds source-only ids and "extra" holds target-only ids.
   */
  private def comparison(t: String)(source: Settings, schema: String, state: Settings): JsObject =
    val left = withConnection(source, schema)(c => query(c, s"SELECT * FROM $t ORDER BY id"))
    val right = withConnection(state, schema)(c => query(c, s"SELECT * FROM target_$t ORDER BY id"))
    val l = left.elements.map(_.asJsObject).map(o => o.fields("id") -> o).toMap
    val r = right.elements.map(_.asJsObject).map(o => o.fields("id") -> o).toMap
    val differences = l.keySet.intersect(r.keySet).toVector.flatMap: k =>
      l(k).fields.toVector.collect:
        case (f, v) if r(k).fields.get(f) != Some(v) =>
          JsObject("id" -> k, "field" -> JsString(f), "source" -> v, "target" -> r(k).fields.getOrElse(f, JsNull))
    JsObject(
      "source" -> left, "target" -> right, "equal" -> JsBoolean(left == right),
      "comparedFields" -> JsArray(Vector("id", "label", "amount", "note", "updated_at", "revision").map(JsString(_))),
      "differences" -> JsArray(differences), "missing" -> JsArray((l.keySet -- r.keySet).toVector),
      "extra" -> JsArray((r.keySet -- l.keySet).toVector)
    )

  /**
   * Touches one row's label, revision, amount, note and updated_at, so a replicated change shows
   * up in several compared columns at once.
   */
  private def mutation(id: Int, label: String)(source: Settings, schema: String): Unit =
    sql(source, s"UPDATE a SET label='$label',revision=revision+1,amount=amount+0.1250,note='',updated_at='2026-10-25 01:02:03.123456' WHERE id=$id", schema)

  /**
   * Blocks until the child reports APPLY_READY, so later mutations happen after the apply actor is
   * running.
   */
  private def applyActor(c: Child, recover: Boolean): Unit =
    c.send(if recover then "RECOVER_APPLY a a" else "APPLY a a")
    c.awaitEvent("APPLY_READY")

  /**
   * Waits up to 20 seconds for an event of this kind and then returns the earliest such event.
   */
  private def seen(c: Child, kind: String): JsObject =
    awaitCondition(kind, 20.seconds)(c.events.exists(_.fields("kind") == JsString(kind)))
    c.events.find(_.fields("kind") == JsString(kind)).get

  /**
   * The snapshot holds worker state, binlog status, capture control rows, a comparison for each
   * table, and the state server's ledger rows under "T".
   */
  private def save(label: String, c: Child, dir: java.nio.file.Path, variant: String)
      (source: Settings, schema: String, names: Vector[String], state: Settings): Unit =
    write(dir, s"$label.json", JsObject(
      "case" -> JsString(variant), "worker" -> c.state(),
      "sourceStatus" -> withConnection(source, schema)(c => query(c, "SHOW BINARY LOG STATUS")),
      "controls" -> withConnection(source, schema)(c => query(c, "SELECT * FROM pekko_capture_control ORDER BY operation_id")),
      "comparisons" -> JsObject(names.map(t => t -> comparison(t)(source, schema, state)).toMap),
      "T" -> withConnection(state, schema)(c => query(c, "SELECT * FROM pekko_sync_cdc_group_ledger ORDER BY group_id"))
    ))

  /**
   * The crash counts as successful only if the child process exits with code 86.
   */
  private def crash(c: Child): Unit =
    c.send("CRASH")
    c.exit() shouldBe 86

  "capture startup recovery on an exclusive disposable slot" should:
    // Each variant becomes a separate test case that shares the same setup.
    Vector("R02-original-trigger", "R02-before-point", "B-bound-D-initial").foreach: variant =>
      s"preserve startup continuity for $variant" taggedAs ExternalIntegration in :
        if !sys.env.get("RUN_CAPTURE_STARTUP_RECOVERY").contains("1") then cancel("exclusive dual MySQL lease required")
        val source = Settings.environment()
        val capturePort = sys.env("CAPTURE_STATE_PORT").toInt
        val state = source.copy(port = capturePort)
        // The state server reuses the source settings apart from the port; the two ports must
        // differ and neither may be one of the listed ports.
        require(source.port != state.port && !Set(3306, 13365, 13366).contains(source.port) && !Set(3306, 13365, 13366).contains(state.port), "old/shared database ports forbidden")
        require(sys.env.get("CDC_LAB_EXCLUSIVE_LEASE").exists(_.nonEmpty), "explicit exclusive lease required")
        // A random 12-character suffix keeps the schema, capture id and evidence directory unique
        // to each run.
        val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
        val schema = s"pekko_test_cdc_window_$suffix"
        val captureId = s"startup_$suffix"
        val root = java.nio.file.Path.of(sys.env.getOrElse("CAPTURE_STARTUP_EVIDENCE", "docs/experiments/2026-10-25-capture-startup"))
        val dir = root.resolve(s"$variant-$suffix").toAbsolutePath; Files.createDirectories(dir)
        initialize(source, schema); initialize(state, schema)
        val names = Vector("a", "b", "c", "d", "e", "f", "g")
        // Source table t and state table target_t start with the same rows (id<=4), so every
        // comparison begins equal.
        names.foreach: t =>
          sql(source, s"CREATE TABLE $t LIKE source_rows", schema)
          sql(source, s"INSERT INTO $t SELECT * FROM source_rows WHERE id<=4", schema)
          sql(state, s"CREATE TABLE target_$t LIKE source_rows", schema)
          sql(state, s"INSERT INTO target_$t SELECT * FROM source_rows WHERE id<=4", schema)
        withConnection(state, schema): c =>
          val input = getClass.getClassLoader.getResourceAsStream("db/mysql/pekko-sync-cdc-group-ledger-schema.sql")
          val ddl = try Source.fromInputStream(input).mkString finally input.close()
          // The DDL is split at every semicolon, and each non-empty piece runs in order on one
          // connection.
          ddl.split(";").map(_.trim).filter(_.nonEmpty).foreach(executeSql(c, _))
        val lineage = withConnection(source, schema)(c => query(c, "SELECT @@server_uuid AS uuid"))
        val stateLineage = withConnection(state, schema)(c => query(c, "SELECT @@server_uuid AS uuid"))
        // Comparing server_uuid confirms that the source and state are different servers.
        lineage should not be stateLineage
        val store = MySQLCaptureStore(() => DriverManager.getConnection(state.url(schema), state.user, state.password), captureId, lineage.elements.head.asJsObject.fields("uuid").convertTo[String], 67108864L)
        val offsetTable = MySQLCdcSourceNode.connectorStateTables(MySQLCdcStateConfig(state.url(schema), state.user, state.password, "capture_offsets", "capture_history", 0), captureId)._1
        // These stay null until each process starts, so the finally block kills only children that
        // exist.
        var child: Child = null; var recovered: Child = null
        write(dir, "environment.json", JsObject(
          "case" -> JsString(variant), "schema" -> JsString(schema), "captureId" -> JsString(captureId),
          "sourcePort" -> JsNumber(source.port), "statePort" -> JsNumber(state.port),
          "sourceUuid" -> lineage, "stateUuid" -> stateLineage,
          "lease" -> JsString(sys.env("CDC_LAB_EXCLUSIVE_LEASE")),
          "snapshotMode" -> JsString("no_data"), "snapshotLockingMode" -> JsString("none"),
          "sdkTransport" -> JsString(if variant == "R02-original-trigger" then "original direct SDK TLS configuration" else "test loopback SQL proxy with database.ssl.mode=disabled"),
          "fixture" -> JsString("known copied baseline before B; no online initialization claim")
        ))
        try
          // Gates: R02-original-trigger uses ORIGINAL, B-bound-D-initial uses SCHEMA_AND_CALLBACK,
          // R02-before-point uses SCHEMA_EMITTED. Size is 128 for the B variant and 1 for the
          // other two.
          val gate = if variant == "R02-original-trigger" then "ORIGINAL" else if variant == "B-bound-D-initial" then "SCHEMA_AND_CALLBACK" else "SCHEMA_EMITTED"
          child = start("original", gate, if variant == "B-bound-D-initial" then 128 else 1)(schema, captureId, dir)
          child.awaitEvent("PROCESS_READY")
          if variant != "R02-original-trigger" then seen(child, "SDK_CUTPOINT").fields("window") shouldBe JsString("SCHEMA_EMITTED")
          // Proceeds only when the store holds a schema for all seven tables.
          awaitCondition("Reader Schema")(names.forall(t => store.schema(t).nonEmpty))
          if variant.startsWith("R02") then
            child.send("PREPARE a a g1"); child.awaitEvent("PREPARED")
            if variant == "R02-before-point" then awaitCondition("actual INITIAL D", 20.seconds)(initial(state, schema, offsetTable))
            save("before-marker", child, dir, variant)(source, schema, names, state); crash(child)
            // The restarted child uses the default size of 128; only R02-before-point gets the
            // BEFORE_POINT gate.
            recovered = start("recovered", if variant == "R02-before-point" then "BEFORE_POINT" else "ORIGINAL")(schema, captureId, dir)
            recovered.awaitEvent("PROCESS_READY")
            if variant == "R02-before-point" then seen(recovered, "SDK_CUTPOINT").fields("window") shouldBe JsString("BEFORE_POINT")
            recovered.send("SUBSCRIBE a a g1"); recovered.awaitEvent("SUBSCRIBE_ACCEPTED")
            seen(recovered, "SOURCE_CONTROL_COMMIT_RETURNED")
            save("B-committed-before-SDK-point", recovered, dir, variant)(source, schema, names, state)
            if variant == "R02-before-point" then
              // Only the before-point variant holds the gate, so only it must release the gate and
              // wait for the point reply.
              recovered.send("RELEASE"); recovered.awaitEvent("GATE_RELEASED"); seen(recovered, "SDK_POINT_REPLY_FRAME")
            // The finally block writes the after-startup snapshot even if the wait for a's
            // subscription times out.
            try awaitCondition("B a", 20.seconds)(store.subscription("a").exists(_.b.nonEmpty))
            finally save("after-startup", recovered, dir, variant)(source, schema, names, state)
            applyActor(recovered, false); mutation(1, "after-R02")(source, schema)
            awaitCondition("R02 full fields equal")(comparison("a")(source, schema, state).fields("equal") == JsBoolean(true))
          else
            // The B variant first confirms that the state server recorded an INITIAL snapshot
            // offset, and only then lets the SDK and callback continue.
            awaitCondition("actual INITIAL D", 20.seconds)(initial(state, schema, offsetTable))
            seen(child, "SDK_CALLBACK_HELD")
            child.send("ARM_ACK B_BOUND"); child.awaitEvent("ARMED")
            child.send("RELEASE_SDK"); child.awaitEvent("SDK_GATE_RELEASED")
            child.send("SUBSCRIBE a a g1"); child.awaitEvent("SUBSCRIBE_ACCEPTED")
            seen(child, "SDK_B_ROW_ENQUEUED")
            child.send("RELEASE_CALLBACK"); child.awaitEvent("CALLBACK_GATE_RELEASED")
            seen(child, "CUTPOINT").fields("window") shouldBe JsString("B_COMMITTED_ACK_PENDING")
            store.subscription("a").get.b should not be empty
            initial(state, schema, offsetTable) shouldBe true
            applyActor(child, false); mutation(1, "committed-between-B-and-restart")(source, schema)
            save("bound-B-with-INITIAL-D", child, dir, variant)(source, schema, names, state)
            crash(child)
            // The gate is NONE and apply uses RECOVER_APPLY, so the restart runs ungated with
            // recovery.
            recovered = start("recovered", "NONE")(schema, captureId, dir)
            recovered.awaitEvent("PROCESS_READY"); applyActor(recovered, true)
            seen(recovered, "SDK_POINT_REPLY_FRAME")
            awaitCondition("restart schema raw acknowledged", 20.seconds)(recovered.events.exists(_.fields("kind") == JsString("RAW_ACK_RETURNED")))
            mutation(2, "post-restart-witness")(source, schema)
            // The row with id 2 must reach the target carrying the witness label; ids are matched
            // as JSON strings.
            awaitCondition("post-restart witness reaches Sink", 30.seconds):
              val c = comparison("a")(source, schema, state); c.fields("target").asInstanceOf[JsArray].elements.map(_.asJsObject).exists(r => r.fields("id") == JsString("2") && r.fields("label") == JsString("post-restart-witness"))
            awaitCondition("witness J durably covers captured group", 20.seconds):
              // Takes the last sequence among up to 1000 store entries for "a" from sequence 0;
              // with no entries the value is None and the check can never hold.
              val last = store.read("a", 0L, 1000).lastOption.map(_.sequence)
              // This local state shadows the state-server Settings only inside this block; the
              // save call after it uses the outer Settings.
              val state = recovered.state().fields("actors").asJsObject.fields("a").asJsObject
              state.fields("checkpoints").asInstanceOf[JsArray].elements.exists(c => last.contains(c.asJsObject.fields("cursor").asJsObject.fields("sequence").convertTo[Long]))
            save("after-witness-T-J", recovered, dir, variant)(source, schema, names, state)
            comparison("a")(source, schema, state).fields("equal") shouldBe JsBoolean(true)
          // Both branches reach this point with recovered set, so the final snapshot always comes
          // from the restarted child.
          save("final", recovered, dir, variant)(source, schema, names, state)
          write(dir, "outcome.json", JsObject("status" -> JsString("passed")))
        catch
          // Each evidence query is wrapped so that its own failure is recorded in place of its
          // result, then the original error is rethrown.
          case e: Throwable =>
            write(dir, "outcome.json", JsObject("status" -> JsString("failed_and_preserved"), "error" -> JsString(e.toString),
              "L" -> store.evidence,
              "D" -> (try offsets(state, schema, offsetTable) catch case failure: Throwable => JsObject("evidenceError" -> JsString(failure.toString))),
              "comparisons" -> JsObject(names.map(t => t -> (try comparison(t)(source, schema, state) catch case failure: Throwable => JsObject("evidenceError" -> JsString(failure.toString)))).toMap)))
            throw e
        finally
          // Kills any child that was started, whether the test passed or failed.
          if child != null then child.kill()
          if recovered != null then recovered.kill()
