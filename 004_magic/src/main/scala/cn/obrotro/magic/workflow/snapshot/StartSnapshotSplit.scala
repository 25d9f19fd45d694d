package cn.obrotro.magic.workflow.snapshot

/**
 * Names the split only by its String id and carries no attempt number.
 */
final case class StartSnapshotSplit(id: String) extends SnapshotSplitUpdate
