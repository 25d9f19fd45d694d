/*
 * Holds a linear node chain with one source, any number of transforms and one sink.
 */
package cn.obrotro.magic.workflow.execution

final case class ExecutionPipeline(source: ExecutionNode, transforms: Vector[ExecutionNode], sink: ExecutionNode) {

  /**
   * Source comes first and sink last, so two transforms give four nodes.
   */
  def nodes: Vector[ExecutionNode] =
    (source +: transforms) :+ sink
}
