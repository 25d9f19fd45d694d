/*
 * Immutable snapshot of one capture: its database, readiness and runtime health, plus an optional
 * reason.
 */
package cn.obrotro.magic.workflow.cdc

final case class CdcCaptureView(captureId: String, database: String, readiness: String, runtimeHealth: String,
                                reason: Option[String])
