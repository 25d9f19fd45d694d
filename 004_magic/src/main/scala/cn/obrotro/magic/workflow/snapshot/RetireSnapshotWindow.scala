package cn.obrotro.magic.workflow.snapshot

/**
 * A single shared instance with no fields, and no split id to target.
 */
case object RetireSnapshotWindow extends SnapshotSplitUpdate
