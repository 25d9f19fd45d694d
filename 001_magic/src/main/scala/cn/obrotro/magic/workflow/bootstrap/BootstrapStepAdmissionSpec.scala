/*
 * Tests that BootstrapRunner's step and run consult admission permits and durable journal state
 * before touching any database. A shared fixture builds a runner whose every JDBC factory counts
 * the attempt and throws, and whose capture readiness probe counts its calls, so tests can assert
 * that nothing was opened or probed. Each test then inspects the journal, the counters or the
 * admission evidence. The last test swaps in an H2-backed lease so that run gets as far as
 * releasing the lease.
 */
package cn.obrotro.magic.workflow.bootstrap

import cn.obrotro.magic.connectors.mysql.source.{MySQLCdcSourceConfig, MySQLCdcStateConfig}
import cn.obrotro.magic.connectors.mysql.source.capture.{MySQLCaptureStore, SharedMySQLCapture}
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Node, Position}
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.{JsNumber, JsObject}

import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}

import java.sql.{Connection, DriverManager}
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class BootstrapStepAdmissionSpec extends AnyWordSpec with Matchers {
  "the actual bounded Runner admission" should {
    "yield repeated not-ready attempts without opening JDBC or spending a recovery budget" in fixture {
      case (runner, journal, admission, opened, _) =>
        (1 to 20).foreach { _ =>
          val result = runner.step()
          result.didWork shouldBe false
          result.validationComplete shouldBe false
          result.releaseConfirmed shouldBe true
          result.nextDelayMillis should be > 0L
        }
        // Revision 0 and zero recovery attempts show the yields wrote nothing durable.
        val state = Await.result(journal.read(), 10.seconds)
        state.revision shouldBe 0
        state.recoveryAttempts shouldBe 0
        opened.get() shouldBe 0
        // The fixture sets runners = 2, so 2 available means every step returned its permit.
        admission.evidence.fields("runAvailable") shouldBe JsNumber(2)
    }

    "treat maintenance stop as yield without requesting capture readiness or cancellation" in fixture {
      case (runner, journal, _, opened, readiness) =>
        // The stop callback returning true simulates a maintenance stop; the phase stays QUEUED.
        val result = runner.step(() => true)
        result.phase shouldBe "QUEUED"
        result.didWork shouldBe false
        opened.get() shouldBe 0
        readiness.get() shouldBe 0
        Await.result(journal.read(), 10.seconds).cancelRequested shouldBe false
    }

    "return a durable paused state without claiming it can resume" in fixture {
      case (runner, journal, _, opened, readiness) =>
        // The journal is forced to PAUSED with a failure before stepping, so the runner sees an
        // existing durable pause.
        Await.result(journal.update(_.copy(phase = "PAUSED", failure = Some("test"))), 10.seconds)
        val result = runner.step()
        result.terminal shouldBe true
        result.paused shouldBe true
        opened.get() shouldBe 0
        readiness.get() shouldBe 0
    }

    "keep the run permit when the run's lease release is unconfirmed" in {
      // An H2 lease whose GET_LOCK is granted and whose RELEASE_LOCK answers 0, as MySQL does for
      // a lock this session no longer holds.
      val url = s"jdbc:h2:mem:bootstrap-lease-${System.nanoTime()};MODE=MySQL;DB_CLOSE_DELAY=-1"
      /**
       * The setup connection stays open until the finally; DB_CLOSE_DELAY=-1 also keeps the
       * in-memory database alive between connections.
       */
      val setup = DriverManager.getConnection(url)
      try {
        // GET_LOCK always grants, so the lease is acquired and the failure can only come from
        // release.
        setup.createStatement().execute("CREATE ALIAS GET_LOCK AS 'int getLock(String name, int timeout) { return 1; }'")
        setup.createStatement().execute("CREATE ALIAS RELEASE_LOCK AS 'int releaseLock(String name) { return 0; }'")
        fixture({ case (runner, _, admission, _, _) =>
          // Run fails with ReleaseUnknown, and one of the two permits is still held, showing the
          // permit is kept.
          intercept[CdcExecutionException](runner.run()).failure.code shouldBe ExecutionFailure.ReleaseUnknown
          admission.evidence.fields("runAvailable") shouldBe JsNumber(1)
        }, Some(() => DriverManager.getConnection(url)))
      } finally setup.close()
    }
  }

  /**
   * Hands the test body the runner, journal access, admission and two counters: JDBC opens and
   * readiness probes.
   */
  private def fixture(body: (BootstrapRunner, BootstrapJournalAccess, BootstrapAdmission, AtomicInteger, AtomicInteger) => Unit,
                      lease: Option[() => Connection] = None): Unit = {
    // A nanoTime-suffixed system name with an in-memory journal keeps each fixture's actors and
    // events separate.
    val kit = ActorTestKit(
      s"bootstrap-step-${System.nanoTime()}",
      ConfigFactory.parseString(
        """pekko.persistence.journal.plugin="pekko.persistence.journal.inmem"
          |pekko.persistence.snapshot-store.plugin="pekko.persistence.snapshot-store.local"
          |pekko.persistence.snapshot-store.local.dir="target/bootstrap-step-snapshots"""".stripMargin)
        .withFallback(ConfigFactory.load("application-test")))
    implicit val ec = kit.system.executionContext
    implicit val scheduler = kit.system.scheduler
    val opened = new AtomicInteger()
    // Any attempt to open a JDBC connection is counted and fails the step
    def forbidden(): Connection = {
      // The increment happens before the throw, so the counter records an attempt even if the
      // AssertionError is swallowed upstream.
      opened.incrementAndGet()
      throw new AssertionError("step gate opened JDBC")
    }
    val readiness = new AtomicInteger()
    val store = new MySQLCaptureStore(() => forbidden(), "capture", "lineage", 1048576L)
    val capture = new SharedMySQLCapture(
      MySQLCdcSourceConfig("capture", "localhost", 1, "source", "rows", "user", "unused", 1L, 128, 100),
      MySQLCdcStateConfig("jdbc:mysql://localhost/state", "user", "unused", "offsets", "history", 100),
      store) {
      // Counts each readiness probe and reports a capture that is still starting, so admission
      // never sees a ready capture.
      override def cachedStartupEvidence() = {
        readiness.incrementAndGet()
        cn.obrotro.magic.connectors.mysql.source.capture.CaptureStartupEvidence(
          "runtime", "STARTING", Some("CAPTURE_STARTING"), "MISSING", "UNKNOWN", "MISSING", 0L, 0L, 0L)
      }
    }
    // A unique persistence id per fixture stops journals from replaying events written by another
    // test.
    val access = new BootstrapJournalAccess(kit.spawn(BootstrapJournal(s"step-unit-${System.nanoTime()}")))
    val codec = new BootstrapRowCodec(
      """{"primaryKeyColumnNames":["id"],"columns":[{"name":"id","jdbcType":-5}]}""")
    // Two run permits; the tests compare runAvailable against this count.
    val admission = new BootstrapAdmission(runners = 2)
    val runner = new BootstrapRunner(
      "step-unit", "rows", "generation", "definition",
      capture,
      store,
      new BootstrapStore(() => forbidden(), "step-unit", 1048576L),
      new BootstrapTarget(() => forbidden(), "target_rows", codec, "step-unit"),
      access,
      new BootstrapSnapshot(() => forbidden(), "rows", codec, 32, 1048576L),
      new BootstrapReplaySink(_ => forbidden()),
      Node("sink", "sink", "mysql.cdc.apply", "sink", Position(0.0, 0.0), JsObject()),
      "source",
      lease.getOrElse(() => forbidden()),
      admission)
    // The test kit is shut down in finally, so actor systems are released even when an assertion
    // throws.
    try body(runner, access, admission, opened, readiness) finally kit.shutdownTestKit()
  }
}
