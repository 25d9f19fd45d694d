/*
 * Runs the processes and fault injectors for supervisor recovery scenarios: a guardian that forks
 * worker JVMs with a fault picked by scenario and launch order, a supervisor that ticks a runtime
 * and pauses at named points, and a DataSource and a JDBC Driver that report an applied commit as
 * failed. These processes share state with an outside driver only through files in one directory.
 * A gate emits its name, then waits for "<name>.release" to appear. Wire frames, observations and
 * events are written there as JSON lines or state files. The supervisor claims a controller, binds
 * a wire client to the guardian socket, then ticks until its lifetime ends.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.workflow.model.WorkflowDSL.Workflow
import cn.obrotro.magic.workflow.scheduling._
import spray.json._

import java.io.PrintWriter
import java.lang.reflect.{InvocationTargetException, Proxy}
import java.nio.file.{Files, Path, StandardOpenOption}
import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo, SQLException}
import java.util.UUID
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}
import javax.sql.DataSource
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * Helpers shared by the guardian, the supervisor and the permit driver: JSON-lines appends, file
 * gates, workflow port rewriting and database state capture.
 */
private[integration] object SupervisorRecoveryTest {

  import CdcJournalWindowSupport._
  import OwnerIsolationProbeSupport.{capture => capture0, workflow => wf0}

  /**
   * Each call adds one compact object plus a newline and creates the file if absent, so the file
   * can be read one JSON value per line.
   */
  def append(p: Path, value: JsObject): Unit =
    Files.writeString(p, value.compactPrint + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)

  /**
   * The name is emitted before waiting, so a watcher learns the gate is reached and releases it by
   * creating the release file; the 60-second limit is handed to awaitCondition.
   */
  def gate(dir: Path, name: String): Unit = {
    emit(name)
    awaitCondition(s"test timing gate $name", 60.seconds)(Files.exists(dir.resolve(s"$name.release")))
  }

  /**
   * Builds on wf0's workflow and, when a port is given, sets "port" in the config of mysql.write
   * nodes for role "target" or mysql.snapshot nodes for role "source". Another role, or no port,
   * leaves every node as it was; for example, role "target" with Some(3307) gives each mysql.write
   * node "port": 3307.
   */
  def workflow(s: Settings, schema: String, port: Option[Int], role: String): Workflow = {
    val w = wf0(s, schema)
    w.copy(nodes = w.nodes.map { n =>
      // && binds tighter than ||, so this is (target and write) or (source and snapshot).
      val modify = role == "target" && n.nodeType == "mysql.write" ||
        role == "source" && n.nodeType == "mysql.snapshot"
      if (port.isEmpty || !modify) n
      else n.copy(config = JsObject(n.config.fields.updated("port", JsNumber(port.get))))
    })
  }

  /**
   * Pairs the workflow data from capture0 with every supervisor metadata table, each sorted on its
   * key columns so two captures line up row by row; the connection is closed even when a query
   * throws.
   */
  def capture(settings: SnapshotSupervisorSettings, schema: String): JsObject = {
    val s = Settings.environment()
    val c = settings.dataSource.getConnection
    try JsObject(
      "data" -> capture0(s, schema),
      "owners" -> query(c, "SELECT * FROM pekko_snapshot_owners ORDER BY owner_id"),
      "permissions" -> query(c, "SELECT * FROM pekko_snapshot_writer_permissions ORDER BY workflow_id"),
      "instances" -> query(c, "SELECT * FROM pekko_snapshot_owner_instances ORDER BY owner_id,instance_id"),
      "sessions" -> query(c, "SELECT * FROM pekko_snapshot_owner_sessions ORDER BY owner_id,instance_id,connection_id"),
      "audit" -> query(c, "SELECT * FROM pekko_snapshot_ownership_audit ORDER BY event_sequence"),
      "launches" -> query(c, "SELECT * FROM pekko_snapshot_worker_launches ORDER BY boot_id"),
      "controller" -> query(c, "SELECT * FROM pekko_snapshot_host_control ORDER BY host_id"))
    finally c.close()
  }
}

/**
 * Guardian entry: holds the "guardian" lock, enrolls, binds its own pid and start instant, then
 * serves the wire protocol and forks one worker JVM per launch the service builds.
 */
object SupervisorRecoveryGuardian {

  import CdcJournalWindowSupport._
  import SupervisorRecoveryTest._
  import SnapshotGuardianWire.{Server, bindingFormat, text}

  /**
   * Exactly five arguments are expected; any other shape ends in a MatchError.
   */
  def main(args: Array[String]): Unit = args match {
    case Array(config, directory, schema, scenario, gateName) =>
      val dir = Path.of(directory)
      val settings = new SnapshotSupervisorSettings(Path.of(config))
      val lock = settings.lock("guardian")
      try {
        settings.metadata.enroll()
        val self = ProcessHandle.current()
        // orElseThrow fails if the platform reports no start instant for this process.
        settings.metadata.bindGuardianProcess(self.pid, self.info.startInstant.orElseThrow.toString)
        // count numbers the builder calls from 0; the frame hook below also reads it, where count
        // == 1 means one worker has been built.
        var count = 0
        val key = settings.signingKey
        // index is this call's position, and original is true while the current controller epoch
        // is 1, which decides which fault table applies.
        def builder(t: SnapshotWorkerLaunch): ProcessBuilder = {
          val index = count; count += 1
          val original = settings.metadata.current.exists(_.epoch == 1L)
          // In S2_FORK_PENDING the first fork stops at BEFORE_FORK before any file is written or
          // process built.
          if (scenario == "S2_FORK_PENDING" && index == 0) gate(dir, "BEFORE_FORK")
          // Fault injected into the worker: later launches only fault in the listed scenarios
          val mapped =
            // Past epoch 1 only the second launch (index 1) of S12_T_BEFORE_J or
            // S11_PERMIT_REPLY_LOST faults; under epoch 1 each listed scenario has its own kill
            // point and all others fall back to KILL_READ.
            if (!original) {
              if (scenario == "S12_T_BEFORE_J" && index == 1) "KILL_T_BEFORE_J"
              else if (scenario == "S11_PERMIT_REPLY_LOST" && index == 1) "PERMIT_REPLY_LOST"
              else "NONE"
            } else scenario match {
              case "S10_JOURNAL_RESIDUAL" => "KILL_DB_JOURNAL_WAIT"
              case "S10_SOURCE_RESIDUAL" => "KILL_DB_SOURCE_WAIT"
              case "S10_TARGET_RESIDUAL" => "KILL_DB_TARGET_WAIT"
              case "S10_SNAPSHOT_RESIDUAL" => "KILL_DB_SNAPSHOT_WAIT"
              case "S5_TARGET_TX" => "KILL_TARGET_TX"
              case "S6_T_BEFORE_J" => "KILL_T_BEFORE_J"
              case "S7_J_AFTER_STORE" => "KILL_J_AFTER_STORE"
              case "S8_UNCOMMITTED_UNKNOWN" => "COMMIT_NOT_APPLIED_UNKNOWN"
              case "S8_COMMITTED_UNKNOWN" => "COMMIT_APPLIED_REPLY_LOST"
              case _ => "KILL_READ" }
          // The second launch of S12_RECOVERY_JOURNAL is "recovery-gated" in any epoch; past epoch
          // 1 a worker recovers unless its fault is KILL_T_BEFORE_J; the rest start fresh.
          // Example: S12_T_BEFORE_J, index 1, epoch 2 gives mapped KILL_T_BEFORE_J and so mode
          // "fresh".
          val mode = (scenario, original) match {
            case ("S12_RECOVERY_JOURNAL", _) if index == 1 => "recovery-gated"
            case (_, false) if mapped != "KILL_T_BEFORE_J" => "recover"
            case _ => "fresh" }
          // Creates or empties the per-boot commands file before the worker exists.
          Files.writeString(dir.resolve(s"${t.bootId}.commands"), "")
          // The worker uses this JVM's java binary and classpath, with the worker object's class
          // name minus its trailing $ as main class; the last argument is true only for
          // S4_PRE_BOOTSTRAP under epoch 1.
          val command = Array(Path.of(System.getProperty("java.home"), "bin", "java").toString,
            "-Xmx512m", "-Duser.timezone=UTC",
            s"-Dpekko.workflow.snapshot-ha.supervisor-config=${Path.of(config).toAbsolutePath}",
            s"-Dpekko.workflow.snapshot-ha.launch-profile=${t.profileHash}",
            "-cp", System.getProperty("java.class.path"),
            SupervisorRecoveryWorker.getClass.getName.stripSuffix("$"),
            schema, t.bootId, dir.toString, mapped, mode, gateName,
            (scenario == "S4_PRE_BOOTSTRAP" && original).toString)
          val b = new ProcessBuilder(command*)
          b.environment.put("RUN_MYSQL_SNAPSHOT_TAKEOVER", "1")
          b.redirectErrorStream(true)
          // stdout and stderr both land in one log file per boot id.
          b.redirectOutput(dir.resolve(s"${t.bootId}.worker.log").toFile)
          // When a proxy-port file exists, the worker gets that port and one role to route through
          // it: target or source for the matching S10 residual scenarios, journal for all others.
          if (Files.exists(dir.resolve("proxy-port"))) {
            val port = Files.readString(dir.resolve("proxy-port")).trim
            b.environment.put("SUPERVISOR_TEST_PROXY_PORT", port)
            b.environment.put("SUPERVISOR_TEST_PROXY_ROLE",
              if (scenario == "S10_TARGET_RESIDUAL") "target"
              else if (scenario == "S10_SOURCE_RESIDUAL") "source" else "journal")
          }
          emit("WORKER_FORK", "boot" -> JsString(t.bootId), "index" -> JsNumber(index))
          b
        }
        // A var so the request handler can replace the service when lose-capability appears.
        var service = Option(new SnapshotGuardianService(settings.metadata,
          new ManagedJvmIsolation(settings.binding.deploymentId, settings.maxWorkers), builder, key))
        val server = new Server(settings.socket, settings.secret, settings.binding, key,
          (control, method, a) => {
            // The file is deleted before the swap, so each lose-capability file causes one
            // replacement, and that request and later ones go to a newly built service.
            if (Files.exists(dir.resolve("lose-capability"))) {
              Files.delete(dir.resolve("lose-capability"))
              service = None
              service = Some(new SnapshotGuardianService(settings.metadata,
                new ManagedJvmIsolation(settings.binding.deploymentId, settings.maxWorkers), builder, key))
            }
            service.getOrElse(throw new IllegalStateException("original guardian capability lost"))
              .handle(control, method, a)
          },
          frame => {
            // Every frame is logged before inspection; in S3_ACK_LOST a LAUNCH frame seen after
            // exactly one worker build pauses at LAUNCH_REPLY.
            append(dir.resolve("guardian-wire.jsonl"), frame)
            val request = text(frame.fields("request").asJsObject, "payload").parseJson.asJsObject
            if (scenario == "S3_ACK_LOST" && text(request, "method") == "LAUNCH" && count == 1)
              gate(dir, "LAUNCH_REPLY")
          })
        emit("GUARDIAN_READY", "binding" -> settings.binding.toJson)
        // The server closes even if run throws; the outer finally then closes the lock before
        // settings.
        try server.run() finally server.close()
      } finally {
        try lock.close() finally settings.close()
      }
  }
}

/**
 * Supervisor entry, run as mode A or B: takes the supervisor lock, claims a controller through a
 * DataSource that may drop one commit reply, then ticks the runtime, writing events and state and
 * pausing at scenario gates.
 */
object SupervisorRecoverySupervisor {

  import CdcJournalWindowSupport._
  import SupervisorRecoveryTest._
  import SnapshotGuardianWire.controlFormat

  def main(args: Array[String]): Unit = args match {
    case Array(config, directory, schema, scenario, mode) =>
      val dir = Path.of(directory)
      val settings = new SnapshotSupervisorSettings(Path.of(config))
      var lock: AutoCloseable = null
      try {
        // A held lock surfaces as IllegalStateException; the process emits LOCK_BLOCKED and
        // returns, and the finally still closes settings.
        try lock = settings.lock("supervisor")
        catch case _: IllegalStateException => emit("LOCK_BLOCKED"); return
        // marker is SQL text whose first commit reply gets dropped: mode A targets launch ticket
        // and dispatch writes, mode B fencing, epoch, quota and retire writes. Other combinations
        // use "never-injected", so a drop happens only if some statement contains that text.
        val marker = if (mode == "A") scenario match {
          case "S11_TICKET_REPLY_LOST" => "INSERT INTO pekko_snapshot_worker_launches"
          case "S11_DISPATCH_REPLY_LOST" => "SET phase='dispatching'"
          case _ => "never-injected"
        } else if (mode == "B") scenario match {
          case "S9_FENCE_REPLY_LOST" => "SET phase='fenced'"
          case "S11_EPOCH_REPLY_LOST" => "SET controller_boot=?"
          case "S11_QUOTA_REPLY_LOST" => "SET phase='ready',grant_id=NULL"
          case "S11_RETIRE_REPLY_LOST" => "SET phase='retired'"
          case _ => "never-injected"
        } else "never-injected"
        // afterCommit records the drop; beforeReadback holds the next connection borrow at
        // CONTROL_READBACK_WAIT.
        val ds = new SupervisorControlReplyLoss(settings.dataSource, marker,
          () => emit("CONTROL_COMMIT_REPLY_DROPPED"),
          () => gate(dir, "CONTROL_READBACK_WAIT"))
        val table = new TableSchedulingStore(ds, settings.limits, ownershipEnabled = true)
        val metadata = new SnapshotSupervisorStore(table, settings.binding, settings.maxWorkers)
        val boot = UUID.randomUUID.toString
        // A claim whose commit reply was dropped may still have been applied, so a current
        // controller carrying this boot id is accepted; otherwise the first error is rethrown.
        val control = try metadata.claimController(boot) catch {
          case NonFatal(e) => metadata.current.filter(_.bootId == boot).getOrElse(throw e)
        }
        val client = new SnapshotGuardianWire.Client(settings.socket, settings.secret, control,
          frame => append(dir.resolve(s"$mode-wire.jsonl"), frame))
        emit("CONTROLLER_BOUND", "controller" -> control.toJson)
        // table.ownership.get throws NoSuchElementException if the store has no ownership
        // component.
        val observer = new MySqlOwnerDrainObserver(
          table.ownership.get,
          _ => {
            val user =
              // In S10_OBSERVER_DENIED, until observer.release exists, the observer logs in with a
              // user name built from the last 12 characters of the schema in place of the
              // configured user.
              if (scenario == "S10_OBSERVER_DENIED" && !Files.exists(dir.resolve("observer.release")))
                s"missing_observer_${schema.takeRight(12)}"
              else Settings.environment().user
            DriverManager.getConnection(
              Settings.environment().url(schema) +
                "&connectionAttributes=pekko_owner:observer,pekko_role:observer",
              user,
              Settings.environment().password)
          })
        // These flags let the proof and observation gates fire at most once per process.
        var firstProof = true; var firstObservation = true
        val runtime = new SnapshotSupervisorRuntime(metadata, control, client,
          (owner, instance) => {
            // Each observation's evidence is appended as a JSON line before the runtime receives
            // it.
            val observation = observer.observe(owner, instance)
            append(dir.resolve(s"$mode-observations.jsonl"), observation.evidence.parseJson.asJsObject)
            observation
          }, settings.profileHash, 100L, (kind, value) => {
            // Every event is emitted and also rewrites last-state with a full capture, before any
            // scenario gate is checked.
            emit(kind, "value" -> JsString(value)); write(dir, s"$mode-last-state.json", capture(settings, schema))
            if (mode == "A" && scenario == "S2_PREPARED" && kind == "LAUNCH_PREPARED") gate(dir, "PREPARED_GATE")
            if (mode == "B" && scenario == "S9_PROOF_REPLY_LOST" && kind == "PROOF_RECEIVED" && firstProof) {
              firstProof = false; gate(dir, "PROOF_RECEIVED_GATE") }
            if (mode == "B" && scenario == "S10_OBSERVATION_RESTART" && kind == "DATABASE_OBSERVED" && firstObservation) {
              val c = settings.dataSource.getConnection
              // the owner id is embedded in a literal, so quotes and backslashes are escaped
              val ownerLiteral = String.valueOf(value).replace("\\", "\\\\").replace("'", "''")
              val rows = try query(c,
                s"SELECT empty_rounds FROM pekko_snapshot_owner_instances WHERE owner_id='$ownerLiteral'")
                finally c.close()
              // empty_rounds is compared as the string "1"; the gate waits until at least one row
              // exists and all rows for the owner show one empty round.
              if (rows.elements.nonEmpty && rows.elements.forall(_.asJsObject.fields("empty_rounds") == JsString("1"))) {
                firstObservation = false; gate(dir, "FIRST_OBSERVATION_GATE") }
            }
            if (mode == "B" && scenario == "S15_AFTER_PROOF" && kind == "PROOF_RECORDED" && firstProof) {
              firstProof = false; gate(dir, "AFTER_PROOF_GATE") }
          })
        // Ticks about every 100 ms for 240 seconds; a supervisor still running at the end fails.
        val end = System.nanoTime() + 240_000_000_000L
        while (System.nanoTime() < end) { runtime.tick(); Thread.sleep(100) }
        throw new IllegalStateException("test supervisor lifetime exceeded")
      } finally {
        // lock stays null when acquiring it threw, so only a lock actually held is closed.
        try if (lock != null) lock.close() finally settings.close()
      }
  }
}

/** Reports the first commit of a transaction that prepared a statement containing `marker` as failed,
  * although it was applied, and runs `beforeReadback` before the next connection is borrowed. */
private[integration] final class SupervisorControlReplyLoss(delegate: DataSource, marker: String,
  afterCommit: () => Unit, beforeReadback: () => Unit) extends DataSource {
  /**
   * armed limits the drop to one commit per DataSource; readback is set by that drop and consumed
   * by the next borrow, so beforeReadback runs once.
   */
  private val armed = new AtomicBoolean(true)
  private val readback = new AtomicBoolean(false)
  /**
   * compareAndSet lets only one borrower run the callback even if borrows race.
   */
  private def beforeBorrow(): Unit = if (readback.compareAndSet(true, false)) beforeReadback()
  override def getConnection(): Connection = { beforeBorrow(); wrap(delegate.getConnection()) }
  override def getConnection(user: String, password: String): Connection = { beforeBorrow(); wrap(delegate.getConnection(user, password)) }
  private def wrap(c: Connection): Connection = {
    // matched is per connection and stays true once any statement on it contained marker, so a
    // later commit on that connection qualifies.
    var matched = false
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Connection]),
      (_: Any, method: java.lang.reflect.Method, args: Array[AnyRef]) => {
        if (method.getName == "prepareStatement" && args != null &&
          args.headOption.exists(_.toString.contains(marker))) matched = true
        try {
          // Null args, as for no-argument methods, become an empty array; the real commit has
          // already run, so the exception reports failure for applied work, with SQLState 08007
          // (transaction resolution unknown).
          val result = method.invoke(c, Option(args).getOrElse(Array.empty[AnyRef])*)
          if (method.getName == "commit" && matched && armed.compareAndSet(true, false)) {
            readback.set(true); afterCommit()
            throw new SQLException("test: committed control reply unavailable", "08007")
          }
          result
        } catch {
          // Unwraps reflection's wrapper so callers see the delegate's own exception.
          case e: InvocationTargetException => throw e.getCause
        }
      }).asInstanceOf[Connection]
  }
  /**
   * The remaining DataSource methods pass straight through to the delegate.
   */
  def getLogWriter(): PrintWriter = delegate.getLogWriter
  def setLogWriter(v: PrintWriter): Unit = delegate.setLogWriter(v)
  def setLoginTimeout(v: Int): Unit = delegate.setLoginTimeout(v)
  def getLoginTimeout(): Int = delegate.getLoginTimeout
  def getParentLogger() = delegate.getParentLogger
  def unwrap[T](c: Class[T]): T = delegate.unwrap(c)
  def isWrapperFor(c: Class[?]): Boolean = delegate.isWrapperFor(c)
}

/**
 * Wraps the MySQL driver so the first commit that follows a permit insert on a control connection
 * is applied but reported as failed, and the same thread's next prepared statement pauses at a
 * gate.
 */
private[integration] object SupervisorPermitReplyLossDriver {
  /** Registers a MySQL driver whose control connections lose the reply of the first permit commit
    * and hold the following statement on the same thread behind a gate. */
  def install(dir: Path, boot: String): Unit = {
    // Non-control connections, identified by the absence of pekko_role:control in the URL, are
    // returned unwrapped.
    val delegate = new com.mysql.cj.jdbc.Driver()
    val armed = new AtomicBoolean(true)
    val lostThread = new AtomicLong(0L)
    val wrapper: Driver = new Driver {
      def connect(url: String, p: java.util.Properties): Connection = {
        val c = delegate.connect(url, p)
        if (c == null || !url.contains("pekko_role:control")) return c
        var matched = false
        Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Connection]),
          (_: Any, method: java.lang.reflect.Method, args: Array[AnyRef]) => {
            // lostThread holds the id of the thread whose permit reply was dropped, and 0 means
            // none; that thread's next prepareStatement on any control connection clears it and
            // waits at PERMIT_READBACK_WAIT, so the readback is held once.
            if (method.getName == "prepareStatement" && args != null &&
              lostThread.compareAndSet(Thread.currentThread.getId, 0L)) {
              CdcJournalWindowSupport.emit("PERMIT_READBACK_SQL_HELD", "sql" -> JsString(args.head.toString))
              SupervisorRecoveryTest.gate(dir, "PERMIT_READBACK_WAIT")
            }
            if (method.getName == "prepareStatement" && args != null &&
              args.headOption.exists(_.toString.contains("INSERT INTO pekko_snapshot_writer_permissions")))
              matched = true
            try {
              val result = method.invoke(c, Option(args).getOrElse(Array.empty[AnyRef])*)
              // armed belongs to the driver, so only the first matching commit across all control
              // connections loses its reply.
              if (method.getName == "commit" && matched && armed.compareAndSet(true, false)) {
                lostThread.set(Thread.currentThread.getId)
                CdcJournalWindowSupport.emit("PERMIT_COMMIT_REPLY_DROPPED")
                throw new SQLException("test: real permit commit reply lost", "08007")
              }
              result
            } catch {
              case e: InvocationTargetException => throw e.getCause
            }
          }).asInstanceOf[Connection]
      }
      def acceptsURL(url: String): Boolean = delegate.acceptsURL(url)
      def getPropertyInfo(url: String, p: java.util.Properties): Array[DriverPropertyInfo] = delegate.getPropertyInfo(url, p)
      def getMajorVersion = delegate.getMajorVersion
      def getMinorVersion = delegate.getMinorVersion
      def jdbcCompliant = delegate.jdbcCompliant
      def getParentLogger = delegate.getParentLogger
    }
    // Deregistering and re-adding the others puts the wrapper first in DriverManager's order, so
    // it is tried before the plain MySQL driver for the same URL.
    val registered = DriverManager.getDrivers.asScala.toVector
    registered.foreach(DriverManager.deregisterDriver)
    DriverManager.registerDriver(wrapper)
    registered.foreach(DriverManager.registerDriver)
  }
}
