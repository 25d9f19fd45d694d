package cn.obrotro.magic.workflow.model

import spray.json.{JsObject, RootJsonFormat}

/** The workflow definition a user submits: nodes joined by edges, with their JSON form. */
object WorkflowDSL:
  import spray.json.DefaultJsonProtocol.*

  /** Where a node is drawn; never reaches the runtime plan. */
  final case class Position(x: Double, y: Double)

  /**
   * One step of a workflow. `role` is "source", "transform" or "sink"; `nodeType` names the
   * connector that runs it (e.g. "mysql.cdc"); `style` is presentation only.
   */
  final case class Node(
      id: String,
      role: String,
      nodeType: String,
      label: String,
      position: Position,
      config: JsObject,
      style: Option[JsObject] = None
  )

  /** Connects `source` to `target` by node id; `hidden` and `config` are presentation only. */
  final case class Edge(
      id: String,
      source: String,
      target: String,
      hidden: Option[Boolean] = None,
      config: Option[JsObject] = None
  )

  final case class ExecutionRecord(
      executionId: String,
      startedAt: String,
      finishedAt: Option[String],
      status: String,
      error: Option[String] = None
  )

  final case class WorkflowMetadata(
      createdAt: String,
      updatedAt: String,
      schedule: Option[String] = None,
      history: Option[List[ExecutionRecord]] = None
  )

  /** `checksum` lets a client mark a definition as changed when nothing else differs. */
  final case class Workflow(
      id: String,
      name: String,
      description: String,
      version: String,
      author: String,
      tags: List[String],
      nodes: List[Node],
      edges: List[Edge],
      metadata: WorkflowMetadata,
      checksum: String = ""
  )

  private implicit val positionFormat: RootJsonFormat[Position] = jsonFormat2(Position.apply)
  private implicit val nodeFormat: RootJsonFormat[Node] = jsonFormat7(Node.apply)
  private implicit val edgeFormat: RootJsonFormat[Edge] = jsonFormat5(Edge.apply)
  private implicit val recordFormat: RootJsonFormat[ExecutionRecord] = jsonFormat5(ExecutionRecord.apply)
  private implicit val metadataFormat: RootJsonFormat[WorkflowMetadata] = jsonFormat4(WorkflowMetadata.apply)
  implicit val workflowFormat: RootJsonFormat[Workflow] = jsonFormat10(Workflow.apply)
