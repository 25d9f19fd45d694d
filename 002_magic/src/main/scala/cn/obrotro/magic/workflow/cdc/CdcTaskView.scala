/*
 * Task state exposed to clients, combining the request fields with desired state, phase,
 * revisions, health and release status.
 */
package cn.obrotro.magic.workflow.cdc

/**
 * Phase, readiness and health are plain strings, so this type enforces no set of allowed values.
 */
final case class CdcTaskView(taskId: String, requestId: String, captureId: String, table: String, generation: String,
                             targetTable: String, definitionFingerprint: String, desiredState: String,
                             controlRevision: Long, phase: String, journalRevision: Long, executionId: Option[String],
                             captureReadiness: String, initializationEvidence: Option[String], runtimeHealth: String,
                             releaseStatus: String, failureCode: Option[String], observedAt: Long,
                             lastVerifiedAt: Option[Long], cancelAllowed: Boolean)
