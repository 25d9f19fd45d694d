/*
 * Runs a standalone test process that starts a Pekko actor test kit whose JDBC journal lives in
 * the given MySQL schema, registers a MySQL CDC source and a MySQL apply sink wrapped with
 * observation hooks, and drives one event-sourced workflow actor through commands read line by
 * line from stdin. The fault argument decides which hook stalls or diverts: the raw Debezium
 * acknowledgement, the source acknowledgement, the sink commit through a commit-response proxy,
 * the post-commit result, the engine close, a relaunch, or the journal checkpoint write. Hooks
 * share the atomic flags, latches and promises created in main; "ARM" sets the flags, and later
 * commands complete the gates. Each observed step is printed as a JSON event through
 * CdcJournalWindowSupport.emit, and STATE adds the actor summary and the decoded journal rows.
 * Bootstrap and fresh modes define and start the workflow before PROCESS_READY, while recover mode
 * sends neither and leaves the actor to run from what it recovers.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.sink.{MySQLCdcApplyConfig, MySQLCdcApplySinkNode}
import cn.obrotro.magic.connectors.mysql.source.{CdcBatchCommitHandle, DebeziumBatchConsumer, DebeziumEngineAccess, DebeziumEngineFactory, MySQLCdcSourceNode, MySQLCdcStateConfig, RealMySQLSourceRecordIdentityProbe}
import cn.obrotro.magic.workflow.TestNodeRegistry
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, BatchCommitResult, BatchId, SnapshotBoundary, SourceBatch}
import cn.obrotro.magic.workflow.engine.{ExecutionResult, ExecutionFailure}
import cn.obrotro.magic.workflow.events.WorkflowEvents
import cn.obrotro.magic.workflow.execution.{ReliableRunContext, WorkflowExecutionEngine}
import cn.obrotro.magic.workflow.model.WorkflowDSL
import cn.obrotro.magic.workflow.spi.BatchSourceSession
import com.typesafe.config.ConfigFactory
import org.apache.pekko.Done
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.scaladsl.adapter.TypedActorSystemOps
import org.apache.pekko.serialization.SerializationExtension
import spray.json.{JsArray, JsBoolean, JsNull, JsNumber, JsObject, JsString}

import java.sql.Connection
import java.util.{Base64, Properties, TimeZone}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicReference}
import java.util.concurrent.CountDownLatch
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.concurrent.duration.DurationInt
import scala.io.StdIn
import scala.jdk.CollectionConverters.{MapHasAsJava, SetHasAsScala}
import scala.util.{Failure, Success}

/** Test-only external Pekko process that drives real MySQL CDC fault windows through stdin commands. */
object RealMySQLCdcGroupRecoveryProcess {

  /**
   * Source and sink are registered on this registry inside main; the engine copies it with
   * snapshot() when the lazy engine is first forced, which happens at spawn, after both
   * registrations.
   */
  private val testRegistry = new TestNodeRegistry

  def main(args: Array[String]): Unit = {
    // Positional arguments, in order: mode, schema, connector, batch sizes, fault name, source
    // lineage.
    require(args.length == 6, "expected: fresh|recover schema connector minimum-cut-rows")
    val mode = args(0)
    val schema = args(1)
    val connector = args(2)
    // May hold several colon-separated sizes: the first engine uses the first entry and every
    // later engine uses the last, so "500:10" gives reader 1 a max.batch.size of 500 and readers 2
    // and up 10, while "64" gives every reader 64.
    val batchSize = args(3)
    val fault = args(4)
    val lineage = args(5)
    require(Set("bootstrap", "fresh", "recover").contains(mode))
    CdcJournalWindowSupport.validateSchema(schema)
    val settings = CdcJournalWindowSupport.Settings.environment()
    // Bootstrap gets its own workflow id: connector "c1" yields "workflow-c1-bootstrap" in
    // bootstrap mode and "workflow-c1-groups" in fresh or recover mode.
    val workflowId = s"workflow-$connector-${if (mode == "bootstrap") "bootstrap" else "groups"}"
    // One-shot trigger set by ARM; each hook claims it with compareAndSet(true, false), so only
    // the first matching hook to reach it after an ARM fires.
    val armed = new AtomicBoolean(false)
    // Counts Debezium engines created by the factory, numbering them from 1 in the emitted events.
    val readers = new AtomicInteger(0)
    // Counts calls to the engine's execute, so launch 1 is the first run and higher values are
    // relaunches.
    val launches = new AtomicInteger(0)
    // Remaining sink commits to divert for fault R3, decremented per commit and never below zero.
    val repeated = new AtomicInteger(0)
    // Holds an engine close for fault R5 until RELEASE_CLOSE or process shutdown counts it down.
    val closeGate = new CountDownLatch(1)
    val closeHeld = new AtomicBoolean(false)
    // Context of launch 1, kept so fault R4 can later push a checkpoint through the first launch's
    // callback.
    val oldContext = new AtomicReference[ReliableRunContext]()
    // Checkpoint whose durable reply was held back under R4, replayed through oldContext on a
    // later launch.
    val lateProgress = new AtomicReference[BatchCheckpoint]()
    val journalHeld = new AtomicBoolean(false)
    // Reply handed to the engine in place of the real journal confirmation under R4; DROP_J fails
    // it.
    val journalReply = Promise[Done]()
    // Completed by REJECT_J; until then the rejection path keeps the proposed checkpoint
    // unwritten.
    val rejectionGate = Promise[Done]()
    val rejectionArmed = new AtomicBoolean(false)
    // Guarantees the rejection path runs at most once per process.
    val rejectionUsed = new AtomicBoolean(false)
    // Completed by RELEASE_T with the stored commit result, releasing a cancel-T or stop-T commit
    // held after the sink committed.
    val cancelCommitGate = Promise[BatchCommitResult]()
    val cancelCommitResult = new AtomicReference[BatchCommitResult]()
    // Updated on each engine launch and from the ExecuteManual reply; CANCEL and AWAIT_RELEASE
    // target this id.
    var observedExecutionId = ""
    // Parks the Debezium callback thread after the raw acknowledgement for J2, K1 and K2; no
    // command opens it, only the finally block at loop exit.
    val rawGate = new CountDownLatch(1)
    // The proxy exists only in fresh mode for the listed fault names; without it the sink connects
    // directly and no commit diversion happens.
    val proxy =
      if (
        mode == "fresh" &&
        (Set("C0", "C1", "C2", "LATE_COMMIT", "LATE_ROLLBACK").contains(fault) || fault.startsWith("AUTO")
        || fault.startsWith("R"))
      )
        // Events reported by the proxy are printed through the same emit, with their JSON fields
        // flattened into key/value pairs.
        Some(new MySQLCommitResponseProxy(
          settings.host,
          settings.port,
          (kind, fields) => CdcJournalWindowSupport.emit(kind, fields.fields.toSeq*),
        ))
      else None

    // Points the Pekko JDBC journal at the test schema, and tunes by fault: R1 starts recovery
    // backoff at 10s rather than 200ms, and R5 cuts the session-control wait from 10s to 2s;
    // anything unset falls back to application-test.
    val config = ConfigFactory
      .parseMap(
        Map(
          "pekko-persistence-jdbc.shared-databases.slick.profile" -> "slick.jdbc.MySQLProfile$",
          "pekko-persistence-jdbc.shared-databases.slick.db.driver" -> "com.mysql.cj.jdbc.Driver",
          "pekko-persistence-jdbc.shared-databases.slick.db.url" -> settings.url(schema),
          "pekko-persistence-jdbc.shared-databases.slick.db.user" -> settings.user,
          "pekko-persistence-jdbc.shared-databases.slick.db.password" -> settings.password,
          // Snapshot interval large enough that no snapshot is taken during a fault window.
          "pekko.workflow.event-sourcing.snapshot-every" -> Integer.valueOf(100000),
          "pekko.workflow.cdc-recovery.initial-backoff" ->
            (if (fault == "R1") "10s" else "200ms"),
          "pekko.workflow.session-control-wait-timeout" ->
            (if (fault == "R5") "2s" else "10s"),
          "pekko.loglevel" -> "WARN",
          "pekko.stdout-loglevel" -> "WARN",
        ).asJava,
      )
      .withFallback(ConfigFactory.load("application-test"))
    // The process id in the system name keeps each process's actor system name distinct.
    val kit = ActorTestKit(s"cdc-window-$mode-${ProcessHandle.current().pid()}", config)
    // Outer try makes shutdownTestKit run after any failure in setup or the command loop.
    try {
    val ec = kit.system.executionContext

    // Wraps the real Debezium engine so every batch callback, acknowledgement and close is
    // reported and can be stalled.
    val observedFactory: DebeziumEngineFactory = (properties: Properties) => {
      val reader = readers.incrementAndGet()
      val sizes = batchSize.split(":")
      // Index 0 for the first reader, otherwise the last index, per the colon-separated sizes
      // argument.
      properties.setProperty("max.batch.size", sizes(if (reader == 1) 0 else sizes.length - 1))
      // J2 and K2 shorten Debezium's offset flush timeout to 2000 ms, since those faults park the
      // acknowledging thread.
      if (Set("J2", "K2").contains(fault)) properties.setProperty("offset.flush.timeout.ms", "2000")
      CdcJournalWindowSupport.emit(
        "ENGINE_CONFIG",
        "reader" -> JsNumber(reader),
        "mode" -> JsString(mode),
        "maxBatchSize" -> JsString(properties.getProperty("max.batch.size")),
      )
      val delegate = DebeziumEngineFactory.real.create(properties)
      new DebeziumEngineAccess {
        // Numbers this engine's callbacks from 0; RAW_ACK events reuse the number to pair with
        // their RAW_CALLBACK.
        private var callback = 0L
        override def start(consumer: DebeziumBatchConsumer): Future[Done] =
          delegate.start { (records, handle) =>
            val id = callback
            callback += 1
            CdcJournalWindowSupport.emit(
              "RAW_CALLBACK",
              "reader" -> JsNumber(reader),
              "callback" -> JsNumber(id),
              "records" ->
                JsArray(records.map(RealMySQLSourceRecordIdentityProbe.encode(_, connector))),
            )
            // Forwards the records unchanged but swaps the commit handle, so acknowledgements pass
            // through the hook below.
            consumer.handleBatch(
              records,
              new CdcBatchCommitHandle {
                // Reports the acknowledgement before and after the real handle call; a throwing
                // handle leaves only RAW_ACK_BEGIN.
                override def markProcessedAndFinished(): Unit = {
                  CdcJournalWindowSupport.emit(
                    "RAW_ACK_BEGIN",
                    "reader" -> JsNumber(reader),
                    "callback" -> JsNumber(id),
                  )
                  handle.markProcessedAndFinished()
                  CdcJournalWindowSupport.emit(
                    "RAW_ACK_RETURNED",
                    "reader" -> JsNumber(reader),
                    "callback" -> JsNumber(id),
                  )
                  // True when any record in the batch carries a "__debezium.newkey" header.
                  val pkDelete = records.exists(_.headers().lastWithName("__debezium.newkey") != null)
                  // J2 stalls on the first acknowledgement after ARM; K1 and K2 wait for a batch
                  // with that header. The stall follows the real acknowledgement, so Debezium has
                  // already been told the batch is done.
                  if (
                    (fault == "J2" || (Set("K1", "K2").contains(fault) && pkDelete)) &&
                    armed.compareAndSet(true, false)
                  ) { CdcJournalWindowSupport.emit("CUTPOINT", "callback" -> JsNumber(id), "fault" -> JsString(fault)); rawGate.await() }
                }
              },
            )
            // Printed only after consumer.handleBatch returns, so a parked acknowledgement inside
            // it delays this event too.
            CdcJournalWindowSupport.emit(
              "RAW_CALLBACK_RETURNED",
              "reader" -> JsNumber(reader),
              "callback" -> JsNumber(id),
            )
          }
        override def close(): Unit = {
          // Holds close only once per sink injection under R5, since the commit hook sets
          // closeHeld and this compareAndSet clears it.
          if (fault == "R5" && closeHeld.compareAndSet(true, false)) {
            CdcJournalWindowSupport.emit("ENGINE_CLOSE_HELD", "reader" -> JsNumber(reader))
            closeGate.await()
          }
          delegate.close()
          CdcJournalWindowSupport.emit("ENGINE_CLOSED", "reader" -> JsNumber(reader))
        }
      }
    }

    testRegistry.registerSource(new MySQLCdcSourceNode(
      observedFactory,
      () => MySQLCdcStateConfig(
        settings.url(schema),
        settings.user,
        settings.password,
        "debezium_offset_storage",
        "debezium_database_history",
        0,
      ),
    ) {
      // Reports the resume checkpoint (JsNull for a fresh start) before delegating to the real
      // source.
      override def openBatches(
        node: WorkflowDSL.Node,
        executionId: String,
        boundary: SnapshotBoundary,
        resumeFrom: Option[BatchCheckpoint],
        onLog: String => Unit,
        closeEc: ExecutionContext,
      )(implicit blockingEc: ExecutionContext): BatchSourceSession = {
        CdcJournalWindowSupport.emit(
          "READER_RESUME",
          "executionId" -> JsString(executionId),
          "checkpoint" -> resumeFrom.map(CdcJournalWindowSupport.checkpointJson).getOrElse(JsNull),
        )
        val session = super.openBatches(node, executionId, boundary, resumeFrom, onLog, closeEc)(blockingEc)
        // Reports every batch as it flows out of the source stream; the reader number is the
        // current counter, i.e. the newest engine.
        session.copy(source = session.source.map { batch =>
          CdcJournalWindowSupport.emit(
            "SOURCE_BATCH",
            "reader" -> JsNumber(readers.get),
            "batch" -> CdcJournalWindowSupport.batchJson(batch),
          )
          batch
        })
      }

      override def acknowledgeCommittedBatch(
        node: WorkflowDSL.Node,
        batch: SourceBatch,
        onLog: String => Unit,
      )(implicit blockingEc: ExecutionContext): Future[Done] = {
        CdcJournalWindowSupport.emit("ACK_BEGIN", "batchId" -> JsString(batch.batchId))
        // J1 returns a future that never completes, so the sink has committed but the source
        // acknowledgement never finishes.
        if (fault == "J1" && armed.compareAndSet(true, false)) {
          CdcJournalWindowSupport.emit(
            "CUTPOINT",
            "batch" -> CdcJournalWindowSupport.batchJson(batch),
            "fault" -> JsString(fault),
          )
          Promise[Done]().future
        } else {
          // Successful acknowledgements are reported on blockingEc; a failed one passes through
          // without ACK_RETURNED.
          super
            .acknowledgeCommittedBatch(node, batch, onLog)(blockingEc)
            .map { done =>
          CdcJournalWindowSupport.emit("ACK_RETURNED", "batchId" -> JsString(batch.batchId))
          done
            }(blockingEc)
        }
      }
    })

    testRegistry.registerSink(new MySQLCdcApplySinkNode {
      override protected def openConnection(config: MySQLCdcApplyConfig): Connection =
        super.openConnection(
          proxy.fold(config)(value => config.copy(host = "127.0.0.1", port = value.port)),
        )

      override def commitBatch(
        node: WorkflowDSL.Node,
        workflowId: String,
        executionId: String,
        batch: SourceBatch,
        transformedRows: Vector[String],
        onLog: String => Unit,
      )(implicit blockingEc: ExecutionContext): Future[BatchCommitResult] = {
        CdcJournalWindowSupport.emit("SINK_ATTEMPT", "batch" -> CdcJournalWindowSupport.batchJson(batch))
        // Diverts a commit on the first armed claim, or under R3 while the repeat counter is above
        // zero. The || short-circuits, so an armed commit leaves the counter untouched.
        val inject = proxy.nonEmpty && (armed.compareAndSet(true, false) || (fault == "R3" && repeated.getAndUpdate(value => math.max(0, value - 1)) > 0))
        if (inject) {
          // R3 trace: the armed commit on launch 1 sets the counter to 3; each later commit
          // returns 3, 2, 1 and injects, and at 0 it is reset to 3 again while launch is still 1,
          // so every commit of launch 1 is diverted. After a relaunch a zero count stays zero and
          // diversion stops.
          if (fault == "R3" && repeated.get == 0) repeated.set(if (launches.get == 1) 3 else 0)
          if (fault == "R5") closeHeld.set(true)
          // Proxy mode: AUTO-B maps to C0, C0/C1/C2 and LATE_* pass through, and any other
          // injecting fault (other AUTO names, R names) uses C2.
          val mode =
            if (fault == "AUTO-B") "C0"
            else if (Set("C0", "C1", "C2").contains(fault)) fault
            else if (fault.startsWith("LATE_")) fault
            else "C2"
          // Armed before super.commitBatch runs, with the batch JSON attached, so the proxy is
          // prepared before this commit's traffic reaches it.
          proxy.get.arm(mode, CdcJournalWindowSupport.batchJson(batch))
        }
        super.commitBatch(node, workflowId, executionId, batch, transformedRows, onLog)(blockingEc)
          .andThen {
            case Success(result) =>
              CdcJournalWindowSupport.emit(
                "SINK_COMMITTED",
                "batch" -> CdcJournalWindowSupport.batchJson(batch),
                "result" -> JsString(result.getClass.getSimpleName),
              )
            case Failure(error) =>
              // Lists up to 8 exception class names along the cause chain, starting with the error
              // itself.
              CdcJournalWindowSupport.emit(
                "SINK_FAILED",
                "batch" -> CdcJournalWindowSupport.batchJson(batch),
                "error" -> JsString(error.toString),
                "causes" -> JsArray(
                  Iterator.iterate(error)(_.getCause)
                    .takeWhile(_ != null)
                    .take(8)
                    .map(cause => JsString(cause.getClass.getName))
                    .toVector,
                ),
              )
          }(blockingEc)
          .flatMap { result =>
            // cancel-T and stop-T keep the committed result and hand back a future that waits for
            // RELEASE_T, so the commit is durable in MySQL while the engine still sees it pending.
            if (
              Set("cancel-T", "stop-T").contains(fault) && armed.compareAndSet(true, false)
            ) {
              cancelCommitResult.set(result)
              CdcJournalWindowSupport.emit(
                "CUTPOINT",
                "batch" -> CdcJournalWindowSupport.batchJson(batch),
                "fault" -> JsString(fault),
              )
              cancelCommitGate.future
            } else if (fault == "after-T" && armed.compareAndSet(true, false)) {
              CdcJournalWindowSupport.emit("CUTPOINT", "batch" -> CdcJournalWindowSupport.batchJson(batch))
              Promise[BatchCommitResult]().future
            } else Future.successful(result)
          }(blockingEc)
      }
    })

    // Lazy, so the registry snapshot is taken only when spawn forces it, after both nodes are
    // registered.
    lazy val engine: WorkflowExecutionEngine = new WorkflowExecutionEngine(
      registry = testRegistry.snapshot(),
    )(kit.system, ec) {
      override def execute(
        w: cn.obrotro.magic.workflow.model.WorkflowDSL.Workflow,
        c: ReliableRunContext,
        log: String => Unit,
      ): Future[ExecutionResult] = {
        observedExecutionId = c.executionId
        val launch = launches.incrementAndGet()
        CdcJournalWindowSupport.emit(
          "ATTEMPT_ENGINE_ENTRY",
          "launch" -> JsNumber(launch),
          "executionId" -> JsString(c.executionId),
        )
        // R2 holds the second launch forever: the returned future never completes and the real
        // execute is never called.
        if (fault == "R2" && launch == 2) {
          CdcJournalWindowSupport.emit("ATTEMPT_LAUNCH_HELD", "launch" -> JsNumber(launch))
          return Promise[ExecutionResult]().future
        }
        // The R4 replay uses launch 1's callback; its acceptance or rejection is reported
        // asynchronously while the new launch proceeds.
        if (launch == 1) oldContext.set(c)
        else if (fault == "R4" && lateProgress.get != null)
          oldContext.get.checkpointCommitted(lateProgress.get).onComplete {
            case Failure(_) => CdcJournalWindowSupport.emit("STALE_PROGRESS_REJECTED")
            case Success(_) => CdcJournalWindowSupport.emit("STALE_PROGRESS_ACCEPTED")
          }(ec)
        // Every checkpoint the engine reports goes through this wrapper before reaching the real
        // callback.
        val context = c.copy(checkpointCommitted = cp => {
          // Rejection fires once, only after ARM for a REJECT-J fault, and for REJECT-J-RETRY only
          // from launch 2 on.
          val reject = rejectionArmed.get &&
            (fault != "REJECT-J-RETRY" || launch > 1) &&
            rejectionUsed.compareAndSet(false, true)
          if (reject) {
            // Builds a checkpoint one step ahead: batchSequence 4 becomes 5 with a batch id hashed
            // from the execution id, source node, partition and 5. The original cp is never
            // written on this path.
            val sequence = cp.batchSequence + 1L
            val batchId = BatchId.sha256(c.executionId, cp.sourceNodeId, cp.partitionId, sequence)
            val proposed = cp.copy(batchSequence = sequence, batchId = batchId)
            CdcJournalWindowSupport.emit(
              "J_REJECTION_READY",
              "checkpoint" -> CdcJournalWindowSupport.checkpointJson(cp),
              "proposed" -> CdcJournalWindowSupport.checkpointJson(proposed),
              "launch" -> JsNumber(launch),
            )
            // Waits for REJECT_J, then submits the proposed checkpoint; its result, accepted or
            // failed, is what the engine receives.
            rejectionGate.future
              .flatMap(_ => c.checkpointCommitted(proposed))(ec)
              .andThen {
                case Failure(error) =>
                  // Failure is classified with stage "journal" so its code and stage can be
                  // printed.
                  val failure = ExecutionFailure.from(error, "journal")
                  CdcJournalWindowSupport.emit(
                    "J_EXPLICIT_REJECTION",
                    "code" -> JsString(failure.code),
                    "stage" -> JsString(failure.stage),
                    "proposed" -> CdcJournalWindowSupport.checkpointJson(proposed),
                  )
                case Success(_) =>
                  CdcJournalWindowSupport.emit("J_UNEXPECTED_ACCEPTANCE")
              }(ec)
          } else c.checkpointCommitted(cp).flatMap { done =>
              CdcJournalWindowSupport.emit(
                "JOURNAL_CONFIRMED",
                "launch" -> JsNumber(launch),
                "checkpoint" -> CdcJournalWindowSupport.checkpointJson(cp),
              )
              // R4 lets the write become durable but hands the engine journalReply instead, so the
              // engine waits on a reply that DROP_J later fails.
              if (fault == "R4" && journalHeld.compareAndSet(true, false)) {
                lateProgress.set(cp)
                CdcJournalWindowSupport.emit(
                  "J_REPLY_HELD",
                  "checkpoint" -> CdcJournalWindowSupport.checkpointJson(cp),
                )
                journalReply.future
              } else Future.successful(done)
            }(ec)
        })
        // The engine runs with the wrapped context, so all checkpoint traffic passes the hooks
        // above.
        super.execute(w, context, log)
      }
    }

    val actor = kit.spawn(
      EventSourcedWorkflowActor(workflowId, engine, ec),
      "workflow",
    )
    // Defines the workflow at revision 0 and starts a manual run, waiting up to 30 s for each
    // reply; any other reply fails the require or the cast and ends the process.
    if (mode != "recover") {
      val replies = kit.createTestProbe[Any]()
      actor ! EventSourcedWorkflowActor.DefineWorkflow(
        workflow(settings, schema, connector, workflowId, mode, lineage),
        0L,
        replies.ref,
      )
      require(replies.receiveMessage(30.seconds).isInstanceOf[EventSourcedWorkflowActor.Defined])
      actor ! EventSourcedWorkflowActor.ExecuteManual("initial", replies.ref)
      observedExecutionId =
        replies.receiveMessage(30.seconds).asInstanceOf[EventSourcedWorkflowActor.ExecutionAccepted].executionId
      CdcJournalWindowSupport.emit("STARTED", "executionId" -> JsString(observedExecutionId))
    }
    // Printed in every mode once setup is done; commands are read only after this line.
    CdcJournalWindowSupport.emit(
      "PROCESS_READY",
      "pid" -> JsNumber(ProcessHandle.current().pid()),
      "mode" -> JsString(mode),
      "jvmTimezone" -> JsString(TimeZone.getDefault.getID),
    )

    // Reads commands until stdin closes; an unknown command throws, ending the loop through the
    // finally below.
    try {
      Iterator
        .continually(StdIn.readLine())
        .takeWhile(_ != null)
        .foreach {
          // REJECT-J names arm the rejection path; R4 arms the journal hold; every other fault,
          // REJECT-J-RETRY included, sets armed, while plain REJECT-J does not.
          case "ARM" =>
            if (fault.startsWith("REJECT-J")) rejectionArmed.set(true)
            if (fault == "R4") journalHeld.set(true) else if (fault != "REJECT-J") armed.set(true)
            CdcJournalWindowSupport.emit("ARMED")
          case "RELEASE_T" =>
            // Requires a cancel-T or stop-T commit to already be parked at the gate.
            require(cancelCommitResult.get != null, "no committed batch at cancellation gate")
            cancelCommitGate.trySuccess(cancelCommitResult.get)
            CdcJournalWindowSupport.emit("T_RELEASED")
          // Needs a proxy; without one proxy.get throws and ends the command loop.
          case "DROP_RESPONSE" => proxy.get.dropHeldResponse()
          case "RESOLVE_TX" =>
            proxy.get.resolveHeldTransaction()
            CdcJournalWindowSupport.emit("TX_RESOLVE_REQUESTED")
          case "RELEASE_CLOSE" =>
            closeGate.countDown()
            CdcJournalWindowSupport.emit("CLOSE_RELEASED")
          case "REJECT_J" => rejectionGate.trySuccess(Done)
          // Fails the held R4 reply, so the engine sees a lost journal confirmation.
          case "DROP_J" => journalReply.tryFailure(new java.util.concurrent.TimeoutException("test lost durable checkpoint reply"))
          // Waits for termination on the global pool so the loop keeps reading; afterwards it
          // counts live Debezium engine threads by name prefix.
          case "STOP_OWNER" =>
            val ended = kit.createTestProbe[Any]()
            actor ! EventSourcedWorkflowActor.Stop
            CdcJournalWindowSupport.emit("OWNER_STOP_REQUESTED")
            scala.concurrent.Future {
              ended.expectTerminated(actor, 60.seconds)
              CdcJournalWindowSupport.emit(
                "OWNER_STOPPED",
                "liveRunners" -> JsNumber(
                  Thread
                    .getAllStackTraces
                    .keySet()
                    .asScala
                    .count(thread =>
                      thread.isAlive && thread.getName.startsWith("mysql-cdc-debezium-engine-")
                    ),
                ),
              )
            }(scala.concurrent.ExecutionContext.global)
          // Flushes pending output, then halts with status 86, skipping finally blocks and
          // shutdown hooks.
          case "CRASH" =>
            System.out.flush()
            Runtime.getRuntime.halt(86)
          case "STATE" =>
            val reply = kit.createTestProbe[Any]()
            actor ! EventSourcedWorkflowActor.GetSummary(reply.ref)
            val summary = reply.receiveMessage(30.seconds).asInstanceOf[EventSourcedWorkflowActor.WorkflowSummary]
            val current = summary.currentExecution
            // Reads the raw journal rows for this workflow's persistence id, oldest first,
            // straight from MySQL.
            val journal = CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
              val statement = connection.prepareStatement(
                "SELECT sequence_number, writer, event_ser_id, event_ser_manifest, event_payload " +
                  "FROM event_journal WHERE persistence_id = ? ORDER BY sequence_number",
              )
              // Persistence id is the workflow id with a "workflow-" prefix, e.g.
              // "workflow-workflow-c1-groups".
              statement.setString(1, s"workflow-$workflowId")
              val rows = statement.executeQuery()
              val events = Vector.newBuilder[JsObject]
              val serialization = SerializationExtension(kit.system.toClassic)
              try
                while (rows.next()) {
                  // Decodes the payload with the serializer id and manifest stored in the row;
                  // .get throws if decoding fails.
                  val event = serialization
                    .deserialize(
                      rows.getBytes("event_payload"),
                      rows.getInt("event_ser_id"),
                      rows.getString("event_ser_manifest"),
                    )
                    .get
                  events += JsObject(
                    "journalSequence" -> JsNumber(rows.getLong("sequence_number")),
                    "writer" -> JsString(rows.getString("writer")),
                    "eventType" -> JsString(event.getClass.getSimpleName),
                    "eventSerializerId" -> JsNumber(rows.getInt("event_ser_id")),
                    "eventSerializerManifest" -> JsString(rows.getString("event_ser_manifest")),
                    "eventPayloadBase64" -> JsString(
                      Base64.getEncoder.encodeToString(rows.getBytes("event_payload")),
                    ),
                    "recovery" -> (event match {
                      // Only recovery events contribute recovery fields; all other events report
                      // JsNull.
                      case scheduled: WorkflowEvents.ExecutionRecoveryScheduled =>
                        JsObject(
                          "nextAttempt" -> JsNumber(scheduled.nextAttempt),
                          "notBefore" -> JsNumber(scheduled.notBefore),
                          "reasonCode" -> JsString(scheduled.reasonCode),
                        )
                      case started: WorkflowEvents.ExecutionRecoveryAttemptStarted =>
                        JsObject("attempt" -> JsNumber(started.attempt))
                      case blocked: WorkflowEvents.ExecutionRecoveryBlocked =>
                        JsObject("reasonCode" -> JsString(blocked.reasonCode))
                      case _ => JsNull
                    }),
                    "checkpoint" -> (event match {
                      case advanced: WorkflowEvents.ExecutionCheckpointAdvanced =>
                        CdcJournalWindowSupport.checkpointJson(advanced.checkpoint)
                      case _ => JsNull
                    }),
                  )
                }
              finally {
                // Closed in finally so a decoding failure does not leak the result set or
                // statement.
                rows.close()
                statement.close()
              }
              JsArray(events.result())
            }
            // Combines the actor's current execution view with the journal rows for comparison.
            CdcJournalWindowSupport.emit(
              "STATE",
              "status" -> JsString(summary.status.value),
              "executionId" ->
                current.map(value => JsString(value.executionId)).getOrElse(JsNull),
              "workflowRevision" ->
                current.map(value => JsNumber(value.workflowRevision)).getOrElse(JsNull),
              "boundary" ->
                current
                  .flatMap(_.boundary)
                  .map(value =>
                    JsObject(
                      "sourceNodeId" -> JsString(value.sourceNodeId),
                      "partitionId" -> JsString(value.partitionId),
                      "upperBound" -> value.upperBound.map(JsString(_)).getOrElse(JsNull),
                    )
                  )
                  .getOrElse(JsNull),
              "recovery" -> current
                .flatMap(_.recovery)
                .map { value =>
                  JsObject(
                    "attemptsStarted" -> JsNumber(value.attemptsStarted),
                    "nextAttempt" -> JsNumber(value.nextAttempt),
                    "phase" -> JsString(value.phase),
                    "notBefore" -> JsNumber(value.notBefore),
                    "reasonCode" -> JsString(value.reasonCode),
                    "failureCode" -> value
                      .failure
                      .map(failure => JsString(failure.code))
                      .getOrElse(JsNull),
                    "batchId" -> value
                      .failure
                      .flatMap(_.batchId)
                      .map(JsString(_))
                      .getOrElse(JsNull),
                  )
                }
                .getOrElse(JsNull),
              "actorCheckpoints" -> JsArray(
                current
                  .toVector
                  .flatMap(_.checkpoints)
                  .map(CdcJournalWindowSupport.checkpointJson),
              ),
              "journal" -> journal,
            )
          // If a committed batch is parked and unreleased, cancellation is given only 100 ms,
          // otherwise 10 s; Await allows 5 s more than the budget.
          case "AWAIT_RELEASE" | "CANCEL" =>
            val budget = if (cancelCommitResult.get != null && !cancelCommitGate.isCompleted) 100.millis else 10.seconds
            val status = Await.result(engine.cancelWithin(observedExecutionId, budget), budget + 5.seconds)
            CdcJournalWindowSupport.emit(
              "CANCEL_RESULT",
              "status" -> JsString(status.toString),
              "liveRunners" -> JsNumber(
                Thread
                  .getAllStackTraces
                  .keySet()
                  .asScala
                  .count(thread => thread.isAlive && thread.getName.startsWith("mysql-cdc-debezium-engine-")),
              ),
            )
          case other => throw new IllegalArgumentException(s"unsupported command: $other")
        }
    } finally {
      // Opens every latch and closes the proxy so held threads can exit before the kit shuts down.
      closeGate.countDown()
      rawGate.countDown()
      proxy.foreach(_.close())
    }
    } finally kit.shutdownTestKit()
  }

  /**
   * Builds a two-node workflow: a CDC source on source_rows feeding an apply sink on target_rows.
   */
  private def workflow(
    settings: CdcJournalWindowSupport.Settings,
    schema: String,
    connector: String,
    workflowId: String,
    mode: String,
    lineage: String,
  ): WorkflowDSL.Workflow = {
    // Shared connection fields; the password is given as the name of an environment variable, not
    // its value.
    val connection = Map(
      "host" -> JsString(settings.host),
      "port" -> JsNumber(settings.port),
      "database" -> JsString(schema),
      "username" -> JsString(settings.user),
      "passwordEnv" -> JsString("CDC_WINDOW_MYSQL_PASSWORD"),
    )
    // Bootstrap mode leaves out groupProtocol; other modes attach it with the connector as
    // replication id and the lineage argument.
    val source = WorkflowDSL.Node(
      "source-1",
      "source",
      "mysql.cdc",
      "real source",
      WorkflowDSL.Position(0, 0),
      JsObject(connection ++ Map(
        "table" -> JsString("source_rows"),
        "connectorId" -> JsString(connector),
        "serverId" -> JsNumber(741819),
        "maxBatchSize" -> JsNumber(128),
        "pollIntervalMillis" -> JsNumber(1000),
      ) ++ (if (mode == "bootstrap") Map.empty else Map("groupProtocol" -> JsObject(
        "replicationId" -> JsString(connector),
        "generation" -> JsString("initialized-v1"),
        "sourceLineage" -> JsString(lineage),
        "initializedTarget" -> JsBoolean(true),
      )))),
    )
    val sink = WorkflowDSL.Node(
      "sink-1",
      "sink",
      "mysql.cdc.apply",
      "real target",
      WorkflowDSL.Position(1, 0),
      JsObject(connection + ("table" -> JsString("target_rows"))),
    )
    // A single edge joins the source to the sink.
    WorkflowDSL.Workflow(
      workflowId,
      "CDC journal fault window",
      "isolated reproduction",
      "1",
      "test",
      Nil,
      List(source, sink),
      List(WorkflowDSL.Edge("source-to-sink", source.id, sink.id)),
      WorkflowDSL.WorkflowMetadata("test", "test"),
    )
  }
}
