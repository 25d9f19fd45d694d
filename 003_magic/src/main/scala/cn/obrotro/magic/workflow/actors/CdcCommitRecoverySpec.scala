/*
 * Tests how the event-sourced workflow actor handles CDC commit failures and checkpoint callbacks,
 * using a stub engine that never runs anything and only queues each run as a promise the test
 * settles by hand. Each test calls start, which defines the workflow, requests a manual execution
 * and takes the first engine call; the test then completes or fails that call and polls the
 * actor's summary until it reaches the expected status. Several tests stop the actor and spawn a
 * new one with the same id to check that the blocked state is rebuilt from the journal. Short
 * polls of the engine queue that must come back empty show that no further attempt was started.
 */
package cn.obrotro.magic.workflow.actors

import org.apache.pekko.Done
import org.apache.pekko.actor.testkit.typed.scaladsl.ScalaTestWithActorTestKit
import org.apache.pekko.actor.typed.ActorRef
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpecLike
import spray.json.{JsNumber, JsObject, JsString}

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.concurrent.duration.*

import cn.obrotro.magic.workflow.WorkflowFixtures
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.{Command, DefineWorkflow, Defined, ExecuteManual, ExecutionAccepted, GetSummary, WorkflowSummary}
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, BatchId, SnapshotBoundary, SourceCursor}
import cn.obrotro.magic.workflow.engine.{ExecutionFailure, ExecutionResult}
import cn.obrotro.magic.workflow.execution.{ReliableRunContext, WorkflowExecutionEngine}
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine.{ReleaseStatus, Released, TimedOut}
import cn.obrotro.magic.workflow.model.WorkflowDSL.Workflow

object CdcCommitRecoverySpec:
  /**
   * Each call creates a fresh in-memory H2 database named with a random UUID, so spec runs never
   * share journal data. DB_CLOSE_DELAY=-1 keeps that database alive after the schema connection
   * closes, so the persistence plugin later finds the created tables.
   */
  def config: com.typesafe.config.Config =
    val url = s"jdbc:h2:mem:cdc-commit-recovery-${UUID.randomUUID()};MODE=MySQL;DB_CLOSE_DELAY=-1"
    val connection = java.sql.DriverManager.getConnection(url)
    val stream = getClass.getClassLoader.getResourceAsStream("schema/h2/h2-create-schema.sql")
    val sql =
      try scala.io.Source.fromInputStream(stream).mkString
      finally stream.close()
    try
      val statement = connection.createStatement()
      // The script is split on semicolons, and blank pieces are dropped, such as the empty text
      // after a trailing semicolon.
      try sql.split(";").map(_.trim).filter(_.nonEmpty).foreach(statement.execute)
      finally statement.close()
    finally connection.close()

    // The 20ms initial backoff lets recovery attempts reach the engine well within the 3-second
    // wait in Engine.next; every other setting falls back to application-test.
    com.typesafe.config.ConfigFactory.parseString(s"""pekko.actor.provider=local
      |pekko.workflow.cdc-recovery.initial-backoff=20ms
      |pekko-persistence-jdbc.shared-databases.slick.db.url="$url"
      |""".stripMargin)
      .withFallback(com.typesafe.config.ConfigFactory.load("application-test"))

class CdcCommitRecoverySpec
    extends ScalaTestWithActorTestKit(CdcCommitRecoverySpec.config)
    with AnyWordSpecLike
    with Matchers:

  implicit private val ec: ExecutionContext = system.executionContext

  /**
   * Pairs the run context the actor handed to the engine with the promise that the test completes
   * or fails to end that run.
   */
  private case class Call(context: ReliableRunContext, result: Promise[ExecutionResult])

  /**
   * Calls are queued in the order execute is invoked. Release is what cancelWithin reports for
   * every session, Released unless a test sets it to TimedOut.
   */
  private class Engine extends WorkflowExecutionEngine():
    val calls = LinkedBlockingQueue[Call]()
    val release = AtomicReference[ReleaseStatus](Released)

    override def execute(
        w: Workflow,
        c: ReliableRunContext,
        log: String => Unit
    ): Future[ExecutionResult] =
      val result = Promise[ExecutionResult]()
      calls.put(Call(c, result))
      result.future

    override def cancelWithin(id: String, timeout: FiniteDuration): Future[ReleaseStatus] =
      Future.successful(release.get())

    /**
     * Blocks up to 3 seconds for the actor's next execute call and fails the test if none arrives.
     */
    def next(): Call =
      val call = calls.poll(3, TimeUnit.SECONDS)
      assert(call != null, "expected next recovery attempt")
      call

  /**
   * Uses the MySQL CDC fixture and adds a groupProtocol object to each node whose role is source,
   * replacing any field with that name; its replicationId is the workflow id. Other nodes are left
   * unchanged.
   */
  private def definition(id: String): Workflow =
    WorkflowFixtures.mysqlCdcWorkflow.copy(
      id = id,
      nodes = WorkflowFixtures.mysqlCdcWorkflow.nodes.map { node =>
        if node.role == "source" then
          node.copy(config = new JsObject(node.config.fields + (
            "groupProtocol" -> JsObject(
              "version" -> JsNumber(1),
              "replicationId" -> JsString(id),
              "generation" -> JsString("stable"),
              "sourceLineage" -> JsString("lineage")
            )
          )))
        else node
      }
    )

  /**
   * Ends the run with a failed result carrying a CommitUnknown failure at the target-commit stage;
   * in these tests this is the outcome that makes the actor retry within the same execution.
   */
  private def unknown(call: Call): Unit =
    call.result.success(
      ExecutionResult(
        "failed",
        drained = false,
        "commit unknown",
        None,
        failure = Some(ExecutionFailure(ExecutionFailure.CommitUnknown, "target-commit"))
      )
    )

  /**
   * Defining at expected revision 0 must answer Defined with revision 1 before execution is
   * requested. The third element is the first engine call, taken after ExecutionAccepted arrives.
   */
  private def start(id: String, e: Engine)
      : (ActorRef[Command], ExecutionAccepted, Call) =
    val actor = spawn(EventSourcedWorkflowActor(id, e))
    val probe = createTestProbe[EventSourcedWorkflowActor.Reply]()
    actor ! DefineWorkflow(definition(id), 0L, probe.ref)
    probe.expectMessage(Defined(id, 1L))
    actor ! ExecuteManual("request", probe.ref)
    val accepted = probe.expectMessageType[ExecutionAccepted]
    (actor, accepted, e.next())

  /**
   * Resends GetSummary until the reported status equals the given one, then returns that summary.
   */
  private def summary(a: ActorRef[Command], status: String): WorkflowSummary =
    val probe = createTestProbe[EventSourcedWorkflowActor.Reply]()
    probe.awaitAssert {
      a ! GetSummary(probe.ref)
      val value = probe.receiveMessage().asInstanceOf[WorkflowSummary]
      value.status.value shouldBe status
      value
    }

  "CDC commit recovery" should {
    "pause an explicit checkpoint rejection without spending a recovery attempt and retain it on restart" in {
      val engine = Engine()
      val (actor, accepted, first) = start("explicit-checkpoint-rejection", engine)
      val boundary = SnapshotBoundary("source-1", "partition", Some("identity"))
      Await.result(first.context.initializeBoundary(boundary), 3.seconds) shouldBe Done
      // Sequence 1 is sent although no sequence 0 was committed; the assertions below show the
      // actor rejects this as a ProtocolConflict at the journal stage, naming the batch id.
      val gap = BatchCheckpoint(
        "source-1", "partition", 1L,
        BatchId.sha256(accepted.executionId, "source-1", "partition", 1L),
        SourceCursor("groups", "offset", "identity"), 1L, 1L
      )
      val error = Await.result(first.context.checkpointCommitted(gap).failed, 3.seconds)
      val descriptor = ExecutionFailure.from(error, "engine")
      descriptor.code shouldBe ExecutionFailure.ProtocolConflict
      descriptor.stage shouldBe "journal"
      descriptor.batchId shouldBe Some(gap.batchId)
      // Failing the run with the rejection itself is what leads the actor to block without
      // counting a recovery attempt.
      first.result.failure(error)

      val blocked = summary(actor, "recovery_blocked").currentExecution.get
      blocked.executionId shouldBe accepted.executionId
      blocked.boundary shouldBe Some(boundary)
      blocked.checkpoints shouldBe empty
      blocked.recovery.get.attemptsStarted shouldBe 0
      blocked.recovery.get.failure shouldBe Some(descriptor)
      // An empty queue after 150ms shows the actor scheduled no retry.
      engine.calls.poll(150, TimeUnit.MILLISECONDS) shouldBe null

      testKit.stop(actor)
      val recovered = spawn(EventSourcedWorkflowActor("explicit-checkpoint-rejection", engine))
      // The restarted actor must rebuild exactly the same execution record, boundary and failure
      // included.
      summary(recovered, "recovery_blocked").currentExecution.get shouldBe blocked
      engine.calls.poll(150, TimeUnit.MILLISECONDS) shouldBe null
      testKit.stop(recovered)
    }

    "classify a rejected initialization as a protocol conflict" in {
      val engine = Engine()
      val (actor, _, first) = start("explicit-initialization-rejection", engine)
      // The source id does not match the execution's source, and the rejection is classified at
      // the initialization stage.
      val error = Await.result(
        first.context.initializeBoundary(SnapshotBoundary("wrong-source", "p", Some("b"))).failed,
        3.seconds
      )
      val descriptor = ExecutionFailure.from(error, "engine")
      descriptor.code shouldBe ExecutionFailure.ProtocolConflict
      descriptor.stage shouldBe "initialization"
      first.result.failure(error)
      summary(actor, "recovery_blocked").currentExecution.get.recovery.get.attemptsStarted shouldBe 0
      engine.calls.poll(100, TimeUnit.MILLISECONDS) shouldBe null
      testKit.stop(actor)
    }

    "accept an already persisted checkpoint without entering recovery" in {
      val engine = Engine()
      val (actor, accepted, first) = start("accepted-checkpoint-duplicate", engine)
      val boundary = SnapshotBoundary("source-1", "partition", Some("identity"))
      Await.result(first.context.initializeBoundary(boundary), 3.seconds) shouldBe Done
      val checkpoint = BatchCheckpoint(
        "source-1", "partition", 0L,
        BatchId.sha256(accepted.executionId, "source-1", "partition", 0L),
        SourceCursor("groups", "offset", "identity"), 1L, 1L
      )
      // Committing the same checkpoint a second time also returns Done, and only one copy is kept.
      Await.result(first.context.checkpointCommitted(checkpoint), 3.seconds) shouldBe Done
      Await.result(first.context.checkpointCommitted(checkpoint), 3.seconds) shouldBe Done

      val state = summary(actor, "running").currentExecution.get
      state.checkpoints shouldBe Vector(checkpoint)
      state.recovery shouldBe None
      testKit.stop(actor)
    }

    "retain a first nonretryable failure and its primary metadata across restart" in {
      val engine = Engine()
      val (actor, accepted, first) = start("initial-block", engine)
      // releaseConfirmed = false makes the summary report ReleaseUnknown as the reason, while the
      // stored failure keeps the original CommitUnknown code, stage and batch id.
      val fault = ExecutionFailure(
        ExecutionFailure.CommitUnknown, "target-commit", Some("batch-proof"), releaseConfirmed = false)
      first.result.success(ExecutionResult("failed", drained = false, "safe", None, failure = Some(fault)))
      val blocked = summary(actor, "recovery_blocked").currentExecution.get
      blocked.executionId shouldBe accepted.executionId
      blocked.recovery.get.reasonCode shouldBe ExecutionFailure.ReleaseUnknown
      blocked.recovery.get.failure shouldBe Some(fault)

      testKit.stop(actor)
      val recovered = spawn(EventSourcedWorkflowActor("initial-block", engine))
      summary(recovered, "recovery_blocked").currentExecution.get.recovery.get.failure shouldBe Some(fault)
      engine.calls.poll(100, TimeUnit.MILLISECONDS) shouldBe null
      testKit.stop(recovered)
    }

    "pause an initial unclassified failure instead of deleting the context" in {
      val engine = Engine()
      val (actor, accepted, first) = start("initial-unclassified", engine)
      // A failed result with no failure descriptor is recorded as Unclassified and blocks the
      // execution while keeping it in the summary.
      first.result.success(ExecutionResult("failed", drained = false, "validation failed", None))
      val blocked = summary(actor, "recovery_blocked").currentExecution.get
      blocked.executionId shouldBe accepted.executionId
      blocked.recovery.get.reasonCode shouldBe ExecutionFailure.Unclassified
      blocked.recovery.get.attemptsStarted shouldBe 0
      testKit.stop(actor)
    }

    "retry an unknown commit in the same execution instead of persisting failure" in {
      val engine = Engine()
      val (actor, accepted, first) = start("unknown-commit", engine)
      unknown(first)
      // The retry reuses the accepted execution id rather than starting a new execution.
      val second = engine.next()
      second.context.executionId shouldBe accepted.executionId
      summary(actor, "recovering").currentExecution.get.recovery.get.attemptsStarted shouldBe 1
      testKit.stop(actor)
    }

    "persist the three attempt limit and retain context across actor restart" in {
      val engine = Engine()
      val (actor, accepted, first) = start("bounded-recovery", engine)
      unknown(first)
      (1 to 3).foreach(_ => unknown(engine.next()))
      val blocked = summary(actor, "recovery_blocked")
      blocked.currentExecution.get.executionId shouldBe accepted.executionId
      blocked.currentExecution.get.recovery.get.attemptsStarted shouldBe 3

      testKit.stop(actor)
      val recovered = spawn(EventSourcedWorkflowActor("bounded-recovery", engine))
      summary(recovered, "recovery_blocked").currentExecution.get.executionId shouldBe accepted.executionId
      engine.calls.poll(150, TimeUnit.MILLISECONDS) shouldBe null
      testKit.stop(recovered)
    }

    "block when the previous local session has not been released" in {
      val engine = Engine()
      // With TimedOut the previous session's cancellation is not confirmed, so the unknown commit
      // blocks with ReleaseUnknown instead of starting another attempt.
      engine.release.set(TimedOut)
      val (actor, _, first) = start("release-not-confirmed", engine)
      unknown(first)
      summary(actor, "recovery_blocked").currentExecution.get.recovery.get.reasonCode shouldBe
        ExecutionFailure.ReleaseUnknown
      engine.calls.poll(100, TimeUnit.MILLISECONDS) shouldBe null
      testKit.stop(actor)
    }

    "reject old attempt progress callbacks and keep the retry budget after new progress" in {
      val engine = Engine()
      val (actor, _, first) = start("attempt-progress", engine)
      val boundary = SnapshotBoundary("source-1", "partition", Some("identity"))
      Await.result(first.context.initializeBoundary(boundary), 3.seconds) shouldBe Done
      unknown(first)
      val second = engine.next()

      // The first attempt's context is now stale; its callbacks fail with a message mentioning the
      // attempt.
      val stale = Await.result(first.context.initializeBoundary(boundary).failed, 3.seconds)
      stale.getMessage should include("attempt")

      val id = second.context.executionId
      val checkpoint = BatchCheckpoint(
        "source-1", "partition", 0L,
        BatchId.sha256(id, "source-1", "partition", 0L),
        SourceCursor("groups", "offset", "identity"), 1L, 1L
      )
      // Progress from the current attempt moves the status back to running, but attemptsStarted
      // stays at 1, so the retry budget already used is kept.
      Await.result(second.context.checkpointCommitted(checkpoint), 3.seconds) shouldBe Done
      val state = summary(actor, "running").currentExecution.get
      state.checkpoints shouldBe Vector(checkpoint)
      state.recovery.get.attemptsStarted shouldBe 1
      testKit.stop(actor)
    }
  }
