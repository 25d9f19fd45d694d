/*
 * Runs a standalone worker process that drives a shared MySQL change capture, its captured log and
 * event-sourced apply workflows through commands read one per line from stdin, and reports every
 * step as emitted events. Commits to the state database and to the source database go through two
 * MySQLCommitResponseProxy instances, which can be armed to hold a commit response. The capture,
 * sink and engine are subclassed so that one-shot "arm" values can pause a thread at a named
 * cutpoint until RELEASE, or change a checkpoint. STOP, end of input or CRASH ends the process,
 * and the STATE command reports the store evidence, offsets, journal and actor summaries.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.sink.MySQLCdcApplySinkNode
import cn.obrotro.magic.connectors.mysql.source.*
import cn.obrotro.magic.connectors.mysql.source.capture.*
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.*
import cn.obrotro.magic.workflow.checkpoint.SourceBatch
import cn.obrotro.magic.workflow.engine.ExecutionResult
import cn.obrotro.magic.workflow.events.WorkflowEvents.ExecutionCheckpointAdvanced
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.execution.{ReliableRunContext, WorkflowExecutionEngine}
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.*
import cn.obrotro.magic.workflow.model.WorkflowDSL.*
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.scaladsl.adapter.*
import org.apache.pekko.serialization.SerializationExtension
import spray.json.*

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.sql.{Connection, DriverManager}
import java.util.HexFormat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.DurationInt
import scala.jdk.CollectionConverters.*

object SharedCaptureMatrixWorker:
  def main(args: Array[String]): Unit = args match
    case Array(schema, captureId, batchSize) =>
      validateSchema(schema)
      val settings = Settings.environment()
      // The state database differs from the source only by port, taken from CAPTURE_STATE_PORT; a
      // missing variable throws before anything is started.
      val state = settings.copy(port = sys.env("CAPTURE_STATE_PORT").toInt)
      // A single latch with count 1, so after the first RELEASE every later await returns at once;
      // each cutpoint can block only once per process.
      val gate = CountDownLatch(1)
      val barrierGate = AtomicBoolean(false)
      val event = (k: String, v: JsObject) =>
        emit(k, v.fields.toSeq*)
        // The compareAndSet makes the B_BOUND barrier one-shot: only the first B_BOUND after
        // ARM_ACK B_BOUND blocks, and the emitting thread stays parked on the gate until RELEASE
        // or shutdown.
        if k == "B_BOUND" && barrierGate.compareAndSet(true, false) then
          emit("CUTPOINT", "window" -> JsString("B_COMMITTED_ACK_PENDING"))
          gate.await()
      val proxy = MySQLCommitResponseProxy(settings.host, state.port, event)
      val controlProxy = MySQLCommitResponseProxy(settings.host, settings.port, event)
      // Both start empty, meaning disarmed; a command stores a mode and the next matching commit
      // consumes it with getAndSet("").
      val armL, armControl = AtomicReference("")
      val factory = CaptureObservedFactory(event)
      val applicationArm = AtomicReference("")
      // Consumes the armed application mode only if it equals the requested one, so a T_J arm is
      // never taken by the REJECT_J check or the reverse, and each arm fires at most once.
      def takeApplication(mode: String): Boolean =
        val current = applicationArm.get()
        current == mode && applicationArm.compareAndSet(current, "")
      // Points the JDBC journal at the state schema, with the snapshot interval set to 100,000
      // events; the remaining settings fall back to application-test.
      val cfg = ConfigFactory.parseMap(Map[String, AnyRef](
        "pekko-persistence-jdbc.shared-databases.slick.profile" -> "slick.jdbc.MySQLProfile$",
        "pekko-persistence-jdbc.shared-databases.slick.db.driver" -> "com.mysql.cj.jdbc.Driver",
        "pekko-persistence-jdbc.shared-databases.slick.db.url" -> state.url(schema),
        "pekko-persistence-jdbc.shared-databases.slick.db.user" -> state.user,
        "pekko-persistence-jdbc.shared-databases.slick.db.password" -> state.password,
        "pekko.workflow.event-sourcing.snapshot-every" -> (100_000: Integer),
        "pekko.loglevel" -> "WARNING", "pekko.stdout-loglevel" -> "WARNING").asJava)
        .withFallback(ConfigFactory.load("application-test"))
      val kit = ActorTestKit(s"capture-$captureId", cfg)
      try {
      given ec: ExecutionContext = kit.system.executionContext
      def conn(port: Int = state.port): Connection = DriverManager.getConnection(state.copy(port = port).url(schema), state.user, state.password)
      // State connection routed through the response proxy; the commit after the capture-ready update arms it.
      def observedConnection(): Connection =
        val c = conn(proxy.port)
        // Per connection: once this connection has prepared the CAPTURE_READY update, each later
        // commit checks armL, so an ARM_L mode arms the state proxy on the first such commit only.
        var barrier = false
        Proxy.newProxyInstance(classOf[Connection].getClassLoader, Array(classOf[Connection]), new InvocationHandler:
          override def invoke(o: Any, m: Method, a: Array[Object]): Object =
            if m.getName == "prepareStatement" && a != null &&
              a(0).toString.startsWith("UPDATE pekko_capture_subscriptions SET status='CAPTURE_READY'")
            then barrier = true
            if m.getName == "commit" && barrier then
              val mode = armL.getAndSet("")
              if mode.nonEmpty then proxy.arm(mode, JsObject("stage" -> JsString("B_L_COMMIT")))
            try m.invoke(c, Option(a).getOrElse(Array.empty[Object])*)
            catch case error: InvocationTargetException => throw error.getCause).asInstanceOf[Connection]
      // Reads the source server's @@server_uuid over a direct connection and passes it to the
      // store as the lineage value.
      val lineage = withConnection(settings, schema)(c => query(c, "SELECT @@server_uuid AS uuid")).elements.head.asJsObject.fields("uuid").convertTo[String]
      // The log capacity defaults to 64 * 1024 * 1024 = 67,108,864 when CAPTURE_LOG_CAPACITY is
      // unset; a non-numeric value throws here.
      val store = MySQLCaptureStore(() => observedConnection(), captureId, lineage, sys.env.get("CAPTURE_LOG_CAPACITY").fold(64L * 1024 * 1024)(_.toLong))
      val source = MySQLCdcSourceConfig(captureId, settings.host, settings.port, schema, "source_rows", settings.user, settings.password, 761025L, batchSize.toInt, 100)
      val capture = new SharedMySQLCapture(source, MySQLCdcStateConfig(state.url(schema), state.user, state.password, "capture_offsets", "capture_history", 0), store, factory, event):
        // Source connections use the control proxy's port; unlike the state side, every commit
        // consumes armControl, with no prepared-statement barrier.
        override protected def sourceConnection(): Connection =
          val c = DriverManager.getConnection(settings.copy(port = controlProxy.port).url(schema), settings.user, settings.password)
          Proxy.newProxyInstance(classOf[Connection].getClassLoader, Array(classOf[Connection]), new InvocationHandler:
            override def invoke(o: Any, m: Method, a: Array[Object]): Object =
              if m.getName == "commit" then
                val mode = armControl.getAndSet("")
                if mode.nonEmpty then controlProxy.arm(mode, JsObject("stage" -> JsString("SOURCE_MARKER_COMMIT")))
              try m.invoke(c, Option(a).getOrElse(Array.empty[Object])*)
              catch case error: InvocationTargetException => throw error.getCause).asInstanceOf[Connection]
      val log = CapturedLogSource(store, schema)
      val sink = new MySQLCdcApplySinkNode:
        override def commitBatch(n: Node, w: String, e: String, b: SourceBatch, rows: Vector[String], onLog: String => Unit)(implicit blockingEc: ExecutionContext) =
          // The target commit finishes before T_COMMITTED is emitted; with T_J armed, the returned
          // future is then held on the gate, so whatever follows the batch waits for RELEASE.
          super.commitBatch(n, w, e, b, rows, onLog)(blockingEc).flatMap { r =>
            emit("T_COMMITTED", "batch" -> batchJson(b))
            if takeApplication("T_J") then
              emit("CUTPOINT", "window" -> JsString("T_COMMITTED_J_PENDING"))
              // Waiting runs on the global context inside a Future rather than blocking the actor
              // system's dispatcher thread.
              Future { gate.await(); r }(using ExecutionContext.global)
            else Future.successful(r)
          }
      val registry = NodeRegistry.builtins.withSource(log).withSink(sink)
      val engine = new WorkflowExecutionEngine(registry = registry)(using kit.system, ec):
        override def execute(w: Workflow, context: ReliableRunContext, onLog: String => Unit): Future[ExecutionResult] =
          // With REJECT_J armed, the next checkpoint is committed with its batch sequence moved
          // one ahead (for example 4 becomes 5) and no J_COMMITTED is emitted; otherwise
          // J_COMMITTED follows a successful commit.
          super.execute(w, context.copy(checkpointCommitted = cp =>
            if takeApplication("REJECT_J") then context.checkpointCommitted(cp.copy(batchSequence = cp.batchSequence + 1))
            else context.checkpointCommitted(cp).map { done =>
              emit("J_COMMITTED", "checkpoint" -> checkpointJson(cp))
              done
            }), onLog)
      val actors = mutable.Map.empty[String, org.apache.pekko.actor.typed.ActorRef[EventSourcedWorkflowActor.Command]]
      // Builds a two-node workflow from the captured log subscription to target_<table> on the
      // state server; the sink reads its password from CDC_WINDOW_MYSQL_PASSWORD.
      def workflow(id: String, table: String) = Workflow(
        s"shared-$captureId-$id", "capture apply", "fixture known baseline; not online initialization",
        "1", "test", Nil,
        List(
          Node("source", "source", "mysql.cdc.log", "captured log", Position(0, 0),
            JsObject("subscriptionId" -> JsString(id), "initializedTarget" -> JsBoolean(true), "batchSize" -> JsNumber(batchSize.toInt))),
          Node("target", "sink", "mysql.cdc.apply", "real target", Position(1, 0),
            JsObject("host" -> JsString(state.host), "port" -> JsNumber(state.port), "database" -> JsString(schema),
              "table" -> JsString(s"target_$table"), "username" -> JsString(state.user), "passwordEnv" -> JsString("CDC_WINDOW_MYSQL_PASSWORD")))),
        List(Edge("edge", "source", "target")), WorkflowMetadata("test", "test"))
      // Asks the actor for its summary through a probe and fails if no reply arrives within 20
      // seconds; an unknown id throws from the map lookup.
      def actorState(id: String): JsObject =
        val p = kit.createTestProbe[EventSourcedWorkflowActor.WorkflowSummary]()
        actors(id) ! EventSourcedWorkflowActor.GetSummary(p.ref)
        val s = p.receiveMessage(20.seconds)
        JsObject(
          "status" -> JsString(s.status.value),
          "executionId" -> s.currentExecution.map(x => JsString(x.executionId)).getOrElse(JsNull),
          "recovery" -> s.currentExecution.flatMap(_.recovery).map(r => JsObject(
            "attemptsStarted" -> JsNumber(r.attemptsStarted), "phase" -> JsString(r.phase),
            "reasonCode" -> JsString(r.reasonCode))).getOrElse(JsNull),
          "checkpoints" -> JsArray(s.currentExecution.toVector.flatMap(_.checkpoints).map(checkpointJson)))
      def handle(line: String): Unit =
        val cmd = line.split(" ")
        // Missing arguments raise ArrayIndexOutOfBoundsException, which the catch below reports as
        // COMMAND_FAILED instead of ending the read loop.
        try cmd(0) match
          case "ARM_CONTROL" => armControl.set(cmd(1)); emit("ARMED")
          case "UNSUBSCRIBE" => capture.unsubscribe(cmd(1)); emit("UNSUBSCRIBE_ACCEPTED")
          case "RESOLVE_TX" =>
            proxy.resolveHeldTransaction()
            controlProxy.resolveHeldTransaction()
            emit("TX_RESOLVE_REQUESTED")
          case "SUBSCRIBE" =>
            // Subscribing runs asynchronously so the stdin loop stays free to send RELEASE while
            // the subscribe is held at a cutpoint; its failures are reported from the future, not
            // by the catch below.
            Future {
              capture.subscribe(cmd(1), cmd(2), cmd(3))
              emit("SUBSCRIBE_ACCEPTED", "id" -> JsString(cmd(1)))
            }.failed.foreach(e => emit("COMMAND_FAILED", "command" -> JsString("SUBSCRIBE"), "error" -> JsString(e.toString)))
          // B_BOUND arms the local barrier; any other value is handed to the observed factory.
          // ARMED is emitted in both cases.
          case "ARM_ACK" => if cmd(1) == "B_BOUND" then barrierGate.set(true) else factory.armed.set(cmd(1)); emit("ARMED")
          case "ARM_APP" => applicationArm.set(cmd(1)); emit("ARMED")
          case "ARM_L" => armL.set(cmd(1)); emit("ARMED")
          // halt skips the finally blocks and shutdown hooks, so no gate is released and no
          // resource is closed; flushing first keeps events already emitted.
          case "CRASH" => System.out.flush(); Runtime.getRuntime.halt(86)
          case "STATE" =>
            val actorSnapshots = JsObject(actors.keys.toVector.map(id => id -> actorState(id)).toMap)
            val c = conn()
            val jJson =
              try
                // Journal payloads are read as hex and decoded with the actor system's serializer,
                // using each row's serializer id and manifest; checkpoint-advance events also
                // carry their decoded checkpoint.
                val j = query(c, "SELECT persistence_id,sequence_number,event_ser_id,event_ser_manifest,HEX(event_payload) AS payload_hex FROM event_journal ORDER BY ordering")
                val serializer = SerializationExtension(kit.system.toClassic)
                JsArray(j.elements.map { v =>
                  val f = v.asJsObject.fields
                  val bytes = HexFormat.of().parseHex(f("payload_hex").convertTo[String])
                  val e = serializer.deserialize(bytes, f("event_ser_id").convertTo[String].toInt, f("event_ser_manifest").convertTo[String]).get
                  JsObject(f ++ Map("decodedType" -> JsString(e.getClass.getSimpleName), "checkpoint" -> (e match
                    case advanced: ExecutionCheckpointAdvanced => checkpointJson(advanced.checkpoint)
                    case _ => JsNull)))
                })
              finally c.close()
            val dConnection = conn()
            val d =
              // The offsets table name is taken from the first element that connectorStateTables
              // derives from the same state config the capture uses.
              try query(dConnection, s"SELECT offset_key,offset_val FROM `${MySQLCdcSourceNode.connectorStateTables(MySQLCdcStateConfig(state.url(schema), state.user, state.password, "capture_offsets", "capture_history", 0), captureId)._1}`")
              finally dConnection.close()
            emit("STATE", "L" -> store.evidence, "D" -> d, "J" -> jJson, "actors" -> actorSnapshots,
              "captureFailure" -> capture.failure.map(t => JsString(t.toString)).getOrElse(JsNull))
          // The final argument is the id of the registered schema for cmd(2); an unknown schema
          // makes .get throw, which is reported as COMMAND_FAILED.
          case "PREPARE" => store.register(cmd(1), cmd(2), cmd(3), store.schema(cmd(2)).get.id); emit("PREPARED")
          case "DROP_RESPONSE" => proxy.dropHeldResponse(); controlProxy.dropHeldResponse(); emit("RESPONSE_RELEASED")
          case "CANCEL_PENDING" => store.cancelPending(cmd(1)); emit("PENDING_CANCELED")
          // Releases both the local latch and the factory's held threads, so one RELEASE clears
          // every pending cutpoint.
          case "RELEASE" => gate.countDown(); factory.release(); emit("GATE_RELEASED")
          case "APPLY" | "RECOVER_APPLY" =>
            val w = workflow(cmd(1), cmd(2))
            val ref = kit.spawn(EventSourcedWorkflowActor(w.id, engine), s"apply-${cmd(1)}")
            actors(cmd(1)) = ref
            // RECOVER_APPLY only spawns the actor, leaving its state to come from the persisted
            // journal; APPLY also defines and starts it and waits up to 20 seconds for each reply.
            // Reusing an id in one process fails on the duplicate actor name.
            if cmd(0) == "APPLY" then
              val p = kit.createTestProbe[Any]()
              ref ! DefineWorkflow(w, 0, p.ref)
              require(p.receiveMessage(20.seconds).isInstanceOf[Defined])
              ref ! ExecuteManual("start", p.ref)
              require(p.receiveMessage(20.seconds).isInstanceOf[ExecutionAccepted])
            emit("APPLY_READY", "id" -> JsString(cmd(1)))
          case _ => throw IllegalArgumentException("unknown command")
        catch case error: Throwable => emit("COMMAND_FAILED", "command" -> JsString(cmd(0)), "error" -> JsString(error.toString))
      try
        store.initialize()
        capture.start()
        emit("PROCESS_READY", "pid" -> JsNumber(ProcessHandle.current().pid()))
        // Reads commands until end of input or STOP; each line is handled fully before the next is
        // read, except SUBSCRIBE.
        Iterator.continually(scala.io.StdIn.readLine()).takeWhile(_ != null).takeWhile(_ != "STOP").foreach(handle)
      catch case error: Throwable =>
        emit("START_FAILED", "error" -> JsString(error.toString))
        throw error
      finally
        // Opening the gates first lets any thread parked at a cutpoint continue before the capture
        // and the proxies it may be using are closed.
        factory.release()
        gate.countDown()
        capture.close()
        proxy.close()
        controlProxy.close()
      } finally kit.shutdownTestKit()
