/*
 * Exception whose message is its code string, with an optional wrapped cause.
 */
package cn.obrotro.magic.connectors.mysql.source.capture

final class CaptureAdmissionException(
    val code: String,
    cause: Throwable = null
) extends IllegalStateException(code, cause)
