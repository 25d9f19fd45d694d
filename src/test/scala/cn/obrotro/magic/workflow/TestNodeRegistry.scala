package cn.obrotro.magic.workflow

import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.spi.{NodeSink, NodeSource}

/** Adapters a spec registers for a while; `snapshot()` gives the builtins with them in place. */
class TestNodeRegistry:
  private var sources = Map.empty[String, NodeSource]
  private var sinks = Map.empty[String, NodeSink]

  def registerSource(source: NodeSource): Unit = synchronized(sources += source.nodeType -> source)

  def registerSink(sink: NodeSink): Unit = synchronized(sinks += sink.nodeType -> sink)

  /** Removes the type only while `source` itself is what is registered for it. */
  def unregisterSource(nodeType: String, source: NodeSource): Unit =
    synchronized(if sources.get(nodeType).exists(_ eq source) then sources -= nodeType)

  def unregisterSink(nodeType: String, sink: NodeSink): Unit =
    synchronized(if sinks.get(nodeType).exists(_ eq sink) then sinks -= nodeType)

  /** The registry as it stands now; later registrations do not reach it. */
  def snapshot(): NodeRegistry = synchronized {
    val withSources = sources.values.foldLeft(NodeRegistry.builtins)(_.withSource(_))
    sinks.values.foldLeft(withSources)(_.withSink(_))
  }
