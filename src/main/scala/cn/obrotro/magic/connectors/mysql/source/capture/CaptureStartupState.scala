/*
 * Tracks one capture attempt's admission as a single immutable evidence record that is replaced
 * under the object's lock. starting records the loaded checkpoint and the ACK floor, and observed
 * feeds later engine readings through CaptureStartupGuard.ready. pause and stop end the attempt,
 * and starting, observed and pause change nothing once the phase has left STARTING and
 * ADMISSION_READY.
 */
package cn.obrotro.magic.connectors.mysql.source.capture

/** Thread-safe admission state of one attempt; STOPPING and PAUSED_UNPROVEN are final, ADMISSION_READY stays. */
final class CaptureStartupState(attempt: String):
  private var current = CaptureStartupEvidence(
    attempt, "STARTING", Some("CAPTURE_STARTING"), "MISSING", "UNKNOWN", "MISSING", 0L, 0L, 0L)

  def evidence: CaptureStartupEvidence = synchronized(current)

  private def open: Boolean = current.phase == "STARTING" || current.phase == "ADMISSION_READY"

  def starting(loadedCheckpoint: String, ackFloor: Long): Unit = synchronized {
    if open then current = current.copy(loadedCheckpoint = loadedCheckpoint, ackFloor = ackFloor)
  }

  def observed(lifecycle: String, checkpoint: CaptureCheckpoint, durableAck: Long, confirmedAck: Long): Unit =
    synchronized {
      if open then
        // Once ADMISSION_READY is reached, later readings keep it even when they would fail the
        // guard.
        val ready = current.phase == "ADMISSION_READY" || CaptureStartupGuard.ready(
          lifecycle, current.loadedCheckpoint, checkpoint, current.ackFloor, durableAck, confirmedAck)
        current = current.copy(
          phase = if ready then "ADMISSION_READY" else "STARTING",
          reasonCode = if ready then None else Some("CAPTURE_STARTING"),
          lifecycle = lifecycle, checkpoint = checkpoint.status,
          durableAck = durableAck, confirmedAck = confirmedAck)
    }

  def pause(code: String): Unit = synchronized {
    if open then current = current.copy(phase = "PAUSED_UNPROVEN", reasonCode = Some(code))
  }

  def stop(): Unit = synchronized {
    // stop also ends a paused attempt and keeps that attempt's reason code.
    if current.phase != "STOPPING" then current = current.copy(phase = "STOPPING")
  }
