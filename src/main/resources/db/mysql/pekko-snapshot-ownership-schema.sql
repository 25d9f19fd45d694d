-- Managed snapshot ownership: SnapshotOwnershipStore. Loaded after pekko-table-scheduling-schema.sql.
CREATE TABLE IF NOT EXISTS pekko_snapshot_owners (
  owner_id VARCHAR(128) NOT NULL,
  deployment_id VARCHAR(255) NOT NULL,
  process_id BIGINT NOT NULL,
  start_identity VARCHAR(255) NOT NULL,
  phase VARCHAR(32) NOT NULL,
  manifest_version BIGINT NOT NULL DEFAULT 0,
  sealed_version BIGINT NULL,
  operation_id VARCHAR(64) NULL,
  isolation_proof MEDIUMTEXT NULL,
  cluster_address VARCHAR(255) NULL,
  updated_at BIGINT NOT NULL,
  PRIMARY KEY (owner_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS pekko_snapshot_owner_instances (
  owner_id VARCHAR(128) NOT NULL,
  instance_id VARCHAR(128) NOT NULL,
  server_uuid VARCHAR(128) NOT NULL,
  server_started BIGINT NOT NULL,
  database_users TEXT NOT NULL,
  empty_rounds INT NOT NULL DEFAULT 0,
  complete BOOLEAN NOT NULL DEFAULT FALSE,
  empty_since BIGINT NULL,
  observation LONGTEXT NULL,
  PRIMARY KEY (owner_id, instance_id),
  KEY pekko_snapshot_instance (instance_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

-- Positional INSERTs fix the column order of the next four tables.
CREATE TABLE IF NOT EXISTS pekko_snapshot_owner_sessions (
  owner_id VARCHAR(128) NOT NULL,
  instance_id VARCHAR(128) NOT NULL,
  connection_id BIGINT NOT NULL,
  role_name VARCHAR(32) NOT NULL,
  registered_at BIGINT NOT NULL,
  PRIMARY KEY (owner_id, instance_id, connection_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS pekko_snapshot_ownership_audit (
  id CHAR(36) NOT NULL,
  owner_id VARCHAR(128) NOT NULL,
  workflow_id VARCHAR(255) NULL,
  event_type VARCHAR(64) NOT NULL,
  details LONGTEXT NOT NULL,
  recorded_at BIGINT NOT NULL,
  event_sequence BIGINT NOT NULL,
  PRIMARY KEY (id),
  KEY pekko_snapshot_audit_sequence (event_sequence)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS pekko_snapshot_schedule_triggers (
  workflow_id VARCHAR(255) NOT NULL,
  schedule_id VARCHAR(255) NOT NULL,
  scheduled_at BIGINT NOT NULL,
  trigger_id VARCHAR(255) NOT NULL,
  execution_id VARCHAR(64) NOT NULL,
  disposition VARCHAR(16) NOT NULL,
  recorded_at BIGINT NOT NULL,
  PRIMARY KEY (workflow_id, trigger_id),
  KEY pekko_snapshot_trigger_schedule (workflow_id, schedule_id, scheduled_at),
  KEY pekko_snapshot_trigger_execution (execution_id, disposition)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS pekko_snapshot_writer_permissions (
  workflow_id VARCHAR(255) NOT NULL,
  owner_id VARCHAR(128) NOT NULL,
  generation BIGINT NOT NULL,
  permit_id VARCHAR(64) NOT NULL,
  grant_id VARCHAR(64) NOT NULL,
  execution_id VARCHAR(64) NOT NULL,
  revision BIGINT NOT NULL,
  definition_hash CHAR(64) NOT NULL,
  phase VARCHAR(32) NOT NULL,
  previous_owner VARCHAR(128) NULL,
  PRIMARY KEY (workflow_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
