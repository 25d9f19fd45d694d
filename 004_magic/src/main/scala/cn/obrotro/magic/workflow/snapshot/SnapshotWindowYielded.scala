package cn.obrotro.magic.workflow.snapshot

/** Window yielded before being fully drained. */
final case class SnapshotWindowYielded(rows: Long) extends SnapshotWindowOutcome
