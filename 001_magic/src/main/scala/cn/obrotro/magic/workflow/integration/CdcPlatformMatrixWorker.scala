/*
 * Starts a CDC platform runtime against a MySQL source and a MySQL state database, serves its task
 * routes over HTTP, and then obeys one-line commands read from standard input. The commands
 * release a held startup, arm and release a gate that pauses the first matching event at a
 * cutpoint, dump state tables and both servers' connection and transaction lists, stop the runtime
 * with confirmation, or halt the JVM. The event callback is shared by the startup recovery factory
 * and the bootstrap kernel, so either one can be paused at a named window. Every report to the
 * controller goes out through CdcJournalWindowSupport.emit.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.api.http.routes.CdcTaskRoutes
import cn.obrotro.magic.connectors.mysql.source._
import cn.obrotro.magic.connectors.mysql.source.capture.MySQLCaptureStore
import cn.obrotro.magic.workflow.bootstrap._
import cn.obrotro.magic.workflow.cdc._
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.StringJsonFormat
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.server.RouteResult.routeToFunction
import spray.json._

import java.sql.DriverManager
import java.sql.Connection
import java.util.Properties
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.io.StdIn

object CdcPlatformMatrixWorker {
  def main(args: Array[String]): Unit = args match {
    // Exactly seven arguments are accepted; any other count matches no case and throws a
    // MatchError.
    case Array(schema, captureId, sourceUser, stateUser, sourceLineage, stateLineage, holdStart) =>
      CdcJournalWindowSupport.validateSchema(schema)
      val base = CdcJournalWindowSupport.Settings.environment()
      val source = base
      // State differs from source only in its port, read from CAPTURE_STATE_PORT; an unset
      // variable throws NoSuchElementException, and a non-numeric value throws
      // NumberFormatException.
      val state = base.copy(port = sys.env("CAPTURE_STATE_PORT").toInt)
      // Each call opens a new connection with 5-second connect and socket timeouts. The task
      // store, capture store and bootstrap stores all get their connections from here.
      def stateOpen(): Connection = DriverManager.getConnection(s"${state.url(schema)}&connectTimeout=5000&socketTimeout=5000", state.user, state.password)
      // An empty gate means disarmed. The latch is replaced on each ARM, so a RELEASE sent for an
      // earlier window cannot leave the new one already open.
      val gate = new AtomicReference(""); val latch = new AtomicReference(new CountDownLatch(1))
      // When the armed gate matches this event kind, report a cutpoint and block until released.
      def event(kind: String, value: JsObject): Unit = {
        CdcJournalWindowSupport.emit(kind, value.fields.toSeq: _*)
        // compareAndSet disarms the gate, so only one event blocks per ARM, even when several
        // threads raise the same kind at once. It compares references, so it is given the armed
        // string itself, not the equal kind.
        val armed = gate.get
        if (armed == kind && gate.compareAndSet(armed, "")) {
          // The emitting thread stays parked until RELEASE, STOP or the outer finally block counts
          // this latch down.
          CdcJournalWindowSupport.emit("CUTPOINT", (("window", JsString(kind)) +: value.fields.toSeq): _*); latch.get.await()
        }
      }
      // holdStart must be "true" or "false", ignoring case; any other value throws
      // IllegalArgumentException.
      val factory = new CaptureStartupRecoveryFactory(event, holdStart.toBoolean)
      val engineCreations = new AtomicInteger()
      // Engine creations are counted here. The count is reported in STATE, and STOP uses it to
      // tell whether any engine was ever created.
      val counted = new DebeziumEngineFactory {
        override def create(properties: Properties): DebeziumEngineAccess = {
          engineCreations.incrementAndGet(); factory.create(properties)
        }
      }

      val cfg = ConfigFactory.parseMap(Map(
        "pekko-persistence-jdbc.shared-databases.slick.profile"   -> "slick.jdbc.MySQLProfile$",
        "pekko-persistence-jdbc.shared-databases.slick.db.driver" -> "com.mysql.cj.jdbc.Driver",
        "pekko-persistence-jdbc.shared-databases.slick.db.url"    -> state.url(schema),
        "pekko-persistence-jdbc.shared-databases.slick.db.user"   -> state.user,
        "pekko-persistence-jdbc.shared-databases.slick.db.password" -> state.password,
        "pekko.loglevel" -> "WARNING", "pekko.stdout-loglevel" -> "WARNING"
      ).asJava).withFallback(ConfigFactory.load("application-test"))
      // The actor system is named after the capture and is shut down by the outermost finally,
      // even if setup fails.
      val kit = ActorTestKit(s"platform-$captureId", cfg)
      try {
      implicit val ec: scala.concurrent.ExecutionContext = kit.system.executionContext; implicit val classic: org.apache.pekko.actor.ActorSystem = kit.system.classicSystem
      val sourceCfg = MySQLCdcSourceConfig(
        captureId, source.host, source.port, schema, "pekko_capture_control", sourceUser, source.password,
        (captureId.hashCode.toLong & 0x7fffffffL) + 100000L, 128, 100)
      val controlCfg = MySQLCdcStateConfig(state.url(schema), state.user, state.password, "capture_offsets", "capture_history", 0)
      // Identical to the control config except that it logs in as stateUser.
      val sdkCfg = controlCfg.copy(username = stateUser)
      val limits = CdcPlatformLimits(2, 2, 32)
      val settings = new CdcPlatformSettings(Vector(CdcCaptureSettings(captureId, sourceCfg, sdkCfg, controlCfg, sourceLineage, stateLineage, bootstrapLimits = new BootstrapLimits(16, 4, 128),
        sourceObserverUsername = Some(source.user), sourceObserverPassword = Some(source.password))), limits, 30L)
      val kernel = new CdcBootstrapKernel(settings, kit.system, event, counted)
      val taskStore = new CdcTaskStore(() => stateOpen(), limits)
      val runtime = new CdcPlatformRuntime(taskStore, kernel, limits, pollIntervalMillis = 100L)
      val log = new MySQLCaptureStore(() => stateOpen(), captureId, sourceLineage, 128L << 20)
      // binding stays null until bind succeeds. clean becomes true only when STOP confirms
      // release, and the finally block reads it.
      var binding: Http.ServerBinding = null; var clean = false
      def statusJson(): JsObject = {
        val st = runtime.status
        JsObject("ownerState" -> JsString(st.ownerState), "reason" -> st.reason.map(JsString(_)).getOrElse(JsNull),
          "activeSteps" -> JsNumber(st.activeSteps), "maxActiveSteps" -> JsNumber(st.maxActiveSteps), "runtimeAttemptId" -> JsString(runtime.runtimeAttemptId))
      }
      try {
        // Routes are bound only after captures() completes, so PROCESS_READY is never emitted
        // before the runtime has its captures.
        Await.result(runtime.captures(), 30.seconds)
        // Port 0 asks for a free ephemeral port. The port actually bound is reported in
        // PROCESS_READY.
        binding = Await.result(Http(classic).newServerAt("127.0.0.1", 0).bind(new CdcTaskRoutes(Some(runtime)).routes), 20.seconds)
        CdcJournalWindowSupport.emit("PROCESS_READY", "pid" -> JsNumber(ProcessHandle.current.pid), "httpPort" -> JsNumber(binding.localAddress.getPort), "owner" -> statusJson())
        var done = false
        while (!done) {
          // End of input means the controller is gone; throwing sends control to the finally
          // block, which stops the runtime.
          val line = StdIn.readLine(); if (line == null) throw new IllegalStateException("controller input lost")
          val command = line.split(" ")
          command(0) match {
            case "RELEASE_START" => factory.release(); CdcJournalWindowSupport.emit("START_RELEASED")
            // The new latch is set before the gate, so an event that matches at once already waits
            // on the fresh latch.
            case "ARM" => latch.set(new CountDownLatch(1)); gate.set(command(1)); CdcJournalWindowSupport.emit("ARMED")
            case "RELEASE" => latch.get.countDown(); CdcJournalWindowSupport.emit("GATE_RELEASED")
            case "STATE" =>
              // Returns JsNull for a missing table, so STATE works before schema creation. The
              // order columns are inserted into the SQL as written.
              def rows(table: String, order: String): JsValue = CdcJournalWindowSupport.withConnection(state, schema) { connection =>
                val present = connection.prepareStatement(
                  "SELECT 1 FROM information_schema.tables WHERE table_schema=? AND table_name=?")
                present.setString(1, schema); present.setString(2, table)
                val exists = try { val result = present.executeQuery(); try result.next() finally result.close() } finally present.close()
                if (exists) CdcJournalWindowSupport.query(connection, s"SELECT * FROM `$table` ORDER BY $order") else JsNull
              }
              val offsets = MySQLCdcSourceNode.connectorStateTables(sdkCfg, captureId)._1
              val tasks = rows("pekko_cdc_tasks_v1", "task_id")
              val spool = rows("pekko_bootstrap_storage", "bootstrap_id")
              // Per-task bootstrap evidence is gathered only when both the task and spool tables
              // exist; otherwise an empty object is reported.
              val spools = if (spool != JsNull && tasks != JsNull) {
                JsObject(tasks.asInstanceOf[JsArray].elements.map { task =>
                  val id = task.asJsObject.fields("task_id").convertTo[String]
                  id -> new BootstrapStore(() => stateOpen(), id, 64 << 20).evidence
                }.toMap)
              } else JsObject.empty
              CdcJournalWindowSupport.emit("STATE", JsObject(
                "platform" -> statusJson(), "engineCreations" -> JsNumber(engineCreations.get()),
                "owner" -> rows("pekko_cdc_owner_v1", "platform_id"), "tasks" -> tasks,
                "grants" -> rows("pekko_cdc_grants_v1", "created_at,grant_id"),
                "L" -> (if (rows("pekko_capture_readers", "capture_id") == JsNull) JsNull else log.evidence),
                "D" -> rows(offsets, "id"), "J" -> rows("event_journal", "ordering"),
                "T" -> rows("pekko_sync_cdc_group_ledger", "group_id"),
                "baselineT" -> rows("pekko_bootstrap_receipts", "bootstrap_id,operation_id"),
                "spools" -> spools,
                "sourceConnections" -> CdcJournalWindowSupport.withConnection(source, schema)(CdcJournalWindowSupport.query(_, "SELECT ID,USER,HOST,DB,COMMAND,STATE FROM information_schema.PROCESSLIST WHERE ID<>CONNECTION_ID()")),
                "sourceTransactions" -> CdcJournalWindowSupport.withConnection(source, schema)(CdcJournalWindowSupport.query(_, "SELECT trx_id,trx_state,trx_mysql_thread_id FROM information_schema.INNODB_TRX")),
                "stateConnections" -> CdcJournalWindowSupport.withConnection(state, schema)(CdcJournalWindowSupport.query(_, "SELECT ID,USER,HOST,DB,COMMAND,STATE FROM information_schema.PROCESSLIST WHERE ID<>CONNECTION_ID()")),
                "stateTransactions" -> CdcJournalWindowSupport.withConnection(state, schema)(CdcJournalWindowSupport.query(_, "SELECT trx_id,trx_state,trx_mysql_thread_id FROM information_schema.INNODB_TRX"))).fields.toSeq: _*)
            case "STOP" =>
              // The gate is disarmed and every paused thread is released first; otherwise a thread
              // parked at a cutpoint or a held start could keep stopRuntime from completing.
              gate.set(""); latch.get.countDown(); factory.release()
              // This is captured before stopping. It is true when the owner state is still UNKNOWN
              // and no engine was ever created.
              val unfinishedCreateAtStop = runtime.status.ownerState == "UNKNOWN" && engineCreations.get() == 0
              val confirmed = Await.result(runtime.stopRuntime(), 25.seconds)
              val releaseDeadline = 160.seconds.fromNow
              // Polls every 250 ms for up to 160 seconds, until the runtime reports STOPPED.
              // Polling is skipped if stopRuntime already confirmed or no engine was created.
              while (!confirmed && runtime.status.ownerState != "STOPPED" && !unfinishedCreateAtStop && releaseDeadline.hasTimeLeft()) {
                Thread.sleep(250)
              }
              // A confirmed stop alone does not count as clean; the owner state must read STOPPED,
              // or no engine may have been started.
              clean = runtime.status.ownerState == "STOPPED" || unfinishedCreateAtStop
              CdcJournalWindowSupport.emit(
                if (unfinishedCreateAtStop) "SAFE_PAUSED_LOCAL_EXIT" else "RUNTIME_STOPPED",
                "confirmed" -> JsBoolean(clean), "owner" -> statusJson())
              if (!clean) throw new IllegalStateException("runtime physical release remains unknown")
              done = true
            // Flushing first delivers lines already emitted. halt then exits with status 86 and
            // skips every finally block and shutdown hook.
            case "CRASH" => System.out.flush(); Runtime.getRuntime.halt(86)
            case _ => throw new IllegalArgumentException("unknown controller command")
          }
        }
      } finally {
        // Runs on any exit path. It unblocks all waiters, stops the runtime only if STOP did not
        // already confirm (ignoring any failure), and unbinds the server if it was bound.
        gate.set(""); latch.get.countDown(); factory.release()
        if (!clean) try Await.ready(runtime.stopRuntime(), 25.seconds) catch { case _: Throwable => () }
        if (binding != null) Await.ready(binding.unbind(), 10.seconds)
      }
      } finally kit.shutdownTestKit()
  }
}
