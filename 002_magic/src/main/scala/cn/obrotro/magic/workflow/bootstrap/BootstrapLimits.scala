/*
 * Validated bootstrap sizes: rows per chunk and page, groups per log read (1 to 1000), and
 * per-window row and byte caps.
 */
package cn.obrotro.magic.workflow.bootstrap

/** Independent row, page, group, and byte budgets. */
final case class BootstrapLimits(chunkRows: Int = 32, pageRows: Int = 8,
    groupBatch: Int = 128, windowRows: Int = 10000, windowBytes: Long = 8L * 1024 * 1024) {
  require(chunkRows > 0 && pageRows > 0 && groupBatch > 0 && groupBatch <= 1000 &&
    windowRows >= chunkRows && windowBytes > 0)
}
