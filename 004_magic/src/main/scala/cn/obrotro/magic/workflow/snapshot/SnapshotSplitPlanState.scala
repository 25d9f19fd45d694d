package cn.obrotro.magic.workflow.snapshot

import cn.obrotro.magic.common.CborSerializable

/** Immutable split plan; reinitialization must present the same plan. */
final case class SnapshotSplitPlanState(
    id: String,
    sourceNodeId: String,
    fingerprint: String,
    upper: Option[String],
    pageRows: Int,
    splitRows: Int,
    parallelism: Int,
    maxPageBytes: Int
) extends CborSerializable
