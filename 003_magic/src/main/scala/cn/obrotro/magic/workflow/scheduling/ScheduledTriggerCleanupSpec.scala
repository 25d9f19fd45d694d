/*
 * Runs every cleanup scenario against its own empty in-memory H2 database in MySQL mode. For each
 * scenario it loads two schema scripts from the classpath, then hands the pooled data source to
 * ScheduledTriggerCleanupChecks.run.
 */
package cn.obrotro.magic.workflow.scheduling

import java.util.UUID

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.scalatest.wordspec.AnyWordSpec

class ScheduledTriggerCleanupSpec extends AnyWordSpec {

  "scheduled trigger lifecycle" should {
    ScheduledTriggerCleanupChecks.scenarios.foreach { scenario =>
      s"preserve durable intent and clean only the confirmed grant for $scenario" in {
        val configuration = new HikariConfig()
        // The random UUID isolates each scenario's database; DB_CLOSE_DELAY=-1 keeps it alive
        // after the schema connection closes.
        configuration.setJdbcUrl(
          s"jdbc:h2:mem:trigger-${UUID.randomUUID()};MODE=MySQL;DB_CLOSE_DELAY=-1",
        )
        configuration.setUsername("sa")
        configuration.setMaximumPoolSize(4)
        val dataSource = new HikariDataSource(configuration)
        try {
          val connection = dataSource.getConnection
          try
            Vector(
              "db/h2/pekko-table-scheduling-schema.sql",
              "db/h2/pekko-snapshot-ownership-schema.sql",
            ).foreach { path =>
              val input = getClass.getClassLoader.getResourceAsStream(path)
              val schema =
                try scala.io.Source.fromInputStream(input).mkString
                finally input.close()
              // Splitting on every semicolon assumes no single statement contains one.
              schema
                .split(";")
                .map(_.trim)
                .filter(_.nonEmpty)
                .foreach { statement =>
                  val prepared = connection.createStatement()
                  try prepared.execute(statement)
                  finally prepared.close()
                }
            }
          finally connection.close()
          // The schema connection is already closed here; the pool itself closes after the checks.
          ScheduledTriggerCleanupChecks.run(dataSource, scenario)
        } finally dataSource.close()
      }
    }
  }
}
