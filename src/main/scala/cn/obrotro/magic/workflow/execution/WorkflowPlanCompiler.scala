package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Node, Workflow}
import cn.obrotro.magic.workflow.spi.{CheckpointedNodeSink, CheckpointedNodeSource}

/**
 * Turns a valid workflow into its plan, chosen by the adapters `registry` holds for the source and
 * sink types; it never opens them. Only ids, roles, types, labels and configs reach the plan.
 */
final class WorkflowPlanCompiler(registry: NodeRegistry):

  def compile(workflow: Workflow): Either[PlanCompilationFailure, ExecutionPlan] =
    WorkflowValidator.validate(workflow, registry).left.map(InvalidWorkflowPlan(_)).flatMap { nodes =>
      val pipeline = ExecutionPipeline(runtime(nodes.source), nodes.transforms.map(runtime), runtime(nodes.sink))
      (registry.findSource(nodes.source.nodeType).get, registry.findSink(nodes.sink.nodeType).get) match
        case (source: CheckpointedNodeSource, sink: CheckpointedNodeSink)
            if WorkflowValidator.cdcSourceTypes(source.nodeType) =>
          Right(MySqlCdcPlan(ExecutionTask("mysql-cdc", workflow.name), pipeline, source, sink))
        case (source: CheckpointedNodeSource, sink: CheckpointedNodeSink) =>
          Right(CheckpointedLinearPlan(ExecutionTask("checkpointed-linear", workflow.name), pipeline, source, sink))
        case (source: CheckpointedNodeSource, sink) =>
          Left(CheckpointSinkRequired(source.nodeType, sink.nodeType))
        case (source, sink) =>
          Right(RowStreamPlan(ExecutionTask("row-stream", workflow.name), pipeline, source, sink))
    }

  private def runtime(node: Node): ExecutionNode =
    ExecutionNode(node.id, node.role, node.nodeType, node.label, node.config)
