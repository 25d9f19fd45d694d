/*
 * Each named scenario runs as its own test: it starts an old worker process and a candidate worker
 * process against a fresh MySQL schema, and checks when the old owner's task may be requeued by
 * hand. Both workers, the old owner id, the known ids and the observation log are local variables
 * shared by the nested helpers. The fixed order is: provision, start A, reach a cut point, capture
 * state, start B, refuse early requeues, kill A, wait for the database to drain, requeue, then let
 * B finish. Every stage writes JSON evidence under the target directory, and the finally block
 * cleans up and still writes that evidence.
 */
package cn.obrotro.magic.workflow.integration

import java.nio.file.{ Files, Path }
import java.util.UUID

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.duration._
import scala.util.Try
import scala.util.control.NonFatal

import org.scalatest.wordspec.AnyWordSpec
import org.scalatest.matchers.should.Matchers
import spray.json._

import cn.obrotro.magic.tags.ExternalIntegration

import CdcJournalWindowSupport._
import OwnerIsolationProbeSupport.ReleaseObservation

/** Runs an old and a candidate worker JVM against real MySQL per scenario and checks the owner isolation boundary before a test requeue. */
class RealMySQLOwnerIsolationSpec extends AnyWordSpec with Matchers {

  /**
   * Each name becomes one test case, and branches below match these names exactly or by the
   * "KILL_DB_" prefix, so renaming one changes which checks run.
   */
  val scenarios = Vector(
    "SIGSTOP_READ",
    "KILL_READ",
    "KILL_TARGET_TX",
    "KILL_T_BEFORE_J",
    "KILL_J_AFTER_STORE",
    "KILL_DB_TARGET_WAIT",
    "KILL_DB_JOURNAL_WAIT",
    "OBSERVER_DENIED")

  "independent JVM isolation with real MySQL Source, Actor Journal and Sink" should {
    scenarios.foreach { scenario =>
      s"retain the actual process and database boundary for $scenario" taggedAs ExternalIntegration in {
        // Unless the variable is exactly "1", the test is cancelled rather than failed.
        if (!sys.env.get("RUN_MYSQL_OWNER_ISOLATION").contains("1")) cancel(
          "external_blocked: explicit flag and disposable loopback MySQL required")
        val s = Settings.environment()
        // Twelve hex characters from a random UUID make the schema, lock name, output directory
        // and temporary user unique to this run.
        val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
        val schema = s"pekko_test_cdc_window_$suffix"
        val gate = s"owner-probe-$suffix"
        val dir = Path.of("target", "owner-isolation", s"$scenario-$suffix").toAbsolutePath
        Files.createDirectories(dir)
        OwnerIsolationProbeSupport.provision(s, schema, gate)
        write(
          dir,
          "environment.json",
          JsObject(
            "scenario" -> JsString(scenario),
            "schema" -> JsString(schema),
            "scope" -> JsString("test/operator isolation boundary; no production takeover implementation"),
            "D" -> JsString("N/A"),
            "sourceConsistency" -> JsString("quiescent")))
        // Reuses an event already seen, otherwise waits for it.
        def event(child: Child, kind: String): JsObject =
          // Recorded events are searched first, so a kind that already arrived is not awaited
          // again; if it arrived more than once, the earliest is returned.
          child.events.find(_.fields("kind") == JsString(kind)).getOrElse(child.awaitEvent(kind))
        // These stay null until started, which is why the finally block wraps them in Option.
        var a: Child = null
        var b: Child = null
        // This session holds the MySQL named lock, which belongs to the session, so it must stay
        // open until releaseGate and is closed only in the inner finally.
        val holder = OwnerIsolationProbeSupport.connection(s, schema, "observer", "gate")
        var owner = ""
        var ids = Vector.empty[Long]
        val observations = ArrayBuffer.empty[JsObject]
        // Known ids grow only from complete observations: ids [1,2] with knownIds [2,3] become
        // [1,2,3], and an incomplete result leaves them unchanged. Every call is appended to the
        // log together with A's process state.
        def observe(stage: String): JsObject = {
          val db = OwnerIsolationProbeSupport.observed(s, schema, owner, ids)
          if (db.fields.get("complete").contains(JsBoolean(true)))
            ids = (ids ++ db.fields("knownIds").asInstanceOf[JsArray].elements.map(_.convertTo[Long])).distinct
          observations += JsObject(
            "stage" -> JsString(stage),
            "process" -> OwnerIsolationProbeSupport.process(a),
            "database" -> db)
          db
        }
        var established = false
        var serverWorkAfterDeath = false
        var temporaryObserver: Option[String] = None
        // It is called before the drain wait and again in finally; MySQL's RELEASE_LOCK returns 0
        // or NULL instead of failing when the session no longer holds the lock.
        def releaseGate(): Unit = query(holder, s"SELECT RELEASE_LOCK('$gate') AS released")
        try {
          // The lock is taken with a zero timeout before A starts, so A's server statement blocks
          // inside GET_LOCK.
          if (scenario.startsWith("KILL_DB_"))
            query(holder, s"SELECT GET_LOCK('$gate',0) AS acquired")
              .elements.head.asJsObject.fields("acquired") shouldBe JsString("1")
          a = OwnerIsolationProbeSupport.start(s, schema, "fresh", scenario, gate, dir.resolve("worker-a.log"))
          val ready = event(a, "WORKER_READY")
          write(dir, "worker-a-identity.json", ready)
          owner = ready.fields("owner").convertTo[String]

          // For the journal wait, the gate row is armed while A is paused at BEFORE_JOURNAL_PAGE,
          // and only then is A told to continue.
          if (scenario == "KILL_DB_JOURNAL_WAIT") {
            event(a, "BEFORE_JOURNAL_PAGE")
            withConnection(s, schema) { connection =>
              executeSql(connection, "UPDATE owner_probe_journal_gate SET armed=true WHERE id=1")
            }
            a.send("RELEASE")
          } else event(a, "CUTPOINT")
          // Polls until one of A's sessions shows a user-lock state or a GET_LOCK statement while
          // A also has an open transaction, recording each poll.
          if (scenario.startsWith("KILL_DB_")) awaitCondition("actual server statement waiting inside the fixed gate", 15.seconds) {
            val db = observe("waiting-for-server-gate")
            db.fields("oldSessions").asInstanceOf[JsArray].elements.exists { row =>
              val fields = row.asJsObject.fields; fields("state").toString.toLowerCase.contains("user lock") || fields("info").toString.contains("GET_LOCK")
            } && db.fields("oldTransactions").asInstanceOf[JsArray].elements.nonEmpty
          }
          // This snapshot must be complete and include journal and control sessions; established
          // becomes true only after this and a PAGE_READ event, and it is passed to later
          // verdicts.
          val cutDb = observe("fixed-cut-before-isolation")
          cutDb.fields("complete") shouldBe JsBoolean(true)
          val roles = cutDb.fields("oldSessions").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("role"))
          roles should contain(JsString("journal"))
          roles should contain(JsString("control"))
          a.events.exists(_.fields("kind") == JsString("PAGE_READ")) shouldBe true
          established = true
          val cut = OwnerIsolationProbeSupport.capture(s, schema)
          write(dir, "cut.json", cut)
          // The first control row must belong to A and be running, and its grant id is used by
          // every requeue attempt below.
          val task = cut.fields("control").asInstanceOf[JsArray].elements.head.asJsObject
          val grant = task.fields("grant_id").convertTo[String]
          task.fields("owner_id") shouldBe JsString(owner)
          task.fields("phase") shouldBe JsString("running")
          // Killing inside the target transaction means a transaction is open but no T row is
          // committed yet; the later kill points need exactly one T row.
          if (Set("KILL_TARGET_TX", "KILL_DB_TARGET_WAIT").contains(scenario)) {
            cutDb.fields("oldTransactions").asInstanceOf[JsArray].elements should not be empty
            cut.fields("T").asInstanceOf[JsArray].elements shouldBe empty
          }
          if (Set("KILL_T_BEFORE_J", "KILL_J_AFTER_STORE", "KILL_DB_JOURNAL_WAIT").contains(scenario))
            cut.fields("T").asInstanceOf[JsArray].elements should have size 1

          b = OwnerIsolationProbeSupport.start(s, schema, "candidate", scenario, gate, dir.resolve("worker-b.log"))
          write(dir, "worker-b-identity.json", event(b, "WORKER_READY"))
          // B must be refused when it tries to bind as the old owner.
          b.send("TRY_OLD_BIND")
          event(b, "OLD_BIND_RESULT").fields("allowed") shouldBe JsBoolean(false)
          // A verdict without process death must make requeue throw, and an identical capture
          // afterwards shows the refused attempt wrote nothing.
          val beforeRejectedAttempt = OwnerIsolationProbeSupport.capture(s, schema)
          intercept[IllegalArgumentException] {
            OwnerIsolationProbeSupport.requeue(s, schema, owner, grant,
              OwnerIsolationProbeSupport.verdict(false, true, cutDb))
          }
          OwnerIsolationProbeSupport.capture(s, schema) shouldBe beforeRejectedAttempt

          // A stopped process is observed every 250 ms for two seconds; it stays alive with ps
          // state T, and its verdict must still forbid requeue.
          if (scenario == "SIGSTOP_READ") {
            OwnerIsolationProbeSupport.signal(a, "STOP")
            val begin = System.nanoTime()
            while (System.nanoTime() - begin < 2.seconds.toNanos) {
              observe("sigstop-process-still-live")
              Thread.sleep(250)
            }
            a.alive shouldBe true
            val p = OwnerIsolationProbeSupport.process(a)
            write(dir, "sigstop-process.json", p)
            p.fields("ps").convertTo[String] should include("T")
            val paused = observe("sigstop-verdict")
            OwnerIsolationProbeSupport.verdict(false, established, paused).permitsTestRequeue shouldBe false
            OwnerIsolationProbeSupport.capture(s, schema) shouldBe beforeRejectedAttempt
          }

          a.kill()
          a.alive shouldBe false
          write(dir, "process-after-kill.json", OwnerIsolationProbeSupport.process(a))
          // This first post-kill observation records whether server sessions or transactions
          // outlived the process, and is reported in result.json for every scenario.
          val afterDeath = observe("process-dead-first-observation")
          serverWorkAfterDeath = afterDeath.fields.get("oldSessions").exists(_.asInstanceOf[JsArray].elements.nonEmpty) ||
            afterDeath.fields.get("oldTransactions").exists(_.asInstanceOf[JsArray].elements.nonEmpty)
          // The gate is still held, so A's blocked server work must outlive the process; even with
          // process death asserted, that verdict must refuse requeue.
          if (scenario.startsWith("KILL_DB_")) {
            withClue("evidence_incomplete: intended post-exit server session and transaction were not observed: ") {
              afterDeath.fields("complete") shouldBe JsBoolean(true)
              afterDeath.fields("oldSessions").asInstanceOf[JsArray].elements should not be empty
              afterDeath.fields("oldTransactions").asInstanceOf[JsArray].elements should not be empty
            }
            val proof = OwnerIsolationProbeSupport.verdict(true, established, afterDeath)
            proof.permitsTestRequeue shouldBe false
            intercept[IllegalArgumentException] {
              OwnerIsolationProbeSupport.requeue(s, schema, owner, grant, proof)
            }
            write(dir, "dead-process-server-work.json", OwnerIsolationProbeSupport.capture(s, schema))
          }
          // The user is recorded right after creation so that finally drops it even if the GRANT
          // fails, and single quotes in the password are doubled for the SQL literal.
          if (scenario == "OBSERVER_DENIED") {
            val username = s"opi_$suffix"
            withConnection(s, schema) { c =>
              executeSql(c, s"CREATE USER '$username'@'%' IDENTIFIED BY '${s.password.replace("'", "''")}'")
              temporaryObserver = Some(username)
              executeSql(c, s"GRANT SELECT ON `$schema`.* TO '$username'@'%'")
            }
            // With only SELECT on the schema, this observation must come back incomplete, and
            // requeue under that verdict must throw without changing state.
            val denied = OwnerIsolationProbeSupport.observed(s.copy(user = username), schema, owner, ids)
            write(dir, "observer-denied.json", denied)
            denied.fields("complete") shouldBe JsBoolean(false)
            val before = OwnerIsolationProbeSupport.capture(s, schema)
            intercept[IllegalArgumentException] {
              OwnerIsolationProbeSupport.requeue(s, schema, owner, grant,
                OwnerIsolationProbeSupport.verdict(true, established, denied))
            }
            OwnerIsolationProbeSupport.capture(s, schema) shouldBe before
          }

          // Two consecutive permitting verdicts are required, and a refusal resets the count:
          // permit, refuse, permit, permit finishes on the fourth poll with consecutive at 2. The
          // initial proof is only a placeholder with -1 fields, and the last poll skips the sleep.
          releaseGate()
          var proof = ReleaseObservation(true, established, false, -1, -1, -1)
          var consecutive = 0
          awaitCondition("old attributed sessions and transactions ended, with two complete observations", 30.seconds) {
            proof = OwnerIsolationProbeSupport.verdict(true, established,
              observe("waiting-for-confirmed-database-release"))
            consecutive = if (proof.permitsTestRequeue) consecutive + 1 else 0
            if (consecutive < 2) Thread.sleep(250)
            consecutive >= 2
          }
          // The journal gate row is disarmed in every scenario, even those that never armed it,
          // before the requeue.
          withConnection(s, schema)(executeSql(_, "UPDATE owner_probe_journal_gate SET armed=false WHERE id=1"))
          val beforeRequeue = OwnerIsolationProbeSupport.capture(s, schema)
          write(dir, "before-test-requeue.json", beforeRequeue)
          // Requeue with the drained proof must report exactly one affected row.
          OwnerIsolationProbeSupport.requeue(s, schema, owner, grant, proof) shouldBe 1
          write(dir, "test-operator-requeue.json", JsObject(
            "automatic" -> JsBoolean(false),
            "productionProtocolChanged" -> JsBoolean(false),
            "oldOwner" -> JsString(owner),
            "oldGrant" -> JsString(grant),
            "processDead" -> JsBoolean(true),
            "completeDatabaseDrainObservations" -> JsNumber(consecutive)))

          // B may dispatch only after the requeue, and the test waits up to 90 seconds for
          // table-00 to reach completed.
          b.send("START")
          event(b, "WORKFLOW_DISPATCH_ENABLED")
          awaitCondition("B finished the original execution", 90.seconds) {
            val t = withConnection(s, schema) { c =>
              query(c, "SELECT phase FROM pekko_table_tasks WHERE workflow_id='table-00'")
            }
            t.elements.head.asJsObject.fields("phase") == JsString("completed")
          }
          val end = OwnerIsolationProbeSupport.capture(s, schema)
          write(dir, "final.json", end)
          // The final comparison must match, with exactly ten audit rows that are all inserts.
          end.fields("comparison").asJsObject.fields("equal") shouldBe JsBoolean(true)
          val audit = end.fields("audit").asInstanceOf[JsArray].elements.map(_.asJsObject)
          audit should have size 10
          all(audit.map(_.fields("op"))) shouldBe JsString("I")
          // B must start the same distinct execution ids that A started, so it resumed A's
          // executions instead of creating new ones.
          val started = b.events
            .filter(_.fields("kind") == JsString("ENGINE_STARTED"))
          started.map(_.fields("executionId")).distinct shouldBe a.events
            .filter(_.fields("kind") == JsString("ENGINE_STARTED")).map(_.fields("executionId")).distinct
          // Only here must B have confirmed T as a replay.
          if (scenario == "KILL_T_BEFORE_J") b.events.exists(e =>
            e.fields("kind") == JsString("T_CONFIRMED") && e.fields("replay") == JsBoolean(true)) shouldBe true
          write(dir, "result.json", JsObject(
            "passed" -> JsBoolean(true),
            "schema" -> JsString(schema),
            "scenario" -> JsString(scenario),
            "serverWorkObservedAfterProcessDeath" -> JsBoolean(serverWorkAfterDeath),
            "allFieldsEqual" -> JsBoolean(true),
            "automaticTakeover" -> JsBoolean(false),
            "D" -> JsString("N/A")))
        } catch {
          // The password is replaced in the message before it is written, the state capture is
          // best effort, and the original exception is rethrown.
          case NonFatal(e) =>
            write(dir, "failure.json", JsObject(
              "class" -> JsString(e.getClass.getName),
              "message" -> JsString(Option(e.getMessage).getOrElse("").replace(s.password, "<redacted>"))))
            Try(OwnerIsolationProbeSupport.capture(s, schema)).foreach(write(dir, "failure-state.json", _))
            throw e
        } finally {
          // Workers are killed first, then the gate is released and the temporary user dropped;
          // the require lets only this run's user be dropped.
          Option(a).foreach(_.kill())
          Option(b).foreach(_.kill())
          try {
            releaseGate()
            temporaryObserver.foreach { username =>
              require(username == s"opi_$suffix")
              withConnection(s, schema)(c => executeSql(c, s"DROP USER '$username'@'%'"))
            }
            write(dir, "principal-cleanup.json", JsObject(
              "passed" -> JsBoolean(true),
              "temporaryPrincipalsRemoved" -> JsNumber(temporaryObserver.size),
              "schemasRetained" -> JsBoolean(true)))
          } finally {
            // The inner finally still closes the lock session and writes worker, observation and
            // event evidence if the cleanup above throws.
            holder.close()
            write(
              dir,
              "workers-after-cleanup.json",
              JsObject(
                "a" -> Option(a).map(OwnerIsolationProbeSupport.process).getOrElse(JsNull),
                "b" -> Option(b).map(OwnerIsolationProbeSupport.process).getOrElse(JsNull)))
            write(dir, "observations.json", JsArray(observations.toVector))
            write(
              dir,
              "events.json",
              JsObject(
                "a" -> JsArray(Option(a).toVector.flatMap(_.events)),
                "b" -> JsArray(Option(b).toVector.flatMap(_.events))))
          }
        }
      }
    }
  }
}
