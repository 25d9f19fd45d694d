package cn.obrotro.magic.connectors.kafka

/** Checkpoint cursor: next offset per partition and cumulative records consumed. */
final case class KafkaCursorV1(nextOffsets: Map[Int, Long], recordsConsumed: Long)
