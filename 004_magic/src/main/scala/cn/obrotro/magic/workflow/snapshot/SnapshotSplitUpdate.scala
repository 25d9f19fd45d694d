package cn.obrotro.magic.workflow.snapshot

import cn.obrotro.magic.common.CborSerializable
import cn.obrotro.magic.workflow.checkpoint.BatchCheckpoint
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** Transition applied by SnapshotSplitState.advance. */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "_type")
sealed trait SnapshotSplitUpdate extends CborSerializable

/** Commits one page checkpoint for the split named by its partition id. */
final case class CommitSnapshotPage(checkpoint: BatchCheckpoint, attempt: Int = 0) extends SnapshotSplitUpdate
