-- The CDC groups mysql.cdc.apply has applied, one row per group, written in the transaction that
-- applies it. evidence is the canonical JSON of the source identity, the target table and the group.
CREATE TABLE IF NOT EXISTS pekko_sync_cdc_group_ledger (
  group_id VARCHAR(64) NOT NULL,
  evidence LONGTEXT NOT NULL,
  committed_at TIMESTAMP(6) NOT NULL DEFAULT CURRENT_TIMESTAMP(6),
  PRIMARY KEY (group_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin
