/*
 * Wraps a bootstrap progress with a step's work flags and a non-negative retry delay, and checks
 * whether a current progress still follows from a clean snapshot.
 */
package cn.obrotro.magic.workflow.bootstrap

final case class BootstrapStepResult(
    progress: BootstrapProgress,
    didWork: Boolean,
    releaseConfirmed: Boolean,
    nextDelayMillis: Long,
    validationComplete: Boolean = true) {
  require(nextDelayMillis >= 0)
  def phase: String    = progress.phase
  /**
   * A CANCELING phase is not terminal; only PAUSED or CANCELED ends stepping.
   */
  def terminal: Boolean = phase == "PAUSED" || phase == "CANCELED"
  def paused: Boolean   = phase == "PAUSED"
}

object BootstrapStepContinuation {
  // Accepts an unchanged progress, or one that differs only by a newly requested cancellation.
  def matches(clean: BootstrapProgress, current: BootstrapProgress): Boolean =
    // Clean revision 3 and current revision 5 match if only the cancellation flag and the
    // CANCELING phase changed; an equal revision fails.
    clean == current ||
      (!clean.cancelRequested &&
        current.cancelRequested &&
        current.phase == "CANCELING" &&
        current.revision > clean.revision &&
        current == clean.copy(
          cancelRequested = true,
          phase = "CANCELING",
          revision = current.revision))
}
