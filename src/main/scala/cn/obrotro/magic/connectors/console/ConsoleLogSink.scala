package cn.obrotro.magic.connectors.console

import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.spi.NodeSink
import org.apache.pekko.Done
import org.apache.pekko.stream.scaladsl.Sink

import scala.concurrent.{ExecutionContext, Future}

/** `console.log`: a plain row sink that writes each row it receives to the run's log. */
final class ConsoleLogSink extends NodeSink:
  override val nodeType: String = ConsoleLogSink.NodeType

  override def createSink(node: Node, log: String => Unit)(implicit ec: ExecutionContext): Sink[String, Future[Done]] =
    Sink.foreach(log)

object ConsoleLogSink:
  val NodeType = "console.log"
