/*
 * Drives a persistent bootstrap journal actor through its access wrapper and checks which state
 * updates it refuses: the phase can't jump straight to STREAMING, the recovery counter can't go
 * backwards, and cancellation can't be undone.
 */
package cn.obrotro.magic.workflow.bootstrap

import cn.obrotro.magic.workflow.engine.CdcExecutionException
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class BootstrapJournalSpec extends AnyWordSpec with Matchers {

  "bootstrap Journal" should {
    "reject illegal activation without spending recovery budget and keep cancellation sticky" in {
      /**
       * The in-memory journal and a local snapshot directory keep persistence inside the test
       * process, and other settings fall back to application-test.
       */
      val kit = ActorTestKit(
        "bootstrap-journal-test",
        ConfigFactory
          .parseString("""pekko.persistence.journal.plugin="pekko.persistence.journal.inmem"
              |pekko.persistence.snapshot-store.plugin="pekko.persistence.snapshot-store.local"
              |pekko.persistence.snapshot-store.local.dir="target/bootstrap-journal-snapshots"""".stripMargin)
          .withFallback(ConfigFactory.load("application-test"))
      )
      implicit val ec = kit.system.executionContext
      implicit val scheduler = kit.system.scheduler
      try {
        // The nanoTime suffix gives each run a fresh persistence id, so no earlier events are
        // replayed.
        val ref = kit.spawn(BootstrapJournal(s"unit-${System.nanoTime()}"))
        val access = BootstrapJournalAccess(ref)

        val rejected = intercept[CdcExecutionException](Await.result(access.update(_.copy(phase = "STREAMING")), 10.seconds))
        rejected.failure.code shouldBe "checkpoint_rejected"
        // A rejected update must leave the counter at zero.
        Await.result(access.read(), 10.seconds).recoveryAttempts shouldBe 0

        Await.result(access.update(_.copy(phase = "SCANNING")), 10.seconds)
        Await.result(access.update(_.copy(recoveryAttempts = 2)), 10.seconds)
        // Lowering recoveryAttempts from 2 to 0 is rejected.
        intercept[CdcExecutionException](Await.result(access.update(_.copy(recoveryAttempts = 0)), 10.seconds))

        val cancel = Await.result(access.cancel(), 10.seconds)
        cancel.phase shouldBe "CANCELING"
        // Once canceling, asking for SCANNING still returns CANCELING.
        Await.result(access.update(_.copy(phase = "SCANNING")), 10.seconds).phase shouldBe "CANCELING"
        Await.result(access.update(_.copy(phase = "CANCELED")), 10.seconds).phase shouldBe "CANCELED"
        intercept[CdcExecutionException](Await.result(access.update(_.copy(phase = "STREAMING")), 10.seconds))
      } finally kit.shutdownTestKit()
    }
  }
}
