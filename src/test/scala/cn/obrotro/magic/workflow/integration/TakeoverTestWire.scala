package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.workflow.scheduling.{ScheduledTable, ScheduledTableDefinition, TableGrant, TableResourceDemand}
import spray.json.*
import spray.json.DefaultJsonProtocol.*

/** JSON form of a TableGrant, so a test can hand a stale grant to a worker process as one line. */
object TakeoverTestWire {
  private implicit val demandFormat: RootJsonFormat[TableResourceDemand]          = jsonFormat4(TableResourceDemand.apply)
  private implicit val definitionFormat: RootJsonFormat[ScheduledTableDefinition] = jsonFormat4(ScheduledTableDefinition.apply)
  private implicit val taskFormat: RootJsonFormat[ScheduledTable]                 = jsonFormat8(ScheduledTable.apply)
  implicit val grantFormat: RootJsonFormat[TableGrant]                            = jsonFormat2(TableGrant.apply)
}
