/*
 * Drives a separate worker JVM through single-table snapshot split scenarios against a real MySQL
 * schema and checks the durable evidence each one leaves behind. Each scenario gets a fresh
 * randomly suffixed schema seeded from a SQL resource. A child process is launched and its events
 * are awaited until the scenario's fault point is reached. Depending on the scenario, the test
 * then kills and restarts the child, stops it, or sends it a drop or release command. It finally
 * waits for either completion or a durable blocked pause and asserts on the ledger, digests,
 * journal state, audit rows and event order, writing JSON evidence files into a per-run directory.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.*
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.*

import java.net.URLClassLoader
import java.nio.file.{Files, Path}
import java.util.UUID
import scala.concurrent.duration.*
import scala.util.control.NonFatal

/** Single-table snapshot-only evidence against a real MySQL; no binlog reader is involved. */
class RealMySQLSnapshotSplitSpec extends AnyWordSpec with Matchers:

  /**
   * Each name here becomes its own test case, and the same string is passed to the child process,
   * which uses it to decide which fault to inject.
   */
  private val scenarios = Vector(
    "BASELINE", "EMPTY", "WINDOWS", "PLAN", "REGISTER_BEFORE", "T_J", "EOF", "EOF_J_LOST", "STOP_T", "J_LOST",
    "COMMIT_LOST", "COMMIT_ABSENT", "REJECT_J", "RETRY_EXHAUSTED", "CHANGED", "PAGE_BYTES", "SNAPSHOT_RECOVERY",
    "WIDE_PAGE", "TARGET_CLOSE", "QUERY_TIMEOUT", "READ_T", "STOP_READ_T"
  )

  "single-table snapshot splits with a real MySQL Journal and Sink" should scenarios.foreach { scenario =>
    // Tagged as an external integration so it can be filtered out of ordinary test runs.
    s"preserve fault and full-field evidence for $scenario" taggedAs ExternalIntegration in {
      // The test is cancelled rather than failed unless RUN_MYSQL_SNAPSHOT_SPLITS is exactly "1",
      // so it only runs when an isolated MySQL has been provided on purpose.
      if !sys.env.get("RUN_MYSQL_SNAPSHOT_SPLITS").contains("1") then
        cancel("external_blocked: explicit isolated MySQL required")
      val settings = Settings.environment()
      // The 12-character hex suffix keeps the schema, the workflow id and the evidence directory
      // unique for each run, so reruns never share state.
      val suffix = UUID.randomUUID.toString.replace("-", "").take(12)
      val schema = s"pekko_test_cdc_window_$suffix"
      val workflowId = s"snapshot-$suffix"
      val dir = Path.of("target", "snapshot-splits", s"$scenario-$suffix").toAbsolutePath
      Files.createDirectories(dir)
      initialize(settings, schema)
      withConnection(settings, schema): connection =>
        val in = getClass.getClassLoader.getResourceAsStream("db/mysql/pekko-snapshot-batch-evidence-schema.sql")
        // The stream is closed even if reading it fails.
        val sql = try scala.io.Source.fromInputStream(in).mkString finally in.close()
        // Statements are split on every semicolon, so the resource script must not contain
        // semicolons inside literals or bodies.
        sql.split(";").map(_.trim).filter(_.nonEmpty).foreach(executeSql(connection, _))
        // Remap ids to id*5-25 in two passes so the intermediate keys never collide.
        executeSql(connection, "UPDATE source_rows SET id=id+1000000 ORDER BY id DESC")
        // Worked example: id 1 becomes 1000001 in the first pass and (1)*5-25 = -20 in the second;
        // id 5 becomes 0. Row -20 is the one targeted by the WIDE_PAGE and CHANGED scenarios.
        executeSql(connection, "UPDATE source_rows SET id=(id-1000000)*5-25 ORDER BY id ASC")
        // Adds one extra row with a very large key, multi-byte text and an empty string column, so
        // that full-field comparison covers these values.
        executeSql(
          connection,
          "INSERT INTO source_rows VALUES (9007199254740993,'大主键🙂',-123.4500,'','2026-10-21 23:59:59.999999',3)"
        )
        // With every source row gone, the success branch expects zero audit rows instead of 65.
        if scenario == "EMPTY" then executeSql(connection, "DELETE FROM source_rows")
        if scenario == "WIDE_PAGE" then
          // Widen the note columns and store one very large note value.
          executeSql(connection, "ALTER TABLE source_rows MODIFY note LONGTEXT NULL")
          executeSql(connection, "ALTER TABLE target_rows MODIFY note LONGTEXT NULL")
          // The value is 2097152 three-byte UTF-8 characters, about 6 MiB, held in a single row so
          // that one page is far wider than usual.
          executeSql(connection, "UPDATE source_rows SET note=REPEAT('界',2097152) WHERE id=-20")
      write(dir, "environment.json", JsObject(
        "schema" -> JsString(schema), "workflowId" -> JsString(workflowId), "scenario" -> JsString(scenario),
        "D" -> JsString("N/A: snapshot-only"),
        "mysql" -> withConnection(settings, schema)(query(_, "SELECT VERSION() AS version,@@server_uuid AS server_uuid"))
      ))

      // Each query opens its own connection. This lets a snapshot be taken at any moment while a
      // child is running, and the result combines the ledger (T), digests, child journal state
      // (J), the source/target comparison and the audit rows.
      def capture(child: Child): JsObject = JsObject(
        "T" -> withConnection(settings, schema)(query(_, "SELECT * FROM pekko_sync_batch_ledger ORDER BY partition_id,batch_sequence")),
        "digests" -> withConnection(settings, schema)(query(_, "SELECT * FROM pekko_snapshot_batch_evidence ORDER BY batch_id")),
        "J" -> child.state(), "D" -> JsString("N/A: no binlog reader"),
        "comparison" -> comparison(settings, schema),
        "audit" -> withConnection(settings, schema)(query(_, "SELECT * FROM target_audit ORDER BY audit_id"))
      )

      // Rebuilds the test classpath from every URLClassLoader in the parent chain plus
      // java.class.path, with duplicates removed, and starts a worker JVM in UTC with a 512 MB
      // heap. MySQL credentials are passed to it through environment variables, not arguments.
      def start(mode: String, name: String): Child =
        val loaders = Iterator.iterate(Option(getClass.getClassLoader))(_.flatMap(loader => Option(loader.getParent)))
          .takeWhile(_.nonEmpty).flatten.collect { case loader: URLClassLoader => loader.getURLs.iterator }.flatten
          .filter(_.getProtocol == "file").map(url => Path.of(url.toURI).toString)
        val cp = (loaders ++ System.getProperty("java.class.path", "").split(java.io.File.pathSeparator))
          .filter(_.nonEmpty).toVector.distinct.mkString(java.io.File.pathSeparator)
        // stripSuffix("$") turns the object's runtime class name into the name of the class that
        // carries its static main.
        val builder = ProcessBuilder(
          Path.of(System.getProperty("java.home"), "bin", "java").toString,
          "-Xmx512m", "-Duser.timezone=UTC", "-cp", cp,
          RealMySQLSnapshotSplitProcess.getClass.getName.stripSuffix("$"),
          mode, schema, workflowId, scenario
        )
        builder.redirectError(dir.resolve(s"$name.stderr").toFile)
        builder.environment.put("CDC_WINDOW_MYSQL_HOST", settings.host)
        builder.environment.put("CDC_WINDOW_MYSQL_PORT", settings.port.toString)
        builder.environment.put("CDC_WINDOW_MYSQL_USER", settings.user)
        builder.environment.put("CDC_WINDOW_MYSQL_PASSWORD", settings.password)
        Child(builder.start(), dir.resolve(s"$name.log"))
      // These start as null so the catch and finally blocks can tell which children were actually
      // started.
      var original: Child = null
      var recovered: Child = null
      try
        original = start("fresh", "original")
        original.awaitEvent("PROCESS_READY")
        // In these scenarios the original child is killed at the cut point and a child in recover
        // mode must finish or pause the work.
        val killPhase = Set("PLAN", "REGISTER_BEFORE", "T_J", "SNAPSHOT_RECOVERY", "EOF", "CHANGED").contains(scenario)
        if killPhase || Set(
          "EOF_J_LOST", "STOP_T", "READ_T", "STOP_READ_T", "J_LOST", "COMMIT_LOST", "COMMIT_ABSENT"
        ).contains(scenario) then
          // Every fault scenario synchronises on the child reaching its cut point before acting.
          original.awaitEvent("CUTPOINT")
          if Set("READ_T", "STOP_READ_T").contains(scenario) then
            original.awaitEvent("READ_FAILURE_DURING_T")
            // The short sleep gives any premature journal confirmation time to appear before the
            // checks run.
            Thread.sleep(500)
            // While the read failure is held, no retry or block may have been confirmed, and split
            // zero (id ending ":0") must not have committed any sequence yet.
            val early = original.events.filter(_.fields("kind") == JsString("J_CONFIRMED"))
            early.exists(event =>
              Set("RetrySnapshotSplit", "BlockSnapshotSplit")
                .contains(event.fields("update").convertTo[String])) shouldBe false
            early.flatMap(_.fields("state").asJsObject.fields("splits").asInstanceOf[JsArray].elements)
              .filter(_.asJsObject.fields("id").convertTo[String].endsWith(":0"))
              .forall(_.asJsObject.fields("sequence") == JsNull) shouldBe true
            write(dir, "before-release.json", capture(original))
          if Set("T_J", "EOF", "CHANGED").contains(scenario) then
            // Proves that split zero being held does not stall its siblings: some other split must
            // be confirmed done within 30 seconds.
            awaitCondition("healthy sibling completed while split zero is held", 30.seconds)(
              original.events.filter(_.fields("kind") == JsString("J_CONFIRMED")).exists(
                _.fields("state").asJsObject.fields("splits").asInstanceOf[JsArray].elements.exists { split =>
                  val fields = split.asJsObject.fields
                  !fields("id").convertTo[String].endsWith(":0") && fields("done") == JsBoolean(true)
                })
            )
          val cut = capture(original)
          write(dir, "cut.json", cut)
          if scenario == "SNAPSHOT_RECOVERY" then
            // Waits for a persisted entity snapshot so the kill happens after one exists, then
            // records it with its payload hex-encoded.
            awaitCondition("durable entity snapshot exists", 10.seconds)(
              withConnection(settings, schema)(query(_, "SELECT sequence_number FROM snapshot")).elements.nonEmpty)
            write(dir, "snapshot-store.json", withConnection(settings, schema)(query(_,
              "SELECT sequence_number,snapshot_ser_id,snapshot_ser_manifest,HEX(snapshot_payload) AS payload_hex FROM snapshot")))
          if killPhase then
            original.kill()
            // Changes a source row while no process is running; the recovered run is expected to
            // detect this and pause with protocol_conflict.
            if scenario == "CHANGED" then withConnection(settings, schema)(executeSql(_,
              "UPDATE source_rows SET note='violated-quiescent-contract' WHERE id=-20"))
            recovered = start("recover", "recovered")
            recovered.awaitEvent("PROCESS_READY")
          else if Set("STOP_T", "STOP_READ_T").contains(scenario) then
            // For STOP_READ_T the stop is requested while the read failure is still held, and
            // evidence is captured before the release. For STOP_T, STOP is sent only after that
            // point.
            if scenario == "STOP_READ_T" then
              original.send("STOP"); Thread.sleep(500)
              write(dir, "stopping-before-release.json", capture(original))
            if scenario != "STOP_READ_T" then original.send("STOP")
            original.send("RELEASE"); original.send("WAIT_STOP")
            // A graceful stop must report that all source pools are closed before the child is
            // killed and recovery begins.
            original.awaitEvent("OWNER_STOPPED").fields("allSourcePoolsClosed") shouldBe JsBoolean(true)
            original.kill()
            recovered = start("recover", "recovered"); recovered.awaitEvent("PROCESS_READY")
          else if scenario == "READ_T" then original.send("RELEASE")
          else original.send(if Set("J_LOST", "EOF_J_LOST").contains(scenario) then "DROP_J" else "DROP_RESPONSE")
        // Assertions follow whichever child is still in charge: the recovered one if it was
        // started.
        val live = Option(recovered).getOrElse(original)
        // Negative scenarios succeed by reaching a durable snapshot_blocked state, not by
        // completing.
        val negative = Set("REJECT_J", "RETRY_EXHAUSTED", "CHANGED", "PAGE_BYTES", "WIDE_PAGE", "TARGET_CLOSE").contains(scenario)
        awaitCondition(
          if negative then "durable safe pause" else "snapshot completion",
          if scenario == "EOF_J_LOST" then 30.seconds else 120.seconds
        ) {
          live.state().fields("status") match
            // In a positive scenario, a blocked status raises an AssertionError from inside the
            // condition instead of returning false.
            case JsString("snapshot_blocked") if !negative =>
              throw AssertionError("unexpected durable snapshot_blocked; see failure.json")
            case status => status == JsString(if negative then "snapshot_blocked" else "completed")
        }
        val finalEvidence = capture(live); write(dir, "final.json", finalEvidence)
        write(dir, "events.json", JsObject(
          "original" -> JsArray(original.events),
          "recovered" -> JsArray(Option(recovered).toVector.flatMap(_.events))))
        val journal = finalEvidence.fields("J").asJsObject.fields("journal").asInstanceOf[JsArray]
        // Every scenario, including EMPTY, must have journaled split initialisation.
        journal.elements.exists(_.asJsObject.fields("update") == JsString("InitializeSnapshotSplits")) shouldBe true
        if negative then
          finalEvidence.fields("J").asJsObject.fields("executionId") should not be JsNull
          val allEvents = original.events ++ Option(recovered).toVector.flatMap(_.events)
          val states = allEvents.filter(_.fields("kind") == JsString("J_CONFIRMED"))
            .map(_.fields("state").asJsObject)
          // Blocked splits are gathered from every confirmed state across both processes, so a
          // pause seen only before a kill still counts.
          val paused = states.flatMap(_.fields("splits").asInstanceOf[JsArray].elements)
            .map(_.asJsObject.fields).filter(_("blocked") != JsNull)
          paused should not be empty
          // Rejected journal writes must pause on protocol_conflict with zero attempts, while
          // exhausted retries pause after exactly 3 attempts.
          if scenario == "REJECT_J" then paused.exists(fields =>
            fields("blocked") == JsString("protocol_conflict") && fields("attempts") == JsNumber(0)) shouldBe true
          if scenario == "RETRY_EXHAUSTED" then paused.exists(_("attempts") == JsNumber(3)) shouldBe true
          if scenario == "CHANGED" then paused.exists(_("blocked") == JsString("protocol_conflict")) shouldBe true
          if scenario == "TARGET_CLOSE" then
            paused.exists(_("blocked") == JsString("local_release_unconfirmed")) shouldBe true
            original.events.exists(_.fields("kind") == JsString("TARGET_CLOSE_OBSERVATION_FAILED")) shouldBe true
            // indexWhere returns -1 when nothing matches, so the >= 0 check makes sure a block was
            // confirmed before no READER_OPEN may follow it.
            val failureIndex = original.events.indexWhere(event =>
              event.fields("kind") == JsString("J_CONFIRMED") &&
                event.fields("update") == JsString("BlockSnapshotSplit"))
            failureIndex should be >= 0
            original.events.drop(failureIndex + 1)
              .exists(_.fields("kind") == JsString("READER_OPEN")) shouldBe false
        else
          finalEvidence.fields("comparison").asJsObject.fields("equal") shouldBe JsBoolean(true)
          finalEvidence.fields("J").asJsObject.fields("allSourcePoolsClosed") shouldBe JsBoolean(true)
          // 65 is the expected number of audit rows for the seeded data; EMPTY expects none.
          val count = if scenario == "EMPTY" then 0 else 65
          finalEvidence.fields("audit").asInstanceOf[JsArray].elements.size shouldBe count
          // There must be exactly one digest row for each ledger row.
          finalEvidence.fields("T").asInstanceOf[JsArray].elements.size shouldBe
            finalEvidence.fields("digests").asInstanceOf[JsArray].elements.size
          if scenario == "QUERY_TIMEOUT" then
            original.events.exists(_.fields("kind") == JsString("SLOW_QUERY_INJECTED")) shouldBe true
          if scenario == "READ_T" then
            val events = original.events
            val firstJ = events.indexWhere(event =>
              event.fields("kind") == JsString("J_CONFIRMED") &&
                event.fields("update") == JsString("CommitSnapshotPage") &&
                event.fields("state").asJsObject.fields("splits").asInstanceOf[JsArray].elements.exists(split =>
                  split.asJsObject.fields("id").convertTo[String].endsWith(":0") &&
                    split.asJsObject.fields("sequence") == JsNumber(0)))
            // Requires that split zero committed its sequence-0 page before any retry was
            // confirmed; both indices must be found and ordered.
            val retry = events.indexWhere(event =>
              event.fields("kind") == JsString("J_CONFIRMED") &&
                event.fields("update") == JsString("RetrySnapshotSplit"))
            firstJ should be >= 0
            retry should be > firstJ
          if scenario == "T_J" then
            // After the kill, the recovered child must replay the T confirmation, and it must
            // never reopen a reader for a split the original had already marked done.
            recovered.events.exists(event =>
              event.fields("kind") == JsString("T_CONFIRMED") && event.fields("replay") == JsBoolean(true)) shouldBe true
            val completed = original.events
              .filter(_.fields("kind") == JsString("J_CONFIRMED"))
              .flatMap(_.fields("state").asJsObject.fields("splits").asInstanceOf[JsArray].elements)
              .map(_.asJsObject.fields)
              .filter(_("done") == JsBoolean(true))
              .map(_("id"))
              .toSet
            recovered.events.filter(_.fields("kind") == JsString("READER_OPEN")).foreach { event =>
              completed should not contain event.fields("split")
            }
        write(dir, "result.json", JsObject(
          "passed" -> JsBoolean(true), "classification" -> JsString(if negative then "safe_pause" else "converged"),
          "sourceSchema" -> JsString(schema), "evidenceDirectory" -> JsString(dir.toString)))
      catch
        case NonFatal(error) =>
          // Failure evidence is best effort: it is captured only from a child that is still alive,
          // and a capture error is dropped so the original error is rethrown.
          Option(recovered).orElse(Option(original)).filter(_.alive).foreach { child =>
            scala.util.Try(capture(child)).foreach(write(dir, "failure.json", _))
          }
          throw error
      finally
        // Both children are killed whether the scenario passed or failed, so no worker JVM
        // outlives the test.
        Option(original).foreach(_.kill()); Option(recovered).foreach(_.kill())
    }
  }
