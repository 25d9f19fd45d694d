package cn.obrotro.magic.workflow.engine

import cn.obrotro.magic.common.CborSerializable

/**
 * How a run ended: `status` ("completed", "failed", ...), whether the source was drained, a
 * message, the rows written when known, and the classified failure if there was one.
 */
final case class ExecutionResult(
    status: String,
    drained: Boolean,
    message: String,
    rows: Option[Long],
    failure: Option[ExecutionFailure] = None
) extends CborSerializable:
  def success: Boolean = status == "completed"
