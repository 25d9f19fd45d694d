package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.workflow.checkpoint.{AlreadyCommitted, Committed, SourceBatch}
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure, ExecutionResult}
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL.Workflow
import cn.obrotro.magic.workflow.scheduling.{TableSchedulingExtension, TableSchedulingRuntime}
import cn.obrotro.magic.workflow.snapshot.{SnapshotSplitExecutor, SnapshotWindowCompleted, SnapshotWindowOutcome, SnapshotWindowYielded}
import cn.obrotro.magic.workflow.spi.{CheckpointedNodeSource, SnapshotSplitSink, SnapshotSplitSource}
import com.typesafe.scalalogging.Logger
import org.apache.pekko.Done
import org.apache.pekko.actor.typed.{ActorSystem, DispatcherSelector}
import org.apache.pekko.stream.{KillSwitches, Materializer}
import org.apache.pekko.stream.scaladsl.{Keep, Sink}
import spray.json.JsString

import java.util.concurrent.atomic.AtomicLong
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.jdk.DurationConverters.*
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
 * Runs workflows. A row run streams a non-resumable plan from its source into its sink. A reliable
 * run takes a checkpointed plan batch by batch (target commit, then the journal callback, then the
 * source acknowledgement) and releases its sessions before another attempt of the same execution id
 * may open a source. A reliable run ends with status "completed", "cancelled", "yielded" (a managed
 * snapshot window ended while splits remain) or "failed" with the classified failure; it fails its
 * future only when the release of its resources is not confirmed, or when it cannot start at all.
 *
 * `secretResolver` resolves a node's `passwordEnv`; resolved values never appear in a failure message.
 */
class WorkflowExecutionEngine(
    secretResolver: String => Option[String] = key => sys.env.get(key),
    registry: NodeRegistry = NodeRegistry.builtins
)(implicit system: ActorSystem[?], ec: ExecutionContext):
  private val logger = Logger(classOf[WorkflowExecutionEngine])
  private val sessions = ReliableExecutionSessions(logger)
  private given Materializer = Materializer.matFromSystem(using system)
  // Connectors block on JDBC and network calls, so every adapter call runs here.
  private lazy val blockingEc: ExecutionContext = system.dispatchers.lookup(DispatcherSelector.blocking())
  private lazy val releaseWait: FiniteDuration =
    val config = system.settings.config
    val path = "pekko.workflow.session-control-wait-timeout"
    // Specs start systems without application.conf, where the deployed default lives.
    if config.hasPath(path) then config.getDuration(path).toScala else 10.seconds

  /** The table-scheduling runtime that grants managed snapshots, when this node has one. */
  private[workflow] def tableScheduling: Option[TableSchedulingRuntime] = TableSchedulingExtension(system).runtime

  /** Ends a managed snapshot window: hands the table back to the scheduler with its disposition. */
  private[workflow] def finishScheduledSnapshot(
      id: String,
      disposition: String,
      released: Boolean,
      grantId: Option[String]
  ): Future[Done] =
    tableScheduling.fold(Future.successful(Done))(_.release(id, disposition, released, grantId))

  /** Cancels every attempt of the execution; completes once each has released its resources. */
  def cancel(executionId: String): Future[Done] = sessions.cancel(executionId)

  /** Cancels like `cancel` but reports within `timeout` whether the release was confirmed. */
  def cancelWithin(executionId: String, timeout: FiniteDuration): Future[WorkflowExecutionEngine.ReleaseStatus] =
    sessions.cancelWithin(executionId, timeout)(cancel(executionId))

  /** Reliable attempts not yet released, counting each attempt of an execution id. */
  def activeReliableExecutionCount: Int = sessions.activeCount

  /** The row run; a checkpointed plan runs as a reliable run that journals nothing. */
  def execute(workflow: Workflow, executionId: String)(implicit onLog: String => Unit): Future[ExecutionResult] =
    compile(workflow) match
      case Left(invalid) => Future.successful(invalid)
      case Right(plan: RowStreamPlan) => rows(plan, onLog)
      case Right(_) =>
        val context = ReliableRunContext(
          executionId, 1L, None, Vector.empty, _ => Future.successful(Done), _ => Future.successful(Done))
        execute(workflow, context, onLog)

  /** The reliable run of one attempt; a plan that is not resumable runs as a row run. */
  private[workflow] def execute(
      workflow: Workflow,
      context: ReliableRunContext,
      onLog: String => Unit
  ): Future[ExecutionResult] =
    compile(workflow) match
      case Left(invalid) => Future.successful(invalid)
      case Right(plan: RowStreamPlan) => rows(plan, onLog)
      case Right(plan: CheckpointedExecutionPlan) =>
        val split = plan.source match
          case source: SnapshotSplitSource if plan.pipeline.source.config.fields.contains("splitRows") => Some(source)
          case _ => None
        if split.nonEmpty && tableScheduling.nonEmpty && context.schedulingGrant.isEmpty then
          Future.failed(IllegalStateException("a managed snapshot runs only under its scheduling grant"))
        else
          val clean = masking(plan)
          val redact = (error: Throwable) => WorkflowExecutionEngine.redact(error, clean)
          sessions.register(context.executionId).flatMap { control =>
            control.sanitizeCloseFailure = redact
            val run = Future.delegate(split match
              case Some(source) => snapshot(workflow, plan, source, context, control, onLog)
              case None => batches(workflow, plan, context, control, onLog))
            release(context.executionId, control, run.map(result => result.copy(message = clean(result.message))))
              .transform(identity, redact)
          }

  private def compile(workflow: Workflow): Either[ExecutionResult, ExecutionPlan] =
    WorkflowPlanCompiler(registry).compile(workflow).left.map(failure =>
      ExecutionResult("failed", drained = false, s"validation failed: $failure", None))

  /** Masks the values that the plan's `passwordEnv` settings resolve to. */
  private def masking(plan: ExecutionPlan): String => String =
    val secrets = plan.pipeline.nodes.flatMap(_.config.fields.get("passwordEnv")).collect {
      case JsString(name) => secretResolver(name)
    }.flatten.filter(_.nonEmpty)
    text => secrets.foldLeft(text)(_.replace(_, "***"))

  private def rows(plan: RowStreamPlan, onLog: String => Unit): Future[ExecutionResult] =
    val count = AtomicLong()
    Future.delegate {
      // Transform steps have no adapter, so rows reach the sink as the source produced them.
      plan.source
        .createSource(plan.pipeline.source.connectorNode, onLog)
        .map { row => count.incrementAndGet(); row }
        .runWith(plan.sink.createSink(plan.pipeline.sink.connectorNode, onLog)(using blockingEc))
    }.transform(
      _ => ExecutionResult("completed", drained = true, "rows delivered", Some(count.get)),
      WorkflowExecutionEngine.redact(_, masking(plan))
    )

  private def batches(
      workflow: Workflow,
      plan: CheckpointedExecutionPlan,
      context: ReliableRunContext,
      control: ReliableExecutionControl,
      onLog: String => Unit
  ): Future[ExecutionResult] =
    val id = context.executionId
    val sourceNode = plan.pipeline.source.connectorNode
    val sinkNode = plan.pipeline.sink.connectorNode
    val last = context.checkpoints.lastOption
    val written = AtomicLong()

    def commit(batch: SourceBatch): Future[Long] =
      def stage[A](name: String)(work: => Future[A]): Future[A] =
        Future.delegate(work).recoverWith { case NonFatal(error) =>
          Future.failed(WorkflowExecutionEngine.classified(error, name, Some(batch.batchId)))
        }
      for
        result <- stage("target-commit")(plan.sink.commitBatch(sinkNode, workflow.id, id, batch, batch.rows, onLog)(using blockingEc))
        checkpoint = result match
          case Committed(value) => value
          case AlreadyCommitted(value) => value
        _ <- stage("journal")(context.checkpointCommitted(checkpoint))
        _ <- stage("source-ack")(plan.source.acknowledgeCommittedBatch(sourceNode, batch, onLog)(using blockingEc))
      yield written.addAndGet(checkpoint.targetRowsWritten)

    val started =
      for
        _ <- plan.sink.validateReady(sinkNode, onLog)(using blockingEc)
        // A boundary discovered after cancellation is neither recorded nor read up to.
        boundary <- context.boundary.fold(
          plan.source.discoverBoundary(sourceNode, last, onLog)(using blockingEc).flatMap { found =>
            if control.isCancellationRequested then Future.successful(None)
            else context.initializeBoundary(found).map(_ => Some(found))
          })(known => Future.successful(Some(known)))
      yield boundary
    started
      .recoverWith { case NonFatal(error) => Future.failed(WorkflowExecutionEngine.classified(error, "initialization", None)) }
      .flatMap {
        case Some(boundary) if !control.isCancellationRequested =>
          val session = plan.source.openBatches(sourceNode, id, boundary, last, onLog, blockingEc)(using blockingEc)
          control.installSession(session)
          val (kill, done) = session.source
            .viaMat(KillSwitches.single)(Keep.right)
            .mapAsync(1)(batch => control.processBatch(commit(batch)))
            .toMat(Sink.ignore)(Keep.both)
            .run()
          control.install(kill)
          done.recoverWith { case NonFatal(error) => Future.failed(WorkflowExecutionEngine.classified(error, "source", None)) }
        case _ => Future.successful(Done)
      }
      .transform(outcome => Success(WorkflowExecutionEngine.result(outcome.map(_ => written.get), control)))

  private def snapshot(
      workflow: Workflow,
      plan: CheckpointedExecutionPlan,
      source: CheckpointedNodeSource & SnapshotSplitSource,
      context: ReliableRunContext,
      control: ReliableExecutionControl,
      onLog: String => Unit
  ): Future[ExecutionResult] =
    val splitContext = context.splitContext.getOrElse(throw IllegalStateException("a split snapshot needs its split state"))
    val sourceNode = plan.pipeline.source.connectorNode
    val sinkNode = plan.pipeline.sink.connectorNode
    val executor = SnapshotSplitExecutor(
      source,
      plan.sink,
      sourceNode,
      sinkNode,
      workflow.id,
      context.executionId,
      context.schedulingGrant.fold(context.executionGeneration)(_.task.definition.revision),
      splitContext,
      () => control.continueIfActive(),
      control.installSession,
      control.removeSession,
      onLog,
      blockingEc,
      blockingEc,
      () => control.isCancellationRequested
    )
    val ready = plan.sink match
      case sink: SnapshotSplitSink => sink.validateSnapshotReady(sinkNode, blockingEc)
      case sink => sink.validateReady(sinkNode, onLog)(using blockingEc)
    // Under table scheduling one window runs per grant, so the table yields its capacity between windows.
    // With snapshot ownership the recovered writer's permit is activated first (the row leaves
    // "recovering" and frees its start slot); a permit no longer ours runs nothing.
    val windows: Future[SnapshotWindowOutcome] = ready.flatMap(_ =>
      (context.schedulingGrant, tableScheduling) match
        case (Some(grant), Some(runtime)) =>
          val active = if runtime.store.ownership.isEmpty then Future.successful(true) else runtime.bind(grant)
          active.flatMap(bound =>
            if bound then executor.runWindow()
            else Future.failed(IllegalStateException("the writer permit of this grant is not active")))
        case _ => executor.run().map(SnapshotWindowCompleted(_)))
    windows.transform {
      case Success(SnapshotWindowYielded(rows)) =>
        Success(ExecutionResult("yielded", drained = false, "snapshot window yielded", Some(rows)))
      // A cancelled run stops its splits by failing them; they stay resumable.
      case Failure(error) if control.isCancellationRequested && ExecutionFailure.from(error, "snapshot").releaseConfirmed =>
        Success(WorkflowExecutionEngine.cancelled(None))
      case outcome => Success(WorkflowExecutionEngine.result(outcome.map(_.rows), control, "snapshot"))
    }

  /**
   * Closes the attempt's sessions once its run ended. A confirmed close releases the attempt, which
   * lets a successor open; a failed close keeps the execution id fenced. The run waits for the
   * release at most `session-control-wait-timeout` and then fails as unconfirmed, while the close
   * and a pending `cancel` go on.
   */
  private def release(id: String, control: ReliableExecutionControl, run: Future[ExecutionResult]): Future[ExecutionResult] =
    run.transformWith { outcome =>
      val closed = control.drainAndClose().transform {
        case Success(_) =>
          sessions.release(id, control)
          outcome
        case Failure(error) =>
          val failure = control.sanitizeCloseFailure(error)
          control.closeFailure.set(failure)
          Failure(WorkflowExecutionEngine.unconfirmed(failure))
      }
      val bounded = Promise[ExecutionResult]()
      val timer = system.scheduler.scheduleOnce(
        releaseWait,
        () => bounded.tryFailure(WorkflowExecutionEngine.unconfirmed(IllegalStateException("execution session release unconfirmed")))
      )
      closed.onComplete { result =>
        timer.cancel()
        bounded.tryComplete(result)
      }
      bounded.future
    }

object WorkflowExecutionEngine:
  /** What a bounded cancellation observed about the release of an execution's resources. */
  sealed trait ReleaseStatus
  case object Released extends ReleaseStatus
  case object TimedOut extends ReleaseStatus
  case object CloseFailed extends ReleaseStatus

  private def unconfirmed(cause: Throwable): CdcExecutionException =
    CdcExecutionException(ExecutionFailure(ExecutionFailure.ReleaseUnknown, "release", releaseConfirmed = false), cause)

  private def classified(error: Throwable, stage: String, batchId: Option[String]): CdcExecutionException =
    error match
      case known: CdcExecutionException => known
      case _ =>
        val failure = ExecutionFailure.from(error, stage)
        CdcExecutionException(failure.copy(batchId = failure.batchId.orElse(batchId)), error)

  private def cancelled(rows: Option[Long]) = ExecutionResult("cancelled", drained = false, "execution cancelled", rows)

  /** A run that ended: cancelled, completed, or failed with its classified failure. */
  private def result(outcome: Try[Long], control: ReliableExecutionControl, stage: String = "source"): ExecutionResult =
    outcome match
      case Success(rows) if control.isCancellationRequested => cancelled(Some(rows))
      case Success(rows) => ExecutionResult("completed", drained = true, "execution completed", Some(rows))
      case Failure(error) =>
        ExecutionResult("failed", drained = false, String.valueOf(error.getMessage), None, Some(ExecutionFailure.from(error, stage)))

  /** The error with every resolved secret masked by `clean`; errors that carry none pass unchanged. */
  private def redact(error: Throwable, clean: String => String): Throwable =
    val message = String.valueOf(error.getMessage)
    if clean(message) == message then error
    else
      val masked = IllegalStateException(clean(message))
      error match
        case known: CdcExecutionException => CdcExecutionException(known.failure, masked)
        case _ => masked
