package cn.obrotro.magic.connectors.mysql.source.capture

/**
 * One attempt's admission state. phase is STARTING, ADMISSION_READY, PAUSED_UNPROVEN or STOPPING;
 * lifecycle is the engine's snapshot lifecycle; the ACKs are capture log sequences: the newest at
 * start (floor), the newest now (durable) and the one whose offset D now holds (confirmed).
 */
final case class CaptureStartupEvidence(
    runtimeAttemptId: String,
    phase: String,
    reasonCode: Option[String],
    loadedCheckpoint: String,
    lifecycle: String,
    checkpoint: String,
    ackFloor: Long,
    durableAck: Long,
    confirmedAck: Long)
