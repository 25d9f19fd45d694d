/*
 * Result of a snapshot run: Completed when all work is done, Yielded when runWindow stops early;
 * both carry the rows committed.
 */
package cn.obrotro.magic.workflow.snapshot

sealed trait SnapshotWindowOutcome:
  def rows: Long

final case class SnapshotWindowCompleted(rows: Long) extends SnapshotWindowOutcome

final case class SnapshotWindowYielded(rows: Long) extends SnapshotWindowOutcome
