/*
 * Internal task state: the public view, the original request, an optional grant holder, a due time
 * and optional resumable bootstrap progress.
 */
package cn.obrotro.magic.workflow.cdc

import cn.obrotro.magic.workflow.bootstrap.BootstrapProgress

private[cdc] final case class CdcTaskRecord(view: CdcTaskView, definition: CdcTaskRequest,
                                            grantId: Option[String], grantOwner: Option[String], dueAt: Long,
                                            continuation: Option[BootstrapProgress])
