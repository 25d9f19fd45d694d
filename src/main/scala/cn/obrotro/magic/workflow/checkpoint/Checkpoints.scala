package cn.obrotro.magic.workflow.checkpoint

import cn.obrotro.magic.common.CborSerializable

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/** Deterministic batch ids: the same execution, source, partition and sequence give the same id. */
object BatchId:
  /** 64 lowercase hex characters of SHA-256 over the length-prefixed parts. */
  def sha256(executionId: String, sourceNodeId: String, partitionId: String, sequence: Long): String =
    val digest = MessageDigest.getInstance("SHA-256")
    Seq(executionId, sourceNodeId, partitionId, sequence.toString).foreach { part =>
      val bytes = part.getBytes(StandardCharsets.UTF_8)
      digest.update(s"${bytes.length}:".getBytes(StandardCharsets.UTF_8))
      digest.update(bytes)
    }
    digest.digest().map(b => f"${b & 0xff}%02x").mkString

/** Where a source stands after a batch: the cursor kind, its value and the bound it reads up to. */
final case class SourceCursor(kind: String, value: String, upperBound: String) extends CborSerializable

/** The upper bound a resumable source reads up to, fixed once per partition. */
final case class SnapshotBoundary(sourceNodeId: String, partitionId: String, upperBound: Option[String])
    extends CborSerializable

/** One batch of rows read from a source partition. */
final case class SourceBatch(
    sourceNodeId: String,
    partitionId: String,
    batchSequence: Long,
    batchId: String,
    cursor: SourceCursor,
    rows: Vector[String]
) extends CborSerializable

/** What the journal records once a batch is committed to the target. */
final case class BatchCheckpoint(
    sourceNodeId: String,
    partitionId: String,
    batchSequence: Long,
    batchId: String,
    cursor: SourceCursor,
    sourceRowsScanned: Long,
    targetRowsWritten: Long
) extends CborSerializable

/** A target's answer to a batch commit. */
sealed trait BatchCommitResult

/** The batch was written now. */
final case class Committed(checkpoint: BatchCheckpoint) extends BatchCommitResult

/** The batch had already been written; a replay changes nothing but still advances the journal. */
final case class AlreadyCommitted(checkpoint: BatchCheckpoint) extends BatchCommitResult
