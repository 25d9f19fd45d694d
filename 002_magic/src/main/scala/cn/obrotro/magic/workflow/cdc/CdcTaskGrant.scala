/*
 * Pairs a task record with the grant id, owner and pool under which it was granted.
 */
package cn.obrotro.magic.workflow.cdc

private[cdc] final case class CdcTaskGrant(id: String, owner: String, pool: String, task: CdcTaskRecord)
