package cn.obrotro.magic.workflow.snapshot

import cn.obrotro.magic.common.CborSerializable

/** Durable immutable value-range unit with an inclusive higher bound. */
final case class SnapshotSplit(id: String, index: Long, lower: Option[String], upper: String) extends CborSerializable
