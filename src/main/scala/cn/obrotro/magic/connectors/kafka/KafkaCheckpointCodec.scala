package cn.obrotro.magic.connectors.kafka

/** Checkpoint encoding of Kafka sources. */
object KafkaCheckpointCodec:
  /** The `SourceCursor.kind` of a Kafka source's checkpoints. */
  val CursorKind = "kafka.offsets.v1"
