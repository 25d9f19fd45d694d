package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Node, Workflow}
import spray.json.JsString

/** A valid workflow's nodes in run order. */
final case class WorkflowPipeline(source: Node, transforms: Vector[Node], sink: Node)

/** Checks a workflow against the node types of a registry without opening any adapter. */
object WorkflowValidator:

  /** Source types that read MySQL change events; their rows go to the target unchanged. */
  private[execution] val cdcSourceTypes = Set("mysql.cdc", "mysql.cdc.log")

  /**
   * Every rule a workflow breaks, or its pipeline: exactly one source, then transforms, then one
   * sink, joined by one edge each (`branch_not_supported` when a node has two edges on one side,
   * `pipeline_not_linear` for any other shape); every node type known to the registry for its
   * role (`unknown_node_type`); no transform after a CDC source (`mysql_cdc_transform_not_supported`);
   * a split snapshot source (`splitRows`) only under `"snapshotConsistency": "quiescent"`
   * (`snapshot_consistency_required`).
   */
  def validate(
      workflow: Workflow,
      registry: NodeRegistry = NodeRegistry.builtins
  ): Either[Vector[WorkflowValidationError], WorkflowPipeline] =
    val nodes = workflow.nodes
    val sources = nodes.filter(_.role == "source")
    val chain = linearChain(workflow)
    val errors = Vector(
      Option.when(Seq(workflow.edges.groupBy(_.source), workflow.edges.groupBy(_.target)).exists(_.exists(_._2.size > 1)))(
        "branch_not_supported"),
      Option.when(chain.isEmpty)("pipeline_not_linear"),
      Option.when(nodes.exists(node => !known(registry, node)))("unknown_node_type"),
      Option.when(sources.exists(s => cdcSourceTypes(s.nodeType)) && nodes.exists(_.role == "transform"))(
        "mysql_cdc_transform_not_supported"),
      Option.when(sources.exists(s =>
        s.config.fields.contains("splitRows") && !s.config.fields.get("snapshotConsistency").contains(JsString("quiescent"))))(
        "snapshot_consistency_required")
    ).flatten.map(WorkflowValidationError(_))
    chain match
      case Some(nodes) if errors.isEmpty => Right(WorkflowPipeline(nodes.head, nodes.slice(1, nodes.size - 1), nodes.last))
      case _                             => Left(errors)

  private def known(registry: NodeRegistry, node: Node): Boolean = node.role match
    case "source"    => registry.findSource(node.nodeType).isDefined
    case "sink"      => registry.findSink(node.nodeType).isDefined
    case "transform" => registry.hasTransform(node.nodeType)
    case _           => true

  /** The nodes from the source along the edges, when they form one source → transforms → sink chain. */
  private def linearChain(workflow: Workflow): Option[Vector[Node]] =
    val nodes = workflow.nodes
    val byId = nodes.map(node => node.id -> node).toMap
    val next = workflow.edges.map(edge => edge.source -> edge.target).toMap
    val chain = Iterator
      .iterate(nodes.find(_.role == "source"))(_.flatMap(node => next.get(node.id)).flatMap(byId.get))
      .takeWhile(_.isDefined)
      .take(nodes.size + 1)
      .flatten
      .toVector
    Option.when(
      nodes.size >= 2 && byId.size == nodes.size && workflow.edges.size == nodes.size - 1 &&
        chain.size == nodes.size && chain.distinct.size == nodes.size &&
        chain.last.role == "sink" && chain.slice(1, chain.size - 1).forall(_.role == "transform")
    )(chain)
