package cn.obrotro.magic.connectors.mysql.sink

import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, SourceBatch}
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}
import cn.obrotro.magic.workflow.snapshot.SnapshotSplitState

/** `pekko_sync_batch_ledger`: the batches a sink has committed, read and written in the batch's transaction. */
private[sink] object BatchLedger:

  /**
   * Records `rows` of `batch` unless its id is there already. Whether it was: false when not, true
   * when with the same rows, and a protocol conflict when with other rows. The insert comes first
   * (a locking read of an absent id would lock the gap around it, and two transactions recording
   * beside each other would deadlock); the row stays locked until the transaction ends.
   */
  def committed(
      scope: JdbcStatementScope,
      workflowId: String,
      executionId: String,
      batch: SourceBatch,
      rows: Vector[String],
      stage: String
  ): Boolean =
    val rowsDigest = digest(rows)
    val insert = scope.prepare(
      "INSERT IGNORE INTO pekko_sync_batch_ledger (batch_id,workflow_id,execution_id,source_node_id,partition_id," +
        "batch_sequence,row_count,rows_digest) VALUES (?,?,?,?,?,?,?,?)")
    insert.setString(1, batch.batchId)
    insert.setString(2, workflowId)
    insert.setString(3, executionId)
    insert.setString(4, batch.sourceNodeId)
    insert.setString(5, batch.partitionId)
    insert.setLong(6, batch.batchSequence)
    insert.setInt(7, rows.size)
    insert.setString(8, rowsDigest)
    if insert.executeUpdate() != 0 then false
    else
      val recordedDigest = recorded(scope, "SELECT rows_digest FROM pekko_sync_batch_ledger WHERE batch_id=?", batch.batchId)
      if recordedDigest.exists(_ != rowsDigest) then
        throw conflict(batch, stage, s"batch ${batch.batchId} conflicts with the batch committed under its id")
      recordedDigest.nonEmpty

  /** The value `select` reads for `key`, under a shared lock. */
  def recorded(scope: JdbcStatementScope, select: String, key: String): Option[String] =
    val statement = scope.prepare(select + " LOCK IN SHARE MODE")
    statement.setString(1, key)
    val rs = statement.executeQuery()
    try Option.when(rs.next())(rs.getString(1)) finally rs.close()

  def digest(rows: Vector[String]): String = SnapshotSplitState.rowsDigest(rows)

  /** The same for a first commit and a replay, so a replayed checkpoint counts nothing twice. */
  def checkpoint(batch: SourceBatch, rows: Vector[String]): BatchCheckpoint =
    BatchCheckpoint(batch.sourceNodeId, batch.partitionId, batch.batchSequence, batch.batchId, batch.cursor,
      batch.rows.size, rows.size)

  def conflict(batch: SourceBatch, stage: String, message: String): CdcExecutionException =
    CdcExecutionException(ExecutionFailure(ExecutionFailure.ProtocolConflict, stage, Some(batch.batchId)),
      IllegalStateException(message))
