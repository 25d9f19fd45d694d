/*
 * Proves that a workflow entity rebuilds its state from its journal and snapshots after being
 * stopped. A first actor defines the CDC fixture and runs one manual execution through stub
 * adapters until its summary says Completed, then it is stopped. A second actor with the same id
 * must report the same revision, no current execution and one completed summary of two rows. It
 * must also turn away the old request id as a duplicate.
 */
package cn.obrotro.magic.workflow.actors

import cn.obrotro.magic.common.CborSerializable
import cn.obrotro.magic.workflow.WorkflowFixtures
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor._
import cn.obrotro.magic.workflow.checkpoint._
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.spi.{CheckpointedNodeSink, CheckpointedNodeSource}
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ScalaTestWithActorTestKit
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.apache.pekko.{Done, NotUsed}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpecLike

import scala.concurrent.{ExecutionContext, Future}

object EventSourcedWorkflowActorRecoverySpec {

  /** The snapshot layout of `WorkflowState` before split snapshots, admission and source progress. */
  final case class LegacyWorkflowState(
      workflowJson: Option[String],
      revision: Long,
      status: WorkflowStatus,
      currentExecution: Option[ExecutionState],
      recentExecutions: Vector[StoredExecutionSummary],
      lastAcceptedTriggerBySchedule: Vector[ScheduleWatermark],
      manualRequests: Vector[ManualRequestRecord]
  ) extends CborSerializable
}

/**
 * A snapshot every two events, so the restart reads a snapshot and the events after it. The first
 * write starts the JDBC journal, which on a loaded machine can take longer than the 3s default.
 */
class EventSourcedWorkflowActorRecoverySpec
    extends ScalaTestWithActorTestKit(
      ConfigFactory
        .parseString("pekko.workflow.event-sourcing.snapshot-every=2\npekko.actor.testkit.typed.single-expect-default=10s")
        .withFallback(CdcCommitRecoverySpec.config)
    )
    with AnyWordSpecLike
    with Matchers {

  implicit private val ec: ExecutionContext = system.executionContext

  "a workflow entity" should {
    "run a defined workflow to completion and read it back after a restart from its journal" in {
      // Stub source whose row stream is empty and whose createBatches emits two one-row batches,
      // sequences 0 and 1, ignoring any checkpoint. A completed run therefore carries 2 rows.
      val source = new CheckpointedNodeSource {
        val nodeType = "mysql.cdc"
        def createSource(node: Node, log: String => Unit): Source[String, NotUsed] = Source.empty
        def createBatches(
            node: Node,
            executionId: String,
            boundary: SnapshotBoundary,
            checkpoint: Option[BatchCheckpoint],
            log: String => Unit
        )(implicit ec: ExecutionContext): Source[SourceBatch, NotUsed] =
          Source(Vector(0L, 1L).map { n =>
            // The id is hashed from execution id, node id, partition and sequence, so the same
            // inputs give the same batch id.
            val id = BatchId.sha256(executionId, node.id, boundary.partitionId, n)
            SourceBatch(node.id, boundary.partitionId, n, id, SourceCursor("test", n.toString, "1"), Vector(s"row-$n"))
          })
      }
      // Stub sink that writes nothing and answers every batch with Committed, echoing the batch's
      // position with both trailing counts set to 1.
      val sink = new CheckpointedNodeSink {
        val nodeType = "mysql.cdc.apply"
        def createSink(node: Node, log: String => Unit)(implicit ec: ExecutionContext): Sink[String, Future[Done]] =
          Sink.ignore
        def validateReady(node: Node, log: String => Unit)(implicit ec: ExecutionContext): Future[Done] =
          Future.successful(Done)
        def commitBatch(node: Node, workflowId: String, executionId: String, batch: SourceBatch, rows: Vector[String], log: String => Unit)(
            implicit ec: ExecutionContext
        ): Future[BatchCommitResult] =
          Future.successful(
            Committed(BatchCheckpoint(batch.sourceNodeId, batch.partitionId, batch.batchSequence, batch.batchId, batch.cursor, 1L, 1L))
          )
      }
      // Registering the stubs under the fixture's node types makes the CDC workflow's source and
      // sink resolve to them.
      val engine = new WorkflowExecutionEngine(registry = NodeRegistry.builtins.withSource(source).withSink(sink))
      val probe  = createTestProbe[Reply]()
      val first  = spawn(EventSourcedWorkflowActor("journaled", engine))
      first ! DefineWorkflow(WorkflowFixtures.mysqlCdcWorkflow.copy(id = "journaled"), 0L, probe.ref)
      // Defining against revision 0 yields revision 1, which the restarted actor must still
      // report.
      probe.expectMessage(Defined("journaled", 1L))
      // Request id once is replayed after the restart to show that deduplication survives
      // recovery.
      first ! ExecuteManual("once", probe.ref)
      val id = probe.expectMessageType[ExecutionAccepted].executionId
      // The run finishes asynchronously, so the summary is asked for again until awaitAssert stops
      // failing.
      probe.awaitAssert {
        first ! GetSummary(probe.ref)
        probe.expectMessageType[WorkflowSummary].status shouldBe Completed
      }
      // Stopping the first actor before spawning the second leaves one instance writing under this
      // persistence id.
      testKit.stop(first)

      // Same entity id and engine: everything this actor reports comes from replaying the stored
      // snapshot and the events after it.
      val restarted = spawn(EventSourcedWorkflowActor("journaled", engine))
      restarted ! GetSummary(probe.ref)
      val read = probe.expectMessageType[WorkflowSummary]
      read.revision shouldBe 1L
      read.status shouldBe Completed
      read.currentExecution shouldBe None
      // Two stub batches of one row each give the stored count of 2; skipped is false because the
      // execution really ran.
      read.recentExecutions.map(e => (e.executionId, e.status, e.skipped, e.result.flatMap(_.rows))) shouldBe
        Vector((id, "completed", false, Some(2L)))
      // The request id is remembered across the restart, so the same request runs nothing new.
      restarted ! ExecuteManual("once", probe.ref)
      probe.expectMessage(DuplicateExecution("once", id))
    }
  }
}
