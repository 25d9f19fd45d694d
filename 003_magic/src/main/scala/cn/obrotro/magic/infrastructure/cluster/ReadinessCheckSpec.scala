/*
 * Tests readiness gating over HealthChecker.ReadinessProbes built from three probe functions, the
 * third of which counts its calls and returns a promise the test controls. The first two cases
 * drive ReadinessCheck with a time bound and check that repeated checks start the third probe only
 * once while its future is pending. The last case calls HealthChecker.readiness directly to see
 * how thrown and failed probes map to a status. Each case makes its own counter and promise.
 */
package cn.obrotro.magic.infrastructure.cluster

import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ScalaTestWithActorTestKit
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpecLike

import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ Await, ExecutionContext, Future, Promise }

class ReadinessCheckSpec
    extends ScalaTestWithActorTestKit(ConfigFactory.parseString("pekko.actor.provider=local"))
    with AnyWordSpecLike
    with Matchers {
  implicit private val ec: ExecutionContext = system.executionContext

  "readiness work" should {
    "share concurrent probes without starting more actual JDBC work" in {
      val calls   = new AtomicInteger()
      val pending = Promise[Boolean]()

      val gate = new ReadinessCheck(
        new HealthChecker.ReadinessProbes(
          () => Future.successful(true),
          () => Future.successful(true), { () =>
            calls.incrementAndGet()
            pending.future
          }
        ),
        100.millis
      )

      try {
        // Thirty checks while the promise is pending share one call, and each still resolves to
        // not ready once the 100 ms bound passes.
        val responses = Vector.fill(30)(gate.check())
        calls.get() shouldBe 1
        responses.foreach { response =>
          Await.result(response, 1.second).ready shouldBe false
        }
      } finally
        // Completing the promise here releases the pending future even when an assertion fails.
        pending.trySuccess(true)
    }

    "bound responses but retain the actual-work slot until late completion" in {
      val calls   = new AtomicInteger()
      val pending = Promise[Boolean]()

      val gate = new ReadinessCheck(
        new HealthChecker.ReadinessProbes(
          () => Future.successful(true),
          () => Future.successful(true), { () =>
            calls.incrementAndGet()
            pending.future
          }
        ),
        50.millis
      )

      Await.result(gate.check(), 1.second).ready shouldBe false
      // The first check timed out, yet these twenty start no new call, because the slot stays held
      // until the pending future completes.
      Vector.fill(20)(gate.check()).foreach { response =>
        Await.result(response, 1.second).ready shouldBe false
      }
      calls.get() shouldBe 1

      pending.success(true)
      // Freeing the slot happens after completion, so the check is retried; the next fresh call
      // gets the already completed promise and reports ready, making the count 2.
      createTestProbe().awaitAssert {
        Await.result(gate.check(), 1.second).ready shouldBe true
      }
      calls.get() shouldBe 2
    }

    "treat synchronous exceptions and failed probes as unconfirmed without skipping other probes" in {
      val calls  = new AtomicInteger()
      val probes = new HealthChecker.ReadinessProbes(
        () => throw new IllegalStateException("unavailable"),
        () => Future.failed(new IllegalStateException("no")), { () =>
          calls.incrementAndGet()
          Future.successful(true)
        }
      )

      // A probe that throws before returning a future still lets the third probe run once.
      val result = Await.result(HealthChecker.readiness(probes), 1.second)

      result shouldBe HealthChecker.ReadinessStatus(
        jdbcReady = false,
        clusterReady = false,
        diskReady = true
      )
      calls.get() shouldBe 1
    }
  }
}
