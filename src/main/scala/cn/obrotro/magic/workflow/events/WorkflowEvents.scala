package cn.obrotro.magic.workflow.events

import cn.obrotro.magic.common.CborSerializable
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, SnapshotBoundary}
import cn.obrotro.magic.workflow.engine.{ExecutionFailure, ExecutionResult}
import cn.obrotro.magic.workflow.snapshot.SnapshotSplitUpdate

/** The events the workflow actor journals; `WorkflowStateTransitions` folds them into its state. */
object WorkflowEvents:

  /** What started a run: a manual request, or a schedule firing at `scheduledAt` (negative: none). */
  final case class ExecutionTrigger(requestId: Option[String], scheduleId: Option[String], scheduledAt: Long)
      extends CborSerializable

  /** Automatic recovery of a failed run; `phase` is "waiting", "active" or "blocked". */
  final case class ExecutionRecoveryState(
      attemptsStarted: Int = 0,
      nextAttempt: Int = 1,
      phase: String = "waiting",
      notBefore: Long = 0L,
      reasonCode: String = "",
      stage: String = "",
      failure: Option[ExecutionFailure] = None
  ) extends CborSerializable

  /** A run's result as the terminal events store it. */
  type PersistedExecutionResult = ExecutionResult

  sealed trait WorkflowEvent extends CborSerializable

  final case class WorkflowDefined(workflowJson: String, revision: Long, timestamp: Long) extends WorkflowEvent

  final case class ExecutionStarted(executionId: String, trigger: ExecutionTrigger, timestamp: Long)
      extends WorkflowEvent

  /** A run that journals checkpoints; `executionGeneration` fences callbacks of older attempts. */
  final case class ResumableExecutionStarted(
      executionId: String,
      workflowRevision: Long,
      trigger: ExecutionTrigger,
      timestamp: Long,
      executionGeneration: Long
  ) extends WorkflowEvent

  final case class ExecutionSnapshotInitialized(executionId: String, boundary: SnapshotBoundary)
      extends WorkflowEvent

  final case class ExecutionCheckpointAdvanced(executionId: String, checkpoint: BatchCheckpoint)
      extends WorkflowEvent

  final case class ExecutionRecoveryScheduled(
      executionId: String,
      nextAttempt: Int,
      notBefore: Long,
      reasonCode: String,
      stage: String,
      failure: Option[ExecutionFailure]
  ) extends WorkflowEvent

  final case class ExecutionRecoveryAttemptStarted(executionId: String, attempt: Int, timestamp: Long)
      extends WorkflowEvent

  final case class ExecutionRecoveryBlocked(
      executionId: String,
      reasonCode: String,
      stage: String,
      failure: Option[ExecutionFailure]
  ) extends WorkflowEvent

  final case class SnapshotSplitsUpdated(executionId: String, update: SnapshotSplitUpdate, timestamp: Long)
      extends WorkflowEvent

  /** A split snapshot stopped on a split it cannot finish without help. */
  final case class SnapshotExecutionPaused(
      executionId: String,
      splitId: String,
      reasonCode: String,
      stage: String,
      failure: Option[ExecutionFailure],
      timestamp: Long
  ) extends WorkflowEvent

  final case class SnapshotSchedulingChanged(executionId: String, phase: String, grantId: String, timestamp: Long)
      extends WorkflowEvent

  final case class ExecutionCompleted(executionId: String, result: PersistedExecutionResult, timestamp: Long)
      extends WorkflowEvent

  final case class ExecutionFailed(executionId: String, result: PersistedExecutionResult, timestamp: Long)
      extends WorkflowEvent

  final case class ExecutionSkipped(executionId: String, trigger: ExecutionTrigger, timestamp: Long)
      extends WorkflowEvent
