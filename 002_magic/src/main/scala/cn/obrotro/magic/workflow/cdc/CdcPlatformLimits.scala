/*
 * Tunable bounds for step counts, candidate paging, pending operations and delays, each with a
 * default and checked when constructed.
 */
package cn.obrotro.magic.workflow.cdc

final case class CdcPlatformLimits(snapshotSteps: Int = 2, tailSteps: Int = 2, candidatePage: Int = 32,
                                   maxPendingOperations: Int = 64, tailDelayMillis: Long = 500L,
                                   snapshotDelayMillis: Long = 10L) {
  // Combined steps may be at most 32 and candidatePage must lie in 1 to 128, so snapshotSteps = 20
  // with tailSteps = 20 throws IllegalArgumentException.
  require(snapshotSteps > 0 && tailSteps > 0 && snapshotSteps + tailSteps <= 32 && candidatePage > 0 &&
    candidatePage <= 128 && maxPendingOperations > 0 && tailDelayMillis > 0 && snapshotDelayMillis >= 0)
}
