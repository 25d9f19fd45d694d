/*
 * Defines the closed set of transitions that `SnapshotSplitState.advance` applies, each checked
 * there against the durable state. The concrete class name is written into a "_type" property, so
 * a serialized update is read back as the same case. The attempt fields default to 0, which
 * matches a split that has never been retried.
 */
package cn.obrotro.magic.workflow.snapshot

import cn.obrotro.magic.common.CborSerializable
import cn.obrotro.magic.workflow.checkpoint.BatchCheckpoint
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** Transition applied by SnapshotSplitState.advance. */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "_type")
sealed trait SnapshotSplitUpdate extends CborSerializable

/** Commits one page checkpoint for the split named by its partition id. */
final case class CommitSnapshotPage(checkpoint: BatchCheckpoint, attempt: Int = 0) extends SnapshotSplitUpdate

/**
 * The reason must be at most 128 characters, and a completed split cannot be blocked.
 */
final case class BlockSnapshotSplit(id: String, reason: String) extends SnapshotSplitUpdate

final case class CompleteSnapshotSplit(id: String, attempt: Int = 0) extends SnapshotSplitUpdate

case object FinishSnapshotEnumeration extends SnapshotSplitUpdate

final case class InitializeSnapshotSplits(plan: SnapshotSplitPlanState) extends SnapshotSplitUpdate

final case class RegisterSnapshotSplit(split: SnapshotSplit) extends SnapshotSplitUpdate

case object RetireSnapshotWindow extends SnapshotSplitUpdate

/**
 * `attempt` must be exactly one above the split's current attempts and no more than 3.
 */
final case class RetrySnapshotSplit(id: String, attempt: Int) extends SnapshotSplitUpdate

final case class StartSnapshotSplit(id: String) extends SnapshotSplitUpdate
