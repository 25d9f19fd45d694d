package cn.obrotro.magic.workflow.snapshot

/**
 * Unlike CompleteSnapshotSplit, attempt has no default and must always be given.
 */
final case class RetrySnapshotSplit(id: String, attempt: Int) extends SnapshotSplitUpdate
