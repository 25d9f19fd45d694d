/*
 * Runs one external integration test per listed variant against two distinct MySQL servers, a
 * separately launched worker JVM and that worker's HTTP API. Each test checks both server UUIDs
 * against expected values from the environment, builds a uniquely suffixed schema, tables and
 * accounts, then starts the worker and reads its HTTP port from a PROCESS_READY event. A branch
 * chosen by the variant prefix drives tasks through HTTP calls and line commands to the worker,
 * comparing source and target rows and writing JSON evidence into a per-run directory. On failure
 * it records the error with the password redacted and rethrows, and the finally block kills any
 * started child process.
 */
package cn.obrotro.magic.workflow.integration

import java.io.File
import java.net.URI
import java.net.URLClassLoader
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import java.time.Duration
import java.util.UUID

import scala.concurrent.duration.DurationInt
import scala.io.Source

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.{JsArray, JsBoolean, JsNull, JsNumber, JsObject, JsString, JsValue}
import spray.json.enrichString

import cn.obrotro.magic.connectors.mysql.source.capture.MySQLCaptureStore
import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.{IntJsonFormat, Settings, StringJsonFormat}

/**
 * The only shared member state is the variant list and the HTTP client; everything a test needs is
 * built inside that test's own body, so variants do not depend on each other's data.
 */
class CdcPlatformMatrixSpec extends AnyWordSpec with Matchers {
  /**
   * The first three characters of each name pick the branch in the match near the end. P02 also
   * widens the table set, and P03 and P08 start the worker with its start held.
   */
  private val variants = Vector(
    "P01-dynamic-seven",
    "P02-tail-capacity",
    "P03-queued-cancel",
    "P04-initializing-cancel",
    "P05-streaming-cancel",
    "P06-controlled-restart",
    "P07-unknown-owner",
    "P08-api-projection"
  )
  /**
   * One client serves every test; it bounds only the connect phase, and `call` sets a separate
   * 25-second timeout on each request.
   */
  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()

  "the resident CDC platform with real MySQL, Actor Journal and Sink" should {
    // Tests are registered while the class is constructed, one per variant, and each runs the
    // whole setup and teardown on its own.
    variants.foreach { variant =>
      s"preserve durable control, bounded execution and field evidence for $variant" taggedAs ExternalIntegration in {
        // Without the opt-in flag the test is reported as canceled, not failed, whereas the lease
        // check below throws and fails the test.
        if (!sys.env.get("RUN_CDC_PLATFORM_MATRIX").contains("1"))
          cancel("exclusive dual-MySQL platform fixture required")
        require(sys.env.get("CDC_LAB_EXCLUSIVE_LEASE").exists(_.nonEmpty), "exclusive slot lease required")
        val source = Settings.environment()
        val statePort = sys.env("CAPTURE_STATE_PORT").toInt
        // The state server reuses the source host and credentials with only the port changed, so
        // both servers must accept the same user and password.
        val state = source.copy(port = statePort)
        // Neither server may listen on one of these listed ports; a match aborts the test before
        // any schema is created.
        require(!Set(3306, 13365, 13366).contains(source.port) && !Set(3306, 13365, 13366).contains(state.port))

        // Connects without a default schema and returns the result rows; callers read only the
        // first row.
        def serverIdentity(settings: Settings): JsArray =
          CdcJournalWindowSupport.withConnection(settings, "") {
            CdcJournalWindowSupport.query(
              _,
              "SELECT @@server_uuid AS uuid,@@port AS port,@@datadir AS datadir,VERSION() AS version"
            )
          }

        val sourceIdentity = serverIdentity(source)
        val stateIdentity = serverIdentity(state)
        // The source UUID becomes the lineage given to the capture store and to the worker.
        val lineage =
          sourceIdentity.elements.head.asJsObject.fields("uuid").convertTo[String]
        val stateLineage =
          stateIdentity.elements.head.asJsObject.fields("uuid").convertTo[String]
        // Both UUIDs must equal their expected environment values and differ from each other,
        // which rules out two settings that reach the same server.
        require(
          lineage == sys.env("CAPTURE_EXPECT_SOURCE_UUID") &&
            stateLineage == sys.env("CAPTURE_EXPECT_STATE_UUID") &&
            lineage != stateLineage
        )
        // Twelve hex characters from a random UUID with the dashes removed make the schema,
        // capture id, account names and evidence folder unique per run, e.g. the accounts become
        // cs_ and ds_ followed by the same twelve characters.
        val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
        val schema = s"pekko_test_cdc_window_$suffix"
        val captureId = s"platform_$suffix"
        val sourceUser = s"cs_$suffix"
        val stateUser = s"ds_$suffix"
        val dir = Path
          .of(sys.env.getOrElse("CDC_PLATFORM_EVIDENCE", "target/cdc-platform-matrix"), s"$variant-$suffix")
          .toAbsolutePath
        Files.createDirectories(dir)

        def sql(settings: Settings, value: String): Unit =
          CdcJournalWindowSupport.withConnection(settings, schema)(CdcJournalWindowSupport.executeSql(_, value))

        // Both servers need the schema before the `sql` helper and the ledger setup below can
        // connect to it.
        CdcJournalWindowSupport.initialize(source, schema)
        CdcJournalWindowSupport.initialize(state, schema)
        // The ledger DDL resource is split on semicolons; each trimmed, non-empty piece runs as
        // its own statement in file order on the state server.
        CdcJournalWindowSupport.withConnection(state, schema) { connection =>
          val input          = getClass.getClassLoader.getResourceAsStream("db/mysql/pekko-sync-cdc-group-ledger-schema.sql")
          val ddl            =
            try Source.fromInputStream(input).mkString
            finally input.close()
          ddl
            .split(";")
            .map(_.trim)
            .filter(_.nonEmpty)
            .foreach(CdcJournalWindowSupport.executeSql(connection, _))
        }
        // P02 uses eleven tables, a through k inclusive, so its branch can start ten and then add
        // an eleventh; every other variant uses seven.
        val names          = if (variant.startsWith("P02")) ('a' to 'k').map(_.toString).toVector else Vector("a", "b", "c", "d", "e", "f", "g")
        // Each source table copies both the layout and the rows of source_rows, while each target_
        // table on the state server copies only the layout and starts empty.
        names.foreach { table =>
          sql(source, s"CREATE TABLE $table LIKE source_rows")
          sql(source, s"INSERT INTO $table SELECT * FROM source_rows")
          sql(state, s"CREATE TABLE target_$table LIKE source_rows")
        }

        // Every account gets full rights on the test schema only; the source account also gets the
        // global read and replication rights, and the state account does not.
        def account(settings: Settings, user: String, sourceRole: Boolean): Unit =
          CdcJournalWindowSupport.withConnection(settings, "") { connection =>
            // Backslashes are doubled before quotes are escaped, so the backslash added in front
            // of a quote is not doubled again: a'b\ becomes a\'b\\ inside the SQL literal.
            val password = settings.password.replace("\\", "\\\\").replace("'", "\\'")
            CdcJournalWindowSupport.executeSql(connection, s"CREATE USER '$user'@'%' IDENTIFIED BY '$password'")
            CdcJournalWindowSupport.executeSql(connection, s"GRANT ALL PRIVILEGES ON `$schema`.* TO '$user'@'%'")
            if (sourceRole)
              CdcJournalWindowSupport.executeSql(
                connection,
                s"GRANT SELECT, RELOAD, SHOW DATABASES, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO '$user'@'%'"
              )
          }

        account(source, sourceUser, sourceRole = true)
        account(state, stateUser, sourceRole = false)
        // The store gets a factory that opens a new state-server connection on each call; P03 and
        // P04 use it to inspect task subscriptions directly in the database.
        val store          = new MySQLCaptureStore(
          () => java.sql.DriverManager.getConnection(state.url(schema), state.user, state.password),
          captureId,
          lineage,
          128L << 20
        )
        // The manifest hash falls back to the word unfrozen when the variable is absent, so the
        // file is written either way.
        CdcJournalWindowSupport.write(
          dir,
          "environment.json",
          JsObject(
            "case"                  -> JsString(variant),
            "schema"                -> JsString(schema),
            "captureId"             -> JsString(captureId),
            "source"                -> sourceIdentity,
            "state"                 -> stateIdentity,
            "sourceCaptureAccount"  -> JsString(sourceUser),
            "stateSdkAccount"       -> JsString(stateUser),
            "sourceManifestSha256"  -> JsString(sys.env.getOrElse("BOOTSTRAP_SOURCE_MANIFEST_SHA256", "unfrozen")),
            "targetBaseline"        -> JsString("exclusive empty; no copied baseline")
          )
        )

        // These stay null until a child starts, which lets the catch and finally blocks tell which
        // processes exist; the port stays 0 until PROCESS_READY is read.
        var worker: CdcJournalWindowSupport.Child = null
        var recovered: CdcJournalWindowSupport.Child = null
        var port = 0

        // The holdStart flag reaches the worker as its last argument, in the string form true or
        // false.
        def start(label: String, holdStart: Boolean): CdcJournalWindowSupport.Child = {
          // Rebuild the test class path so the worker JVM loads the same classes.
          val loaders = Iterator
            .iterate(Option(getClass.getClassLoader))(_.flatMap(loader => Option(loader.getParent)))
            .takeWhile(_.nonEmpty)
            .flatten
            .collect { case loader: URLClassLoader => loader.getURLs.iterator }
            .flatten
            .filter(_.getProtocol == "file")
            .map(url => Path.of(url.toURI).toString)
          val inherited = System.getProperty("java.class.path", "").split(File.pathSeparator).iterator
          // The loader entries come first, then the JVM class path; blanks are dropped and
          // `distinct` keeps the first occurrence of each entry, so order is preserved.
          val classPath = (loaders ++ inherited).filter(_.nonEmpty).toVector.distinct.mkString(File.pathSeparator)
          val builder = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString,
            "-Xmx768m",
            "-Duser.timezone=UTC",
            "-cp",
            classPath,
            CdcPlatformMatrixWorker.getClass.getName.stripSuffix("$"),
            schema,
            captureId,
            sourceUser,
            stateUser,
            lineage,
            stateLineage,
            holdStart.toString
          )
          // Merging stderr into stdout lets one log file per child hold both streams.
          builder.redirectErrorStream(true)
          new CdcJournalWindowSupport.Child(builder.start(), dir.resolve(s"$label.log"))
        }

        // The port is read at call time, so reassigning it after a restart sends later calls to
        // the new worker. A POST with no body sends an empty string, and every response body is
        // parsed as JSON.
        def call(method: String, path: String, body: Option[JsValue] = None): (Int, JsValue) = {
          val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port/api/v1/$path"))
            .timeout(Duration.ofSeconds(25))
            .header("Content-Type", "application/json")
          val built =
            if (method == "GET") request.GET().build()
            else request.POST(HttpRequest.BodyPublishers.ofString(body.fold("")(_.compactPrint))).build()
          val response = client.send(built, HttpResponse.BodyHandlers.ofString())
          response.statusCode() -> response.body().parseJson
        }

        // The requestId defaults to the table name, so submitting the same table twice reuses the
        // same requestId; P08 relies on this to get back the same task.
        def submit(table: String, request: String = "", generation: String = "g1"): JsObject = {
          val requestId = if (request.nonEmpty) request else table
          val response = call(
            "POST",
            "cdc-tasks",
            Some(
              JsObject(
                "requestId"   -> JsString(requestId),
                "captureId"   -> JsString(captureId),
                "table"       -> JsString(table),
                "generation"  -> JsString(generation),
                "targetTable" -> JsString(s"target_$table")
              )
            )
          )
          response._1 shouldBe 202
          response._2.asJsObject.fields("task").asJsObject
        }

        def get(id: String): JsObject = {
          val response = call("GET", s"cdc-tasks/$id")
          response._1 shouldBe 200
          response._2.asJsObject
        }

        def phase(id: String): String = get(id).fields("phase").convertTo[String]

        // Polls for up to 180 seconds until the task reports the STREAMING phase.
        def ready(id: String): Unit =
          CdcJournalWindowSupport.awaitCondition(s"platform durable STREAMING $id", 180.seconds) {
            phase(id) == "STREAMING"
          }

        def cancelTask(id: String): JsObject = {
          val response = call("POST", s"cdc-tasks/$id/cancel")
          response._1 shouldBe 202
          response._2.asJsObject
        }

        // Only row id=1 changes; the revision increment means repeated calls with the same label
        // still produce a visible difference.
        def mutate(table: String, value: String): Unit =
          sql(source, s"UPDATE $table SET label='$value',revision=revision+1,amount=amount+0.1250,note='',updated_at='2026-10-27 04:05:06.123456' WHERE id=1")

        // Rows are keyed by id. Field differences are checked only for ids present on both sides,
        // across the union of field names, and a field missing on one side is reported as JsNull.
        def comparison(table: String): JsObject = {
          val left = CdcJournalWindowSupport.withConnection(source, schema)(
            CdcJournalWindowSupport.query(_, s"SELECT * FROM $table ORDER BY id")
          )
          val right = CdcJournalWindowSupport.withConnection(state, schema)(
            CdcJournalWindowSupport.query(_, s"SELECT * FROM target_$table ORDER BY id")
          )
          val a = left.elements.map(_.asJsObject).map(value => value.fields("id") -> value).toMap
          val b = right.elements.map(_.asJsObject).map(value => value.fields("id") -> value).toMap
          val different = a.keySet.intersect(b.keySet).toVector.flatMap { identity =>
            (a(identity).fields.keySet ++ b(identity).fields.keySet).toVector.collect {
              case field if a(identity).fields.get(field) != b(identity).fields.get(field) =>
                JsObject(
                  "id" -> identity,
                  "field" -> JsString(field),
                  "source" -> a(identity).fields.getOrElse(field, JsNull),
                  "target" -> b(identity).fields.getOrElse(field, JsNull)
                )
            }
          }
          // The equal flag compares the whole ordered row arrays, while missing and extra list ids
          // found on only one side: source ids 1 and 2 against target id 1 gives missing [2].
          // fieldsCompared counts source fields only.
          JsObject(
            "source" -> left,
            "target" -> right,
            "fieldsCompared" -> JsNumber(a.values.map(_.fields.size).sum),
            "equal" -> JsBoolean(left == right),
            "missing" -> JsArray((a.keySet -- b.keySet).toVector),
            "extra" -> JsArray((b.keySet -- a.keySet).toVector),
            "differences" -> JsArray(different)
          )
        }

        def tablesEqual(table: String): Boolean =
          comparison(table).fields("equal") == JsBoolean(true)

        def save(label: String, child: CdcJournalWindowSupport.Child): Unit =
          CdcJournalWindowSupport.write(
            dir,
            s"$label.json",
            JsObject(
              "case" -> JsString(variant),
              "worker" -> child.state(),
              "comparisons" -> JsObject(
                names.map(table => table -> comparison(table)).toMap
              )
            )
          )

        // A server counts as idle when it has no sessions other than this query's own and the
        // excluded system users, and no open InnoDB transactions; both servers must pass.
        def idle: Boolean =
          Vector(source, state).forall { settings =>
            CdcJournalWindowSupport.withConnection(settings, "") { connection =>
              CdcJournalWindowSupport.query(
                connection,
                "SELECT ID FROM information_schema.PROCESSLIST WHERE ID<>CONNECTION_ID() AND USER NOT IN ('event_scheduler','system user')"
              ).elements.isEmpty &&
                CdcJournalWindowSupport.query(connection, "SELECT trx_id FROM information_schema.INNODB_TRX")
                  .elements.isEmpty
            }
          }

        // The stop must finish with the process gone and exit code 0; a timeout or any other code
        // fails the test.
        def stop(child: CdcJournalWindowSupport.Child): Unit = {
          child.send("STOP")
          CdcJournalWindowSupport.awaitCondition("worker bounded stop and eventual physical confirmation", 180.seconds)(!child.alive)
          child.exit() shouldBe 0
        }

        try {
          // P03 and P08 hold the worker's start so that submitted tasks stay QUEUED until
          // RELEASE_START is sent.
          worker = start("original", variant.startsWith("P03") || variant.startsWith("P08"))
          port = worker.awaitEvent("PROCESS_READY").fields("httpPort").convertTo[Int]

          variant.take(3) match {
            // Five tasks must reach STREAMING before two more are added, so the late tasks join a
            // capture that is already running; all seven then converge after the mutation.
            case "P01" =>
              val first = names.take(5).map(table => table -> submit(table).fields("taskId").convertTo[String]).toMap
              first.values.foreach(ready)
              val added = names.drop(5).map(table => table -> submit(table).fields("taskId").convertTo[String]).toMap
              names.foreach(table => mutate(table, "dynamic-seven"))
              (first ++ added).values.foreach(ready)
              CdcJournalWindowSupport.awaitCondition("seven platform tables equal", 180.seconds) {
                names.forall(table => tablesEqual(table))
              }
            case "P02" =>
              val first = names.take(10).map(table => submit(table).fields("taskId").convertTo[String])
              first.foreach(ready)
              val last = submit("k").fields("taskId").convertTo[String]
              ready(last)
              names.foreach(table => mutate(table, "eleven-tails"))
              CdcJournalWindowSupport.awaitCondition("eleven tails remain live", 180.seconds) {
                names.forall(table => tablesEqual(table))
              }
            // A task canceled while still queued must report PREEXEC_CANCEL evidence, and once the
            // capture becomes admission-ready it must have no subscription row.
            case "P03" =>
              val accepted = submit("a")
              val id = accepted.fields("taskId").convertTo[String]
              accepted.fields("phase") shouldBe JsString("QUEUED")
              cancelTask(id).fields("phase") shouldBe JsString("CANCELED")
              get(id).fields("initializationEvidence") shouldBe JsString("PREEXEC_CANCEL")
              worker.send("RELEASE_START")
              worker.awaitEvent("START_RELEASED")
              CdcJournalWindowSupport.awaitCondition("capture after canceled queue") {
                call("GET", "cdc-captures")._2.asJsObject.fields("items").asInstanceOf[JsArray]
                  .elements.head.asJsObject.fields("readiness") == JsString("ADMISSION_READY")
              }
              store.subscription(id) shouldBe None
            // The worker is armed to pause at READ_OPEN. Cancelling while it is held only changes
            // the desired state, and the phase becomes CANCELED after the gate is released; a
            // subscription row must still exist for the task.
            case "P04" =>
              worker.send("ARM READ_OPEN")
              worker.awaitEvent("ARMED")
              val id = submit("a").fields("taskId").convertTo[String]
              worker.awaitEvent("CUTPOINT")
              save("initialization-held", worker)
              cancelTask(id).fields("desiredState") shouldBe JsString("CANCELED")
              worker.send("RELEASE")
              worker.awaitEvent("GATE_RELEASED")
              CdcJournalWindowSupport.awaitCondition("initialization cancellation drained", 180.seconds) {
                phase(id) == "CANCELED"
              }
              store.subscription(id).get.k.nonEmpty shouldBe true
            // After task a is canceled its target snapshot must stay unchanged while table b keeps
            // converging; the second ready(b) confirms that b is still streaming.
            case "P05" =>
              val a = submit("a").fields("taskId").convertTo[String]
              val b = submit("b").fields("taskId").convertTo[String]
              ready(a)
              ready(b)
              cancelTask(a)
              CdcJournalWindowSupport.awaitCondition("streaming cancellation drained", 180.seconds) {
                phase(a) == "CANCELED"
              }
              val old = CdcJournalWindowSupport.withConnection(state, schema) {
                CdcJournalWindowSupport.query(_, "SELECT * FROM target_a ORDER BY id")
              }
              mutate("a", "after-K-not-delivered")
              mutate("b", "other-table-continues")
              CdcJournalWindowSupport.awaitCondition("other table continues after K", 180.seconds)(tablesEqual("b"))
              ready(b)
              CdcJournalWindowSupport.withConnection(state, schema) {
                CdcJournalWindowSupport.query(_, "SELECT * FROM target_a ORDER BY id")
              } shouldBe old
            // The source row changes while no worker runs, so the restarted worker must pick up
            // that change and bring target_a back to equal.
            case "P06" =>
              val id = submit("a").fields("taskId").convertTo[String]
              ready(id)
              save("before-controlled-stop", worker)
              stop(worker)
              CdcJournalWindowSupport.awaitCondition("first worker actual sessions and transactions end", 180.seconds) {
                idle
              }
              mutate("a", "between-clean-processes")
              recovered = start("recovered", false)
              port = recovered.awaitEvent("PROCESS_READY").fields("httpPort").convertTo[Int]
              ready(id)
              CdcJournalWindowSupport.awaitCondition("controlled restart fields equal", 180.seconds) {
                tablesEqual("a")
              }
            // The worker is crashed at the cutpoint and must exit with code 86. The replacement
            // must not report its owner as ACTIVE and must have created no engine.
            case "P07" =>
              worker.send("ARM BASELINE_T")
              worker.awaitEvent("ARMED")
              submit("a")
              worker.awaitEvent("CUTPOINT")
              save("active-grant-before-crash", worker)
              worker.send("CRASH")
              worker.exit() shouldBe 86
              CdcJournalWindowSupport.awaitCondition("crashed worker actual sessions and transactions end", 180.seconds) {
                idle
              }
              recovered = start("unproven-owner", false)
              port = recovered.awaitEvent("PROCESS_READY").fields("httpPort").convertTo[Int]
              val status = call("GET", "cdc-status")._2.asJsObject
              status.fields("ownerState") should not be JsString("ACTIVE")
              recovered.state().fields("engineCreations") shouldBe JsNumber(0)
            // With the start held, every task stays QUEUED, and the runtime health must not be
            // HEALTHY.
            case "P08" =>
              val rows = names.map(table => submit(table))
              val ids = rows.map(_.fields("taskId").convertTo[String]).sorted
              val repeated = submit("a")
              // Repeating requestId a must return the existing task rather than create a new one.
              repeated.fields("taskId") shouldBe rows.head.fields("taskId")
              var after: Option[String] = None
              var collected = Vector.empty[String]
              // Follow the keyset cursor until the listing reports no further page.
              while {
                val page = call("GET", s"cdc-tasks?pageSize=2${after.fold("")("&after=" + _)}")._2.asJsObject.fields
                collected ++= page("items").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("taskId").convertTo[String])
                after = page("nextAfter") match {
                  case JsString(value) => Some(value)
                  case JsNull          => None
                  case _               => fail("invalid keyset cursor")
                }
                after.nonEmpty
              } do ()
              // Comparing against the sorted ids requires the listing to return every task once,
              // in ascending taskId order across pages.
              collected shouldBe ids
              ids.foreach { id =>
                val row = get(id)
                row.fields("phase") shouldBe JsString("QUEUED")
                row.fields("runtimeHealth") should not be JsString("HEALTHY")
              }
              worker.send("RELEASE_START")
              worker.awaitEvent("START_RELEASED")
          }
          // After a restart the replacement is the live worker, so it is the one saved and
          // stopped.
          val current = Option(recovered).getOrElse(worker)
          save("final", current)
          stop(current)
          // release.json is written only after the stop and the idle wait have both succeeded.
          CdcJournalWindowSupport.awaitCondition("all platform sessions and transactions physically released", 180.seconds) {
            idle
          }
          CdcJournalWindowSupport.write(dir, "release.json", JsObject("workerExited" -> JsBoolean(true), "sourceAndStateIdle" -> JsBoolean(true)))
        } catch {
          // The failure snapshot is taken only from a live child, and its own errors are swallowed
          // so the original throwable is the one rethrown.
          case throwable: Throwable =>
            val current = Option(recovered).orElse(Option(worker))
            current.filter(_.alive).foreach { child =>
              try save("failure-state", child)
              catch { case _: Throwable => () }
            }
            CdcJournalWindowSupport.write(
              dir,
              "failure.json",
              JsObject(
                "errorClass" -> JsString(throwable.getClass.getSimpleName),
                "message"    -> JsString(Option(throwable.getMessage).getOrElse("").replace(source.password, "[REDACTED]"))
              )
            )
            throw throwable
        } finally {
          // Both children are killed even after a clean stop, so no worker process outlives a
          // test.
          if (recovered != null) recovered.kill()
          if (worker != null) worker.kill()
        }
      }
    }
  }
}
