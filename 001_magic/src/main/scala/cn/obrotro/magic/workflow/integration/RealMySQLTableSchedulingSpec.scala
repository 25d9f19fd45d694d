/*
 * Runs each named fault scenario as an integration test against a real MySQL server, forking a
 * child JVM that runs the table scheduling process and steering it with scenario-specific
 * commands. Each run provisions a fresh randomly named schema and writes JSON evidence under
 * target/table-scheduling. It then waits until every table reaches a terminal phase and checks
 * reader and attach limits, pool closure, source/target comparisons and audit counts. T_J_CRASH
 * kills the first child, requeues its running tasks directly in the database and starts a
 * recovering child. Whichever children were started are killed in the finally block.
 */
package cn.obrotro.magic.workflow.integration

import java.net.URLClassLoader
import java.nio.file.{Files, Path}
import java.util.UUID

import scala.concurrent.duration.*
import scala.util.Try
import scala.util.control.NonFatal

import spray.json.*

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.*
import cn.obrotro.magic.workflow.integration.TableSchedulingExperimentSupport.*

class RealMySQLTableSchedulingSpec extends AnyWordSpec with Matchers {

  /**
   * Each name becomes its own test case, is passed to the child as its third argument, and selects
   * which driver steps run below.
   */
  private val scenarios = Vector(
    "BASELINE",
    "HELD_REDELIVERY",
    "COORDINATOR_RESTART",
    "T_J_CRASH",
    "J_REPLY_LOST",
    "READ_T",
    "STOP_READ_T",
    "CLOSE_UNKNOWN",
    "RELEASE_REPLY_LOST",
    "GRANT_REPLY_LOST",
    "BIND_REPLY_LOST",
    "RELEASE_REPLY_HELD",
    "STALE_DISPOSITION",
    "STOP_RELEASE_RETRY")

  "bounded multi-table scheduling with real MySQL Source/Journal/Sink and Cluster Sharding" should {
    scenarios.foreach { scenario =>
      s"retain full-field and resource evidence for $scenario" taggedAs ExternalIntegration in {
        // Cancels rather than fails unless RUN_MYSQL_TABLE_SCHEDULING is exactly "1", so ordinary
        // builds skip the external database.
        if (!sys.env.get("RUN_MYSQL_TABLE_SCHEDULING").contains("1")) {
          cancel("external_blocked: isolated loopback MySQL and explicit flag required")
        }
        val settings = Settings.environment()
        // The suffix is the first 12 characters of a dash-free UUID, and the evidence directory
        // reuses it, so repeated runs get separate schemas and folders.
        val schema = s"pekko_test_cdc_window_${UUID.randomUUID().toString.replace("-", "").take(12)}"
        val dir = Path.of("target", "table-scheduling", s"$scenario-${schema.takeRight(12)}").toAbsolutePath
        Files.createDirectories(dir)
        provision(settings, schema)
        write(dir, "environment.json", JsObject(
          "schema" -> JsString(schema), "scenario" -> JsString(scenario),
          "tables" -> JsNumber(TableCount), "D" -> JsString("N/A"),
          "mysql" -> withConnection(settings, schema)(query(_, "SELECT VERSION() AS version,@@server_uuid AS server_uuid"))))

        // Forks a child JVM running the scheduling process with this test's classpath and database settings.
        def start(mode: String, name: String): Child = {
          // Walks the class loader chain from this class's loader up to the root and collects the
          // file URLs of every URLClassLoader, then appends java.class.path. The child therefore
          // sees the same classes even when the test runner uses layered loaders; empty entries
          // and duplicates are dropped before joining.
          val classpath = Iterator.iterate(Option(getClass.getClassLoader))(_.flatMap(loader => Option(loader.getParent)))
            .takeWhile(_.nonEmpty).flatten
            .collect { case loader: URLClassLoader => loader.getURLs.iterator }.flatten
            .filter(_.getProtocol == "file").map(url => Path.of(url.toURI).toString) ++
            System.getProperty("java.class.path", "").split(java.io.File.pathSeparator).iterator
          // The main class name is the process object's runtime class name with its trailing $
          // removed; the arguments are schema, mode and scenario.
          val builder = new ProcessBuilder(
            Path.of(sys.props("java.home"), "bin", "java").toString,
            "-Xmx768m", "-Duser.timezone=UTC", "-cp", classpath.filter(_.nonEmpty).toVector.distinct.mkString(java.io.File.pathSeparator),
            RealMySQLTableSchedulingProcess.getClass.getName.stripSuffix("$"), schema, mode, scenario)
          // Merges stderr into stdout so one stream feeds the child's log file.
          builder.redirectErrorStream(true)
          // Database settings reach the child through environment variables rather than
          // command-line arguments.
          builder.environment.put("CDC_WINDOW_MYSQL_HOST", settings.host)
          builder.environment.put("CDC_WINDOW_MYSQL_PORT", settings.port.toString)
          builder.environment.put("CDC_WINDOW_MYSQL_USER", settings.user)
          builder.environment.put("CDC_WINDOW_MYSQL_PASSWORD", settings.password)
          new Child(builder.start(), dir.resolve(s"$name.log"))
        }

        def tasks(child: Child): Vector[JsObject] =
          child.state().fields("tasks").asInstanceOf[JsArray].elements.map(_.asJsObject)

        // These start as null so the catch and finally blocks can tell which children were
        // actually started.
        var original: Child = null
        var recovered: Child = null
        try {
          original = start("fresh", "original")
          val ready = original.awaitEvent("PROCESS_READY")
          // The .get fails the test if no COLD_QUEUED event was logged; the queued state must not
          // yet hold any readers or engines.
          val cold = original.events.find(_.fields("kind") == JsString("COLD_QUEUED")).get
          cold.fields("readers") shouldBe JsNumber(0)
          cold.fields("engines") shouldBe JsNumber(0)
          // Only these scenarios wait for a CUTPOINT and inject a fault; the rest go straight to
          // the completion wait.
          if (Set("HELD_REDELIVERY", "COORDINATOR_RESTART", "T_J_CRASH",
            "J_REPLY_LOST", "READ_T", "STOP_READ_T", "RELEASE_REPLY_HELD",
            "STALE_DISPOSITION", "STOP_RELEASE_RETRY").contains(scenario)) {
            // The cutpoint may already have been logged by now, so the recorded events are
            // searched before waiting.
            val cut = original.events.find(_.fields("kind") == JsString("CUTPOINT")).getOrElse(original.awaitEvent("CUTPOINT"))
            if (Set("READ_T", "STOP_READ_T", "STOP_RELEASE_RETRY").contains(scenario)) {
              original.awaitEvent("READ_FAILURE_DURING_T")
              Thread.sleep(500L)
              // Within the 500 ms pause after the read failure, table-00 must not have confirmed a
              // RetrySnapshotSplit or BlockSnapshotSplit update.
              val early = original.events.filter(event => event.fields("kind") == JsString("J_CONFIRMED") && event.fields("workflow") == JsString("table-00"))
              early.exists(event => Set("RetrySnapshotSplit", "BlockSnapshotSplit").contains(event.fields("update").convertTo[String])) shouldBe false
            }
            if (scenario == "RELEASE_REPLY_HELD") {
              cut.fields("otherTablesCompleted") shouldBe JsNumber(15)
              // Passes once a T_CONFIRMED for table-00 appears after the CUTPOINT event while the
              // release reply is still held.
              awaitCondition("next window progresses before the old control reply returns", 10.seconds) {
                val current = original.events; val index = current.indexWhere(_.fields("kind") == JsString("CUTPOINT"))
                current.drop(index + 1).exists(event => event.fields("kind") == JsString("T_CONFIRMED") && event.fields("workflow") == JsString("table-00"))
              }
            }
            if (scenario == "STALE_DISPOSITION") {
              original.awaitEvent("NEXT_WINDOW_READ_HELD")
              original.awaitEvent("STALE_RETRY_RETURNED")
              // After the stale retry returns, table-00 must still be running, under a grant other
              // than the one the cutpoint released.
              val current = tasks(original).find(_.fields("workflow_id") == JsString("table-00")).get
              current.fields("phase") shouldBe JsString("running")
              current.fields("grant_id") should not be cut.fields("releasedGrant")
              write(dir, "stale-disposition-after-retry.json", capture(settings, schema, original))
            }
            write(dir, "cut.json", capture(settings, schema, original)); write(dir, "cut-event.json", cut)
            scenario match {
              case "HELD_REDELIVERY" => original.send("START_DISPATCHER")
              case "T_J_CRASH" =>
                // Records every other connection on this schema, excluding the observer's own, so
                // their disappearance can be confirmed after the kill.
                val before = withConnection(settings, schema)(query(_,
                  s"SELECT ID FROM information_schema.processlist WHERE DB='$schema' AND ID<>CONNECTION_ID()"))
                write(dir, "connections-before-kill.json", before); original.kill(); original.alive shouldBe false
                // Only all-digit IDs go into the IN list; if none remain, the wait is skipped.
                val ids = before.elements.map(_.asJsObject.fields("ID").convertTo[String]).filter(_.forall(Character.isDigit))
                if (ids.nonEmpty) awaitCondition("old JVM database connections physically gone", 30.seconds) {
                  withConnection(settings, schema)(query(_, s"SELECT ID FROM information_schema.processlist WHERE ID IN (${ids.mkString(",")})")).elements.isEmpty
                }
                // Requeue the dead owner's running tasks under the admission lock.
                val owner = ready.fields("owner").convertTo[String]
                // Takes the admission lock row FOR UPDATE inside a manual transaction, so the
                // requeue is serialized with admission. It returns the killed owner's running
                // tasks to ready with grant and owner cleared, and yields the updated row count.
                val changed = withConnection(settings, schema) { connection =>
                  connection.setAutoCommit(false)
                  query(connection, "SELECT queue_sequence FROM pekko_table_admission_lock WHERE id=1 FOR UPDATE")
                  val statement = connection.prepareStatement(
                    "UPDATE pekko_table_tasks SET phase='ready',grant_id=NULL,owner_id=NULL WHERE owner_id=? AND phase='running'")
                  statement.setString(1, owner)
                  val rows = try statement.executeUpdate() finally statement.close()
                  connection.commit(); rows
                }
                write(dir, "confirmed-owner-stop-requeue.json", JsObject("automatic" -> JsBoolean(false), "pid" -> JsNumber(original.pid),
                  "processTerminated" -> JsBoolean(true), "oldConnectionsGone" -> JsBoolean(true), "rows" -> JsNumber(changed)))
                recovered = start("recover", "recovered"); recovered.awaitEvent("PROCESS_READY")
              case "COORDINATOR_RESTART" =>
                original.send("RESTART_DISPATCHER"); original.awaitEvent("DISPATCHER_RESTARTED")
                write(dir, "after-coordinator-restart.json", capture(settings, schema, original)); original.send("RELEASE")
              case "J_REPLY_LOST" => original.send("DROP_J")
              case "STOP_READ_T" | "STOP_RELEASE_RETRY" =>
                original.send("STOP_TABLE"); if (scenario == "STOP_RELEASE_RETRY") original.awaitEvent("CANCEL_STARTED")
                Thread.sleep(500L); write(dir, "stopping-before-release.json", capture(settings, schema, original)); original.send("RELEASE")
              case _ => original.send("RELEASE")
            }
          }

          // Completion is observed on the recovered child when one exists, otherwise on the
          // original.
          val live = Option(recovered).getOrElse(original)
          val snapshots = Vector.newBuilder[JsObject]
          // Each poll stores the child state plus per-command connection counts. Any blocked or
          // unknown phase aborts at once, except in CLOSE_UNKNOWN, where table-00 alone may end
          // unknown.
          awaitCondition("all tables terminal or deliberately quarantined", 180.seconds) {
            val state = live.state()
            val database = withConnection(settings, schema)(query(_,
              s"SELECT COMMAND,COUNT(*) AS n FROM information_schema.processlist WHERE DB='$schema' GROUP BY COMMAND"))
            snapshots += JsObject((state.fields + ("physicalConnectionsIncludingObserver" -> database)))
            val statuses = state.fields("tasks").asInstanceOf[JsArray].elements.map(_.asJsObject)
            if (scenario != "CLOSE_UNKNOWN" && statuses.exists(row => Set("blocked", "unknown").contains(row.fields("phase").convertTo[String])))
              throw new AssertionError("unexpected blocked/unknown table; see failure.json")
            statuses.size == TableCount && statuses.forall(row =>
              row.fields("phase") == JsString("completed") ||
                (scenario == "CLOSE_UNKNOWN" && row.fields("workflow_id") == JsString("table-00") && row.fields("phase") == JsString("unknown")))
          }
          write(dir, "state-observations.json", JsArray(snapshots.result()))
          // In CLOSE_UNKNOWN one entity, the quarantined table's, may stay alive; otherwise every
          // managed entity must passivate.
          awaitCondition("managed completed entities passivated", 30.seconds) { live.state().fields("entities").convertTo[Int] <= (if (scenario == "CLOSE_UNKNOWN") 1 else 0) }
          val finalEvidence = capture(settings, schema, live)
          write(dir, "final.json", finalEvidence)
          write(dir, "events.json", JsObject("original" -> JsArray(original.events), "recovered" -> JsArray(Option(recovered).toVector.flatMap(_.events))))
          val control = finalEvidence.fields("control").asJsObject
          control.fields("maxReaders").convertTo[Int] should be <= 8
          control.fields("maxAttached").convertTo[Int] should be <= 4
          // In CLOSE_UNKNOWN the quarantined table keeps exactly one attachment, while readers
          // must still drop to zero.
          control.fields("attached").convertTo[Int] shouldBe (if (scenario == "CLOSE_UNKNOWN") 1 else 0)
          control.fields("readers") shouldBe JsNumber(0)
          control.fields("sourcePoolsClosed") shouldBe JsBoolean(true)
          control.fields("targetPoolsClosed") shouldBe JsBoolean(true)
          val comparisons = finalEvidence.fields("comparison").asInstanceOf[JsArray].elements.map(_.asJsObject)
          comparisons.foreach { comparison =>
            // The quarantined table 0 must differ from its source; every other comparison must be
            // equal.
            if (scenario == "CLOSE_UNKNOWN" && comparison.fields("table") == JsNumber(0))
              comparison.fields("equal") shouldBe JsBoolean(false)
            else comparison.fields("equal") shouldBe JsBoolean(true)
          }
          val audit = finalEvidence.fields("audit").asInstanceOf[JsArray].elements.map(_.asJsObject)
          // Audit rows must all be inserts. Per table, the audit count must match targetCount; for
          // example, a table with targetCount 100 needs exactly 100 audit rows carrying its
          // table_id as a string.
          audit.forall(_.fields("op") == JsString("I")) shouldBe true
          comparisons.foreach { comparison =>
            val table = comparison.fields("table").convertTo[Int]
            audit.count(_.fields("table_id") == JsString(table.toString)) shouldBe comparison.fields("targetCount").convertTo[Int]
          }
          // Recovery must replay table-00's T confirmation in the new process.
          if (scenario == "T_J_CRASH") recovered.events.exists(event =>
            event.fields("kind") == JsString("T_CONFIRMED") && event.fields("workflow") == JsString("table-00") &&
              event.fields("replay") == JsBoolean(true)) shouldBe true
          // These scenarios must have actually dropped a control commit reply.
          if (Set("RELEASE_REPLY_LOST", "GRANT_REPLY_LOST", "BIND_REPLY_LOST").contains(scenario))
            original.events.exists(_.fields("kind") == JsString("CONTROL_COMMIT_RESULT_LOST")) shouldBe true
          write(dir, "result.json", JsObject("passed" -> JsBoolean(true), "classification" ->
            JsString(if (scenario == "CLOSE_UNKNOWN") "one_table_quarantined_others_converged" else "all_tables_converged"),
            "schema" -> JsString(schema)))
        } catch {
          case NonFatal(error) =>
            write(dir, "failure-message.json", JsString(error.toString))
            // Evidence is captured only from a child that is still alive, preferring the recovered
            // one. A failing capture is ignored so the original error is rethrown.
            val child = Option(recovered).orElse(Option(original)).filter(_.alive)
            child.foreach { value =>
              Try(capture(settings, schema, value)).foreach(evidence => write(dir, "failure.json", evidence))
            }
            throw error
        } finally {
          Option(original).foreach(_.kill()); Option(recovered).foreach(_.kill())
        }
      }
    }
  }
}
