/*
 * Builds INSERT, UPDATE and DELETE statements from the fields of a JSON object, with columns
 * sorted by name. The statements are prepared through the shared scope, so equal SQL text reuses
 * one statement. Each value is bound by MySQLJdbc.bind with its column's JDBC type, and rows are
 * executed one at a time.
 */
package cn.obrotro.magic.connectors.mysql.sink

import cn.obrotro.magic.connectors.mysql.MySQLJdbc
import spray.json.{JsObject, JsValue}

import java.sql.{PreparedStatement, Types}

/** Plain row writes to a target table whose column types (`MySQLJdbc.columnTypes`) are known. */
private[sink] final class TargetRows(scope: JdbcStatementScope, table: String, types: Map[String, Int]):
  import MySQLJdbc.quote

  /** With `upsert`, a row whose key is already there takes the new values. */
  def insert(row: JsObject, upsert: Boolean = false): Unit =
    // Sorting fixes the SQL text: {"b":2,"a":1} gives INSERT INTO `t` (`a`,`b`) VALUES (?,?), the
    // same as {"a":1,"b":2}.
    val columns = row.fields.toVector.sortBy(_._1)
    val sql = s"INSERT INTO ${quote(table)} (${columns.map(c => quote(c._1)).mkString(",")}) " +
      s"VALUES (${columns.map(_ => "?").mkString(",")})" +
      (if upsert then s" ON DUPLICATE KEY UPDATE ${columns.map(c => s"${quote(c._1)}=VALUES(${quote(c._1)})").mkString(",")}" else "")
    execute(sql, columns)

  def update(row: JsObject, key: JsObject): Unit =
    val columns = row.fields.toVector.sortBy(_._1)
    val keys = key.fields.toVector.sortBy(_._1)
    // Parameters are the set columns, then the keys: row {name}, key {id} gives SET `name`=? WHERE
    // `id`=?, bound as name, id.
    execute(s"UPDATE ${quote(table)} SET ${columns.map(c => quote(c._1) + "=?").mkString(",")} WHERE ${where(keys)}",
      columns ++ keys)

  def delete(key: JsObject): Unit =
    val keys = key.fields.toVector.sortBy(_._1)
    execute(s"DELETE FROM ${quote(table)} WHERE ${where(keys)}", keys)

  private def where(keys: Vector[(String, JsValue)]): String =
    // An empty key is rejected, so an update or delete never runs without a WHERE clause.
    require(keys.nonEmpty, s"a row of $table has no key")
    keys.map(k => quote(k._1) + "=?").mkString(" AND ")

  private def execute(sql: String, values: Vector[(String, JsValue)]): Unit =
    val statement: PreparedStatement = scope.prepare(sql)
    values.zipWithIndex.foreach { case ((column, value), index) =>
      // Lower-cased to match the keys of columnTypes; a column not found there binds as
      // Types.OTHER.
      MySQLJdbc.bind(statement, index + 1, value, types.getOrElse(column.toLowerCase, Types.OTHER))
    }
    statement.executeUpdate()
