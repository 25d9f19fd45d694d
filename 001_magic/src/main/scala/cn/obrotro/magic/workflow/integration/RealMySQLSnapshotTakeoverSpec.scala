/*
 * Runs one external integration test per scenario name against a fresh MySQL schema and real child
 * JVMs. Each test loads the ownership schema, adds a trigger that logs every journal insert for
 * workflow-table-00, and starts a SnapshotTakeoverCoordinator over a TableSchedulingStore whose
 * data source can drop one commit reply. It then launches a first worker and disturbs it as the
 * scenario demands, and waits until a candidate worker completes table-00. It checks the captured
 * rows, the audit order of each owner, the permit generation and that the old grant can no longer
 * release. The finally block releases locks, kills workers and drops the temporary account, then
 * waits until no session remains on the schema.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.OwnerIsolationProbeSupport.provision
import cn.obrotro.magic.workflow.scheduling.*
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.*

import java.io.File
import java.net.URLClassLoader
import java.nio.file.{Files, Path}
import java.sql.{Connection, DriverManager}
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import scala.collection.mutable
import scala.concurrent.duration.*
import scala.io.Source
import CdcJournalWindowSupport.*

/**
 * 真实 MySQL + 真实 JVM 自动接管矩阵。
 */
class RealMySQLSnapshotTakeoverSpec extends AnyWordSpec with Matchers {

  /**
   * Each name becomes its own test case. The body branches on the exact name, on the prefix
   * "KILL_DB_" and on the suffix "COMMIT_REPLY_LOST", so renaming a scenario changes which
   * branches run.
   */
  private val scenarios = Vector(
    "SIGSTOP_READ",
    "KILL_READ",
    "KILL_TARGET_TX",
    "KILL_T_BEFORE_J",
    "KILL_J_AFTER_STORE",
    "KILL_DB_TARGET_WAIT",
    "KILL_DB_JOURNAL_WAIT",
    "KILL_DB_SNAPSHOT_WAIT",
    "OBSERVER_DENIED",
    "COORDINATOR_RESTART",
    "COMPETING_CANDIDATES",
    "STALE_GRANT",
    "B_RECOVERY_CRASH",
    "FENCE_COMMIT_REPLY_LOST",
    "DRAIN_COMMIT_REPLY_LOST",
    "QUOTA_COMMIT_REPLY_LOST",
    "REVOKE_COMMIT_REPLY_LOST",
    "WRONG_ISOLATION_RECEIPT",
    "OBSERVER_SEPARATE_ACCOUNT",
    "CRON_RECOVERY",
    "KILL_BOOTSTRAP",
    "STARTUP_COMMIT_REPLY_LOST")

  "automatic managed snapshot takeover" should {
    scenarios.foreach { scenario =>
      s"preserve physical isolation, authorization and full rows for $scenario" taggedAs ExternalIntegration in {
        // Cancels rather than fails unless the variable is exactly "1", so ordinary builds skip
        // the whole matrix.
        if (!sys.env.get("RUN_MYSQL_SNAPSHOT_TAKEOVER").contains("1"))
          cancel("external_blocked: disposable loopback MySQL and explicit flag required")
        val settings = CdcJournalWindowSupport.Settings.environment()
        // Twelve hex characters of a random UUID make the schema, gate lock name, temporary
        // account and output directory unique per run.
        val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
        val schema = s"pekko_test_cdc_window_$suffix"
        val gate = s"owner-probe-$suffix"
        // Every evidence JSON for this run is written under
        // target/snapshot-takeover/<scenario>-<suffix>.
        val dir = Path.of("target", "snapshot-takeover", s"$scenario-$suffix").toAbsolutePath
        Files.createDirectories(dir)
        // Runs before any connection to the schema is opened below.
        provision(settings, schema, gate)
        withConnection(settings, schema) { c =>
          val in = getClass.getClassLoader.getResourceAsStream("db/mysql/pekko-snapshot-ownership-schema.sql")
          // The stream is closed even if reading fails.
          val sql = try Source.fromInputStream(in).mkString finally in.close()
          // The file is split on every ";", so its statements must not contain semicolons inside
          // bodies. The triggers below have semicolons in their bodies, so they are sent whole,
          // one executeSql each.
          sql.split(";").map(_.trim).filter(_.nonEmpty).foreach(executeSql(c, _))
          // Has no key. Rows are only added by the trigger below and read back, ordered by
          // sequence_number, as journalWrites.
          executeSql(c, "CREATE TABLE takeover_journal_writes (persistence_id VARCHAR(255),sequence_number BIGINT,owner_id VARCHAR(128),permit_id VARCHAR(64),generation BIGINT,admission_sequence BIGINT) ENGINE=InnoDB")
          // Records the inserting session's pekko_owner connection attribute, found in
          // performance_schema through CONNECTION_ID(). It also records table-00's current permit
          // id and generation and the admission lock's queue_sequence, which the final checks
          // compare against recovery_permitted audit rows.
          executeSql(c, "CREATE TRIGGER takeover_journal_write AFTER INSERT ON event_journal FOR EACH ROW\n            BEGIN IF NEW.persistence_id='workflow-table-00' THEN\n              INSERT INTO takeover_journal_writes SELECT NEW.persistence_id,NEW.sequence_number,\n                (SELECT ATTR_VALUE FROM performance_schema.session_connect_attrs WHERE PROCESSLIST_ID=CONNECTION_ID() AND ATTR_NAME='pekko_owner'),\n                (SELECT permit_id FROM pekko_snapshot_writer_permissions WHERE workflow_id='table-00'),\n                (SELECT generation FROM pekko_snapshot_writer_permissions WHERE workflow_id='table-00'),\n                (SELECT queue_sequence FROM pekko_table_admission_lock WHERE id=1);\n            END IF; END")
          // The condition holds while the gate row with id 1 exists. RELEASE_LOCK right after
          // GET_LOCK means acquiring the lock only lets the insert continue; it is not held.
          if (scenario == "KILL_DB_SNAPSHOT_WAIT")
            // 快照写入在 GET_LOCK 门闩处等待，直到测试释放门闩。
            executeSql(c, s"CREATE TRIGGER owner_probe_snapshot_wait BEFORE INSERT ON snapshot FOR EACH ROW\n            BEGIN IF NEW.persistence_id='workflow-table-00' AND (SELECT id FROM owner_probe_journal_gate WHERE id=1)=1 THEN SET @snapshot_wait=GET_LOCK('$gate',90); DO RELEASE_LOCK('$gate'); END IF; END")
        }
        val cfg = new HikariConfig()
        // The pekko_owner attribute is what the journal trigger and session listings read.
        // Supervisor writes are therefore tagged supervisor, not with a worker's owner id.
        cfg.setJdbcUrl(settings.url(schema) + "&connectionAttributes=pekko_owner:supervisor,pekko_role:control")
        cfg.setUsername(settings.user)
        cfg.setPassword(settings.password)
        cfg.setMaximumPoolSize(4)
        // With minimum idle 0, Hikari does not try to keep idle connections open on the experiment
        // schema.
        cfg.setMinimumIdle(0)
        val ds = new HikariDataSource(cfg)
        // A SQL fragment given to TakeoverCommitReplyLoss. Example: QUOTA_COMMIT_REPLY_LOST yields
        // "SET phase='ready',grant_id=NULL". Scenarios that lose no reply get "never-injected".
        val marker = scenario match {
          case "FENCE_COMMIT_REPLY_LOST" => "SET phase='fenced'"
          case "DRAIN_COMMIT_REPLY_LOST" => "SET complete=?"
          case "QUOTA_COMMIT_REPLY_LOST" => "SET phase='ready',grant_id=NULL"
          case "REVOKE_COMMIT_REPLY_LOST" => "SET phase='revoking'"
          case "STARTUP_COMMIT_REPLY_LOST" => "'startup_failed'"
          case _ => "never-injected"
        }
        val replyLoss = new TakeoverCommitReplyLoss(ds, marker)
        // The store talks to replyLoss, not to ds, so its writes pass through the reply-loss
        // wrapper. ownershipEnabled = true is what makes store.ownership non-empty for the .get on
        // the next line.
        val store = new TableSchedulingStore(replyLoss, SchedulingLimits(2, 1, 4, 1, 24L * 1024L, 16), ownershipEnabled = true)
        val ownership = store.ownership.get
        val manager = new ManagedJvmIsolation("takeover-experiment", 3)
        // When set, the observer connects with the restricted account. Only OBSERVER_DENIED sets
        // it, and finally clears it.
        val denied = new AtomicBoolean(false)
        val restricted = s"takeover_$suffix"
        // Set only after CREATE USER succeeds, so finally drops the account only when it exists.
        var temporaryUser = false
        // Stays null except during OBSERVER_SEPARATE_ACCOUNT. finally closes it only if it is
        // still open.
        var unknownHolder: Connection = null
        // The account is created before the observer is built, so every observation in this
        // scenario uses it from the first poll.
        if (scenario == "OBSERVER_SEPARATE_ACCOUNT") withConnection(settings, schema) { c =>
          // 独立账号只有 PROCESS 与 performance_schema 的只读权限。
          executeSql(c, s"CREATE USER '$restricted'@'%' IDENTIFIED BY '${settings.password.replace("'", "''")}'")
          temporaryUser = true
          executeSql(c, s"GRANT PROCESS ON *.* TO '$restricted'@'%'")
          executeSql(c, s"GRANT SELECT ON performance_schema.* TO '$restricted'@'%'")
        }
        // Opens a new connection on each call, with no default schema ("/schema?" becomes "/?"),
        // short connect and socket timeouts, and an observer tag. The account is chosen per call,
        // so flipping denied takes effect on the next observation.
        val observer = new MySqlOwnerDrainObserver(ownership, instance => {
          val user = if (denied.get() || scenario == "OBSERVER_SEPARATE_ACCOUNT") restricted else settings.user
          DriverManager.getConnection(
            settings.url(schema).replace(s"/$schema?", "/?") +
              "&connectTimeout=3000&socketTimeout=5000&connectionAttributes=pekko_owner:observer,pekko_role:observer",
            user,
            settings.password)
        })
        // Both are vars because COORDINATOR_RESTART and WRONG_ISOLATION_RECEIPT replace the
        // running loop. finally closes whichever loop is current.
        var coordinator = new SnapshotTakeoverCoordinator(ownership, manager, observer.observe, 100L)
        var loop: AutoCloseable = coordinator.start(100L)
        // Workers in launch order. Index 0 is the first owner, so drop(1) in the final checks
        // selects only later workers.
        val children = mutable.ArrayBuffer.empty[(ManagedSnapshotChild, Child)]
        // MySQL user locks belong to the session that takes them. The gate locks therefore live on
        // this connection, and statements waiting on them stay blocked until it releases them or
        // closes.
        val holder = DriverManager.getConnection(
          settings.url(schema).replace(s"/$schema?", "/?") +
            "&connectTimeout=3000&socketTimeout=5000&connectionAttributes=pekko_owner:observer,pekko_role:observer",
          if (scenario == "OBSERVER_SEPARATE_ACCOUNT") restricted else settings.user,
          settings.password)
        // Starts a child JVM with a fresh boot UUID as its owner id and registers it with manager.
        // It saves the identity file and blocks until the child reports WORKER_READY, so callers
        // get a worker that is already up.
        def launch(mode: String, seed: String): (ManagedSnapshotChild, Child) = {
          val boot = UUID.randomUUID.toString
          val java = Path.of(System.getProperty("java.home"), "bin", "java").toString
          // stripSuffix("$") turns the Scala object's class name into the name of the class whose
          // main method the child runs.
          val builder = new ProcessBuilder(java, "-Xmx512m", "-Duser.timezone=UTC", "-cp", cp, RealMySQLSnapshotTakeoverProcess.getClass.getName.stripSuffix("$"), schema, boot, mode, scenario, gate, seed)
          builder.redirectErrorStream(true)
          // Database settings and the run flag reach the child only through its environment.
          Map("RUN_MYSQL_SNAPSHOT_TAKEOVER" -> "1", "CDC_WINDOW_MYSQL_HOST" -> settings.host,
            "CDC_WINDOW_MYSQL_PORT" -> settings.port.toString, "CDC_WINDOW_MYSQL_USER" -> settings.user,
            "CDC_WINDOW_MYSQL_PASSWORD" -> settings.password).foreach((k, v) => builder.environment().put(k, v))
          val managed = manager.launch(boot, builder)
          // The log index uses the size before the append and the identity file the size after
          // minus one, so both name the same index. Example: the first worker gets worker-0.log
          // and worker-0-identity.json.
          val child = Child(managed.process, dir.resolve(s"worker-${children.size}.log"))
          children += (managed -> child)
          write(dir, s"worker-${children.size - 1}-identity.json", JsObject(
            "owner" -> JsString(boot),
            "pid" -> JsNumber(managed.identity.pid),
            "startIdentity" -> JsString(managed.identity.startIdentity)))
          event(child, "WORKER_READY")
          managed -> child
        }
        // Returns an event the worker has already reported, if any, before waiting for a new one.
        // Asking twice for the same kind, such as WORKER_READY after launch, returns the first one
        // at once.
        def event(worker: Child, kind: String): JsObject =
          worker.events.find(_.fields("kind") == JsString(kind)).getOrElse(worker.awaitEvent(kind))
        // Opens a separate connection per table. Every query has a fixed ORDER BY, so two
        // snapshots can be compared with equality, as CRON_RECOVERY does.
        def control: JsObject = JsObject(
          "owners" -> withConnection(settings, schema)(c => query(c, "SELECT * FROM pekko_snapshot_owners ORDER BY owner_id")),
          "instances" -> withConnection(settings, schema)(c => query(c, "SELECT * FROM pekko_snapshot_owner_instances ORDER BY owner_id,instance_id")),
          "sessions" -> withConnection(settings, schema)(c => query(c, "SELECT * FROM pekko_snapshot_owner_sessions ORDER BY owner_id,instance_id,connection_id")),
          "permissions" -> withConnection(settings, schema)(c => query(c, "SELECT * FROM pekko_snapshot_writer_permissions ORDER BY workflow_id")),
          "audit" -> withConnection(settings, schema)(c => query(c, "SELECT * FROM pekko_snapshot_ownership_audit ORDER BY event_sequence")),
          "journalWrites" -> withConnection(settings, schema)(c => query(c, "SELECT * FROM takeover_journal_writes ORDER BY sequence_number")),
          "scheduleTriggers" -> withConnection(settings, schema)(c => query(c, "SELECT * FROM pekko_snapshot_schedule_triggers ORDER BY scheduled_at")),
          "tasks" -> withConnection(settings, schema)(c => query(c, "SELECT * FROM pekko_table_tasks ORDER BY workflow_id")))
        def capture: JsObject = JsObject("ha" -> control, "data" -> OwnerIsolationProbeSupport.capture(settings, schema))
        // Called on the normal path and again in finally. If the holder does not own the lock,
        // MySQL returns 0 or NULL rather than raising an error.
        def releaseGate(): Unit = query(holder, s"SELECT RELEASE_LOCK('$gate') AS released")
        try {
          // The managed process is a shell that exits with status 1 after 0.1 s. The marker
          // "'startup_failed'" targets the tombstone written after it fails. The wait succeeds
          // only once that phase is stored and manager no longer lists the child.
          if (scenario == "STARTUP_COMMIT_REPLY_LOST") {
            val failed = manager.launch(UUID.randomUUID.toString,
              new ProcessBuilder("/bin/sh", "-c", "sleep 0.1; exit 1"))
            replyLoss.armed.set(true)
            failed.process.waitFor()
            awaitCondition(
              "a committed failed-start tombstone retires the exact child after its reply was lost",
              15.seconds) {
                ownership.owner(failed.identity.bootId)
                  .exists(_.phase == "startup_failed") &&
                  !manager.managed.exists(_.identity == failed.identity)
              }
            // Shows that a reply was actually dropped, not just that recovery succeeded.
            replyLoss.injected.get() shouldBe true
            write(dir, "startup-reply-lost.json", control)
          }
          // 持有门闩用户锁，使被测语句在 MySQL 的 GET_LOCK 中等待。
          if (scenario.startsWith("KILL_DB_")) {
            // With timeout 0, GET_LOCK returns at once. Requiring "1" (results arrive as strings)
            // proves the holder owns the gate before any worker starts.
            query(holder, s"SELECT GET_LOCK('$gate',0) AS acquired")
              .elements.head.asJsObject.fields("acquired") shouldBe JsString("1")
          }
          if (scenario == "B_RECOVERY_CRASH")
            // A second lock, "<gate>-recovery", released later in this scenario and again in
            // finally. Its result is not checked.
            query(holder, s"SELECT GET_LOCK('$gate-recovery',0) AS acquired")
          val (old, aChild) = launch("fresh", "self")
          val aReady = event(aChild, "WORKER_READY")
          // Waits for the worker to reach the journal page, sets armed on the gate row, and only
          // then sends RELEASE, so the worker's next journal statement runs with the gate armed.
          if (scenario == "KILL_DB_JOURNAL_WAIT") {
            event(aChild, "BEFORE_JOURNAL_PAGE")
            withConnection(settings, schema)(c =>
              executeSql(c, "UPDATE owner_probe_journal_gate SET armed=true WHERE id=1"))
            aChild.send("RELEASE")
          } else if (scenario != "KILL_DB_SNAPSHOT_WAIT") event(aChild, "CUTPOINT")
          if (scenario == "CRON_RECOVERY") {
            aChild.send("CRON_OVERLAP")
            event(aChild, "CRON_OVERLAP_ACK")
          }
          // 每次检查都写出观测证据，并要求等待中的会话持有自己的事务。
          if (scenario.startsWith("KILL_DB_")) awaitCondition(
            "the exact target/Journal server statement waits inside GET_LOCK with its own transaction", 20.seconds) {
              // Each poll overwrites gate-before-kill.json, so the file holds the last evidence
              // seen, whether or not the wait succeeded.
              val observations = ownership.instances(old.identity.bootId).map(i => observer.observe(old.identity.bootId, i))
              write(dir, "gate-before-kill.json", JsArray(observations.map(_.evidence.parseJson)))
              // Collects ids of sessions whose state mentions "user lock" and whose role matches:
              // target for KILL_DB_TARGET_WAIT, journal otherwise. It then needs a complete
              // observation whose transactions include one of those ids. Example: a waiting
              // session "42" matches a transaction row with trx_mysql_thread_id "42".
              observations.exists(observation =>
                val evidence = observation.evidence.parseJson.asJsObject.fields
                val waiting = evidence.get("sessions").collect { case JsArray(value) => value }
                  .getOrElse(Vector.empty).map(_.asJsObject.fields).filter(row =>
                    row.get("state").exists(_.toString.toLowerCase.contains("user lock")) &&
                    row.get("role").contains(JsString(
                      if (scenario == "KILL_DB_TARGET_WAIT") "target" else "journal")))
                    .map(_.apply("id").convertTo[String]).toSet
                observation.complete && evidence.get("transactions")
                  .collect { case JsArray(value) => value }.getOrElse(Vector.empty)
                  .exists(row => waiting(row.asJsObject.fields("trx_mysql_thread_id").convertTo[String])))
            }
          write(dir, "cut.json", capture)
          val oldTask = store.get("table-00").get
          // Snapshot-wait accepts recovering or running. All other scenarios require running, and
          // every scenario requires the first worker as owner.
          if (scenario == "KILL_DB_SNAPSHOT_WAIT")
            Set("recovering", "running") should contain(oldTask.state)
          else oldTask.state shouldBe "running"
          oldTask.owner shouldBe Some(old.identity.bootId)
          // A bootstrap-gated worker must appear among ownership instances. After it is killed, it
          // must reach db_drained and drop out of manager before the candidate starts.
          if (scenario == "KILL_BOOTSTRAP") {
            val (bootstrapping, _) = launch("bootstrap-gated", "self")
            ownership.instances(bootstrapping.identity.bootId) should not be empty
            write(dir, "bootstrap-owner-and-manifest.json", control)
            bootstrapping.process.destroyForcibly()
            bootstrapping.process.waitFor()
            awaitCondition("a bootstrapped worker with no ActorSystem still fences and drains", 15.seconds) {
              ownership.owner(bootstrapping.identity.bootId).exists(_.phase == "db_drained") &&
                !manager.managed.exists(_.identity == bootstrapping.identity)
            }
            write(dir, "bootstrap-drained.json", control)
          }
          // The candidate is seeded with the first worker's address. B_RECOVERY_CRASH launches it
          // recovery-gated so it can be caught mid-recovery.
          val (nextWorker, b) = launch(
            if (scenario == "B_RECOVERY_CRASH") "recovery-gated" else "candidate",
            aReady.fields("address").convertTo[String])
          // The candidate must not start its engine while the first worker still owns the table.
          b.events.exists(_.fields("kind") == JsString("ENGINE_STARTED")) shouldBe false
          if (scenario == "COMPETING_CANDIDATES")
            launch("candidate", aReady.fields("address").convertTo[String])
          if (scenario == "SIGSTOP_READ") {
            // SIGSTOP freezes the process but leaves it alive. After 1.5 s the owner must still be
            // active with the same grant, so a paused worker is not taken over.
            require(new ProcessBuilder("/bin/kill", "-STOP",
              old.process.pid.toString).start().waitFor() == 0)
            Thread.sleep(1500)
            old.process.isAlive shouldBe true
            ownership.owner(old.identity.bootId).get.phase shouldBe "active"
            store.get("table-00").get.grantId shouldBe oldTask.grantId
            write(dir, "stopped-live.json", capture)
          }
          // This account gets SELECT on the schema only, without PROCESS. It is created after the
          // cut, and denied then switches the observer to it.
          if (scenario == "OBSERVER_DENIED") {
            withConnection(settings, schema) { c =>
              executeSql(c, s"CREATE USER '$restricted'@'%' IDENTIFIED BY '${settings.password.replace("'", "''")}'")
              temporaryUser = true
              executeSql(c, s"GRANT SELECT ON `$schema`.* TO '$restricted'@'%'")
            }
            denied.set(true)
          }
          if (scenario == "WRONG_ISOLATION_RECEIPT") {
            // The loop is stopped so the manual revocation does not race the coordinator. A
            // receipt with a different startIdentity must be refused and the phase must stay
            // revoking. A new loop then continues from there.
            loop.close()
            val operation = ownership.beginRevocation(old.identity.bootId, "wrong-receipt-check")
            ownership.confirmIsolation(SnapshotIsolationReceipt(operation,
              old.identity.copy(startIdentity = "different-process"), "managed-child-jvm",
              System.currentTimeMillis(), "{}")) shouldBe false
            ownership.owner(old.identity.bootId).get.phase shouldBe "revoking"
            write(dir, "wrong-receipt-rejected.json", capture)
            loop = new SnapshotTakeoverCoordinator(ownership, manager, observer.observe, 100L).start(100L)
          }
          if (scenario == "OBSERVER_SEPARATE_ACCOUNT")
            // Opened with the main account but no pekko_owner attribute, so the separate observer
            // should count it as unattributed and hold the drain. It is closed after that check.
            unknownHolder = DriverManager.getConnection(settings.url(schema), settings.user, settings.password)
          // Armed just before the kill, and only for reply-loss scenarios, so the drop falls on a
          // takeover write carrying the marker.
          replyLoss.armed.set(scenario.endsWith("COMMIT_REPLY_LOST"))
          // waitFor ensures the old JVM has exited before the takeover poll starts.
          old.process.destroyForcibly()
          old.process.waitFor()
          awaitCondition("production coordinator persisted the exact isolation proof", 15.seconds) {
            ownership.owner(old.identity.bootId).exists(o => Set("fenced", "drain_wait", "db_drained").contains(o.phase))
          }
          // The JVM is gone but its server-side work must remain. At least one complete
          // observation needs sessions and transactions, with the grant unchanged and no engine
          // started on the candidate.
          if (scenario.startsWith("KILL_DB_")) {
            val observations = ownership.instances(old.identity.bootId).map(i => observer.observe(old.identity.bootId, i))
            write(dir, "post-exit-observations.json", JsArray(observations.map(_.evidence.parseJson)))
            withClue("evidence_incomplete: no actual residual old transaction after process exit: ") {
              observations.exists(o => o.complete && o.sessions > 0 && o.transactions > 0) shouldBe true
            }
            store.get("table-00").get.grantId shouldBe oldTask.grantId
            b.events.exists(_.fields("kind") == JsString("ENGINE_STARTED")) shouldBe false
            write(dir, "dead-with-server-work.json", capture)
          }
          if (scenario == "OBSERVER_DENIED") {
            // After 500 ms the owner must still be in drain_wait, since the observer cannot see
            // sessions. Clearing denied then lets the drain finish.
            Thread.sleep(500)
            ownership.owner(old.identity.bootId).get.phase shouldBe "drain_wait"
            store.get("table-00").get.grantId shouldBe oldTask.grantId
            write(dir, "denied-held.json", capture)
            denied.set(false)
          }
          if (scenario == "OBSERVER_SEPARATE_ACCOUNT") {
            // The unattributed connection must keep the owner in drain_wait and the grant
            // unchanged until it is closed.
            Thread.sleep(500)
            ownership.owner(old.identity.bootId).get.phase shouldBe "drain_wait"
            store.get("table-00").get.grantId shouldBe oldTask.grantId
            val observed = ownership.instances(old.identity.bootId).map(i => observer.observe(old.identity.bootId, i))
            observed.exists(o => o.complete && o.unattributed > 0) shouldBe true
            write(dir, "separate-observer-unattributed.json", JsArray(observed.map(_.evidence.parseJson)))
            unknownHolder.close()
            unknownHolder = null
          }
          if (scenario == "COORDINATOR_RESTART") {
            // Closes the loop mid-takeover and builds a new coordinator, which must finish from
            // the persisted phase.
            loop.close()
            write(dir, "coordinator-restart.json", capture)
            coordinator = new SnapshotTakeoverCoordinator(ownership, manager, observer.observe, 100L)
            loop = coordinator.start(100L)
          }
          // Lets statements blocked on the gate finish so the old sessions can drain.
          releaseGate()
          if (scenario == "STALE_GRANT") {
            // The candidate must reach its read gate before the baseline is taken. RELEASE is sent
            // only after the comparison.
            event(b, "CANDIDATE_READ_GATE")
            val beforeTask = store.get("table-00").get
            val beforePermission = ownership.permit("table-00")
            val before = OwnerIsolationProbeSupport.capture(settings, schema)
            // 旧租约发给候选后，数据、任务与 permit 都必须保持不变。
            b.send("STALE " + TableGrant(oldTask, oldTask.grantId.get).toJson(TakeoverTestWire.grantFormat).compactPrint)
            event(b, "STALE_PROCESSED_STATUS")
            val after = OwnerIsolationProbeSupport.capture(settings, schema)
            after.fields("T") shouldBe before.fields("T")
            after.fields("J") shouldBe before.fields("J")
            store.get("table-00") shouldBe Some(beforeTask)
            ownership.permit("table-00") shouldBe beforePermission
            write(dir, "stale-grant-before.json", before)
            write(dir, "stale-grant-after.json", after)
            b.send("RELEASE")
          }
          // The candidate must be recovering under generation 2 when a third worker is launched,
          // seeded with its address. Killing it must fence it while it is blocked on the recovery
          // lock, which is released only afterwards.
          if (scenario == "B_RECOVERY_CRASH") {
            event(b, "RECOVERY_JOURNAL_WAIT")
            store.get("table-00").get.state shouldBe "recovering"
            ownership.permit("table-00").get.generation shouldBe 2
            write(dir, "second-owner-recovering.json", capture)
            launch("candidate", event(b, "WORKER_READY").fields("address").convertTo[String])
            nextWorker.process.destroyForcibly()
            nextWorker.process.waitFor()
            awaitCondition("second owner fenced while its recovery resources remain", 15.seconds) {
              ownership.owner(nextWorker.identity.bootId).exists(o => Set("fenced", "drain_wait").contains(o.phase))
            }
            write(dir, "second-owner-dead.json", capture)
            query(holder, s"SELECT RELEASE_LOCK('$gate-recovery') AS released")
          }
          // Success is table-00 reaching completed. A 90 s limit covers every scenario's chain of
          // takeovers.
          awaitCondition("automatic same-cluster recovery completed without requeue or START", 90.seconds) {
            store.get("table-00").exists(_.state == "completed")
          }
          if (scenario.endsWith("COMMIT_REPLY_LOST")) replyLoss.injected.get() shouldBe true
          val finalResult = capture
          write(dir, "final.json", finalResult)
          val comparison = finalResult.fields("data").asJsObject.fields("comparison").asJsObject
          comparison.fields("equal") shouldBe JsBoolean(true)
          comparison.fields("sourceCount") shouldBe JsNumber(10)
          // Both the source row count and the data audit are expected to be 10.
          finalResult.fields("data").asJsObject.fields("audit").asInstanceOf[JsArray].elements.size shouldBe 10
          val audit = control.fields("audit").asInstanceOf[JsArray].elements.map(_.asJsObject)
          // event_sequence comes back as a string and is parsed to Long for numeric comparison.
          def seq(kind: String) = audit.filter(_.fields("event_type") == JsString(kind))
            .map(_.fields("event_sequence").convertTo[String].toLong)
          def ownedSeq(kind: String, owner: JsValue) = audit
            .filter(row => row.fields("owner_id") == owner && row.fields("event_type") == JsString(kind))
            .map(_.fields("event_sequence").convertTo[String].toLong)
          // Two fences when a second owner also dies: the recovering candidate in B_RECOVERY_CRASH
          // or the bootstrap worker in KILL_BOOTSTRAP. Otherwise one. Only B_RECOVERY_CRASH
          // releases quota twice.
          seq("fenced").size shouldBe (
            if (Set("B_RECOVERY_CRASH", "KILL_BOOTSTRAP")(scenario)) 2 else 1)
          seq("old_quota_released").size shouldBe (if (scenario == "B_RECOVERY_CRASH") 2 else 1)
          val writes = control.fields("journalWrites").asInstanceOf[JsArray].elements.map(_.asJsObject)
          writes should not be empty
          // 每次 Journal 写入的准入序号不早于对应 permit 的审计记录。
          writes.foreach { row =>
            // Matches the permit by owner and by the permit field in the audit details JSON. The
            // .get throws, failing the test, if a journal write has no recovery_permitted row.
            val permit = audit.find { p => p.fields("event_type") == JsString("recovery_permitted") &&
              p.fields("owner_id") == row.fields("owner_id") &&
              p.fields("details").convertTo[String].parseJson.asJsObject.fields("permit") == row.fields("permit_id") }.get
            row.fields("admission_sequence").convertTo[String].toLong should be >=
              permit.fields("event_sequence").convertTo[String].toLong
          }
          // 每个 owner 依次经历 fenced、db_drained、old_quota_released。
          audit.filter(_.fields("event_type") == JsString("fenced")).foreach { fence =>
            val owner = fence.fields("owner_id")
            // min throws on an empty list, so a fenced owner with no db_drained row fails here.
            // The quota-order check runs only when a release exists.
            fence.fields("event_sequence").convertTo[String].toLong should be < ownedSeq("db_drained", owner).min
            if (ownedSeq("old_quota_released", owner).nonEmpty)
              ownedSeq("db_drained", owner).max should be < ownedSeq("old_quota_released", owner).min
          }
          val permission = ownership.permit("table-00").get
          // Each takeover adds a generation. One takeover gives 2, and B_RECOVERY_CRASH's second
          // takeover gives 3.
          permission.generation shouldBe (if (scenario == "B_RECOVERY_CRASH") 3 else 2)
          permission.executionId shouldBe oldTask.executionId.get
          // Releasing with the first owner's grant must now be refused.
          store.release(TableGrant(oldTask, oldTask.grantId.get), "completed", true,
            Some(old.identity.bootId)) shouldBe false
          children.drop(1).exists(_._2.events.exists(_.fields("kind") == JsString("ENGINE_STARTED"))) shouldBe true
          // KILL_T_BEFORE_J expects exactly one replay event across the later workers.
          if (scenario == "KILL_T_BEFORE_J") children.drop(1).flatMap(_._2.events).count(_.fields.get("replay").contains(JsBoolean(true))) shouldBe 1
          if (scenario == "KILL_J_AFTER_STORE") {
            val reader = children.drop(1).flatMap(_._2.events).find(_.fields("kind") == JsString("READER_OPEN")).get
            // After KILL_J_AFTER_STORE, the reader must resume from "1".
            reader.fields("resume") shouldBe JsString("1")
          }
          if (scenario == "CRON_RECOVERY") {
            // A cold query and a duplicate cron fire after completion must leave permissions and
            // journal writes unchanged. The two triggers must be recorded as accepted, then
            // skipped.
            val before = control
            b.send("COLD_QUERY")
            event(b, "COLD_QUERY_RESULT")
            b.send("CRON_DUPLICATE")
            event(b, "CRON_DUPLICATE_ACK")
            Thread.sleep(500)
            control.fields("permissions") shouldBe before.fields("permissions")
            control.fields("journalWrites") shouldBe before.fields("journalWrites")
            control.fields("scheduleTriggers").asInstanceOf[JsArray].elements.map(_.asJsObject.fields("disposition")) shouldBe Vector(JsString("accepted"), JsString("skipped"))
            write(dir, "cron-final.json", capture)
          }
          // runtime falls back to "unfrozen" when SNAPSHOT_TAKEOVER_RUNTIME is unset.
          write(dir, "result.json", JsObject("scenario" -> JsString(scenario), "schema" -> JsString(schema),
            "equal" -> JsBoolean(true), "rows" -> JsNumber(10), "fields" -> JsNumber(6), "D" -> JsString("N/A"),
            "automaticTakeover" -> JsBoolean(true), "sameCluster" -> JsBoolean(true),
            "runtime" -> JsString(sys.env.getOrElse("SNAPSHOT_TAKEOVER_RUNTIME", "unfrozen"))))
        } finally {
          // Order matters: release gates and close holder so blocked statements end, then kill
          // workers and stop the loop. After that, drop the account, close the pool and wait for
          // the schema's sessions to go.
          if (unknownHolder != null) unknownHolder.close()
          releaseGate()
          if (scenario == "B_RECOVERY_CRASH")
            query(holder, s"SELECT RELEASE_LOCK('$gate-recovery') AS released")
          holder.close()
          denied.set(false)
          children.foreach(_._2.kill())
          // try/finally keeps the account drop and session wait running even if closing the loop
          // throws.
          try loop.close()
          finally {
            if (temporaryUser) withConnection(settings, schema) { c =>
              executeSql(c, s"DROP USER '$restricted'@'%';")
            }
            ds.close()
            write(dir, "workers-after-cleanup.json", JsArray(children.toVector.map { case (managed, _) =>
              JsObject("owner" -> JsString(managed.identity.bootId), "pid" -> JsNumber(managed.identity.pid),
                "alive" -> JsBoolean(managed.process.isAlive))
            }))
            awaitCondition("all experiment schema sessions and transactions ended", 15.seconds) {
              // Counts processlist rows on this schema, excluding its own connection. COUNT comes
              // back as a string, so the wait ends on "0".
              val remaining = withConnection(settings, schema)(c => query(c, "SELECT COUNT(*) AS clients FROM information_schema.processlist WHERE DB='" + schema + "' AND ID<>CONNECTION_ID()"))
              write(dir, "database-cleanup.json", remaining)
              remaining.elements.head.asJsObject.fields("clients") == JsString("0")
            }
          }
        }
      }
    }
  }

  /**
   * Builds the child classpath by walking the class loader chain, taking file URLs from each
   * URLClassLoader, then adding java.class.path. Empty entries are dropped and duplicates removed,
   * keeping the first occurrence.
   */
  private def cp: String = {
    val urls = Iterator.iterate(Option(getClass.getClassLoader))(_.flatMap(l => Option(l.getParent)))
      .takeWhile(_.nonEmpty).flatten.collect { case c: URLClassLoader => c.getURLs.iterator }.flatten
      .filter(_.getProtocol == "file").map(u => Path.of(u.toURI).toString)
    (urls ++ System.getProperty("java.class.path", "").split(File.pathSeparator).iterator)
      .filter(_.nonEmpty).toVector.distinct.mkString(File.pathSeparator)
  }
}
