/*
 * Immutable case class pairing a task view with a boolean created flag.
 */
package cn.obrotro.magic.workflow.cdc

final case class CdcTaskAcceptance(
    task: CdcTaskView,
    created: Boolean
)
