package cn.obrotro.magic.connectors.mysql.sink

import java.sql.{Connection, PreparedStatement}
import scala.collection.mutable
import scala.util.control.NonFatal

/** The statements of one transaction: one per SQL text, closed together. */
final class JdbcStatementScope(connection: Connection):
  private val statements = mutable.LinkedHashMap.empty[String, PreparedStatement]

  def prepare(sql: String): PreparedStatement =
    statements.getOrElseUpdate(sql, connection.prepareStatement(sql))

  /**
   * Closes every statement, the last prepared first, and throws the first failure with the later
   * ones suppressed. A statement is closed at most once, even when its close failed.
   */
  def close(): Unit =
    val open = statements.values.toVector.reverse
    statements.clear()
    var failure: Throwable = null
    open.foreach: statement =>
      try statement.close()
      catch case NonFatal(error) => if failure == null then failure = error else failure.addSuppressed(error)
    if failure != null then throw failure
