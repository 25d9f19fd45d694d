/*
 * Runs a real MySQL CDC recovery process in child JVMs, once per fault mode, and checks that a
 * managed session physically releases its engine while the ledger table rows (T), the child's
 * reported state (J) and the stored connector offsets (D) stay consistent with the source rows.
 * Each case creates its own schema and loads the ledger DDL. It then starts a bootstrap child,
 * waits for equality, crashes it and starts a fresh child for the baseline. For the cancel-T and
 * stop-T faults it holds the T result at a cutpoint. Every case then awaits release and writes
 * JSON evidence under target/cdc-session-release.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.*
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.*

import scala.concurrent.duration.*
import scala.io.Source
class RealMySQLCdcSessionReleaseSpec extends AnyWordSpec with Matchers:

  "managed CDC sessions" should:
    // Each fault value becomes its own test case. "none" skips the arm and cutpoint block and goes
    // straight to AWAIT_RELEASE, while "cancel-T" and "stop-T" hold the T result before releasing
    // it.
    Vector("none", "cancel-T", "stop-T").foreach: fault =>
      s"confirm physical release with $fault and retain full field evidence".taggedAs(ExternalIntegration) in:
        // Without the variable set to exactly "1", the case is cancelled rather than failed, so
        // ordinary builds never need MySQL.
        if !sys.env.get("RUN_MYSQL_CDC_RECOVERY_WINDOWS").contains("1") then
          cancel("external_blocked: isolated MySQL required")
        val settings = Settings.environment()
        // Twelve hex characters from a random UUID make the schema, connector name and evidence
        // directory unique per run.
        val suffix = java.util.UUID.randomUUID.toString.replace("-", "").take(12)
        val schema = s"pekko_test_cdc_window_$suffix"
        val connector = s"release_$suffix"
        val dir = java.nio.file.Path.of(
          "target",
          "cdc-session-release",
          s"$fault-$suffix").toAbsolutePath
        java.nio.file.Files.createDirectories(dir)
        initialize(settings, schema)
        withConnection(settings, schema): c =>
          val text = Source.fromResource("db/mysql/pekko-sync-cdc-group-ledger-schema.sql")
          // Fragments are trimmed and blanks dropped, so a trailing semicolon does not send an
          // empty statement.
          try text.mkString.split(";").map(_.trim).filter(_.nonEmpty).foreach(executeSql(c, _))
          finally text.close()
        // The server_uuid from the first result row is passed as the last argument to every child
        // process.
        val lineage = withConnection(settings, schema): c =>
          query(c, "SELECT @@server_uuid AS uuid")
        .elements.head.asJsObject.fields("uuid").convertTo[String]
        // Launches RealMySQLCdcGroupRecoveryProcess in a separate JVM with this test's classpath.
        // Its arguments are mode, schema, connector, "16", fault and lineage, in that order.
        // Database credentials travel through the environment, not the command line, and stderr
        // goes to a per-log file.
        def start(mode: String, log: String): Child =
          val cp = System.getProperty("java.class.path")
          val b = java.lang.ProcessBuilder(
            java.nio.file.Path.of(
              System.getProperty("java.home"),
              "bin",
              "java").toString,
            "-Xmx512m",
            "-Duser.timezone=UTC",
            "-cp",
            cp,
            RealMySQLCdcGroupRecoveryProcess.getClass.getName.stripSuffix("$"),
            mode,
            schema,
            connector,
            "16",
            fault,
            lineage)
          b.redirectError(dir.resolve(s"$log.stderr").toFile)
          b.environment.put("CDC_WINDOW_MYSQL_HOST", settings.host)
          b.environment.put("CDC_WINDOW_MYSQL_PORT", settings.port.toString)
          b.environment.put("CDC_WINDOW_MYSQL_USER", settings.user)
          b.environment.put("CDC_WINDOW_MYSQL_PASSWORD", settings.password)
          Child(b.start, dir.resolve(log))
        // Takes one snapshot of all four views: ledger rows ordered by group_id, the child's
        // state, the stored offsets and the source comparison.
        def capture(c: Child): JsObject = JsObject(
          "T" -> withConnection(settings, schema): x =>
            query(x, "SELECT * FROM pekko_sync_cdc_group_ledger ORDER BY group_id"),
          "J" -> c.state(),
          "D" -> offsetState(settings, schema, connector),
          "comparison" -> comparison(settings, schema))
        // Returns -1 when no event of that kind exists, so a later ordering assertion against a
        // missing event fails.
        def at(kind: String, events: Vector[JsObject]): Int =
          events.indexWhere(_.fields("kind") == JsString(kind))
        // Starting both handles as null lets the finally block kill only the processes that were
        // actually started.
        var bootstrap: Child = null
        var child: Child = null
        try
          bootstrap = start("bootstrap", "bootstrap.log")
          bootstrap.awaitEvent("PROCESS_READY")
          awaitCondition("bootstrap equality", 180.seconds):
            comparison(settings, schema).fields("equal") == JsBoolean(true)
          // Changing row 64 after the snapshot forces a streaming change through the bootstrap
          // connector.
          withConnection(settings, schema): c =>
            executeSql(
              c,
              "UPDATE source_rows SET label='trusted-streaming-baseline' WHERE id=64")
          // Passes only when the data is equal and some stored offset_val, parsed as JSON, equals
          // the journal checkpoint cursor offset. That offset's snapshot flag must also be absent
          // or false, given either as a boolean or as a string, so D is durable past the snapshot
          // phase.
          awaitCondition("durable bootstrap streaming D"):
            val state = bootstrap.state()
            comparison(settings, schema).fields("equal") == JsBoolean(true) &&
            offsetState(settings, schema, connector).elements.exists: r =>
              val value = r.asJsObject.fields("offset_val").convertTo[String].parseJson
              value == journalCheckpoint(state).fields("cursor").asJsObject.fields("offset")
            &&
            journalCheckpoint(state).fields("cursor").asJsObject.fields("offset")
              .asJsObject.fields.get("snapshot").forall: v =>
                v == JsBoolean(false) || v == JsString("false")
          // Exit code 86 is what the CRASH command is expected to produce, both here and after
          // stop-T.
          bootstrap.send("CRASH")
          bootstrap.exit() shouldBe 86
          child = start("fresh", "session.log")
          child.awaitEvent("PROCESS_READY")
          child.awaitEvent("ENGINE_CONFIG")
          withConnection(settings, schema): c =>
            executeSql(
              c,
              "UPDATE source_rows SET note='v2-baseline' WHERE id=64")
          // The database is consulted only once actorCheckpoints is non-empty, so an empty
          // checkpoint list never counts as aligned.
          awaitCondition("group baseline T/J/D aligned"):
            val state = child.state()
            if state.fields("actorCheckpoints").asInstanceOf[JsArray].elements.isEmpty then false
            else
              comparison(settings, schema).fields("equal") == JsBoolean(true) &&
              offsetState(settings, schema, connector).elements.exists: r =>
                val value = r.asJsObject.fields("offset_val").convertTo[String].parseJson
                value == journalCheckpoint(state).fields("cursor").asJsObject.fields("offset")
          val baseline = capture(child)
          write(dir, "baseline.json", baseline)
          // ARM comes before the row 1 update, so that update is the one caught at CUTPOINT. At
          // the cut, T must already differ from the baseline while the journal checkpoint is
          // unchanged.
          if Set("cancel-T", "stop-T").contains(fault) then
            child.send("ARM")
            child.awaitEvent("ARMED")
            withConnection(settings, schema): c =>
              executeSql(
                c,
                "UPDATE source_rows SET label='cancel-committed',revision=revision+1 WHERE id=1")
            val cut = child.awaitEvent("CUTPOINT")
            write(dir, "cut-event.json", cut)
            val atCut = capture(child)
            write(dir, "cutpoint.json", atCut)
            atCut.fields("T") should not be baseline.fields("T")
            journalCheckpoint(atCut.fields("J").asJsObject) shouldBe
              journalCheckpoint(baseline.fields("J").asJsObject)
            // Under stop-T, the owner must sit in "stopping" without having emitted OWNER_STOPPED
            // while T is held.
            if fault == "stop-T" then
              child.send("STOP_OWNER")
              child.awaitEvent("OWNER_STOP_REQUESTED")
              awaitCondition("owner remains alive while T result is held"):
                child.state().fields("status") == JsString("stopping")
              write(dir, "stop-pending.json", capture(child))
              child.events.exists(_.fields("kind") == JsString("OWNER_STOPPED")) shouldBe false
            else
              child.send("CANCEL")
              val pending = child.awaitEvent("CANCEL_RESULT")
              write(dir, "cancel-pending.json", pending)
              pending.fields("status") shouldBe JsString("TimedOut")
            // In either fault the engine must not have closed before RELEASE_T.
            child.events.exists(_.fields("kind") == JsString("ENGINE_CLOSED")) shouldBe false
            child.send("RELEASE_T")
            child.awaitEvent("T_RELEASED")

          // Searches start from the CUTPOINT index. If CUTPOINT sits at index 5, JOURNAL_CONFIRMED
          // must follow it and ACK_RETURNED follow that. Exactly one ENGINE_CLOSED must come after
          // the ack and before OWNER_STOPPED.
          if fault == "stop-T" then
            val stopped = child.awaitEvent("OWNER_STOPPED")
            write(dir, "owner-stopped.json", stopped)
            stopped.fields("liveRunners") shouldBe JsNumber(0)
            val events = child.events
            val confirmed = events.indexWhere(
              _.fields("kind") == JsString("JOURNAL_CONFIRMED"),
              at("CUTPOINT", events))
            val acked = events.indexWhere(
              _.fields("kind") == JsString("ACK_RETURNED"),
              confirmed)
            confirmed should be > at("CUTPOINT", events)
            acked should be > confirmed
            at("ENGINE_CLOSED", events) should be > acked
            at("ENGINE_CLOSED", events) should be < at("OWNER_STOPPED", events)
            events.count(_.fields("kind") == JsString("ENGINE_CLOSED")) shouldBe 1
            child.send("CRASH")
            child.exit() shouldBe 86
            // Reassigning child means the finally block kills the recover process; the previous
            // child has already exited.
            child = start("recover", "recovered.log")
            child.awaitEvent("PROCESS_READY")
            val oldId = baseline.fields("J").asJsObject.fields("executionId")
            // The replacement must report the baseline executionId and no ExecutionCompleted or
            // ExecutionFailed event. Its checkpoint sequence must also be beyond the baseline.
            awaitCondition("replacement recovers the same durable execution"):
              val state = child.state()
              state.fields("executionId") == oldId &&
              state.fields("journal").asInstanceOf[JsArray].elements.forall: e =>
                val kind = e.asJsObject.fields("eventType")
                kind != JsString("ExecutionCompleted") &&
                kind != JsString("ExecutionFailed")
              &&
              journalCheckpoint(state).fields("sequence").convertTo[Long] >
                journalCheckpoint(baseline.fields("J").asJsObject)
                  .fields("sequence").convertTo[Long]
            write(dir, "after-owner-restart.json", capture(child))
            withConnection(settings, schema): c =>
              // The emoji is a four-byte UTF-8 character, which the full-field comparison must
              // carry through unchanged.
              executeSql(
                c,
                "UPDATE source_rows SET note='after-owner-stop-🙂',revision=revision+1 WHERE id=1")
            awaitCondition("replacement full fields and durable D converge", 180.seconds):
              val state = child.state()
              comparison(settings, schema).fields("equal") == JsBoolean(true) &&
              offsetState(settings, schema, connector).elements.exists: r =>
                val value = r.asJsObject.fields("offset_val").convertTo[String].parseJson
                value == journalCheckpoint(state).fields("cursor").asJsObject.fields("offset")

          // All three faults converge here. The CANCEL_RESULT reply must say Released with zero
          // live runners. Exactly one ENGINE_CLOSED must appear in the current child's events,
          // which is the recover process under stop-T.
          child.send("AWAIT_RELEASE")
          val released = child.awaitEvent("CANCEL_RESULT")
          write(dir, "released.json", released)
          released.fields("status") shouldBe JsString("Released")
          released.fields("liveRunners") shouldBe JsNumber(0)
          child.events.count(_.fields("kind") == JsString("ENGINE_CLOSED")) shouldBe 1
          val end = capture(child)
          write(dir, "final.json", end)
          end.fields("comparison").asJsObject.fields("equal") shouldBe JsBoolean(true)
          // Only the fault modes pushed a change past the baseline, so only they require the
          // journal sequence to have advanced.
          if Set("cancel-T", "stop-T").contains(fault) then
            journalCheckpoint(end.fields("J").asJsObject).fields("sequence").convertTo[Long] should
              be > journalCheckpoint(baseline.fields("J").asJsObject).fields("sequence").convertTo[Long]
          // The outcome file holds constant true flags and is written only after every assertion
          // above has passed.
          write(dir, "outcome.json", JsObject(
            "physicalRelease" -> JsBoolean(true),
            "allFieldsEqual" -> JsBoolean(true),
            "schema" -> JsString(schema),
            "fault" -> JsString(fault),
            "events" -> JsArray(child.events)))
          println(s"CDC_SESSION_RELEASE_OBSERVED fault=$fault evidence=$dir")
        finally
          if bootstrap ne null then bootstrap.kill()
          if child ne null then child.kill()
