/*
 * Platform-wide status: whether it is enabled, owner state, an optional reason, and active versus
 * maximum step counts.
 */
package cn.obrotro.magic.workflow.cdc

final case class CdcPlatformStatus(enabled: Boolean, ownerState: String, reason: Option[String], activeSteps: Int,
                                   maxActiveSteps: Int)
