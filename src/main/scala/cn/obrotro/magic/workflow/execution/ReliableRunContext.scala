package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, SnapshotBoundary}
import cn.obrotro.magic.workflow.scheduling.TableGrant
import org.apache.pekko.Done

import scala.concurrent.Future

/**
 * What the journal holds for one attempt of a resumable run, and how the run reports progress:
 * `initializeBoundary` records the boundary it discovered, `checkpointCommitted` journals each
 * committed batch before the source is acknowledged. `executionGeneration` tells attempts apart.
 */
final case class ReliableRunContext(
    executionId: String,
    executionGeneration: Long,
    boundary: Option[SnapshotBoundary],
    checkpoints: Vector[BatchCheckpoint],
    initializeBoundary: SnapshotBoundary => Future[Done],
    checkpointCommitted: BatchCheckpoint => Future[Done],
    splitContext: Option[SnapshotSplitRunContext] = None,
    schedulingGrant: Option[TableGrant] = None
)
