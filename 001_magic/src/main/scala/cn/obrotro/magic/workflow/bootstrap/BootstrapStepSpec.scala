package cn.obrotro.magic.workflow.bootstrap

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

class BootstrapStepSpec extends AnyWordSpec with Matchers {
  private val clean = BootstrapProgress(
    sequenceNr = 17,
    phase = "STREAMING",
    definitionHash = "definition",
    executionKey = "execution",
    currentSnapshotId = Some("64"),
    currentSnapshotBarrier = true,
    streamingResumeSnapshot = Some("64"),
    appendedFileCount = 2,
    appendedBytes = 190,
    appendedRecordCount = 8,
    recoveryAttempts = 2,
    requestedOwner = "root"
  )

  "a clean bootstrap step continuation" should {
    "accept the exact Journal state without spending another recovery attempt" in {
      BootstrapStepContinuation.matches(clean, clean) shouldBe true
      clean.recoveryAttempts shouldBe 2
    }

    "allow only the Journal's sticky cancel transition after a clean step" in {
      BootstrapStepContinuation.matches(
        clean,
        clean.copy(
          sequenceNr = 18,
          phase = "CANCELING",
          cancellationRequested = true
        )
      ) shouldBe true
      // Setting cancellationRequested without entering CANCELING is not the sticky cancel
      // transition, so it fails.
      BootstrapStepContinuation.matches(
        clean,
        clean.copy(sequenceNr = 18, cancellationRequested = true)
      ) shouldBe false
      // A cancel step must advance sequenceNr by exactly one; going back to 16 fails even with
      // CANCELING and the cancel flag set.
      BootstrapStepContinuation.matches(
        clean,
        clean.copy(
          sequenceNr = 16,
          phase = "CANCELING",
          cancellationRequested = true
        )
      ) shouldBe false
    }

    "reject a changed execution, definition, accepted page or late checkpoint" in {
      // A bare sequenceNr bump reads as a late checkpoint, and one more recovery attempt also
      // breaks the match.
      Vector(
        clean.copy(executionKey = "other"),
        clean.copy(definitionHash = "other"),
        clean.copy(acceptedPageCount = 1),
        clean.copy(sequenceNr = 18),
        clean.copy(appendedBytes = 191),
        clean.copy(recoveryAttempts = 3)
      ).foreach { next =>
        BootstrapStepContinuation.matches(clean, next) shouldBe false
      }
    }
  }

  "a bounded bootstrap step result" should {
    "keep no-work tail distinct from terminal and unknown release" in {
      // STREAMING with no work is neither terminal nor paused.
      val idle = BootstrapStepResult(clean, false, true, 250L)
      idle.phase shouldBe "STREAMING"
      idle.terminal shouldBe false
      idle.paused shouldBe false
      idle.didWork shouldBe false

      // A PAUSED phase reports terminal and paused together, yet releaseConfirmed stays false.
      val unknown = BootstrapStepResult(
        clean.copy(phase = "PAUSED"),
        false,
        false,
        0L
      )
      unknown.terminal shouldBe true
      unknown.paused shouldBe true
      unknown.releaseConfirmed shouldBe false
    }
  }
}
