package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.workflow.snapshot.{SnapshotSplitState, SnapshotSplitUpdate}

import scala.concurrent.Future

/**
 * The durable split progress of a run: `read` loads it, `update` journals one transition and
 * answers the new state (a rejected transition fails the future).
 */
final case class SnapshotSplitRunContext(
    read: () => Future[Option[SnapshotSplitState]],
    update: SnapshotSplitUpdate => Future[SnapshotSplitState]
)
