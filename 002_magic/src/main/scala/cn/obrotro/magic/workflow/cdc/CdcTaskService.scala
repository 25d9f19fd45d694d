/*
 * Asynchronous operations for platform status, capture listing, task submission, lookup,
 * cursor-paged listing and cancellation.
 */
package cn.obrotro.magic.workflow.cdc

import scala.concurrent.Future

trait CdcTaskService {
  def status: CdcPlatformStatus
  def captures(): Future[Vector[CdcCaptureView]]
  def submit(request: CdcTaskRequest): Future[CdcTaskAcceptance]
  def get(taskId: String): Future[Option[CdcTaskView]]
  def listAfter(after: Option[String], limit: Int): Future[CdcTaskPage]
  def cancel(taskId: String): Future[CdcTaskView]
}
