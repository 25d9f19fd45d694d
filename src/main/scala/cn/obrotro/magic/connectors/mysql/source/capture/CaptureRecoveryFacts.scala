package cn.obrotro.magic.connectors.mysql.source.capture

/**
 * What a capture start finds before any engine exists. SharedMySQLCapture.recoveryFacts says how
 * each fact is read.
 */
final case class CaptureRecoveryFacts(
    controlTableExists: Boolean,
    historyExists: Boolean,
    binlogLifecycleExists: Boolean,
    hasAnyState: Boolean,
    stateComplete: Boolean,
    legacyMarker: Boolean,
    checkpoint: CaptureCheckpoint,
    checkpointCoveredByHistory: Boolean)
