/*
 * Parses a JSON schema description into an ordered list of column names and java.sql.Types codes.
 * Construction throws if the schema has generated or unsigned columns, a composite or non-integral
 * key, an unsupported type or an odd column name, so a built codec always holds a checked schema.
 * validateTable compares a live table's information_schema metadata with the same descriptors.
 * read and bind convert one row between JDBC and JSON in that column order. The companion compares
 * column lists while treating LONGVARCHAR and VARCHAR as the same type.
 */
package cn.obrotro.magic.workflow.bootstrap

import cn.obrotro.magic.cdc.MySQLCdcGroup

import java.sql.{Connection, PreparedStatement, ResultSet, Types}
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import spray.json.*

/**
 * Supported row codec for the bootstrap MySQL contract.
 */
final class BootstrapRowCodec(val schema: String) {
  private val fields                   = schema.parseJson.asJsObject.fields
  private val descriptors              = fields("columns").asInstanceOf[JsArray]
    .elements
    .map(_.asJsObject)
  // Unsigned columns are found by a substring test on the JSON rendering of typeName, so a value
  // such as "INT UNSIGNED" is rejected.
  require(
    descriptors.forall(c =>
      !c.fields.get("generated").contains(JsBoolean(true)) &&
        !c.fields.get("typeName").exists(_.toString.toUpperCase(Locale.ROOT).contains("UNSIGNED"))
    ),
    "bootstrap forbids generated/unsigned columns"
  )
  /**
   * The order of the JSON array fixes the 1-based positions that read and bind use.
   */
  val columns: Vector[(String, Int)] = fields("columns").asInstanceOf[JsArray].elements.map { x =>
    val f = x.asJsObject.fields
    f("name").asInstanceOf[JsString].value -> f("jdbcType").asInstanceOf[JsNumber].value.toInt
  }.toVector
  /**
   * Exactly one key column is accepted; an empty array or one with two names throws.
   */
  val primaryKey: String = fields("primaryKeyColumnNames").asInstanceOf[JsArray].elements match {
    case Vector(JsString(s)) => s
    case _                   => throw IllegalArgumentException("bootstrap requires a single integral primary key")
  }
  private val integers                 = Set(Types.BIGINT, Types.INTEGER, Types.SMALLINT, Types.TINYINT)
  private val strings                  = Set(Types.VARCHAR, Types.CHAR, Types.LONGVARCHAR)
  // The key is looked up among the columns by name, and its type code must be one of the four
  // integer codes.
  require(
    integers.contains(columns.find(_._1 == primaryKey).get._2),
    "bootstrap key must be integral"
  )
  require(
    columns.forall { case (name, sqlType) =>
      // For example "order_id" passes, while "1col" and "a-b" fail.
      name.matches("[A-Za-z_][A-Za-z0-9_]*") &&
      (integers.contains(sqlType) || strings.contains(sqlType) || Set(
        Types.DECIMAL,
        Types.NUMERIC,
        Types.TIMESTAMP,
        Types.BOOLEAN,
        Types.BIT
      ).contains(sqlType))
    },
    "unsupported bootstrap schema type"
  )
  val schemaId: String = MySQLCdcGroup.hash(MySQLCdcGroup.canonical(schema.parseJson))

  /** Validates the physical columns' names, charset, precision and nullability against the schema. */
  def validateTable(c: Connection, table: String): Unit = {
    // The supplied factory throws, so only the caller's connection c is meant to serve this query.
    val jdbc   = BootstrapJdbc(() => throw IllegalStateException("existing connection only"))
    val actual = jdbc.query(
      c,
      "SELECT column_name AS name,is_nullable AS nullable,character_maximum_length AS chars," +
        "numeric_precision AS precision_value,numeric_scale AS scale_value,datetime_precision AS temporal_precision," +
        "column_type AS type_value,extra AS extra_value,character_set_name AS charset_value " +
        "FROM information_schema.columns WHERE table_schema=DATABASE() AND table_name=? ORDER BY ordinal_position",
      table
    )
    // Names are compared in ordinal order, so a reordered, added or dropped column fails here.
    require(actual.map(_("name")) == columns.map(_._1), "bootstrap columns changed")
    // Pairing by position is sound only because the name check above has passed.
    descriptors.zip(actual).foreach { case (d, a) =>
      val f = d.fields
      val t = f("jdbcType").asInstanceOf[JsNumber].value.toInt
      // A descriptor with optional true must meet is_nullable "YES", and optional false must meet
      // "NO".
      f.get("optional").foreach(v => require(v == JsBoolean(a("nullable") == "YES"), "bootstrap nullability differs"))
      require(
        !a("type_value").toUpperCase(Locale.ROOT).contains("UNSIGNED") &&
          !a("extra_value").contains("GENERATED"),
        "bootstrap unsupported physical column"
      )
      def matches(field: String, value: String) =
        // Compares the JSON rendering with the metadata text, so a length of 255 renders as "255"
        // and must equal chars "255"; an absent or null descriptor value skips the check.
        f.get(field).filter(_ != JsNull).foreach(v => require(v.toString == value, s"bootstrap column $field differs"))
      if (strings(t)) {
        matches("length", a("chars"))
        f.get("charsetName").filter(_ != JsNull).foreach(v =>
          require(v == JsString(a("charset_value")), "bootstrap charset differs")
        )
      }
      if (t == Types.DECIMAL || t == Types.NUMERIC) {
        matches("length", a("precision_value"))
        matches("scale", a("scale_value"))
      }
      // Only DATETIME is accepted: "datetime(6)" is cut to "datetime" before the text before "("
      // is compared, and its temporal precision 6 is then checked against length.
      if (t == Types.TIMESTAMP) {
        require(
          f.get("typeName").forall(_ == JsString("DATETIME")) && a("type_value")
            .takeWhile(_ != '(').equalsIgnoreCase("datetime"),
          "bootstrap v1 supports DATETIME, not zoned TIMESTAMP"
        )
        matches("length", a("temporal_precision"))
      }
      // The match is exact and case-sensitive.
      if (t == Types.BIT) require(a("type_value") == "bit(1)", "bootstrap supports BIT(1) only")
    }
  }

  /** Converts a result-set row to a JSON object keyed by column name. */
  def read(r: ResultSet): JsObject = JsObject(
    columns.zipWithIndex.map { case ((n, t), i) =>
      // The null check comes first, so SQL NULL becomes JsNull whatever the column type.
      n -> (
        if (r.getObject(i + 1) == null) JsNull
        else t match {
          case x if integers(x)             => JsNumber(BigDecimal(r.getBigDecimal(i + 1)))
          case x if strings(x)              => JsString(r.getString(i + 1))
          case Types.BIT | Types.BOOLEAN    => JsBoolean(r.getBoolean(i + 1))
          // toPlainString avoids exponent form, so a value of 1E+3 is read as "1000" and its scale
          // is kept.
          case Types.DECIMAL | Types.NUMERIC => JsString(r.getBigDecimal(i + 1).toPlainString)
          case Types.TIMESTAMP              => JsString(r.getObject(i + 1, classOf[LocalDateTime]).toString)
        }
      )
    }.toMap
  )

  /** Binds a canonical row in the sealed workflow schema column order. */
  def bind(q: PreparedStatement, row: JsObject): Unit = {
    // The key sets must be equal, so a missing or an extra field is rejected before anything is
    // bound.
    require(row.fields.keySet == columns.map(_._1).toSet, "bootstrap image must contain every sealed column")
    columns.zipWithIndex.foreach { case ((name, t), i) =>
      row.fields(name) match {
        case JsNull                         => q.setNull(i + 1, t)
        case value if integers(t)           =>
          // Either a JSON number or a numeric string is accepted; 42 and "42" both bind as 42.
          val n = BigDecimal(value match {
            case JsNumber(v) => v.toString
            case JsString(v) => v
            case _           => throw IllegalArgumentException("invalid integral value")
          })
          q.setBigDecimal(i + 1, n.bigDecimal)
        case JsString(v) if strings(t)      => q.setString(i + 1, v)
        case JsString(v) if t == Types.DECIMAL || t == Types.NUMERIC =>
          q.setBigDecimal(i + 1, java.math.BigDecimal(v))
        // As text: drivers drop the fraction of a date-time parameter when the server version looks old.
        case JsString(v) if t == Types.TIMESTAMP =>
          // Always six fraction digits, so a value without a fraction is written with ".000000".
          q.setString(i + 1, LocalDateTime.parse(v).format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSSSSS")))
        case JsBoolean(v) if t == Types.BIT || t == Types.BOOLEAN => q.setBoolean(i + 1, v)
        // Any other pairing, for example a JsNumber for a VARCHAR column, throws.
        case _                              => throw IllegalArgumentException("bootstrap value does not match sealed schema")
      }
    }
  }
}

object BootstrapRowCodec {
  /** The same columns in the same order; the driver's LONGVARCHAR and the capture's VARCHAR both name TEXT. */
  def sameColumns(a: Seq[(String, Int)], b: Seq[(String, Int)]): Boolean = {
    // LONGVARCHAR is mapped to VARCHAR on both sides, and then the sequences are compared, so
    // order still matters.
    def named(c: Seq[(String, Int)]) = c.map { case (n, t) => n -> (if (t == Types.LONGVARCHAR) Types.VARCHAR else t) }
    named(a) == named(b)
  }
}
