/*
 * Runs external integration tests of the CDC complete-group recovery protocol against a disposable
 * MySQL server, and cancels them unless RUN_MYSQL_CDC_GROUP_RECOVERY is 1. The first test builds a
 * source and sink node pair over a fresh schema, switches the target table to MyISAM, and expects
 * the sink's boundary check to fail with a message mentioning InnoDB. Three parameterised
 * scenarios drive separate JVMs through three phases: a bootstrap run, a run that crashes after
 * the ledger (T) commit but before the journal (J) and offset (D) advance, and a recovery run with
 * a different batch size. Each phase writes JSON evidence under target/cdc-group-recovery, and the
 * tests assert that replaying the cut group adds no audit rows for its members.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.sink.MySQLCdcApplySinkNode
import cn.obrotro.magic.connectors.mysql.source.MySQLCdcSourceNode
import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.{ Child, _ }
import cn.obrotro.magic.workflow.model.WorkflowDSL.{ Node, Position }
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json._

import java.io.File
import java.net.URLClassLoader
import java.nio.file.{ Files, Path }
import java.util.{ TimeZone, UUID }
import scala.concurrent.duration._

/**
 * Both kinds of test create their own schema per run, so runs never share tables, connectors or
 * evidence directories.
 */
class RealMySQLCdcGroupRecoverySpec extends AnyWordSpec with Matchers {

  "the production complete-group recovery protocol" should {
    "reject nontransactional target storage before applying group data" taggedAs ExternalIntegration in {
      // Only the exact value 1 enables the test; an unset or different value cancels it rather
      // than failing it.
      if (!sys.env.get("RUN_MYSQL_CDC_GROUP_RECOVERY").contains("1")) {
        cancel("external_blocked: disposable MySQL required")
      }
      val settings = Settings.environment()
      /**
       * Keeps the first 12 characters of a dashless UUID, so each run gets unique names; for
       * example a UUID starting a1b2c3d4-e5f6-7890 yields a1b2c3d4e5f6.
       */
      val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
      val schema = s"pekko_test_cdc_window_$suffix"
      initialize(settings, schema)
      val lineage =
        // The server UUID becomes the groupProtocol sourceLineage; head requires the query to
        // return at least one row.
        withConnection(settings, schema)(query(_, "SELECT @@server_uuid AS uuid")).elements.head.asJsObject
          .fields("uuid")
          .convertTo[String]
      withConnection(settings, schema) { connection =>
        executeSql(
          connection,
          "CREATE TABLE pekko_sync_cdc_group_ledger(group_id VARCHAR(64) PRIMARY KEY,evidence LONGTEXT,committed_at TIMESTAMP) ENGINE=InnoDB"
        )
        // The ledger is created as InnoDB while the target table becomes MyISAM, which is the
        // storage mix the sink's validation is expected to reject.
        executeSql(connection, "ALTER TABLE target_rows ENGINE=MyISAM")
      }
      /**
       * The config names the environment variable that holds the password, so the node JSON itself
       * carries no password.
       */
      val connectionFields = Map[String, JsValue](
        "host" -> JsString(settings.host),
        "port" -> JsNumber(settings.port),
        "database" -> JsString(schema),
        "username" -> JsString(settings.user),
        "passwordEnv" -> JsString("CDC_WINDOW_MYSQL_PASSWORD")
      )
      val source = Node(
        "source",
        "source",
        "mysql.cdc",
        "source",
        Position(0, 0),
        JsObject(
          connectionFields ++ Map[String, JsValue](
            "table" -> JsString("source_rows"),
            "connectorId" -> JsString(s"groups_$suffix"),
            "serverId" -> JsNumber(54321),
            "maxBatchSize" -> JsNumber(16),
            "pollIntervalMillis" -> JsNumber(1000),
            "groupProtocol" -> JsObject(
              "replicationId" -> JsString(s"groups_$suffix"),
              "generation" -> JsString("g1"),
              "sourceLineage" -> JsString(lineage),
              "initializedTarget" -> JsBoolean(true)
            )
          )
        )
      )
      /**
       * The copy replaces config wholesale, so the sink has no groupProtocol, serverId or batch
       * settings; only the connection fields and its own table remain.
       */
      val sink = source.copy(
        id = "sink",
        role = "sink",
        nodeType = "mysql.cdc.apply",
        config = JsObject(connectionFields + ("table" -> JsString("target_rows")))
      )
      implicit val ec: scala.concurrent.ExecutionContext = scala.concurrent.ExecutionContext.global
      val boundary =
        scala.concurrent.Await
          .result(new MySQLCdcSourceNode().discoverBoundary(source, None, _ => ()), 10.seconds)
      /**
       * Await.result rethrows the failed future's exception, and intercept passes only if that
       * exception is an IllegalStateException.
       */
      val failure = intercept[IllegalStateException] {
        scala.concurrent.Await
          .result(new MySQLCdcApplySinkNode().validateSourceBoundary(sink, boundary, _ => ()), 10.seconds)
      }
      failure.getMessage should include("InnoDB")
    }
    // Each tuple is the scenario name, the batch size for the crashing run and the batch size for
    // the recovery run: split-gap goes from 16 to 1, merge-gap from 1 to 128, and pk-gap keeps 1.
    for (
      (scenario, originalSize, recoveredSize) <- Vector(
        ("split-gap", 16, 1),
        ("merge-gap", 1, 128),
        ("pk-gap", 1, 1)
      )
    ) {
      s"reconcile every field without replay side effects for $scenario" taggedAs ExternalIntegration in {
        if (!sys.env.get("RUN_MYSQL_CDC_GROUP_RECOVERY").contains("1")) {
          cancel("external_blocked: set RUN_MYSQL_CDC_GROUP_RECOVERY=1 against disposable loopback MySQL")
        }
        val settings = Settings.environment()
        val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
        val schema = s"pekko_test_cdc_window_$suffix"
        val connector = s"groups_$suffix"
        // The directory is made absolute so that the stderr redirects set up in start resolve to
        // the same place for the child processes.
        val dir = Path.of("target", "cdc-group-recovery", s"$scenario-$suffix").toAbsolutePath
        Files.createDirectories(dir)
        initialize(settings, schema)
        withConnection(settings, schema) { connection =>
          val sql = {
            val input =
              getClass.getClassLoader.getResourceAsStream("db/mysql/pekko-sync-cdc-group-ledger-schema.sql")
            try scala.io.Source.fromInputStream(input).mkString
            finally input.close()
          }
          // Statements are split on every semicolon, so the script must not contain a semicolon
          // inside a statement or literal; empty fragments, such as the one after the final
          // semicolon, are dropped.
          sql.split(";").map(_.trim).filter(_.nonEmpty).foreach(executeSql(connection, _))
        }
        val lineage = withConnection(settings, schema)(query(_, "SELECT @@server_uuid AS uuid")).elements.head.asJsObject
          .fields("uuid")
          .convertTo[String]
        // Records the schema, scenario, batch sizes, JVM timezone and the server's binlog and GTID
        // settings alongside the rest of the evidence.
        write(
          dir,
          "environment.json",
          JsObject(
            "schema" -> JsString(schema),
            "connector" -> JsString(connector),
            "lineage" -> JsString(lineage),
            "scenario" -> JsString(scenario),
            "originalBatchSize" -> JsNumber(originalSize),
            "recoveredBatchSize" -> JsNumber(recoveredSize),
            "timezone" -> JsString(TimeZone.getDefault.getID),
            "mysql" -> withConnection(settings, schema)(
              query(
                _,
                "SELECT VERSION() AS version, @@binlog_format AS format, @@binlog_row_image AS row_image, @@gtid_mode AS gtid_mode"
              )
            )
          )
        )

        // Launches the recovery process in a separate JVM sharing this test's class path.
        def start(mode: String, size: Int, fault: String, log: String): Child = {
          // Walks the class loader chain from this class up to the root and collects the file URLs
          // of every URLClassLoader in it, because java.class.path alone may not list everything
          // the test runner loaded.
          val loaders = Iterator
            .iterate(Option(getClass.getClassLoader))(_.flatMap(loader => Option(loader.getParent)))
            .takeWhile(_.nonEmpty)
            .flatten
            .collect { case loader: URLClassLoader => loader.getURLs.iterator }
            .flatten
            .filter(_.getProtocol == "file")
            .map(url => Path.of(url.toURI).toString)
          // Loader entries come first, then java.class.path; empty entries are dropped and
          // duplicates are removed while keeping first-seen order.
          val classPath =
            (loaders ++ System.getProperty("java.class.path", "").split(File.pathSeparator).iterator)
              .filter(_.nonEmpty)
              .toVector
              .distinct
              .mkString(File.pathSeparator)
          // The object's runtime class name ends in $, so stripping it yields the class that java
          // can launch; the child takes its arguments positionally as mode, schema, connector,
          // batch size, fault and lineage.
          val builder = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString,
            "-Xmx512m",
            "-Duser.timezone=UTC",
            "-cp",
            classPath,
            RealMySQLCdcGroupRecoveryProcess.getClass.getName.stripSuffix("$"),
            mode,
            schema,
            connector,
            size.toString,
            fault,
            lineage
          )
          builder.redirectError(dir.resolve(s"$log.stderr").toFile)
          builder.environment().put("CDC_WINDOW_MYSQL_HOST", settings.host)
          builder.environment().put("CDC_WINDOW_MYSQL_PORT", settings.port.toString)
          builder.environment().put("CDC_WINDOW_MYSQL_USER", settings.user)
          // The password reaches the child only through the environment variable named by
          // passwordEnv in the node config.
          builder.environment().put("CDC_WINDOW_MYSQL_PASSWORD", settings.password)
          new Child(builder.start(), dir.resolve(log))
        }

        // Returns true when any committed offset row's offset_val, parsed as JSON, equals the
        // journal checkpoint's cursor.offset; that is, D has caught up with J.
        def offsetMatches(journal: JsObject): Boolean = {
          val committed = offsetState(settings, schema, connector)
          committed.elements.exists { row =>
            val value = row.asJsObject.fields("offset_val").convertTo[String].parseJson
            val checkpoint = journalCheckpoint(journal)
            val expected = checkpoint.fields("cursor").asJsObject.fields("offset")
            value == expected
          }
        }

        // Captures one consistent-looking snapshot of T, J, D, the source/target comparison and
        // the audit rows; audit_id ordering is what makes the later prefix check meaningful.
        def groupEvidence(child: Child): JsObject = JsObject(
          "T" -> withConnection(settings, schema)(
            connection => query(connection, "SELECT * FROM pekko_sync_cdc_group_ledger ORDER BY group_id")
          ),
          "J" -> child.state(),
          "D" -> offsetState(settings, schema, connector),
          "comparison" -> comparison(settings, schema),
          "audit" -> withConnection(settings, schema)(
            connection => query(connection, "SELECT * FROM target_audit ORDER BY audit_id")
          )
        )

        // These start as null so the finally block kills only the children that were actually
        // launched.
        var bootstrap: Child = null
        var original: Child = null
        var recovered: Child = null
        try {
          bootstrap = start("bootstrap", 16, "none", "bootstrap.log")
          bootstrap.awaitEvent("PROCESS_READY")
          awaitCondition("trusted initial target equality", 180.seconds) {
            comparison(settings, schema).fields("equal") == JsBoolean(true)
          }
          withConnection(settings, schema)(
            executeSql(_, "UPDATE source_rows SET label='trusted-streaming-baseline' WHERE id=64")
          )
          // Besides equality and a matching D, the checkpoint offset must have left snapshot mode:
          // a missing snapshot field, false or the string false are all accepted.
          awaitCondition("bootstrap ACK and durable streaming D") {
            comparison(settings, schema).fields("equal") == JsBoolean(true) &&
            offsetMatches(bootstrap.state()) && journalCheckpoint(bootstrap.state()).fields(
              "cursor"
            ).asJsObject.fields("offset").asJsObject.fields.get("snapshot")
              .forall(v => v == JsBoolean(false) || v == JsString("false"))
          }
          write(
            dir,
            "trusted-baseline.json",
            evidence(settings, schema, connector, bootstrap.state())
          )
          // Every CRASH command in this test is expected to end the child with exit status 86.
          bootstrap.send("CRASH")
          bootstrap.exit() shouldBe 86

          original = start("fresh", originalSize, "after-T", "original.log")
          original.awaitEvent("PROCESS_READY")
          original.awaitEvent("ENGINE_CONFIG")
          withConnection(settings, schema)(
            executeSql(_, "UPDATE source_rows SET note='v2-baseline' WHERE id=64")
          )
          // Waits until at least one journal entry carries a non-null checkpoint, so jBefore below
          // is a real streaming checkpoint.
          awaitCondition("v2 baseline T/J/D agree") {
            val state = original.state()
            state.fields("journal").asInstanceOf[JsArray].elements.exists(item => item.asJsObject.fields("checkpoint") != JsNull) &&
            comparison(settings, schema).fields("equal") == JsBoolean(true) &&
            offsetMatches(state)
          }
          val baseline = groupEvidence(original)
          write(dir, "baseline.json", baseline)
          val jBefore = journalCheckpoint(baseline.fields("J").asJsObject)

          // The test waits for the ARMED reply before running the workload, so the after-T fault
          // applies to the group that carries these changes.
          original.send("ARM")
          original.awaitEvent("ARMED")
          // pk-gap runs a single primary-key move of row 50 to 150; the other scenarios update
          // every row, flip row 1's label four times and then move row 50 to 150.
          val workload =
            if (scenario == "pk-gap")
              Vector(
                "UPDATE source_rows SET id=150,label='pk-window-🙂' WHERE id=50"
              )
            else
              Vector(
                "UPDATE source_rows SET revision=1,label=CONCAT('window-',id),amount=amount+0.0100,note=IF(MOD(id,2)=0,NULL,'窗口-🙂'),updated_at='2026-10-19 12:34:56.123456'",
                "UPDATE source_rows SET label='repeat-a' WHERE id=1",
                "UPDATE source_rows SET label='repeat-b' WHERE id=1",
                "UPDATE source_rows SET label='repeat-a' WHERE id=1",
                "UPDATE source_rows SET label='repeat-b' WHERE id=1",
                "UPDATE source_rows SET id=150 WHERE id=50"
              )
          // The file mirrors the transaction; for example the statements A and B are written as
          // BEGIN;\nA;\nB;\nCOMMIT;\n.
          Files.writeString(dir.resolve("workload.sql"), workload.mkString("BEGIN;\n", ";\n", ";\nCOMMIT;\n"))
          withConnection(settings, schema) { connection =>
            // Autocommit is off, so all workload statements commit as one transaction.
            connection.setAutoCommit(false)
            workload.foreach(executeSql(connection, _))
            connection.commit()
          }
          val cut = original.awaitEvent("CUTPOINT").fields("batch").asJsObject
          val atCut = groupEvidence(original)
          write(dir, "T-committed-J-missing.json", atCut)
          // At the cut, J and D must still equal the baseline while T has grown, and no
          // ACK_RETURNED event may name the cut batch.
          journalCheckpoint(atCut.fields("J").asJsObject) shouldBe jBefore
          atCut.fields("D") shouldBe baseline.fields("D")
          atCut.fields("T").asInstanceOf[JsArray].elements.size should be > baseline.fields("T").asInstanceOf[JsArray].elements.size
          original.events
            .filter(_.fields("kind") == JsString("ACK_RETURNED"))
            .exists(_.fields("batchId") == cut.fields("batchId")) shouldBe false
          val auditAtCut = atCut.fields("audit").asInstanceOf[JsArray].elements
          original.send("CRASH")
          original.exit() shouldBe 86

          // The crash must not have moved D past its value at the cut.
          offsetState(settings, schema, connector) shouldBe atCut.fields("D")
          // tailMutations runs only outside pk-gap, which is why pk-gap's audit is later expected
          // to stay exactly at its value from the cut.
          if (scenario != "pk-gap") tailMutations(settings, schema)

          recovered = start("recover", recoveredSize, "none", "recovered.log")
          recovered.awaitEvent("PROCESS_READY")
          // The recovered reader must resume from the pre-cut journal checkpoint, not from
          // anything newer.
          val resume = recovered.awaitEvent("READER_RESUME")
          resume.fields("checkpoint") shouldBe jBefore
          // The first replayed batch reuses the cut batch's id even though it is rebatched: with
          // size 1, split-gap carries exactly one row, while merge-gap, with size 128, carries
          // more than one.
          val firstReplay = recovered.awaitEvent("SOURCE_BATCH").fields("batch").asJsObject
          firstReplay.fields("batchId") shouldBe cut.fields("batchId")
          if (scenario == "split-gap") firstReplay.fields("rows").asInstanceOf[JsArray].elements.size shouldBe 1
          if (scenario == "merge-gap") firstReplay.fields("rows").asInstanceOf[JsArray].elements.size should be > 1

          awaitCondition("full six-field convergence and durable D after recovery", 180.seconds) {
            comparison(settings, schema).fields("equal") == JsBoolean(true) &&
            offsetMatches(recovered.state())
          }
          val afterReplay = groupEvidence(recovered)
          write(dir, "after-replay.json", afterReplay)
          val finalAudit = afterReplay.fields("audit").asInstanceOf[JsArray].elements
          // Recovery may only append audit rows after the cut; the cut members
          // themselves must not be applied again.
          finalAudit.take(auditAtCut.size) shouldBe auditAtCut
          // Only the audit rows appended after the cut can be effects of the replay.
          val added = finalAudit.drop(auditAtCut.size)
          val cutEvents = cut.fields("rows").asInstanceOf[JsArray].elements.flatMap(_.asJsObject.fields("members").asInstanceOf[JsArray].elements)
          val cutEnvelopes = cutEvents.map(_.asJsObject.fields("envelope").asJsObject)
          cutEnvelopes.foreach { envelope =>
            val operation = envelope.fields("op").convertTo[String]
            // Deletes are matched on their before image and old_label, all other operations on the
            // after image and new_label; compactPrint turns an id of 150 into the string 150 for
            // comparison with row_id.
            val image = (if (operation == "d") envelope.fields("before") else envelope.fields("after")).asJsObject
            val id = image.fields("id").compactPrint
            val label = image.fields("label")
            added.exists { row =>
              val fields = row.asJsObject.fields
              fields("row_id") == JsString(id) &&
              fields(if (operation == "d") "old_label" else "new_label") == label
            } shouldBe false
          }
          if (scenario == "pk-gap") finalAudit shouldBe auditAtCut
          // A fresh change after recovery shows that the stream keeps applying and acknowledging
          // new data.
          withConnection(settings, schema)(
            executeSql(
              _,
              "UPDATE source_rows SET revision=revision+1,note='recovery-followup-🙂' WHERE id=150"
            )
          )
          awaitCondition("new data after recovered ACK") {
            comparison(settings, schema).fields("equal") == JsBoolean(true) &&
            offsetMatches(recovered.state())
          }
          val result = groupEvidence(recovered)
          result.fields("comparison").asJsObject.fields("sourceCount") shouldBe JsNumber(64)
          // The final source count must be 64, and the final audit total must be 69 for pk-gap or
          // 140 otherwise.
          result.fields("audit").asInstanceOf[JsArray].elements.size shouldBe (if (scenario == "pk-gap") 69 else 140)
          write(dir, "final.json", result)
          // replayedEffects is written as 0 because the per-member audit checks above have already
          // passed by this point.
          write(
            dir,
            "replay.json",
            JsObject(
              "cutBatch" -> cut,
              "firstReplayBatch" -> firstReplay,
              "originalPid" -> JsNumber(original.pid),
              "recoveredPid" -> JsNumber(recovered.pid),
              "cutMemberCount" -> JsNumber(cutEvents.size),
              "replayedEffects" -> JsNumber(0),
              "outcome" -> JsString("PASS")
            )
          )
          println(s"CDC_GROUP_RECOVERY_PASS scenario=$scenario evidence=$dir")
        } catch {
          // Any failure, including an assertion error, is recorded in harness-failure.json and
          // then rethrown so the test still fails.
          case failure: Throwable =>
            write(
              dir,
              "harness-failure.json",
              JsObject("error" -> JsString(failure.toString))
            )
            throw failure
        } finally Vector(bootstrap, original, recovered).filter(_ != null).foreach(_.kill())
      }
    }
  }
}
