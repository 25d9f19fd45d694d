/*
 * Checks how the event-sourced workflow actor behaves once it gets Stop. It should move to a
 * "stopping" status and reject new executions. It should end only after in-flight work is
 * released: a committed batch acknowledged, the source session actually closed, a row result
 * delivered, or a cancellation succeeding. Each test plugs in stub engine or node hooks that
 * complete or wait on Promises, so the test decides when each stage finishes. A watcher actor
 * turns the actor's termination into a probe message, and GetSummary reads its state. Several
 * tests respawn an actor under the same id to see what recovery resumes.
 */
package cn.obrotro.magic.workflow.actors

import java.util.concurrent.atomic.AtomicInteger

import scala.concurrent.{ Await, ExecutionContext, Future, Promise }
import scala.concurrent.duration._

import org.apache.pekko.Done
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.testkit.typed.scaladsl.ScalaTestWithActorTestKit
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.ActorRef
import org.apache.pekko.stream.scaladsl.{ Sink, Source }

import com.typesafe.config.ConfigFactory
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpecLike
import spray.json.{ JsNumber, JsObject, JsString }

import cn.obrotro.magic.workflow.checkpoint.{ BatchCheckpoint, BatchCommitResult, BatchId, Committed, SnapshotBoundary, SourceBatch, SourceCursor }
import cn.obrotro.magic.workflow.{ TestNodeRegistry, WorkflowFixtures }
import cn.obrotro.magic.workflow.engine.{ ExecutionFailure, ExecutionResult }
import cn.obrotro.magic.workflow.execution.{ ReliableRunContext, WorkflowExecutionEngine }
import cn.obrotro.magic.workflow.model.WorkflowDSL
import cn.obrotro.magic.workflow.spi.{ BatchSourceSession, CheckpointedNodeSink, CheckpointedNodeSource, NodeSink, NodeSource }

/**
 * The session-control wait timeout is set to 200ms on top of the CDC recovery spec config, so
 * waits that outlast it show the actor keeps waiting for real completion rather than giving up at
 * the timeout.
 */
class WorkflowStopSpec
    extends ScalaTestWithActorTestKit(
      ConfigFactory
        .parseString("pekko.workflow.session-control-wait-timeout=200ms")
        .withFallback(CdcCommitRecoverySpec.config)
    )
    with AnyWordSpecLike
    with Matchers {

  implicit private val ec: ExecutionContext = system.executionContext

  /**
   * Copies the CDC fixture under the given id and adds a groupProtocol object to the config of
   * each node whose role is "source", with replicationId set to that id; other nodes are returned
   * unchanged, and adding to the field map replaces any existing groupProtocol entry.
   */
  private def definition(id: String): WorkflowDSL.Workflow =
    WorkflowFixtures.mysqlCdcWorkflow.copy(
      id = id,
      nodes = WorkflowFixtures.mysqlCdcWorkflow.nodes.map { n =>
        if (n.role == "source")
          n.copy(config =
            JsObject(
              n.config.fields + (
                "groupProtocol" ->
                JsObject(
                  "version" -> JsNumber(1),
                  "replicationId" -> JsString(id),
                  "generation" -> JsString("g"),
                  "sourceLineage" -> JsString("l")
                )
              )
            )
          )
        else n
      }
    )

  /**
   * watchWith delivers true to the helper when the watched actor terminates; the helper then sends
   * "stopped" and stops itself. The returned probe lets a test call expectNoMessage while the
   * actor is still draining.
   */
  private def watch(a: ActorRef[EventSourcedWorkflowActor.Command]) = {
    val ended = createTestProbe[String]()
    spawn(
      Behaviors.setup[Boolean] { c =>
        c.watchWith(a, true)
        Behaviors.receiveMessage { _ =>
          ended.ref ! "stopped"
          Behaviors.stopped
        }
      }
    )
    ended
  }

  /**
   * The reply is cast straight to WorkflowSummary, so any other reply type fails the test with a
   * ClassCastException.
   */
  private def state(a: ActorRef[EventSourcedWorkflowActor.Command]) = {
    val p = createTestProbe[Any]()
    a ! EventSourcedWorkflowActor.GetSummary(p.ref)
    p.receiveMessage().asInstanceOf[EventSourcedWorkflowActor.WorkflowSummary]
  }

  "workflow stopping" should {
    "drain admitted T, J, ACK and actual close before termination without completing the CDC execution" in {
      val registry  = new TestNodeRegistry
      // entered, ackEntered and closing signal that a hook has been reached; committed, ack and
      // closed hold that hook open until the test completes them.
      val entered   = Promise[SourceBatch]()
      val committed = Promise[BatchCommitResult]()
      val ackEntered = Promise[Done]()
      val ack        = Promise[Done]()
      val closing    = Promise[Done]()
      val closed     = Promise[Done]()
      val source = new NodeSource with CheckpointedNodeSource {
        override val nodeType = "mysql.cdc"
        override def createSource(n: WorkflowDSL.Node, l: String => Unit) = Source.empty
        override def discoverBoundary(
          n: WorkflowDSL.Node,
          cp: Option[BatchCheckpoint],
          l: String => Unit
        )(implicit ec: ExecutionContext) = Future.successful(SnapshotBoundary(n.id, "p", Some("identity")))
        override def createBatches(
          n: WorkflowDSL.Node,
          id: String,
          b: SnapshotBoundary,
          cp: Option[BatchCheckpoint],
          l: String => Unit
        )(implicit ec: ExecutionContext) =
          // Emits one batch whose sequence follows the checkpoint (0 with none, 5 after a
          // checkpoint at 4), with the batch id hashed from that same sequence. Source.maybe then
          // keeps the stream open, so the CDC execution never completes by itself.
          Source
            .single(
              SourceBatch(
                n.id,
                b.partitionId,
                cp.fold(0L)(_.batchSequence + 1L),
                BatchId.sha256(id, n.id, b.partitionId, cp.fold(0L)(_.batchSequence + 1L)),
                SourceCursor("test", "offset", "identity"),
                Vector("row")
              )
            )
            .concat(Source.maybe[SourceBatch])
            .mapMaterializedValue(_ => NotUsed)
        override def openBatches(
          n: WorkflowDSL.Node,
          id: String,
          b: SnapshotBoundary,
          cp: Option[BatchCheckpoint],
          l: String => Unit,
          closeEc: ExecutionContext
        )(implicit ec: ExecutionContext) =
          // Closing records that close began, then stays pending until the test completes closed.
          BatchSourceSession(createBatches(n, id, b, cp, l), () => {
            closing.trySuccess(Done); closed.future
          })
        override def acknowledgeCommittedBatch(
          n: WorkflowDSL.Node,
          b: SourceBatch,
          l: String => Unit
        )(implicit ec: ExecutionContext) = {
          // The acknowledgement stays pending until ack completes, which lets the test observe the
          // state between commit and ack.
          ackEntered.trySuccess(Done); ack.future
        }
      }
      val sink = new NodeSink with CheckpointedNodeSink {
        override val nodeType = "mysql.cdc.apply"
        override def createSink(n: WorkflowDSL.Node, l: String => Unit)(implicit ec: ExecutionContext) = Sink.ignore
        override def validateReady(n: WorkflowDSL.Node, l: String => Unit)(implicit ec: ExecutionContext) =
          Future.successful(Done)
        override def commitBatch(
          n: WorkflowDSL.Node,
          w: String,
          e: String,
          b: SourceBatch,
          r: Vector[String],
          l: String => Unit
        )(implicit ec: ExecutionContext) = {
          // Hands the batch to the test and blocks the commit on committed.
          entered.trySuccess(b); committed.future
        }
      }
      registry.registerSource(source)
      registry.registerSink(sink)
      val engine = new WorkflowExecutionEngine((_: String) => Some("test"), registry.snapshot())
      val a      = spawn(EventSourcedWorkflowActor("drained-owner", engine))
      val r      = createTestProbe[Any]()
      val ended  = watch(a)
      a ! EventSourcedWorkflowActor.DefineWorkflow(definition("drained-owner"), 0L, r.ref)
      // Defining at expected version 0 yields version 1.
      r.expectMessage(EventSourcedWorkflowActor.Defined("drained-owner", 1L))
      a ! EventSourcedWorkflowActor.ExecuteManual("initial", r.ref)
      val id = r.expectMessageType[EventSourcedWorkflowActor.ExecutionAccepted].executionId
      // Waits until the sink is inside commitBatch; cp mirrors that batch so later checks can
      // compare the persisted checkpoint exactly.
      val b  = Await.result(entered.future, 3.seconds)
      val cp =
        BatchCheckpoint(b.sourceNodeId, b.partitionId, b.batchSequence, b.batchId, b.cursor, 1L, 1L)
      try {
        // Stop is sent twice; the checks below still expect a single orderly drain.
        a ! EventSourcedWorkflowActor.Stop
        a ! EventSourcedWorkflowActor.Stop
        a ! EventSourcedWorkflowActor.ExecuteScheduled("daily", 1L, "trigger", r.ref)
        // Scheduled and manual runs are both rejected once stopping, and the error text names the
        // stopping status.
        r
          .expectMessageType[EventSourcedWorkflowActor.DefinitionRejected]
          .errors
          .mkString should include("stopping")
        a ! EventSourcedWorkflowActor.ExecuteManual("later", r.ref)
        r.expectMessageType[EventSourcedWorkflowActor.DefinitionRejected]
        state(a).status.value shouldBe "stopping"
        // Releasing the commit lets the actor reach acknowledgement; the checkpoint is already
        // recorded on the current execution before the ack finishes.
        committed.success(Committed(cp))
        Await.result(ackEntered.future, 3.seconds)
        state(a).currentExecution.get.checkpoints shouldBe Vector(cp)
        ended.expectNoMessage(100.millis)
        ack.success(Done)
        // Only after the ack completes does the actor close the source session.
        Await.result(closing.future, 3.seconds)
        // Waiting 350ms, longer than the 200ms control timeout, shows termination waits for the
        // close itself; the execution id stays current, so the run was not completed.
        ended.expectNoMessage(350.millis)
        state(a).currentExecution.get.executionId shouldBe id
        closed.success(Done)
        ended.expectMessage("stopped")
        val resumed = Promise[ReliableRunContext]()
        // This engine records the run context and never finishes. Respawning under the same id
        // must resume the same execution with the persisted checkpoint, and an empty
        // recentExecutions shows the stopped run was not recorded as finished.
        val replacement = new WorkflowExecutionEngine(registry = registry.snapshot()) {
          override def execute(
            w: WorkflowDSL.Workflow, c: ReliableRunContext, l: String => Unit
          ) = {
            resumed.trySuccess(c); Promise[ExecutionResult]().future
          }
        }
        val next = spawn(EventSourcedWorkflowActor("drained-owner", replacement))
        val c    = Await.result(resumed.future, 3.seconds)
        c.executionId shouldBe id
        c.checkpoints shouldBe Vector(cp)
        state(next).recentExecutions shouldBe empty
        testKit.stop(next)
      } finally {
        // Completes every gate if an assertion failed early so no stub stays blocked; trySuccess
        // does nothing when the promise is already complete.
        committed.trySuccess(Committed(cp))
        ack.trySuccess(Done)
        closed.trySuccess(Done)
        testKit.stop(a)
      }
    }

    "wait for an ordinary row execution result instead of treating an empty reliable registry as released" in {
      val entered = Promise[Done]()
      val running = Promise[ExecutionResult]()
      // Overrides only the plain row execute path, so no reliable sessions exist and the actor has
      // nothing registered to release.
      val engine = new WorkflowExecutionEngine {
        override def execute(w: WorkflowDSL.Workflow, id: String)(
          implicit l: String => Unit
        ) = {
          entered.trySuccess(Done); running.future
        }
      }
      val a     = spawn(EventSourcedWorkflowActor("row-stop", engine))
      val r     = createTestProbe[Any]()
      val ended = watch(a)
      a ! EventSourcedWorkflowActor.DefineWorkflow(WorkflowFixtures.linearWorkflow.copy("row-stop"), 0L, r.ref)
      r.expectMessageType[EventSourcedWorkflowActor.Defined]
      a ! EventSourcedWorkflowActor.ExecuteManual("first", r.ref)
      r.expectMessageType[EventSourcedWorkflowActor.ExecutionAccepted]
      Await.result(entered.future, 3.seconds)
      try {
        a ! EventSourcedWorkflowActor.Stop
        // With nothing in the reliable registry the actor still must not end while the row future
        // is pending.
        ended.expectNoMessage(150.millis)
        state(a).status.value shouldBe "stopping"

        // Once the result arrives the actor ends; a respawn shows the completed result was
        // persisted first. awaitAssert covers recovery finishing asynchronously.
        running.success(ExecutionResult("completed", drained = true, "done", Some(1)))
        ended.expectMessage("stopped")
        val recovered = spawn(EventSourcedWorkflowActor("row-stop", engine))
        createTestProbe[Any]().awaitAssert {
          state(recovered).status.value shouldBe "completed"
        }
        state(recovered).recentExecutions.last.status shouldBe "completed"
        testKit.stop(recovered)
      } finally {
        running.trySuccess(ExecutionResult("completed", drained = true, "done", Some(1)))
        testKit.stop(a)
      }
    }

    // Runs once with cancel throwing directly and once with it returning a failed Future; both
    // must keep the actor in stopping.
    Vector(false, true).foreach { synchronous =>
      s"retain the stopping fence when actual cancellation fails (synchronous=$synchronous)" in {
        val called = Promise[Done]()
        val engine = new WorkflowExecutionEngine {
          override def execute(
            w: WorkflowDSL.Workflow, c: ReliableRunContext, l: String => Unit
          ): Future[ExecutionResult] = Promise[ExecutionResult]().future
          // Records the call before failing, so the test knows cancellation was attempted.
          override def cancel(id: String): Future[Done] = {
            called.trySuccess(Done)
            if (synchronous) throw new IllegalStateException("not released")
            Future.failed(new IllegalStateException("not released"))
          }
        }
        val id = s"stop-release-failed-$synchronous"
        val a  = spawn(EventSourcedWorkflowActor(id, engine))
        val r  = createTestProbe[Any]()
        val ended = watch(a)
        a ! EventSourcedWorkflowActor.DefineWorkflow(definition(id), 0L, r.ref)
        r.expectMessageType[EventSourcedWorkflowActor.Defined]
        a ! EventSourcedWorkflowActor.ExecuteManual("first", r.ref)
        r.expectMessageType[EventSourcedWorkflowActor.ExecutionAccepted]
        try {
          a ! EventSourcedWorkflowActor.Stop
          Await.result(called.future, 3.seconds)
          // After the failed release the actor stays alive and stopping, still rejects new runs
          // and keeps its current execution.
          ended.expectNoMessage(150.millis)
          state(a).status.value shouldBe "stopping"
          a ! EventSourcedWorkflowActor.ExecuteManual("new", r.ref)
          r.expectMessageType[EventSourcedWorkflowActor.DefinitionRejected]
          state(a).currentExecution should not be empty
        } finally testKit.stop(a)
      }
    }

    "honor an early Stop queued during recovery without launching a replacement" in {
      val calls = new AtomicInteger()
      val engine = new WorkflowExecutionEngine {
        override def execute(
          w: WorkflowDSL.Workflow, c: ReliableRunContext, l: String => Unit
        ): Future[ExecutionResult] = {
          calls.incrementAndGet(); Promise[ExecutionResult]().future
        }
      }
      val id = "stop-during-recovery"
      // The first actor launches one never-ending run and is then stopped by the test kit rather
      // than Stop, leaving that run open in the persisted state.
      val first = spawn(EventSourcedWorkflowActor(id, engine))
      val p = createTestProbe[Any]()
      first ! EventSourcedWorkflowActor.DefineWorkflow(definition(id), 0L, p.ref)
      p.expectMessageType[EventSourcedWorkflowActor.Defined]
      first ! EventSourcedWorkflowActor.ExecuteManual("first", p.ref)
      p.expectMessageType[EventSourcedWorkflowActor.ExecutionAccepted]
      // execute is invoked asynchronously after acceptance, so the count is polled.
      createTestProbe[Any]().awaitAssert(calls.get shouldBe 1)
      testKit.stop(first)

      val recovered = spawn(EventSourcedWorkflowActor(id, engine))
      val ended = watch(recovered)
      // Stop is sent right after spawning, so it can arrive while the journal is still replaying;
      // calls staying at 1 shows recovery launched no replacement run.
      recovered ! EventSourcedWorkflowActor.Stop
      ended.expectMessage("stopped")
      calls.get shouldBe 1
    }

    "fence a recovery launch whose release check returns after Stop" in {
      val calls = new AtomicInteger()
      val first = Promise[ExecutionResult]()
      val checked = Promise[Done]()
      val check = Promise[WorkflowExecutionEngine.ReleaseStatus]()
      val cancelled = Promise[Done]()
      val engine = new WorkflowExecutionEngine {
        override def execute(
          w: WorkflowDSL.Workflow, c: ReliableRunContext, l: String => Unit
        ): Future[ExecutionResult] = {
          calls.incrementAndGet(); first.future
        }
        override def cancelWithin(id: String, timeout: scala.concurrent.duration.FiniteDuration) = {
          checked.trySuccess(Done); check.future
        }
        override def cancel(id: String) = cancelled.future
      }
      val a = spawn(EventSourcedWorkflowActor("stop-recovery-race", engine))
      val p = createTestProbe[Any]()
      val ended = watch(a)
      a ! EventSourcedWorkflowActor.DefineWorkflow(definition("stop-recovery-race"), 0L, p.ref)
      p.expectMessageType[EventSourcedWorkflowActor.Defined]
      a ! EventSourcedWorkflowActor.ExecuteManual("first", p.ref)
      p.expectMessageType[EventSourcedWorkflowActor.ExecutionAccepted]
      // A CommitUnknown failure makes the actor check release through cancelWithin before any
      // recovery attempt; checked marks that the check has started.
      first.success(
        ExecutionResult(
          "failed",
          drained = false,
          "unknown",
          None,
          failure = Some(ExecutionFailure(ExecutionFailure.CommitUnknown, "target-commit"))
        )
      )
      Await.result(checked.future, 3.seconds)
      try {
        // Stop arrives while the release check is still pending.
        a ! EventSourcedWorkflowActor.Stop
        state(a).status.value shouldBe "stopping"
        // Even with Released returned after Stop, no recovery attempt starts: execute is still
        // called once and attemptsStarted stays 0.
        check.success(
          WorkflowExecutionEngine.Released
        )
        ended.expectNoMessage(100.millis)
        calls.get shouldBe 1
        state(a).currentExecution.get.recovery.get.attemptsStarted shouldBe 0
        // Termination waits for cancel to complete, so the actor ends only after the cancellation
        // future succeeds.
        cancelled.success(Done)
        ended.expectMessage("stopped")
      } finally {
        check.trySuccess(WorkflowExecutionEngine.Released)
        cancelled.trySuccess(Done)
        testKit.stop(a)
      }
    }
  }
}
