/*
 * Checks that cancelling a reliable execution waits for a managed source resource to finish its
 * asynchronous close. It also checks that the execution stays counted as active until that close
 * completes. The stub CDC source opens a session and never delivers a batch, and its close blocks
 * on a promise the test controls. The run is started and then cancelled, and the test checks that
 * the cancellation stays pending while the close is held. Releasing the close must then let the
 * cancellation complete and drop the active count to zero.
 */
package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.WorkflowFixtures.mysqlCdcWorkflow
import cn.obrotro.magic.workflow.TestNodeRegistry
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, BatchCommitResult, SnapshotBoundary, SourceBatch}
import cn.obrotro.magic.workflow.engine.CdcExecutionException
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.spi.{BatchSourceSession, CheckpointedNodeSink, CheckpointedNodeSource, NodeSink, NodeSource}
import com.typesafe.config.ConfigFactory
import org.apache.pekko.Done
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.scalatest.wordspec.AnyWordSpec

import java.util.concurrent.TimeoutException
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future, Promise}

class SourceResourceLifecycleSpec extends AnyWordSpec with STSpec {

  /**
   * Shuts down the suite's actor system and waits up to 10 seconds before the parent teardown
   * runs.
   */
  override def afterAll(): Unit = {
    system.terminate()
    Await.result(system.whenTerminated, 10.seconds)
    super.afterAll()
  }

  private val testRegistry = new TestNodeRegistry()
  /**
   * Local-only system with a short session-control wait timeout layered over the test
   * configuration.
   */
  private implicit val system: ActorSystem[Nothing] =
    ActorSystem(
      Behaviors.empty,
      "source-lifecycle",
      ConfigFactory
        .parseString("pekko.actor.provider=local\npekko.workflow.session-control-wait-timeout=200ms")
        .withFallback(ConfigFactory.load("application-test")))
  private implicit val ec: ExecutionContext = system.executionContext

  "execution release" should {
    "wait for asynchronous resource close after stream cancellation" in {
      lazy val engine = new WorkflowExecutionEngine(_ => Some("test"), testRegistry.snapshot())

      // These three promises let the test see when the resource opens and when its close begins,
      // and decide when that close finishes.
      val opened = Promise[Done]()
      val closeStarted = Promise[Done]()
      val closeFinished = Promise[Done]()

      val source = new NodeSource with CheckpointedNodeSource {
        override val nodeType: String = "mysql.cdc"
        override def createSource(n: Node, log: String => Unit): Source[String, org.apache.pekko.NotUsed] =
          Source.empty

        // Opening never yields a batch; closing waits on closeFinished
        private def session(managed: Boolean): BatchSourceSession =
          BatchSourceSession.resource[Unit](
            () => {
              // trySuccess is used because the session can be built more than once, and completing
              // an already completed promise must not throw.
              opened.trySuccess(Done)
              Future.successful(())
            },
            _ => Promise[Option[SourceBatch]]().future,
            _ => {
              closeStarted.trySuccess(Done)
              closeFinished.future
            },
            managedResource = managed)

        override def createBatches(
            n: Node,
            id: String,
            b: SnapshotBoundary,
            cp: Option[BatchCheckpoint],
            log: String => Unit)(implicit ec: ExecutionContext): Source[SourceBatch, org.apache.pekko.NotUsed] =
          // The plain batch stream uses an unmanaged session, while openBatches below hands the
          // engine a managed one.
          session(false).source

        override def openBatches(
            n: Node,
            id: String,
            b: SnapshotBoundary,
            cp: Option[BatchCheckpoint],
            log: String => Unit,
            closeEc: ExecutionContext)(implicit ec: ExecutionContext): BatchSourceSession = session(true)
      }
      val sink = new NodeSink with CheckpointedNodeSink {
        override val nodeType: String = "mysql.cdc.apply"
        override def createSink(n: Node, log: String => Unit)(implicit ec: ExecutionContext): Sink[String, Future[Done]] =
          Sink.ignore
        override def validateReady(n: Node, log: String => Unit)(implicit ec: ExecutionContext): Future[Done] =
          Future.successful(Done)
        override def commitBatch(
            n: Node,
            w: String,
            e: String,
            b: SourceBatch,
            rows: Vector[String],
            log: String => Unit)(implicit ec: ExecutionContext): Future[BatchCommitResult] =
          // No batch is ever produced, so any commit reaching this sink would fail the run.
          Future.failed(new AssertionError("no data"))
      }
      testRegistry.registerSource(source)
      testRegistry.registerSink(sink)
      val context = new ReliableRunContext(
        executionId = "close-proof",
        executionGeneration = 1L,
        boundary = Some(SnapshotBoundary("source-1", "p", Some("b"))),
        checkpoints = Vector.empty,
        initializeBoundary = _ => Future.successful(Done),
        checkpointCommitted = _ => Future.successful(Done))

      try {
        val running = engine.execute(mysqlCdcWorkflow, context, _ => ())
        Await.result(opened.future, 3.seconds)

        // Cancel only after the resource has opened, so there is a live session for the engine to
        // close.
        val cancellation = engine.cancel(context.executionId)
        Await.result(closeStarted.future, 3.seconds)
        // The cancellation must still be pending 300ms after the close began, because
        // closeFinished has not been completed yet.
        intercept[TimeoutException](Await.ready(cancellation, 300.millis))

        // The run fails with a CDC execution failure that reports release as unconfirmed while the
        // close is still outstanding.
        val failure = Await.result(running.failed, 3.seconds).asInstanceOf[CdcExecutionException]
        failure.failure.releaseConfirmed shouldBe false
        engine.activeReliableExecutionCount shouldBe 1

        // Letting the close finish should complete the cancellation and remove the execution from
        // the active set.
        closeFinished.success(Done)
        Await.result(cancellation, 3.seconds) shouldBe Done
        engine.activeReliableExecutionCount shouldBe 0
      } finally {
        // Unblocks the close even if an assertion failed earlier, so no close stays hanging.
        // trySuccess tolerates the promise already being completed above.
        closeFinished.trySuccess(Done)
        testRegistry.unregisterSource(source.nodeType, source)
        testRegistry.unregisterSink(sink.nodeType, sink)
      }
    }
  }
}
