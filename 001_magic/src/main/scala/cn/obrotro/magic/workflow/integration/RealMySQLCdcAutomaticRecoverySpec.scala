/*
 * Runs one external integration test per scenario: a CDC recovery child process runs against a
 * real MySQL schema, and JSON evidence of each step is written to disk. Each test makes a fresh
 * schema and connector name from a random token and loads the ledger DDL. It then runs a bootstrap
 * child, crashes it, and starts a fresh-mode child that takes the scenario as its fault argument.
 * After arming that child and committing a workload, the test waits for the cut event and injects
 * the scenario's disturbance. It then expects either convergence under the same execution id or a
 * durable recovery_blocked status with a scenario-specific reason code.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport._
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json._

import java.nio.file._
import java.util.UUID
import scala.concurrent.duration._

class RealMySQLCdcAutomaticRecoverySpec extends AnyWordSpec with Matchers {
  /**
   * Each scenario name is paired with a sizes string, which is passed unchanged as the size
   * argument of the fresh-mode child. The scenario name itself becomes that child's fault
   * argument.
   */
  private val scenarios = Vector(
    "AUTO-A" -> "16:16", "AUTO-B" -> "16:1", "LATE_COMMIT" -> "16:1", "LATE_ROLLBACK" -> "16:1",
    "AUTO-D" -> "1:128", "AUTO-E" -> "16:1", "AUTO-F" -> "1:1", "R1" -> "16:1", "R2" -> "16:1", "R3" -> "16:1",
    "R4" -> "16:1", "R5" -> "16:1", "R6" -> "16:1", "R7-PK" -> "16:1", "R7-D" -> "16:1",
    "REJECT-J" -> "16:1", "REJECT-J-RETRY" -> "16:1"
  )

  "bounded automatic CDC recovery" should {
  // One test is registered per pair, so a new scenario also needs matching branches below wherever
  // the scenario name is compared.
  scenarios.foreach {
    case (scenario, sizes) => s"retain real evidence for $scenario" taggedAs ExternalIntegration in {
      // The test is cancelled rather than failed unless the variable is exactly "1"; any other
      // value skips it.
      if (!sys.env.get("RUN_MYSQL_CDC_RECOVERY_WINDOWS").contains("1")) cancel("external_blocked: isolated loopback MySQL required")
      val settings = Settings.environment()
      // Twelve hex characters of a random UUID keep the schema, connector and evidence directory
      // distinct per run, so runs never share tables or offsets.
      val token = UUID.randomUUID().toString.replace("-", "").take(12)
      val schema = s"pekko_test_cdc_window_$token"
      val connector = s"auto_$token"
      val dir = Paths.get("target", "cdc-automatic-recovery", s"$scenario-$token").toAbsolutePath
      Files.createDirectories(dir)
      initialize(settings, schema)
      withConnection(settings, schema) { c =>
        // The resource text is split on every ';' and each trimmed non-empty piece runs as its own
        // statement, so it must hold semicolons only as statement terminators.
        val in = getClass.getClassLoader.getResourceAsStream("db/mysql/pekko-sync-cdc-group-ledger-schema.sql")
        val sql =
          try scala.io.Source.fromInputStream(in).mkString
          finally in.close()
        sql.split(";").map(_.trim).filter(_.nonEmpty).foreach(executeSql(c, _))
      }
      // The server UUID is read once, passed to every child as its lineage argument and recorded
      // in environment.json.
      val lineage = withConnection(settings, schema)(query(_, "SELECT @@server_uuid AS uuid")).elements.head
        .asJsObject.fields("uuid").convertTo[String]
      write(dir, "environment.json", JsObject(
        "schema" -> JsString(schema),
        "connector" -> JsString(connector),
        "lineage" -> JsString(lineage),
        "scenario" -> JsString(scenario),
        "sizes" -> JsString(sizes),
        "mysql" -> withConnection(settings, schema)(
          query(_, "SELECT VERSION() AS version,@@binlog_format AS format,@@binlog_row_image AS row_image,@@gtid_mode AS gtid_mode"))
      ))
      // Runs the recovery process in its own JVM, using the class path of every URL class loader in the chain.
      def start(mode: String, size: String, fault: String, name: String): Child = {
        // Walks from this class's loader up through getParent until there is none, keeping only
        // URLClassLoader instances and only their file: URLs as paths.
        val loaders = Iterator.iterate(Option(getClass.getClassLoader))(_.flatMap(l => Option(l.getParent))).takeWhile(_.nonEmpty).flatten
          .collect { case loader: java.net.URLClassLoader => loader.getURLs.iterator }.flatten.filter(_.getProtocol == "file")
          .map(url => Paths.get(url.toURI).toString)
        // System class path entries follow the loader entries; empties are dropped and distinct
        // keeps the first occurrence, so loader order wins.
        val cp = (loaders ++ System.getProperty("java.class.path", "").split(java.io.File.pathSeparator).iterator)
          .filter(_.nonEmpty).toVector.distinct.mkString(java.io.File.pathSeparator)
        // Uses the current JVM's java binary with a 512 MB heap and UTC time zone. The main class
        // drops the trailing '$' of the Scala object's class name, and the positional arguments
        // are mode, schema, connector, size, fault and lineage.
        val builder = new ProcessBuilder(
          Paths.get(System.getProperty("java.home"), "bin", "java").toString, "-Xmx512m", "-Duser.timezone=UTC", "-cp", cp,
          RealMySQLCdcGroupRecoveryProcess.getClass.getName.stripSuffix("$"), mode, schema, connector, size, fault, lineage
        )
        builder.redirectError(dir.resolve(s"$name.stderr").toFile)
        // Connection settings reach the child through environment variables, so the password is
        // not part of its command line.
        builder.environment().put("CDC_WINDOW_MYSQL_HOST", settings.host)
        builder.environment().put("CDC_WINDOW_MYSQL_PORT", settings.port.toString)
        builder.environment().put("CDC_WINDOW_MYSQL_USER", settings.user)
        builder.environment().put("CDC_WINDOW_MYSQL_PASSWORD", settings.password)
        new Child(builder.start(), dir.resolve(s"$name.log"))
      }
      // Snapshot of one moment, under T, J, D, comparison and audit: ledger rows by group id, the
      // child's state, the connector's stored offsets, the comparison result and audit rows. Later
      // assertions compare these keys across snapshots.
      def capture(child: Child): JsObject = JsObject(
        "T" -> withConnection(settings, schema)(query(_, "SELECT * FROM pekko_sync_cdc_group_ledger ORDER BY group_id")),
        "J" -> child.state(),
        "D" -> offsetState(settings, schema, connector),
        "comparison" -> comparison(settings, schema),
        "audit" -> withConnection(settings, schema)(query(_, "SELECT * FROM target_audit ORDER BY audit_id"))
      )
      // True only when some journal entry has a non-null checkpoint and some stored offset row,
      // parsed as JSON, equals that checkpoint's cursor offset. Parsing makes the match ignore
      // whitespace and key order.
      def matches(j: JsObject): Boolean = {
        val checkpoint = j.fields("journal").asInstanceOf[JsArray].elements.exists(_.asJsObject.fields("checkpoint") != JsNull)
        checkpoint && offsetState(settings, schema, connector).elements.exists { row =>
          row.asJsObject.fields("offset_val").convertTo[String].parseJson == journalCheckpoint(j).fields("cursor").asJsObject.fields("offset")
        }
      }
      // Polls for up to 180 seconds, rereading the child state each time, until the comparison is
      // equal and the checkpoint offset is durably stored.
      def waitEqual(child: Child): Unit = awaitCondition("six-field equality and actual durable D", 180.seconds) {
        comparison(settings, schema).fields("equal") == JsBoolean(true) && matches(child.state())
      }
      // Children start as null so the finally block kills only those actually started.
      var boot: Child = null
      var original: Child = null
      var restarted: Child = null
      try {
        // The bootstrap child must converge on the snapshot and on one streamed update of row 64
        // before any fault is armed; after CRASH its exit code must be 86.
        boot = start("bootstrap", "16", "none", "bootstrap")
        boot.awaitEvent("PROCESS_READY")
        awaitCondition("initial snapshot", 180.seconds)(comparison(settings, schema).fields("equal") == JsBoolean(true))
        withConnection(settings, schema)(executeSql(_, "UPDATE source_rows SET label='trusted-streaming-baseline' WHERE id=64"))
        waitEqual(boot)
        write(dir, "trusted-baseline.json", evidence(settings, schema, connector, boot.state()))
        boot.send("CRASH"); boot.exit() shouldBe 86

        // Both PROCESS_READY and ENGINE_CONFIG are awaited before the next source update is
        // written.
        original = start("fresh", sizes, scenario, "original")
        original.awaitEvent("PROCESS_READY"); original.awaitEvent("ENGINE_CONFIG")
        withConnection(settings, schema)(executeSql(_, "UPDATE source_rows SET note='v2-baseline' WHERE id=64"))
        waitEqual(original)
        val baseline = capture(original)
        write(dir, "baseline.json", baseline)
        // Later assertions require this execution id to persist in both converged and blocked
        // outcomes.
        val execution = baseline.fields("J").asJsObject.fields("executionId")
        // Waiting for ARMED orders the arming before the workload commit.
        original.send("ARM"); original.awaitEvent("ARMED")
        val pkOnly = scenario == "AUTO-F"
        // AUTO-F runs only the key change of row 50 to 150. Every other scenario runs a full-table
        // update, four alternating updates of row 1 and the same key change.
        val workload = if (pkOnly) {
          Vector("UPDATE source_rows SET id=150,label='pk-window-\ud83d\ude42' WHERE id=50")
        } else {
          Vector(
            "UPDATE source_rows SET revision=1,label=CONCAT('window-',id),amount=amount+0.0100," +
              "note=IF(MOD(id,2)=0,NULL,'窗口-\ud83d\ude42'),updated_at='2026-10-19 12:34:56.123456'",
            "UPDATE source_rows SET label='repeat-a' WHERE id=1",
            "UPDATE source_rows SET label='repeat-b' WHERE id=1",
            "UPDATE source_rows SET label='repeat-a' WHERE id=1",
            "UPDATE source_rows SET label='repeat-b' WHERE id=1",
            "UPDATE source_rows SET id=150 WHERE id=50"
          )
        }
        // The script file is evidence only; the statements actually run through JDBC below.
        Files.writeString(dir.resolve("workload.sql"), workload.mkString("BEGIN;\n", ";\n", ";\nCOMMIT;\n"))
        withConnection(settings, schema) { c =>
          // Autocommit is off so every workload statement commits as a single source transaction.
          c.setAutoCommit(false); workload.foreach(executeSql(c, _)); c.commit()
        }
        // R4 and REJECT-J wait for their own hold events instead of CUTPOINT. The returned event
        // later supplies the batch rows and the connection id.
        val cut = original.awaitEvent(
          if (scenario == "R4") "J_REPLY_HELD"
          else if (scenario == "REJECT-J") "J_REJECTION_READY"
          else "CUTPOINT"
        )
        write(dir, "cut-event.json", cut)
        val atCut = capture(original)
        write(dir, "cutpoint.json", atCut)
        // Except in R4, nothing may have advanced at the cut: the journal checkpoint and stored
        // offsets must still equal the baseline.
        if (scenario != "R4") {
          journalCheckpoint(atCut.fields("J").asJsObject) shouldBe journalCheckpoint(baseline.fields("J").asJsObject)
          atCut.fields("D") shouldBe baseline.fields("D")
        }
        // R6 alters the evidence of the first group in the cut batch, R7-PK drops the ledger
        // primary key, and R7-D empties the offset table; each case is expected to block.
        if (scenario == "R6") withConnection(settings, schema) { c =>
          val id = cut.fields("batch").asJsObject.fields("rows").asInstanceOf[JsArray].elements.head
            .asJsObject.fields("groupId").convertTo[String]
          executeSql(c, s"UPDATE pekko_sync_cdc_group_ledger SET evidence='tampered-for-negative-test' WHERE group_id='$id'")
        }
        if (scenario == "R7-PK") withConnection(settings, schema)(executeSql(_, "ALTER TABLE pekko_sync_cdc_group_ledger DROP PRIMARY KEY"))
        if (scenario == "R7-D") withConnection(settings, schema) { c =>
          val tables = query(c, "SHOW TABLES").elements.map(_.asJsObject.fields.values.head.convertTo[String])
            .filter(_.startsWith("debezium_offset_storage_"))
          // Exactly one table with the offset storage prefix must exist, so the delete has a
          // single target.
          tables.size shouldBe 1
          executeSql(c, s"DELETE FROM `${tables.head}`")
        }

        // Each LATE_ scenario waits for the old reader to close and for a ledger transaction in
        // LOCK WAIT. It then has the child resolve the held transaction and checks that the old
        // connection's server transaction has ended.
        if (scenario.startsWith("LATE_")) {
          awaitCondition("old reader closed")(original.events.exists(_.fields("kind") == JsString("ENGINE_CLOSED")))
          awaitCondition("retry waits on actual old InnoDB transaction", 30.seconds) {
            withConnection(settings, schema)(query(_,
              "SELECT trx_id,trx_state,trx_mysql_thread_id,trx_query FROM information_schema.INNODB_TRX " +
                "WHERE trx_state='LOCK WAIT' AND trx_query LIKE '%pekko_sync_cdc_group_ledger%'")).elements.nonEmpty
          }
          // Records every InnoDB transaction on a thread connected to this schema as evidence of
          // the wait.
          write(dir, "old-transaction-lock-wait.json", JsObject("transactions" -> withConnection(settings, schema)(query(_,
            "SELECT trx_id,trx_state,trx_mysql_thread_id,trx_query FROM information_schema.INNODB_TRX " +
              s"WHERE trx_mysql_thread_id IN (SELECT ID FROM information_schema.PROCESSLIST WHERE DB='$schema')"))))
          original.send("RESOLVE_TX")
          original.awaitEvent(if (scenario == "LATE_COMMIT") "PROXY_LATE_COMMIT_OK" else "PROXY_LATE_ROLLBACK_DISCONNECTED")
          // The connection id from the cut event is matched against trx_mysql_thread_id.
          val oldId = cut.fields("connectionId").convertTo[Long]
          awaitCondition("old server transaction ended") {
            withConnection(settings, schema)(query(_, s"SELECT trx_id FROM information_schema.INNODB_TRX WHERE trx_mysql_thread_id=$oldId")).elements.isEmpty
          }
          write(dir, "old-transaction-ended.json", JsObject(
            "connectionId" -> JsNumber(oldId),
            "transactions" -> withConnection(settings, schema)(query(_, s"SELECT trx_id FROM information_schema.INNODB_TRX WHERE trx_mysql_thread_id=$oldId"))
          ))
        } else {
          scenario match {
            case "R4" => original.send("DROP_J")
            case "REJECT-J" => original.send("REJECT_J")
            case _ => original.send("DROP_RESPONSE")
          }
        }
        // REJECT-J-RETRY first lets exactly one attempt start, then sends REJECT_J at the second
        // rejection point.
        if (scenario == "REJECT-J-RETRY") {
          val probe = original.awaitEvent("J_REJECTION_READY")
          write(dir, "rejection-probe.json", probe)
          val before = capture(original)
          write(dir, "before-rejection.json", before)
          before.fields("J").asJsObject.fields("recovery").asJsObject.fields("attemptsStarted") shouldBe JsNumber(1)
          original.send("REJECT_J")
        }

        // live tracks the child expected to hold the final state and switches to the restarted
        // child after a crash and restart.
        var live = original
        if (scenario == "R1" || scenario == "R2") {
          // R1 crashes while a durable recovery waits with notBefore still in the future; R2
          // crashes once the attempt launch is held. The recover-mode child must finish in both
          // cases.
          if (scenario == "R1") {
            awaitCondition("durable waiting recovery") { val s = original.state(); s.fields("recovery") != JsNull && s.fields("recovery").asJsObject.fields("phase") == JsString("waiting") }
            val waiting = capture(original); write(dir, "before-restart.json", waiting)
            waiting.fields("J").asJsObject.fields("recovery").asJsObject.fields("notBefore").convertTo[Long] should be > System.currentTimeMillis
          } else {
            awaitCondition("persisted attempt launch held")(original.events.exists(_.fields("kind") == JsString("ATTEMPT_LAUNCH_HELD")))
            write(dir, "before-restart.json", capture(original))
          }
          original.send("CRASH"); original.exit() shouldBe 86
          restarted = start("recover", "1", "none", "restarted")
          restarted.awaitEvent("PROCESS_READY"); live = restarted
        }

        // These scenarios must reach recovery_blocked within 90 seconds; all others must converge.
        val negative = Set("R3", "R5", "R6", "R7-PK", "R7-D", "REJECT-J", "REJECT-J-RETRY").contains(scenario)
        if (negative) {
          awaitCondition("durable safe pause", 90.seconds)(live.state().fields("status") == JsString("recovery_blocked"))
          val blocked = capture(live); write(dir, "blocked.json", blocked)
          blocked.fields("J").asJsObject.fields("executionId") shouldBe execution
          val r = blocked.fields("J").asJsObject.fields("recovery").asJsObject
          // For example, R3 expects automatic_recovery_exhausted, while R6, R7-PK and both
          // REJECT-J scenarios fall through to protocol_conflict.
          val expected = scenario match {
            case "R3" => "automatic_recovery_exhausted"
            case "R5" => "local_release_unconfirmed"
            case "R7-D" => "unclassified_failure"
            case _ => "protocol_conflict"
          }
          r.fields("reasonCode") shouldBe JsString(expected)
          // Rejections must persist nothing: checkpoint and offsets equal the baseline. REJECT-J
          // has zero started attempts and one ENGINE_CONFIG; the retry variant has one attempt and
          // two ENGINE_CONFIG.
          if (scenario.startsWith("REJECT-J")) {
            r.fields("attemptsStarted") shouldBe JsNumber(if (scenario == "REJECT-J") 0 else 1)
            r.fields("failureCode") shouldBe JsString("protocol_conflict")
            original.events.exists(_.fields("kind") == JsString("J_UNEXPECTED_ACCEPTANCE")) shouldBe false
            original.events.exists(_.fields("kind") == JsString("J_EXPLICIT_REJECTION")) shouldBe true
            journalCheckpoint(blocked.fields("J").asJsObject) shouldBe journalCheckpoint(baseline.fields("J").asJsObject)
            blocked.fields("D") shouldBe baseline.fields("D")
            original.events.count(_.fields("kind") == JsString("ENGINE_CONFIG")) shouldBe (if (scenario == "REJECT-J") 1 else 2)
          }
          // The block must survive a crash: the recover-mode child must report recovery_blocked
          // and never emit READER_RESUME.
          if (scenario == "R3" || scenario.startsWith("REJECT-J")) {
            if (scenario == "R3") r.fields("attemptsStarted") shouldBe JsNumber(3)
            original.send("CRASH"); original.exit() shouldBe 86
            restarted = start("recover", "1", "none", "restarted")
            restarted.awaitEvent("PROCESS_READY"); live = restarted
            live.state().fields("status") shouldBe JsString("recovery_blocked")
            live.events.exists(_.fields("kind") == JsString("READER_RESUME")) shouldBe false
          }
          // R5 never reconfigures the engine. After the old reader closes, AWAIT_RELEASE must
          // report Released while the status stays recovery_blocked.
          if (scenario == "R5") {
            original.events.count(_.fields("kind") == JsString("ENGINE_CONFIG")) shouldBe 1
            original.send("RELEASE_CLOSE")
            awaitCondition("old reader closed")(original.events.exists(_.fields("kind") == JsString("ENGINE_CLOSED")))
            original.send("AWAIT_RELEASE")
            original.awaitEvent("CANCEL_RESULT").fields("status") shouldBe JsString("Released")
            original.state().fields("status") shouldBe JsString("recovery_blocked")
          }
          if (scenario.startsWith("R7")) original.events.count(_.fields("kind") == JsString("ENGINE_CONFIG")) shouldBe 1
        } else {
          waitEqual(live)
          val replay = capture(live); write(dir, "after-replay.json", replay)
          replay.fields("J").asJsObject.fields("executionId") shouldBe execution
          // The expected audit row count is 68 for the key-only workload and 136 otherwise.
          replay.fields("audit").asInstanceOf[JsArray].elements.size shouldBe (if (pkOnly) 68 else 136)
          // AUTO-D must show a replay batch from a reader above 1 that mixes groups already in the
          // ledger at the cut with groups that were not.
          if (scenario == "AUTO-D") {
            val committed = atCut.fields("T").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("group_id")).toSet
            val replayBatches = original.events.filter(e => e.fields("kind") == JsString("SOURCE_BATCH") && e.fields("reader").convertTo[Int] > 1)
            replayBatches.exists { e =>
              val ids = e.fields("batch").asJsObject.fields("rows").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("groupId"))
              ids.exists(committed) && ids.exists(id => !committed(id))
            } shouldBe true
          }
          // The raw callback carrying __debezium.newkey must be followed, in the same reader's
          // next callback, by one carrying __debezium.oldkey. Each get fails the test if the
          // callback is absent.
          if (scenario == "AUTO-F") {
            val raw = original.events.filter(_.fields("kind") == JsString("RAW_CALLBACK"))
            val d = raw.find(_.fields("records").compactPrint.contains("__debezium.newkey")).get
            val c = raw.find(e => e.fields("reader") == d.fields("reader") && e.fields("callback") == JsNumber(d.fields("callback").convertTo[Long] + 1)).get
            c.fields("records").compactPrint should include("__debezium.oldkey")
          }
          // R4 must reject stale progress and never accept it.
          if (scenario == "R4") {
            awaitCondition("stale progress rejected")(original.events.exists(_.fields("kind") == JsString("STALE_PROGRESS_REJECTED")))
            original.events.exists(_.fields("kind") == JsString("STALE_PROGRESS_ACCEPTED")) shouldBe false
          }
          // A follow-up update to the moved row 150 checks that streaming continues after recovery
          // under the same execution id.
          withConnection(settings, schema)(executeSql(_,
            "UPDATE source_rows SET revision=revision+1,note='automatic-followup-\ud83d\ude42' WHERE id=150"))
          waitEqual(live)
          live.state().fields("executionId") shouldBe execution
        }
        // The final snapshot and summary are written for both outcomes; fullFieldConvergence
        // copies the comparison's equal field.
        val result = capture(live); write(dir, "final.json", result)
        write(dir, "outcome.json", JsObject(
          "scenario" -> JsString(scenario),
          "injectionEstablished" -> JsBoolean(true),
          "automaticRecovery" -> JsString(if (negative) "SAFE_BLOCK" else "PASS"),
          "fullFieldConvergence" -> result.fields("comparison").asJsObject.fields("equal")
        ))
        println(s"CDC_AUTOMATIC_RECOVERY_OBSERVED scenario=$scenario evidence=$dir")
      } catch {
        // Any failure, including an assertion error, is recorded in harness-failure.json and
        // rethrown so the test still fails.
        case error: Throwable =>
          write(dir, "harness-failure.json", JsObject("error" -> JsString(error.toString))); throw error
      } finally Vector(boot, original, restarted).filter(_ != null).foreach(_.kill())
    }
  }
  }
}
