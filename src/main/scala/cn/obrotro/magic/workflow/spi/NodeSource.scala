package cn.obrotro.magic.workflow.spi

import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, SnapshotBoundary, SourceBatch}
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.snapshot.{SnapshotSplit, SnapshotSplitPlanState}
import org.apache.pekko.{Done, NotUsed}
import org.apache.pekko.stream.scaladsl.Source

import scala.concurrent.{ExecutionContext, Future}

/** A connector that reads rows for nodes of its `nodeType`. */
trait NodeSource:
  def nodeType: String

  /** The plain, non-resumable row stream. */
  def createSource(node: Node, log: String => Unit): Source[String, NotUsed]

/** A source that reads in numbered batches up to a fixed boundary and resumes after a checkpoint. */
trait CheckpointedNodeSource extends NodeSource:

  /** The batches after `checkpoint` (from the start when None) up to `boundary`. */
  def createBatches(
      node: Node,
      executionId: String,
      boundary: SnapshotBoundary,
      checkpoint: Option[BatchCheckpoint],
      log: String => Unit
  )(implicit ec: ExecutionContext): Source[SourceBatch, NotUsed]

  /** Fixes the bound a run reads up to; asked only when the run has none yet. */
  def discoverBoundary(node: Node, checkpoint: Option[BatchCheckpoint], log: String => Unit)(implicit
      ec: ExecutionContext
  ): Future[SnapshotBoundary] =
    Future.successful(SnapshotBoundary(node.id, node.id, None))

  /** The batches as a session whose owner closes the resources; `closeEc` runs the close. */
  def openBatches(
      node: Node,
      executionId: String,
      boundary: SnapshotBoundary,
      checkpoint: Option[BatchCheckpoint],
      log: String => Unit,
      closeEc: ExecutionContext
  )(implicit ec: ExecutionContext): BatchSourceSession =
    BatchSourceSession(createBatches(node, executionId, boundary, checkpoint, log), () => Future.successful(Done))

  /** Called once a batch is committed to the target and journaled. */
  def acknowledgeCommittedBatch(node: Node, batch: SourceBatch, log: String => Unit)(implicit
      ec: ExecutionContext
  ): Future[Done] =
    Future.successful(Done)

/** A source that splits a table into key ranges read and journaled one split at a time. */
trait SnapshotSplitSource:

  /** The split starting after `after`, numbered `index`; None when the plan is exhausted. */
  def discoverSplit(node: Node, plan: SnapshotSplitPlanState, after: Option[String], index: Long)(implicit
      ec: ExecutionContext
  ): Future[Option[SnapshotSplit]]

  /** Reads `split` after `checkpoint`; `closeEc` runs the close. */
  def openSplit(
      node: Node,
      executionId: String,
      plan: SnapshotSplitPlanState,
      split: SnapshotSplit,
      checkpoint: Option[BatchCheckpoint],
      log: String => Unit,
      closeEc: ExecutionContext
  )(implicit ec: ExecutionContext): BatchSourceSession
