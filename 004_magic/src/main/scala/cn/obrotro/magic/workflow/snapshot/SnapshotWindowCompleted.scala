package cn.obrotro.magic.workflow.snapshot

/** Window fully drained. */
final case class SnapshotWindowCompleted(rows: Long) extends SnapshotWindowOutcome
