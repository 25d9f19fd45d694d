/*
 * One page of task views, plus an optional cursor to pass as the after argument of the next
 * listAfter call.
 */
package cn.obrotro.magic.workflow.cdc

final case class CdcTaskPage(items: Vector[CdcTaskView], nextAfter: Option[String])
