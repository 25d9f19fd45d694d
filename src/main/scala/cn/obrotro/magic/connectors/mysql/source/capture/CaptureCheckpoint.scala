package cn.obrotro.magic.connectors.mysql.source.capture

import spray.json.*

import scala.util.Try

/**
 * The Debezium offset (D) of one capture as its offset table holds it: MISSING, COMPLETE
 * (streaming position), INITIAL (snapshot not finished) or INVALID. offset is the stored value.
 */
final case class CaptureCheckpoint(status: String, offset: Option[String])

object CaptureCheckpoint:
  val missing: CaptureCheckpoint = CaptureCheckpoint("MISSING", None)
  private val invalid = CaptureCheckpoint("INVALID", None)

  /** rows are (offset_key, offset_val) pairs; exactly one, keyed `[server,{"server":server}]`, is valid. */
  def decode(server: String, rows: Vector[(String, String)]): CaptureCheckpoint =
    rows match
      case Vector() => missing
      case Vector((key, value)) =>
        val expected = JsArray(JsString(server), JsObject("server" -> JsString(server)))
        Try((key.parseJson, value.parseJson.asJsObject)).toOption match
          case Some((`expected`, v)) =>
            v.fields.get("snapshot") match
              case None => CaptureCheckpoint("COMPLETE", Some(value))
              case Some(JsString("INITIAL")) => CaptureCheckpoint("INITIAL", Some(value))
              case _ => invalid
          case _ => invalid
      case _ => invalid
