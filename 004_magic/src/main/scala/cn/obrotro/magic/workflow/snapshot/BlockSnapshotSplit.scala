package cn.obrotro.magic.workflow.snapshot

/**
 * The reason is part of case-class equality, so equal ids with different reasons differ.
 */
final case class BlockSnapshotSplit(id: String, reason: String) extends SnapshotSplitUpdate
