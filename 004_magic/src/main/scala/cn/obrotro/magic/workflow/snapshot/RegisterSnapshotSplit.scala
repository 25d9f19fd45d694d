package cn.obrotro.magic.workflow.snapshot

/**
 * Carries the full SnapshotSplit; the other per-split updates carry only its id.
 */
final case class RegisterSnapshotSplit(split: SnapshotSplit) extends SnapshotSplitUpdate
