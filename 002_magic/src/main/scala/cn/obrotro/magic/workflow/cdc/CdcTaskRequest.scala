/*
 * Client-submitted task definition with field checks and hash-derived identities: the fingerprint
 * covers every field plus a version tag, while taskId covers only the capture and request ids.
 */
package cn.obrotro.magic.workflow.cdc

import cn.obrotro.magic.cdc.MySQLCdcGroup
import spray.json._

final case class CdcTaskRequest(requestId: String, captureId: String, table: String, generation: String,
                                targetTable: String) {
  def validate(): Unit = {
    def valid(value: String, pattern: String) = value != null && value.matches(pattern)
    // A null or pattern mismatch on any field throws INVALID_DEFINITION; table names must start
    // with a letter or underscore, so "9orders" fails.
    if (!valid(requestId, "[A-Za-z0-9_-]{1,128}") || !valid(captureId, "[A-Za-z0-9_-]{1,64}") ||
      !valid(generation, "[A-Za-z0-9_-]{1,128}") || !valid(table, "[A-Za-z_][A-Za-z0-9_]{0,127}") ||
      !valid(targetTable, "[A-Za-z_][A-Za-z0-9_]{0,127}")) throw new CdcPlatformException("INVALID_DEFINITION")
  }

  /**
   * The embedded version number means a different version gives a different canonical string and
   * fingerprint.
   */
  def canonical: String = MySQLCdcGroup.canonical(JsObject("version" -> JsNumber(1), "requestId" -> JsString(requestId), "captureId" -> JsString(captureId), "table" -> JsString(table), "generation" -> JsString(generation), "targetTable" -> JsString(targetTable)))

  def fingerprint: String = MySQLCdcGroup.hash(canonical)

  /**
   * Resubmitting the same captureId and requestId with a different table gives the same taskId but
   * a different fingerprint.
   */
  def taskId: String = MySQLCdcGroup.hash(s"$captureId|$requestId")
}
