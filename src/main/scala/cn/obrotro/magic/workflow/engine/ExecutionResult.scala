package cn.obrotro.magic.workflow.engine

import cn.obrotro.magic.common.CborSerializable
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * How a run ended: `status` ("completed", "failed", ...), whether the source was drained, a
 * message, the rows written when known, and the classified failure if there was one.
 */
final case class ExecutionResult(
    status: String,
    drained: Boolean,
    message: String,
    // Jackson cannot see the erased Long and would read the rows back as an Integer.
    @JsonDeserialize(contentAs = classOf[java.lang.Long]) rows: Option[Long],
    failure: Option[ExecutionFailure] = None
) extends CborSerializable:
  def success: Boolean = status == "completed"
