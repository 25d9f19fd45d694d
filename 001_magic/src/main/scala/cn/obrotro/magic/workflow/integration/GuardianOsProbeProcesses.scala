/*
 * Runs a takeover experiment across processes that coordinate through marker files in a shared
 * directory, lines read from stdin and a MySQL schema. The guardian entry point announces itself
 * and waits for release files. It checks that its ticket row is still prepared, then forks a
 * SupervisorRecoveryWorker JVM through ManagedJvmIsolation with a kill point chosen from the
 * scenario, and records the child's pid and start identity on the ticket. The supervisor entry
 * point builds the schema, tables and triggers and submits a workflow, then obeys stdin commands
 * until QUIT or end of input. Its recovery path proves and drains the old boot, retires its
 * ticket, admits the new boot and checks that the same execution completes; a non-fatal failure
 * writes pause.json instead.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.{ awaitCondition, query, write, StringJsonFormat }
import cn.obrotro.magic.workflow.model.WorkflowDSL.Workflow
import cn.obrotro.magic.workflow.scheduling._
import spray.json._

import java.nio.file.{ Files, Path, StandardOpenOption }
import java.sql.DriverManager
import scala.concurrent.duration._
import scala.concurrent.{ Await, ExecutionContext, Future }
import scala.io.Source
import scala.util.control.NonFatal

/**
 * The prestart mode only announces itself and blocks until prestart.release exists. Every other
 * mode launches a worker, and recover mode also skips the scenario pauses and passes no kill
 * point.
 */
object GuardianOsProbeGuardian {
  def main(args: Array[String]): Unit = {
    // Arguments are positional, so any count other than seven fails at once with
    // IllegalArgumentException.
    require(args.length == 7)
    val schema    = args(0)
    val directory = args(1)
    val boot      = args(2)
    val guardian  = args(3)
    val scenario  = args(4)
    val mode      = args(5)
    val gate      = args(6)
    val dir       = Path.of(directory)

    // Writes <guardian>-<name>.json with this process's pid and the text of /proc/self/cgroup,
    // which needs Linux procfs, then passes the bare name to CdcJournalWindowSupport.emit.
    def mark(name: String): Unit = {
      Files.writeString(
        dir.resolve(s"$guardian-$name.json"),
        JsObject(
          "pid"      -> JsNumber(ProcessHandle.current().pid()),
          "guardian" -> JsString(guardian),
          "cgroup"   -> JsString(Files.readString(Path.of("/proc/self/cgroup"))),
          ).prettyPrint,
        )
      CdcJournalWindowSupport.emit(name)
    }

    // Polls for up to 180 seconds for a file whose name is exactly the given one; the guardian
    // itself never writes any file it waits for here.
    def waitFor(name: String): Unit =
      awaitCondition(name, 180.seconds)(Files.exists(dir.resolve(name)))

    if (mode == "prestart") {
      mark("PRESTART_WAIT")
      waitFor("prestart.release")
    } else {
      mark(s"GUARDIAN_$guardian")
      // For the guardian named new, the supervisor writes launch-new only after the old ticket is
      // retired and the new ticket admitted.
      waitFor(s"launch-$guardian")
      // The store stays open for the rest of the launch and is closed by the outer finally, even
      // when a wait times out.
      val db = new GuardianProbeStore(schema, "os-probe-guardian")
      try {
        val c = db.ds.getConnection()
        try
          // Aborts unless the ticket for this boot is still prepared; if no row exists for the
          // boot, head on the empty result throws before the phase is checked.
          require(
            query(c, s"SELECT phase FROM guardian_os_tickets WHERE boot='$boot'").elements.head.asJsObject
              .fields("phase") == JsString("prepared"),
            "closed laboratory ticket",
            )
        finally c.close()
        // Fresh G5_BEFORE_FORK launches pause here, leaving a window where the ticket is prepared
        // but no child process exists yet.
        if (mode != "recover" && scenario == "G5_BEFORE_FORK") {
          mark("BEFORE_FORK")
          waitFor("fork.release")
        }
        // The supervisor's ARM_JOURNAL appends RELEASE to the old boot's commands file, so the
        // file is created empty, or truncated, before the worker is forked.
        Files.writeString(dir.resolve(s"$boot.commands"), "")
        // kill point handed to the worker; recovery launches run to completion
        val mapped =
          // For example, a fresh G10_SOURCE gets KILL_DB_SOURCE_WAIT, a fresh G6_FORK_UNRECORDED
          // falls through to KILL_READ, and any recover launch gets NONE.
          if (mode == "recover") "NONE"
          else
            scenario match {
              case "G10_SNAPSHOT" => "KILL_DB_SNAPSHOT_WAIT"
              case "G10_SOURCE"   => "KILL_DB_SOURCE_WAIT"
              case "G10_TARGET"   => "KILL_DB_TARGET_WAIT"
              case "G10_JOURNAL"  => "KILL_DB_JOURNAL_WAIT"
              case _              => "KILL_READ"
            }
        // Starts the current Java runtime on the same classpath; stripSuffix turns the Scala
        // object's class name into the class that holds main. The worker arguments are, in order:
        // schema, boot, directory, kill point, recover or fresh, gate, and false.
        val builder = new ProcessBuilder(
          Path.of(System.getProperty("java.home"), "bin", "java").toString,
          "-Xmx384m",
          "-Duser.timezone=UTC",
          "-cp",
          System.getProperty("java.class.path"),
          SupervisorRecoveryWorker.getClass.getName.stripSuffix("$"),
          schema,
          boot,
          dir.toString,
          mapped,
          if (mode == "recover") "recover" else "fresh",
          gate,
          "false",
          )
        // Merges stderr into stdout so that both streams land in a single <boot>.worker.log.
        builder.redirectErrorStream(true)
        builder.redirectOutput(dir.resolve(s"$boot.worker.log").toFile)
        // Points G10 workers at the supervisor's proxy. The supervisor writes proxy-port only for
        // G10_ scenarios, and this role mapping must match the supervisor's own mapping.
        if (scenario.startsWith("G10_")) {
          builder.environment().put("SUPERVISOR_TEST_PROXY_PORT", Files.readString(dir.resolve("proxy-port")).trim)
          builder.environment().put(
            "SUPERVISOR_TEST_PROXY_ROLE",
            scenario match {
              case "G10_SOURCE" => "source"
              case "G10_TARGET" => "target"
              case _            => "journal"
            },
            )
        }
        // The handle returned by launch carries the child's pid and start identity, which are
        // written to the ticket below.
        val manager = new ManagedJvmIsolation("takeover-experiment", 1)
        val child   = manager.launch(boot, builder)
        mark("AFTER_FORK")
        // Fresh G6 and G7 launches stop after the fork but before the ticket records the child, so
        // a live process exists that the ticket does not yet describe.
        if (mode != "recover" && (scenario == "G6_FORK_UNRECORDED" || scenario == "G7_EXECUTED_ACK_LOST"))
          waitFor("identity.release")
        val connection = db.ds.getConnection()
        try
          // The phase='prepared' guard means that if SEAL has already changed the ticket to
          // sealed, no row matches and the child's identity is never recorded.
          CdcJournalWindowSupport.executeSql(
            connection,
            s"UPDATE guardian_os_tickets SET phase='launched',pid=${child.identity.pid}" +
            s",start_identity='${child.identity.startIdentity}' WHERE boot='$boot' AND phase='prepared'",
            )
        finally connection.close()
        // Keeps the guardian and its store alive until guardian-exit appears, then closes the
        // store.
        waitFor("guardian-exit")
      } finally db.close()
    }
  }
}

/**
 * Takes the experiment directory and a pinned key, and reads case.json from that directory for the
 * rest of its settings.
 */
object GuardianOsProbeSupervisor {
  def main(args: Array[String]): Unit = {
    require(args.length == 2)
    val Array(directoryText, pinnedKey) = args
    val directory                       = Path.of(directoryText)
    val input                           = Files.readString(directory.resolve("case.json")).parseJson.asJsObject

    // Throws if the field is missing or is not a JSON string.
    def text(field: String): String = input.fields(field).convertTo[String]

    val schema        = text("schema")
    val oldBoot       = text("oldBoot")
    val newBoot       = text("newBoot")
    val scenario      = text("scenario")
    val gate          = text("gate")
    val settings      = CdcJournalWindowSupport.Settings.environment()
    // The proxy exists only for G10_ scenarios; its port is published in proxy-port, which is
    // where guardians read it.
    val proxyRequested = scenario.startsWith("G10_")
    val proxy         =
      if (proxyRequested) Some(new SupervisorResidualProxy(settings.host, settings.port))
      else None
    proxy.foreach(value => Files.writeString(directory.resolve("proxy-port"), value.port.toString))
    val role = scenario match {
      case "G10_SOURCE" => "source"
      case "G10_TARGET" => "target"
      case _            => "journal"
    }
    OwnerIsolationProbeSupport.provision(settings, schema, gate)
    CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
      // Runs the ownership schema script from the classpath, split on every semicolon with blank
      // pieces dropped, so no statement in it may contain a semicolon of its own.
      val source = getClass.getClassLoader.getResourceAsStream("db/mysql/pekko-snapshot-ownership-schema.sql")
      val sql    =
        try Source.fromInputStream(source).mkString
        finally source.close()
      sql.split(";").map(_.trim).filter(_.nonEmpty).foreach(CdcJournalWindowSupport.executeSql(connection, _))
      // There is one ticket row per boot, and its phase moves from prepared to launched, and later
      // to sealed or retired.
      CdcJournalWindowSupport.executeSql(
        connection,
        "CREATE TABLE guardian_os_tickets (boot VARCHAR(128) PRIMARY KEY,guardian VARCHAR(128),phase VARCHAR(24)," +
        "pid BIGINT,start_identity VARCHAR(128),proof LONGTEXT) ENGINE=InnoDB",
        )
      CdcJournalWindowSupport.executeSql(
        connection,
        "CREATE TABLE guardian_os_control (id INT PRIMARY KEY,epoch BIGINT,phase VARCHAR(24)) ENGINE=InnoDB",
        )
      // The single control row starts at epoch 1 and active; SEAL moves it to epoch 2 and
      // recovering.
      CdcJournalWindowSupport.executeSql(connection, "INSERT INTO guardian_os_control VALUES (1,1,'active')")
      // Seeds the old boot as prepared, which is the phase the guardian's check requires.
      CdcJournalWindowSupport.executeSql(
        connection,
        "INSERT INTO guardian_os_tickets VALUES ('" + oldBoot + "','old','prepared',NULL,NULL,NULL)",
        )
      CdcJournalWindowSupport.executeSql(
        connection,
        "CREATE TABLE guardian_os_journal_writes (sequence_number BIGINT,owner_id VARCHAR(128),permit_id VARCHAR(64)," +
        "generation BIGINT,admission_sequence BIGINT) ENGINE=InnoDB",
        )
      // For each journal insert on workflow-table-00, records the writing connection's pekko_owner
      // attribute together with the current permit, generation and admission queue sequence. This
      // lets a capture show which owner wrote each event.
      CdcJournalWindowSupport.executeSql(
        connection,
        "CREATE TRIGGER guardian_os_journal_write AFTER INSERT ON event_journal FOR EACH ROW " +
        "BEGIN IF NEW.persistence_id='workflow-table-00' THEN\n" +
        "        INSERT INTO guardian_os_journal_writes SELECT NEW.sequence_number,\n" +
        "        (SELECT ATTR_VALUE FROM performance_schema.session_connect_attrs WHERE PROCESSLIST_ID=CONNECTION_ID() AND ATTR_NAME='pekko_owner'),\n" +
        "        (SELECT permit_id FROM pekko_snapshot_writer_permissions WHERE workflow_id='table-00'),\n" +
        "        (SELECT generation FROM pekko_snapshot_writer_permissions WHERE workflow_id='table-00'),\n" +
        "        (SELECT queue_sequence FROM pekko_table_admission_lock WHERE id=1); END IF; END",
        )
      // In G10_SNAPSHOT, snapshot inserts for workflow-table-00 wait up to 120 seconds on the gate
      // lock, which the holder owns until RELEASE_RELAY, and then release it straight away.
      if (scenario == "G10_SNAPSHOT")
        CdcJournalWindowSupport.executeSql(
          connection,
          "CREATE TRIGGER guardian_os_snapshot_wait BEFORE INSERT ON snapshot FOR EACH ROW " +
          "BEGIN IF NEW.persistence_id='workflow-table-00' AND (SELECT id FROM owner_probe_journal_gate WHERE id=1)=1 THEN " +
          s"SET @snapshot_wait=GET_LOCK('$gate',120); DO RELEASE_LOCK('$gate'); END IF; END",
          )
    }
    val db     = new GuardianProbeStore(schema, "os-probe-supervisor")
    // MySQL named locks belong to a session, so this connection stays open until the final
    // cleanup; closing it would drop the gate lock.
    val holder = DriverManager.getConnection(
      settings.url(schema) + "&connectionAttributes=pekko_owner:harness,pekko_role:observer",
      settings.user,
      settings.password,
      )
    // the harness holds the gate lock so proxied traffic stalls until RELEASE_RELAY
    if (proxy.nonEmpty)
      // With a timeout of 0, GET_LOCK returns 1 only if the lock is free right now; the query
      // helper renders that value as a string.
      require(
        query(holder, s"SELECT GET_LOCK('$gate',0) AS acquired").elements.head.asJsObject.fields("acquired") ==
        JsString("1")
        )
    implicit val ec: ExecutionContext                    = ExecutionContext.global
    // Waits up to 15 seconds for submission; get throws if no execution id comes back, and the id
    // is checked again after recovery.
    val runtime                                          = new TableSchedulingRuntime(db.store, "os-probe-supervisor")
    val workflow: Workflow                               =
      SupervisorRecoveryTest.workflow(settings, schema, proxy.map(_.port), role)
    val execution                                        =
      Await.result(runtime.submit(workflow, "takeover-one"), 15.seconds).executionId.get
    // Holds at most one recovery run, because RECOVER refuses to start a second one.
    @volatile var recovery: Option[Future[Unit]] = None

    def mark(name: String): Unit = {
      Files.writeString(directory.resolve(name), "observed")
      CdcJournalWindowSupport.emit(name)
    }

    // Gathers the data comparison, every ownership table, the tickets, the control row, the
    // trigger log and the other database sessions in this schema, with their connect attributes
    // and open transactions.
    def capture(): JsObject = CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
      JsObject(
        "data"          -> OwnerIsolationProbeSupport.capture(settings, schema),
        "owners"        -> query(connection, "SELECT * FROM pekko_snapshot_owners ORDER BY owner_id"),
        "permissions"   -> query(connection, "SELECT * FROM pekko_snapshot_writer_permissions ORDER BY workflow_id"),
        "instances"     -> query(
          connection,
          "SELECT * FROM pekko_snapshot_owner_instances ORDER BY owner_id,instance_id",
          ),
        "sessions"      -> query(
          connection,
          "SELECT * FROM pekko_snapshot_owner_sessions ORDER BY owner_id,instance_id,connection_id",
          ),
        "audit"         -> query(connection, "SELECT * FROM pekko_snapshot_ownership_audit ORDER BY event_sequence"),
        "tickets"       -> query(connection, "SELECT * FROM guardian_os_tickets ORDER BY boot"),
        "host"          -> query(connection, "SELECT * FROM guardian_os_control"),
        "journalWrites" -> query(
          connection,
          "SELECT * FROM guardian_os_journal_writes ORDER BY sequence_number",
          ),
        "database"      -> query(
          connection,
          "SELECT p.ID,p.STATE,p.INFO,a.ATTR_VALUE AS owner,r.ATTR_VALUE AS role," +
          "t.trx_id,t.trx_state FROM information_schema.processlist p " +
          "LEFT JOIN performance_schema.session_connect_attrs a ON a.PROCESSLIST_ID=p.ID AND a.ATTR_NAME='pekko_owner' " +
          "LEFT JOIN performance_schema.session_connect_attrs r ON r.PROCESSLIST_ID=p.ID AND r.ATTR_NAME='pekko_role' " +
          "LEFT JOIN information_schema.innodb_trx t ON t.trx_mysql_thread_id=p.ID " +
          s"WHERE p.DB='$schema' AND p.ID<>CONNECTION_ID() ORDER BY p.ID",
          ),
        )
    }

    def snapshot(name: String): Unit = {
      // The name becomes a file name. For example, "STATE before-seal" writes before-seal.json and
      // then marks before-seal-ready.
      require(name.matches("[A-Za-z0-9-]+"))
      write(directory, s"$name.json", capture())
      mark(s"$name-ready")
    }

    // Locks the admission row FOR UPDATE, refuses while any ticket is not retired, and inserts the
    // new prepared ticket in the same transaction; any exception rolls back and is rethrown.
    def admit(): Unit = CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
      connection.setAutoCommit(false)
      try {
        query(connection, "SELECT queue_sequence FROM pekko_table_admission_lock WHERE id=1 FOR UPDATE")
        require(
          query(
            connection,
            "SELECT boot FROM guardian_os_tickets WHERE phase<>'retired'",
            ).elements.isEmpty,
          "old worker quota remains charged",
          )
        CdcJournalWindowSupport.executeSql(
          connection,
          "INSERT INTO guardian_os_tickets VALUES ('" + newBoot + "','new','prepared',NULL,NULL,NULL)",
          )
        connection.commit()
      } catch {
        case error: Exception =>
          connection.rollback(); throw error
      }
    }

    def recover(): Unit =
      try {
        // If the old boot is registered, a freshly created manager handed the string not-a-proof
        // must return nothing for the old identity. That outcome is what
        // freshManagerHasOriginalProcess reports below.
        val original = db.ha.owner(oldBoot).map(_.identity)
        original.foreach(id =>
          require(
            new ManagedJvmIsolation("takeover-experiment", 1)
              .confirm(id, "not-a-proof", false)
              .isEmpty
            )
          )
        write(
          directory,
          "lost-process-capability.json",
          JsObject(
            "replacementSupervisorPid"      -> JsNumber(ProcessHandle.current().pid()),
            "registeredOldOwner"            -> JsBoolean(original.nonEmpty),
            "freshManagerHasOriginalProcess" -> JsBoolean(false),
            ),
          )
        // Both binding.json and proof.json must already exist in the directory; the proof is
        // recorded against the pinned key.
        val binding = Files.readString(directory.resolve("binding.json")).parseJson.asJsObject
        val raw     = Files.readString(directory.resolve("proof.json"))
        GuardianOsProbeProof.record(db.store, oldBoot, raw, pinnedKey, binding, s"isolate-$oldBoot")
        snapshot("after-proof")
        val observer = new MySqlOwnerDrainObserver(
          db.ha,
          key => {
            // Only the last colon-separated part of the key is read, as a port; for example, a key
            // ending in :3307 yields 3307, which must be the direct database port or the proxy's
            // port.
            val port = key.split(":").last.toInt
            require(port == settings.port || proxy.exists(_.port == port), "unregistered observer endpoint")
            DriverManager.getConnection(
              settings
                .copy(port = port)
                .url(schema) + "&connectionAttributes=pekko_owner:observer,pekko_role:observer",
              settings.user,
              settings.password,
              )
          },
          )
        // Each poll observes every instance of the old owner, appends one JSON line to
        // observations.jsonl, records the observation and marks DRAIN_WAIT while any instance is
        // non-empty. It finishes once the owner reaches db_drained, and times out after 75
        // seconds.
        if (db.ha.owner(oldBoot).nonEmpty) awaitCondition("original database manifest drained", 75.seconds) {
          db.ha.instances(oldBoot).foreach { instance =>
            val observation = observer.observe(oldBoot, instance)
            Files.writeString(
              directory.resolve("observations.jsonl"),
              JsObject(
                "complete" -> JsBoolean(observation.complete),
                "empty"    -> JsBoolean(observation.empty),
                "evidence" -> observation.evidence.parseJson,
                ).compactPrint + "\n",
              StandardOpenOption.CREATE,
              StandardOpenOption.APPEND,
              )
            db.ha.recordObservation(oldBoot, observation, 250L)
            if (!observation.empty) mark("DRAIN_WAIT")
          }
          db.ha.owner(oldBoot).exists(_.phase == "db_drained")
        }
        snapshot("drained-before-quota")
        db.ha.releaseDrained(oldBoot, 16)
        require(!db.ha.hasOutstandingQuota(oldBoot))
        // The ticket must be retired before admit(), which refuses while any ticket is not
        // retired.
        CdcJournalWindowSupport.withConnection(settings, schema)(connection =>
          CdcJournalWindowSupport.executeSql(
            connection,
            "UPDATE guardian_os_tickets SET phase='retired' WHERE boot='" + oldBoot + "'",
            ),
          )
        snapshot("after-quota")
        admit()
        Files.writeString(directory.resolve("launch-new"), "authorized after old retirement")
        // Waits up to 90 seconds, then requires that the completed workflow carries the execution
        // id from the original submission.
        awaitCondition("same execution completed", 90.seconds) {
          db.store.get("table-00").exists(_.state == "completed")
        }
        require(db.store.get("table-00").get.executionId.contains(execution))
        val end   = capture()
        // The capture's data comparison must report equal before final.json is written and
        // CONVERGED marked.
        val equal = end.fields("data").asJsObject.fields("comparison").asJsObject.fields("equal")
        require(equal == JsBoolean(true))
        write(directory, "final.json", end)
        mark("CONVERGED")
      } catch {
        case NonFatal(error) =>
          // records whether admission of the new boot is still refused while paused
          val rejected =
            try {
              admit()
              false
            } catch {
              case _: IllegalArgumentException => true
            }
          write(
            directory,
            "pause.json",
            JsObject(
              "errorClass"        -> JsString(error.getClass.getName),
              "message"           -> JsString(Option(error.getMessage).getOrElse("").replace(settings.password, "<redacted>")),
              "admissionRejected" -> JsBoolean(rejected),
              "state"             -> capture(),
              ),
            )
          mark("SAFE_PAUSE")
      }

    mark("SUPERVISOR_READY")
    try
      // Reads commands until a QUIT line or end of input; an unknown command throws, which ends
      // the loop and goes straight to cleanup.
      Source.stdin.getLines().takeWhile(_ != "QUIT").foreach {
        case line if line.startsWith("STATE ") => snapshot(line.stripPrefix("STATE "))
        // After SEAL the old ticket is sealed, so a guardian that has not yet recorded its child
        // no longer matches its prepared-only update.
        case "SEAL"                            =>
          CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
            CdcJournalWindowSupport.executeSql(connection, "UPDATE guardian_os_control SET epoch=2,phase='recovering' WHERE id=1")
            CdcJournalWindowSupport.executeSql(connection, "UPDATE guardian_os_tickets SET phase='sealed' WHERE boot='" + oldBoot + "'")
          }
          mark("SEALED")
        // Arms the journal gate through the holder session and appends RELEASE to the old boot's
        // commands file.
        case "ARM_JOURNAL"      =>
          CdcJournalWindowSupport.executeSql(holder, "UPDATE owner_probe_journal_gate SET armed=true WHERE id=1")
          Files.writeString(directory.resolve(oldBoot + ".commands"), "RELEASE\n", StandardOpenOption.APPEND)
        case "RELEASE_RELAY"    =>
          // Releases the gate lock held since startup and whatever traffic the proxy is holding,
          // so stalled writes can proceed.
          CdcJournalWindowSupport.executeSql(holder, s"DO RELEASE_LOCK('$gate')")
          proxy.foreach(_.releaseHeld())
          mark("RELAY_RELEASED")
        case "RECOVER" =>
          require(recovery.isEmpty)
          // Runs recovery on the global pool so that stdin commands such as STATE and
          // RELEASE_RELAY can still arrive while it waits.
          recovery = Some(Future(recover()))
        case command => throw new IllegalArgumentException(s"unknown probe command $command")
      }
    finally {
      // Waits up to 100 seconds for recovery; if that wait throws, the inner finally still closes
      // the proxy, the holder session and the store.
      try recovery.foreach(Await.ready(_, 100.seconds))
      finally {
        proxy.foreach(_.close())
        holder.close()
        db.close()
      }
    }
  }
}
