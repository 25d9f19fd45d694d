/*
 * Exercises Apache Calcite by parsing a SQL resource and printing it in PostgreSQL dialect, and by
 * building relational plans with RelBuilder over a schema registered as my_schema. Some of those
 * plans are then turned back into SQL text. Each case builds its own root schema, so no state is
 * shared between tests. Only case 5 asserts a result; the other cases print their output for
 * inspection.
 */
package cn.obrotro.magic.infrastructure.sql.calcite

import cn.obrotro.magic.infrastructure.sql.calcite.CalciteMysqlSqlParser.parseSql
import cn.obrotro.magic.testkit.STSpec
import org.apache.calcite.config.Lex
import org.apache.calcite.rel.rel2sql.RelToSqlConverter
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect
import org.apache.calcite.sql.parser.SqlParser
import org.apache.calcite.tools.{Frameworks, RelBuilder}
import org.scalatest.wordspec.AnyWordSpec

import scala.io.Source

class MysqlSqlParserSpec extends AnyWordSpec with STSpec {

  /**
   * Prints a separator before each test so that printed output from different cases stays apart.
   */
  override def beforeEach(): Unit = {
    println("================================================================")
  }

  override def afterEach(): Unit = {
    println("================================================================")
  }

  "calcite sql Node" should {
    "case 1" in {
      // The resource is loaded from the classpath, and the finally block closes it even if reading
      // throws.
      val source = Source.fromResource("calcite/test.sql")
      val sql =
        try source.mkString
        finally source.close()
      val parser = parseSql(sql)
      // parseStmt expects exactly one statement, so test.sql must hold a single statement.
      val sqlNode = parser.parseStmt()
      val dialect = new PostgresqlSqlDialect(SqlDialect.EMPTY_CONTEXT)
      val postgresSql = sqlNode.toSqlString(dialect).getSql
      println(postgresSql)
    }

    "case 2 create relNode" in {
      // Tables named in scan are looked up in the default schema, which here is the my_schema
      // sub-schema.
      val rootSchema = Frameworks.createRootSchema(true)
      rootSchema.add("my_schema", new MySchema)
      val config = Frameworks
        .newConfigBuilder()
        .defaultSchema(rootSchema.getSubSchema("my_schema"))
        .build();
      val relBuilder = RelBuilder.create(config)

      val relNode = relBuilder
        .scan("my_table")
        .filter(relBuilder.equals(relBuilder.field("id"), relBuilder.literal(1)))
        .build

      // This prints only the top node's string form; case 3 calls explain to show the whole tree.
      println(relNode)

    }

    "case 3 relNode to sql" in {
      val rootSchema = Frameworks.createRootSchema(true)
      rootSchema.add("my_schema", new MySchema)
      val config = Frameworks
        .newConfigBuilder()
        .defaultSchema(rootSchema.getSubSchema("my_schema"))
        .build();
      val relBuilder = RelBuilder.create(config)

      val relNode = relBuilder
        .scan("my_table")
        .filter(relBuilder.equals(relBuilder.field("id"), relBuilder.literal(1)))
        .build()

      println("RelNode 类型: " + relNode.getClass)
      println("RelNode 结构:\n" + relNode.explain())
      val dialect: SqlDialect = new PostgresqlSqlDialect(SqlDialect.EMPTY_CONTEXT)
      val relToSqlConverter = new RelToSqlConverter(dialect)
      // visitRoot returns a converter result, and asStatement wraps it as a full statement node
      // that can be rendered in the dialect.
      val result = relToSqlConverter.visitRoot(relNode)
      val sqlNode = result.asStatement()
      val sqlString = sqlNode.toSqlString(dialect).getSql

      println("生成的 SQL:\n" + sqlString)
    }

    "case 5 convert logical plan to correct PostgreSQL SQL" in {
      val rootSchema = Frameworks.createRootSchema(true)
      rootSchema.add("my_schema", new MySchema)
      val config = Frameworks
        .newConfigBuilder()
        .parserConfig(SqlParser.configBuilder().setLex(Lex.MYSQL).build())
        .defaultSchema(rootSchema.getSubSchema("my_schema"))
        .build();
      val relBuilder = RelBuilder.create(config)

      val relNode = relBuilder
        .scan("my_table")
        .filter(relBuilder.and(relBuilder.equals(relBuilder.field("id"), relBuilder.literal(1)), relBuilder.greaterThan(relBuilder.field("age"), relBuilder.literal(18))))
        .project(relBuilder.field("name"))
        .build()

      // 将 RelNode 转换为 SQL，并使用 PostgreSQL 方言
      val dialect = PostgresqlSqlDialect.DEFAULT
      val converter = new RelToSqlConverter(dialect)
      val sqlNode = converter.visitRoot(relNode).asStatement()
      val sql: String = sqlNode.toSqlString(dialect).getSql
      // Newlines are removed without a replacement space on both sides, which gives text such as
      // SELECT "name"FROM. The two strings match only if Calcite breaks its lines at these same
      // points.
      val expectedSql =
        """SELECT "name"
          |FROM "my_schema"."my_table"
          |WHERE "id" = 1 AND "age" > 18""".stripMargin.replaceAll("\n", "")
      sql.replaceAll("\n", "") shouldBe expectedSql
    }

    "case 6 convert SQL to correct RelNode" in {
      val rootSchema = Frameworks.createRootSchema(true)
      rootSchema.add("my_schema", new MySchema)
      // Sets up the same schema as the other cases, but builds the parser config with
      // SqlParser.config().withLex instead of the builder used in case 5.
      val config = Frameworks
        .newConfigBuilder()
        .parserConfig(SqlParser.config().withLex(Lex.MYSQL))
        .defaultSchema(rootSchema.getSubSchema("my_schema"))
        .build();

      val planner = Frameworks.getPlanner(config)
      val sql = "SELECT id + 1 AS inc_id FROM my_table WHERE name LIKE 'A%'"
    }

  }

}
