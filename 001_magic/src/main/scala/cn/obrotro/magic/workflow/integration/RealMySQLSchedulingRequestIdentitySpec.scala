/*
 * Checks, against a live MySQL, that a workflow request which has already completed cannot have
 * its definition changed under the same request id. Each run provisions a fresh schema and wires a
 * Hikari pool into a TableSchedulingStore and a TableSchedulingRuntime. Submissions go through the
 * runtime, while state is seeded and inspected directly through the store. Evidence for each run
 * is written as JSON files under target.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport._
import cn.obrotro.magic.workflow.integration.TableSchedulingExperimentSupport._
import cn.obrotro.magic.workflow.scheduling._
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json._

import java.nio.file.Files
import java.util.UUID
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}

/** Real-MySQL proof for request-level scheduler identity. */
class RealMySQLSchedulingRequestIdentitySpec extends AnyWordSpec with Matchers {
  "the real MySQL scheduling request contract" should {
    "reject changing the definition of an existing completed request without mutation" taggedAs ExternalIntegration in {
      // The test runs only when RUN_MYSQL_TABLE_SCHEDULING is exactly "1"; otherwise it is
      // cancelled, not failed.
      if (!sys.env.get("RUN_MYSQL_TABLE_SCHEDULING").contains("1")) cancel("isolated loopback MySQL required")
      val settings = CdcJournalWindowSupport.Settings.environment()
      /**
       * The first 12 hex characters of a dash-stripped UUID give each run its own schema and its
       * own output directory.
       */
      val schema = s"pekko_test_cdc_window_${UUID.randomUUID().toString.replace("-", "").take(12)}"
      val dir = java.nio.file.Path.of("target", "table-scheduling-request-identity", schema).toAbsolutePath
      Files.createDirectories(dir)
      provision(settings, schema)
      write(dir, "environment.json", JsObject(
        "schema" -> JsString(schema),
        "scope" -> JsString("SQL control-store contract; seeded completed state, no Source/Actor/Sink execution")
      ))
      val config = new HikariConfig()
      config.setJdbcUrl(settings.url(schema))
      config.setUsername(settings.user)
      config.setPassword(settings.password)
      config.setMaximumPoolSize(2)
      val ds = new HikariDataSource(config)
      implicit val ec: ExecutionContext = ExecutionContext.global
      val store = new TableSchedulingStore(ds, new SchedulingLimits(6, 4, 16, 2, 128L * 1024L, 128))
      val runtime = new TableSchedulingRuntime(
        store,
        "request-contract",
        Map(s"${settings.host}:${settings.port}" -> "mysql-local")
      )
      val original = workflow(settings, schema, index = 0)
      try {
        // Completed state is seeded without any execution: submit, claim one task, then release it
        // as "completed", which must return true.
        Await.result(runtime.submit(original, "request-one"), 5.seconds)
        store.release(store.claim(1).head, "completed", true) shouldBe true
        // This snapshot is the baseline that proves the rejected submit left the stored row
        // untouched.
        val before = store.get(original.id).get

        val revised = original.copy(version = "revision-two")
        // Reusing "request-one" with a different version must fail with IllegalStateException.
        intercept[IllegalStateException] {
          Await.result(runtime.submit(revised, "request-one", 2L), 5.seconds)
        }
        store.get(original.id).get shouldBe before
        // Resubmitting the unchanged original under the same request id is accepted and still
        // reports "completed".
        Await.result(runtime.submit(original, "request-one"), 5.seconds).state shouldBe "completed"
        // A new request id carrying the revision is accepted and moves the workflow to "ready".
        Await.result(runtime.submit(revised, "request-two", 2L), 5.seconds).state shouldBe "ready"
        val after = store.get(original.id).get

        // Both snapshots must hold an execution id, because `executionId.get` throws on None.
        write(dir, "result.json", JsObject(
          "passed" -> JsBoolean(true),
          "oldRevision" -> JsNumber(before.definition.revision),
          "oldPhase" -> JsString(before.state),
          "oldExecution" -> JsString(before.executionId.get),
          "newRevision" -> JsNumber(after.definition.revision),
          "newPhase" -> JsString(after.state),
          "newExecution" -> JsString(after.executionId.get),
          "sameRequestMutationRejected" -> JsBoolean(true),
          "originalRetryPreserved" -> JsBoolean(true),
          "tasks" -> withConnection(settings, schema)(c => query(c, "SELECT workflow_id,revision,phase,execution_id FROM pekko_table_tasks")),
          "journalRows" -> withConnection(settings, schema)(c => query(c, "SELECT COUNT(*) AS n FROM event_journal")),
          "D" -> JsString("N/A; control-store-only probe")
        ))
      } finally ds.close()
    }
  }
}
