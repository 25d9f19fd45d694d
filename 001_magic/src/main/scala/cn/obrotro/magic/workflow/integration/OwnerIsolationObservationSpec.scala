/*
 * Checks the requeue decision from ReleaseObservation.permitsTestRequeue against fixed
 * observations, without touching any process or database. Each case builds one observation and
 * asserts the boolean. Together they require a dead process, established identity, a complete
 * observation and zero sessions, transactions and unattributed connections, and any one failing
 * condition is enough to refuse.
 */
package cn.obrotro.magic.workflow.integration

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import cn.obrotro.magic.workflow.integration.OwnerIsolationProbeSupport.ReleaseObservation

class OwnerIsolationObservationSpec extends AnyWordSpec with Matchers:
  "the laboratory requeue decision" should {
    "refuse a live process even with no currently observed SQL work" in {
      // Every count is zero here, so the refusal rests on processDead being false alone.
      ReleaseObservation(
        processDead = false,
        identityEstablished = true,
        complete = true,
        sessions = 0,
        transactions = 0,
        unattributed = 0
      ).permitsTestRequeue shouldBe false
    }

    "refuse unknown attribution and failed observations rather than interpreting them as empty" in {
      // Identity is not established, so zero counts cannot be read as an absence of work.
      ReleaseObservation(
        processDead = true,
        identityEstablished = false,
        complete = true,
        sessions = 0,
        transactions = 0,
        unattributed = 0
      ).permitsTestRequeue shouldBe false

      // An incomplete observation refuses even though every count is zero.
      ReleaseObservation(
        processDead = true,
        identityEstablished = true,
        complete = false,
        sessions = 0,
        transactions = 0,
        unattributed = 0
      ).permitsTestRequeue shouldBe false

      // Negative counts mark a failed observation and must refuse rather than pass as empty.
      ReleaseObservation(
        processDead = true,
        identityEstablished = true,
        complete = true,
        sessions = -1,
        transactions = -1,
        unattributed = -1
      ).permitsTestRequeue shouldBe false
    }

    "retain the fence for a server-side session, transaction or untagged connection" in {
      // Each case from here differs from the permitted one by a single count of 1.
      ReleaseObservation(
        processDead = true,
        identityEstablished = true,
        complete = true,
        sessions = 1,
        transactions = 0,
        unattributed = 0
      ).permitsTestRequeue shouldBe false

      ReleaseObservation(
        processDead = true,
        identityEstablished = true,
        complete = true,
        sessions = 0,
        transactions = 1,
        unattributed = 0
      ).permitsTestRequeue shouldBe false

      ReleaseObservation(
        processDead = true,
        identityEstablished = true,
        complete = true,
        sessions = 0,
        transactions = 0,
        unattributed = 1
      ).permitsTestRequeue shouldBe false
    }

    "permit only a confirmed dead process with complete empty database observations" in {
      // This is the only combination in this spec that permits a requeue.
      ReleaseObservation(
        processDead = true,
        identityEstablished = true,
        complete = true,
        sessions = 0,
        transactions = 0,
        unattributed = 0
      ).permitsTestRequeue shouldBe true
    }
  }
