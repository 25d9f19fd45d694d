/*
 * Tests a capture release guard that should report a release as reusable only once the local close
 * is confirmed, the server release is confirmed for the matching attempt, and the owner close is
 * confirmed. Each Fixture wires a fresh guard to atomic flags and counters. Tests flip the flags
 * between request() and refresh(), then read the close counts. Two latches let one test hold the
 * local close open past the close budget.
 */
package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.connectors.mysql.source.capture.{
  CaptureCloseBudget, CaptureReleaseGuard, CaptureServerRelease
}
import cn.obrotro.magic.testkit.STSpec
import org.scalatest.concurrent.Eventually
import org.scalatest.wordspec.AnyWordSpec

import java.util.concurrent.atomic.{ AtomicBoolean, AtomicInteger }
import java.util.concurrent.{ CountDownLatch, TimeUnit }
import scala.concurrent.Await
import scala.concurrent.duration._

class CaptureReleaseGuardSpec extends AnyWordSpec with STSpec with Eventually {

  /**
   * Every flag starts so that only the local close confirms, so a bare request ends with the
   * server release unknown.
   */
  private class Fixture {
    val local = new AtomicBoolean(true)
    val server = new AtomicBoolean(false)
    val owners = new AtomicInteger()
    val closes = new AtomicInteger()
    val ownerClosed = new AtomicBoolean(false)
    val observerFailed = new AtomicBoolean(false)
    val wrongAttempt = new AtomicBoolean(false)
    /**
     * entered shows the close has begun, and leave lets a blocked close return.
     */
    val entered = new CountDownLatch(1)
    val leave = new CountDownLatch(1)
    @volatile var block = false

    val guard = new CaptureReleaseGuard(
      attempt = "attempt", closeLocal = () => {
        closes.incrementAndGet()
        entered.countDown()
        // Holds the close open until the test releases it
        if (block) leave.await()
      }, localConfirmed = () => local.get(), observeServer = _ => {
        // A throw stands in for an observer that can't answer, and wrongAttempt makes the reply
        // name a different attempt.
        if (observerFailed.get()) throw new IllegalStateException("observer unavailable")
        CaptureServerRelease(if (wrongAttempt.get()) "old-attempt" else "attempt",
          if (server.get()) "CONFIRMED" else "UNKNOWN", None)
      }, closeOwner = () => {
        owners.incrementAndGet()
        ownerClosed.set(true)
      }, ownerConfirmed = () => ownerClosed.get(), closeObserver = () => (), budget =
        CaptureCloseBudget(50L, 50L))
  }

  "managed capture release" should {
    "bound a blocked synchronous close and retain one tracked operation" in {
      val f = new Fixture
      f.block = true
      // The finally counts leave down even when an assertion fails, so the blocked close thread
      // doesn't wait forever.
      try {
        val first = f.guard.request()
        f.entered.await(1, TimeUnit.SECONDS) shouldBe true
        val result = Await.result(first, 2.seconds)
        result.localTermination shouldBe "UNKNOWN"
        result.reusable shouldBe false
        // A repeat request while the operation is still tracked returns the same future instead of
        // closing again.
        f.guard.request() shouldBe first
        f.closes.get() shouldBe 1
        f.owners.get() shouldBe 0
        f.server.set(true)
        f.leave.countDown()
        // The blocked close finishes on another thread after leave, so the refresh is retried
        // until it reports reusable.
        eventually {
          Await.result(f.guard.refresh(), 2.seconds).reusable shouldBe true
        }
        f.guard.evidence.operationId shouldBe result.operationId
        f.closes.get() shouldBe 1
      } finally f.leave.countDown()
    }

    "not accept completion while runner or callbacks are still alive" in {
      val f = new Fixture
      // Local close is unconfirmed while the server is confirmed, so the release must stay
      // unusable and the owner untouched.
      f.local.set(false)
      f.server.set(true)
      val result = Await.result(f.guard.request(), 2.seconds)
      result.reusable shouldBe false
      f.owners.get() shouldBe 0

      f.local.set(true)
      Await.result(f.guard.refresh(), 2.seconds).reusable shouldBe true
    }

    "keep the owner while real server release remains unknown" in {
      val f = new Fixture
      val first = Await.result(f.guard.request(), 2.seconds)
      first.localTermination shouldBe "CONFIRMED"
      first.serverRelease shouldBe "UNKNOWN"
      first.reusable shouldBe false
      f.owners.get() shouldBe 0

      f.server.set(true)
      Await.result(f.guard.refresh(), 2.seconds).reusable shouldBe true
      f.owners.get() shouldBe 1
      // A second refresh must not close the owner again.
      Await.result(f.guard.refresh(), 2.seconds).reusable shouldBe true
      f.owners.get() shouldBe 1
    }

    "treat an observer failure as unknown rather than zero sessions" in {
      val f = new Fixture
      f.server.set(true)
      f.observerFailed.set(true)
      Await.result(f.guard.request(), 2.seconds).reusable shouldBe false
      f.owners.get() shouldBe 0
    }

    "reject a late release reply for another runtime attempt" in {
      val f = new Fixture
      f.server.set(true)
      f.wrongAttempt.set(true)
      Await.result(f.guard.request(), 2.seconds).reusable shouldBe false
      f.owners.get() shouldBe 0

      f.wrongAttempt.set(false)
      Await.result(f.guard.refresh(), 2.seconds).reusable shouldBe true
    }
  }
}
