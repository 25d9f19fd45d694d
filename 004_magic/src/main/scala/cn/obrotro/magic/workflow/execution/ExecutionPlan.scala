/*
 * Compiled plans pair a task and pipeline with source and sink connectors, and only the
 * checkpointed variants, which require checkpoint-capable connectors, report themselves resumable.
 */
package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.workflow.spi.{CheckpointedNodeSink, CheckpointedNodeSource, NodeSink, NodeSource}

/**
 * Sealed, so a match over plans covers exactly the three case classes below.
 */
sealed trait ExecutionPlan {

  def task: ExecutionTask

  def pipeline: ExecutionPipeline

  def resumable: Boolean
}

sealed trait CheckpointedExecutionPlan extends ExecutionPlan {

  def source: CheckpointedNodeSource

  def sink: CheckpointedNodeSink

  /**
   * Fixed true and final, so MySqlCdcPlan and CheckpointedLinearPlan cannot opt out.
   */
  final override val resumable: Boolean = true
}

final case class RowStreamPlan(
  task: ExecutionTask,
  pipeline: ExecutionPipeline,
  source: NodeSource,
  sink: NodeSink
) extends ExecutionPlan {

  /**
   * Uses plain connectors, so this plan never reports itself resumable.
   */
  override val resumable: Boolean = false
}

final case class MySqlCdcPlan(
  task: ExecutionTask,
  pipeline: ExecutionPipeline,
  source: CheckpointedNodeSource,
  sink: CheckpointedNodeSink
) extends CheckpointedExecutionPlan

final case class CheckpointedLinearPlan(
  task: ExecutionTask,
  pipeline: ExecutionPipeline,
  source: CheckpointedNodeSource,
  sink: CheckpointedNodeSink
) extends CheckpointedExecutionPlan
