package cn.obrotro.magic.workflow.bootstrap

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

class BootstrapStepSpec extends AnyWordSpec with Matchers {
  private val clean = BootstrapProgress(
    revision = 17,
    phase = "STREAMING",
    definition = "definition",
    executionId = "execution",
    window = Some("64"),
    planned = true,
    nextLower = Some("64"),
    index = 2,
    deltaAfter = 190,
    batchSequence = 8,
    recoveryAttempts = 2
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
          revision = 18,
          phase = "CANCELING",
          cancelRequested = true
        )
      ) shouldBe true
      // Setting cancelRequested without entering CANCELING is not the sticky cancel
      // transition, so it fails.
      BootstrapStepContinuation.matches(
        clean,
        clean.copy(revision = 18, cancelRequested = true)
      ) shouldBe false
      // A cancel step must advance revision by exactly one; going back to 16 fails even with
      // CANCELING and the cancel flag set.
      BootstrapStepContinuation.matches(
        clean,
        clean.copy(
          revision = 16,
          phase = "CANCELING",
          cancelRequested = true
        )
      ) shouldBe false
    }

    "reject a changed execution, definition, accepted page or late checkpoint" in {
      // A bare revision bump reads as a late checkpoint, and one more recovery attempt also
      // breaks the match.
      Vector(
        clean.copy(executionId = "other"),
        clean.copy(definition = "other"),
        clean.copy(appliedPage = 1),
        clean.copy(revision = 18),
        clean.copy(deltaAfter = 191),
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
