/*
 * Applies one persisted workflow event to the workflow state and returns the new state as a pure
 * fold, with no side effects. Most execution-scoped events only take effect when their executionId
 * matches currentExecution; otherwise the state comes back unchanged, so events for a finished or
 * replaced execution are ignored. Starts go through running, which records manual requests and
 * schedule watermarks and clears snapshot data. Completion and failure go through terminal, which
 * appends a bounded summary and clears the current execution. Kafka source checkpoints are
 * projected into workflowSourceProgress, so a later resumable start at the same revision can be
 * seeded from them.
 */
package cn.obrotro.magic.workflow.actors

import cn.obrotro.magic.connectors.kafka.KafkaCheckpointCodec
import cn.obrotro.magic.workflow.events.WorkflowEvents.{
  ExecutionCheckpointAdvanced,
  ExecutionCompleted,
  ExecutionFailed,
  ExecutionRecoveryAttemptStarted,
  ExecutionRecoveryBlocked,
  ExecutionRecoveryScheduled,
  ExecutionRecoveryState,
  ExecutionSkipped,
  ExecutionSnapshotInitialized,
  ExecutionStarted,
  ExecutionTrigger,
  ResumableExecutionStarted,
  SnapshotExecutionPaused,
  SnapshotSchedulingChanged,
  SnapshotSplitsUpdated,
  WorkflowDefined,
  WorkflowEvent
}
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.{
  Completed,
  ExecutionState,
  Failed,
  KafkaSourceNodeType,
  ManualRequestRecord,
  MaxManualRequests,
  MaxRecentExecutions,
  MaxScheduleWatermarks,
  Running,
  ScheduleWatermark,
  SnapshotAdmissionState,
  StoredExecutionSummary,
  WorkflowSourceProgress,
  WorkflowState,
  WorkflowStatus,
  samePartition
}
import cn.obrotro.magic.workflow.actors.WorkflowDefinitionCodec.*

private[actors] object WorkflowStateTransitions {

  /**
   * Throws IllegalStateException when a split snapshot update cannot be applied; every other case
   * returns a state.
   */
  def apply(state: WorkflowState, event: WorkflowEvent): WorkflowState =
    event match {
      // A new definition drops workflowSourceProgress, so a checkpoint recorded under the previous
      // definition can never seed a resumed execution.
      case WorkflowDefined(workflowJson, revision, _) =>
        state.copy(workflowJson = Some(workflowJson), revision = revision, workflowSourceProgress = None)
      case ExecutionStarted(executionId, trigger, timestamp) =>
        running(state, ExecutionState(executionId, trigger, timestamp))
      // The resumed execution starts with at most one seeded checkpoint, and only when stored
      // progress matches this revision and the current Kafka source node; otherwise its
      // checkpoints start empty.
      case ResumableExecutionStarted(executionId, workflowRevision, trigger, timestamp, _) =>
        running(
          state,
          ExecutionState(
            executionId = executionId,
            trigger = trigger,
            startedAt = timestamp,
            workflowRevision = workflowRevision,
            resumed = true,
            checkpoints = seededWorkflowCheckpoints(state, workflowRevision)
          )
        )
      case ExecutionSnapshotInitialized(executionId, boundary) =>
        state.currentExecution match {
          case Some(execution) if execution.executionId == executionId =>
            state.copy(currentExecution = Some(execution.copy(boundary = Some(boundary))))
          case _ =>
            state
        }
      case ExecutionCheckpointAdvanced(executionId, checkpoint) =>
        state.currentExecution match {
          case Some(execution) if execution.executionId == executionId =>
            // Drops any checkpoint that samePartition matches, then appends the new one, so the
            // newest checkpoint comes last. For example, with [A on p0, B on p1], a new C on p0
            // gives [B, C].
            val checkpoints = execution.checkpoints
              .filterNot(existing => samePartition(existing, checkpoint)) :+ checkpoint
            // A checkpoint that arrives during an active recovery attempt moves the status back to
            // Running. In the waiting or blocked phase, or with no recovery, the status is left as
            // it was.
            val status      =
              if (execution.recovery.exists(_.phase == "active")) Running
              else state.status
            state.copy(
              status = status,
              currentExecution = Some(execution.copy(checkpoints = checkpoints)),
              workflowSourceProgress = projectedWorkflowSourceProgress(state, execution, checkpoint)
            )
          case _                                                       =>
            state
        }
      case ExecutionRecoveryScheduled(
            executionId,
            nextAttempt,
            notBefore,
            reasonCode,
            stage,
            failure
          ) =>
        state.currentExecution match {
          case Some(execution) if execution.executionId == executionId =>
            // attemptsStarted carries over from any earlier recovery and is 0 on the first
            // schedule. For example, after attempt 2 has started, scheduling attempt 3 keeps
            // attemptsStarted at 2 with phase waiting.
            val completedAttempts = execution.recovery.fold(0)(_.attemptsStarted)
            val recovery          = ExecutionRecoveryState(
              attemptsStarted = completedAttempts,
              nextAttempt = nextAttempt,
              phase = "waiting",
              notBefore = notBefore,
              reasonCode = reasonCode,
              stage = stage,
              failure = failure
            )
            state.copy(
              status = WorkflowStatus("recovering"),
              currentExecution = Some(execution.copy(recovery = Some(recovery)))
            )
          case _                                                       =>
            state
        }
      case ExecutionRecoveryAttemptStarted(executionId, attempt, _) =>
        state.currentExecution match {
          case Some(execution) if execution.executionId == executionId =>
            // If no recovery state exists, recovery stays None, but the status still becomes
            // recovering.
            val recovery = execution.recovery.map(
              _.copy(
                attemptsStarted = attempt,
                phase = "active"
              )
            )
            state.copy(
              status = WorkflowStatus("recovering"),
              currentExecution = Some(execution.copy(recovery = recovery))
            )
          case _                                                       =>
            state
        }
      case ExecutionRecoveryBlocked(executionId, reasonCode, stage, failure) =>
        state.currentExecution match {
          case Some(execution) if execution.executionId == executionId =>
            // A block can arrive with no earlier recovery state, so it starts from the defaults. A
            // failure carried by the event wins; otherwise the previously recorded failure is
            // kept.
            val recovery = execution.recovery
              .getOrElse(ExecutionRecoveryState())
              .copy(
                phase = "blocked",
                reasonCode = reasonCode,
                stage = stage,
                failure = failure
                  .orElse(execution.recovery.flatMap(_.failure))
              )
            state.copy(
              status = WorkflowStatus("recovery_blocked"),
              currentExecution = Some(execution.copy(recovery = Some(recovery)))
            )
          case _                                                       =>
            state
        }
      case SnapshotSplitsUpdated(executionId, update, _) =>
        state.currentExecution match {
          case Some(execution) if execution.executionId == executionId =>
            // advance returns an Either. A Left becomes an exception, so a split update that
            // cannot be applied fails the event application instead of being dropped.
            val splitSnapshot =
              cn.obrotro.magic.workflow.snapshot.SnapshotSplitState
                .advance(state.splitSnapshot, update)
                .fold(error => throw new IllegalStateException(error), identity)
            state.copy(splitSnapshot = Some(splitSnapshot))
          case _                                          =>
            state
        }
      case SnapshotExecutionPaused(executionId, _, _, _, _, _) =>
        state.currentExecution match {
          case Some(execution) if execution.executionId == executionId =>
            // A pause changes only the status; splitSnapshot and snapshotAdmission are kept as
            // they are.
            state.copy(status = WorkflowStatus("snapshot_blocked"))
          case _                                                       =>
            state
        }
      case SnapshotSchedulingChanged(executionId, phase, grantId, _) =>
        state.currentExecution match {
          case Some(execution) if execution.executionId == executionId =>
            // The status is built from the phase, so a phase of waiting gives snapshot_waiting.
            // The admission record replaces any earlier one.
            state.copy(
              status = WorkflowStatus(s"snapshot_$phase"),
              snapshotAdmission = Some(SnapshotAdmissionState(phase, grantId))
            )
          case _                                                       =>
            state
        }
      // Completed and failed executions share terminal and differ only in the status they record.
      case completed: ExecutionCompleted =>
        terminal(state, completed.executionId, completed.result, Completed, completed.timestamp)
      case failed: ExecutionFailed       =>
        terminal(state, failed.executionId, failed.result, Failed, failed.timestamp)
      // A skip does not check or touch currentExecution or status. It records a zero-length
      // summary whose start and finish are both the event timestamp, and it still advances the
      // trigger's schedule watermark.
      case ExecutionSkipped(executionId, trigger, timestamp) =>
        val recent = (state.recentExecutions :+ StoredExecutionSummary(
          executionId = executionId,
          startedAt = timestamp,
          finishedAt = timestamp,
          accepted = true,
          status = "skipped",
          durationMillis = 0L,
          skipped = true
        )).takeRight(MaxRecentExecutions)
        state.copy(
          recentExecutions = recent,
          lastAcceptedTriggerBySchedule = updateWatermark(state.lastAcceptedTriggerBySchedule, trigger)
        )
    }

  /**
   * Shared by both start events. Any previous currentExecution is replaced without a summary being
   * written for it.
   */
  private def running(state: WorkflowState, execution: ExecutionState): WorkflowState = {
    // Only triggers carrying a requestId are recorded; the list is bounded by MaxManualRequests
    // and the oldest entries fall off first.
    val manualRequests = execution.trigger.requestId
      .map(requestId =>
        (state.manualRequests :+ ManualRequestRecord(requestId, execution.executionId))
          .takeRight(MaxManualRequests)
      )
      .getOrElse(state.manualRequests)
    // splitSnapshot and snapshotAdmission are reset so the new execution does not inherit snapshot
    // data from the previous one.
    state.copy(
      status = Running,
      currentExecution = Some(execution),
      manualRequests = manualRequests,
      lastAcceptedTriggerBySchedule = updateWatermark(state.lastAcceptedTriggerBySchedule, execution.trigger),
      splitSnapshot = None,
      snapshotAdmission = None
    )
  }

  /**
   * Ends the current execution only when the ids match; a terminal event for any other execution
   * leaves the state unchanged.
   */
  private def terminal(
      state: WorkflowState,
      executionId: String,
      result: cn.obrotro.magic.workflow.events.WorkflowEvents.PersistedExecutionResult,
      status: WorkflowStatus,
      timestamp: Long
  ): WorkflowState =
    state.currentExecution match {
      case Some(execution) if execution.executionId == executionId =>
        // The duration is the finish timestamp minus the start, so a start at 1000 and a finish at
        // 4500 gives 3500.
        val summary = StoredExecutionSummary(
          executionId = executionId,
          startedAt = execution.startedAt,
          finishedAt = timestamp,
          accepted = true,
          status = status.value,
          durationMillis = timestamp - execution.startedAt,
          skipped = false,
          result = Some(result)
        )
        // The summary is appended and the list trimmed to the last MaxRecentExecutions entries.
        // Snapshot data is cleared, as it is on start.
        state.copy(
          status = status,
          currentExecution = None,
          recentExecutions = (state.recentExecutions :+ summary).takeRight(MaxRecentExecutions),
          splitSnapshot = None,
          snapshotAdmission = None
        )
      case _                                                       =>
        state
    }

  /**
   * Replaces the stored progress only when four things hold: the execution runs the current
   * revision, the checkpoint comes from the workflow's source node, that node is a Kafka source,
   * and the cursor has the Kafka codec's kind. Otherwise the earlier progress is kept.
   */
  private def projectedWorkflowSourceProgress(
      state: WorkflowState,
      execution: ExecutionState,
      checkpoint: cn.obrotro.magic.workflow.checkpoint.BatchCheckpoint
  ): Option[WorkflowSourceProgress] =
    workflowSourceNode(state) match {
      case Some(source) if execution.workflowRevision == state.revision &&
            source.id == checkpoint.sourceNodeId &&
            source.nodeType == KafkaSourceNodeType &&
            checkpoint.cursor.kind == KafkaCheckpointCodec.CursorKind =>
        Some(
          WorkflowSourceProgress(
            workflowRevision = state.revision,
            sourceNodeId = source.id,
            sourceNodeType = source.nodeType,
            checkpoint = checkpoint
          )
        )
      case _                                                       =>
        state.workflowSourceProgress
    }

  /**
   * Seeds a resumed execution from the stored progress. The progress must match the requested
   * revision and the current source node's id and type, and the node must be a Kafka source.
   */
  private def seededWorkflowCheckpoints(
      state: WorkflowState,
      workflowRevision: Long
  ): Vector[cn.obrotro.magic.workflow.checkpoint.BatchCheckpoint] =
    (state.workflowSourceProgress, workflowSourceNode(state)) match {
      case (Some(progress), Some(source)) if progress.workflowRevision == workflowRevision &&
            progress.sourceNodeId == source.id &&
            progress.sourceNodeType == source.nodeType &&
            source.nodeType == KafkaSourceNodeType =>
        Vector(progress.checkpoint)
      case _                                       =>
        Vector.empty
    }

  /**
   * Removes any entry for scheduleId and appends the new one, then keeps the last
   * MaxScheduleWatermarks. An updated schedule therefore moves to the end, so the least recently
   * updated ones are evicted first: [a, b] updated for a gives [b, a]. The new scheduledAt
   * replaces the old value even when it is smaller.
   */
  def updateScheduleWatermarks(
      current: Vector[ScheduleWatermark],
      scheduleId: String,
      scheduledAt: Long
  ): Vector[ScheduleWatermark] =
    (current.filterNot(_.scheduleId == scheduleId) :+
      ScheduleWatermark(scheduleId, scheduledAt)).takeRight(MaxScheduleWatermarks)

  private def updateWatermark(current: Vector[ScheduleWatermark], trigger: ExecutionTrigger): Vector[ScheduleWatermark] =
    trigger.scheduleId match {
      // Triggers without a scheduleId, or with a negative scheduledAt, leave the watermarks
      // unchanged.
      case Some(scheduleId) if trigger.scheduledAt >= 0L =>
        updateScheduleWatermarks(current, scheduleId, trigger.scheduledAt)
      case _                                             =>
        current
    }

}
