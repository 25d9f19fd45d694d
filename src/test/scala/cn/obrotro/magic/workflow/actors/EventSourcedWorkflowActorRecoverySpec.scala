package cn.obrotro.magic.workflow.actors

import cn.obrotro.magic.common.CborSerializable
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.{
  ExecutionState,
  ManualRequestRecord,
  ScheduleWatermark,
  StoredExecutionSummary,
  WorkflowStatus
}

object EventSourcedWorkflowActorRecoverySpec {

  /** The snapshot layout of `WorkflowState` before split snapshots, admission and source progress. */
  final case class LegacyWorkflowState(
      workflowJson: Option[String],
      revision: Long,
      status: WorkflowStatus,
      currentExecution: Option[ExecutionState],
      recentExecutions: Vector[StoredExecutionSummary],
      lastAcceptedTriggerBySchedule: Vector[ScheduleWatermark],
      manualRequests: Vector[ManualRequestRecord]
  ) extends CborSerializable
}
