package cn.obrotro.magic.workflow.snapshot

/**
 * Omitting attempt gives 0, so such updates equal an explicit attempt 0.
 */
final case class CompleteSnapshotSplit(id: String, attempt: Int = 0) extends SnapshotSplitUpdate
