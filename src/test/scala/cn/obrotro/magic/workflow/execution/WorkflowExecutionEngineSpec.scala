/*
 * Runs WorkflowExecutionEngine end to end in a local actor system. A row run pushes three strings
 * from a stub query source through the fixture's transform into the console sink, whose log
 * callback collects them. A reliable run feeds two stub batches through a checkpointed sink,
 * recording every callback in one queue. That queue lets the test assert the exact order of
 * boundary, commit, journal and acknowledgement.
 */
package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.WorkflowFixtures
import cn.obrotro.magic.workflow.checkpoint.*
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.spi.{CheckpointedNodeSink, CheckpointedNodeSource, NodeSource}
import com.typesafe.config.ConfigFactory
import org.apache.pekko.{Done, NotUsed}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.scalatest.wordspec.AnyWordSpec

import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

/** Both kinds of run, end to end through the builtin console sink and test adapters. */
class WorkflowExecutionEngineSpec extends AnyWordSpec with STSpec:
  implicit private val system: ActorSystem[Nothing] =
    ActorSystem(Behaviors.empty, "engine-runs", ConfigFactory.parseString("pekko.actor.provider=local"))
  implicit private val ec: ExecutionContext = system.executionContext

  /**
   * Waits for termination so the system is gone before the suite ends.
   */
  override def afterAll(): Unit =
    system.terminate()
    Await.result(system.whenTerminated, 10.seconds)
    super.afterAll()

  "a row run" should {
    "carry every source row through the transform into the console sink" in {
      // Registered as mysql.query, the node type of linearWorkflow's source, so the fixture
      // resolves to it.
      val rows = new NodeSource:
        val nodeType = "mysql.query"
        def createSource(node: Node, log: String => Unit): Source[String, NotUsed] = Source(Vector("a", "b", "c"))
      // A concurrent queue, because the log callback may be called from stream threads.
      val logged = ConcurrentLinkedQueue[String]()
      val engine = WorkflowExecutionEngine(registry = NodeRegistry.builtins.withSource(rows))
      // The given log function is where the console sink writes each row. The transform passes a,
      // b and c through unchanged, so rows reports 3.
      val result = Await.result(engine.execute(WorkflowFixtures.linearWorkflow, "rows")(using logged.add(_)), 5.seconds)
      result.status shouldBe "completed"
      result.rows shouldBe Some(3L)
      logged.asScala.toVector shouldBe Vector("a", "b", "c")
    }
  }

  "a reliable run" should {
    "commit, journal and acknowledge each batch in order up to the boundary, then complete" in {
      val events = ConcurrentLinkedQueue[String]()
      // Each batch holds one row, and its id is hashed from execution cdc, node source-1,
      // partition p and its sequence.
      def batch(sequence: Long) = SourceBatch("source-1", "p", sequence, BatchId.sha256("cdc", "source-1", "p", sequence),
        SourceCursor("test", sequence.toString, "1"), Vector(s"row-$sequence"))
      val source = new CheckpointedNodeSource:
        val nodeType = "mysql.cdc"
        def createSource(node: Node, log: String => Unit): Source[String, NotUsed] = Source.empty
        def createBatches(node: Node, executionId: String, boundary: SnapshotBoundary, checkpoint: Option[BatchCheckpoint],
            log: String => Unit)(implicit ec: ExecutionContext): Source[SourceBatch, NotUsed] =
          Source(Vector(batch(0), batch(1)))
        // Acknowledgement has a default on CheckpointedNodeSource; this override only records when
        // it happens.
        override def acknowledgeCommittedBatch(node: Node, batch: SourceBatch, log: String => Unit)(implicit
            ec: ExecutionContext): Future[Done] =
          events.add(s"ACK ${batch.batchSequence}")
          Future.successful(Done)
      val sink = new CheckpointedNodeSink:
        val nodeType = "mysql.cdc.apply"
        def createSink(node: Node, log: String => Unit)(implicit ec: ExecutionContext): Sink[String, Future[Done]] = Sink.ignore
        def validateReady(node: Node, log: String => Unit)(implicit ec: ExecutionContext): Future[Done] = Future.successful(Done)
        def commitBatch(node: Node, workflowId: String, executionId: String, batch: SourceBatch, rows: Vector[String],
            log: String => Unit)(implicit ec: ExecutionContext): Future[BatchCommitResult] =
          events.add(s"T ${batch.batchSequence}")
          Future.successful(Committed(BatchCheckpoint(batch.sourceNodeId, batch.partitionId, batch.batchSequence,
            batch.batchId, batch.cursor, rows.size, rows.size)))
      val engine = WorkflowExecutionEngine(registry = NodeRegistry.builtins.withSource(source).withSink(sink))
      // The boundary callback records the source node id, and the journal callback records each
      // checkpoint's sequence as J.
      val context = ReliableRunContext("cdc", 1L, None, Vector.empty,
        boundary => Future.successful { events.add(s"boundary ${boundary.sourceNodeId}"); Done },
        checkpoint => Future.successful { events.add(s"J ${checkpoint.batchSequence}"); Done })
      val result = Await.result(engine.execute(WorkflowFixtures.mysqlCdcWorkflow, context, _ => ()), 5.seconds)
      result.status shouldBe "completed"
      result.rows shouldBe Some(2L)
      // The boundary comes first, then each batch is committed (T), journaled (J) and acknowledged
      // (ACK) before the next batch is committed.
      events.asScala.toVector shouldBe Vector("boundary source-1", "T 0", "J 0", "ACK 0", "T 1", "J 1", "ACK 1")
      // Back to 0 after completion, so the engine has dropped the execution from its active set.
      engine.activeReliableExecutionCount shouldBe 0
    }
  }
