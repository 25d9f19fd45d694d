package cn.obrotro.magic.infrastructure.sql.calcite

import org.apache.calcite.config.Lex
import org.apache.calcite.sql.parser.SqlParser
import org.apache.calcite.sql.validate.SqlConformanceEnum

/**
 * Calcite parsers that read SQL by MySQL's rules: back-quoted identifiers, names kept as written
 * and matched without regard to case, and MySQL 5 conformance.
 */
object CalciteMysqlSqlParser {

  private val mysqlConfig: SqlParser.Config =
    SqlParser.config().withLex(Lex.MYSQL).withConformance(SqlConformanceEnum.MYSQL_5)

  /**
   * A parser over sql; nothing is read until parseStmt or parseQuery, which throw SqlParseException
   * on malformed input.
   */
  def parseSql(sql: String): SqlParser = SqlParser.create(sql, mysqlConfig)
}
