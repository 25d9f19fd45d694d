/*
 * Runs a scripted shared MySQL capture and its event-sourced apply workflows inside an
 * ActorTestKit, takes single-line commands from stdin and reports every step as an emitted event.
 * Proxied JDBC connections, the SQL proxies and the arm references let the controlling process
 * stop the run at chosen points: the barrier bound, the schema callback, a state-store commit, a
 * source marker commit, and a target commit before its checkpoint. main builds all of these,
 * starts the store and the capture, then loops over commands until STOP or end of input. The
 * finally blocks open every gate before closing the capture and the proxies, and the test kit
 * shuts down last.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.sink.MySQLCdcApplySinkNode
import cn.obrotro.magic.connectors.mysql.source.{CaptureStartupRecoveryFactory, DebeziumEngineAccess, DebeziumEngineFactory, MySQLCdcSourceConfig, MySQLCdcSourceNode, MySQLCdcStateConfig}
import cn.obrotro.magic.connectors.mysql.source.capture.{CapturedLogSource, MySQLCaptureStore, SharedMySQLCapture}
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.checkpoint._
import cn.obrotro.magic.workflow.engine.ExecutionResult
import cn.obrotro.magic.workflow.events.WorkflowEvents.ExecutionCheckpointAdvanced
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.StringJsonFormat
import cn.obrotro.magic.workflow.model.WorkflowDSL._
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.serialization.SerializationExtension
import spray.json._

import java.lang.reflect.{Method, Proxy}
import java.sql.{Connection, DriverManager}
import java.util.HexFormat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import scala.collection.mutable
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._

object CaptureStartupRecoveryWorker {
  /**
   * Takes a one-shot application arm. The compare-and-set lets only one caller win. With "T_J"
   * armed, the first call with "T_J" returns true and clears the arm, and a second call returns
   * false. A call with "REJECT_J" returns false and leaves "T_J" armed.
   */
  private def takeApplication(mode: String, applicationArm: AtomicReference[String]): Boolean = {
    val current = applicationArm.get()
    current == mode && applicationArm.compareAndSet(current, "")
  }
  /**
   * Opens a plain JDBC connection to the state database with the state credentials. Passing
   * proxy.port sends it through the commit-response proxy, while passing state.port connects
   * directly.
   */
  private def stateConnection(
      port: Int,
      state: CdcJournalWindowSupport.Settings,
      schema: String): Connection =
    DriverManager.getConnection(state.copy(port = port).url(schema), state.user, state.password)

  /**
   * Needs exactly four arguments; any other count fails the match with a MatchError.
   */
  def main(args: Array[String]): Unit = args match {
    // startupGate values this code checks for are ORIGINAL, BEFORE_POINT, SCHEMA_EMITTED and
    // SCHEMA_AND_CALLBACK; every value other than ORIGINAL also sends the SDK through sdkProxy.
    case Array(schema, captureId, batchSize, startupGate) =>
      CdcJournalWindowSupport.validateSchema(schema)
      val settings = CdcJournalWindowSupport.Settings.environment()
      // 状态库使用 CAPTURE_STATE_PORT 指定的端口。
      val state = settings.copy(port = sys.env("CAPTURE_STATE_PORT").toInt)
      // gate is one latch shared by the B_BOUND hold and the T_J hold, so one RELEASE frees both.
      // Once counted down it never blocks again.
      val gate = new CountDownLatch(1); val barrierGate = new AtomicBoolean(false)
      val callbackGate = new CountDownLatch(1)
      // True only in SCHEMA_AND_CALLBACK mode, and cleared by the first hold, so the callback is
      // held at most once.
      val holdSchemaCallback = new AtomicBoolean(startupGate == "SCHEMA_AND_CALLBACK")
      // Assigned once the store exists, because the event callback below needs it while the
      // store's constructor needs values built before it.
      var gateStore: MySQLCaptureStore = null
      // Runs on the thread that raised the event, so each await below blocks that thread. Every
      // event is emitted first and only then held.
      val event = (`type`: String, fields: JsObject) => {
        CdcJournalWindowSupport.emit(`type`, fields.fields.toSeq: _*)
        if (`type` == "B_BOUND" && barrierGate.compareAndSet(true, false)) {
          CdcJournalWindowSupport.emit(
            "CUTPOINT",
            "window" -> JsString("B_COMMITTED_ACK_PENDING"))
          gate.await()
        }
        // 原 ACK 返回后、回调返回前，若所有表的 schema 都已存在，则挂住 SDK 回调一次。
        if (`type` == "RAW_ACK_RETURNED" && holdSchemaCallback.get && Vector("a", "b", "c", "d", "e", "f", "g").forall(token => gateStore.schema(token).nonEmpty) && holdSchemaCallback.compareAndSet(true, false)) {
          CdcJournalWindowSupport.emit("SDK_CALLBACK_HELD", "stage" -> JsString("after_original_ACK_return_before_callback_return"))
          callbackGate.await()
        }}
      // Only BEFORE_POINT gives the SDK proxy a startup gate; every other mode passes NONE.
      val sdkProxy = new CaptureStartupRecoverySqlProxy(
        settings.host,
        settings.port,
        event,
        if (startupGate == "BEFORE_POINT") startupGate else "NONE")
      // proxy fronts the state database and controlProxy fronts the source database. Both report
      // through the same event callback.
      val proxy =
        new MySQLCommitResponseProxy(settings.host, state.port, event)
      val controlProxy = new MySQLCommitResponseProxy(
        settings.host,
        settings.port,
        event)
      // One-shot modes that are consumed with getAndSet("") by the next matching commit on an
      // observed connection.
      val armL = new AtomicReference("")
      val armControl = new AtomicReference("")
      // The second argument is true only for SCHEMA_EMITTED and SCHEMA_AND_CALLBACK.
      val factory = new CaptureStartupRecoveryFactory(
        event,
        Set("SCHEMA_EMITTED", "SCHEMA_AND_CALLBACK").contains(startupGate))
      val applicationArm = new AtomicReference("")
      // Points the persistence journal at the state database schema. The snapshot interval is set
      // to 100000 events, and other settings fall back to application-test.
      val cfg = ConfigFactory
        .parseMap(Map(
          "pekko-persistence-jdbc.shared-databases.slick.profile" -> "slick.jdbc.MySQLProfile$",
          "pekko-persistence-jdbc.shared-databases.slick.db.driver" -> "com.mysql.cj.jdbc.Driver",
          "pekko-persistence-jdbc.shared-databases.slick.db.url" -> state.url(
            schema),
          "pekko-persistence-jdbc.shared-databases.slick.db.user" -> state.user,
          "pekko-persistence-jdbc.shared-databases.slick.db.password" -> state.password,
          "pekko.workflow.event-sourcing.snapshot-every" -> java.lang.Integer
            .valueOf(100000),
          "pekko.loglevel" -> "WARNING",
          "pekko.stdout-loglevel" -> "WARNING").asJava)
        .withFallback(
          ConfigFactory.load("application-test"))
      val kit = ActorTestKit("capture-" + captureId, cfg)
      try {
      implicit val ec: ExecutionContext = kit.system.executionContext
      // The lineage is the source server's @@server_uuid. head fails if the query returns no row.
      val lineage = CdcJournalWindowSupport
        .withConnection(
          settings,
          schema)(
          c => CdcJournalWindowSupport.query(c, "SELECT @@server_uuid AS uuid"))
        .elements
        .head
        .asJsObject
        .fields("uuid")
        .convertTo[String]
      // Wraps each state connection made through proxy.port. Once the CAPTURE_READY subscription
      // update is prepared, barrier stays set for that connection. Each later commit on it then
      // takes armL and arms the proxy with stage B_L_COMMIT before the real commit runs, so the
      // proxy can hold that commit's response.
      def observedConnection(): Connection = {
        val c = stateConnection(proxy.port, state, schema)
        var barrier = false
        Proxy
          .newProxyInstance(
            classOf[Connection].getClassLoader,
            Array(classOf[Connection]),
            (_: Any, method: Method, args: Array[AnyRef]) => {
              if (method.getName == "prepareStatement" && args != null && args(0).toString.startsWith("UPDATE pekko_capture_subscriptions SET status='CAPTURE_READY'")) barrier = true
              if (method.getName == "commit" && barrier) {
                val mode = armL.getAndSet("")
                if (mode.nonEmpty) proxy.arm(mode, JsObject(
                  "stage" -> JsString("B_L_COMMIT")))
              }
              // args is null for methods that take no arguments, so an empty array is passed
              // instead.
              try method.invoke(c, Option(args).getOrElse(Array.empty[AnyRef]): _*)
              catch {
                // Rethrows the underlying exception, so callers see the driver's SQLException
                // rather than the reflection wrapper.
                case e: java.lang.reflect.InvocationTargetException => throw e.getCause
              }
            })
          .asInstanceOf[Connection]
      }
      // Store connections always go through observedConnection. The log capacity defaults to 64 *
      // 1024 * 1024 = 67108864 unless CAPTURE_LOG_CAPACITY is set.
      val store = new MySQLCaptureStore(
        () => observedConnection(),
        captureId,
        lineage,
        sys.env
          .get("CAPTURE_LOG_CAPACITY")
          .fold(64L * 1024 * 1024)(_.toLong))
      gateStore = store
      val source = MySQLCdcSourceConfig(
        captureId,
        settings.host,
        settings.port,
        schema,
        "source_rows",
        settings.user,
        settings.password,
        761025L,
        batchSize.toInt,
        100
      )
      // In every mode except ORIGINAL, the engine properties are rewritten so Debezium connects to
      // sdkProxy's port with SSL disabled.
      val sdkFactory = new DebeziumEngineFactory {
        override def create(props: java.util.Properties): DebeziumEngineAccess = {
          if (startupGate != "ORIGINAL") {props.setProperty("database.port", sdkProxy.port.toString); props.setProperty("database.ssl.mode", "disabled")}
          factory.create(props)
        }
      }
      val capture = new SharedMySQLCapture(
        source,
        new MySQLCdcStateConfig(state.url(schema), state.user, state.password, "capture_offsets", "capture_history", 0),
        store,
        sdkFactory,
        event) {
        // Control connections to the source go through controlProxy. An armed commit arms that
        // proxy with stage SOURCE_MARKER_COMMIT before it runs. SOURCE_CONTROL_COMMIT_RETURNED is
        // emitted only when the commit returns without an exception.
        override protected def sourceConnection(): Connection = {
          val c = DriverManager.getConnection(
            settings.copy(port = controlProxy.port).url(schema),
            settings.user,
            settings.password)
          Proxy
            .newProxyInstance(
              classOf[Connection].getClassLoader,
              Array(classOf[Connection]),
              (_: Any, method: Method, args: Array[AnyRef]) => {
                if (method.getName == "commit") {
                  val mode = armControl.getAndSet("")
                  if (mode.nonEmpty)
                    controlProxy.arm(
                      mode,
                      JsObject("stage" -> JsString("SOURCE_MARKER_COMMIT")))
                }
                try {
                  val result = method.invoke(
                    c,
                    Option(args).getOrElse(Array.empty[AnyRef]): _*)
                  if (method.getName == "commit")
                    CdcJournalWindowSupport.emit("SOURCE_CONTROL_COMMIT_RETURNED")
                  result
                } catch {
                  case e: java.lang.reflect.InvocationTargetException =>
                    throw e.getCause
                }
              })
            .asInstanceOf[Connection]
        }
      }
      val log = new CapturedLogSource(store, schema)
      // The real target commit finishes first and T_COMMITTED is emitted. With T_J armed, the
      // result is then held on gate on the global context until RELEASE, which delays the
      // checkpoint step that follows.
      val sink = new MySQLCdcApplySinkNode {
        override def commitBatch(
            node: Node,
            workflowId: String,
            executionId: String,
            batch: SourceBatch,
            rows: Vector[String],
            onLog: String => Unit)(implicit
          blockingEc: ExecutionContext): Future[BatchCommitResult] =
          super
            .commitBatch(node, workflowId, executionId, batch, rows, onLog)(blockingEc)
            .flatMap { result =>
              CdcJournalWindowSupport.emit(
                "T_COMMITTED",
                "batch" -> CdcJournalWindowSupport.batchJson(batch))
              if (takeApplication("T_J", applicationArm)) {
                CdcJournalWindowSupport.emit(
                  "CUTPOINT",
                  "window" -> JsString("T_COMMITTED_J_PENDING"))
                Future { gate.await(); result }(ExecutionContext.global)
              } else Future.successful(result)
            }
      }
      val registry = NodeRegistry.builtins.withSource(log).withSink(sink)
      // Wraps the checkpoint callback. With REJECT_J armed, the original callback gets a
      // checkpoint whose batchSequence is one higher (for example 4 becomes 5), and J_COMMITTED is
      // not emitted. Otherwise J_COMMITTED is emitted after the original callback completes.
      val engine = new WorkflowExecutionEngine(registry = registry)(kit.system, ec) {
        override def execute(
            workflow: Workflow,
            context: cn.obrotro.magic.workflow.execution.ReliableRunContext,
            onLog: String => Unit): Future[ExecutionResult] = {
          val pausedJ = context.checkpointCommitted
          super.execute(
            workflow,
            context.copy(checkpointCommitted = { cp =>
              if (takeApplication("REJECT_J", applicationArm))
                pausedJ(
                  cp.copy(batchSequence = cp.batchSequence + 1))
              else
                pausedJ(cp).map { done =>
                  CdcJournalWindowSupport.emit(
                    "J_COMMITTED",
                    "checkpoint" -> CdcJournalWindowSupport.checkpointJson(
                      cp))
                  done
                }
            }),
            onLog)
        }
      }
      // Keyed by subscription id and filled by APPLY and RECOVER_APPLY; STATE reports every entry.
      val actors =
        mutable.Map.empty[String, org.apache.pekko.actor.typed.ActorRef[
          EventSourcedWorkflowActor.Command]]
      try {
        // The store is initialized before the capture starts, because the capture writes through
        // it.
        store.initialize()
        capture.start()
        // Tells the controller the process is ready for commands and gives the pid it can watch.
        CdcJournalWindowSupport.emit(
          "PROCESS_READY",
          "pid" -> JsNumber(ProcessHandle.current().pid()))
        // Asks one actor for its summary and waits up to 20 seconds. The execution id, recovery
        // and checkpoints are JSON null or empty when there is no current execution.
        def actorState(id: String): (
            String,
            JsObject
        ) = {
          val p = kit.createTestProbe[Any]()
          actors(id) ! EventSourcedWorkflowActor.GetSummary(p.ref)
          val s = p
            .receiveMessage(20.seconds)
            .asInstanceOf[EventSourcedWorkflowActor.WorkflowSummary]
          id -> JsObject(
            "status" -> JsString(s.status.value),
            "executionId" -> s.currentExecution
              .map(v => JsString(v.executionId))
              .getOrElse(JsNull),
            "recovery" -> s.currentExecution
              .flatMap(_.recovery)
              .map(r =>
                JsObject(
                  "attemptsStarted" -> JsNumber(r.attemptsStarted),
                  "phase" -> JsString(r.phase),
                  "reasonCode" -> JsString(r.reasonCode)
                ))
              .getOrElse(JsNull),
            "checkpoints" -> JsArray(
              s.currentExecution.toVector
                .flatMap(_.checkpoints)
                .map(CdcJournalWindowSupport.checkpointJson))
          )
        }
        // Reads commands until STOP or end of input. Arguments are split on single spaces. Any
        // exception, including one from a missing argument, becomes COMMAND_FAILED and the loop
        // goes on.
        Iterator
          .continually(scala.io.StdIn.readLine())
          .takeWhile(line => line != null && line != "STOP")
          .foreach(line => {
        val cmd = line.split(" ")
            try cmd(0) match {
              // Opens the SDK startup gates without touching gate or callbackGate.
              case "RELEASE_SDK" =>  factory.release(); sdkProxy.release(); CdcJournalWindowSupport.emit("SDK_GATE_RELEASED")
              case "ARM_CONTROL" => armControl.set(cmd(1)); CdcJournalWindowSupport.emit("ARMED")
              case "UNSUBSCRIBE" =>
                capture.unsubscribe(cmd(1))
                CdcJournalWindowSupport.emit("UNSUBSCRIBE_ACCEPTED")
              case "RESOLVE_TX" =>
                // 同时放开状态库连接与源库控制连接上挂住的事务。
                proxy.resolveHeldTransaction(); controlProxy.resolveHeldTransaction()
                CdcJournalWindowSupport.emit("TX_RESOLVE_REQUESTED")
              case "SUBSCRIBE" =>
                // 订阅异步执行，不阻塞命令循环；失败时发出 COMMAND_FAILED。
                Future {
                  capture.subscribe(cmd(1), cmd(2), cmd(3))
                  CdcJournalWindowSupport.emit("SUBSCRIBE_ACCEPTED", "id" -> JsString(cmd(1)))
                }
                  .failed.foreach(error =>
                    CdcJournalWindowSupport.emit("COMMAND_FAILED", "command" -> JsString("SUBSCRIBE"), "error" -> JsString(error.toString)))

              // B_BOUND arms the one-shot barrier hold in the event callback; any other value is
              // handed to the factory's armed reference.
              case "ARM_ACK" => if (cmd(1) == "B_BOUND") barrierGate.set(true) else factory.armed.set(cmd(1))
                CdcJournalWindowSupport.emit("ARMED")
              case "ARM_APP" =>
                applicationArm.set(cmd(1))
                CdcJournalWindowSupport.emit("ARMED")
              case "ARM_L" => armL.set(cmd(1)); CdcJournalWindowSupport.emit("ARMED")
              // halt skips the finally blocks and shutdown hooks, so no gate is released and
              // nothing is closed. Output is flushed first so events already written reach the
              // controller.
              case "CRASH" => System.out.flush(); Runtime.getRuntime.halt(86)
              // Reports L as the store evidence, D as the connector offset rows, J as the event
              // journal in insertion order, each actor's summary, and any capture failure.
              case "STATE" =>
                val actorSnapshots = JsObject(actors.keys.toVector.map(actorState).toMap)
                val c = stateConnection(
                  state.port,
                  state,
                  schema)
                val j = try {
                  val raw = CdcJournalWindowSupport.query(
                    c,
                    "SELECT persistence_id,sequence_number,event_ser_id,event_ser_manifest,HEX(event_payload) AS payload_hex FROM event_journal ORDER BY ordering")
                  val serialization = SerializationExtension(kit.system.toClassic)
                  JsArray(raw.elements.map { value =>
                    val fields = value.asJsObject.fields
                    val bytes = HexFormat.of.parseHex(fields("payload_hex").convertTo[String])
                    // Each payload is decoded from hex with the serializer id and manifest stored
                    // in its row. A failed deserialization throws at get, and the whole command
                    // reports COMMAND_FAILED.
                    val event = serialization.deserialize(
                      bytes,
                      fields("event_ser_id").convertTo[String].toInt,
                      fields("event_ser_manifest").convertTo[String]
                    ).get
                    // Only ExecutionCheckpointAdvanced events carry a decoded checkpoint; every
                    // other event gets JSON null.
                    JsObject(fields ++ Map("decodedType" -> JsString(event.getClass.getSimpleName), "checkpoint" -> (event match {
                      case advanced: ExecutionCheckpointAdvanced => CdcJournalWindowSupport.checkpointJson(advanced.checkpoint)
                      case _ => JsNull
                    })))
                  })
                } finally c.close()
                val d = stateConnection(state.port, state, schema)
                // The offsets table name is the first table that connectorStateTables gives for
                // this capture id.
                val offsets = try CdcJournalWindowSupport.query(d,
                  s"SELECT offset_key,offset_val FROM `${MySQLCdcSourceNode.connectorStateTables(MySQLCdcStateConfig(state.url(schema), state.user, state.password, "capture_offsets", "capture_history", 0), captureId)._1}`") finally d.close()
                CdcJournalWindowSupport.emit(
                  "STATE",
                  "L" -> store.evidence,
                  "D" -> offsets,
                  "J" -> j,
                  "actors" -> actorSnapshots,
                  "captureFailure" -> capture.failure
                    .map(error => JsString(error.toString))
                    .getOrElse(JsNull)
                )
              // Counts down the latch, so this hold and any later schema-callback hold no longer
              // block.
              case "RELEASE_CALLBACK" => callbackGate.countDown(); CdcJournalWindowSupport.emit("CALLBACK_GATE_RELEASED")
              case "PREPARE" =>
                // 用该表当前 schema 的 ID 登记。
                store.register(cmd(1), cmd(2), cmd(3), store.schema(cmd(2)).get.id)
                CdcJournalWindowSupport.emit("PREPARED")
              // Drops whatever response either proxy is holding.
              case "DROP_RESPONSE" =>
                proxy.dropHeldResponse(); controlProxy.dropHeldResponse()
                CdcJournalWindowSupport.emit("RESPONSE_RELEASED")
              case "CANCEL_PENDING" =>
                store.cancelPending(cmd(1))
                CdcJournalWindowSupport.emit("PENDING_CANCELED")
              // Opens gate, which frees both the B_BOUND and T_J holds, and also opens the SDK
              // startup gates.
              case "RELEASE" =>
                gate.countDown(); factory.release()
                sdkProxy.release()
                CdcJournalWindowSupport.emit("GATE_RELEASED")
              // Both spawn the actor under a name derived from the subscription id. RECOVER_APPLY
              // only spawns it and lets persistence recovery resume stored state. APPLY also
              // defines the workflow and starts it, and requires each reply within 20 seconds.
              case "APPLY" | "RECOVER_APPLY" =>
                val w = workflow(cmd(1), cmd(2), batchSize, state, schema, captureId)
                val a =
                  kit.spawn(EventSourcedWorkflowActor(w.id, engine), "apply-" + cmd(1))
                actors.update(cmd(1), a)
                if (cmd(0) == "APPLY") {
                  val p = kit.createTestProbe[Any]()
                  a ! EventSourcedWorkflowActor.DefineWorkflow(w, 0L, p.ref)
                  require(p.receiveMessage(20.seconds).isInstanceOf[EventSourcedWorkflowActor.Defined])
                  a ! EventSourcedWorkflowActor.ExecuteManual("start", p.ref)
                  require(p.receiveMessage(20.seconds).isInstanceOf[EventSourcedWorkflowActor.ExecutionAccepted])
                }
                CdcJournalWindowSupport.emit("APPLY_READY", "id" -> JsString(cmd(1)))
              case _ => throw new IllegalArgumentException("unknown command")
            } catch { case e: Throwable => CdcJournalWindowSupport.emit("COMMAND_FAILED", "command" -> JsString(cmd(0)), "error" -> JsString(e.toString)) }
          })
      } catch {
        // Startup failures are emitted and then rethrown, so the process still fails.
        case e: Throwable =>
          CdcJournalWindowSupport.emit("START_FAILED", "error" -> JsString(
            e.toString))
          throw e
      } finally {
        // Opening every gate first means no thread stays blocked in await while the capture and
        // proxies close.
        factory.release(); gate.countDown(); callbackGate.countDown(); capture.close();
        sdkProxy.close(); proxy.close(); controlProxy.close()
      }
      } finally kit.shutdownTestKit()
  }

  /**
   * Builds a two-node workflow from the captured-log source to the apply sink, writing into
   * target_<table> on the state database. The password is given by environment variable name. For
   * captureId c1 and id s1 the workflow id is shared-c1-s1.
   */
  private def workflow(
      id: String,
      table: String,
      batchSize: String,
      state: CdcJournalWindowSupport.Settings,
      schema: String,
      captureId: String): Workflow = {
    val s = Node(
      "source",
      "source",
      "mysql.cdc.log",
      "captured log",
      Position(0, 0),
      JsObject(
        "subscriptionId" -> JsString(id),
        "initializedTarget" -> JsBoolean(true),
        "batchSize" -> JsNumber(batchSize.toInt)
      )
    )
    val t = Node(
      "target",
      "sink",
      "mysql.cdc.apply",
      "real target",
      Position(1, 0),
      JsObject(
        "host" -> JsString(state.host),
        "port" -> JsNumber(state.port),
        "database" -> JsString(schema),
        "table" -> JsString("target_" + table),
        "username" -> JsString(state.user),
        "passwordEnv" -> JsString("CDC_WINDOW_MYSQL_PASSWORD")
      )
    )
    Workflow(
      "shared-" + captureId + "-" + id,
      "capture apply",
      "fixture known baseline; not online initialization",
      "1",
      "test",
      Nil,
      List(s, t),
      List(Edge("edge", s.id, t.id)),
      WorkflowMetadata("test", "test")
    )
  }
}
