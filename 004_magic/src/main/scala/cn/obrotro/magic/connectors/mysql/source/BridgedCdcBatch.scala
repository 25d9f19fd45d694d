/*
 * Immutable case-class value holding one batch's row strings alongside its delivery token, batch
 * id and cursor value.
 */
package cn.obrotro.magic.connectors.mysql.source

final case class BridgedCdcBatch(
    deliveryToken: Long,
    batchId: String,
    rows: Vector[String],
    cursorValue: String)
