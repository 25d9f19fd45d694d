/*
 * Validates and applies updates to the durable split state of one snapshot run, returning either
 * the next state or an error message. `advance` first needs an `InitializeSnapshotSplits` to fix
 * the plan. After that it accepts contiguous value-range splits into a window of at most
 * `WindowSize` entries, and per-split start, page commit, completion, retry and block transitions.
 * When every split in the window is completed, retiring it carries the next index and the last
 * upper bound forward so the next window continues from there. Enumeration can only finish on an
 * empty window, and `rowsCommitted` adds the rows of each newly accepted page.
 */
package cn.obrotro.magic.workflow.snapshot

import cn.obrotro.magic.common.CborSerializable

/** Durable split state of one snapshot run. */
final case class SnapshotSplitState(
    plan: SnapshotSplitPlanState,
    splits: Vector[SnapshotSplitProgress] = Vector.empty,
    nextIndex: Long = 0,
    nextLower: Option[String] = None,
    enumerated: Boolean = false,
    rowsCommitted: Long = 0
) extends CborSerializable

object SnapshotSplitState {
  val CursorKind = "mysql.snapshot-split.v1"
  val WindowSize = 16

  /**
   * Returns the lowercase hex SHA-256 of the UTF-8 bytes of `value`, two characters per byte, so
   * always 64 characters.
   */
  def sha256(value: String): String = java.security.MessageDigest
    .getInstance("SHA-256")
    .digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8))
    .map(byte => f"${byte & 0xff}%02x")
    .mkString

  /**
   * The length prefix is a 4-byte big-endian int, and rows are fed in order, so the same rows in
   * another order give a different digest.
   */
  def rowsDigest(rows: Vector[String]): String = {
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    // Each row is length-prefixed so row boundaries affect the digest.
    rows.foreach { row =>
      val bytes = row.getBytes(java.nio.charset.StandardCharsets.UTF_8)
      digest.update(java.nio.ByteBuffer.allocate(4).putInt(bytes.length).array())
      digest.update(bytes)
    }
    digest.digest().map(byte => f"${byte & 0xff}%02x").mkString
  }

  /**
   * Every result is a new copy, so a `Left` leaves the caller's current state as it was.
   */
  def advance(
      current: Option[SnapshotSplitState],
      update: SnapshotSplitUpdate
  ): Either[String, SnapshotSplitState] = {
    def invalid = Left("snapshot split update conflicts with durable state")

    // An id not in the current window gives the conflict message, while a split found but refused
    // by `update` gives the rejection message.
    def transition(
        id: String,
        update: SnapshotSplitProgress => Option[SnapshotSplitProgress],
        state: SnapshotSplitState
    ): Either[String, SnapshotSplitState] = state.splits.indexWhere(_.split.id == id) match {
      case -1    => invalid
      case index =>
        update(state.splits(index))
          .map(progress => state.copy(splits = state.splits.updated(index, progress)))
          .toRight("snapshot split progress rejected")
    }

    update match {
      case InitializeSnapshotSplits(plan) =>
        // An existing state is returned unchanged only when the new plan equals it field by field,
        // so replaying the same initialization succeeds.
        def plausible(state: SnapshotSplitState): Option[String] =
          Option.when(state.plan != plan)("snapshot plan changed")
        current match {
          case None =>
            // For example, pageRows 500, splitRows 1000 and parallelism 4 pass, while parallelism
            // 9 or splitRows 400 fail.
            if (
              plan.id.nonEmpty && plan.sourceNodeId.nonEmpty && plan.pageRows > 0 &&
              plan.splitRows >= plan.pageRows && plan.parallelism > 0 && plan.parallelism <= 8 &&
              plan.maxPageBytes > 0
            ) Right(SnapshotSplitState(plan))
            else invalid
          case Some(state) => plausible(state).toLeft(state)
        }
      case other =>
        current.toRight("snapshot plan is not initialized").flatMap { state =>
          other match {
            // Registering an identical split again is a no-op, so a replayed registration
            // succeeds.
            case RegisterSnapshotSplit(split) if state.splits.exists(_.split == split) => Right(state)
            case RegisterSnapshotSplit(split) =>
              // The expected lower bound is the last window split's upper, else the bound carried
              // over by retirement, else None for the very first split.
              val lower = state.splits.lastOption.map(_.split.upper).orElse(state.nextLower)
              // With plan id "p", nextIndex 16 and two splits already in the window, the split
              // must have index 18 and id "p:18". Its lower must equal the previous upper, and its
              // upper must lie above that lower and at or below plan.upper. A plan with no upper
              // accepts no split.
              if (
                !state.enumerated && state.splits.size < WindowSize &&
                split.index == state.nextIndex + state.splits.size &&
                split.id == s"${state.plan.id}:${split.index}" && split.lower == lower &&
                state.plan.upper.exists(max => BigDecimal(split.upper) <= BigDecimal(max)) &&
                lower.forall(previous => BigDecimal(split.upper) > BigDecimal(previous))
              ) Right(state.copy(splits = state.splits :+ SnapshotSplitProgress(split)))
              else invalid

            // A split can be started once, and only while it is neither completed nor blocked.
            case StartSnapshotSplit(id) =>
              transition(
                id,
                progress => Option.when(!progress.completed && !progress.started && progress.blocked.isEmpty)(progress.copy(started = true)),
                state
              )

            // A page is accepted if it equals the stored checkpoint, or if it is the next one and
            // comes from the current attempt. For split (100, 200] whose last page has sequence 2
            // and cursor 150, the next page needs sequence 3 and a cursor in (150, 200]. A split's
            // first page has sequence 0.
            case CommitSnapshotPage(checkpoint, attempt) =>
              transition(
                checkpoint.partitionId,
                progress => {
                  val exact      = progress.checkpoint.contains(checkpoint)
                  val next       = checkpoint.batchSequence == progress.checkpoint.fold(0L)(_.batchSequence + 1)
                  val lower      =
                    progress.checkpoint.map(_.cursor.value).orElse(progress.split.lower)
                  Option.when(
                    !progress.completed && progress.blocked.isEmpty && attempt == progress.attempts &&
                    checkpoint.sourceNodeId == state.plan.sourceNodeId &&
                    checkpoint.cursor.kind == CursorKind &&
                    checkpoint.cursor.upperBound == progress.split.upper &&
                    (exact || (next && BigDecimal(checkpoint.cursor.value) <= BigDecimal(progress.split.upper) &&
                      lower.forall(previous => BigDecimal(checkpoint.cursor.value) > BigDecimal(previous))))
                  )(progress.copy(checkpoint = Some(checkpoint)))
                },
                state
              ).map { moved =>
                // A replayed checkpoint must not count its rows twice.
                val previous = state.splits.find(_.split.id == checkpoint.partitionId).flatMap(_.checkpoint)
                if (previous.contains(checkpoint)) moved
                else moved.copy(rowsCommitted = state.rowsCommitted + checkpoint.targetRowsWritten)
              }

            // Completion requires only an unblocked split and the current attempt, so completing
            // it again also succeeds.
            case CompleteSnapshotSplit(id, attempt) =>
              transition(
                id,
                progress => Option.when(progress.blocked.isEmpty && progress.attempts == attempt)(progress.copy(completed = true)),
                state
              )

            // A retry raises attempts by exactly one, up to 3, after which pages and completion
            // from the older attempt are refused.
            case RetrySnapshotSplit(id, attempt) =>
              transition(
                id,
                progress => Option.when(
                  !progress.completed && progress.blocked.isEmpty && attempt == progress.attempts + 1 && attempt <= 3
                )(progress.copy(attempts = attempt, started = true)),
                state
              )
            // Blocking needs a non-completed split and a reason of at most 128 characters. A later
            // block replaces the reason, and a blocked split refuses start, commit, complete and
            // retry.
            case BlockSnapshotSplit(id, reason)  =>
              transition(
                id,
                progress => Option.when(!progress.completed && reason.length <= 128)(progress.copy(blocked = Some(reason))),
                state
              )
            // For example, nextIndex 0 with 16 completed splits becomes nextIndex 16, and
            // nextLower becomes the last split's upper.
            case RetireSnapshotWindow if state.splits.nonEmpty && state.splits.forall(_.completed) =>
              Right(
                state.copy(
                  splits = Vector.empty,
                  nextIndex = state.nextIndex + state.splits.size,
                  nextLower = Some(state.splits.last.split.upper)
                )
              )
            // After this, every registration is refused because `enumerated` is true.
            case FinishSnapshotEnumeration if state.splits.isEmpty =>
              Right(state.copy(enumerated = true))
            // Includes retiring a window that is empty or incomplete, and finishing with splits
            // still in the window.
            case _ => invalid
          }
        }
    }
  }
}
