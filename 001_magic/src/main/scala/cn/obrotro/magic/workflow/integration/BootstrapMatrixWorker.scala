/*
 * Runs a single MySQL bootstrap capture as a child worker that takes line commands on stdin and
 * reports every step as a keyed JSON event through emit. main builds the environment once: two
 * commit-response proxies, a shared capture with its store, an actor test kit whose persistence
 * journal writes to the state schema, and a ten-thread pool. It then serves commands. BOOT starts
 * a BootstrapRunner on the pool, ARM-style commands set atomic flags that event and observed read
 * to pause threads or arm the proxies, and STATE dumps journal, offset and spool evidence. Leaving
 * the loop sets the stop flag, releases blocked threads and waits for the runs before closing
 * resources.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.source.*
import cn.obrotro.magic.connectors.mysql.source.capture.*
import cn.obrotro.magic.workflow.bootstrap.*
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.*
import cn.obrotro.magic.workflow.model.WorkflowDSL
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.scaladsl.adapter.*
import org.apache.pekko.serialization.SerializationExtension
import spray.json.*

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.sql.{Connection, DriverManager, SQLException}
import java.util.HexFormat
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import java.util.concurrent.{CountDownLatch, Executors}
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

object BootstrapMatrixWorker:

  /**
   * Only a three-element argument array matches; any other count throws a MatchError before
   * anything starts.
   */
  def main(args: Array[String]): Unit = args match
    case Array(schema, captureId, batchSize) =>
      validateSchema(schema)
      val settings = Settings.environment()
      // Uses the same environment credentials but the port from CAPTURE_STATE_PORT; a missing or
      // non-numeric variable throws here.
      val state = settings.copy(port = sys.env("CAPTURE_STATE_PORT").toInt)
      // An empty string means disarmed; event compares incoming keys against this value and clears
      // it when it fires.
      val arm = new AtomicReference[String]("")
      val filterTable = new AtomicReference[String]("")
      // Held in a reference because a CountDownLatch cannot be reset, so ARM installs a fresh one
      // for each window.
      val latch = new AtomicReference(new CountDownLatch(1))
      val stopping = new AtomicBoolean(false)
      // All three maps are keyed by boot id; a repeated BOOT with the same id overwrites the
      // earlier entries.
      val runners = new java.util.concurrent.ConcurrentHashMap[String, BootstrapRunner]
      val journals = new java.util.concurrent.ConcurrentHashMap[String, BootstrapJournalAccess]
      val futures = new java.util.concurrent.ConcurrentHashMap[String, Future[?]]
      val executor = Executors.newFixedThreadPool(10)
      val blocking = ExecutionContext.fromExecutorService(executor)
      // proxy fronts the state server, which carries target and replay writes; controlProxy fronts
      // the source server, which carries the source connections.
      val proxy = MySQLCommitResponseProxy(state.host, state.port, event(_, _, arm, filterTable, latch))
      val controlProxy = MySQLCommitResponseProxy(settings.host, settings.port, event(_, _, arm, filterTable, latch))
      // closeStage picks which stage's connection loses its close confirmation; closeUnknown is
      // the one-shot trigger that observed consumes.
      val closeStage = new AtomicReference[String]("BASELINE_TARGET_COMMIT")
      val closeUnknown = new AtomicBoolean(false)
      val rejectJournal = new AtomicBoolean(false)
      val armReplay = new AtomicReference[String]("")
      val armTarget = new AtomicReference[String]("")
      val armControl = new AtomicReference[String]("")
      val factory = CaptureObservedFactory(event(_, _, arm, filterTable, latch))
      // Points pekko-persistence-jdbc at the state schema so the journal actors persist beside the
      // capture tables; all other keys come from application-test.
      val cfg = ConfigFactory.parseMap(Map(
        "pekko-persistence-jdbc.shared-databases.slick.profile" -> "slick.jdbc.MySQLProfile$",
        "pekko-persistence-jdbc.shared-databases.slick.db.driver" -> "com.mysql.cj.jdbc.Driver",
        "pekko-persistence-jdbc.shared-databases.slick.db.url" -> state.url(schema),
        "pekko-persistence-jdbc.shared-databases.slick.db.user" -> state.user,
        "pekko-persistence-jdbc.shared-databases.slick.db.password" -> state.password,
        "pekko.loglevel" -> "WARNING", "pekko.stdout-loglevel" -> "WARNING"
      ).asJava).withFallback(ConfigFactory.load("application-test"))
      // The outer try/finally shuts the kit down even when setup between here and the inner try
      // throws.
      val kit = ActorTestKit(s"bootstrap-$captureId", cfg)
      try {
      val ec = kit.system.executionContext
      val scheduler = kit.system.scheduler
      // The lineage is the source server's server_uuid; an empty result makes head throw.
      val lineage = withConnection(settings, schema)(query(_, "SELECT @@server_uuid AS uuid"))
        .elements.head.asJsObject.fields("uuid").convertTo[String]
      val store = MySQLCaptureStore(
        () => DriverManager.getConnection(s"${state.copy(port = state.port).url(schema)}&connectTimeout=5000&socketTimeout=30000", state.user, state.password),
        captureId, lineage, sys.env.get("CAPTURE_LOG_CAPACITY").fold(134217728L)(_.toLong))
      val sourceConfig = MySQLCdcSourceConfig(
        captureId, settings.host, settings.port, schema, "source_rows", settings.user, settings.password,
        (captureId.hashCode.toLong & 0x7fffffffL) + 100000L, batchSize.toInt, 100)
      val capture: SharedMySQLCapture = new SharedMySQLCapture(
        sourceConfig,
        MySQLCdcStateConfig(state.url(schema), state.user, state.password, "capture_offsets", "capture_history", 0),
        store,
        factory,
        event(_, _, arm, filterTable, latch)
      ):
        // Routes every source connection through controlProxy, so ARM_CONTROL can arm commits at
        // the SOURCE_MARKER_COMMIT stage.
        override protected def sourceConnection(): Connection =
          observed(DriverManager.getConnection(settings.copy(port = controlProxy.port).url(schema) + "&socketTimeout=30000",
            settings.user, settings.password), armControl, controlProxy, "SOURCE_MARKER_COMMIT", closeStage, closeUnknown)
      // One admission object is shared by all runners, and both STATUS and STATE report its
      // evidence.
      val admission = new BootstrapAdmission
      try
        // The store is initialized before the capture starts. PROCESS_READY with the pid tells the
        // controller that commands are now accepted.
        store.initialize()
        capture.start()
        emit("PROCESS_READY", "pid" -> JsNumber(ProcessHandle.current().pid()))
        // Reads until end of input (null) or a literal STOP line; each line is split on single
        // spaces.
        Iterator.continually(scala.io.StdIn.readLine()).takeWhile(line => line != null && line != "STOP").foreach { line =>
          val cmd = line.split(" ")
          // Each command has its own catch, so a bad command or a missing argument (index out of
          // bounds) is reported as COMMAND_FAILED and the loop continues.
          try cmd(0) match
            case "BOOT" =>
              // BOOT id table [generation] [targetTable]: "BOOT a orders" gives generation g1 and
              // target table target_orders.
              val id = cmd(1); val table = cmd(2); val generation = cmd.lift(3).getOrElse("g1")
              val targetTable = cmd.lift(4).getOrElse(s"target_$table")
              // Throws NoSuchElementException if the capture store has no schema for the table,
              // which fails only this command.
              val codec = BootstrapRowCodec(store.schema(table).get.definition)
              // Adds the boot id to every runner event, which lets an ARM filter match on the "id"
              // field in event.
              val observe = (key: String, value: JsObject) =>
                event(key, JsObject(value.fields + ("id" -> JsString(id))), arm, filterTable, latch)
              val real = kit.spawn(BootstrapJournal(s"$captureId-$id"), s"journal-$id")
              // The gate sits in front of the real journal and forwards everything except a Write
              // claimed by REJECT_J.
              val gate = kit.spawn[BootstrapJournal.Command](Behaviors.receiveMessage[BootstrapJournal.Command] {
                // Fails exactly one Write after REJECT_J. The real journal never sees it, and the
                // reply carries the expected revision.
                case command: BootstrapJournal.Write if rejectJournal.compareAndSet(true, false) =>
                  command.reply ! BootstrapJournal.Result(false, command.value.copy(revision = command.expected))
                  Behaviors.same
                case command => real ! command; Behaviors.same
              }, s"journal-gate-$id")
              // Access is built on the gate, not the real journal, so journal rejection reaches
              // the runner.
              val access = BootstrapJournalAccess(gate)(ec, scheduler)
              journals.put(id, access)
              // BOOTSTRAP_SPOOL_CAPACITY overrides the default of 64 × 1024 × 1024.
              val spool = BootstrapStore(
                () => DriverManager.getConnection(s"${state.copy(port = state.port).url(schema)}&connectTimeout=5000&socketTimeout=30000", state.user, state.password),
                id, sys.env.get("BOOTSTRAP_SPOOL_CAPACITY").fold(64L * 1024 * 1024)(_.toLong))
              // Target connections go through proxy and are armed by ARM_TARGET at the
              // BASELINE_TARGET_COMMIT stage.
              val target = BootstrapTarget(() => observed(DriverManager.getConnection(state.copy(port = proxy.port).url(schema) + "&connectTimeout=5000&socketTimeout=30000", state.user, state.password),
                armTarget, proxy, "BASELINE_TARGET_COMMIT", closeStage, closeUnknown), targetTable, codec, id)
              // Snapshot reads go straight to the source server, with no proxy and no arming.
              val source = new BootstrapSnapshot(
                () => DriverManager.getConnection(settings.url(schema) + "&socketTimeout=30000", settings.user, settings.password),
                table, codec, 10000, 8L * 1024 * 1024, observe)
              // The node carries only the name of the password environment variable, not the
              // password itself.
              val node = WorkflowDSL.Node("target", "sink", "mysql.cdc.apply", "real target", WorkflowDSL.Position(0, 0),
                JsObject("host" -> JsString(state.host), "port" -> JsNumber(state.port), "database" -> JsString(schema),
                  "table" -> JsString(targetTable), "username" -> JsString(state.user), "passwordEnv" -> JsString("CDC_WINDOW_MYSQL_PASSWORD")))
              // Replay connections also go through proxy, but with their own arm flag and the
              // REPLAY_TARGET_COMMIT stage.
              val replaySink = BootstrapReplaySink(_ => observed(DriverManager.getConnection(
                state.copy(port = proxy.port).url(schema), state.user, state.password), armReplay, proxy, "REPLAY_TARGET_COMMIT", closeStage, closeUnknown))
              // For example "orders|g1|target_orders|" followed by the codec's schema id.
              val s1 = s"$table|$generation|$targetTable|${codec.schemaId}"
              val r = new BootstrapRunner(
                id, table, generation, s1, capture, store, spool, target, access, source,
                replaySink, node, schema, () => DriverManager.getConnection(
                  s"${state.copy(port = state.port).url(schema)}&connectTimeout=5000&socketTimeout=30000",
                  state.user, state.password), admission, BootstrapLimits(groupBatch = batchSize.toInt),
                observe)(blocking)
              runners.put(id, r)
              // The stop predicate reads stopping, so the shutdown path can ask every running
              // bootstrap to end.
              val f = Future(r.run(() => stopping.get()))(blocking)
              // Only failures are reported (as RUN_FAILED); a successful run emits nothing here.
              futures.put(id, f); f.failed.foreach(error => emit("RUN_FAILED", "id" -> JsString(id), "error" -> JsString(error.toString)))(ec)
              emit("BOOT_ACCEPTED", "id" -> JsString(id))
            case "STATUS" => emit("STATUS", "actors" -> JsObject(runners.asScala.toVector.map((id, runner) =>
              id -> runner.json(runner.state)).toMap), "captureFailure" -> capture.failure.map(error => JsString(error.toString)).getOrElse(JsNull),
              "admission" -> admission.evidence)
            // An unknown id makes journals.get return null, and the resulting exception is
            // reported as COMMAND_FAILED; otherwise the command waits up to 20 seconds.
            case "CANCEL" => Await.result(journals.get(cmd(1)).cancel(), 20.seconds); emit("CANCEL_ACCEPTED")
            case "ARM_ACK" => factory.armed.set(cmd(1)); emit("ARMED")
            // The new latch and filter are installed before arm is set, so the event that matches
            // waits on the new latch with the new filter.
            case "ARM" => latch.set(new CountDownLatch(1)); filterTable.set(cmd.lift(2).getOrElse("")); arm.set(cmd(1)); emit("ARMED")
            // Frees the thread paused at the cutpoint and any thread held by the factory.
            case "RELEASE" => latch.get.countDown(); factory.release(); emit("GATE_RELEASED")
            // The close trigger fires once, on the next close at the chosen stage.
            case "ARM_CLOSE" => closeStage.set("BASELINE_TARGET_COMMIT"); closeUnknown.set(true); emit("ARMED")
            case "ARM_TARGET" => armTarget.set(cmd(1)); emit("ARMED")
            case "ARM_REPLAY" => armReplay.set(cmd(1)); emit("ARMED")
            case "ARM_REPLAY_CLOSE" => closeStage.set("REPLAY_TARGET_COMMIT"); closeUnknown.set(true); emit("ARMED")
            // Applied to both proxies, because either one may be holding a response.
            case "DROP_RESPONSE" => proxy.dropHeldResponse(); controlProxy.dropHeldResponse(); emit("RESPONSE_RELEASED")
            case "RESOLVE_TX" => proxy.resolveHeldTransaction(); controlProxy.resolveHeldTransaction(); emit("TX_RESOLVE_REQUESTED")
            case "ARM_CONTROL" => armControl.set(cmd(1)); emit("ARMED")
            // Keeps the current latch: if the previous window was already released, the next match
            // emits CUTPOINT but does not block.
            case "ARM_NEXT" => arm.set(cmd(1)); filterTable.set(""); emit("ARMED")
            // The gate clears this flag when it rejects a Write, so only one Write fails.
            case "REJECT_J" => rejectJournal.set(true); emit("ARMED")
            // Builds a snapshot of the runners, the decoded journal rows, the capture offsets and
            // each spool's evidence, opening short-lived connections for the reads.
            case "STATE" =>
              val actorState = JsObject(runners.asScala.toVector.map((id, runner) => id -> runner.json(runner.state)).toMap)
              val journalConnection = DriverManager.getConnection(s"${state.copy(port = state.port).url(schema)}&connectTimeout=5000&socketTimeout=30000", state.user, state.password)
              val j2 =
                try
                  val j = query(journalConnection,
                    "SELECT persistence_id,sequence_number,event_ser_id,event_ser_manifest,HEX(event_payload) AS payload_hex FROM event_journal ORDER BY ordering")
                  val serialization = SerializationExtension(kit.system.toClassic)
                  JsArray(j.elements.map { value =>
                    val fields = value.asJsObject.fields
                    // Decodes each payload with the stored serializer id and manifest; a failed
                    // decode throws at get and fails the whole STATE command.
                    val event = serialization.deserialize(
                      HexFormat.of.parseHex(fields("payload_hex").convertTo[String]), fields("event_ser_id").convertTo[String].toInt,
                      fields("event_ser_manifest").convertTo[String]).get
                    JsObject(fields + ("decoded" -> JsString(event.toString)))
                  })
                finally journalConnection.close()
              val offsetConnection = DriverManager.getConnection(s"${state.copy(port = state.port).url(schema)}&connectTimeout=5000&socketTimeout=30000", state.user, state.password)
              val d =
                // The offsets table name is the first element returned by connectorStateTables for
                // this capture id.
                try query(offsetConnection, s"SELECT offset_key,offset_val FROM `${MySQLCdcSourceNode.connectorStateTables(MySQLCdcStateConfig(state.url(schema), state.user, state.password, "capture_offsets", "capture_history", 0), captureId)._1}`")
                finally offsetConnection.close()
              // Opens a fresh BootstrapStore per runner only to read its evidence, always with the
              // 64 × 1024 × 1024 capacity.
              val spools = JsObject(runners.asScala.keys.toVector.map(id =>
                id -> BootstrapStore(() => DriverManager.getConnection(s"${state.copy(port = state.port).url(schema)}&connectTimeout=5000&socketTimeout=30000", state.user, state.password), id, 64L * 1024 * 1024).evidence).toMap)
              emit("STATE", "admission" -> admission.evidence, "L" -> store.evidence, "D" -> d, "J" -> j2, "actors" -> actorState,
                "spools" -> spools, "captureFailure" -> capture.failure.map(error => JsString(error.toString)).getOrElse(JsNull))
            // Flushes stdout so events already emitted reach the reader, then halts with code 86,
            // skipping all finally blocks.
            case "CRASH" => System.out.flush(); Runtime.getRuntime.halt(86)
            case _ => throw IllegalArgumentException("unknown command")
          catch case error: Throwable => emit("COMMAND_FAILED", "command" -> JsString(cmd(0)), "error" -> JsString(error.toString))
        }
      catch case error: Throwable => { emit("START_FAILED", "error" -> JsString(error.toString)); throw error }
      finally
        // The stop flag is set and blocked threads are released first so runs can finish. Each run
        // then gets up to 35 seconds, with timeouts and failures ignored, before the capture,
        // proxies, kit and pool close.
        stopping.set(true); latch.get.countDown(); factory.release()
        futures.values.asScala.foreach(future => try Await.ready(future, 35.seconds) catch case _: Throwable => ())
        capture.close(); proxy.close(); controlProxy.close(); kit.shutdownTestKit(); blocking.shutdown()
      } finally kit.shutdownTestKit()

  // Emits the event; when it matches the armed window (and table filter), emits a cutpoint and blocks until released.
  private def event(key: String, value: JsObject,
                    arm: AtomicReference[String], filterTable: AtomicReference[String], latch: AtomicReference[CountDownLatch]): Unit =
    // Every event is emitted first, whether or not it matches the armed window.
    emit(key, value.fields.toSeq*)
    val expected = arm.get
    // The filter compares the event's "id" field. compareAndSet lets only one concurrent thread
    // claim the armed key, and clearing it makes each window fire once.
    if expected == key && (filterTable.get.isEmpty ||
          value.fields.get("id").contains(JsString(filterTable.get))) &&
        arm.compareAndSet(expected, "") then
      emit("CUTPOINT", (("window" -> JsString(key)) +: value.fields.toSeq)*)
      // Blocks the calling thread until RELEASE or shutdown counts the current latch down.
      latch.get.await()

  // Wraps a connection so that commits arm the response proxy and an armed close loses its confirmation.
  private def observed(connection: Connection, armed: AtomicReference[String], proxy: MySQLCommitResponseProxy,
                       stage: String, closeStage: AtomicReference[String], closeUnknown: AtomicBoolean): Connection =
    // Proxies only the Connection interface. On commit the arm value is cleared, or put back when
    // it starts with REPEAT_, and the proxy is armed with the prefix stripped: "REPEAT_X" stays
    // armed and arms "X" on every commit. A triggered close shuts the real connection and throws.
    // InvocationTargetException is unwrapped so callers see the original error.
    Proxy.newProxyInstance(classOf[Connection].getClassLoader, Array(classOf[Connection]), new InvocationHandler:
      override def invoke(self: Any, method: Method, args: Array[Object]): Object =
        if method.getName == "commit" then
          val mode = armed.getAndSet("")
          if mode.startsWith("REPEAT_") then armed.set(mode)
          if mode.nonEmpty then proxy.arm(mode.stripPrefix("REPEAT_"), JsObject("stage" -> JsString(stage)))
        if method.getName == "close" && stage == closeStage.get && closeUnknown.compareAndSet(true, false) then
          connection.close(); throw SQLException("test: physical close confirmation lost")
        try method.invoke(connection, Option(args).getOrElse(Array.empty[Object])*)
        catch case error: InvocationTargetException => throw error.getCause).asInstanceOf[Connection]
