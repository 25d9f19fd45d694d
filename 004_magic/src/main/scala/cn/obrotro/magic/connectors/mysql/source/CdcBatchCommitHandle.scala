/*
 * Abstract handle with one no-argument, Unit-returning method; implementers supply its effect.
 */
package cn.obrotro.magic.connectors.mysql.source

trait CdcBatchCommitHandle {
  def markProcessedAndFinished(): Unit
}
