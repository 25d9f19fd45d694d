-- The batches a checkpointed MySQL sink (mysql.write, mysql.cdc.apply) has committed, one row per
-- batch, written in the batch's own transaction. A batch id seen again with the same rows digest
-- is a replay, with another digest a conflict.
CREATE TABLE IF NOT EXISTS pekko_sync_batch_ledger (
  batch_id CHAR(64) NOT NULL,
  workflow_id VARCHAR(255) NOT NULL,
  execution_id VARCHAR(255) NOT NULL,
  source_node_id VARCHAR(255) NOT NULL,
  partition_id VARCHAR(255) NOT NULL,
  batch_sequence BIGINT NOT NULL,
  row_count INT NOT NULL,
  rows_digest CHAR(64) NOT NULL,
  committed_at TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  PRIMARY KEY (batch_id),
  KEY pekko_sync_batch_ledger_position (workflow_id, partition_id, batch_sequence)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin
