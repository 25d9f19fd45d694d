/*
 * Exercises the pure snapshot-split state transition, feeding each update through
 * SnapshotSplitState.advance and checking whether it yields a new state or a Left rejection. Every
 * case starts from a fresh plan state with one registered split, so the results never depend on
 * test order.
 */
package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, BatchId, SourceCursor}
import cn.obrotro.magic.workflow.snapshot.{
  BlockSnapshotSplit,
  CommitSnapshotPage,
  CompleteSnapshotSplit,
  InitializeSnapshotSplits,
  RegisterSnapshotSplit,
  RetireSnapshotWindow,
  RetrySnapshotSplit,
  SnapshotSplit,
  SnapshotSplitPlanState,
  SnapshotSplitState
}
import org.scalatest.wordspec.AnyWordSpec

class SnapshotSplitStateSpec extends AnyWordSpec with STSpec:

  private val plan  = SnapshotSplitPlanState("p", "s", "fingerprint", Some("20"), 2, 4, 2, 1024)
  private val first = SnapshotSplit("p:0", 0L, None, "10")

  private def update(
    s: SnapshotSplitState,
    u: cn.obrotro.magic.workflow.snapshot.SnapshotSplitUpdate
  ): SnapshotSplitState =
    // Unwraps the Right with toOption.get, so an update the state rejects throws here and fails
    // the test.
    SnapshotSplitState.advance(Some(s), u).toOption.get

  /**
   * Builds a checkpoint whose batch id is hashed from the split id and sequence, with the split's
   * upper bound "10" in the cursor.
   */
  private def cp(split: String, sequence: Long, cursor: String): BatchCheckpoint = BatchCheckpoint(
    "s",
    split,
    sequence,
    BatchId.sha256("e", "s", split, sequence),
    SourceCursor(SnapshotSplitState.CursorKind, cursor, "10"),
    2L,
    2L
  )

  "durable split progress" should:
    "keep independent checkpoints and reject an unknown or gapped split" in:
      val registered = update(SnapshotSplitState(plan), RegisterSnapshotSplit(first))
      val advanced   = update(registered, CommitSnapshotPage(cp(first.id, 0L, "2")))
      advanced.splits.head.checkpoint.map(_.cursor.value) shouldBe Some("2")
      // Sequence 2 skips 1 after sequence 0 was committed, so it counts as a gap and is rejected.
      SnapshotSplitState.advance(Some(advanced), CommitSnapshotPage(cp(first.id, 2L, "5"))).isLeft shouldBe true
      SnapshotSplitState.advance(Some(advanced), CommitSnapshotPage(cp("unknown", 0L, "2"))).isLeft shouldBe true
      // Committing the same checkpoint again leaves the state unchanged.
      update(advanced, CommitSnapshotPage(cp(first.id, 0L, "2"))) shouldBe advanced

    "persist retries without changing identity and pause after three attempts" in:
      val initial = update(SnapshotSplitState(plan), RegisterSnapshotSplit(first))
      val retried = (1 to 3).foldLeft(initial)((state, attempt) =>
        update(state, RetrySnapshotSplit(first.id, attempt))
      )
      retried.splits.head.attempts shouldBe 3
      // A fourth attempt is rejected once three are recorded.
      SnapshotSplitState.advance(Some(retried), RetrySnapshotSplit(first.id, 4)).isLeft shouldBe true
      update(retried, BlockSnapshotSplit(first.id, "protocol_conflict")).splits.head.blocked shouldBe
        Some("protocol_conflict")

    "retire only completed windows and preserve enumeration position" in:
      val initial = update(SnapshotSplitState(plan), RegisterSnapshotSplit(first))
      // The window cannot be retired while its only split is still incomplete.
      SnapshotSplitState.advance(Some(initial), RetireSnapshotWindow).isLeft shouldBe true
      val retired = update(
        update(initial, CompleteSnapshotSplit(first.id)),
        RetireSnapshotWindow
      )
      retired.splits shouldBe empty
      retired.nextIndex shouldBe 1L
      // After retiring, the next lower bound continues from the completed split's upper bound
      // "10".
      retired.nextLower shouldBe Some("10")
      // Index 0 has already been handed out, so registering the same split again is rejected.
      SnapshotSplitState.advance(Some(retired), RegisterSnapshotSplit(first)).isLeft shouldBe true

    "reject progress outside a range and mutations of an initialized plan" in:
      val initial = update(SnapshotSplitState(plan), RegisterSnapshotSplit(first))
      // Cursor "11" lies past the split's upper bound "10".
      SnapshotSplitState
        .advance(Some(initial), CommitSnapshotPage(cp(first.id, 0L, "11")))
        .isLeft shouldBe true
      SnapshotSplitState
        .advance(Some(initial), InitializeSnapshotSplits(plan.copy(pageRows = 3)))
        .isLeft shouldBe true
