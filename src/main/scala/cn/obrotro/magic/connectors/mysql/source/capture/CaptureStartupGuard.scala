package cn.obrotro.magic.connectors.mysql.source.capture

/** Decides whether a capture may start an engine, and when a started one admits commands. */
object CaptureStartupGuard:
  /** None admits the start; otherwise the code the start is refused with. */
  def classify(facts: CaptureRecoveryFacts): Option[String] =
    import facts.*
    if !controlTableExists && !hasAnyState && checkpoint.status == "MISSING" then None
    else if !stateComplete then Some("CONTROL_TABLE_MISSING")
    else if !historyExists then Some("UNBOUND_MARKER_UNPROVEN")
    else checkpoint.status match
      case "MISSING" => Some("CHECKPOINT_MISSING")
      case "INVALID" => Some("CHECKPOINT_INVALID")
      // A restart from INITIAL snapshots anew from the current position, which is safe only while
      // no subscription boundary was committed.
      case "INITIAL" => Option.when(binlogLifecycleExists)("INITIAL_WITH_COMMITMENT")
      case _ =>
        if !legacyMarker then Some("SCHEMA_HISTORY_MISSING")
        else if !checkpointCoveredByHistory then Some("CHECKPOINT_UNCOVERED")
        else None

  /**
   * Ready once this attempt's snapshot lifecycle is over, D is a streaming position, and D holds
   * the newest ACK, which was written after the attempt began.
   */
  def ready(lifecycle: String, loadedCheckpoint: String, checkpoint: CaptureCheckpoint,
            ackFloor: Long, durableAck: Long, confirmedAck: Long): Boolean =
    (lifecycle == "COMPLETED" || lifecycle == "SKIPPED" && loadedCheckpoint == "COMPLETE") &&
      checkpoint.status == "COMPLETE" && durableAck > ackFloor && durableAck == confirmedAck
