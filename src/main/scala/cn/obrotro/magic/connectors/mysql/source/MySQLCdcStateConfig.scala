package cn.obrotro.magic.connectors.mysql.source

import com.typesafe.config.Config

/** The JDBC database that keeps Debezium's offsets and schema history. */
final case class MySQLCdcStateConfig(
    jdbcUrl: String,
    username: String,
    password: String,
    offsetTable: String,
    schemaHistoryTable: String,
    serverId: Int)

object MySQLCdcStateConfig:
  /** Reads `pekko.workflow.cdc-platform.state` from the root configuration. */
  def load(root: Config): MySQLCdcStateConfig =
    val c = root.getConfig("pekko.workflow.cdc-platform.state")
    MySQLCdcStateConfig(
      c.getString("jdbc-url"),
      c.getString("username"),
      c.getString("password"),
      c.getString("offset-table"),
      c.getString("schema-history-table"),
      c.getInt("server-id"))
