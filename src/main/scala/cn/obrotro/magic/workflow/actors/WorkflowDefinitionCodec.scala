package cn.obrotro.magic.workflow.actors

import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.WorkflowState
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Node, Workflow, workflowFormat}
import spray.json._

import scala.util.Try

/** The JSON form in which `WorkflowDefined` stores a workflow definition. */
object WorkflowDefinitionCodec {

  def encode(workflow: Workflow): String = workflow.toJson.compactPrint

  def decode(workflowJson: String): Workflow = workflowJson.parseJson.convertTo[Workflow]

  /** The source node of the stored definition. Runs inside the event fold, so it never throws. */
  def workflowSourceNode(state: WorkflowState): Option[Node] =
    state.workflowJson.flatMap(json => Try(decode(json)).toOption).flatMap(_.nodes.find(_.role == "source"))
}
