package cn.obrotro.magic.connectors.mysql.sink

import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, SourceBatch}
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}
import cn.obrotro.magic.workflow.snapshot.SnapshotSplitState

/** `pekko_sync_batch_ledger`: the batches a sink has committed, read and written in the batch's transaction. */
private[sink] object BatchLedger:

  /**
   * Whether `rows` of `batch` were committed before: None when not, true when with the same rows,
   * and a protocol conflict when with other rows. Locks the batch's ledger row, or the gap where it
   * would go, until the transaction ends.
   */
  def committed(scope: JdbcStatementScope, batch: SourceBatch, rows: Vector[String], stage: String): Boolean =
    val select = scope.prepare("SELECT rows_digest FROM pekko_sync_batch_ledger WHERE batch_id=? FOR UPDATE")
    select.setString(1, batch.batchId)
    val rs = select.executeQuery()
    try
      if !rs.next() then false
      else if rs.getString(1) == digest(rows) then true
      else throw conflict(batch, stage, s"batch ${batch.batchId} conflicts with the batch committed under its id")
    finally rs.close()

  def record(scope: JdbcStatementScope, workflowId: String, executionId: String, batch: SourceBatch, rows: Vector[String]): Unit =
    val insert = scope.prepare(
      "INSERT INTO pekko_sync_batch_ledger (batch_id,workflow_id,execution_id,source_node_id,partition_id," +
        "batch_sequence,row_count,rows_digest) VALUES (?,?,?,?,?,?,?,?)")
    insert.setString(1, batch.batchId)
    insert.setString(2, workflowId)
    insert.setString(3, executionId)
    insert.setString(4, batch.sourceNodeId)
    insert.setString(5, batch.partitionId)
    insert.setLong(6, batch.batchSequence)
    insert.setInt(7, rows.size)
    insert.setString(8, digest(rows))
    insert.executeUpdate()

  def digest(rows: Vector[String]): String = SnapshotSplitState.rowsDigest(rows)

  /** The same for a first commit and a replay, so a replayed checkpoint counts nothing twice. */
  def checkpoint(batch: SourceBatch, rows: Vector[String]): BatchCheckpoint =
    BatchCheckpoint(batch.sourceNodeId, batch.partitionId, batch.batchSequence, batch.batchId, batch.cursor,
      batch.rows.size, rows.size)

  def conflict(batch: SourceBatch, stage: String, message: String): CdcExecutionException =
    CdcExecutionException(ExecutionFailure(ExecutionFailure.ProtocolConflict, stage, Some(batch.batchId)),
      IllegalStateException(message))
