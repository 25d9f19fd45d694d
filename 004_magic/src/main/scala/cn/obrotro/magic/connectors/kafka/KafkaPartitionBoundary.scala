package cn.obrotro.magic.connectors.kafka

/** Per-partition offset window: startOffset to endOffset. */
final case class KafkaPartitionBoundary(
  partition: Int,
  startOffset: Long,
  endOffset: Long
)
