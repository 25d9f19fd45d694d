package cn.obrotro.magic.connectors.kafka

/** Discovered boundary for a bounded replay over Kafka partitions. */
final case class KafkaBoundaryV1(
  topic: String,
  bootstrapServers: String,
  deadlineEpochMillis: Long,
  partitions: Vector[KafkaPartitionBoundary]
)
