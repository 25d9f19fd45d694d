/*
 * Runs one external integration test per variant string, each against two separate MySQL servers:
 * a source and a state server. Each test creates a fresh schema on both servers and seeds seven
 * table pairs. It builds a MySQLCaptureStore over the state server, starts
 * SharedCaptureMatrixWorker in a child JVM and drives it with text commands and awaited events. It
 * mutates source rows, polls until source and target tables match, and writes JSON evidence under
 * target/shared-capture-matrix. The vars child, recovered and blocker are shared between the
 * scenario branches and the finally block, which releases locks, kills workers and waits for
 * sessions to drain.
 */
package cn.obrotro.magic.workflow.integration

import java.io.File
import java.net.URLClassLoader
import java.nio.charset.StandardCharsets.UTF_8
import java.security.MessageDigest
import java.sql.{Connection, DriverManager}
import java.util.UUID
import java.nio.file.Files
import scala.io.Source
import spray.json.*
import cn.obrotro.magic.connectors.mysql.source.capture.MySQLCaptureStore
import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.*
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

/**
 * Every variant below becomes its own test case, and all of them use the private comparison and
 * SQL helpers at the end of the class.
 */
class SharedCaptureMatrixSpec extends AnyWordSpec with Matchers:
  "shared capture with real MySQL, Journal and Sink" should {
    // Only the first three characters pick the scenario branch; the rest of a variant's name picks
    // behaviour inside that branch, so "R12-drop" runs the R12 arm with a DROP TABLE.
    Vector(
      "R01",
      "R02",
      "R03",
      "R03-late-commit",
      "R03-late-rollback",
      "R04",
      "R05",
      "R06",
      "R07",
      "R08",
      "R09",
      "R10",
      "R10-mid",
      "R11",
      "R11-rollback",
      "R12",
      "R12-ddl",
      "R12-drop",
      "R12-truncate",
      "R13",
      "R13-reject",
      "R14",
      "R14-capacity",
      "R15",
      "R16",
      "R16-history",
      "R16-log",
      "R16-lineage",
      "R16-source",
      "R16-registry",
      "R16-binlog"
    ).foreach { variant =>
      // For example, "R03-late-commit" gives "R03" and "R10-mid" gives "R10".
      val scenario = variant.take(3)
      s"retain independent capture/application evidence for $variant" taggedAs ExternalIntegration in {
        // Unless the variable is exactly "1", the test is reported as canceled rather than failed,
        // so ordinary builds skip it.
        if !sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1") then
          cancel("disposable dual MySQL required")
        val source = Settings.environment()
        // The state server reuses the source settings with only the port replaced; sys.env throws
        // if CAPTURE_STATE_PORT is unset, and toInt throws if it is not a number.
        val state = source.copy(port = sys.env("CAPTURE_STATE_PORT").toInt)
        require(source.port != state.port)
        // Twelve hex characters of a random UUID make the schema, capture id and evidence
        // directory unique, so repeated runs never share tables or files.
        val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
        val schema = s"pekko_test_cdc_window_$suffix"
        val captureId = s"capture_$suffix"
        val dir = java.nio.file.Path.of("target/shared-capture-matrix", s"$variant-$suffix").toAbsolutePath
        Files.createDirectories(dir)

        // Both servers get the same schema; it must contain source_rows, because the loop below
        // copies that table's structure and rows.
        initialize(source, schema)
        initialize(state, schema)
        val names = Vector("a", "b", "c", "d", "e", "f", "g")
        // Each name gets a source table and a target_ table on the state server, both seeded with
        // rows id<=4, so every pair starts equal; comparison later pairs "x" with "target_x".
        names.foreach { table =>
          sql(source, s"CREATE TABLE $table LIKE source_rows", schema)
          sql(source, s"INSERT INTO $table SELECT * FROM source_rows WHERE id<=4", schema)
          sql(state, s"CREATE TABLE target_$table LIKE source_rows", schema)
          sql(state, s"INSERT INTO target_$table SELECT * FROM source_rows WHERE id<=4", schema)
        }
        // The ledger script is split on every semicolon and its non-empty pieces run in order, so
        // no statement in it may contain a semicolon of its own.
        withConnection(state, schema) { connection =>
          val ddl = getClass.getClassLoader
              .getResourceAsStream("db/mysql/pekko-sync-cdc-group-ledger-schema.sql") match
            case stream => try Source.fromInputStream(stream).mkString finally stream.close()
          ddl.split(";").map(_.trim).filter(_.nonEmpty)
            .foreach(statement => executeSql(connection, statement))
        }
        // The source server's @@server_uuid, read from the first result row, is the lineage handed
        // to the store.
        val lineage = withConnection(source, schema)(query(_, "SELECT @@server_uuid AS uuid")).elements.head
          .asJsObject.fields("uuid").convertTo[String]
        // The store opens a new state-server connection through this factory whenever it needs
        // one; its last argument is 64L*1024*1024 = 67,108,864.
        val store =
          new MySQLCaptureStore(
            () => DriverManager.getConnection(state.url(schema), state.user, state.password),
            captureId,
            lineage,
            64L * 1024 * 1024
          )

        // These stay null until assigned inside try, and the finally block tests them for null to
        // decide what to roll back or kill; they must be vars for finally to see those
        // assignments.
        var child: Child = null
        var recovered: Child = null
        var blocker: Connection = null

        // Acceptance by the worker is not enough: the helper keeps polling the store until that
        // subscription's status reads CAPTURE_READY.
        def subscribe(c: Child, id: String, table: String): Unit =
          c.send(s"SUBSCRIBE $id $table g1")
          c.awaitEvent("SUBSCRIBE_ACCEPTED")
          awaitCondition(s"B $id") {
            store.subscription(id).exists(document => document.status == "CAPTURE_READY")
          }

        // With recover set, RECOVER_APPLY is sent instead of APPLY; both forms wait for
        // APPLY_READY.
        def applyTable(c: Child, id: String, table: String, recover: Boolean = false): Unit =
          c.send(s"${if recover then "RECOVER_APPLY" else "APPLY"} $id $table")
          c.awaitEvent("APPLY_READY")

        // Only row id=1 changes, and revision and amount always move, so a repeated label still
        // produces a real change; two calls raise revision by 2 and amount by 0.25. The label is
        // put into the SQL text unescaped, so labels must contain no quote.
        def mutation(table: String, label: String): Unit =
          sql(
            source,
            s"UPDATE $table SET label='$label',revision=revision+1," +
              "amount=amount+0.1250,note='',updated_at='2026-10-25 01:02:03.123456' WHERE id=1",
            schema
          )

        // For "final", except in the two variants where the pipeline is expected to be paused,
        // this waits until every actor in the worker state has a checkpoint whose cursor sequence
        // equals the last sequence the store returns for that id. If the store's last sequence for
        // "a" is 7, a checkpoint with sequence 7 must exist; an empty read gives 0 and passes.
        def save(label: String, c: Child): Unit = {
          if label == "final" then
            if variant != "R13-reject" && variant != "R14-capacity" then
              awaitCondition("J caught up to captured groups") {
                val actors = c.state().fields("actors").asJsObject.fields
                actors.forall { case (id, value) =>
                  val last = store.read(id, 0L, 1000).lastOption.map(_.sequence).getOrElse(0L)
                  val checkpoints = value.asJsObject.fields("checkpoints").asInstanceOf[JsArray].elements
                  last == 0L || checkpoints.exists(_.asJsObject.fields("cursor").asJsObject.fields("sequence") == JsNumber(last))
                }
              }
          // Evidence holds the worker state, comparisons of all seven pairs, the ledger rows
          // ordered by group_id, open InnoDB transactions on both servers and state-server
          // sessions in this schema.
          write(
            dir,
            s"$label.json",
            JsObject(
              "case" -> JsString(scenario),
              "process" -> JsNumber(c.pid),
              "worker" -> c.state(),
              "comparisons" -> JsObject(names.map(table => table -> comparison(table, source, schema, state)).toMap),
              "T" -> withConnection(state, schema)(query(_, "SELECT * FROM pekko_sync_cdc_group_ledger ORDER BY group_id")),
              "stateTransactions" ->
                withConnection(state, schema)(query(_, "SELECT trx_mysql_thread_id,trx_state,trx_started,trx_query FROM information_schema.innodb_trx")),
              "sourceTransactions" ->
                withConnection(source, schema)(query(_, "SELECT trx_mysql_thread_id,trx_state,trx_started,trx_query FROM information_schema.innodb_trx")),
              "stateConnections" -> withConnection(state, schema)(
                query(_, s"SELECT ID,DB,COMMAND,STATE FROM information_schema.processlist WHERE DB='$schema'")
              )
            )
          )
        }

        // CRASH must end the worker with exit status 86, otherwise the assertion fails; the Child
        // is not used for commands afterwards.
        def crash(c: Child): Unit =
          c.send("CRASH")
          c.exit() shouldBe 86

        // Starts a worker with size 128 under the log label "recovered" and re-applies only table
        // a in recovery mode; callers must subscribe and apply any other table, such as f,
        // themselves.
        def restart(): Child =
          val r = start(128, "recovered")
          r.awaitEvent("PROCESS_READY")
          applyTable(r, "a", "a", recover = true)
          r

        // Launches a fresh JVM with a 512 MB heap and UTC as its default time zone, running the
        // worker object with the schema, capture id and size as arguments.
        def start(size: Int, label: String): Child =
          val executable = java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString
          // Worker JVM gets the file URLs of every URLClassLoader in the chain plus java.class.path
          val loaders = Iterator.iterate(Option(getClass.getClassLoader))(_.flatMap(loader => Option(loader.getParent)))
            .takeWhile(_.nonEmpty).flatten
            .collect { case loader: URLClassLoader => loader.getURLs.iterator }
            .flatten.filter(_.getProtocol == "file")
            .map(url => java.nio.file.Path.of(url.toURI).toString)
          // Loader URLs come first, then java.class.path entries; distinct keeps the first
          // occurrence of each path, so that order holds.
          val cp = (loaders ++ System.getProperty("java.class.path", "").split(File.pathSeparator).iterator)
            .filter(_.nonEmpty).toVector.distinct.mkString(File.pathSeparator)
          val builder = new ProcessBuilder(
            executable,
            "-Xmx512m",
            "-Duser.timezone=UTC",
            "-cp",
            cp,
            SharedCaptureMatrixWorker.getClass.getName.stripSuffix("$"),
            schema,
            captureId,
            size.toString
          )
          // Stderr is merged into stdout so the Child sees one stream, written to a per-label log
          // file in dir.
          builder.redirectErrorStream(true)
          builder.environment().put("CAPTURE_STATE_PORT", state.port.toString)
          // Only the R16-source recovery start receives CDC_WINDOW_MYSQL_PORT, set to the state
          // server's port.
          if variant == "R16-source" && label == "missing-D" then
            builder.environment().put("CDC_WINDOW_MYSQL_PORT", state.port.toString)
          // The capacity variant passes a 131072 value to every worker it starts, including the
          // original.
          if variant == "R14-capacity" then
            builder.environment().put("CAPTURE_LOG_CAPACITY", "131072")
          Child(builder.start(), dir.resolve(s"$label.log"))

        // Written before any worker starts, so the run's identifiers and the source binlog format
        // are recorded even if startup fails.
        write(
          dir,
          "environment.json",
          JsObject(
            "case" -> JsString(scenario),
            "schema" -> JsString(schema),
            "captureId" -> JsString(captureId),
            "sourceLineage" -> JsString(lineage),
            "fixtureBaseline" -> JsString("known copied baseline before B; not LOW/HIGH online initialization"),
            "sourceVersion" -> withConnection(source, schema)(
              query(_, "SELECT VERSION() AS version,@@binlog_format AS format,@@binlog_row_image AS row_image")
            )
          )
        )

        // Every scenario except R02 first establishes a baseline on table a: subscribe, apply, one
        // mutation and equality; R02 needs a has no subscription when its PREPARE is sent.
        try
          child = start(1, "original")
          child.awaitEvent("PROCESS_READY")
          // The readers must know the schema of all seven tables before any subscription is
          // attempted.
          awaitCondition("Reader Schema")(names.forall(store.schema(_).nonEmpty))
          if scenario != "R02" then
            subscribe(child, "a", "a")
            applyTable(child, "a", "a")
            mutation("a", "baseline")
            awaitCondition("baseline T/J")(tablesEqual("a", source, schema, state))
            save("baseline", child)

          scenario match
            // Tables b–e are added after the baseline; f and g must also report initialized=false
            // right after subscribing, before they are applied.
            case "R01" =>
              Vector("b", "c", "d", "e").foreach { id =>
                subscribe(child, id, id)
                applyTable(child, id, id)
                mutation(id, "before-add")
              }
              Vector("f", "g").foreach { id =>
                subscribe(child, id, id)
                store.subscription(id).get.initialized shouldBe false
                applyTable(child, id, id)
                mutation(id, "new-table")
              }
              mutation("a", "after-add")
              awaitCondition("seven tables equal")(names.forall(tablesEqual(_, source, schema, state)))
              save("final", child)

            // The crash comes after PREPARE but before any subscription; start is called directly
            // instead of restart, so there is no RECOVER_APPLY for a, and a is subscribed afresh.
            case "R02" =>
              child.send("PREPARE a a g1")
              child.awaitEvent("PREPARED")
              save("before-marker", child)
              crash(child)
              recovered = start(128, "recovered")
              recovered.awaitEvent("PROCESS_READY")
              subscribe(recovered, "a", "a")
              applyTable(recovered, "a", "a")
              mutation("a", "after-R02")
              awaitCondition("R02 equal")(tablesEqual("a", source, schema, state))
              save("final", recovered)

            // The armed point is B_BOUND for R06 and MARKER_RETURNED for R07; SUBSCRIBE is sent
            // without waiting for acceptance, because the worker stops at CUTPOINT and is crashed
            // there.
            case "R06" | "R07" =>
              child.send(s"ARM_ACK ${if scenario == "R06" then "B_BOUND" else "MARKER_RETURNED"}")
              child.awaitEvent("ARMED")
              child.send("SUBSCRIBE f f g1")
              child.awaitEvent("CUTPOINT")
              save("cut", child)
              crash(child)
              recovered = restart()
              subscribe(recovered, "f", "f")
              applyTable(recovered, "f", "f")
              mutation("f", "after-marker-crash")
              awaitCondition("F recovered")(tablesEqual("f", source, schema, state))
              save("final", recovered)

            // One source transaction changes rows id>=2 several times, including a NULL note. A
            // separate statement then moves the primary key from 1 to 101, which the worker must
            // apply as a delete plus insert; comparison keys rows by id, so a missed delete would
            // show up as an extra target row.
            case "R08" =>
              withConnection(source, schema) { connection =>
                connection.setAutoCommit(false)
                executeSql(connection, "UPDATE a SET revision=revision+1,amount=amount+1 WHERE id>=2")
                executeSql(connection, "UPDATE a SET note=NULL WHERE id=2")
                executeSql(connection, "UPDATE a SET label='same-transaction-again' WHERE id=2")
                connection.commit()
              }
              sql(source, "UPDATE a SET id=101 WHERE id=1", schema)
              child.awaitEvent("DELETE_CALLBACK_RETURNED")
              awaitCondition("PK pair applied")(tablesEqual("a", source, schema, state))
              save("final", child)

            case "R09" =>
              // The offsets table name uses the lowercase hex SHA-256 of captureId cut to 32
              // characters, that is the first 16 bytes; R16 computes the same value.
              val suffixHash = MessageDigest.getInstance("SHA-256").digest(captureId.getBytes(UTF_8))
                .map(byte => f"${byte & 0xff}%02x").mkString.take(32)
              // blocker is assigned before the lock is taken, so the finally block can release it
              // on failure. The uncommitted SELECT ... FOR UPDATE keeps the offsets rows locked
              // while the mutation is applied and the worker crashes. The rollback happens only
              // after the crash.
              blocker = DriverManager.getConnection(state.url(schema), state.user, state.password)
              blocker.setAutoCommit(false)
              query(blocker, s"SELECT * FROM capture_offsets_$suffixHash FOR UPDATE")
              mutation("a", "D-held")
              awaitCondition("L and T progress")(tablesEqual("a", source, schema, state))
              save("cut", child)
              crash(child)
              blocker.rollback()
              blocker.close()
              blocker = null
              recovered = restart()
              mutation("a", "after-rebatch")
              awaitCondition("rebatched equal")(tablesEqual("a", source, schema, state))
              save("final", recovered)

            // BETWEEN_ACK or MID_ACK picks the armed point; after restart the test only waits for
            // the primary key change to converge and makes no new mutation.
            case "R10" =>
              child.send(s"ARM_ACK ${if variant == "R10-mid" then "MID_ACK" else "BETWEEN_ACK"}")
              child.awaitEvent("ARMED")
              sql(source, "UPDATE a SET id=101 WHERE id=1", schema)
              child.awaitEvent("CUTPOINT")
              save("cut", child)
              crash(child)
              recovered = restart()
              awaitCondition("ACK recovery")(tablesEqual("a", source, schema, state))
              save("final", recovered)

            // Subscribing an absent table must fail with COMMAND_FAILED without stopping table a.
            // The DDL variants then change table a on the source after "final" is saved, and
            // expect the worker to report a captureFailure.
            case "R12" =>
              child.send("SUBSCRIBE missing absent_table g1")
              child.awaitEvent("COMMAND_FAILED")
              mutation("a", "schema-refusal-isolated")
              awaitCondition("A continues")(tablesEqual("a", source, schema, state))
              save("final", child)
              if variant != "R12" then
                val ddl = variant match
                  case "R12-ddl" => "ALTER TABLE a MODIFY label VARCHAR(256) NOT NULL"
                  case "R12-drop" => "DROP TABLE a"
                  case _ => "TRUNCATE TABLE a"
                sql(source, ddl, schema)
                awaitCondition("DDL pauses capture")(child.state().fields("captureFailure") != JsNull)
                // After DROP TABLE the source side cannot be queried, so only the target rows are
                // recorded for R12-drop.
                write(dir, "ddl-pause.json", JsObject(
                  "worker" -> child.state(),
                  "comparison" -> (if variant == "R12-drop" then JsObject(
                    "sourceTableMissing" -> JsBoolean(true),
                    "target" -> withConnection(state, schema)(query(_, "SELECT * FROM target_a ORDER BY id"))
                  ) else comparison("a", source, schema, state))
                ))

            // REJECT_J must leave actor a's recovery phase at "blocked" without any crash; T_J
            // instead crashes at CUTPOINT, checks that replay makes the tables equal, then checks
            // that a new mutation still flows.
            case "R13" =>
              child.send(s"ARM_APP ${if variant == "R13-reject" then "REJECT_J" else "T_J"}")
              child.awaitEvent("ARMED")
              mutation("a", "T-before-J")
              if variant == "R13-reject" then
                awaitCondition("explicit rejection pauses") {
                  child.state().fields("actors").asJsObject.fields("a").asJsObject.fields("recovery") match
                    case details: JsObject => details.fields("phase") == JsString("blocked")
                    case _ => false
                }
                save("final", child)
              else
                child.awaitEvent("CUTPOINT")
                save("cut", child)
                crash(child)
                recovered = restart()
                awaitCondition("T/J replay equal")(tablesEqual("a", source, schema, state))
                mutation("a", "after-TJ-recovery")
                awaitCondition("T/J resumed")(tablesEqual("a", source, schema, state))
                save("final", recovered)

            // The capacity variant makes 200 updates and expects a captureFailure. The other
            // variant holds a at CUTPOINT, requires b to converge while a is held, then sends
            // RELEASE and expects both pairs to end equal.
            case "R14" =>
              if variant == "R14-capacity" then
                for i <- 1 to 200 do mutation("a", s"capacity-$i")
                awaitCondition("capacity safely pauses")(child.state().fields("captureFailure") != JsNull)
                save("final", child)
              else
                subscribe(child, "b", "b")
                applyTable(child, "b", "b")
                child.send("ARM_APP T_J")
                child.awaitEvent("ARMED")
                mutation("a", "slow-A")
                child.awaitEvent("CUTPOINT")
                mutation("b", "independent-B")
                awaitCondition("B not blocked by A")(tablesEqual("b", source, schema, state))
                save("cut", child)
                child.send("RELEASE")
                child.awaitEvent("GATE_RELEASED")
                awaitCondition("both equal") {
                  tablesEqual("a", source, schema, state) && tablesEqual("b", source, schema, state)
                }
                save("final", child)

            // After unsubscribe and CAPTURE_STOPPED, the count of entries read for "a" must stay
            // the same 300 ms after a new mutation. A new subscription a2 on the same table in
            // generation g2 must get a non-empty b field and start with no entries.
            case "R15" =>
              child.send("PREPARE f f g1")
              child.awaitEvent("PREPARED")
              child.send("CANCEL_PENDING f")
              child.awaitEvent("PENDING_CANCELED")
              child.send("UNSUBSCRIBE a")
              child.awaitEvent("UNSUBSCRIBE_ACCEPTED")
              awaitCondition("capture K")(store.subscription("a").exists(_.status == "CAPTURE_STOPPED"))
              val n = store.read("a", 0L, 1000).size
              mutation("a", "unsubscribed")
              Thread.sleep(300L)
              store.read("a", 0L, 1000).size shouldBe n
              child.send("SUBSCRIBE a2 a g2")
              child.awaitEvent("SUBSCRIBE_ACCEPTED")
              awaitCondition("new generation B")(store.subscription("a2").exists(_.b.nonEmpty))
              store.read("a2", 0L, 1000) shouldBe empty
              save("final", child)

            case "R16" =>
              // A second worker with the same capture id must fail to start and exit non-zero
              // while the original keeps running; it is killed in any case.
              val second = start(1, "duplicate-owner")
              try
                second.awaitEvent("START_FAILED")
                second.exit() should not be 0
              finally second.kill()
              mutation("a", "original-owner-continues")
              awaitCondition("A after duplicate")(tablesEqual("a", source, schema, state))
              val suffixHash = MessageDigest.getInstance("SHA-256").digest(captureId.getBytes(UTF_8))
                .map(byte => f"${byte & 0xff}%02x").mkString.take(32)
              // Holding the offsets lock keeps the stored position behind while the new mutation
              // is still applied, so the binary logs purged later are the ones that position still
              // needs.
              if variant == "R16-binlog" then
                blocker = DriverManager.getConnection(state.url(schema), state.user, state.password)
                blocker.setAutoCommit(false)
                query(blocker, s"SELECT * FROM capture_offsets_$suffixHash FOR UPDATE")
                mutation("a", "needed-after-durable-D")
                awaitCondition("captured past held D")(tablesEqual("a", source, schema, state))
              // The original is crashed, then exactly one kind of persisted state is removed or
              // altered per variant. Plain R16 deletes the offsets rows, and R16-source and
              // R16-binlog change nothing on the state server here.
              save("before-missing-D", child)
              crash(child)
              if blocker != null then
                blocker.rollback()
                blocker.close()
                blocker = null
              if variant == "R16-registry" then
                sql(state, "DELETE FROM pekko_capture_subscriptions WHERE request_id='a'", schema)
              else if variant == "R16-history" then
                sql(state, s"DELETE FROM capture_history_$suffixHash", schema)
              else if variant == "R16-log" then
                sql(state, "DELETE FROM pekko_capture_log WHERE kind='GROUP'", schema)
              else if variant == "R16-lineage" then
                sql(state, "UPDATE pekko_capture_readers SET lineage='wrong-lineage'", schema)
              else if variant != "R16-source" && variant != "R16-binlog" then
                sql(state, s"DELETE FROM capture_offsets_$suffixHash", schema)
              if variant == "R16-binlog" then
                // The binlog variant refuses to run unless the source port is exactly 13365.
                require(source.port == 13365, "binlog fault is restricted to the dedicated lab instance")
                val base = java.nio.file.Path.of("/tmp/pekko-shared-capture-20261025")
                val archive = base.resolve(s"preserved-binlogs-$suffix")
                Files.createDirectories(archive)
                // The flush rotates to a new file, so every listed log except the last is closed.
                // Those logs and the index are copied from base, and Files.copy throws if a file
                // is missing there or already exists in the archive.
                sql(source, "FLUSH BINARY LOGS", schema)
                val logs = withConnection(source, schema)(query(_, "SHOW BINARY LOGS")).elements
                  .map(row => row.asJsObject.fields.find(_._1.equalsIgnoreCase("Log_name")).get._2.convertTo[String])
                  .toVector
                logs.dropRight(1).foreach { name =>
                  require(name.matches("mysql-bin\\.[0-9]+"))
                  Files.copy(base.resolve(name), archive.resolve(name))
                }
                Files.copy(base.resolve("mysql-bin.index"), archive.resolve("mysql-bin.index"))
                write(
                  dir,
                  "binlog-archive.json",
                  JsObject("privateArchive" -> JsString(archive.toString), "files" -> JsArray(logs.map(JsString(_))))
                )
                // Every log before the newest is purged, so the position left behind by the held
                // lock can no longer be read from the server.
                sql(source, s"PURGE BINARY LOGS TO '${logs.last}'", schema)
              // For R16-binlog the recovered worker must start and then report a captureFailure;
              // for every other R16 variant it must report START_FAILED and exit non-zero.
              recovered = start(128, "missing-D")
              if variant == "R16-binlog" then
                recovered.awaitEvent("PROCESS_READY")
                awaitCondition("missing required binlog pauses")(recovered.state().fields("captureFailure") != JsNull)
                write(dir, "rejected-reader.json", recovered.state())
              else
                recovered.awaitEvent("START_FAILED")
                recovered.exit() should not be 0
              write(dir, "final.json", JsObject(
                "safePause" -> JsBoolean(true),
                "L" -> store.evidence,
                "comparison" -> comparison("a", source, schema, state)
              ))

            // R04 gives C0; any variant ending in "rollback" gives LATE_ROLLBACK; R11 and
            // R03-late-commit give LATE_COMMIT; R03 and R05 give C1. R03 is armed with
            // ARM_CONTROL, all others with ARM_L.
            case "R03" | "R04" | "R05" | "R11" =>
              val mode =
                if scenario == "R04" then "C0"
                else if variant.endsWith("rollback") then "LATE_ROLLBACK"
                else if scenario == "R11" || variant == "R03-late-commit" then
                  "LATE_COMMIT"
                else "C1"
              child.send(s"${if scenario == "R03" then "ARM_CONTROL" else "ARM_L"} $mode")
              child.awaitEvent("ARMED")
              child.send("SUBSCRIBE f f g1")
              child.awaitEvent("CUTPOINT")
              save("before-resolution", child)
              // The LATE modes ask the worker to resolve the held transaction; the others have it
              // drop and then release a response.
              if mode.startsWith("LATE") then
                child.send("RESOLVE_TX")
                child.awaitEvent("TX_RESOLVE_REQUESTED")
              else
                child.send("DROP_RESPONSE")
                child.awaitEvent("RESPONSE_RELEASED")
              // R03 must surface as a failed SUBSCRIBE command, while the other scenarios must
              // show a captureFailure in the worker state.
              if scenario == "R03" then
                awaitCondition("lost source COMMIT reply") {
                  child.events.exists { event =>
                    event.fields("kind") == JsString("COMMAND_FAILED") &&
                    event.fields.get("command").contains(JsString("SUBSCRIBE"))
                  }
                }
              else
                awaitCondition("capture stopped on uncertain L") {
                  child.state().fields("captureFailure") != JsNull
                }
              save("cut", child)
              crash(child)
              recovered = restart()
              subscribe(recovered, "f", "f")
              applyTable(recovered, "f", "f")
              mutation("a", "recovered")
              mutation("f", "recovered-F")
              awaitCondition("recovered A/F") {
                tablesEqual("a", source, schema, state) && tablesEqual("f", source, schema, state)
              }
              save("final", recovered)

          // Reached only when no step above threw, so result.json marks a passing run.
          write(
            dir,
            "result.json",
            JsObject(
              "scenario" -> JsString(scenario),
              "variant" -> JsString(variant),
              "status" -> JsString("passed"),
              "initializationImplemented" -> JsBoolean(false)
            )
          )
        finally
          // Order matters: the held lock is released first, then workers are killed and must be
          // dead, and only then are sessions in the schema expected to drain. require turns a
          // worker that survives kill into an error.
          if blocker != null then
            blocker.rollback()
            blocker.close()
          Vector(recovered, child).filter(_ != null).foreach { process =>
            process.kill()
            require(!process.alive, "owned worker did not exit")
          }
          awaitCondition("owned database sessions released") {
            connections(source, schema).elements.isEmpty && connections(state, schema).elements.isEmpty
          }
          write(
            dir,
            "cleanup.json",
            JsObject(
              "workersExited" -> JsBoolean(true),
              "sourceConnections" -> connections(source, schema),
              "stateConnections" -> connections(state, schema)
            )
          )
      }
    }
  }

  /**
   * Excluding CONNECTION_ID() stops the query's own session from being counted, so an empty array
   * means no other session uses the schema.
   */
  private def connections(settings: Settings, schema: String): JsArray =
    withConnection(settings, schema)(query(
      _,
      s"SELECT ID,DB,COMMAND,STATE FROM information_schema.processlist WHERE DB='$schema' AND ID<>CONNECTION_ID()"
    ))

  /**
   * Each statement opens and closes its own connection.
   */
  private def sql(settings: Settings, statement: String, schema: String): Unit =
    withConnection(settings, schema)(executeSql(_, statement))

  private def tablesEqual(
      table: String,
      source: Settings,
      schema: String,
      state: Settings
  ): Boolean =
    // Equality here means the whole ordered result arrays match, not only the per-id difference
    // list.
    comparison(table, source, schema, state).fields("equal") == JsBoolean(true)

  /**
   * "equal" compares the full ordered arrays, while differences, missing and extra are keyed by
   * id. Only fields present in the source row are checked, and fieldsCompared counts source
   * fields. With source ids {1,2} and target ids {2,3}, missing is [1], extra is [3], and
   * differences can involve only id 2.
   */
  private def comparison(
      table: String,
      source: Settings,
      schema: String,
      state: Settings
  ): JsObject =
    val left = withConnection(source, schema)(query(_, s"SELECT * FROM $table ORDER BY id"))
    val right = withConnection(state, schema)(query(_, s"SELECT * FROM target_$table ORDER BY id"))
    val l = left.elements.map(_.asJsObject).map(row => row.fields("id") -> row).toMap
    val r = right.elements.map(_.asJsObject).map(row => row.fields("id") -> row).toMap
    val differences = (l.keySet intersect r.keySet).toVector.flatMap { id =>
      l(id).fields.toVector.collect {
        case (field, value) if r(id).fields.get(field) != Some(value) =>
          JsObject("id" -> id, "field" -> JsString(field), "source" -> value, "target" -> r(id).fields.getOrElse(field, JsNull))
      }
    }
    JsObject(
      "source" -> left,
      "target" -> right,
      "equal" -> JsBoolean(left == right),
      "fieldsCompared" -> JsNumber(l.values.map(_.fields.size).sum),
      "differences" -> JsArray(differences),
      "missing" -> JsArray((l.keySet -- r.keySet).toVector),
      "extra" -> JsArray((r.keySet -- l.keySet).toVector)
    )
