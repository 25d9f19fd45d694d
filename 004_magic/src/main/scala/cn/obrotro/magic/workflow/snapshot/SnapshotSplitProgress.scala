package cn.obrotro.magic.workflow.snapshot

import cn.obrotro.magic.common.CborSerializable
import cn.obrotro.magic.workflow.checkpoint.BatchCheckpoint

/** Per-split progress; completed splits stay in the window until it is retired. */
final case class SnapshotSplitProgress(
    split: SnapshotSplit,
    checkpoint: Option[BatchCheckpoint] = None,
    completed: Boolean = false,
    attempts: Int = 0,
    blocked: Option[String] = None,
    started: Boolean = false
) extends CborSerializable
