/*
 * Runs every named bootstrap variant as its own tagged integration test against two MySQL servers:
 * a source server and a state server that share one random schema name. Each test seeds the tables
 * and starts a worker JVM, which it steers through line commands (ARM, BOOT, RELEASE, CRASH, STOP
 * and others) while waiting for named events. The worker is held at an armed gate, the source or
 * the state tables are changed there, and the test then checks phases, fences and field-by-field
 * table equality. JSON evidence goes to a directory for each variant: the environment at the
 * start, snapshots at checkpoints, and either final and release files or failure.json. The finally
 * block rolls back any held JDBC transactions and kills any worker processes that were started.
 */
package cn.obrotro.magic.workflow.integration

import java.io.File
import java.net.URLClassLoader
import java.nio.charset.StandardCharsets
import java.nio.file.{ Files, Path }
import java.security.MessageDigest
import java.sql.{ Connection, DriverManager }
import java.util.UUID

import scala.io.Source

import cn.obrotro.magic.connectors.mysql.source.capture.MySQLCaptureStore
import cn.obrotro.magic.tags.ExternalIntegration
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import CdcJournalWindowSupport._
import spray.json._

/**
 * Executes every bootstrap matrix variant and records its evidence, including on failure.
 */
class BootstrapMatrixSpec extends AnyWordSpec with Matchers {

  "online bootstrap with real MySQL, Actor Journal and Sink" should {
    // Each string becomes a separate test. Its first three characters pick the scenario branch,
    // and the full string picks behaviour inside that branch. For example, "I10-low-C0" runs
    // scenario "I10" with gate WINDOW_REGISTERED and mode C0.
    Vector(
      "I01", "I02", "I03", "I04", "I05", "I06", "I07", "I08", "I09", "I10", "I11", "I12", "I13",
      "I14", "I15", "I16", "I17", "I18", "I19", "I20", "I21", "I22", "I23", "I24",
      "I10-low-C0", "I10-low-C1", "I10-low-late-commit", "I10-low-late-rollback", "I10-F-C1",
      "I17-C0", "I17-late-commit", "I17-late-rollback", "I13-prefix", "I15-raw", "I15-schema",
      "I15-L", "I18-reject", "I18-budget", "I18-release", "I19-last-window", "I20-split", "I21-postF",
      "I22-beforeB", "I22-target", "I23-activation", "I24-capacity",
      "I18-replay-timeout", "I18-replay-close", "I17-replay-C0", "I17-replay-C1",
      "I17-replay-late-commit", "I17-replay-late-rollback", "I15-registry", "I22-late-low",
      "I10-high-C0", "I10-high-late-commit", "I10-high-late-rollback", "I10-F-C0",
      "I10-F-late-commit", "I10-F-late-rollback", "I18-reject-after-T").foreach { variant =>
      // take(3) turns "I15-raw" into "I15". Every variant must therefore begin with a
      // three-character scenario code that the match below handles.
      val scenario = variant.take(3)
      // The ExternalIntegration tag lets runners include or exclude these tests as a group.
      s"preserve window, application and acknowledgement evidence for $variant" taggedAs ExternalIntegration in {
        // Without the environment flag set to exactly "1", the test is cancelled rather than
        // failed, so ordinary builds skip it.
        if (!sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1")) cancel("dedicated dual MySQL required")
        val source = Settings.environment()
        // The state server reuses the source settings and changes only the port. sys.env(...)
        // throws if CAPTURE_STATE_PORT is unset, and toInt throws if the value is not numeric.
        val state =
          source.copy(port = sys.env("CAPTURE_STATE_PORT").toInt)
        // Twelve hex characters from a random UUID give each run its own schema, capture id and
        // evidence directory, so repeated runs do not share state.
        val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
        val schema = s"pekko_test_cdc_window_$suffix"
        val captureId = s"boot_$suffix"
        // The layout is target/bootstrap-matrix/<run name or "manual">/<variant>-<suffix>, made
        // absolute so the path is the same whatever the working directory.
        val dir = Path
          .of("target/bootstrap-matrix",
            sys.env.getOrElse("BOOTSTRAP_EVIDENCE_RUN", "manual"), s"$variant-$suffix")
          .toAbsolutePath
        Files.createDirectories(dir)
        // Both servers get the same schema name, because every later withConnection call passes
        // this one schema for source and state alike.
        initialize(source, schema)
        initialize(state, schema)

        // Each sql call goes through withConnection, so a statement never shares a session with
        // another call. Only the explicit transaction and blocker connections hold work open
        // across steps.
        def sql(s: Settings, q: String): Unit = withConnection(s, schema)(executeSql(_, q))

        // The table set drives seeding, the schema wait, comparisons and the final equality check.
        // I01 uses seven tables, I22-late-low and I24-capacity add a second table "b" to show that
        // a fault in "a" leaves it alone, and every other variant uses "a" only.
        val names =
          if (scenario == "I01") Vector("a", "b", "c", "d", "e", "f", "g")
          else if (Set("I22-late-low", "I24-capacity")(variant)) Vector("a", "b")
          else Vector("a")
        // On the source, each table starts as a full copy of source_rows. On the state server,
        // target_<t> gets the same columns but starts empty.
        names.foreach { t =>
          sql(source, s"CREATE TABLE $t LIKE source_rows")
          sql(source, s"INSERT INTO $t SELECT * FROM source_rows")
          sql(state, s"CREATE TABLE target_$t LIKE source_rows")
        }
        // The ledger DDL is read from the classpath and split on ";", so its statements must not
        // contain semicolons inside literals. Empty fragments, such as the one after the final
        // ";", are dropped.
        withConnection(state, schema) { c =>
          val input = getClass.getClassLoader.getResourceAsStream("db/mysql/pekko-sync-cdc-group-ledger-schema.sql")
          val ddl = try Source.fromInputStream(input).mkString finally input.close()
          ddl.split(";").map(_.trim).filter(_.nonEmpty).foreach(executeSql(c, _))
        }
        // I02 boots against an empty source table.
        if (scenario == "I02") sql(source, "DELETE FROM a")
        // I03 keeps only ids 1 to 3 and moves ids 1 and 3 to -50 and 200 before the worker boots.
        if (scenario == "I03") {
          sql(source, "DELETE FROM a")
          sql(source, "INSERT INTO a SELECT * FROM source_rows WHERE id IN (1,2,3)")
          sql(source, "UPDATE a SET id=-50 WHERE id=1")
          sql(source, "UPDATE a SET id=200 WHERE id=3")
        }
        // The lineage value is the source server's @@server_uuid, taken from the first result row.
        // It is given to the store and written to environment.json.
        val lineage = withConnection(source, schema)(query(_, "SELECT @@server_uuid AS uuid"))
          .elements.head.asJsObject.fields("uuid").convertTo[String]
        // The test keeps its own store on the state server so it can read fences and subscriptions
        // directly, apart from the worker. The factory opens a new connection each time it is
        // called.
        val store = new MySQLCaptureStore(
          () => DriverManager.getConnection(state.url(schema), state.user, state.password),
          captureId, lineage, 134217728L)

        // Launches BootstrapMatrixWorker in a fresh JVM with the test's classpath and the
        // arguments schema, capture id and size. The label names the log file that the Child
        // receives.
        def start(size: Int, label: String): Child = {
          // Child classpath: URLs of every URLClassLoader in the chain, then java.class.path
          val loaders = Iterator
            .iterate(Option(getClass.getClassLoader))(_.flatMap(x => Option(x.getParent)))
            .takeWhile(_.nonEmpty)
            .flatten
            .collect { case loader: URLClassLoader => loader.getURLs.iterator }
            .flatten
            .filter(_.getProtocol == "file")
            .map(x => Path.of(x.toURI).toString)
          // java.class.path entries are appended after the class-loader URLs. Blank entries are
          // dropped, and distinct keeps the first occurrence, so the loader order wins.
          val cp = (loaders ++ System.getProperty("java.class.path", "").split(File.pathSeparator).iterator)
            .filter(_.nonEmpty).toVector.distinct.mkString(File.pathSeparator)
          // stripSuffix("$") turns the Scala object's runtime class name into the name of the
          // class that holds main.
          val p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString,
            "-Xmx512m", "-Duser.timezone=UTC", "-cp", cp,
            BootstrapMatrixWorker.getClass.getName.stripSuffix("$"), schema, captureId, size.toString)
          // stdout and stderr are merged, so the Child reads one stream for both events and
          // errors.
          p.redirectErrorStream(true)
          new Child(p.start(), dir.resolve(s"$label.log"))
        }

        // Both tables are read ordered by id, and each row is keyed by its id value. differences
        // gets one entry for each field of a shared id whose target value differs or is absent.
        // For example, source id 2 with label "x" against target label "y" gives {id:2,
        // field:"label", source:"x", target:"y"}. missing lists ids found only in the source, and
        // extra lists ids found only in the target.
        def comparison(t: String): JsObject = {
          val left = withConnection(source, schema)(query(_, s"SELECT * FROM $t ORDER BY id"))
          val right =
            withConnection(state, schema)(query(_, s"SELECT * FROM target_$t ORDER BY id"))
          val l = left.elements.map(_.asJsObject).map(r => r.fields("id") -> r).toMap
          val r = right.elements.map(_.asJsObject).map(r => r.fields("id") -> r).toMap
          val differences = l.keySet.intersect(r.keySet).toVector.flatMap { k =>
            l(k).fields.toVector.collect {
              case (f, v) if r(k).fields.get(f) != Some(v) =>
                JsObject("id" -> k, "field" -> JsString(f), "source" -> v,
                  "target" -> r(k).fields.getOrElse(f, JsNull))
            }
          }
          // "equal" compares the whole ordered arrays. fieldsCompared sums the field counts of the
          // source rows only.
          JsObject("source" -> left, "target" -> right, "equal" -> JsBoolean(left == right),
            "fieldsCompared" -> JsNumber(l.values.map(_.fields.size).sum),
            "differences" -> JsArray(differences),
            "missing" -> JsArray((l.keySet -- r.keySet).toVector),
            "extra" -> JsArray((r.keySet -- l.keySet).toVector))
        }
        // Only the "equal" flag is used here, not the differences list, so any difference in row
        // content or order counts as unequal.
        def equal(t: String): Boolean =
          comparison(t).fields("equal") == JsBoolean(true)
        // Bumps the revision and rewrites several columns of the row with the smallest id. The
        // MIN(id) subquery is wrapped in a derived table because MySQL rejects a subquery that
        // reads the same table being updated. On an empty table, no row matches.
        def mutation(t: String, label: String): Unit = sql(source,
          s"UPDATE $t SET label='$label',revision=revision+1,amount=amount+0.1250,note='',updated_at='2026-10-25 01:02:03.123456' WHERE id=(SELECT n FROM (SELECT MIN(id) n FROM $t) x)")
        // Sends "BOOT <id> <table> <g1|g2>[ <target>]", using g2 only for id "new_a". For example,
        // boot(child, "a", "new_a", Some("target_new")) sends "BOOT new_a a g2 target_new". It
        // then waits for BOOT_ACCEPTED.
        def boot(c: Child, t: String = "a", id: String = "a", target: Option[String] = None): Unit = {
          c.send(s"BOOT $id $t ${if (id == "new_a") "g2" else "g1"}${target.fold("")(" " + _)}")
          c.awaitEvent("BOOT_ACCEPTED")
        }
        // phase reads actors.<id>.phase from the STATUS payload. The fields lookups throw if that
        // actor is not yet listed.
        def status(c: Child): JsObject = { c.send("STATUS"); c.awaitEvent("STATUS") }
        def phase(c: Child, id: String = "a"): String =
          status(c).fields("actors").asJsObject.fields(id).asJsObject.fields("phase")
            .convertTo[String]
        // ready passes the table name as the actor id, which works because every caller boots with
        // an id equal to the table name.
        def ready(c: Child, t: String = "a"): Unit = awaitCondition(s"streaming $t")(
          phase(c, t) == "STREAMING")
        // In every sequence below, arm and then boot are followed by waiting for CUTPOINT, and
        // release answers with GATE_RELEASED.
        def arm(c: Child, k: String): Unit = {
          c.send(s"ARM $k"); c.awaitEvent("ARMED")
        }
        def release(c: Child): Unit = {
          c.send("RELEASE"); c.awaitEvent("GATE_RELEASED")
        }
        // A CRASH must end the worker with exit code 86. Any other code fails the test here.
        def crash(c: Child): Unit = { c.send("CRASH"); c.exit() shouldBe 86 }
        // Takes a snapshot of the worker state, each table's comparison, the group ledger, the
        // bootstrap receipts, and the open InnoDB transactions and sessions for this schema on
        // both servers. It runs at checkpoints and at the end.
        def save(label: String, c: Child): Unit = write(dir,
          s"$label.json", JsObject("case" -> JsString(variant), "pid" -> JsNumber(c.pid),
            "worker" -> c.state(),
            "comparisons" -> JsObject(names.map(t =>
              t -> comparison(t)).toMap),
            "T" -> withConnection(state, schema)(
              query(_, "SELECT * FROM pekko_sync_cdc_group_ledger ORDER BY group_id")),
            "baselineT" -> withConnection(state, schema)(
              query(_, "SELECT * FROM pekko_bootstrap_receipts ORDER BY bootstrap_id,operation_id")),
            "sourceTransactions" -> withConnection(source, schema)(
              query(_, "SELECT trx_mysql_thread_id,trx_state,trx_started,trx_query FROM information_schema.innodb_trx")),
            "stateTransactions" -> withConnection(state, schema)(
              query(_, "SELECT trx_mysql_thread_id,trx_state,trx_started,trx_query FROM information_schema.innodb_trx")),
            "sourceConnections" -> withConnection(source, schema)(query(_,
              s"SELECT ID,DB,COMMAND,STATE FROM information_schema.processlist WHERE DB='$schema'")),
            "stateConnections" -> withConnection(state, schema)(query(_,
              s"SELECT ID,DB,COMMAND,STATE FROM information_schema.processlist WHERE DB='$schema'"))))

        // These are kept as mutable handles so the finally block can release whatever was opened.
        // They are reset to null once they have been closed normally.
        var child: Child = null
        var recovered: Child = null
        var transaction: Connection = null
        var blocker: Connection = null
        // environment.json is written before the try block, so it exists even when the worker
        // fails to start. The manifest hash falls back to "unfrozen".
        write(dir, "environment.json", JsObject(
          "case" -> JsString(variant),
          "sourceManifestSha256" -> JsString(sys.env.getOrElse("BOOTSTRAP_SOURCE_MANIFEST_SHA256", "unfrozen")),
          "schema" -> JsString(schema),
          "captureId" -> JsString(captureId),
          "sourceLineage" -> JsString(lineage),
          "sourceVersion" -> withConnection(source, schema)(
            query(_, "SELECT VERSION() AS version,@@binlog_format AS format,@@binlog_row_image AS row_image")),
          "targetBaseline" -> JsString("exclusive initially empty; business publication only after durable STREAMING")))
        try {
          // The worker size argument is 128 for I20-split and 1 otherwise. The recovery restart at
          // 298 uses the opposite value, so a restart always changes the size.
          child = start(if (variant == "I20-split") 128 else 1, "original")
          child.awaitEvent("PROCESS_READY")
          // Nothing is booted until the store holds a schema entry for every table.
          awaitCondition("schema ready")(names.forall(t => store.schema(t).nonEmpty))
          scenario match {
            case "I01" =>
              // I01 boots five tables, waits for them to stream, then boots f and g and changes
              // all seven tables before checking full equality.
              Vector("a", "b", "c", "d", "e").foreach(t => boot(child, t, t))
              Vector("a", "b", "c", "d", "e").foreach(t => ready(child, t))
              Vector("f", "g").foreach(t => boot(child, t, t))
              names.foreach(t => mutation(t, "dynamic-seven"))
              names.foreach(t => ready(child, t))
              awaitCondition("seven full field equal")(names.forall(t => equal(t)))
            case "I02" =>
              boot(child)
              ready(child)
              // Inserting id 1 into the table that was empty at boot means equality can only come
              // from changes captured after streaming begins.
              sql(source, "INSERT INTO a SELECT * FROM source_rows WHERE id=1")
              awaitCondition("empty F anchor tail")(equal("a"))
            case "I03" | "I04" | "I05" | "I06" | "I07" | "I08" | "I09" =>
              // The gate is chosen by scenario. I04 and I06 both use READ_OPEN, but I06 first
              // opens an uncommitted two-statement transaction on the source.
              val gate = Map("I03" -> "LOW_COVERED", "I04" -> "READ_OPEN", "I05" -> "READ_CLOSED",
                "I06" -> "READ_OPEN", "I07" -> "SEALED", "I08" -> "WINDOW_COMPLETE",
                "I09" -> "WINDOW_REGISTERED")(scenario)
              if (scenario == "I06") {
                // The transaction is kept in a field so the finally block rolls it back if the
                // test fails before commit at 217.
                transaction = DriverManager.getConnection(source.url(schema), source.user, source.password)
                transaction.setAutoCommit(false)
                executeSql(transaction, "UPDATE a SET label='tx-first',revision=revision+1 WHERE id IN (1,2,3)")
                executeSql(transaction, "UPDATE a SET label='tx-second',note=NULL WHERE id=2")
              }
              arm(child, gate)
              boot(child)
              child.awaitEvent("CUTPOINT")
              save("cut", child)
              // These source changes happen while the worker is held at the gate. I08 moves rows
              // to new ids and waits for DELETE_CALLBACK_RETURNED before releasing.
              scenario match {
                case "I03" =>
                  sql(source, "INSERT INTO a SELECT -100,label,amount,note,updated_at,revision FROM source_rows WHERE id=1")
                  sql(source, "INSERT INTO a SELECT 250,label,amount,note,updated_at,revision FROM source_rows WHERE id=2")
                case "I04" =>
                  mutation("a", "during-view")
                  sql(source, "DELETE FROM a WHERE id=3")
                case "I05" =>
                  mutation("a", "after-read")
                  sql(source, "DELETE FROM a WHERE id=3")
                  sql(source, "INSERT INTO a SELECT * FROM source_rows WHERE id=3")
                case "I06" =>
                  transaction.commit()
                  transaction.close()
                  transaction = null
                case "I07" =>
                  mutation("a", "after-high")
                  sql(source, "DELETE FROM a WHERE id=64")
                case "I08" =>
                  sql(source, "UPDATE a SET id=1000,label='forward' WHERE id=1")
                  sql(source, "UPDATE a SET id=-40,label='backward' WHERE id=40")
                  child.awaitEvent("DELETE_CALLBACK_RETURNED")
                case "I09" =>
                  sql(source, "DELETE FROM a WHERE id<=32")
              }
              release(child)
              ready(child)
              awaitCondition("window mutation full equality")(equal("a"))
            case "I10" | "I17" =>
              // The checks run in order. "I17-replay-C1" gives READ_CLOSED, "I17-C0" gives SEALED,
              // "I10-F-C1" gives BEFORE_F, and plain "I10" falls through to READ_CLOSED.
              val gate =
                if (variant.contains("replay")) "READ_CLOSED"
                else if (scenario == "I17") "SEALED"
                else if (variant.contains("low")) "WINDOW_REGISTERED"
                else if (variant.contains("F-")) "BEFORE_F"
                else "READ_CLOSED"
              arm(child, gate)
              boot(child)
              child.awaitEvent("CUTPOINT")
              if (variant.contains("replay"))
                sql(source, "UPDATE a SET label='replay-commit',revision=revision+1 WHERE id IN (1,2,3)")
              // The mode comes from the variant suffix, and anything not ending in C0 or a late
              // suffix is C1. For example, "I10-high-late-rollback" gives LATE_ROLLBACK.
              val mode =
                if (variant.endsWith("C0")) "C0"
                else if (variant.endsWith("late-commit")) "LATE_COMMIT"
                else if (variant.endsWith("late-rollback")) "LATE_ROLLBACK"
                else "C1"
              // I10 always sends ARM_CONTROL, I17 replay variants send ARM_REPLAY, and other I17
              // variants send ARM_TARGET. For example, "I17-late-commit" sends "ARM_TARGET
              // LATE_COMMIT".
              child.send((if (scenario == "I10") "ARM_CONTROL "
                else if (variant.contains("replay")) "ARM_REPLAY "
                else "ARM_TARGET ") + mode)
              child.awaitEvent("ARMED")
              release(child)
              // The second CUTPOINT marks the uncertain commit. Late modes resolve the held
              // transaction with RESOLVE_TX, and all other modes drop the held response instead.
              child.awaitEvent("CUTPOINT")
              save("commit-uncertain", child)
              if (mode.startsWith("LATE")) {
                child.send("RESOLVE_TX")
                child.awaitEvent("TX_RESOLVE_REQUESTED")
              } else {
                child.send("DROP_RESPONSE")
                child.awaitEvent("RESPONSE_RELEASED")
              }
              ready(child)
              awaitCondition("uncertain commit recovered")(equal("a"))
            case "I11" | "I12" | "I14" | "I16" | "I19" | "I20" | "I21" =>
              // The scenario default gate is replaced for I19-last-window and I21-postF.
              val gate0 = Map("I11" -> "RAW_PAGE", "I12" -> "RAW_PAGE", "I14" -> "FOLD_GROUP",
                "I16" -> "BASELINE_T", "I19" -> "F_READY", "I20" -> "REPLAY_T",
                "I21" -> "ACTIVATION_T")(scenario)
              val gate =
                if (variant == "I19-last-window") "LAST_WINDOW_COMPLETE"
                else if (variant == "I21-postF") "F_READY"
                else gate0
              // I14 and I20 first stop at READ_CLOSED and update ids 1 to 5 on the source so there
              // is data to replay. Only then do they arm the real gate with ARM_NEXT.
              if (Set("I14", "I20")(scenario)) {
                arm(child, "READ_CLOSED")
                boot(child)
                child.awaitEvent("CUTPOINT")
                sql(source, "UPDATE a SET label='force-replay',revision=revision+1 WHERE id IN (1,2,3,4,5)")
                child.send(s"ARM_NEXT $gate")
                child.awaitEvent("ARMED")
                release(child)
              } else {
                arm(child, gate)
                boot(child)
              }
              val cut = child.awaitEvent("CUTPOINT")
              save("cut", child)
              // I12 kills the source session whose id the worker reported in the CUTPOINT event.
              // After release, the worker must still reach streaming and equality.
              if (scenario == "I12") {
                val connection = cut.fields("connectionId").convertTo[String]
                withConnection(source, schema)(executeSql(_, s"KILL CONNECTION $connection"))
                release(child)
                ready(child)
                awaitCondition("new read view full equality")(equal("a"))
              } else {
                // Every other scenario here crashes the worker at the gate, changes the source
                // while it is down, and restarts it with the other size.
                crash(child)
                mutation("a", "source-changed-after-crash")
                if (scenario == "I11") sql(source, "DELETE FROM a WHERE id=32")
                recovered = start(if (variant == "I20-split") 1 else 128, "recovered")
                recovered.awaitEvent("PROCESS_READY")
                boot(recovered)
                ready(recovered)
                awaitCondition("recovered full equality")(equal("a"))
                // For I11, the window specs for bootstrap "a" must hold at least two entries with
                // index 0, and all of them must share a single "upper" value.
                if (scenario == "I11") {
                  val windows = withConnection(state, schema)(query(_,
                    "SELECT spec_json FROM pekko_bootstrap_windows WHERE bootstrap_id='a' ORDER BY window_id"))
                    .elements.map(_.asJsObject.fields("spec_json").convertTo[String].parseJson.asJsObject)
                  val first = windows.filter(_.fields("index") == JsNumber(0))
                  first.size should be >= 2
                  first.map(_.fields("upper")).distinct.size shouldBe 1
                }
              }
            case "I13" =>
              if (variant == "I13-prefix") {
                arm(child, "HIGH_BOUND")
                boot(child)
                child.awaitEvent("CUTPOINT")
                save("HIGH-not-covered", child)
                // fence(...).get throws if fence "a_0_0_H" is absent. The fence must have a
                // sequence, must not yet be covered, and no window may have a manifest yet. The
                // COUNT value arrives as the string "0" in the query JSON.
                val f = store.fence("a_0_0_H").get
                f.sequence.nonEmpty shouldBe true; f.covered shouldBe false
                val manifests = withConnection(state, schema)(query(_,
                  "SELECT COUNT(*) n FROM pekko_bootstrap_windows WHERE manifest_json IS NOT NULL"))
                manifests.elements.head.asJsObject.fields("n") shouldBe JsString("0")
                release(child)
                ready(child)
              } else {
                arm(child, "F_BOUND")
                boot(child)
                child.awaitEvent("CUTPOINT")
                store.fence("a_F").get.covered shouldBe false
                // The offsets table name is built from the first 32 lowercase hex characters of
                // the SHA-256 of captureId.
                val digest = MessageDigest.getInstance("SHA-256")
                  .digest(captureId.getBytes(StandardCharsets.UTF_8))
                  .map(b => "%02x".format(b & 0xff)).mkString.take(32)
                // The blocker's FOR UPDATE lock holds the offset rows while the worker goes on.
                // The test then requires fence "a_F" to be covered and the tables to be equal
                // while the lock is still held.
                blocker = DriverManager.getConnection(state.url(schema), state.user, state.password)
                blocker.setAutoCommit(false)
                query(blocker, s"SELECT * FROM capture_offsets_$digest FOR UPDATE")
                save("F-bound-ACK-pending-D-held", child)
                release(child)
                ready(child)
                store.fence("a_F").get.covered shouldBe true; equal("a") shouldBe true
                save("streaming-with-D-held", child)
                blocker.rollback()
                blocker.close()
                blocker = null
              }
            case "I15" =>
              // I15 crashes the worker at SEALED, then damages the state: schema log rows, fence
              // log rows, the storage registry, or page 0 of the RAW pages, with FINAL page 0 used
              // for any other I15 variant.
              arm(child, "SEALED")
              boot(child)
              child.awaitEvent("CUTPOINT")
              save("before-corruption", child)
              crash(child)
              variant match {
                case "I15-schema" =>
                  sql(state, s"DELETE FROM pekko_capture_log WHERE capture_id='$captureId' AND kind='SCHEMA' AND table_name='a'")
                case "I15-L" =>
                  sql(state, s"DELETE FROM pekko_capture_log WHERE capture_id='$captureId' AND kind='FENCE'")
                case "I15-registry" =>
                  sql(state, "DELETE FROM pekko_bootstrap_storage WHERE bootstrap_id='a'")
                case "I15-raw" =>
                  sql(state, "UPDATE pekko_bootstrap_pages SET payload='[]' WHERE bootstrap_id='a' AND page_kind='RAW' AND page_index=0")
                case _ =>
                  sql(state, "UPDATE pekko_bootstrap_pages SET payload='[]' WHERE bootstrap_id='a' AND page_kind='FINAL' AND page_index=0")
              }
              recovered = start(128, "recovered")
              // The schema and L variants must refuse to start, with START_FAILED and a nonzero
              // exit. The other variants must start, boot, and leave actor "a" PAUSED.
              if (Set("I15-schema", "I15-L")(variant)) {
                recovered.awaitEvent("START_FAILED")
                recovered.exit() should not be 0
              } else {
                recovered.awaitEvent("PROCESS_READY")
                boot(recovered)
                awaitCondition("corruption safely paused")(phase(recovered) == "PAUSED")
              }
            // The guarded I18 cases come before the general I18 case, so these two variants never
            // reach it.
            case "I18" if variant == "I18-replay-timeout" =>
              arm(child, "READ_CLOSED")
              boot(child)
              child.awaitEvent("CUTPOINT")
              mutation("a", "pending-replay-commit")
              child.send("ARM_REPLAY C1")
              child.awaitEvent("ARMED")
              release(child)
              child.awaitEvent("CUTPOINT")
              save("replay-COMMIT-response-held", child)
              // A CANCEL sent while the replay commit response is held must end in PAUSED, not
              // CANCELED, with the admission counters at 1 and 7. The held response is dropped
              // afterwards.
              child.send("CANCEL a")
              child.awaitEvent("CANCEL_ACCEPTED")
              awaitCondition("pending sink timeout terminal")(Set("PAUSED", "CANCELED")(phase(child)))
              phase(child) shouldBe "PAUSED"
              val held = status(child).fields("admission").asJsObject
              held.fields("writeAvailable") shouldBe JsNumber(1); held.fields("runAvailable") shouldBe JsNumber(7)
              child.send("DROP_RESPONSE")
              child.awaitEvent("RESPONSE_RELEASED")
            case "I18" if variant == "I18-replay-close" =>
              arm(child, "READ_CLOSED")
              boot(child)
              child.awaitEvent("CUTPOINT")
              mutation("a", "replay-close-unconfirmed")
              child.send("ARM_REPLAY_CLOSE")
              child.awaitEvent("ARMED")
              release(child)
              awaitCondition("replay close loss pauses")(phase(child) == "PAUSED")
              val held = status(child).fields("admission").asJsObject
              held.fields("writeAvailable") shouldBe JsNumber(1); held.fields("runAvailable") shouldBe JsNumber(7)
            // I18-reject-after-T stops at BASELINE_T, and the other I18 variants stop at SEALED.
            // Plain I18 and any unlisted I18 variant overwrite manifest_hash on every window of
            // bootstrap "a".
            case "I18" =>
              arm(child, if (variant == "I18-reject-after-T") "BASELINE_T" else "SEALED")
              boot(child)
              child.awaitEvent("CUTPOINT")
              save("before-failure", child)
              variant match {
                case "I18-budget" =>
                  child.send("ARM_TARGET REPEAT_C0")
                  child.awaitEvent("ARMED")
                case "I18-reject" | "I18-reject-after-T" =>
                  child.send("REJECT_J")
                  child.awaitEvent("ARMED")
                case "I18-release" =>
                  child.send("ARM_CLOSE")
                  child.awaitEvent("ARMED")
                case _ =>
                  sql(state, "UPDATE pekko_bootstrap_windows SET manifest_hash=REPEAT('0',64) WHERE bootstrap_id='a'")
              }
              release(child)
              // I18-budget must pass four cutpoint and drop rounds and then report
              // recoveryAttempts 3. Every other variant must report 0.
              if (variant == "I18-budget") (1 to 4).foreach { _ =>
                child.awaitEvent("CUTPOINT")
                child.send("DROP_RESPONSE")
                child.awaitEvent("RESPONSE_RELEASED")
              }
              awaitCondition("failure safely pauses")(phase(child) == "PAUSED")
              val actor = status(child).fields("actors").asJsObject.fields("a").asJsObject
              actor.fields("recoveryAttempts") shouldBe JsNumber(if (variant == "I18-budget") 3 else 0)
            // Table b streams first, while "a" is held inside a late-commit LOW transaction and
            // then cancelled. After RESOLVE_TX, fence a_0_0_L must become obsolete, and b must
            // keep following the source.
            case "I22" if variant == "I22-late-low" =>
              boot(child, "b", "b")
              ready(child, "b")
              arm(child, "WINDOW_REGISTERED")
              boot(child)
              child.awaitEvent("CUTPOINT")
              child.send("ARM_CONTROL LATE_COMMIT")
              child.awaitEvent("ARMED")
              release(child)
              child.awaitEvent("CUTPOINT")
              save("LOW-transaction-held", child)
              child.send("CANCEL a")
              child.awaitEvent("CANCEL_ACCEPTED")
              awaitCondition("K before late LOW")(phase(child) == "CANCELED")
              save("K-before-LOW", child)
              child.send("RESOLVE_TX")
              child.awaitEvent("TX_RESOLVE_REQUESTED")
              child.awaitEvent("PROXY_LATE_COMMIT_OK")
              awaitCondition("late LOW obsolete")(store.fence("a_0_0_L").exists(_.obsolete))
              mutation("b", "other-table-after-late-LOW")
              awaitCondition("other table continues")(equal("b"))
            // I22-beforeB cancels before any subscription exists, so none must be stored. Every
            // other variant must end with a subscription whose k is non-empty.
            case "I22" | "I23" =>
              arm(child,
                if (variant == "I22-beforeB") "BOOTSTRAP_REGISTERED"
                else if (variant == "I22-target") "BASELINE_T"
                else if (variant == "I23-activation") "ACTIVATION_T"
                else if (scenario == "I22") "READ_OPEN"
                else "BEFORE_ACTIVATE")
              boot(child)
              child.awaitEvent("CUTPOINT")
              save("before-cancel", child)
              child.send("CANCEL a")
              child.awaitEvent("CANCEL_ACCEPTED")
              release(child)
              awaitCondition("cancel drained")(phase(child) == "CANCELED")
              if (variant == "I22-beforeB") store.subscription("a") shouldBe None else store.subscription("a").get.k.nonEmpty shouldBe true
              // I23 then boots id new_a on table a into a new empty target_new under g2 and
              // requires it to match the source exactly.
              if (scenario == "I23") {
                sql(state, "CREATE TABLE target_new LIKE source_rows")
                boot(child, "a", "new_a", Some("target_new"))
                ready(child, "new_a")
                val left = withConnection(source, schema)(query(_, "SELECT * FROM a ORDER BY id"))
                val right = withConnection(state, schema)(query(_, "SELECT * FROM target_new ORDER BY id"))
                left shouldBe right
                write(dir, "new-generation.json",
                  JsObject("source" -> left, "target" -> right, "equal" -> JsBoolean(left == right)))
              }
            // Both I24 variants must reach PAUSED. The capacity variant raises used_bytes on the
            // storage row for "a", while the other alters the source table and waits for
            // captureFailure before release.
            case "I24" =>
              if (variant == "I24-capacity") {
                boot(child, "b", "b")
                ready(child, "b")
              }
              arm(child, "READ_CLOSED")
              boot(child)
              child.awaitEvent("CUTPOINT")
              if (variant == "I24-capacity")
                sql(state, "UPDATE pekko_bootstrap_storage SET used_bytes=67108864 WHERE bootstrap_id='a'")
              else sql(source, "ALTER TABLE a ADD COLUMN unexpected_column INT NULL")
              if (variant != "I24-capacity")
                awaitCondition("DDL capture pause")(status(child).fields("captureFailure") != JsNull)
              release(child)
              awaitCondition("bootstrap pause")(phase(child) == "PAUSED")
              // The capacity variant then changes b and requires it to stay in sync while "a" is
              // paused.
              if (variant == "I24-capacity") {
                mutation("b", "other-table-after-spool-full")
                awaitCondition("capacity pause isolated")(equal("b"))
              }
          }
          // The checks that follow use the restarted worker when there is one, and the original
          // otherwise.
          val active = Option(recovered).getOrElse(child)
          // Scenarios that end paused, cancelled or refused are left out of the final streaming
          // and equality check.
          if (!Set("I15", "I18", "I22", "I23", "I24")(scenario)) {
            ready(active)
            names.foreach(t => equal(t) shouldBe true)
          }
          // The refusal variants have no running worker to snapshot, so they dump the capture log
          // instead of calling save.
          if (Set("I15-schema", "I15-L")(variant))
            write(dir, "safe-start-refusal.json", JsObject(
              "readerRestarted" -> JsBoolean(false),
              "businessPublished" -> JsBoolean(false),
              "L" -> withConnection(state, schema)(query(_, "SELECT * FROM pekko_capture_log ORDER BY seq"))))
          else save("final", active)
          // A clean STOP must end the worker with exit code 0.
          if (!Set("I15-schema", "I15-L")(variant)) {
            active.send("STOP")
            active.exit() shouldBe 0
          }
          // Only the polling connection itself may remain on either server, which shows that the
          // worker and earlier test sessions have closed.
          awaitCondition("source and state transaction release")(
            withConnection(source, schema)(query(_,
              s"SELECT ID FROM information_schema.processlist WHERE DB='$schema'")).elements.size == 1 &&
              withConnection(state, schema)(query(_,
                s"SELECT ID FROM information_schema.processlist WHERE DB='$schema'")).elements.size == 1)
          write(dir, "release.json", JsObject(
            "workerExited" -> JsBoolean(true),
            "sourceAndStateSessionsReleased" -> JsBoolean(true)))
        } catch {
          // The error is recorded before it is rethrown, so assertion failures also leave evidence
          // while the test still fails.
          case e: Throwable =>
            write(dir, "failure.json", JsObject("error" -> JsString(e.toString)))
            throw e
        } finally {
          // Held transactions and locks are rolled back first. Workers are then killed whatever
          // happened, including ones that already exited normally.
          if (transaction != null) {
            transaction.rollback()
            transaction.close()
          }
          if (blocker != null) {
            blocker.rollback()
            blocker.close()
          }
          if (recovered != null) recovered.kill()
          if (child != null) child.kill()
        }
      }
    }
  }
}
