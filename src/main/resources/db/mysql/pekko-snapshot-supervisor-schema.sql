-- Host-local worker supervision: SnapshotSupervisorStore. Loaded after
-- pekko-snapshot-ownership-schema.sql.
CREATE TABLE IF NOT EXISTS pekko_snapshot_host_control (
  deployment_id VARCHAR(255) NOT NULL,
  host_id VARCHAR(128) NOT NULL,
  guardian_boot VARCHAR(128) NOT NULL,
  public_key VARCHAR(1024) NOT NULL,
  max_workers INT NOT NULL,
  controller_boot VARCHAR(128) NULL,
  controller_epoch BIGINT NOT NULL DEFAULT 0,
  guardian_pid BIGINT NULL,
  guardian_start VARCHAR(255) NULL,
  guardian_capability VARCHAR(64) NULL,
  pause_reason VARCHAR(255) NULL,
  PRIMARY KEY (deployment_id, host_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS pekko_snapshot_worker_launches (
  boot_id VARCHAR(128) NOT NULL,
  deployment_id VARCHAR(255) NOT NULL,
  host_id VARCHAR(128) NOT NULL,
  guardian_boot VARCHAR(128) NOT NULL,
  profile_hash VARCHAR(64) NOT NULL,
  phase VARCHAR(32) NOT NULL,
  process_id BIGINT NULL,
  start_identity VARCHAR(255) NULL,
  operation_id VARCHAR(64) NULL,
  signed_proof MEDIUMTEXT NULL,
  PRIMARY KEY (boot_id),
  KEY pekko_snapshot_launch_host (deployment_id, host_id, guardian_boot, phase)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
