/*
 * Checks that parseSql reads MySQL back-quoted names into a Calcite SqlNode that
 * PostgresqlSqlDialect prints with double quotes. It also checks that a statement with no table
 * after FROM makes parseStmt throw SqlParseException.
 */
package cn.obrotro.magic.infrastructure.sql.calcite

import cn.obrotro.magic.infrastructure.sql.calcite.CalciteMysqlSqlParser.parseSql
import cn.obrotro.magic.testkit.STSpec
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect
import org.apache.calcite.sql.parser.SqlParseException
import org.scalatest.wordspec.AnyWordSpec

class CalciteMysqlSqlParserSpec extends AnyWordSpec with STSpec {

  "parseSql" should {
    "read back-quoted MySQL names and write them double-quoted for PostgreSQL" in {
      val sqlNode = parseSql("SELECT `id`, `name` FROM `my_table` WHERE `age` > 18").parseStmt()
      val postgresSql = sqlNode.toSqlString(PostgresqlSqlDialect.DEFAULT).getSql
      // toSqlString puts clauses on separate lines, so newlines become spaces before the whole
      // statement is compared.
      postgresSql.replaceAll("\n", " ") shouldBe """SELECT "id", "name" FROM "my_table" WHERE "age" > 18"""
    }

    "fail with SqlParseException on a malformed statement" in {
      intercept[SqlParseException] {
        parseSql("SELECT `id` FROM WHERE").parseStmt()
      }
    }
  }
}
