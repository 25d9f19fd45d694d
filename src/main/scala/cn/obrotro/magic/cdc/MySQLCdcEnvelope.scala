package cn.obrotro.magic.cdc

import org.apache.kafka.connect.data.{Schema, Struct}
import org.apache.kafka.connect.source.SourceRecord
import spray.json.*

import java.nio.ByteBuffer
import java.time.{LocalDateTime, ZoneOffset}
import java.util.Base64
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal

/** A row change kind; `code` is Debezium's `op` letter. */
enum CdcOperation(val code: String):
  case Create extends CdcOperation("c")
  case Update extends CdcOperation("u")
  case Delete extends CdcOperation("d")
  case Read extends CdcOperation("r")
  case Truncate extends CdcOperation("t")

/** Where a change was read: the capture, the table and the binlog coordinates of its row event. */
final case class MySQLCdcSourcePosition(
    connectorId: String,
    database: String,
    table: String,
    snapshot: Boolean,
    file: Option[String],
    position: Option[Long],
    row: Option[Int],
    serverId: Option[Long])

/** Why a record or a stored envelope could not be read. */
final case class MySQLCdcDecodeError(message: String)

/**
 * One row change in a form that does not depend on Debezium's schemas. Column values keep the
 * source exactly: integers as JSON numbers, DECIMAL as a plain string ("5.1200"), DATETIME as a
 * LocalDateTime string with its micros, BIT(1) as a boolean, binary as base64.
 */
final case class MySQLCdcEnvelope(
    version: Int,
    op: CdcOperation,
    key: JsObject,
    before: Option[JsObject],
    after: Option[JsObject],
    source: MySQLCdcSourcePosition):

  def canonicalJson: String =
    def opt[A](value: Option[A])(f: A => JsValue): JsValue = value.fold(JsNull)(f)
    MySQLCdcGroup.canonical(JsObject(
      "version" -> JsNumber(version),
      "op" -> JsString(op.code),
      "key" -> key,
      "before" -> opt(before)(identity),
      "after" -> opt(after)(identity),
      "source" -> JsObject(
        "connectorId" -> JsString(source.connectorId),
        "database" -> JsString(source.database),
        "table" -> JsString(source.table),
        "snapshot" -> JsBoolean(source.snapshot),
        "file" -> opt(source.file)(JsString(_)),
        "position" -> opt(source.position)(JsNumber(_)),
        "row" -> opt(source.row)(JsNumber(_)),
        "serverId" -> opt(source.serverId)(JsNumber(_))
      )
    ))

object MySQLCdcEnvelope:

  // Records that carry no row change: schema changes, transaction boundaries and heartbeats.
  private val metadataSchemas =
    Set("io.debezium.connector.common.TransactionMetadataValue", "io.debezium.connector.common.Heartbeat")

  /**
   * Right(None) for a record that adds no row change (metadata or a tombstone), Right(Some) for a
   * row change, Left when the record cannot be read.
   */
  def decode(record: SourceRecord, connectorId: String): Either[MySQLCdcDecodeError, Option[MySQLCdcEnvelope]] =
    attempt:
      record.value match
        case null => None
        case value: Struct if Option(value.schema.name).exists(n => metadataSchemas(n) || n.endsWith(".SchemaChangeValue")) => None
        case value: Struct =>
          val op = operation(value.getString("op"))
          val source = value.getStruct("source")
          def field(name: String): Option[AnyRef] =
            Option(source.schema.field(name)).flatMap(_ => Option(source.get(name)))
          val key = record.key match
            case null => JsObject.empty
            case k: Struct => json(k.schema, k).asJsObject
            case other => throw IllegalArgumentException(s"unsupported record key ${other.getClass.getName}")
          def image(name: String) = Option(value.getStruct(name)).map(s => json(s.schema, s).asJsObject)
          Some(valid(MySQLCdcEnvelope(1, op, key, image("before"), image("after"), MySQLCdcSourcePosition(
            connectorId,
            source.getString("db"),
            field("table").map(_.toString).getOrElse(throw IllegalArgumentException("record source has no table")),
            field("snapshot").exists(_.toString != "false"),
            field("file").map(_.toString),
            field("pos").map(_.asInstanceOf[java.lang.Long].longValue),
            field("row").map(_.asInstanceOf[Integer].intValue),
            field("server_id").map(_.asInstanceOf[java.lang.Long].longValue)
          ))))
        case other => throw IllegalArgumentException(s"unsupported record value ${other.getClass.getName}")

  /** Reads canonical JSON back; `parse(e.canonicalJson) == Right(e)`. */
  def parse(json: String): Either[MySQLCdcDecodeError, MySQLCdcEnvelope] =
    attempt:
      val f = json.parseJson.asJsObject.fields
      require(f.keySet == Set("version", "op", "key", "before", "after", "source") && f("version") == JsNumber(1),
        "invalid CDC envelope fields")
      val s = f("source").asJsObject.fields
      require(s.keySet == Set("connectorId", "database", "table", "snapshot", "file", "position", "row", "serverId"),
        "invalid CDC envelope source fields")
      def string(v: JsValue) = v match
        case JsString(value) => value
        case _ => throw IllegalArgumentException("CDC envelope string expected")
      def long(v: JsValue) = v match
        case JsNumber(value) => value.toLongExact
        case _ => throw IllegalArgumentException("CDC envelope number expected")
      def image(v: JsValue) = v match
        case JsNull => None
        case o: JsObject => Some(o)
        case _ => throw IllegalArgumentException("CDC envelope image must be an object or null")
      def opt[A](v: JsValue)(read: JsValue => A) = if v == JsNull then None else Some(read(v))
      valid(MySQLCdcEnvelope(
        1,
        operation(string(f("op"))),
        f("key").asJsObject,
        image(f("before")),
        image(f("after")),
        MySQLCdcSourcePosition(
          string(s("connectorId")),
          string(s("database")),
          string(s("table")),
          s("snapshot") match
            case JsBoolean(value) => value
            case _ => throw IllegalArgumentException("CDC envelope snapshot must be a boolean"),
          opt(s("file"))(string),
          opt(s("position"))(long),
          opt(s("row"))(v => Math.toIntExact(long(v))),
          opt(s("serverId"))(long)
        )
      ))

  private def attempt[A](body: => A): Either[MySQLCdcDecodeError, A] =
    try Right(body)
    catch case NonFatal(error) => Left(MySQLCdcDecodeError(Option(error.getMessage).getOrElse(error.getClass.getName)))

  private def operation(code: String): CdcOperation =
    CdcOperation.values.find(_.code == code).getOrElse(throw IllegalArgumentException(s"unknown CDC operation $code"))

  // Each operation carries exactly the images Debezium gives it.
  private def valid(e: MySQLCdcEnvelope): MySQLCdcEnvelope =
    val (before, after) = e.op match
      case CdcOperation.Create | CdcOperation.Read => (false, true)
      case CdcOperation.Update => (true, true)
      case CdcOperation.Delete => (true, false)
      case CdcOperation.Truncate => (false, false)
    require(e.before.isDefined == before && e.after.isDefined == after, s"invalid images for CDC operation ${e.op.code}")
    e

  /** A Connect value as JSON; logical types become the exact forms documented on the envelope. */
  private def json(schema: Schema, value: Any): JsValue = (schema.name, value) match
    case (_, null) => JsNull
    case ("io.debezium.time.MicroTimestamp", micros: java.lang.Long) => timestamp(Math.floorDiv(micros.longValue, 1000000L), Math.floorMod(micros.longValue, 1000000L) * 1000L)
    case ("io.debezium.time.Timestamp", millis: java.lang.Long) => timestamp(Math.floorDiv(millis.longValue, 1000L), Math.floorMod(millis.longValue, 1000L) * 1000000L)
    // getWithoutDefault: a NULL column stays null instead of taking the column's schema default.
    case (_, s: Struct) => JsObject(s.schema.fields.asScala.map(f => f.name -> json(f.schema, s.getWithoutDefault(f.name))).toMap)
    case (_, decimal: java.math.BigDecimal) => JsString(decimal.toPlainString)
    case (_, b: java.lang.Boolean) => JsBoolean(b.booleanValue)
    case (_, n: java.lang.Float) => JsNumber(BigDecimal(n.toString))
    case (_, n: java.lang.Double) => JsNumber(BigDecimal(n.toString))
    case (_, n: java.lang.Number) => JsNumber(n.longValue)
    case (_, s: String) => JsString(s)
    case (_, bytes: Array[Byte]) => JsString(Base64.getEncoder.encodeToString(bytes))
    case (_, buffer: ByteBuffer) =>
      val bytes = new Array[Byte](buffer.remaining)
      buffer.duplicate().get(bytes)
      JsString(Base64.getEncoder.encodeToString(bytes))
    case (_, other) => throw IllegalArgumentException(s"unsupported column value ${other.getClass.getName}")

  private def timestamp(seconds: Long, nanos: Long): JsString =
    JsString(LocalDateTime.ofEpochSecond(seconds, nanos.toInt, ZoneOffset.UTC).toString)
