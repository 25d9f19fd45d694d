/*
 * Groups MySQL change events under content-derived ids and checks that stored groups are
 * consistent. A group id is the SHA-256 of the protocol JSON plus the database, table and binlog
 * file/position/row, serialised by canonical. Each member's event id hashes the group id with the
 * member's role. Parsing recomputes both hashes and accepts only a single member or an ordered
 * delete/create pair.
 */
package cn.obrotro.magic.cdc

import spray.json._

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * The json form is part of every group id's hash input, so changing any field gives different ids.
 */
final case class MySQLCdcGroupProtocol(replicationId: String, generation: String, sourceLineage: String):
  def json: JsObject = JsObject(
    "version" -> JsNumber(1),
    "replicationId" -> JsString(replicationId),
    "generation" -> JsString(generation),
    "sourceLineage" -> JsString(sourceLineage)
  )

object MySQLCdcGroupProtocol:
  val CursorKind = "mysql.binlog.groups.v1"
  def parse(value: JsValue): MySQLCdcGroupProtocol =
    val f = value.asJsObject.fields
    // each protocol field must be a non-empty string of at most 255 characters
    def string(k: String): String = f(k) match
      case JsString(value) if value.nonEmpty && value.length <= 255 => value
      case _ => throw IllegalArgumentException(s"invalid CDC group protocol $k")
    // Keys must match this set exactly, so an extra or missing key is rejected as well as any
    // version other than 1.
    require(f.keySet == Set("version", "replicationId", "generation", "sourceLineage") && f("version") == JsNumber(1), "invalid CDC group protocol version or fields")
    MySQLCdcGroupProtocol(string("replicationId"), string("generation"), string("sourceLineage"))

final case class MySQLCdcGroup(groupId: String, members: Vector[(String, MySQLCdcEnvelope)]):
  def canonicalJson: String = MySQLCdcGroup.canonical(JsObject(
    "version" -> JsNumber(1),
    "groupId" -> JsString(groupId),
    "members" -> JsArray(members.map { case (role, envelope) =>
      JsObject(
        "eventId" -> JsString(MySQLCdcGroup.eventId(groupId, role)),
        "role" -> JsString(role),
        "envelope" -> envelope.canonicalJson.parseJson
      )
    })
  ))

object MySQLCdcGroup extends DefaultJsonProtocol:
  /**
   * Snapshot and Read events are rejected because the id depends on physical binlog coordinates.
   */
  def id(protocol: MySQLCdcGroupProtocol, e: MySQLCdcEnvelope): String =
    require(!e.source.snapshot && e.op != CdcOperation.Read, "snapshot is not supported by CDC group protocol")
    val s = e.source
    require(s.file.exists(_.nonEmpty) && s.position.exists(_ >= 0) && s.row.exists(_ >= 0), "CDC group requires physical file/pos/row")
    // The id ignores the operation and row data, so envelopes from the same source coordinates get
    // the same id.
    hash(canonical(JsArray(protocol.json, JsString(s.database), JsString(s.table), JsString(s.file.get), JsNumber(s.position.get), JsNumber(s.row.get))))
  def eventId(groupId: String, role: String): String = hash(canonical(JsArray(JsString(groupId), JsString(role))))

  def parse(json: String, protocol: MySQLCdcGroupProtocol): MySQLCdcGroup =
    val f = json.parseJson.asJsObject.fields
    require(f.keySet == Set("version", "groupId", "members") && f("version") == JsNumber(1), "invalid CDC group fields")
    val gid = f("groupId").convertTo[String]
    val members = f("members") match
      case JsArray(values) => values.map { value =>
        val m = value.asJsObject.fields
        require(m.keySet == Set("eventId", "role", "envelope"), "invalid CDC group member fields")
        val role = m("role").convertTo[String]
        // The envelope is canonicalised before parsing so key order in stored JSON does not
        // matter.
        val e = MySQLCdcEnvelope.parse(canonical(m("envelope"))).fold(error => throw IllegalArgumentException(error.message), identity)
        // Every member must hash back to the stored groupId, which ties all members to one source
        // coordinate.
        require(id(protocol, e) == gid && m("eventId") == JsString(eventId(gid, role)), "CDC group identity mismatch")
        (role, e)
      }.toVector
      case _ => throw IllegalArgumentException("CDC group members must be an array")
    members match
      // A lone member's role is "single." followed by its operation's code.
      case Vector((role, e)) => require(role == "single." + e.op.code, "invalid single CDC group role")
      // Order is fixed: the delete member must come before the create member.
      case Vector(("pk.d", d), ("pk.c", c)) =>
        require(d.op == CdcOperation.Delete && c.op == CdcOperation.Create && d.key != c.key, "invalid primary-key CDC group members")
        require(d.source == c.source, "primary-key CDC group source mismatch")
        val oldImage = d.before.getOrElse(throw IllegalArgumentException("missing PK before image"))
        val newImage = c.after.getOrElse(throw IllegalArgumentException("missing PK after image"))
        // Before and after images must share column names, while the keys must differ.
        require(oldImage.fields.keySet == newImage.fields.keySet, "primary-key CDC group schema mismatch")
      // Empty groups, groups of three or more members, and reversed pairs all fail here.
      case _ => throw IllegalArgumentException("incomplete or unordered CDC group")
    MySQLCdcGroup(gid, members)

  def canonical(value: JsValue): String = value match
    // Object keys are sorted, so {"b":1,"a":2} becomes {"a":2,"b":1} and equal values always hash
    // the same.
    case JsObject(f) => f.toVector.sortBy(_._1).map { case (k,v) => JsString(k).compactPrint + ":" + canonical(v) }.mkString("{", ",", "}")
    case JsArray(v) => v.map(canonical).mkString("[", ",", "]")
    case v => v.compactPrint
  def hash(value: String): String =
    // Masking with 0xff stops negative bytes from printing as sign-extended hex, giving 64
    // lowercase hex characters.
    MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)).map(b => "%02x".format(b & 0xff)).mkString
