/*
 * Immutable value types for table scheduling: a per-table resource demand, global limits, a
 * validated definition, a queued record around it, a grant pairing a record with an id, and a
 * summary view. Constructors check bounds with require, which throws IllegalArgumentException on
 * invalid values.
 */
package cn.obrotro.magic.workflow.scheduling

import cn.obrotro.magic.common.CborSerializable

import java.nio.charset.StandardCharsets

final case class TableResourceDemand(
    sourceInstance: String,
    targetInstance: String,
    parallelism: Int,
    pageBytes: Int
) extends CborSerializable {
  require(
    sourceInstance.nonEmpty && targetInstance.nonEmpty &&
      sourceInstance.length <= 255 && targetInstance.length <= 255)
  require(
    parallelism > 0 && parallelism <= 8 &&
      pageBytes > 0 && pageBytes <= 16 * 1024 * 1024)

  /**
   * Three pages per parallel unit, e.g. parallelism 8 with 16 MiB pages gives 8 × 48 MiB =
   * 402653184; multiplyExact would throw on overflow.
   */
  def pageReservation: Long =
    Math.multiplyExact(parallelism.toLong, Math.multiplyExact(pageBytes.toLong, 3L))

  /**
   * Both sides take parallelism connections, and groupMapReduce merges a shared instance, e.g.
   * source and target "a" at parallelism 4 give Map("a" -> 8).
   */
  def connections: Map[String, Int] =
    Vector(sourceInstance -> parallelism, targetInstance -> parallelism)
      .groupMapReduce(_._1)(_._2)(_ + _)
}

final case class SchedulingLimits(
    maxTables: Int,
    maxTablesPerNode: Int,
    maxConnectionsPerInstance: Int,
    maxStarts: Int,
    maxPageReservation: Long,
    candidatePage: Int
) {
  require(
    maxTables > 0 && maxTablesPerNode > 0 && maxConnectionsPerInstance > 0 && maxStarts > 0 &&
      maxPageReservation > 0L)
  require(candidatePage > 0 && candidatePage <= 1000)
}

final case class ScheduledTableDefinition(
    workflowId: String,
    revision: Long,
    workflowJson: String,
    demand: TableResourceDemand
) extends CborSerializable {
  // The 64 KiB cap counts UTF-8 bytes, not characters.
  require(
    workflowId.nonEmpty && workflowId.length <= 255 &&
      revision > 0L && workflowJson.getBytes(StandardCharsets.UTF_8).length <= 64 * 1024)
}

final case class ScheduledTable(
    definition: ScheduledTableDefinition,
    state: String,
    executionId: Option[String],
    requestKey: Option[String],
    queueOrder: Long,
    notBefore: Long,
    grantId: Option[String],
    owner: Option[String]
) extends CborSerializable {
  def workflowId: String = definition.workflowId
}

final case class TableGrant(task: ScheduledTable, id: String) extends CborSerializable

final case class ScheduledTableSummary(
    workflowId: String,
    revision: Long,
    state: String,
    executionId: Option[String],
    queueOrder: Long,
    demand: TableResourceDemand
) extends CborSerializable
