package cn.obrotro.magic.workflow.execution.registry

import cn.obrotro.magic.connectors.console.ConsoleLogSink
import cn.obrotro.magic.connectors.kafka.KafkaSourceNode
import cn.obrotro.magic.connectors.mysql.sink.{MySQLCdcApplySinkNode, MySQLSinkNode}
import cn.obrotro.magic.connectors.mysql.source.{MySQLCdcSourceNode, MySQLQuerySourceNode, MySQLSnapshotSourceNode}
import cn.obrotro.magic.workflow.spi.{NodeSink, NodeSource}

/**
 * The node types a workflow may name: source and sink adapters by `nodeType`, and the transform
 * steps, which have no adapter. Immutable; a later registration of a type replaces the earlier one.
 */
final class NodeRegistry private (
    sources: Map[String, NodeSource],
    sinks: Map[String, NodeSink],
    transforms: Set[String]
):
  def withSource(source: NodeSource): NodeRegistry =
    new NodeRegistry(sources.updated(source.nodeType, source), sinks, transforms)

  def withSink(sink: NodeSink): NodeRegistry =
    new NodeRegistry(sources, sinks.updated(sink.nodeType, sink), transforms)

  def findSource(nodeType: String): Option[NodeSource] = sources.get(nodeType)

  def findSink(nodeType: String): Option[NodeSink] = sinks.get(nodeType)

  def hasTransform(nodeType: String): Boolean = transforms.contains(nodeType)

object NodeRegistry:

  /** The built-in node types, with fresh adapter instances on every call. */
  def builtins: NodeRegistry =
    new NodeRegistry(Map.empty, Map.empty, Set("sql.transform"))
      .withSource(new MySQLQuerySourceNode)
      .withSource(new MySQLSnapshotSourceNode)
      .withSource(new MySQLCdcSourceNode())
      .withSource(new KafkaSourceNode)
      .withSink(new ConsoleLogSink)
      .withSink(new MySQLSinkNode)
      .withSink(new MySQLCdcApplySinkNode)
