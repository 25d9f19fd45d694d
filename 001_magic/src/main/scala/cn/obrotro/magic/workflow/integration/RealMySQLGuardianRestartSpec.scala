/*
 * Runs each named scenario against a real MySQL schema, driving one guardian JVM and up to three
 * supervisor JVMs (A, then an optional contender C, then B) as separate processes, and checks that
 * identity, quota and data evidence hold across a supervisor restart. Each test provisions a fresh
 * schema, a private anchor directory holding a random key, the ownership tables and a journal
 * trigger, then submits one workflow. It waits for a scenario-specific cut point, snapshots the
 * store, kills A, starts B and asserts either a safe pause (S15_*) or full convergence with
 * ordered audit events. Every step writes JSON evidence into the scenario directory. The finally
 * block stops processes and waits for workers and database clients to end.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.{
  awaitCondition,
  executeSql,
  query,
  withConnection,
  write,
  Child,
  LongJsonFormat,
  Settings,
  StringJsonFormat
}
import cn.obrotro.magic.workflow.integration.OwnerIsolationProbeSupport.{provision, workflow}
import cn.obrotro.magic.workflow.scheduling.{SnapshotOwnerIdentity, TableSchedulingRuntime}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.{enrichAny, enrichString, JsArray, JsBoolean, JsNull, JsNumber, JsObject, JsString}

import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.{Files, Path, StandardOpenOption}
import java.security.{KeyPairGenerator, SecureRandom}
import java.util.{Base64, UUID}
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext}

/**
 * The spec holds no state beyond the scenario list: each test builds its own schema, directories,
 * key and processes, so no two scenarios share rows or files.
 */
class RealMySQLGuardianRestartSpec extends AnyWordSpec with Matchers {

  /**
   * Names are passed verbatim to every supervisor JVM and also choose branches below: an S13_
   * prefix adds a contender run, an S15_ prefix expects a safe pause instead of recovery, and some
   * exact names change which guardian or worker event is awaited.
   */
  private val scenarios = Vector(
    "S1_READ",
    "S2_PREPARED",
    "S2_FORK_PENDING",
    "S3_ACK_LOST",
    "S4_PRE_BOOTSTRAP",
    "S13_LOCK_CONTENDER",
    "S13_SIGSTOP",
    "S14_AUTH_IDENTITY",
    "S15_GUARDIAN_DEAD",
    "S15_CAPABILITY_LOST"
  )

  // Classpath of this JVM, so child JVMs see the same classes.
  private def buildClasspath: String = {
    // Walks from this class's loader up through each parent until one is missing, takes file: URLs
    // from every URLClassLoader, then appends java.class.path; empty entries are dropped and
    // duplicates keep their first position, so classes a test runner loaded outside
    // java.class.path still reach the child JVMs.
    val inherited = Iterator
      .iterate(Option(getClass.getClassLoader))(_.flatMap(loader => Option(loader.getParent)))
      .takeWhile(_.nonEmpty)
      .flatten
      .collect { case loader: java.net.URLClassLoader => loader.getURLs.iterator }
      .flatten
      .filter(_.getProtocol == "file")
      .map(url => Path.of(url.toURI).toString)
    (inherited ++ System.getProperty("java.class.path", "").split(java.io.File.pathSeparator))
      .filter(_.nonEmpty).toVector.distinct.mkString(java.io.File.pathSeparator)
  }

  /**
   * Launches a child JVM from the current java.home with a 256 MB heap, UTC timezone and the
   * rebuilt classpath, registers it under name for cleanup, and writes a pid/alive/start snapshot
   * to name-process.json.
   */
  private def start(
      name: String,
      main: String,
      args: Seq[String],
      dir: Path,
      children: scala.collection.mutable.ArrayBuffer[(String, Child)]): Child = {
    // The main class comes after the JVM options and before args, so args become the child's
    // program arguments.
    val builder = new ProcessBuilder(
      (Vector(Path.of(System.getProperty("java.home"), "bin", "java").toString,
              "-Xmx256m",
              "-Duser.timezone=UTC",
              "-cp",
              buildClasspath,
              main) ++ args).toArray: _*)
    // Stderr is merged into stdout, so the child's output arrives on a single stream.
    builder.redirectErrorStream(true)
    val child = Child(builder.start(), dir.resolve(s"$name.log"))
    // Registration happens right after launch, so the finally block kills this process even if a
    // later wait throws.
    children += name -> child
    write(dir, s"$name-process.json", observedProcess(child.pid))
    child
  }

  /**
   * Polls for up to 45 seconds until the child has an event whose kind field equals kind, then
   * returns the earliest such event; later events of the same kind are ignored.
   */
  private def event(child: Child, kind: String): JsObject = {
    awaitCondition(s"process event $kind", 45.seconds) { child.events.exists(_.fields("kind") == JsString(kind)) }
    child.events.find(_.fields("kind") == JsString(kind)).get
  }

  /**
   * Waits for up to 45 seconds for dir/boot.worker.log to contain the exact text "kind":"X"; only
   * the compact JSON form with no spaces around the colon matches.
   */
  private def workerEvent(dir: Path, boot: String, kind: String): Unit = {
    awaitCondition(s"worker $kind", 45.seconds) {
      val path = dir.resolve(s"$boot.worker.log")
      Files.exists(path) && Files.readString(path).contains(s""""kind":"$kind"""")
    }
  }

  /**
   * Reports whether the pid is alive and when it started; start is null when the process is gone
   * or the OS gives no start instant, and later checks compare that start against the start
   * identity a worker recorded.
   */
  private def observedProcess(pid: Long): JsObject = {
    val process = ProcessHandle.of(pid)
    JsObject(
      "pid"   -> JsNumber(pid),
      "alive" -> JsBoolean(process.isPresent && process.get.isAlive),
      "start" ->
      (if (process.isPresent && process.get.info.startInstant.isPresent)
         JsString(process.get.info.startInstant.get.toString)
       else JsNull)
    )
  }

  /**
   * Every supervisor role runs the same main with the arguments schema, anchor, dir, mode,
   * scenario; only mode ("A", "B" or "C") and the log and process file names differ.
   */
  private def supervisor(
      mode: String,
      schema: String,
      anchor: Path,
      dir: Path,
      scenario: String,
      children: scala.collection.mutable.ArrayBuffer[(String, Child)]
  ): Child =
    start(
      mode,
      GuardianProbeSupervisor.getClass.getName.stripSuffix("$"),
      Seq(schema, anchor.toString, dir.toString, mode, scenario),
      dir,
      children
    )

  /**
   * Returns the event_sequence of the first event of the given type, parsed from a JSON string to
   * Long; .get throws if the type is absent, which fails the test.
   */
  private def seq(kind: String, events: Vector[JsObject]): Long =
    events
      .find(_.fields("event_type") == JsString(kind))
      .get
      .fields("event_sequence")
      .convertTo[String]
      .toLong

  "separate supervisor and guardian JVMs" should {
    // Registers one test per scenario, each tagged ExternalIntegration.
    scenarios.foreach { scenario =>
      s"preserve identity, quota and full data evidence for $scenario" taggedAs ExternalIntegration in {
        // The test is cancelled rather than failed unless RUN_MYSQL_GUARDIAN_PROBE is exactly "1".
        if (!sys.env.get("RUN_MYSQL_GUARDIAN_PROBE").contains("1"))
          cancel("external_blocked: explicit isolated loopback MySQL flag required")
        val s       = Settings.environment()
        // Twelve hex characters from a random UUID keep the schema, the evidence directory, the
        // anchor and the owner name unique per run, e.g. schema pekko_test_cdc_window_ followed by
        // those twelve characters.
        val suffix  = UUID.randomUUID().toString.replace("-", "").take(12)
        val schema  = s"pekko_test_cdc_window_$suffix"
        val dir     = Path.of("target", "guardian-restart", s"$scenario-$suffix").toAbsolutePath
        Files.createDirectories(dir)
        val anchor = Path.of("/tmp", s"gp-$suffix")
        // The anchor is created with owner-only permissions in the same call, and createDirectory
        // fails if the path already exists, so a run never reuses a leftover anchor.
        Files.createDirectory(anchor, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
        // 32 random bytes become auth.key inside the anchor, readable only by the owner; child
        // JVMs receive only the anchor path as an argument.
        val secret = new Array[Byte](32)
        new SecureRandom().nextBytes(secret)
        Files.write(anchor.resolve("auth.key"), secret)
        Files.setPosixFilePermissions(anchor.resolve("auth.key"), PosixFilePermissions.fromString("rw-------"))

        provision(s, schema, s"owner-probe-$suffix")
        withConnection(s, schema) { c =>
          // The schema script is split on every semicolon, so its statements must contain none
          // internally; this is why the trigger, whose body needs semicolons, is issued separately
          // as one statement.
          val in = getClass.getClassLoader
            .getResourceAsStream("db/mysql/pekko-snapshot-ownership-schema.sql")
          val sql =
            try scala.io.Source.fromInputStream(in).mkString
            finally in.close()
          sql.split(";").map(_.trim).filter(_.nonEmpty).foreach(executeSql(c, _))
          // A single controller row with id 1 starts at epoch 0 with no controller and no
          // guardian; the guardian column is filled in once the guardian's pin exists.
          executeSql(c,
                     "CREATE TABLE guardian_probe_controller (id INT PRIMARY KEY,epoch BIGINT NOT NULL,controller VARCHAR(64),guardian VARCHAR(64)) ENGINE=InnoDB")
          executeSql(c, "INSERT INTO guardian_probe_controller VALUES (1,0,NULL,NULL)")
          executeSql(c,
                     "CREATE TABLE guardian_probe_launches (boot VARCHAR(64) PRIMARY KEY,epoch BIGINT NOT NULL,guardian VARCHAR(64) NOT NULL,phase VARCHAR(24) NOT NULL) ENGINE=InnoDB")
          executeSql(c,
                     "CREATE TABLE guardian_probe_journal_writes (sequence_number BIGINT,owner_id VARCHAR(128),permit_id VARCHAR(64),generation BIGINT,admission_sequence BIGINT) ENGINE=InnoDB")
          // On every journal insert for workflow-table-00 this records the sequence number, the
          // inserting session's pekko_owner connect attribute, the current permit id and
          // generation for table-00, and the admission lock's queue_sequence; each sub-select
          // yields NULL when it finds no row. These rows are checked against the audit trail after
          // recovery.
          executeSql(
            c,
            """CREATE TRIGGER guardian_probe_journal_write AFTER INSERT ON event_journal FOR EACH ROW
            BEGIN IF NEW.persistence_id='workflow-table-00' THEN INSERT INTO guardian_probe_journal_writes
            SELECT NEW.sequence_number,
            (SELECT ATTR_VALUE FROM performance_schema.session_connect_attrs WHERE PROCESSLIST_ID=CONNECTION_ID() AND ATTR_NAME='pekko_owner'),
            (SELECT permit_id FROM pekko_snapshot_writer_permissions WHERE workflow_id='table-00'),
            (SELECT generation FROM pekko_snapshot_writer_permissions WHERE workflow_id='table-00'),
            (SELECT queue_sequence FROM pekko_table_admission_lock WHERE id=1); END IF; END""")
        }

        // The harness uses its own store and owner name, separate from the child JVMs, both for
        // the initial submit and for every state capture.
        val db                            = new GuardianProbeStore(schema, "probe-harness")
        implicit val ec: ExecutionContext = ExecutionContext.global
        val qual                          = new TableSchedulingRuntime(db.store, "probe-harness")
        // The workflow is submitted once, before any child starts, with a 10 second limit;
        // executionId.get throws if none is returned, and recovery must end on this same execution
        // id.
        val expectedExecution = Await
          .result(qual.submit(workflow(s, schema), "takeover-one"), 10.seconds)
          .executionId
          .get

        // The finally block reads these: guardian stays null until started, suspended is non-null
        // only while A is SIGSTOPped so cleanup can resume it, and completed turns true only after
        // result.json is written.
        val children     = scala.collection.mutable.ArrayBuffer.empty[(String, Child)]
        var guardian     = null.asInstanceOf[Child]
        var oldBoot      = ""
        var suspended    = null.asInstanceOf[Child]
        var completed    = false
        try {
          // The guardian starts first; its pin.json in the anchor is read only after
          // GUARDIAN_READY.
          guardian = start("guardian",
                           GuardianProbeGuardian.getClass.getName.stripSuffix("$"),
                           Seq(schema, anchor.toString, dir.toString),
                           dir,
                           children)
          event(guardian, "GUARDIAN_READY")
          val pin = GuardianProbeWire.jsonFile(anchor.resolve("pin.json"))
          write(dir, "guardian-pin.json", pin)
          // The guardian text from the pin is interpolated straight into the controller row so
          // supervisors can find it there.
          withConnection(s, schema) { c =>
            executeSql(c,
                       s"UPDATE guardian_probe_controller SET guardian='${GuardianProbeWire.text(pin, "guardian")}' WHERE id=1")
          }

          // A must bind a controller and prepare a boot; the boot id from its PREPARED event
          // identifies the old owner for the rest of the test.
          val a        = supervisor("A", schema, anchor, dir, scenario, children)
          val bound    = event(a, "CONTROLLER_BOUND")
          oldBoot = GuardianProbeWire.text(event(a, "PREPARED"), "boot")
          // Picks the cut point: S2_FORK_PENDING stops at the guardian's BEFORE_FORK, S2_PREPARED
          // waits for nothing more, and every other scenario waits for LAUNCH_CREATED and then the
          // worker's BEFORE_BOOTSTRAP (S4_PRE_BOOTSTRAP) or CUTPOINT.
          if (scenario == "S2_FORK_PENDING") event(guardian, "BEFORE_FORK")
          else if (scenario != "S2_PREPARED") {
            event(guardian, "LAUNCH_CREATED")
            workerEvent(dir, oldBoot, if (scenario == "S4_PRE_BOOTSTRAP") "BEFORE_BOOTSTRAP" else "CUTPOINT")
          }
          // None when the old boot has not written an identity file; every later identity check is
          // then skipped.
          val originalIdentity =
            if (Files.exists(dir.resolve(s"$oldBoot.identity.json")))
              Some(
                GuardianProbeWire
                  .jsonFile(dir.resolve(s"$oldBoot.identity.json"))
                  .convertTo[SnapshotOwnerIdentity](GuardianProbeWire.identityFormat)
              )
            else None
          // The cut snapshot is the baseline that contender and authentication checks compare
          // against.
          val cut = db.capture
          write(dir, "cut.json", cut)

          // A contender C must report LOCK_BLOCKED and exit 0 while A stays alive, leaving T and
          // the controller row unchanged; in S13_SIGSTOP A is frozen first, so the check also
          // covers a stopped, not dead, A.
          if (scenario.startsWith("S13_")) {
            if (scenario == "S13_SIGSTOP") {
              require(a.alive)
              // suspended is set right after a successful SIGSTOP so the finally block resumes A
              // even if an assertion below fails.
              require(new ProcessBuilder("/bin/kill", "-STOP", java.lang.Long.toString(a.pid)).start().waitFor() == 0)
              suspended = a
            }
            val c = supervisor("C", schema, anchor, dir, scenario, children)
            event(c, "LOCK_BLOCKED")
            c.exit() shouldBe 0
            // The half-second pause gives C's exit time to take effect before A's liveness and the
            // state are compared.
            Thread.sleep(500)
            a.alive shouldBe true
            db.capture.fields("data").asJsObject.fields("T") shouldBe cut.fields("data").asJsObject.fields("T")
            db.capture.fields("controller") shouldBe cut.fields("controller")
            write(dir, "contender-blocked.json", db.capture)
            if (suspended != null) {
              require(
                new ProcessBuilder("/bin/kill", "-CONT", java.lang.Long.toString(a.pid)).start().waitFor() == 0
              )
              suspended = null
            }
          }

          // Negative checks: replaying A's first recorded request must get ok=false, a bad
          // authenticator, a wrong pinned key and a STOP naming a foreign process must each end in
          // IllegalArgumentException, and afterwards the worker is alive and permissions and J
          // match the cut.
          if (scenario == "S14_AUTH_IDENTITY") {
            val client = new GuardianProbeWire.Client(anchor,
                                                      dir.resolve("negative-wire.jsonl"),
                                                      GuardianProbeWire.text(bound, "controller"),
                                                      GuardianProbeWire.number(bound, "epoch"))
            val id     = originalIdentity.get
            val arguments = JsObject(
              "identity"  -> id.toJson(GuardianProbeWire.identityFormat),
              "operation" -> JsString("negative-op")
            )
            // Takes the request object from the first line of A's wire log for the replay.
            val firstRequest = Files
              .readAllLines(dir.resolve("A-wire.jsonl"))
              .get(0)
              .parseJson
              .asJsObject
              .fields("request")
              .asJsObject
            client.replay(firstRequest).fields("ok") shouldBe JsBoolean(false)

            intercept[IllegalArgumentException] {
              client.request("STOP", arguments, Some("invalid-authenticator"))
            }

            // The real pin text is kept and written back in the finally clause, so later clients
            // and supervisor B see the guardian's actual key.
            val pinned = Files.readString(anchor.resolve("pin.json"))
            // A fresh Ed25519 key's public encoding replaces publicKey, giving a pin that matches
            // no guardian key.
            val other  = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
            val wrongPin = JsObject(
              pin.fields.updated(
                "publicKey",
                JsString(Base64.getEncoder.encodeToString(other.getPublic.getEncoded))
              )
            )
            try {
              Files.writeString(anchor.resolve("pin.json"), wrongPin.prettyPrint)
              val wrongClient = new GuardianProbeWire.Client(anchor,
                                                             dir.resolve("wrong-pin-wire.jsonl"),
                                                             GuardianProbeWire.text(bound, "controller"),
                                                             GuardianProbeWire.number(bound, "epoch"))
              intercept[IllegalArgumentException] {
                wrongClient.request("INVENTORY")
              }
              write(dir, "wrong-pin-rejected.json", wrongPin)
            } finally Files.writeString(anchor.resolve("pin.json"), pinned)

            // /bin/cat with no input stays running, supplying a real foreign pid and start
            // instant; the copied identity keeps every other field and points at it, and the
            // process is force-killed afterwards.
            val foreign = new ProcessBuilder("/bin/cat").start()
            try {
              val wrong = id.copy(
                pid = foreign.pid,
                startIdentity = foreign.info.startInstant().orElseThrow().toString
              )
              intercept[IllegalArgumentException] {
                client.request("STOP",
                               JsObject(
                                 "identity"  -> wrong.toJson(GuardianProbeWire.identityFormat),
                                 "operation" -> JsString("wrong-id")
                               ))
              }
              foreign.isAlive shouldBe true
              write(dir, "foreign-process-survived.json", observedProcess(foreign.pid))
            } finally foreign.destroyForcibly().waitFor()

            observedProcess(id.pid).fields("alive") shouldBe JsBoolean(true)
            db.capture.fields("permissions") shouldBe cut.fields("permissions")
            db.capture.fields("data").asJsObject.fields("J") shouldBe cut.fields("data").asJsObject.fields("J")
          }

          // The guardian is asked to drop its capability while A is still alive, before the
          // restart.
          if (scenario == "S15_CAPABILITY_LOST") {
            val client = new GuardianProbeWire.Client(anchor,
                                                      dir.resolve("capability-wire.jsonl"),
                                                      GuardianProbeWire.text(bound, "controller"),
                                                      GuardianProbeWire.number(bound, "epoch"))
            client.request("LOSE_CAPABILITY")
          }

          // A must still be alive at the moment it is killed; S15_GUARDIAN_DEAD also kills the
          // guardian.
          a.alive shouldBe true
          a.kill()
          if (scenario == "S15_GUARDIAN_DEAD") guardian.kill()
          // For S2_FORK_PENDING the fork is released only after A is dead, then the old boot's
          // launch and worker cut point are awaited.
          if (scenario == "S2_FORK_PENDING") {
            Files.writeString(dir.resolve("fork.release"), "release")
            event(guardian, "LAUNCH_CREATED")
            workerEvent(dir, oldBoot, "CUTPOINT")
          }
          // The release file lets the held reply go out only after A is dead.
          if (scenario == "S3_ACK_LOST") Files.writeString(dir.resolve("reply.release"), "release")
          // The old worker must outlive its supervisor whenever an identity was recorded.
          originalIdentity.foreach { id =>
            observedProcess(id.pid).fields("alive") shouldBe JsBoolean(true)
            write(dir, "after-supervisor-death-worker-alive.json", observedProcess(id.pid))
          }
          write(dir,
                "supervisor-dead.json",
                JsObject(
                  "supervisorPid"  -> JsNumber(a.pid),
                  "supervisorAlive" -> JsBoolean(a.alive),
                  "guardianPid"    -> JsNumber(guardian.pid),
                  "guardianAlive"  -> JsBoolean(guardian.alive),
                  "state"          -> db.capture
                ))

          // This pre-B snapshot is the reference both for the safe-pause comparison and for the
          // expected permit generation.
          val beforeB = db.capture
          val b       = supervisor("B", schema, anchor, dir, scenario, children)
          // With S15_*, B must reach SAFE_PAUSE and exit 0 without changing owners, permissions,
          // launches or the T, J, control and audit data; a new prepare must throw, and the
          // comparison shows 10 source rows against 0 target rows.
          if (scenario.startsWith("S15_")) {
            event(b, "SAFE_PAUSE")
            b.exit() shouldBe 0
            val after = db.capture
            write(dir, "paused.json", after)
            Vector("owners", "permissions", "launches").foreach { key =>
              after.fields(key) shouldBe beforeB.fields(key)
            }
            Vector("T", "J", "control", "audit").foreach { key =>
              after.fields("data").asJsObject.fields(key) shouldBe beforeB.fields("data").asJsObject.fields(key)
            }
            originalIdentity.foreach { id =>
              observedProcess(id.pid).fields("alive") shouldBe JsBoolean(true)
            }
            intercept[IllegalArgumentException] {
              db.prepare(UUID.randomUUID().toString, 2L)
            }
            val comparison = after.fields("data").asJsObject.fields("comparison").asJsObject
            comparison.fields("sourceCount") shouldBe JsNumber(10)
            comparison.fields("targetCount") shouldBe JsNumber(0)
            comparison.fields("equal") shouldBe JsBoolean(false)
          } else {
            // Otherwise B must finish recovery and exit 0, with the data comparison equal over 10
            // source rows, 10 audit rows, 5 T rows and the original execution id.
            event(b, "RECOVERY_COMPLETED")
            b.exit() shouldBe 0
            val finalState = db.capture
            write(dir, "final.json", finalState)
            val data = finalState.fields("data").asJsObject
            data.fields("comparison").asJsObject.fields("equal") shouldBe JsBoolean(true)
            data.fields("comparison").asJsObject.fields("sourceCount") shouldBe JsNumber(10)
            data.fields("audit").asInstanceOf[JsArray].elements.size shouldBe 10
            data.fields("T").asInstanceOf[JsArray].elements.size shouldBe 5
            db.store.get("table-00").get.executionId shouldBe Some(expectedExecution)
            val journalWrites = withConnection(s, schema) { c =>
              query(c, "SELECT * FROM guardian_probe_journal_writes ORDER BY sequence_number")
            }
            write(dir, "journal-writer-permits.json", journalWrites)
            // The top-level audit list is used here, not the audit entry inside data.
            val audit = finalState.fields("audit").asInstanceOf[JsArray].elements.map(_.asJsObject)
            val oldReturns = audit
              .filter(_.fields("event_type") == JsString("old_quota_released"))
              .map(_.fields("event_sequence").convertTo[String].toLong)
            val finalPermit = db.ha.permit("table-00").get
            val newPermission = audit
              .find { row =>
                row.fields("event_type") == JsString("recovery_permitted") &&
                row.fields("details").convertTo[String].parseJson.asJsObject.fields("permit") ==
                  JsString(finalPermit.id)
              }
              .get
            // Every old quota release must precede the new permission, e.g. old_quota_released at
            // 7 and recovery_permitted at 9 passes; with no releases the check is skipped.
            if (oldReturns.nonEmpty)
              oldReturns.max should be < newPermission.fields("event_sequence").convertTo[String].toLong
            // Generation 2 is expected when a permission existed just before B started, otherwise
            // 1.
            finalPermit.generation shouldBe
              (if (beforeB.fields("permissions").asInstanceOf[JsArray].elements.nonEmpty) 2L else 1L)
            journalWrites.elements should not be empty
            // Each trigger row must trace to a recovery_permitted audit event with the same owner
            // and permit; its generation must equal the generation in that event's details, and
            // its admission sequence must not precede that event. Query values arrive as strings,
            // while the details generation is a JSON number.
            journalWrites.elements.foreach { item =>
              val row = item.asJsObject
              val permission = audit
                .find { item =>
                  item.fields("event_type") == JsString("recovery_permitted") &&
                  item.fields("owner_id") == row.fields("owner_id") &&
                  item.fields("details").convertTo[String].parseJson.asJsObject.fields("permit") ==
                    row.fields("permit_id")
                }
                .get
              val details = permission.fields("details").convertTo[String].parseJson.asJsObject
              row.fields("generation").convertTo[String].toLong shouldBe details
                .fields("generation")
                .convertTo[Long]
              row.fields("admission_sequence").convertTo[String].toLong should be >=
                permission.fields("event_sequence").convertTo[String].toLong
            }
            // The old boot must be startup_failed in S4_PRE_BOOTSTRAP; otherwise it must be
            // db_drained, with fenced before db_drained before old_quota_released.
            originalIdentity.foreach { id =>
              val events = audit.filter(_.fields("owner_id") == JsString(id.bootId))
              if (scenario == "S4_PRE_BOOTSTRAP")
                db.ha.owner(id.bootId).get.phase shouldBe "startup_failed"
              else {
                db.ha.owner(id.bootId).get.phase shouldBe "db_drained"
                seq("fenced", events) should be < seq("db_drained", events)
                seq("db_drained", events) should be < seq("old_quota_released", events)
              }
            }
            // A client still carrying A's controller and epoch must be rejected once B has taken
            // over, without changing permissions.
            if (scenario == "S14_AUTH_IDENTITY") {
              val stale = new GuardianProbeWire.Client(anchor,
                                                       dir.resolve("stale-epoch-wire.jsonl"),
                                                       GuardianProbeWire.text(bound, "controller"),
                                                       GuardianProbeWire.number(bound, "epoch"))
              intercept[IllegalArgumentException] { stale.request("INVENTORY") }
              db.capture.fields("permissions") shouldBe finalState.fields("permissions")
            }
            // A late LAUNCH of the old boot must be rejected even under B's own controller and
            // epoch.
            if (scenario == "S2_PREPARED") {
              val controller = event(b, "CONTROLLER_BOUND")
              val client = new GuardianProbeWire.Client(anchor,
                                                        dir.resolve("late-launch-wire.jsonl"),
                                                        GuardianProbeWire.text(controller, "controller"),
                                                        GuardianProbeWire.number(controller, "epoch"))
              intercept[IllegalArgumentException] {
                client.request("LAUNCH", JsObject("boot" -> JsString(oldBoot)))
              }
            }
          }

          write(dir,
                "result.json",
                JsObject(
                  "scenario" -> JsString(scenario),
                  "schema"   -> JsString(schema),
                  "outcome"  -> JsString(if (scenario.startsWith("S15_")) "SAFE_PAUSE" else "CONVERGED"),
                  "originalExecution" -> JsString(expectedExecution),
                  "D"                -> JsString("N/A"),
                  "productionSupervisorProtocol" -> JsBoolean(false),
                  "runtime" -> JsString(sys.env.getOrElse("GUARDIAN_PROBE_RUNTIME", "unfrozen"))
                ))
          // Set only after every assertion and result.json have succeeded.
          completed = true
        } catch {
          // On any failure the error class, the message with the database password redacted, and a
          // state capture go to failure.json before the error is rethrown.
          case error: Throwable =>
            write(dir,
                  "failure.json",
                  JsObject(
                    "class"   -> JsString(error.getClass.getName),
                    "message" -> JsString(Option(error.getMessage).getOrElse("").replace(s.password, "<redacted>")),
                    "state"   -> db.capture
                  ))
            throw error
        } finally {
          var workerCleanupError = Option.empty[Exception]
          try {
            // A still-stopped A is resumed before the non-guardian children are killed.
            if (suspended != null)
              new ProcessBuilder("/bin/kill", "-CONT", java.lang.Long.toString(suspended.pid)).start().waitFor()
            // The guardian is spared here and killed only after workers are confirmed halted.
            children.filterNot(_._1 == "guardian").foreach(_._2.kill())
            // Appending STOP_TEST to every .commands file in the directory asks each worker to
            // halt itself.
            val files = Files.list(dir)
            try {
              files.forEach { path =>
                if (path.toString.endsWith(".commands"))
                  Files.writeString(path, "STOP_TEST\n", StandardOpenOption.APPEND)
              }
            } finally files.close()
            // Waits up to 20 seconds until no identity file names a live process whose start
            // matches the recorded one or cannot be read; a reused pid with a different start does
            // not count.
            awaitCondition("test workers self-halted without granting recovery authority", 20.seconds) {
              val ids = Files.list(dir)
              // A worker counts while it is alive and its start time matches or cannot be read.
              var aliveOrUnknown = false
              try {
                val it = ids.iterator()
                while (it.hasNext) {
                  val path = it.next()
                  if (path.toString.endsWith(".identity.json")) {
                    val id = GuardianProbeWire
                      .jsonFile(path)
                      .convertTo[SnapshotOwnerIdentity](GuardianProbeWire.identityFormat)
                    val process = ProcessHandle.of(id.pid)
                    if (process.isPresent && process.get.isAlive) {
                      val started = process.get.info.startInstant
                      if (!started.isPresent || started.get.toString == id.startIdentity) aliveOrUnknown = true
                    }
                  }
                }
              } finally ids.close()
              !aliveOrUnknown
            }
          } catch { case error: Exception => workerCleanupError = Some(error) }
          finally {
            // The nested finally ensures db.close runs even if killing the guardian throws.
            try if (guardian != null) guardian.kill()
            finally db.close()
          }
          workerCleanupError.foreach { error =>
            write(dir,
                  "worker-cleanup-unconfirmed.json",
                  JsObject("errorClass" -> JsString(error.getClass.getName), "confirmed" -> JsBoolean(false)))
          }
          // cleanup.json records whether the scenario completed, plus each child's role, pid and
          // liveness.
          write(dir,
                "cleanup.json",
                JsObject(
                  "testOnlySelfHalt"           -> JsBoolean(true),
                  "cleanupIsNotIsolationProof" -> JsBoolean(true),
                  "scenarioCompleted"          -> JsBoolean(completed),
                  "processes" -> JsArray(children.toVector.map {
                    case (n, c) =>
                      JsObject("role" -> JsString(n),
                               "pid"  -> JsNumber(c.pid),
                               "alive" -> JsBoolean(c.alive))
                  })
                ))
          // Waits up to 20 seconds until no connection other than this check's own uses the test
          // schema; the count arrives as the string "0".
          awaitCondition("test schema database clients ended", 20.seconds) {
            val state = withConnection(s, schema) { c =>
              query(
                c,
                s"SELECT COUNT(*) AS clients FROM information_schema.processlist WHERE DB='$schema' AND ID<>CONNECTION_ID()"
              )
            }
            write(dir, "database-cleanup.json", state)
            state.elements.head.asJsObject.fields("clients") == JsString("0")
          }
          // The cleanup error is rethrown only after a completed scenario; otherwise it would
          // replace the original failure already in flight.
          if (completed) workerCleanupError.foreach(throw _)
        }
      }
    }
  }
}
