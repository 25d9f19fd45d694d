/*
 * Runs an external-integration test that, for each scenario with its original and recovered batch
 * sizes, drives a real MySQL schema through three child JVMs: bootstrap, a faulted original, and a
 * recovering one. It checks that the target ledger (T), the journal state the child reports (J)
 * and the durable offset rows (D) stay consistent. Each run makes a fresh schema and connector
 * name from a random suffix, loads the ledger DDL, and writes JSON evidence under
 * target/cdc-recovery-windows. The phases run in a fixed order: bootstrap reaches an equal
 * baseline and is crashed, then the original arms its fault and is crashed after the cut point,
 * and only then does recovery resume from the cut checkpoint.
 */
package cn.obrotro.magic.workflow.integration

import CdcJournalWindowSupport.*
import cn.obrotro.magic.tags.ExternalIntegration
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.*

import java.io.File
import java.net.URLClassLoader
import java.nio.file.{Files, Path}
import java.security.MessageDigest
import java.sql.{Connection, DriverManager}
import java.util.UUID
import java.util.TimeZone
import scala.concurrent.duration.*
import scala.io.Source

class RealMySQLCdcRecoveryWindowsSpec extends AnyWordSpec with Matchers:

  "the remaining real complete-group recovery windows" should:
    // Each tuple holds a scenario name, which is passed to the original child as its fault
    // argument, the batch size for that original child, and the batch size for the recovering
    // child; every tuple becomes its own test case.
    for (scenario, originalSize, recoveredSize) <- Vector(
        ("N0", 16, 16),
        ("J1", 16, 1),
        ("J2", 1, 128),
        ("C1", 16, 1),
        ("C0", 16, 1),
        ("K1", 1, 1),
        ("K2", 1, 128),
      )
    do
      s"retain independent T/J/D and all fields for $scenario" taggedAs ExternalIntegration in {
        // The case is cancelled, not failed, unless RUN_MYSQL_CDC_RECOVERY_WINDOWS is exactly "1";
        // an unset variable or any other value skips it.
        if !sys.env.get("RUN_MYSQL_CDC_RECOVERY_WINDOWS").contains("1") then
          cancel("external_blocked: isolated loopback MySQL required")
        val settings = Settings.environment()
        // Twelve hex characters of a dash-free random UUID give each run its own schema, connector
        // name and evidence directory, so repeated runs share no state.
        val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
        val schema = s"pekko_test_cdc_window_$suffix"
        val connector = s"groups_$suffix"
        val dir = Path.of("target", "cdc-recovery-windows", s"$scenario-$suffix").toAbsolutePath
        Files.createDirectories(dir)
        initialize(settings, schema)
        withConnection(settings, schema) { connection =>
          val input = getClass.getClassLoader.getResourceAsStream("db/mysql/pekko-sync-cdc-group-ledger-schema.sql")
          val sql = try Source.fromInputStream(input).mkString finally input.close()
          // The DDL resource is split on every semicolon, trimmed, and blank pieces are dropped,
          // so each statement runs on its own.
          sql.split(";").map(_.trim).filter(_.nonEmpty).foreach(executeSql(connection, _))
        }
        // The server UUID is read once, passed to every child as its lineage argument, and
        // recorded in environment.json.
        val lineage = withConnection(settings, schema)(query(_, "SELECT @@server_uuid AS uuid"))
          .elements.head.asJsObject.fields("uuid").convertTo[String]
        write(dir, "environment.json", JsObject(
          "schema" -> JsString(schema), "connector" -> JsString(connector), "lineage" -> JsString(lineage),
          "scenario" -> JsString(scenario), "originalBatchSize" -> JsNumber(originalSize),
          "recoveredBatchSize" -> JsNumber(recoveredSize), "timezone" -> JsString(TimeZone.getDefault.getID),
          "mysql" -> withConnection(settings, schema)(query(_,
            "SELECT VERSION() AS version, @@binlog_format AS format, @@binlog_row_image AS row_image, @@gtid_mode AS gtid_mode"))))

        // Launches the group recovery process in a separate JVM that shares this test's classpath.
        def start(mode: String, size: Int, fault: String, log: String): Child =
          // Walks the class loader chain from this class's loader through each parent until null,
          // turning the file-protocol URLs of every URLClassLoader into filesystem paths.
          val loaders = Iterator.iterate(Option(getClass.getClassLoader))(_.flatMap(l => Option(l.getParent)))
            .takeWhile(_.nonEmpty).flatten
            .collect { case loader: URLClassLoader => loader.getURLs.iterator }
            .flatten
            .filter(_.getProtocol == "file")
            .map(u => Path.of(u.toURI).toString)
          // Those paths come first, then the java.class.path entries; empty entries are dropped
          // and duplicates removed keeping the first occurrence, so the child loads the same
          // classes as this test.
          val cp = (loaders ++ System.getProperty("java.class.path", "").split(File.pathSeparator).iterator)
            .filter(_.nonEmpty).toVector.distinct.mkString(File.pathSeparator)
          // The main class name is the companion object's runtime name with the trailing $
          // stripped. Arguments follow in the order mode, schema, connector, batch size, fault,
          // lineage, and the child runs with a 512 MB heap and UTC as its default time zone.
          val builder = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString, "-Xmx512m", "-Duser.timezone=UTC", "-cp", cp,
            RealMySQLCdcGroupRecoveryProcess.getClass.getName.stripSuffix("$"), mode, schema, connector, size.toString,
            fault, lineage)
          // Standard error goes to a .stderr file beside the log path, and the MySQL settings
          // reach the child through environment variables.
          builder.redirectError(dir.resolve(log + ".stderr").toFile)
          builder.environment().put("CDC_WINDOW_MYSQL_HOST", settings.host)
          builder.environment().put("CDC_WINDOW_MYSQL_PORT", settings.port.toString)
          builder.environment().put("CDC_WINDOW_MYSQL_USER", settings.user)
          builder.environment().put("CDC_WINDOW_MYSQL_PASSWORD", settings.password)
          new Child(builder.start(), dir.resolve(log))

        // True when a durable offset row equals the offset of the journal's checkpoint cursor.
        def offsetMatches(j: JsObject): Boolean =
          // Compares parsed JSON values, so key order and whitespace in the stored offset string
          // do not matter; any one matching row is enough.
          offsetState(settings, schema, connector).elements.exists(r =>
            r.asJsObject.fields("offset_val").convertTo[String].parseJson ==
              journalCheckpoint(j).fields("cursor").asJsObject.fields("offset"))

        // Snapshots T as all ledger rows ordered by group_id, J as the child's reported state, D
        // as the stored offsets, plus the comparison result and audit rows ordered by audit_id;
        // later assertions compare these snapshots across phases.
        def groupEvidence(child: Child): JsObject = JsObject(
          "T" -> withConnection(settings, schema)(query(_, "SELECT * FROM pekko_sync_cdc_group_ledger ORDER BY group_id")),
          "J" -> child.state(),
          "D" -> offsetState(settings, schema, connector),
          "comparison" -> comparison(settings, schema),
          "audit" -> withConnection(settings, schema)(query(_, "SELECT * FROM target_audit ORDER BY audit_id")))

        // Declared as nullable vars outside the try so the finally block can kill whichever
        // children started before a failure and release the lock connection.
        var bootstrap: Child = null
        var original: Child = null
        var recovered: Child = null
        var offsetBlocker: Connection = null
        try
          bootstrap = start("bootstrap", 16, "none", "bootstrap.log")
          bootstrap.awaitEvent("PROCESS_READY")
          // Waits up to 180 seconds for the comparison to report equal before any source row is
          // changed.
          awaitCondition("trusted initial target equality", timeout = 180.seconds) {
            comparison(settings, schema).fields("equal") == JsBoolean(true)
          }
          // This single-row update produces a change after the initial load, so the next wait can
          // require an offset whose snapshot flag is off.
          withConnection(settings, schema)(executeSql(_, "UPDATE source_rows SET label='trusted-streaming-baseline' WHERE id=64"))
          awaitCondition("bootstrap ACK and durable streaming D") {
            comparison(settings, schema).fields("equal") == JsBoolean(true) &&
              offsetMatches(bootstrap.state()) &&
              journalCheckpoint(bootstrap.state()).fields("cursor").asJsObject.fields("offset").asJsObject.fields
                .get("snapshot").forall(value => value == JsBoolean(false) || value == JsString("false"))
          }
          write(dir, "trusted-baseline.json", evidence(settings, schema, connector, bootstrap.state()))
          // The bootstrap child is crashed on command and must exit with status 86 before the
          // original child starts.
          bootstrap.send("CRASH")
          bootstrap.exit() shouldBe 86

          original = start("fresh", originalSize, scenario, "original.log")
          original.awaitEvent("PROCESS_READY")
          original.awaitEvent("ENGINE_CONFIG")
          // A second update to row 64 gives the original child its own change; the wait then needs
          // a journal entry with a non-null checkpoint, an equal comparison and a matching D.
          withConnection(settings, schema)(executeSql(_, "UPDATE source_rows SET note='v2-baseline' WHERE id=64"))
          awaitCondition("v2 baseline T/J/D agree") {
            val snapshot = original.state()
            snapshot.fields("journal").asInstanceOf[JsArray].elements.exists(_.asJsObject.fields("checkpoint") != JsNull) &&
              comparison(settings, schema).fields("equal") == JsBoolean(true) &&
              offsetMatches(snapshot)
          }
          val baseline = groupEvidence(original)
          write(dir, "baseline.json", baseline)
          val jBefore = journalCheckpoint(baseline.fields("J").asJsObject)
          // Scenarios whose names start with K run only the primary-key workload and expect the
          // smaller audit counts below.
          val pkOnly = scenario.startsWith("K")

          // For J2 and K2 a separate connection holds FOR UPDATE locks on the offset rows in an
          // open transaction, so the child's offset writes wait until this connection rolls back.
          if Set("J2", "K2").contains(scenario) then
            offsetBlocker = DriverManager.getConnection(settings.url(schema), settings.user, settings.password)
            offsetBlocker.setAutoCommit(false)
            // The offset table name ends with the first 32 hex characters of the connector name's
            // SHA-256: 32 digest bytes give 64 lowercase hex digits, and half are kept. The & 0xff
            // maps negative bytes to 0 to 255 before formatting.
            val digest = MessageDigest.getInstance("SHA-256").digest(connector.getBytes("UTF-8"))
              .map(byte => f"${byte & 0xff}%02x").mkString.take(32)
            query(offsetBlocker, s"SELECT offset_key,offset_val FROM debezium_offset_storage_$digest FOR UPDATE")
              .elements.nonEmpty shouldBe true
            write(dir, "offset-blocker.json", JsObject("connection" -> query(offsetBlocker, "SELECT CONNECTION_ID() AS id"), "lockedOffset" -> baseline.fields("D")))
          // ARM is sent only after the baseline is written, and the test waits for ARMED so the
          // fault is in place before the workload commits.
          original.send("ARM")
          original.awaitEvent("ARMED")
          // Both workloads end by changing primary key 50 to 150; the full workload first updates
          // every row and then alternates label changes on row 1 four times.
          val workload =
            if pkOnly then Vector("UPDATE source_rows SET id=150,label='pk-window-\uD83D\uDE42' WHERE id=50")
            else Vector(
              "UPDATE source_rows SET revision=1,label=CONCAT('window-',id),amount=amount+0.0100,note=IF(MOD(id,2)=0,NULL,'窗口-\uD83D\uDE42'),updated_at='2026-10-19 12:34:56.123456'",
              "UPDATE source_rows SET label='repeat-a' WHERE id=1", "UPDATE source_rows SET label='repeat-b' WHERE id=1",
              "UPDATE source_rows SET label='repeat-a' WHERE id=1", "UPDATE source_rows SET label='repeat-b' WHERE id=1",
              "UPDATE source_rows SET id=150 WHERE id=50")
          // workload.sql records the statements wrapped in BEGIN and COMMIT as evidence; the
          // statements themselves run in the block below.
          Files.writeString(dir.resolve("workload.sql"), workload.mkString("BEGIN;\n", ";\n", ";\nCOMMIT;\n"))
          withConnection(settings, schema) { connection =>
            // Autocommit is off so every workload statement commits in one source transaction.
            connection.setAutoCommit(false)
            workload.foreach(executeSql(connection, _))
            connection.commit()
          }
          // N0 has no fault, so its cut is a NO_FAULT_CONTROL record made after full convergence;
          // every other scenario waits for the child's CUTPOINT event.
          val cut =
            if scenario == "N0" then
              awaitCondition("normal workload converges", timeout = 180.seconds)(comparison(settings, schema).fields("equal") == JsBoolean(true) && offsetMatches(original.state()))
              JsObject("kind" -> JsString("NO_FAULT_CONTROL"))
            else original.awaitEvent("CUTPOINT")
          write(dir, "cut-event.json", cut)
          if scenario == "C0" then
            // For C0 the cut event carries a MySQL connection id, and the test waits until InnoDB
            // lists no transaction for that thread before taking the cut snapshot.
            val id = cut.fields("connectionId").convertTo[Long]
            awaitCondition("unforwarded COMMIT transaction has rolled back") {
              withConnection(settings, schema)(query(_,
                s"SELECT trx_id FROM information_schema.innodb_trx WHERE trx_mysql_thread_id=$id")).elements.isEmpty
            }
          val atCut = groupEvidence(original)
          write(dir, "cutpoint.json", atCut)
          if Set("J2", "K2").contains(scenario) then
            // Finds other connections in this schema whose current statement names the offset
            // table, joined to their transaction state; at least one must be in LOCK WAIT behind
            // the blocker.
            val waits = withConnection(settings, schema)(query(_,
              "SELECT p.ID,p.STATE,p.INFO,t.trx_id,t.trx_state FROM information_schema.PROCESSLIST p " +
                "JOIN information_schema.INNODB_TRX t ON t.trx_mysql_thread_id=p.ID " +
                s"WHERE p.DB='$schema' AND p.ID <> CONNECTION_ID() AND p.INFO LIKE '%debezium_offset_storage%'"))
            write(dir, "offset-write-waits.json", JsObject("waitingTransactions" -> waits))
            waits.elements.exists(_.asJsObject.fields("trx_state") == JsString("LOCK WAIT")) shouldBe true
          val jAtCut = journalCheckpoint(atCut.fields("J").asJsObject)
          val oldRaw = original.events.filter(_.fields("kind") == JsString("RAW_ACK_RETURNED"))
          val cutAudit = atCut.fields("audit").asInstanceOf[JsArray].elements
          val baseAudit = baseline.fields("audit").asInstanceOf[JsArray].elements
          // C0 and C1 must leave the journal checkpoint unchanged at the cut, while J1, J2, K1 and
          // K2 need a strictly higher checkpoint sequence than the baseline.
          if Set("C0", "C1").contains(scenario) then jAtCut shouldBe jBefore
          if Set("J1", "J2", "K1", "K2").contains(scenario) then jAtCut.fields("sequence").convertTo[Long] should be > jBefore.fields("sequence").convertTo[Long]
          // C0 also leaves T and the audit rows unchanged; every other scenario must have added
          // ledger rows by the cut.
          if scenario == "C0" then
            atCut.fields("T") shouldBe baseline.fields("T")
            cutAudit shouldBe baseAudit
          else atCut.fields("T").asInstanceOf[JsArray].elements.size should be > baseline.fields("T").asInstanceOf[JsArray].elements.size
          // D must still equal the baseline except for N0, which has converged, and K1, whose
          // offset must have moved and match the cut checkpoint.
          if scenario != "N0" && scenario != "K1" then atCut.fields("D") shouldBe baseline.fields("D")
          if scenario == "K1" then
            atCut.fields("D") should not be baseline.fields("D")
            offsetMatches(atCut.fields("J").asJsObject) shouldBe true
          if Set("K1", "K2").contains(scenario) then
            val raw = original.events.filter(_.fields("kind") == JsString("RAW_CALLBACK"))
            // The callback whose records mention __debezium.newkey must be followed by the next
            // callback number holding exactly one record. The first must have returned its raw ack
            // and the next must never have begun one: deletion callback 7 means callback 8 holds
            // one record and has no RAW_ACK_BEGIN.
            val deletion = raw.find(_.fields("records").asInstanceOf[JsArray].elements.exists(_.compactPrint.contains("__debezium.newkey"))).get
            val a = deletion.fields("callback")
            val b = JsNumber(a.convertTo[Long] + 1L)
            raw.find(_.fields("callback") == b).get.fields("records").asInstanceOf[JsArray].elements.size shouldBe 1
            oldRaw.exists(_.fields("callback") == a) shouldBe true
            original.events.exists(e => e.fields("kind") == JsString("RAW_ACK_BEGIN") && e.fields("callback") == b) shouldBe false
            cutAudit.size shouldBe 68
          // For J1 the batch named in the cut event must never have reported ACK_RETURNED.
          if scenario == "J1" then
            original.events.filter(_.fields("kind") == JsString("ACK_RETURNED"))
              .exists(_.fields("batchId") == cut.fields("batch").asJsObject.fields("batchId")) shouldBe false

          original.send("CRASH")
          original.exit() shouldBe 86
          // Before the lock is released, waits until no connection's statement names the offset
          // table, excluding this PROCESSLIST query itself, so no write left by the crashed child
          // can complete on rollback.
          if offsetBlocker != null then
            awaitCondition("old offset writer connections disappear") {
              withConnection(settings, schema)(query(_,
                s"SELECT ID FROM information_schema.PROCESSLIST WHERE DB='$schema' AND INFO LIKE '%debezium_offset_storage%' AND INFO NOT LIKE '%PROCESSLIST%'")).elements.isEmpty
            }
            offsetBlocker.rollback()
            offsetBlocker.close()
            offsetBlocker = null
          // D after the crash must equal the cut snapshot, so the crash stored no further offset.
          offsetState(settings, schema, connector) shouldBe atCut.fields("D")
          tailMutations(settings, schema)
          recovered = start("recover", recoveredSize, "none", "recovered.log")
          recovered.awaitEvent("PROCESS_READY")
          // The recovering child must resume from exactly the cut checkpoint, and its first source
          // batch must carry the next sequence number.
          recovered.awaitEvent("READER_RESUME").fields("checkpoint") shouldBe jAtCut
          val firstReplay = recovered.awaitEvent("SOURCE_BATCH").fields("batch")
          firstReplay.asJsObject.fields("sequence").convertTo[Long] shouldBe jAtCut.fields("sequence").convertTo[Long] + 1L
          awaitCondition("all fields and durable D converge", timeout = 180.seconds) {
            comparison(settings, schema).fields("equal") == JsBoolean(true) &&
              offsetMatches(recovered.state())
          }
          val afterReplay = groupEvidence(recovered)
          write(dir, "after-replay.json", afterReplay)
          val audit = afterReplay.fields("audit").asInstanceOf[JsArray].elements
          // Audit rows present at the cut must stay an unchanged prefix, and the total is fixed
          // per workload.
          audit.take(cutAudit.size) shouldBe cutAudit
          audit.size shouldBe (if pkOnly then 71 else 139)
          if Set("K1", "K2").contains(scenario) then
            // In K scenarios the replay must add no audit row for row id 150.
            val added = audit.drop(cutAudit.size)
            added.exists(_.asJsObject.fields("row_id") == JsString("150")) shouldBe false
          // A follow-up update to row 150 checks that the recovered child keeps streaming new
          // changes; the audit count rises by exactly one.
          withConnection(settings, schema)(executeSql(_, "UPDATE source_rows SET revision=revision+1,note='recovery-followup-\uD83D\uDE42' WHERE id=150"))
          awaitCondition("fresh data after recovery") {
            comparison(settings, schema).fields("equal") == JsBoolean(true) && offsetMatches(recovered.state())
          }
          val result = groupEvidence(recovered)
          result.fields("comparison").asJsObject.fields("sourceCount") shouldBe JsNumber(64)
          result.fields("audit").asInstanceOf[JsArray].elements.size shouldBe (if pkOnly then 72 else 140)
          write(dir, "final.json", result)
          write(dir, "outcome.json", JsObject(
            "scenario" -> JsString(scenario), "injectionEstablished" -> JsBoolean(scenario != "N0"),
            "automaticRecovery" -> JsString("PASS"), "fullFieldConvergence" -> JsBoolean(true)))
          write(dir, "replay.json", JsObject(
            "firstReplayBatch" -> firstReplay, "checkpointBefore" -> jBefore,
            "checkpointAtCut" -> jAtCut, "originalPid" -> JsNumber(original.pid),
            "recoveredPid" -> JsNumber(recovered.pid)))
          println(s"CDC_RECOVERY_WINDOW_OBSERVED scenario=$scenario evidence=$dir")
        catch
          // Any failure, assertion failures included, writes its text to harness-failure.json and
          // is rethrown unchanged, so the test still fails.
          case error: Throwable =>
            write(dir, "harness-failure.json", JsObject("error" -> JsString(error.toString)))
            throw error
        finally
          // Runs on success and failure alike: every started child is killed, and any lock
          // connection still held is rolled back and closed.
          Vector(bootstrap, original, recovered).filter(_ != null).foreach(_.kill())
          if offsetBlocker != null then
            offsetBlocker.rollback()
            offsetBlocker.close()
      }
