-- Durable table admission: TableSchedulingStore. Every admission transaction locks the single
-- row of pekko_table_admission_lock, which also holds the limits hash and the queue sequence.
CREATE TABLE IF NOT EXISTS pekko_table_admission_lock (
  id INT NOT NULL,
  policy_hash CHAR(64) NULL,
  queue_sequence BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

INSERT IGNORE INTO pekko_table_admission_lock (id, policy_hash, queue_sequence) VALUES (1, NULL, 0);

CREATE TABLE IF NOT EXISTS pekko_table_tasks (
  workflow_id VARCHAR(255) NOT NULL,
  revision BIGINT NOT NULL,
  workflow_json MEDIUMTEXT NOT NULL,
  source_instance VARCHAR(255) NOT NULL,
  target_instance VARCHAR(255) NOT NULL,
  parallelism INT NOT NULL,
  page_bytes INT NOT NULL,
  phase VARCHAR(32) NOT NULL,
  execution_id VARCHAR(64) NULL,
  request_key VARCHAR(255) NULL,
  queue_order BIGINT NOT NULL,
  not_before BIGINT NOT NULL,
  grant_id VARCHAR(64) NULL,
  owner_id VARCHAR(128) NULL,
  PRIMARY KEY (workflow_id),
  KEY pekko_table_ready (phase, queue_order, workflow_id),
  KEY pekko_table_owner (owner_id, phase)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;

CREATE TABLE IF NOT EXISTS pekko_table_requests (
  request_id CHAR(64) NOT NULL,
  workflow_id VARCHAR(255) NOT NULL,
  execution_id VARCHAR(64) NOT NULL,
  PRIMARY KEY (request_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin;
