/*
 * Runs TableSchedulingStore against a fresh in-memory H2 database in MySQL mode, built from the
 * bundled schema script and given chosen SchedulingLimits. Tests enqueue definitions under
 * execution and request ids, then claim grants, bind them to nodes and release them with a final
 * state. The assertions cover admission bounds, idempotent redelivery, ordering of yielded work
 * and rejection of conflicting requests. Each fixture owns its own pool and closes it after the
 * test body.
 */
package cn.obrotro.magic.workflow.scheduling

import java.util.UUID

import scala.io.Source

import com.zaxxer.hikari.{ HikariConfig, HikariDataSource }
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

class TableSchedulingStoreSpec extends AnyWordSpec with Matchers {

  /**
   * Positional defaults are maxTables 2, maxTablesPerNode 1, 4 connections per instance, 4
   * starts, a 1 MiB page reservation and a candidate page of 8.
   */
  private def fixture(
      test: TableSchedulingStore => Unit,
      limits: SchedulingLimits =
        SchedulingLimits(2, 1, 4, 4, 1024 * 1024, 8)): Unit = {
    val c = new HikariConfig()
    // A random UUID gives each test its own database. DB_CLOSE_DELAY=-1 keeps the database alive
    // while no connection is open, which can happen because minimum idle is zero.
    c.setJdbcUrl(s"jdbc:h2:mem:${UUID.randomUUID()};MODE=MySQL;DB_CLOSE_DELAY=-1")
    c.setUsername("sa")
    c.setMaximumPoolSize(2)
    c.setMinimumIdle(0)
    val ds = new HikariDataSource(c)
    try {
      val connection = ds.getConnection
      try {
        val sql = getClass.getClassLoader
          .getResourceAsStream("db/h2/pekko-table-scheduling-schema.sql") match {
          case resource =>
            try Source.fromInputStream(resource).mkString
            finally resource.close()
        }
        // The script is split on every semicolon, so no statement may contain a semicolon inside a
        // literal. The empty fragment after the final semicolon is filtered out.
        sql.split(";").map(_.trim).filter(_.nonEmpty).foreach { value =>
          val st = connection.createStatement()
          try st.execute(value)
          finally st.close()
        }
      } finally connection.close()
      // The schema connection is already closed at this point. The pool is closed even when the
      // test body throws.
      try test(new TableSchedulingStore(ds, limits))
      finally ds.close()
    }
  }

  private def definition(
      id: String,
      source: String = "source",
      target: String = "target",
      parallelism: Int = 2) =
    // Every definition has revision 1 and an empty JSON object. It demands parallelism on both
    // source and target, so two definitions sharing an instance add their counts together.
    ScheduledTableDefinition(
      id,
      1L,
      "{}",
      TableResourceDemand(source, target, parallelism, 1024))

  "durable table admission" should {
    "bound outstanding activations across polling rounds" in fixture(
      store => {
        (1 to 3).foreach(i => store.enqueue(definition(s"w$i"), s"e$i", s"r$i"))
        val first = store.claim(1).head
        // With maxStarts 1, an unbound grant blocks further claims until it is bound.
        store.claim(1) shouldBe empty
        // Binding the grant frees its start slot, so the next claim succeeds again.
        store.bind(first, "node-a") shouldBe true
        store.claim(1).size shouldBe 1
      },
      SchedulingLimits(
        maxTables = 2,
        maxTablesPerNode = 1,
        maxConnectionsPerInstance = 8,
        maxStarts = 1,
        maxPageReservation = 1024 * 1024,
        candidatePage = 8))

    "reject an old request after a newer run has completed" in fixture { store =>
      store.enqueue(definition("a"), "e1", "r1")
      store.release(store.claim(1).head, "completed", releaseConfirmed = true)
      store.enqueue(definition("a"), "e2", "r2")
      store.release(store.claim(1).head, "completed", releaseConfirmed = true)
      // e2 has completed, so replaying the older e1/r1 request fails. The stored execution stays
      // e2.
      intercept[IllegalStateException](store.enqueue(definition("a"), "e1", "r1"))
      store.get("a").get.executionId shouldBe Some("e2")
    }

    "reject changing a completed definition under its original execution request" in fixture {
      store =>
        val original = definition("revision-request")
        store.enqueue(original, "execution-one", "request-one")
        store.release(store.claim(1).head, "completed", releaseConfirmed = true) shouldBe true
        val before = store.get(original.workflowId).get
        val revised =
          original.copy(workflowJson = "{\"revision\":2}", revision = 2)

        // Reusing the original ids with a changed revision fails and leaves the row unchanged.
        // Replaying the unchanged original returns its completed state, and fresh ids start a
        // ready run.
        intercept[IllegalStateException](store.enqueue(
          revised,
          "execution-one",
          "request-one"))

        store.get(original.workflowId).get shouldBe before
        store
          .enqueue(original, "execution-one", "request-one")
          .state shouldBe "completed"
        store
          .enqueue(revised, "execution-two", "request-two")
          .state shouldBe "ready"
    }

    "reserve both connection vectors atomically and retain unknown releases" in fixture { store =>
      (1 to 4).foreach(value => store.enqueue(definition(s"w$value"), s"e$value", s"r$value"))
      // maxTables 2 admits only two of the four tables, so a second claim gets nothing.
      val grants = store.claim(8)
      grants.size shouldBe 2
      store.claim(8) shouldBe empty
      store.bind(grants(0), "node-a") shouldBe true
      // maxTablesPerNode 1 stops node-a from taking a second table, but node-b can.
      store.bind(grants(1), "node-a") shouldBe false
      store.bind(grants(1), "node-b") shouldBe true
      // An unconfirmed release marks the row unknown and keeps its reservation. The next claim
      // therefore stays empty.
      store.release(grants(0), "ready", releaseConfirmed = false)
      store.get("w1").get.state shouldBe "unknown"
      store.claim(8) shouldBe empty
      store.release(grants(1), "ready", releaseConfirmed = true)
      // The confirmed release frees one slot, and w3 is next in order.
      store.claim(8).map(_.task.workflowId) shouldBe Vector("w3")
    }

    "count source and sink on the same instance together" in fixture { store =>
      (1 to 3).foreach(i => store.enqueue(definition(s"w$i", "same", "same"), s"e$i", s"r$i"))
      // Source and target are both "same", so each table needs 2 + 2 = 4 connections there. That
      // equals the per-instance limit of 4, so only one table is admitted.
      store.claim(8).size shouldBe 1
    }

    "preserve the execution on redelivery and put yielded work behind other tables" in fixture {
      store =>
        store.enqueue(definition("a"), "ea", "ra")
        store.enqueue(definition("b"), "eb", "rb")
        val grant = store.claim(1).head
        // Redelivering the same request while it is claimed keeps execution ea.
        store.enqueue(definition("a"), "ea", "ra").executionId shouldBe Some("ea")
        store.release(grant, "ready", releaseConfirmed = true)
        // A yielded table goes behind b instead of being reclaimed at once.
        store.claim(1).head.task.workflowId shouldBe "b"
        // The grant was already released, so releasing it again returns false and leaves the state
        // ready.
        store.release(grant, "completed", releaseConfirmed = true) shouldBe false
        store.get("a").get.state shouldBe "ready"
    }

    "keep future work durable and page metadata without activation" in fixture { store =>
      // With notBefore at Long.MaxValue the work never becomes claimable. It is still listed and
      // stays waiting.
      store.enqueue(definition("future"), "ef", "rf", notBefore = Long.MaxValue)
      store.claim(8) shouldBe empty
      store.listAfter(None, 1).map(_.workflowId) shouldBe Vector("future")
      store.get("future").get.state shouldBe "waiting"
    }

    "reject inconsistent definitions and an overlapping execution" in fixture { store =>
      store.enqueue(definition("a"), "ea", "ra")
      // A second execution for an outstanding table is refused. Registering changed JSON under the
      // same id is refused as well.
      intercept[IllegalStateException](
        store.enqueue(definition("a"), "other", "other"))
      intercept[IllegalStateException](
        store.register(definition("a").copy(workflowJson = "changed")))
      store.get("a").get.executionId shouldBe Some("ea")
    }
  }
}
