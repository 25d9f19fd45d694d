-- What mysql.write commits with each snapshot page besides its ledger row: the key range the page
-- covers (cursor_value, the last key, up to upper_bound) and the digest of its rows.
CREATE TABLE IF NOT EXISTS pekko_snapshot_batch_evidence (
  batch_id CHAR(64) NOT NULL,
  partition_id VARCHAR(255) NOT NULL,
  cursor_value TEXT NOT NULL,
  upper_bound TEXT NOT NULL,
  rows_digest CHAR(64) NOT NULL,
  PRIMARY KEY (batch_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin
