package cn.obrotro.magic.workflow.spi

import cn.obrotro.magic.workflow.checkpoint.{BatchCommitResult, SourceBatch}
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import org.apache.pekko.Done
import org.apache.pekko.stream.scaladsl.Sink

import scala.concurrent.{ExecutionContext, Future}

/** A connector that writes rows for nodes of its `nodeType`. */
trait NodeSink:
  def nodeType: String

  /** The plain, non-resumable row sink. */
  def createSink(node: Node, log: String => Unit)(implicit ec: ExecutionContext): Sink[String, Future[Done]]

/** A sink that commits whole batches, each at most once. */
trait CheckpointedNodeSink extends NodeSink:

  /** Checks the target before any batch is read. */
  def validateReady(node: Node, log: String => Unit)(implicit ec: ExecutionContext): Future[Done]

  /** Writes `rows` of `batch`; a batch written before answers AlreadyCommitted. */
  def commitBatch(
      node: Node,
      workflowId: String,
      executionId: String,
      batch: SourceBatch,
      rows: Vector[String],
      log: String => Unit
  )(implicit ec: ExecutionContext): Future[BatchCommitResult]

/** A checkpointed sink that split snapshots may write to. */
trait SnapshotSplitSink extends CheckpointedNodeSink:

  /** Checks the target before any split reader opens. */
  def validateSnapshotReady(node: Node, ec: ExecutionContext): Future[Done]
