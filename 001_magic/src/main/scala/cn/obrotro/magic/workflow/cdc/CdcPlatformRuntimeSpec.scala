/*
 * Checks that the CDC runtime, driven by a stub kernel that reports a task as STREAMING whenever
 * it is not canceled, still brings twelve submitted tasks to STREAMING under tight limits. The
 * test submits every task, drives scheduling with repeated pollNow calls, then reads one page of
 * tasks and the runtime status.
 */
package cn.obrotro.magic.workflow.cdc

import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

import cn.obrotro.magic.testkit.STSpec
import org.scalatest.wordspec.AnyWordSpec

import cn.obrotro.magic.workflow.bootstrap.BootstrapProgress

class CdcPlatformRuntimeSpec extends AnyWordSpec with STSpec:

  "bounded CDC runtime" should:
    "let idle streaming tasks yield while another table initializes" in:
      /**
       * A random name gives each run its own in-memory database, and DB_CLOSE_DELAY=-1 keeps it
       * alive between the store's separate connections.
       */
      val url =
        s"jdbc:h2:mem:cdc_runtime_${UUID.randomUUID().toString.replace('-', '_')};" +
          "MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1"
      /**
       * One snapshot step, one tail step and a 1 ms tail delay make twelve tasks share two slots,
       * so streaming tasks must yield for the rest to initialize.
       */
      val limits = CdcPlatformLimits(snapshotSteps = 1, tailSteps = 1, tailDelayMillis = 1L)
      val calls = new AtomicInteger()
      val kernel = new CdcPlatformKernel:
        def start(): Unit = ()
        def captures: Vector[CdcCaptureView] =
          Vector(CdcCaptureView("capture", "source", "ADMISSION_READY", "HEALTHY", None))
        def run(
            task: CdcTaskRequest,
            id: String,
            cancel: Boolean,
            continuation: Option[BootstrapProgress],
            stop: () => Boolean,
            workPool: String
        ): CdcKernelOutcome =
          // Counts kernel runs so the test can require at least one per table.
          calls.incrementAndGet()
          CdcKernelOutcome(
            BootstrapProgress(
              continuation.fold(1L)(_.revision + 1L),
              if cancel then "CANCELED" else "STREAMING",
              "test",
              id
            ),
            releaseConfirmed = true,
            didWork = true,
            validationComplete = true,
            nextDelayMillis = 1L,
            initializationEvidence = Some("test-only-proof")
          )
        def closeAndVerify(): Boolean = true
      val runtime =
        CdcPlatformRuntime(CdcTaskStore(() => DriverManager.getConnection(url), limits), kernel, limits, false)

      try
        (1 to 12).foreach: i =>
          Await.result(
            runtime.submit(CdcTaskRequest(s"r$i", "capture", s"table_$i", "g1", s"target_$i")),
            10.seconds
          )
        (1 to 40).foreach: _ =>
          Await.result(runtime.pollNow(), 10.seconds)
          Thread.sleep(10L)
        val page = Await.result(runtime.listAfter(None, 100), 10.seconds)
        // A page size of 100 exceeds the twelve tasks, so one page holds them all.
        page.items.count(_.phase == "STREAMING") shouldBe 12
        runtime.status.activeSteps should be <= 2
        calls.get() should be >= 12
      finally Await.result(runtime.stopRuntime(), 10.seconds)
