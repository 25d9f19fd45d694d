package cn.obrotro.magic.workflow.snapshot

/**
 * Holds no data; every use is the same singleton, so all are equal.
 */
case object FinishSnapshotEnumeration extends SnapshotSplitUpdate
