package cn.obrotro.magic.workflow.snapshot

/**
 * Carries a whole SnapshotSplitPlanState at once, not one split.
 */
final case class InitializeSnapshotSplits(plan: SnapshotSplitPlanState) extends SnapshotSplitUpdate
