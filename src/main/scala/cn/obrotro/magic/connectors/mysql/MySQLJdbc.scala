package cn.obrotro.magic.connectors.mysql

import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.scheduling.SnapshotOwnerJdbc
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import spray.json.*

import java.sql.{Connection, PreparedStatement, ResultSet, Types}
import java.time.format.DateTimeFormatter
import java.time.{LocalDateTime, OffsetDateTime, ZoneOffset}
import java.util.Base64

/**
 * What the MySQL nodes share: reading their JSON config (which `kafka.source` reads with it too),
 * connecting, and moving values between JSON and JDBC.
 */
private[connectors] object MySQLJdbc:

  def string(node: Node, key: String): String = node.config.fields.get(key) match
    case Some(JsString(value)) if value.nonEmpty => value
    case _ => throw IllegalArgumentException(s"node ${node.id}: $key must be a non-empty string")

  def int(node: Node, key: String, default: => Int): Int = node.config.fields.get(key) match
    case None => default
    case Some(JsNumber(value)) if value.isValidInt => value.toInt
    case _ => throw IllegalArgumentException(s"node ${node.id}: $key must be an integer")

  /** `passwordEnv` names the environment variable that holds the password; otherwise `password` holds it. */
  def password(node: Node): String = node.config.fields.get("passwordEnv") match
    case Some(JsString(name)) =>
      sys.env.getOrElse(name, throw IllegalArgumentException(s"node ${node.id}: environment variable $name is not set"))
    case _ => node.config.fields.get("password") match
      case Some(JsString(value)) => value
      case _ => throw IllegalArgumentException(s"node ${node.id}: passwordEnv or password required")

  /** Host, port, database, user and password of a node. */
  def server(node: Node): (String, Int, String, String, String) =
    (string(node, "host"), int(node, "port", 3306), string(node, "database"), string(node, "username"), password(node))

  /** Sessions in UTC, so DATETIME and TIMESTAMP values pass unchanged. */
  def url(host: String, port: Int, database: String): String =
    s"jdbc:mysql://$host:$port/$database?useSSL=false&allowPublicKeyRetrieval=true" +
      "&connectionTimeZone=UTC&forceConnectionTimeZoneToSession=true&connectTimeout=5000&socketTimeout=120000"

  /** A pool of one connection, opened on first use; under snapshot HA its sessions carry the owner and `role`. */
  def pool(host: String, port: Int, database: String, user: String, password: String, role: String): HikariDataSource =
    val config = HikariConfig()
    config.setJdbcUrl(url(host, port, database))
    SnapshotOwnerJdbc.configure(config, role)
    config.setUsername(user)
    config.setPassword(password)
    config.setMaximumPoolSize(1)
    config.setMinimumIdle(0)
    config.setConnectionTimeout(10000)
    HikariDataSource(config)

  def quote(name: String): String = "`" + name.replace("`", "``") + "`"

  /** The JDBC type of each column of `table`, by lower-case name. */
  def columnTypes(connection: Connection, table: String): Map[String, Int] =
    val statement = connection.createStatement()
    try
      val meta = statement.executeQuery(s"SELECT * FROM ${quote(table)} WHERE 1=0").getMetaData
      (1 to meta.getColumnCount).map(i => meta.getColumnLabel(i).toLowerCase -> meta.getColumnType(i)).toMap
    finally statement.close()

  private val numeric = Set(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.NUMERIC,
    Types.REAL, Types.FLOAT, Types.DOUBLE)
  private val dateTime = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSSSSS")
  private val binary = Set(Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB)

  /** A column as JSON: numbers exact, binary as base64, everything else as MySQL renders it. */
  def read(rs: ResultSet, index: Int): JsValue =
    val kind = rs.getMetaData.getColumnType(index)
    if binary(kind) then Option(rs.getBytes(index)).fold(JsNull)(b => JsString(Base64.getEncoder.encodeToString(b)))
    else Option(rs.getString(index)).fold(JsNull)(text => if numeric(kind) then JsNumber(BigDecimal(text)) else JsString(text))

  /** Binds a JSON value to a column of JDBC type `kind`; date-times may come in ISO form ("T", "Z"). */
  def bind(statement: PreparedStatement, index: Int, value: JsValue, kind: Int): Unit = value match
    case JsNull => statement.setNull(index, kind)
    case JsBoolean(b) => statement.setBoolean(index, b)
    case JsNumber(n) => statement.setBigDecimal(index, n.bigDecimal)
    // As text: drivers drop the fraction of a date-time parameter when the server version looks old.
    case JsString(s) if kind == Types.TIMESTAMP =>
      val time =
        if s.endsWith("Z") then OffsetDateTime.parse(s).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime
        else LocalDateTime.parse(s.replace(' ', 'T'))
      statement.setString(index, dateTime.format(time))
    case JsString(s) if binary(kind) => statement.setBytes(index, Base64.getDecoder.decode(s))
    case JsString(s) => statement.setString(index, s)
    case other => statement.setString(index, other.compactPrint)
