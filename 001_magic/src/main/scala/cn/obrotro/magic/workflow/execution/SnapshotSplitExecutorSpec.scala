/*
 * Tests how SnapshotSplitExecutor accounts for split releases when a reader fails while other work
 * is still in flight. Each test wires an in-memory split state store guarded by a lock, a stub
 * split source and a stub checkpointed target into the executor. Promises mark each stage so the
 * test can wait for exact points in the run. The first test checks that a target commit already
 * admitted finishes, and its page is journaled, before the failed run completes and the split is
 * blocked. The second checks that a split whose close fails gets blocked and that no reader opens
 * beyond the failed one and its sibling.
 */
package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.workflow.checkpoint.{
  BatchCheckpoint,
  BatchCommitResult,
  BatchId,
  Committed,
  SnapshotBoundary,
  SourceBatch,
  SourceCursor
}
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Node, Position}
import cn.obrotro.magic.workflow.snapshot.{
  BlockSnapshotSplit,
  CommitSnapshotPage,
  SnapshotSplit,
  SnapshotSplitExecutor,
  SnapshotSplitPlanState,
  SnapshotSplitState,
  SnapshotSplitUpdate
}
import cn.obrotro.magic.workflow.snapshot.SnapshotSplitState.CursorKind
import cn.obrotro.magic.workflow.spi.{
  BatchSourceSession,
  CheckpointedNodeSink,
  CheckpointedNodeSource,
  NodeSink,
  NodeSource,
  SnapshotSplitSource
}
import com.typesafe.config.ConfigFactory
import org.apache.pekko.Done
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.stream.SystemMaterializer
import org.apache.pekko.stream.scaladsl.{ Sink, Source }
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.{ JsNumber, JsObject }

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ Await, ExecutionContext, Future, Promise }

class SnapshotSplitExecutorSpec extends AnyWordSpec with Matchers {

  "split release accounting" should {
    "drain an admitted target commit before reacting to an upstream failure" in {
      /**
       * Each test gets its own actor system, forced to the local provider with the test
       * configuration as fallback, and shuts it down in the finally block.
       */
      val kit =
        ActorTestKit("split-target-drain", ConfigFactory.parseString("pekko.actor.provider=local").withFallback(ConfigFactory.load("application-test")))
      implicit val system    = kit.system
      implicit val ec        = system.executionContext
      implicit val mat       = SystemMaterializer(system).materializer
      /**
       * These promises mark stages the executor reaches, so the test waits on them instead of
       * sleeping; trySuccess lets repeated triggers pass harmlessly.
       */
      val readerFailed       = Promise[Done]()
      val closeStarted       = Promise[Done]()
      val targetStarted      = Promise[Done]()
      val targetCompletion   = Promise[BatchCommitResult]()
      val blockJournaled     = Promise[Done]()
      val pageJournaled      = Promise[Done]()
      val stateLock          = new Object
      /**
       * stored is the only persisted split state; both the read port and the update port take
       * stateLock, so advance always sees the value left by the previous update.
       */
      var stored: Option[SnapshotSplitState] = Option.empty
      /**
       * Filled in by openSplit so the test can later build a Committed checkpoint whose fields
       * match the batch the target received.
       */
      var batch: SourceBatch = null

      /**
       * advance validates the transition from the stored state; on Right the new state is kept and
       * page commits or block updates complete their journaling promise, on Left the error text
       * becomes a failed future the executor must handle.
       */
      val savePort: (SnapshotSplitUpdate) => Future[SnapshotSplitState] = (update) =>
        stateLock.synchronized(SnapshotSplitState.advance(stored, update) match {
          case Right(next) =>
            stored = Some(next)
            update match {
              case _: CommitSnapshotPage => pageJournaled.trySuccess(Done)
              case _: BlockSnapshotSplit => blockJournaled.trySuccess(Done)
              case _                     => ()
            }
            Future.successful(next)
          case Left(error) => Future.failed(new IllegalStateException(error))
        })

      val context = SnapshotSplitRunContext(
        read = () => stateLock.synchronized(Future.successful(stored)),
        update = savePort
      )

      val source = new NodeSource with CheckpointedNodeSource with SnapshotSplitSource {
        override def nodeType: String = "test-split"
        override def createSource(node: Node, logInfo: String => Unit): Source[String, org.apache.pekko.NotUsed] = Source.empty
        override def createBatches(
            node: Node,
            executionId: String,
            boundary: SnapshotBoundary,
            initial: Option[BatchCheckpoint],
            logInfo: String => Unit
        )(implicit ec: ExecutionContext): Source[SourceBatch, org.apache.pekko.NotUsed] = Source.empty
        override def discoverBoundary(
            node: Node,
            initial: Option[BatchCheckpoint],
            logInfo: String => Unit
        )(implicit ec: ExecutionContext): Future[SnapshotBoundary] =
          // The boundary, every discovered split and the batch cursor all use the value "1", so
          // the plan holds a single one-row split.
          Future.successful(SnapshotBoundary(node.id, "old", Some("1")))

        override def discoverSplit(
            node: Node,
            plan: SnapshotSplitPlanState,
            after: Option[String],
            index: Long
        )(implicit ec: ExecutionContext): Future[Some[SnapshotSplit]] =
          // Split ids join the plan id and the index, for example index 0 gives "<plan id>:0";
          // after is passed through unchanged.
          Future.successful(Some(SnapshotSplit(s"${plan.id}:$index", index, after, "1")))

        override def openSplit(
            node: Node,
            executionId: String,
            plan: SnapshotSplitPlanState,
            split: SnapshotSplit,
            initial: Option[BatchCheckpoint],
            logInfo: String => Unit,
            closeEc: ExecutionContext
        )(implicit ec: ExecutionContext): BatchSourceSession = {
          // One batch at sequence 0 with one row; its id is a SHA-256 over execution, node, split
          // and sequence.
          batch = SourceBatch(
            node.id,
            split.id,
            0L,
            BatchId.sha256(executionId, node.id, split.id, 0L),
            SourceCursor(CursorKind, "1", "1"),
            Vector("""{"id":"1"}""")
          )
          // Counts response calls: the first returns the batch, every later call takes the failing
          // branch.
          val reads = new java.util.concurrent.atomic.AtomicInteger()

          BatchSourceSession.resource(
            acquire = () => Future.successful(Done),
            response = (_: Done) => {
              if (reads.getAndIncrement() == 0) Future.successful(Some(batch))
              else
                // the second read fails only once the target commit has been admitted
                targetStarted.future.flatMap { _ =>
                  // Tells the test the reader failure is now under way while the target commit is
                  // still pending.
                  readerFailed.trySuccess(Done)
                  Future.failed(new IllegalStateException("reader failed while target pending"))
                }(ec)
            },
            close = (_: Done) => {
              // Records that the session was closed so the test can confirm the reader is released
              // after the drain.
              closeStarted.trySuccess(Done)
              Future.successful(Done)
            },
            useHostRuntime = false,
            splitReleaseOwnedByLease = true
          )
        }
      }

      val target = new NodeSink with CheckpointedNodeSink {
        override def nodeType: String = "test-target"
        override def createSink(node: Node, logInfo: String => Unit)(implicit ec: ExecutionContext): Sink[String, Future[Done]] = Sink.ignore
        override def validateReady(node: Node, logInfo: String => Unit)(implicit
            ec: ExecutionContext
        ): Future[Done.type] = Future.successful(Done)
        override def commitBatch(
            node: Node,
            workflowId: String,
            executionId: String,
            batch: SourceBatch,
            rows: Vector[String],
            logInfo: String => Unit
        )(implicit ec: ExecutionContext): Future[BatchCommitResult] = {
          // Signals that the commit was admitted, then stays pending until the test completes
          // targetCompletion.
          targetStarted.trySuccess(Done)
          targetCompletion.future
        }
      }

      /**
       * One row per split and one row per chunk, matching the single-row batch above.
       */
      val node = Node("s", "source", "test-split", "s", Position(0.0, 0.0), JsObject("splitRows" -> JsNumber(1), "chunkSize" -> JsNumber(1)))
      try {
        val running = new SnapshotSplitExecutor(
          source,
          target,
          node,
          node.copy(id = "target"),
          "w",
          "e",
          1L,
          context,
          () => Future.successful(Done),
          _ => (),
          _ => (),
          _ => (),
          ec,
          ec
        ).run()

        // Blocks until the reader has failed, which can only happen after the target commit was
        // admitted.
        Await.result(readerFailed.future, 5.seconds)
        // Await.ready throws TimeoutException if the run is still pending after 500 ms, showing
        // the executor waits on the admitted commit instead of failing at once.
        intercept[java.util.concurrent.TimeoutException](Await.ready(running, 500.millis))
        // The split must not be blocked while its commit is still outstanding.
        blockJournaled.isCompleted shouldBe false

        // Finishes the pending commit with a checkpoint copied from the emitted batch, carrying
        // counts of 1 and 1.
        targetCompletion.success(Committed(BatchCheckpoint(
          batch.sourceNodeId,
          batch.partitionId,
          batch.batchSequence,
          batch.batchId,
          batch.cursor,
          1L,
          1L
        )))
        // Once the commit drains, the run still ends with the reader's failure.
        intercept[Exception](Await.result(running, 5.seconds))
        // The committed page, the close and the block must all follow the drain.
        Await.result(pageJournaled.future, 5.seconds)
        Await.result(closeStarted.future, 5.seconds)
        Await.result(blockJournaled.future, 5.seconds)
      } finally {
        // Releases a commit left hanging if the test failed early; after a normal run the promise
        // is already complete and this does nothing.
        targetCompletion.tryFailure(new IllegalStateException("test cleanup"))
        kit.shutdownTestKit()
      }
    }

    "stop opening new readers after an unconfirmed release while draining an admitted sibling" in {
      val kit = ActorTestKit("split-release", ConfigFactory.parseString("pekko.actor.provider=local").withFallback(ConfigFactory.load("application-test")))
      implicit val system = kit.system
      implicit val ec     = kit.system.executionContext
      implicit val mat    = SystemMaterializer(system).materializer
      val sibling         = Promise[Done]()
      val blockJournaled  = Promise[Done]()
      /**
       * Counts openSplit calls to bound how many readers the executor starts.
       */
      val opened          = new java.util.concurrent.atomic.AtomicInteger()
      val stateLock       = new Object
      var stored: Option[SnapshotSplitState] = Option.empty

      val savePort: (SnapshotSplitUpdate) => Future[SnapshotSplitState] = (update) =>
        stateLock.synchronized(SnapshotSplitState.advance(stored, update) match {
          case Right(next) =>
            stored = Some(next)
            update match {
              case _: BlockSnapshotSplit => blockJournaled.trySuccess(Done)
              case _                     => ()
            }
            Future.successful(next)
          case Left(error) => Future.failed(new IllegalStateException(error))
        })

      val context = SnapshotSplitRunContext(
        read = () => stateLock.synchronized(Future.successful(stored)),
        update = savePort
      )

      val source = new NodeSource with CheckpointedNodeSource with SnapshotSplitSource {
        override def nodeType: String = "test-split"
        override def createSource(node: Node, logInfo: String => Unit): Source[String, org.apache.pekko.NotUsed] = Source.empty
        override def createBatches(
            node: Node,
            executionId: String,
            boundary: SnapshotBoundary,
            initial: Option[BatchCheckpoint],
            logInfo: String => Unit
        )(implicit ec: ExecutionContext): Source[SourceBatch, org.apache.pekko.NotUsed] = Source.empty
        override def discoverBoundary(
            node: Node,
            initial: Option[BatchCheckpoint],
            logInfo: String => Unit
        )(implicit ec: ExecutionContext): Future[SnapshotBoundary] =
          // The boundary "12" leaves room for several splits of width 2.
          Future.successful(SnapshotBoundary(node.id, "old", Some("12")))

        override def discoverSplit(
            node: Node,
            plan: SnapshotSplitPlanState,
            after: Option[String],
            index: Long
        )(implicit ec: ExecutionContext): Future[Some[SnapshotSplit]] =
          // Each split ends at (index + 1) * 2: index 0 ends at "2", index 1 at "4", so the plan
          // keeps offering further splits.
          Future.successful(Some(SnapshotSplit(s"${plan.id}:$index", index, after, ((index + 1) * 2).toString)))

        override def openSplit(
            node: Node,
            executionId: String,
            plan: SnapshotSplitPlanState,
            split: SnapshotSplit,
            initial: Option[BatchCheckpoint],
            logInfo: String => Unit,
            closeEc: ExecutionContext
        )(implicit ec: ExecutionContext): BatchSourceSession = {
          opened.incrementAndGet()
          // the first split fails and its release cannot be confirmed; later splits wait on the sibling
          if (split.index == 0L)
            // Split 0 fails at once and its close also fails, so its release cannot be confirmed.
            new BatchSourceSession(
              Source.failed(new IllegalStateException("reader failure")),
              () => Future.failed(new IllegalStateException("close unknown"))
            )
          else
            // Later splits emit nothing until the sibling promise completes, then finish empty,
            // keeping them admitted but idle.
            new BatchSourceSession(
              Source.future(sibling.future).mapConcat(_ => List.empty[SourceBatch]),
              () => Future.successful(Done)
            )
        }
      }

      val target = new NodeSink with CheckpointedNodeSink {
        override def nodeType: String = "test-target"
        override def createSink(node: Node, logInfo: String => Unit)(implicit ec: ExecutionContext): Sink[String, Future[Done]] = Sink.ignore
        override def validateReady(node: Node, logInfo: String => Unit)(implicit
            ec: ExecutionContext
        ): Future[Done.type] = Future.successful(Done)
        override def commitBatch(
            node: Node,
            workflowId: String,
            executionId: String,
            batch: SourceBatch,
            rows: Vector[String],
            logInfo: String => Unit
        )(implicit ec: ExecutionContext): Future[Nothing] =
          // No split produces rows, so any commit reaching the target fails the run loudly.
          Future.failed(new AssertionError("no rows expected"))
      }

      /**
       * Two rows per split and one per chunk.
       */
      val node = Node("s", "source", "test-split", "s", Position(0.0, 0.0), JsObject("splitRows" -> JsNumber(2), "chunkSize" -> JsNumber(1)))
      try {
        val running = new SnapshotSplitExecutor(
          source,
          target,
          node,
          node.copy(id = "target"),
          "w",
          "e",
          1L,
          context,
          () => Future.successful(Done),
          _ => (),
          _ => (),
          _ => (),
          ec,
          ec
        ).run()

        // Waits until split 0 has been blocked in the state store.
        Await.result(blockJournaled.future, 5.seconds)
        // Lets the pending sibling finish so the run can drain and end.
        sibling.trySuccess(Done)
        // The run must still fail because of split 0.
        intercept[Exception](Await.result(running, 5.seconds))
        // At most the failed split and its sibling may have been opened; a third would mean new
        // readers started after the unconfirmed release.
        opened.get() should be <= 2
      } finally {
        // Completes the sibling on every path so its stream cannot keep the actor system busy
        // during shutdown.
        sibling.trySuccess(Done)
        kit.shutdownTestKit()
      }
    }
  }
}
