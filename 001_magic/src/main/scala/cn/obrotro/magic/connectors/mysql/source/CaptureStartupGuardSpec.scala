/*
 * Tests how MySQL capture startup decides whether a stored recovery state may resume, how stored
 * checkpoints are decoded, and when a startup attempt counts as ready. Each recovery case starts
 * from the all-false `facts` baseline and turns fields on with `copy`. `classify` returns None to
 * allow startup, or Some(reason code) to refuse it. Checkpoints are built by decoding one offset
 * entry stored under `checkpointKey`. The last test drives a `CaptureStartupState` through
 * `starting`, `stop` and `observed`, in that order.
 */
package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.connectors.mysql.source.capture.{
  CaptureCheckpoint,
  CaptureRecoveryFacts,
  CaptureStartupGuard,
  CaptureStartupState
}
import cn.obrotro.magic.testkit.STSpec
import org.scalatest.wordspec.AnyWordSpec

class CaptureStartupGuardSpec extends AnyWordSpec with STSpec {

  /**
   * Partition key whose name and server both match the "capture" name passed to `decode`. The same
   * key with server "other" is rejected.
   */
  private val checkpointKey = """["capture",{"server":"capture"}]"""

  "startup recovery" should {
    "allow a new domain while rejecting an uncertain legacy marker" in {
      // The bare baseline returns None, so an empty setup may start. A control table with complete
      // state but no legacy marker is refused with UNBOUND_MARKER_UNPROVEN.
      CaptureStartupGuard.classify(facts) shouldBe None
      CaptureStartupGuard.classify(
        facts.copy(controlTableExists = true, hasAnyState = true, stateComplete = true)
      ) shouldBe Some("UNBOUND_MARKER_UNPROVEN")
    }

    "pause an existing B with INITIAL before any SDK restart" in {
      // These are the same facts as the case at 80, except that `binlogLifecycleExists` is true.
      // That lifecycle flag alone turns None into INITIAL_WITH_COMMITMENT.
      CaptureStartupGuard.classify(
        facts.copy(
          controlTableExists = true,
          historyExists = true,
          binlogLifecycleExists = true,
          stateComplete = true,
          legacyMarker = true,
          checkpoint = CaptureCheckpoint.decode(
            "capture",
            Vector(checkpointKey -> """{"file":"binlog.000003","pos":120,"snapshot":"INITIAL"}""")
          ),
          checkpointCoveredByHistory = true
        )
      ) shouldBe Some("INITIAL_WITH_COMMITMENT")
    }

    "never rebuild an old missing control table or silently replace missing D" in {
      // Only `controlTableExists` is set here, with no history, and the result is
      // CONTROL_TABLE_MISSING.
      CaptureStartupGuard.classify(
        facts.copy(controlTableExists = true)
      ) shouldBe Some("CONTROL_TABLE_MISSING")
      // Adding history, complete state and the legacy marker, while the checkpoint stays missing,
      // gives CHECKPOINT_MISSING.
      CaptureStartupGuard.classify(
        facts.copy(
          controlTableExists = true,
          historyExists = true,
          stateComplete = true,
          legacyMarker = true
        )
      ) shouldBe Some("CHECKPOINT_MISSING")
    }

    "require history and L coverage for a completed checkpoint" in {
      val old = facts.copy(
        controlTableExists = true,
        historyExists = true,
        binlogLifecycleExists = true,
        stateComplete = true,
        checkpoint = checkpoint()
      )
      // The reasons are checked in a fixed order. Without the marker the result is
      // SCHEMA_HISTORY_MISSING. With the marker but no history coverage it is
      // CHECKPOINT_UNCOVERED. Only the marker plus coverage returns None.
      CaptureStartupGuard.classify(old) shouldBe Some("SCHEMA_HISTORY_MISSING")
      CaptureStartupGuard.classify(old.copy(legacyMarker = true)) shouldBe
      Some("CHECKPOINT_UNCOVERED")
      CaptureStartupGuard.classify(
        old.copy(
          legacyMarker = true,
          checkpointCoveredByHistory = true
        )
      ) shouldBe None
    }

    "allow an incomplete schema-only start without an accepted boundary" in {
      val initial = CaptureCheckpoint.decode(
        "capture",
        Vector(checkpointKey -> """{"file":"binlog.000003","pos":120,"snapshot":"INITIAL"}""")
      )
      CaptureStartupGuard.classify(
        facts.copy(
          controlTableExists = true,
          historyExists = true,
          stateComplete = true,
          legacyMarker = true,
          checkpoint = initial,
          checkpointCoveredByHistory = true
        )
      ) shouldBe None
    }
  }

  "checkpoint decoding" should {
    "reject ambiguous keys, wrong partitions and unknown snapshot states" in {
      // Two entries for one key are INVALID, even when both values are empty objects.
      CaptureCheckpoint.decode(
        "capture",
        Vector(
          checkpointKey -> "{}",
          checkpointKey -> "{}"
        )
      ).status shouldBe "INVALID"
      CaptureCheckpoint.decode(
        "capture",
        Vector("""["capture",{"server":"other"}]""" -> """{"file":"binlog.000003","pos":120}""")
      ).status shouldBe "INVALID"
      // A boolean, the string "last", the number 0 and the string "UNKNOWN" are all rejected as
      // snapshot values.
      Vector("true", """"last"""", "0", """"UNKNOWN"""").foreach { value =>
        CaptureCheckpoint.decode(
          "capture",
          Vector(
            checkpointKey -> s"""{"file":"binlog.000003","pos":120,"snapshot":$value}"""
          )
        ).status shouldBe "INVALID"
      }
      checkpoint().status shouldBe "COMPLETE"
    }
  }

  "admission evidence" should {
    "require the current ACK, actual D, completed lifecycle and matching attempt" in {
      // With COMPLETED status, the fifth and sixth arguments must match: 11/11 passes, while 10/11
      // and 12/11 fail.
      CaptureStartupGuard.ready(
        "COMPLETED",
        "MISSING",
        checkpoint(),
        10L,
        11L,
        11L
      ) shouldBe true
      CaptureStartupGuard.ready(
        "COMPLETED",
        "MISSING",
        checkpoint(),
        10L,
        10L,
        11L
      ) shouldBe false
      CaptureStartupGuard.ready(
        "COMPLETED",
        "MISSING",
        checkpoint(),
        10L,
        12L,
        11L
      ) shouldBe false
      CaptureStartupGuard.ready("RUNNING", "MISSING", checkpoint(), 10L, 11L, 11L) shouldBe false
      // SKIPPED is accepted with COMPLETE but not with INITIAL.
      CaptureStartupGuard.ready(
        "SKIPPED",
        "INITIAL",
        checkpoint(),
        10L,
        11L,
        11L
      ) shouldBe false
      CaptureStartupGuard.ready(
        "SKIPPED",
        "COMPLETE",
        checkpoint(),
        10L,
        11L,
        11L
      ) shouldBe true
    }

    "never turn a stopping attempt back into ready" in {
      // `stop` comes before `observed`, so evidence that would otherwise be ready still leaves the
      // phase at STOPPING.
      val state = new CaptureStartupState("attempt")
      state.starting("MISSING", 10L)
      state.stop()
      state.observed("COMPLETED", checkpoint(), 11L, 11L)

      state.evidence.phase shouldBe "STOPPING"
    }
  }

  /**
   * By default no snapshot field is added, and the result decodes as COMPLETE.
   */
  private def checkpoint(snapshot: String = ""): CaptureCheckpoint = CaptureCheckpoint.decode(
    "capture",
    Vector(checkpointKey -> s"""{"file":"binlog.000003","pos":120$snapshot}""")
  )

  /**
   * Declared as a def, so each test gets a fresh baseline with every flag false and a missing
   * checkpoint.
   */
  private def facts: CaptureRecoveryFacts = CaptureRecoveryFacts(
    controlTableExists = false,
    historyExists = false,
    binlogLifecycleExists = false,
    hasAnyState = false,
    stateComplete = false,
    legacyMarker = false,
    checkpoint = CaptureCheckpoint.missing,
    checkpointCoveredByHistory = false
  )
}
