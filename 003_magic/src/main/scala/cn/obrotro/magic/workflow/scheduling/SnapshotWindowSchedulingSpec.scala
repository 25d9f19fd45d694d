/*
 * Tests a windowed run of SnapshotSplitExecutor using an in-memory split-state store and a stub
 * source and sink. Two fresh executors each run one window and share only the saved state. The
 * source reports an upper bound of "20" and gives out splits one index wide, and each split
 * session emits a single batch. The sink fails on any repeated batch id. The first window must
 * yield at 16 with no open splits, and the second must complete at 20 under the same plan, with no
 * retries recorded.
 */
package cn.obrotro.magic.workflow.scheduling

import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, BatchId, Committed, SnapshotBoundary, SourceBatch, SourceCursor}
import cn.obrotro.magic.workflow.execution.SnapshotSplitRunContext
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Node, Position}
import cn.obrotro.magic.workflow.snapshot.{SnapshotSplit, SnapshotSplitExecutor, SnapshotSplitPlanState, SnapshotSplitState, SnapshotWindowCompleted, SnapshotWindowYielded}
import cn.obrotro.magic.workflow.spi.{BatchSourceSession, CheckpointedNodeSink, CheckpointedNodeSource, NodeSink, NodeSource, SnapshotSplitSource}
import com.typesafe.config.ConfigFactory
import org.apache.pekko.Done
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.apache.pekko.stream.SystemMaterializer
import org.scalatest.Assertions
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.{JsNumber, JsObject}

import scala.concurrent.{Await, Future}
import scala.concurrent.duration.DurationInt

class SnapshotWindowSchedulingSpec extends AnyWordSpec with Matchers {

  "scheduled snapshot windows" should {
    "yield after a fully retired window without changing identity or spending recovery attempts" in {
      val config = ConfigFactory.parseString("pekko.actor.provider=local")
        .withFallback(ConfigFactory.load("application-test"))
      val kit = ActorTestKit("window-yield", config)
      implicit val system: org.apache.pekko.actor.typed.ActorSystem[Nothing] = kit.system
      implicit val ec: scala.concurrent.ExecutionContext = system.executionContext
      implicit val mat: org.apache.pekko.stream.Materializer = SystemMaterializer(system).materializer

      /**
       * Guards every mutable counter and the saved state, because the context, session and sink
       * callbacks run on execution-context threads.
       */
      val lock = new Object
      var saved = Option.empty[SnapshotSplitState]
      var retries = 0
      var batches = Set.empty[String]
      var opens = 0
      var closes = 0
      /**
       * Loads return the current saved state. Updates go through SnapshotSplitState.advance: Right
       * is stored and returned, Left becomes a failed future. Only RetrySnapshotSplit updates bump
       * retries, so a final zero shows no recovery attempt was spent.
       */
      val context = new SnapshotSplitRunContext(
        () => lock.synchronized(Future.successful(saved)),
        update => lock.synchronized {
          SnapshotSplitState.advance(saved, update) match {
            case Right(next) =>
              saved = Some(next)
              if (update.isInstanceOf[cn.obrotro.magic.workflow.snapshot.RetrySnapshotSplit]) retries += 1
              Future.successful(next)
            case Left(error) => Future.failed(new IllegalStateException(error))
          }
        })
      val source = new NodeSource with CheckpointedNodeSource with SnapshotSplitSource {
        override def nodeType: String = "test"
        override def createSource(n: Node, l: String => Unit): Source[String, org.apache.pekko.NotUsed] = Source.empty
        override def createBatches(n: Node, e: String, b: SnapshotBoundary, r: Option[BatchCheckpoint], l: String => Unit)
                                  (implicit c: scala.concurrent.ExecutionContext): Source[SourceBatch, org.apache.pekko.NotUsed] = Source.empty
        override def discoverBoundary(n: Node, r: Option[BatchCheckpoint], l: String => Unit)(implicit c: scala.concurrent.ExecutionContext) =
          Future.successful(SnapshotBoundary(n.id, "legacy", Some("20")))
        // The split id is the plan id plus the index, and the upper bound is index + 1, so index 3
        // yields upper "4".
        override def discoverSplit(n: Node, p: SnapshotSplitPlanState, lower: Option[String], i: Long)(implicit c: scala.concurrent.ExecutionContext) =
          Future.successful(Some(SnapshotSplit(s"${p.id}:$i", i, lower, (i + 1).toString)))
        override def openSplit(
            n: Node, e: String, p: SnapshotSplitPlanState, s: SnapshotSplit,
            c: Option[BatchCheckpoint], l: String => Unit, ce: scala.concurrent.ExecutionContext)(implicit x: scala.concurrent.ExecutionContext): BatchSourceSession = {
          lock.synchronized {
            opens += 1
          }
          // The batch id hashes the execution, node, split id and sequence 0. Each split therefore
          // gets a distinct id, and replaying a split under the same execution would repeat it.
          val batch = SourceBatch(
            n.id, s.id, 0, BatchId.sha256(e, n.id, s.id, 0),
            SourceCursor(cn.obrotro.magic.workflow.snapshot.SnapshotSplitState.CursorKind, s.upper, s.upper), Vector("row"))
          // The close callback counts closes, so equal open and close counts show every session
          // was closed.
          BatchSourceSession(Source.single(batch), () => { lock.synchronized { closes += 1 }; Future.successful(Done) })
        }
      }
      val sink = new NodeSink with CheckpointedNodeSink {
        override def nodeType: String = "target"
        override def createSink(n: Node, l: String => Unit)(implicit c: scala.concurrent.ExecutionContext): Sink[String, Future[Done]] = Sink.ignore
        override def validateReady(n: Node, l: String => Unit)(implicit c: scala.concurrent.ExecutionContext) = Future.successful(Done)
        override def commitBatch(n: Node, w: String, e: String, b: SourceBatch, r: Vector[String], l: String => Unit)
                                (implicit c: scala.concurrent.ExecutionContext): Future[Committed] = {
          lock.synchronized {
            // Fails the commit if this batch id was already seen, which catches any split replayed
            // across windows.
            Assertions.assert(!batches(b.batchId))
            batches += b.batchId
          }
          Future.successful(Committed(BatchCheckpoint(b.sourceNodeId, b.partitionId, b.batchSequence, b.batchId, b.cursor, 1, 1)))
        }
      }
      val node = Node("s", "source", "test", "s", Position(0, 0),
        JsObject("chunkSize" -> JsNumber(1), "splitRows" -> JsNumber(1)))
      /**
       * Builds a new executor on each call with the same execution id "same-execution", so the
       * second window can resume only from the state held by context.
       */
      def executor() = new SnapshotSplitExecutor(
        source, sink, node, node.copy("t"), "w", "same-execution", 1, context,
        () => Future.successful(Done), _ => (), _ => (), _ => (), ec, ec)
      try {
        // Captures the plan to check that the second window keeps the same plan identity.
        Await.result(executor().runWindow(), 10.seconds) shouldBe SnapshotWindowYielded(16L)
        val plan = saved.get.plan
        saved.get.nextIndex shouldBe 16L
        saved.get.splits shouldBe empty
        opens shouldBe 16
        closes shouldBe 16
        retries shouldBe 0

        // Resumes at index 16 and completes at 20. The open, close and batch counts are cumulative
        // over both windows, so each of the 20 splits ran exactly once.
        Await.result(executor().runWindow(), 10.seconds) shouldBe SnapshotWindowCompleted(20L)
        saved.get.plan shouldBe plan
        saved.get.enumerated shouldBe true
        opens shouldBe 20
        closes shouldBe 20
        retries shouldBe 0
        batches.size shouldBe 20
      } finally kit.shutdownTestKit()
    }
  }
}
