/*
 * Keeps one workflow's definition, current run and run history as an event-sourced behavior. Each
 * command is checked against the recovered state and either persists WorkflowEvents or only
 * replies. Engine work runs outside the actor, and its results come back through pipeToSelf as
 * private commands tagged with an attempt generation. A resumable run calls back into the entity
 * by ask to set its boundary, commit checkpoints and update splits, and the entity accepts those
 * calls only for the generation it launched last. Flags that live only in memory keep the entity
 * alive until settle finds nothing running, cancelling, admitting or releasing, and then it stops.
 */
package cn.obrotro.magic.workflow.actors

import cn.obrotro.magic.common.CborSerializable
import cn.obrotro.magic.workflow.actors.WorkflowDefinitionCodec.{decode, encode, workflowSourceNode}
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, BatchId, SnapshotBoundary}
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure, ExecutionResult}
import cn.obrotro.magic.workflow.events.WorkflowEvents._
import cn.obrotro.magic.workflow.execution.{ReliableRunContext, SnapshotSplitRunContext, WorkflowExecutionEngine}
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Node, Workflow}
import cn.obrotro.magic.workflow.scheduling.{ScheduledTable, TableGrant}
import cn.obrotro.magic.workflow.snapshot.{CommitSnapshotPage, SnapshotSplitState, SnapshotSplitUpdate}
import org.apache.pekko.Done
import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors, TimerScheduler}
import org.apache.pekko.actor.typed.{ActorRef, Behavior, Scheduler}
import org.apache.pekko.pattern.StatusReply
import org.apache.pekko.persistence.typed.scaladsl.{Effect, EventSourcedBehavior, RetentionCriteria}
import org.apache.pekko.persistence.typed.{PersistenceId, RecoveryCompleted}
import org.apache.pekko.util.Timeout
import org.slf4j.LoggerFactory

import java.util.UUID
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.DurationConverters._
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

/**
 * One workflow as an event-sourced entity (persistence id `workflow-<id>`): its definition, its
 * runs and their history. Events are the `WorkflowEvents` themselves, folded by
 * `WorkflowStateTransitions`, so a read-only replay of the journal gives the same state.
 */
object EventSourcedWorkflowActor {

  final case class WorkflowStatus(value: String) extends CborSerializable

  /**
   * Besides these three, the state starts as "idle", a summary reports "stopping" while a stop is
   * under way, and recovery checks for "snapshot_blocked".
   */
  val Running: WorkflowStatus   = WorkflowStatus("running")
  val Completed: WorkflowStatus = WorkflowStatus("completed")
  val Failed: WorkflowStatus    = WorkflowStatus("failed")

  val MaxRecentExecutions: Int   = 100
  val MaxManualRequests: Int     = 100
  val MaxScheduleWatermarks: Int = 100

  /** The node type of the Kafka source, whose checkpoints outlive a run (`WorkflowSourceProgress`). */
  val KafkaSourceNodeType: String = "kafka.source"

  /**
   * CommitCheckpoint uses this to find the last checkpoint of a partition, which a new checkpoint
   * must follow.
   */
  def samePartition(a: BatchCheckpoint, b: BatchCheckpoint): Boolean =
    a.sourceNodeId == b.sourceNodeId && a.partitionId == b.partitionId

  /** The latest accepted firing of a schedule; firings at or before it are duplicates. */
  final case class ScheduleWatermark(scheduleId: String, scheduledAt: Long) extends CborSerializable

  /**
   * Links a manual request id to the run it started, so an ExecuteManual that repeats the id is
   * answered DuplicateExecution and no second run starts.
   */
  final case class ManualRequestRecord(requestId: String, executionId: String) extends CborSerializable

  /** Where the current managed snapshot window stands ("running", "yielded") and under which grant. */
  final case class SnapshotAdmissionState(phase: String, grantId: String) extends CborSerializable

  /** The last checkpoint of the workflow's Kafka source, seeding the next resumable run of a revision. */
  final case class WorkflowSourceProgress(
      workflowRevision: Long,
      sourceNodeId: String,
      sourceNodeType: String,
      checkpoint: BatchCheckpoint
  ) extends CborSerializable

  /**
   * recentExecutions keeps these oldest first; GetExecutionHistory reverses the vector to page
   * from the newest.
   */
  final case class StoredExecutionSummary(
      executionId: String,
      startedAt: Long,
      finishedAt: Long,
      terminal: Boolean = true,
      status: String,
      durationMillis: Long,
      accepted: Boolean,
      skipped: Boolean = false,
      result: Option[PersistedExecutionResult] = None
  ) extends CborSerializable

  /** The run in progress: what the journal holds for it, and nothing that lives only in memory. */
  final case class ExecutionState(
      executionId: String,
      trigger: ExecutionTrigger,
      startedAt: Long,
      workflowRevision: Long = 0L,
      resumed: Boolean = false,
      checkpoints: Vector[BatchCheckpoint] = Vector.empty,
      boundary: Option[SnapshotBoundary] = None,
      recovery: Option[ExecutionRecoveryState] = None
  ) extends CborSerializable

  /** The entity's state and its snapshot payload; fields added later need defaults (older snapshots lack them). */
  final case class WorkflowState(
      workflowJson: Option[String] = None,
      revision: Long = 0L,
      status: WorkflowStatus = WorkflowStatus("idle"),
      currentExecution: Option[ExecutionState] = None,
      recentExecutions: Vector[StoredExecutionSummary] = Vector.empty,
      manualRequests: Vector[ManualRequestRecord] = Vector.empty,
      lastAcceptedTriggerBySchedule: Vector[ScheduleWatermark] = Vector.empty,
      splitSnapshot: Option[SnapshotSplitState] = None,
      snapshotAdmission: Option[SnapshotAdmissionState] = None,
      workflowSourceProgress: Option[WorkflowSourceProgress] = None
  ) extends CborSerializable

  sealed trait Reply extends CborSerializable
  sealed trait DefineReply extends Reply
  final case class Defined(workflowId: String, revision: Long) extends DefineReply
  /** Also the answer to a run requested while the workflow is stopping. */
  final case class DefinitionRejected(errors: Seq[String]) extends DefineReply
  final case class ExecutionAccepted(executionId: String) extends Reply
  /**
   * For a repeated manual request, executionId is the earlier run. For a firing refused by its
   * watermark it is scheduleId-scheduledAt (for example nightly-1000), which is not a run id.
   */
  final case class DuplicateExecution(requestOrTriggerId: String, executionId: String) extends Reply
  final case class AlreadyRunning(executionId: String) extends Reply
  final case class NotInitialized(workflowId: String) extends Reply
  final case class WorkflowSummary(
      workflowId: String,
      revision: Long,
      status: WorkflowStatus,
      currentExecution: Option[ExecutionState],
      recentExecutions: Vector[StoredExecutionSummary]
  ) extends Reply
  final case class StatusResponse(state: String) extends Reply
  final case class ExecutionHistoryResponse(executions: Vector[StoredExecutionSummary]) extends Reply

  sealed trait Command extends CborSerializable
  final case class DefineWorkflow(workflow: Workflow, expectedRevision: Long, replyTo: ActorRef[DefineReply])
      extends Command
  final case class ExecuteManual(requestId: String, replyTo: ActorRef[Reply]) extends Command
  final case class ExecuteScheduled(scheduleId: String, scheduledAt: Long, triggerId: String, replyTo: ActorRef[Reply])
      extends Command
  /** Drains the running execution, then stops the entity; a CDC execution stays resumable. */
  case object Stop extends Command
  final case class GetSummary(replyTo: ActorRef[WorkflowSummary]) extends Command
  final case class GetStatus(replyTo: ActorRef[StatusResponse]) extends Command
  /** Newest first; `page` counts from 0. */
  final case class GetExecutionHistory(page: Int, pageSize: Int, replyTo: ActorRef[ExecutionHistoryResponse])
      extends Command
  /** Runs one window of a table-scheduled snapshot under `grant`. */
  final case class ActivateSnapshot(grant: TableGrant) extends Command

  /**
   * These private commands bring future results back into the mailbox through pipeToSelf, so state
   * and flags are only touched on the actor's thread. Those that carry a generation count only
   * while it matches the launched attempt.
   */
  private final case class DefineChecked(define: DefineWorkflow, managed: Try[Option[ScheduledTable]]) extends Command
  private final case class ScheduledSubmitted(trigger: ExecuteScheduled, outcome: Try[Option[(String, String)]])
      extends Command
  private final case class AttemptFinished(generation: Long, result: Try[ExecutionResult]) extends Command
  private final case class InitializeBoundary(generation: Long, boundary: SnapshotBoundary, replyTo: ActorRef[StatusReply[Done]])
      extends Command
  private final case class CommitCheckpoint(generation: Long, checkpoint: BatchCheckpoint, replyTo: ActorRef[StatusReply[Done]])
      extends Command
  private final case class ReadSplits(replyTo: ActorRef[Option[SnapshotSplitState]]) extends Command
  private final case class UpdateSplits(
      generation: Long,
      update: SnapshotSplitUpdate,
      replyTo: ActorRef[StatusReply[SnapshotSplitState]]
  ) extends Command
  private final case class ReleaseChecked(
      executionId: String,
      failure: ExecutionFailure,
      status: Try[WorkflowExecutionEngine.ReleaseStatus]
  ) extends Command
  private final case class RecoveryDue(executionId: String, attempt: Int) extends Command
  private case object Relaunch extends Command
  private final case class RowInterrupted(executionId: String) extends Command
  private final case class CancelFinished(result: Try[Done]) extends Command
  private final case class Admitted(grant: Try[Option[TableGrant]]) extends Command
  /**
   * disposition is "ready", "completed" or "blocked". released says whether the engine confirmed
   * that the window's run let go of its session, and a false one quarantines the entity once the
   * release is done.
   */
  private final case class Disposal(executionId: String, grantId: String, disposition: String, released: Boolean)
  private final case class Dispose(disposal: Disposal) extends Command
  private final case class Disposed(disposal: Disposal, result: Try[Done]) extends Command
  private case object IdleCheck extends Command
  private case object Settle extends Command

  /** A launched engine run: a plain row run, or one attempt of a resumable run (in a window when granted). */
  private final case class Launch(executionId: String, generation: Long, row: Boolean, grant: Option[TableGrant])

  /**
   * recover blocks a run once attemptsStarted reaches this count, so a run gets at most three
   * retries after its first attempt.
   */
  private val MaxRecoveryAttempts = 3
  /**
   * Every RecoveryDue timer uses this one key, so a new timer replaces an old one and Stop cancels
   * whichever is pending.
   */
  private val RecoveryKey         = "recovery"
  /**
   * A workflow whose source node has one of these types runs as a ResumableExecutionStarted run
   * with checkpoints. Any other source runs once as a row run.
   */
  private val ResumableSources    = Set("mysql.cdc", "mysql.cdc.log", "mysql.snapshot", KafkaSourceNodeType)

  /** `ec` runs the small continuations of the run-context callbacks. */
  def apply(
      workflowId: String,
      engine: WorkflowExecutionEngine,
      ec: ExecutionContext = ExecutionContext.parasitic
  ): Behavior[Command] =
    // Each incarnation gets its own Entity, so the vars below start from zero after every restart
    // or passivation, while the journal keeps everything else.
    Behaviors.setup(context => Behaviors.withTimers(timers => new Entity(workflowId, engine, ec, context, timers).behavior))

  private final class Entity(
      workflowId: String,
      engine: WorkflowExecutionEngine,
      ec: ExecutionContext,
      context: ActorContext[Command],
      timers: TimerScheduler[Command]
  ) {
    private val logger                        = LoggerFactory.getLogger(getClass)
    private val settings                      = context.system.settings.config.getConfig("pekko.workflow")
    /**
     * Base of the recovery delay, which doubles with each attempt already started (see
     * ReleaseChecked).
     */
    private val backoff                       = settings.getDuration("cdc-recovery.initial-backoff").toScala
    private val controlWait                   = settings.getDuration("session-control-wait-timeout").toScala
    /**
     * Bounds every run-context callback ask. A callback that gets no answer within 30 seconds
     * fails the engine's future for that call.
     */
    implicit private val askTimeout: Timeout  = 30.seconds
    implicit private val scheduler: Scheduler = context.system.scheduler
    private val onLog: String => Unit         = message => logger.info(s"workflow $workflowId: $message")

    // Memory of this incarnation only: what runs, and how far a stop or a window has come.
    private var generation               = 0L
    /**
     * The engine run in flight, if any. Its generation is matched against AttemptFinished and the
     * callbacks, so anything from an earlier attempt is turned away.
     */
    private var launched: Option[Launch] = None
    /**
     * True while recover waits for the engine's release check. settle holds the entity until
     * ReleaseChecked clears it.
     */
    private var checking                 = false
    private var stopping                 = false
    /**
     * True while engine.cancel of a stop is pending; CancelFinished clears it.
     */
    private var cancelling               = false
    private var cancelFailed             = false
    /**
     * Allows one admission at a time: an ActivateSnapshot that arrives while this is set is
     * dropped.
     */
    private var admitting                = false
    /**
     * Window releases not yet confirmed, keyed by grant id. Only a successful Disposed removes an
     * entry.
     */
    private var disposing                = Map.empty[String, Disposal]
    /**
     * Asks settle to stop the entity once nothing is launched. It is set by IdleCheck, by a
     * refused admission and by a finished release.
     */
    private var passivate                = false
    // A window whose release is unconfirmed keeps its entity, and so its place on this node, until a stop.
    private var quarantined              = false

    /**
     * Snapshots every event-sourcing.snapshot-every events and keeps two snapshots. The event fold
     * is the same one a read-only replay uses.
     */
    def behavior: Behavior[Command] =
      EventSourcedBehavior[Command, WorkflowEvent, WorkflowState](
        PersistenceId.ofUniqueId(s"workflow-$workflowId"),
        WorkflowState(),
        (state, command) => handle(state, command),
        (state, event) => WorkflowStateTransitions(state, event)
      ).withRetention(RetentionCriteria.snapshotEvery(settings.getInt("event-sourcing.snapshot-every"), 2))
        .receiveSignal { case (state, RecoveryCompleted) => recovered(state) }

    /**
     * A resumable execution left running is relaunched, or rescheduled when its recovery waits;
     * a row run cannot resume and is recorded as interrupted. Both go through the mailbox, behind
     * the commands stashed during recovery, so an early Stop wins.
     */
    private def recovered(state: WorkflowState): Unit = {
      state.currentExecution.foreach { execution =>
        // A row run has no checkpoints to resume from, so it is closed as failed instead of being
        // run again.
        if (!resumable(state)) context.self ! RowInterrupted(execution.executionId)
        else if (
          state.snapshotAdmission.isEmpty && state.status.value != "snapshot_blocked" &&
          !execution.recovery.exists(_.phase == "blocked")
        )
          // Reached only when no window admission is recorded and nothing is blocked. A run inside
          // a window waits for a new ActivateSnapshot, and a blocked run is left as recovered.
          execution.recovery.filter(_.phase == "waiting") match {
            case Some(recovery) =>
              // The timer fires at notBefore, or at once if that time has passed: a notBefore 500
              // ms in the past gives a delay of 0.
              timers.startSingleTimer(
                RecoveryKey,
                RecoveryDue(execution.executionId, recovery.nextAttempt),
                math.max(0L, recovery.notBefore - now).millis
              )
            case None => context.self ! Relaunch
          }
      }
      // Arms the idle timer even when no execution was recovered.
      idle(state)
    }

    private def handle(state: WorkflowState, command: Command): Effect[WorkflowEvent, WorkflowState] =
      command match {
        case GetSummary(replyTo) =>
          // Each external command re-arms the one-second idle timer, so a table-scheduled snapshot
          // entity lives on past its last request.
          idle(state)
          replyTo ! summary(state)
          Effect.none
        case GetStatus(replyTo) =>
          idle(state)
          replyTo ! StatusResponse(summary(state).status.value)
          Effect.none
        case GetExecutionHistory(page, pageSize, replyTo) =>
          idle(state)
          // A pageSize below 1 counts as 1, and a negative page counts as 0.
          val size = math.max(pageSize, 1)
          // Page 2 of size 10 drops 20 entries and returns the next 10, newest first. A huge page
          // is clamped at Int.MaxValue so the product cannot overflow, and the result is then
          // empty.
          val from = math.min(math.max(page, 0).toLong * size, Int.MaxValue.toLong).toInt
          replyTo ! ExecutionHistoryResponse(state.recentExecutions.reverse.drop(from).take(size))
          Effect.none
        case define: DefineWorkflow =>
          idle(state)
          engine.tableScheduling match {
            case Some(runtime) =>
              // The lookup of a table-held definition is asynchronous. Stopping and the expected
              // revision are checked only when DefineChecked arrives, against the state at that
              // time.
              context.pipeToSelf(runtime.find(workflowId))(DefineChecked(define, _))
              Effect.none
            case None => defineChecked(state, define, Success(None))
          }
        case DefineChecked(define, managed) =>
          defineChecked(state, define, managed)
        case ExecuteManual(requestId, replyTo) =>
          idle(state)
          // Checks run in this order: stopping, defined, repeated request id, then a run in
          // progress. Only when all of them pass does a new run start.
          if (stopping) reject(replyTo, "workflow is stopping")
          else if (state.workflowJson.isEmpty) reply(replyTo, NotInitialized(workflowId))
          else
            state.manualRequests.find(_.requestId == requestId) match {
              case Some(request) => reply(replyTo, DuplicateExecution(requestId, request.executionId))
              case None          =>
                state.currentExecution match {
                  case Some(execution) => reply(replyTo, AlreadyRunning(execution.executionId))
                  case None            => start(state, ExecutionTrigger(Some(requestId), None, -1L), replyTo)
                }
            }
        case trigger @ ExecuteScheduled(scheduleId, scheduledAt, triggerId, replyTo) =>
          idle(state)
          val watermark = state.lastAcceptedTriggerBySchedule.find(_.scheduleId == scheduleId).map(_.scheduledAt)
          if (stopping) reject(replyTo, "workflow is stopping")
          else if (watermark.exists(_ >= scheduledAt))
            reply(replyTo, DuplicateExecution(triggerId, s"$scheduleId-$scheduledAt"))
          else
            engine.tableScheduling.filter(_.store.ownership.nonEmpty) match {
              // A table registered for scheduling takes the firing in its own store, which queues
              // the run (or records it as skipped) in the same transaction.
              case Some(runtime) =>
                context.pipeToSelf(runtime.io(runtime.store.get(workflowId).map { _ =>
                  runtime.store.ownership.get.submitScheduled(
                    workflowId,
                    scheduleId,
                    scheduledAt,
                    triggerId,
                    watermark,
                    runtime.executionId(workflowId, triggerId)
                  )
                }))(ScheduledSubmitted(trigger, _))
                Effect.none
              case None => scheduled(state, trigger)
            }
        case ScheduledSubmitted(trigger, outcome) =>
          outcome match {
            // Without an answer from the store the entity handles the firing itself, as it would
            // with no runtime.
            case Success(None)                    => scheduled(state, trigger)
            // The store's accepted and duplicate outcomes are only answered, and nothing is
            // written to this journal.
            case Success(Some(("accepted", id)))  => reply(trigger.replyTo, ExecutionAccepted(id))
            case Success(Some(("duplicate", id))) => reply(trigger.replyTo, DuplicateExecution(trigger.triggerId, id))
            // Any other outcome is persisted as a skipped firing and answered AlreadyRunning with
            // the id the store gave.
            case Success(Some((_, id)))           => skip(trigger, AlreadyRunning(id))
            case Failure(error)                   => reject(trigger.replyTo, error.toString)
          }
        case Stop =>
          // A repeated Stop changes nothing.
          if (stopping) Effect.none
          else {
            stopping = true
            // No recovery attempt starts from now on. A recovery already scheduled stays in the
            // journal.
            timers.cancel(RecoveryKey)
            state.currentExecution.foreach { execution =>
              // A row run has no session to release; its result is awaited instead.
              if (launched.exists(!_.row) || checking) {
                // A cancel is sent when a resumable attempt runs or when a release check is
                // pending, so the engine lets go of the session before the entity stops.
                cancelling = true
                context.pipeToSelf(safely(engine.cancel(execution.executionId)))(CancelFinished(_))
              }
            }
            // A plain resumable attempt does not hold a stop once its cancel has answered, but a
            // row run or a window run must report back first.
            settle()
          }
        case CancelFinished(result) =>
          cancelling = false
          result.failed.foreach { error =>
            // The session may still be open, so the entity stays fenced in "stopping".
            cancelFailed = true
            context.log.warn(s"Workflow $workflowId could not release its execution: $error")
          }
          settle()
        case ActivateSnapshot(grant) =>
          engine.tableScheduling match {
            case Some(runtime)
                if !stopping && !admitting && !disposing.contains(grant.id) && !launched.exists(_.grant.nonEmpty) =>
              admitting = true
              val admitted =
                // When attach returns false, the grant is deferred and nothing is admitted. With
                // an ownership store the grant comes from acquireRecovery. Otherwise bind's answer
                // decides whether the grant itself is admitted.
                if (!runtime.attach(workflowId, context.self)(context.system))
                  runtime.defer(grant).map(_ => None)(ec)
                else if (runtime.store.ownership.nonEmpty) runtime.acquireRecovery(workflowId, grant.id)
                else runtime.bind(grant).map(bound => Option.when(bound)(grant))(ec)
              context.pipeToSelf(admitted)(Admitted(_))
              Effect.none
            // Redelivery of the grant being run or released, or any grant while stopping.
            case _ => Effect.none
          }
        case Admitted(result) =>
          admitting = false
          result match {
            case Success(Some(grant)) if stopping =>
              // The grant was never launched, so it goes back as "ready" with released = true.
              dispose(Disposal(grant.task.executionId.get, grant.id, "ready", released = true))
              Effect.none
            case Success(Some(grant)) =>
              // The definition, the run and the window marker are persisted before the attempt
              // launches, so the attempt reads them from the updated state.
              Effect.persist(admission(state, grant)).thenRun { admitted =>
                launch(admitted, Some(grant))
                // An earlier window's release still in flight is asked again: the runtime now
                // settles it against the new grant, and its late answer changes nothing.
                disposing.values.foreach(dispose)
              }
            case other =>
              // Refused or stale: nothing is written, and the local capacity goes with the entity.
              other.failed.foreach(error => context.log.warn(s"Workflow $workflowId admission failed: $error"))
              // Passivating returns this node's capacity for the table; settle stops the entity
              // once nothing else holds it.
              passivate = true
              settle()
          }
        case AttemptFinished(attempt, result) if launched.exists(_.generation == attempt) =>
          val run = launched.get
          launched = None
          // An execution that has been replaced or finished in the meantime only leads to a
          // settle.
          state.currentExecution.filter(_.executionId == run.executionId) match {
            case None                                 => settle()
            // The result is routed by run kind: a row run is finished, a resumable attempt without
            // a window may recover, and a window run is released.
            case Some(execution) if run.row           => finished(execution, outcome(result))
            case Some(execution) if run.grant.isEmpty => attemptEnded(state, execution, outcome(result))
            case Some(execution)                      => windowEnded(execution, run.grant.get, outcome(result))
          }
        // A result from a superseded attempt is dropped, because its generation no longer matches
        // launched.
        case AttemptFinished(_, _) =>
          Effect.none
        // Sending the same boundary again is acked without a write. A different boundary once one
        // is set, or a boundary for a node that is not the workflow's source, is a protocol
        // conflict.
        case InitializeBoundary(attempt, boundary, replyTo) =>
          current(state, attempt) match {
            case None                                                     => stale(replyTo, attempt)
            case Some(execution) if execution.boundary.contains(boundary) => reply(replyTo, StatusReply.Ack)
            case Some(execution)
                if execution.boundary.nonEmpty || !workflowSourceNode(state).exists(_.id == boundary.sourceNodeId) =>
              reply(replyTo, StatusReply.Error(conflict("initialization", None, s"boundary $boundary does not fit")))
            case Some(execution) =>
              Effect
                .persist(ExecutionSnapshotInitialized(execution.executionId, boundary))
                .thenRun(_ => replyTo ! StatusReply.Ack)
          }
        case CommitCheckpoint(attempt, checkpoint, replyTo) =>
          current(state, attempt) match {
            case None            => stale(replyTo, attempt)
            case Some(execution) =>
              // Per partition the sequence starts at 0 and must be one past the last. After batch
              // 4, a new batch 5 is taken, an identical 4 is acked without a write, and 3 or 6 is
              // a conflict.
              val last = execution.checkpoints.find(samePartition(_, checkpoint))
              if (last.contains(checkpoint)) reply(replyTo, StatusReply.Ack)
              else if (
                checkpoint.batchSequence != last.fold(0L)(_.batchSequence + 1L) ||
                !ownBatch(execution.executionId, checkpoint)
              )
                reply(
                  replyTo,
                  StatusReply.Error(
                    conflict("journal", Some(checkpoint.batchId), s"checkpoint $checkpoint does not follow ${last.orNull}")
                  )
                )
              else
                Effect
                  .persist(ExecutionCheckpointAdvanced(execution.executionId, checkpoint))
                  .thenRun(_ => replyTo ! StatusReply.Ack)
          }
        case ReadSplits(replyTo) =>
          // Only reads, so it needs no generation check.
          reply(replyTo, state.splitSnapshot)
        case UpdateSplits(attempt, update, replyTo) =>
          current(state, attempt) match {
            case None            => stale(replyTo, attempt)
            case Some(execution) =>
              val page = update match {
                case CommitSnapshotPage(checkpoint, _) => Some(checkpoint)
                case _                                 => None
              }
              SnapshotSplitState.advance(state.splitSnapshot, update) match {
                // advance only validates the update, and its Right value is not used. The reply is
                // the split state after the persisted event has been folded. A page's checkpoint
                // must belong to this execution.
                case Right(_) if page.forall(ownBatch(execution.executionId, _)) =>
                  Effect
                    .persist(SnapshotSplitsUpdated(execution.executionId, update, now))
                    .thenRun(updated => replyTo ! StatusReply.Success(updated.splitSnapshot.get))
                case rejected =>
                  val detail = rejected.left.getOrElse(s"page ${page.map(_.batchId).orNull} is not of this execution")
                  reply(replyTo, StatusReply.Error(conflict("journal", page.map(_.batchId), detail)))
              }
          }
        case ReleaseChecked(executionId, failure, status) =>
          checking = false
          state.currentExecution.filter(_.executionId == executionId) match {
            // Only an explicit Released schedules another attempt. Any other status, or a failed
            // check, blocks the run with ReleaseUnknown.
            case Some(execution) if status == Success(WorkflowExecutionEngine.Released) =>
              val attempts = execution.recovery.fold(0)(_.attemptsStarted)
              // The delay doubles per attempt already started: with a 2 s backoff, 0, 1 and 2
              // attempts give 2, 4 and 8 s. At 3 attempts recover blocks instead.
              val delay    = backoff * (1L << attempts)
              Effect
                .persist(
                  ExecutionRecoveryScheduled(executionId, attempts + 1, now + delay.toMillis, failure.code, failure.stage, Some(failure))
                )
                .thenRun { _ =>
                  // After Stop the recovery stays scheduled in the journal for the next incarnation.
                  if (!stopping)
                    timers.startSingleTimer(RecoveryKey, RecoveryDue(executionId, attempts + 1), delay)
                  // thenRun cannot return an Effect, so the stop condition is checked again
                  // through a Settle message.
                  context.self ! Settle
                }
            case Some(execution) =>
              block(execution, ExecutionFailure.ReleaseUnknown, failure).thenRun(_ => context.self ! Settle)
            case None => settle()
          }
        case RecoveryDue(executionId, attempt) =>
          state.currentExecution.filter(_.executionId == executionId).flatMap(_.recovery) match {
            // A timer from an older schedule, a stop, or an attempt already launched leaves the
            // recovery untouched.
            case Some(recovery) if recovery.phase == "waiting" && !stopping && launched.isEmpty =>
              Effect
                .persist(ExecutionRecoveryAttemptStarted(executionId, attempt, now))
                .thenRun(started => launch(started, None))
            case _ => Effect.none
          }
        case Relaunch =>
          // Resumes from the journal as it stands. The check of launched keeps a duplicate
          // Relaunch from starting a second attempt.
          if (!stopping && launched.isEmpty && state.currentExecution.nonEmpty) launch(state, None)
          Effect.none
        case RowInterrupted(executionId) =>
          // The run is closed as failed with an Interrupted failure, but only if no attempt has
          // been launched since recovery and the execution is still the current one.
          if (launched.isEmpty && state.currentExecution.exists(_.executionId == executionId))
            finished(
              state.currentExecution.get,
              ExecutionResult(
                "failed",
                drained = false,
                "interrupted by a restart",
                None,
                Some(ExecutionFailure(ExecutionFailure.Interrupted, "recovery"))
              )
            )
          else Effect.none
        case Dispose(disposal) =>
          // Retries only while the grant is still pending, so a retry timer that fires after a
          // confirmed release does nothing.
          if (disposing.contains(disposal.grantId)) dispose(disposal)
          Effect.none
        case Disposed(disposal, result) =>
          result match {
            case Success(_)     =>
              disposing -= disposal.grantId
              passivate = true
              // Once set, quarantined stays set for the rest of the incarnation: passivation no
              // longer stops the entity, and only a stop does.
              quarantined ||= !disposal.released
              settle()
            case Failure(error) =>
              context.log.warn(s"Workflow $workflowId window release failed, retrying: $error")
              // The timer is keyed by grant id, so retries for one grant replace each other.
              timers.startSingleTimer(disposal.grantId, Dispose(disposal), 200.millis)
              Effect.none
          }
        case IdleCheck =>
          passivate = true
          settle()
        case Settle =>
          settle()
      }

    private def defineChecked(
        state: WorkflowState,
        define: DefineWorkflow,
        managed: Try[Option[ScheduledTable]]
    ): Effect[WorkflowEvent, WorkflowState] = {
      // A table run by the scheduling runtime keeps the definition its store holds.
      def foreign(table: ScheduledTable) = engine.tableScheduling.forall(runtime =>
        !Try(runtime.definition(define.workflow, table.definition.revision).workflowJson)
          .toOption
          .contains(table.definition.workflowJson)
      )
      if (stopping) reject(define.replyTo, "workflow is stopping")
      else if (define.expectedRevision != state.revision)
        reject(define.replyTo, s"expected revision ${define.expectedRevision}, found ${state.revision}")
      else
        managed match {
          case Failure(error)                         => reject(define.replyTo, error.toString)
          case Success(Some(table)) if foreign(table) =>
            reject(define.replyTo, "the table scheduling runtime holds another definition of this workflow")
          case Success(_)                             =>
            Effect
              .persist(WorkflowDefined(encode(define.workflow), state.revision + 1, now))
              .thenRun(defined => define.replyTo ! Defined(workflowId, defined.revision))
        }
    }

    private def scheduled(state: WorkflowState, trigger: ExecuteScheduled): Effect[WorkflowEvent, WorkflowState] =
      // Reached directly, or after the scheduling store declined the firing.
      if (state.workflowJson.isEmpty) reply(trigger.replyTo, NotInitialized(workflowId))
      else
        state.currentExecution match {
          case Some(execution) => skip(trigger, AlreadyRunning(execution.executionId))
          case None            =>
            start(state, ExecutionTrigger(None, Some(trigger.scheduleId), trigger.scheduledAt), trigger.replyTo)
        }

    /** A firing that overlaps a run is recorded as skipped; it still advances the watermark. */
    private def skip(trigger: ExecuteScheduled, answer: Reply): Effect[WorkflowEvent, WorkflowState] =
      // The skip id is built from the firing, for example skipped-nightly-1000, and persisting it
      // advances that schedule's watermark.
      Effect
        .persist(
          ExecutionSkipped(
            s"skipped-${trigger.scheduleId}-${trigger.scheduledAt}",
            ExecutionTrigger(None, Some(trigger.scheduleId), trigger.scheduledAt),
            now
          )
        )
        .thenRun(_ => trigger.replyTo ! answer)

    private def start(
        state: WorkflowState,
        trigger: ExecutionTrigger,
        replyTo: ActorRef[Reply]
    ): Effect[WorkflowEvent, WorkflowState] = {
      // A fresh random id per run. Duplicate requests are caught before this point by request id
      // or watermark.
      val executionId = UUID.randomUUID().toString
      if (resumable(state))
        // Records generation + 1, the number launch takes right after the persist, so the journal
        // holds the generation of the first attempt.
        Effect
          .persist(ResumableExecutionStarted(executionId, state.revision, trigger, now, generation + 1L))
          .thenRun { started =>
            replyTo ! ExecutionAccepted(executionId)
            launch(started, None)
          }
      else
        Effect.persist(ExecutionStarted(executionId, trigger, now)).thenRun { started =>
          replyTo ! ExecutionAccepted(executionId)
          // A row run takes a generation as well, so its AttemptFinished can be told apart from
          // results of earlier runs.
          generation += 1L
          launched = Some(Launch(executionId, generation, row = true, None))
          val attempt = generation
          context.pipeToSelf(safely(engine.execute(decode(started.workflowJson.get), executionId)(onLog)))(
            AttemptFinished(attempt, _)
          )
        }
    }

    /** Runs one attempt of the current resumable execution from what the journal holds for it. */
    private def launch(state: WorkflowState, grant: Option[TableGrant]): Unit = {
      // Requires a current execution and a stored definition; .get throws if either is missing.
      val execution = state.currentExecution.get
      // Each attempt takes a new generation, so callbacks and the result of any earlier attempt
      // are refused as stale.
      generation += 1L
      val attempt = generation
      val self    = context.self
      launched = Some(Launch(execution.executionId, attempt, row = false, grant))
      // The attempt starts from the persisted boundary and checkpoints. Each callback goes through
      // handle and is persisted before its ask completes, so the engine proceeds only past what
      // the journal holds.
      val run = ReliableRunContext(
        execution.executionId,
        attempt,
        execution.boundary,
        execution.checkpoints,
        boundary => self.askWithStatus[Done](InitializeBoundary(attempt, boundary, _)),
        checkpoint => self.askWithStatus[Done](CommitCheckpoint(attempt, checkpoint, _)),
        Some(
          SnapshotSplitRunContext(
            () => self.ask[Option[SnapshotSplitState]](ReadSplits(_)),
            update => self.askWithStatus[SnapshotSplitState](UpdateSplits(attempt, update, _))
          )
        ),
        grant
      )
      // safely turns a synchronous throw into a failed future, so every launch ends in an
      // AttemptFinished.
      context.pipeToSelf(safely(engine.execute(decode(state.workflowJson.get), run, onLog)))(AttemptFinished(attempt, _))
    }

    private def finished(execution: ExecutionState, result: ExecutionResult): Effect[WorkflowEvent, WorkflowState] =
      // result.success chooses between the completed and failed events; Settle then checks whether
      // a stop or passivation can end the entity.
      Effect
        .persist(
          if (result.success) ExecutionCompleted(execution.executionId, result, now)
          else ExecutionFailed(execution.executionId, result, now)
        )
        .thenRun(_ => context.self ! Settle)

    /**
     * A failed attempt of a resumable run: a split snapshot pauses; a grouped CDC run (or a CDC log
     * run) goes through recovery; any other run fails. Under Stop it is kept for the next incarnation.
     */
    private def attemptEnded(
        state: WorkflowState,
        execution: ExecutionState,
        result: ExecutionResult
    ): Effect[WorkflowEvent, WorkflowState] = {
      val source  = workflowSourceNode(state)
      val failure = failureOf(result)
      // A failure during a stop writes nothing, so the next incarnation resumes the run from its
      // checkpoints.
      if (result.success) finished(execution, result)
      else if (stopping) settle()
      else if (source.exists(_.nodeType == "mysql.snapshot"))
        Effect.persist(
          SnapshotExecutionPaused(
            execution.executionId,
            state.splitSnapshot.flatMap(_.splits.find(_.blocked.nonEmpty)).fold("")(_.split.id),
            failure.code,
            failure.stage,
            Some(failure),
            now
          )
        )
      else if (source.exists(recovers)) recover(execution, failure)
      else finished(execution, result)
    }

    /** At most three more attempts, each only after the engine confirmed the last one's release. */
    private def recover(execution: ExecutionState, failure: ExecutionFailure): Effect[WorkflowEvent, WorkflowState] =
      // Order of checks: a protocol conflict or an unclassified failure blocks under its own code.
      // An unconfirmed release or a code that is not retryable gives ReleaseUnknown, and an
      // exhausted budget gives BudgetExhausted. Only then is the release checked and a retry
      // scheduled.
      if (failure.code == ExecutionFailure.ProtocolConflict || failure.code == ExecutionFailure.Unclassified)
        block(execution, failure.code, failure)
      else if (!failure.releaseConfirmed || !ExecutionFailure.Retryable(failure.code))
        block(execution, ExecutionFailure.ReleaseUnknown, failure)
      else if (execution.recovery.fold(0)(_.attemptsStarted) >= MaxRecoveryAttempts)
        block(execution, ExecutionFailure.BudgetExhausted, failure)
      else {
        // Holds settle until ReleaseChecked arrives.
        checking = true
        // Waits at most session-control-wait-timeout for the engine to confirm the old attempt let
        // go of its session.
        context.pipeToSelf(safely(engine.cancelWithin(execution.executionId, controlWait)))(
          ReleaseChecked(execution.executionId, failure, _)
        )
        Effect.none
      }

    private def block(execution: ExecutionState, reason: String, failure: ExecutionFailure) =
      // Only persists; callers that need a settle chain one afterwards.
      Effect.persist[WorkflowEvent, WorkflowState](
        ExecutionRecoveryBlocked(execution.executionId, reason, failure.stage, Some(failure))
      )

    /** The events that put a granted window's definition and execution in place. */
    private def admission(state: WorkflowState, grant: TableGrant): Vector[WorkflowEvent] = {
      val definition  = grant.task.definition
      // A granted task must name its execution; .get throws otherwise.
      val executionId = grant.task.executionId.get
      // The definition is written again only when its JSON or revision differs from what the
      // entity holds.
      val defined     = Option.when(!state.workflowJson.contains(definition.workflowJson) || state.revision != definition.revision)(
        WorkflowDefined(definition.workflowJson, definition.revision, now)
      )
      // The same execution spans all windows; only the first one starts it.
      val started = Option.when(!state.currentExecution.exists(_.executionId == executionId)) {
        // A trigger the runtime knows as scheduled keeps its schedule id and time. Any other
        // trigger is treated as a request carrying the task's request key.
        val trigger = engine.tableScheduling
          .flatMap(_.scheduledTrigger(executionId))
          .fold(ExecutionTrigger(grant.task.requestKey, None, -1L))(t => ExecutionTrigger(None, Some(t.scheduleId), t.scheduledAt))
        ResumableExecutionStarted(executionId, definition.revision, trigger, now, generation + 1L)
      }
      // Events follow this order: an optional WorkflowDefined, an optional start, then always the
      // running marker. A later window of the same run under an unchanged definition persists only
      // the marker.
      defined.toVector ++ started :+ SnapshotSchedulingChanged(executionId, "running", grant.id, now)
    }

    /** Records how the window ended, then hands the table back to the runtime ("ready" to run on). */
    private def windowEnded(
        execution: ExecutionState,
        grant: TableGrant,
        result: ExecutionResult
    ): Effect[WorkflowEvent, WorkflowState] = {
      val failure = failureOf(result)
      // Success is completed. A yield, a stop, or a retryable failure whose release was confirmed
      // hands the table back as ready and marks the window yielded. Anything else fails the run
      // and reports blocked.
      val (disposition, event) =
        if (result.success) ("completed", ExecutionCompleted(execution.executionId, result, now))
        else if (
          result.status == "yielded" || stopping ||
          failure.releaseConfirmed && ExecutionFailure.Retryable(failure.code)
        ) ("ready", SnapshotSchedulingChanged(execution.executionId, "yielded", grant.id, now))
        else ("blocked", ExecutionFailed(execution.executionId, result, now))
      Effect
        .persist(event)
        .thenRun(_ => dispose(Disposal(execution.executionId, grant.id, disposition, failure.releaseConfirmed)))
    }

    /** Hands a window's table back to the runtime; a failed try is repeated. */
    private def dispose(disposal: Disposal): Unit = {
      // The release is recorded before the call, so settle holds the entity until it is confirmed.
      disposing += disposal.grantId -> disposal
      context.pipeToSelf(
        safely(
          engine.finishScheduledSnapshot(disposal.executionId, disposal.disposition, disposal.released, Some(disposal.grantId))
        )
      )(Disposed(disposal, _))
    }

    /** Stops once a stop has drained, or once a managed entity has nothing left to run or release. */
    private def settle(): Effect[WorkflowEvent, WorkflowState] = {
      // held covers every piece of engine work not yet answered. None of it may be abandoned, or a
      // session or a window could be left open.
      val held = checking || cancelling || cancelFailed || admitting || disposing.nonEmpty
      // A stop ends the entity once no row or window run is in flight. Passivation ends it only
      // once nothing at all is launched and no unconfirmed release left it quarantined.
      if (!held && (stopping && launched.forall(run => !run.row && run.grant.isEmpty) || passivate && launched.isEmpty && !quarantined))
        Effect.stop()
      else Effect.none
    }

    /** A table-scheduled workflow's entity goes away a second after its last command. */
    private def idle(state: WorkflowState): Unit =
      // Only a table-scheduled snapshot workflow passivates this way. Every other entity stays
      // until it is stopped.
      if (engine.tableScheduling.nonEmpty && workflowSourceNode(state).exists(_.nodeType == "mysql.snapshot"))
        timers.startSingleTimer(IdleCheck, IdleCheck, 1.second)

    /**
     * While a stop is under way, the reported status is "stopping" in place of the stored one.
     */
    private def summary(state: WorkflowState): WorkflowSummary =
      WorkflowSummary(
        workflowId,
        state.revision,
        if (stopping) WorkflowStatus("stopping") else state.status,
        state.currentExecution,
        state.recentExecutions
      )

    /**
     * A callback is valid only if its attempt is the launched generation and the launched run
     * belongs to the current execution.
     */
    private def current(state: WorkflowState, attempt: Long): Option[ExecutionState] =
      state.currentExecution.filter(execution =>
        launched.exists(run => run.generation == attempt && run.executionId == execution.executionId)
      )

    private def resumable(state: WorkflowState): Boolean =
      workflowSourceNode(state).exists(node => ResumableSources(node.nodeType))

    private def recovers(source: Node): Boolean =
      // A log-based source always recovers, and any other source recovers only when its config has
      // a groupProtocol field.
      source.nodeType == "mysql.cdc.log" || source.config.fields.contains("groupProtocol")

    private def ownBatch(executionId: String, checkpoint: BatchCheckpoint): Boolean =
      checkpoint.batchId ==
        BatchId.sha256(executionId, checkpoint.sourceNodeId, checkpoint.partitionId, checkpoint.batchSequence)

    private def conflict(stage: String, batchId: Option[String], detail: String) =
      new CdcExecutionException(
        ExecutionFailure(ExecutionFailure.ProtocolConflict, stage, batchId),
        new IllegalStateException(detail)
      )

    /**
     * The error tells the engine its attempt has been superseded; nothing is written.
     */
    private def stale[A](replyTo: ActorRef[StatusReply[A]], attempt: Long) =
      reply(replyTo, StatusReply.Error[A](new IllegalStateException(s"callback of superseded attempt $attempt")))

    private def outcome(result: Try[ExecutionResult]): ExecutionResult = result match {
      case Success(value) => value
      // An engine future that fails becomes a failed result, and its failure is classified from
      // the exception at stage "engine".
      case Failure(error) =>
        ExecutionResult("failed", drained = false, error.toString, None, Some(ExecutionFailure.from(error, "engine")))
    }

    private def failureOf(result: ExecutionResult): ExecutionFailure =
      // A result without a failure counts as Unclassified, which recover blocks at once.
      result.failure.getOrElse(ExecutionFailure(ExecutionFailure.Unclassified, "engine"))

    /**
     * Also takes a Reply sender, because ActorRef is contravariant; this is how run requests made
     * during a stop get DefinitionRejected.
     */
    private def reject(replyTo: ActorRef[DefineReply], reason: String) =
      reply(replyTo, DefinitionRejected(Vector(reason)))

    private def reply[A](replyTo: ActorRef[A], message: A): Effect[WorkflowEvent, WorkflowState] = {
      // Replies at once, before any persist, and only for answers that need no write.
      replyTo ! message
      Effect.none
    }

    private def safely[A](call: => Future[A]): Future[A] =
      // Catches only non-fatal throws; fatal errors still propagate.
      try call
      catch { case NonFatal(error) => Future.failed(error) }

    /**
     * Wall-clock milliseconds, used both for event timestamps and for recovery deadlines.
     */
    private def now: Long = System.currentTimeMillis()
  }
}
