/*
 * Models binlog capture positions and related records: CapturePoint locates a row in a binlog
 * file, orders itself against other points, and round-trips through JSON or is built from a CDC
 * envelope. CaptureSubscription filters points using an exclusive lower bound and an optional
 * inclusive upper bound, while the schema and log-entry classes link a schema id and CDC group to
 * a subscription.
 */
package cn.obrotro.magic.connectors.mysql.source.capture

import cn.obrotro.magic.cdc.{MySQLCdcEnvelope, MySQLCdcGroup}
import spray.json._

final case class CapturePoint(file: String, position: Long, row: Int) {
  require(file.matches(""".+\.[0-9]+""") && position >= 0 && row >= 0, "invalid source occurrence")

  // Orders by binlog file sequence number, then position, then row; both files must share a prefix.
  def after(other: CapturePoint): Boolean = {
    val a = file.lastIndexOf('.')
    val b = other.file.lastIndexOf('.')
    require(file.take(a) == other.file.take(b), "incomparable binlog namespaces")
    // Suffixes are compared as numbers, so "bin.10" is after "bin.9" even though it sorts first as
    // a string.
    val f = BigInt(file.drop(a + 1)).compare(BigInt(other.file.drop(b + 1)))
    f > 0 || f == 0 && (position > other.position || position == other.position && row > other.row)
  }
  def json: String =
    MySQLCdcGroup.canonical(
      JsObject("file" -> JsString(file), "position" -> JsNumber(position), "row" -> JsNumber(row))
    )
}
object CapturePoint {
  def parse(s: String): CapturePoint = {
    // A missing key, a wrong JSON type or a non-integral or out-of-range number throws instead of
    // defaulting.
    val f = s.parseJson.asJsObject.fields
    CapturePoint(
      f("file").asInstanceOf[JsString].value,
      f("position").asInstanceOf[JsNumber].value.toLongExact,
      f("row").asInstanceOf[JsNumber].value.toIntExact
    )
  }
  def from(e: MySQLCdcEnvelope): CapturePoint =
    // Throws if the envelope's source lacks file, position or row.
    CapturePoint(e.source.file.get, e.source.position.get, e.source.row.get)
}
final case class CaptureSubscription(requestId: String, table: String, generation: String, status: String,
                                     schemaId: String, b: Option[CapturePoint], k: Option[CapturePoint], bSequence: Option[Long]) {
  // Accepts points strictly after b and not after k (when k is set).
  def accepts(p: CapturePoint): Boolean = b.exists(p.after) && k.forall(end => !p.after(end))
  def initialized: Boolean = false
}
final case class CaptureSchema(table: String, id: String, definition: String)
final case class CaptureLogEntry(sequence: Long, subscriptionId: String, schemaId: String, group: MySQLCdcGroup)
