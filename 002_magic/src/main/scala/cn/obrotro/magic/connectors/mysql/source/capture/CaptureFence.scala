/*
 * Immutable record of one capture fence whose point and sequence may be absent; obsolete defaults
 * to false.
 */
package cn.obrotro.magic.connectors.mysql.source.capture

final case class CaptureFence(
    id: String,
    subscriptionId: String,
    action: String,
    context: String,
    point: Option[CapturePoint],
    sequence: Option[Long],
    covered: Boolean,
    obsolete: Boolean = false
)
