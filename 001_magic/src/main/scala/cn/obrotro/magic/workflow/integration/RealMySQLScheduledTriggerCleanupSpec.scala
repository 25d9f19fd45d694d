/*
 * Runs each scheduled-trigger cleanup scenario against a real MySQL server, each in its own
 * randomly named schema, and skips unless a flag is set. Per scenario it initializes the schema,
 * loads the scheduling and ownership DDL from classpath resources, and runs the checks through a
 * Hikari pool. It then writes four table dumps, the server identity and the check result as JSON
 * under target. The schema and its DDL must exist before the pool opens, because the pool's URL
 * points at that schema.
 */
package cn.obrotro.magic.workflow.integration

import java.nio.file.{ Files, Path }
import java.util.UUID

import spray.json._
import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.scheduling.ScheduledTriggerCleanupChecks
import com.zaxxer.hikari.{ HikariConfig, HikariDataSource }
import org.scalatest.wordspec.AnyWordSpec

class RealMySQLScheduledTriggerCleanupSpec extends AnyWordSpec {
  "real MySQL scheduled trigger lifecycle" should {
    ScheduledTriggerCleanupChecks.scenarios.foreach { scenario =>
      s"reconcile cache, quota and durable trigger for $scenario".taggedAs(ExternalIntegration) in {
        // A missing or different flag value cancels the test rather than failing it.
        if (!sys.env.get("RUN_MYSQL_SNAPSHOT_TAKEOVER").contains("1"))
          cancel("external_blocked: explicit isolated MySQL flag required")
        val settings = CdcJournalWindowSupport.Settings.environment()
        // Twelve hex characters of a dashless UUID keep schema and output directory names apart
        // across scenarios and repeated runs.
        val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
        val schema = s"pekko_test_cdc_window_$suffix"
        val dir = Path.of("target", "scheduled-trigger-cleanup", s"$scenario-$suffix").toAbsolutePath
        Files.createDirectories(dir)
        CdcJournalWindowSupport.initialize(settings, schema)

    CdcJournalWindowSupport.withConnection(settings, schema) { c =>
      Vector("db/mysql/pekko-table-scheduling-schema.sql", "db/mysql/pekko-snapshot-ownership-schema.sql").foreach { path =>
        val in = getClass.getClassLoader.getResourceAsStream(path)
        val sql = try scala.io.Source.fromInputStream(in).mkString finally in.close()
        // Blank fragments are dropped, so a trailing semicolon does not send an empty statement.
        sql.split(";").map(_.trim).filter(_.nonEmpty).foreach(CdcJournalWindowSupport.executeSql(c, _))
      }
    }
    val hc = new HikariConfig(); hc.setJdbcUrl(settings.url(schema)); hc.setUsername(settings.user); hc.setPassword(settings.password); hc.setMaximumPoolSize(4)
    val ds = new HikariDataSource(hc)
    try {
      val result = ScheduledTriggerCleanupChecks.run(ds, scenario)
      // Table dumps are written only if the run returns; if it throws, the finally block still
      // closes the pool.
      CdcJournalWindowSupport.withConnection(settings, schema) { c =>
        Vector("pekko_table_tasks", "pekko_snapshot_schedule_triggers", "pekko_snapshot_writer_permissions", "pekko_snapshot_ownership_audit").foreach { table =>
          CdcJournalWindowSupport.write(dir, s"$table.json", CdcJournalWindowSupport.query(c, s"SELECT * FROM $table"))
        }
        CdcJournalWindowSupport.write(dir, "server.json", CdcJournalWindowSupport.query(c, "SELECT @@server_uuid AS server_uuid,VERSION() AS version"))
      }
      // Because this is a Map concatenation, the added schema and runtime keys replace any result
      // fields with the same names; runtime falls back to "unfrozen".
      CdcJournalWindowSupport.write(dir, "result.json", JsObject(result.fields ++ Map("schema" -> JsString(schema), "runtime" -> JsString(sys.env.getOrElse("SNAPSHOT_TAKEOVER_RUNTIME", "unfrozen")))))
    } finally ds.close()
      }
    }
  }
}
