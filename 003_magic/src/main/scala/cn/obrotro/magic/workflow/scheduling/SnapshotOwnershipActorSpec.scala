/*
 * An integration test that drives the event-sourced workflow actor against an in-memory H2
 * database shared by Pekko persistence and the scheduling store with ownership enabled. It first
 * plants hand-written snapshots, in both the current and the legacy state layout, and checks that
 * recovery restores revision, history and schedule watermarks without touching scheduling state or
 * permits. It then has the "old" owner hold a workflow and checks that snapshot activation under a
 * runtime named "new" stops the actor. After the old owner is revoked, drained and released,
 * activation with a fresh claim journals events and moves the permit to "new".
 */
package cn.obrotro.magic.workflow.scheduling

import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.{
  ActivateSnapshot, Completed, DuplicateExecution, ExecuteScheduled, GetStatus, GetSummary,
  ScheduleWatermark, StatusResponse, StoredExecutionSummary, WorkflowState, WorkflowSummary
}
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActorRecoverySpec.LegacyWorkflowState
import cn.obrotro.magic.workflow.engine.ExecutionResult
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Edge, Node, Position, Workflow, WorkflowMetadata}
import com.typesafe.config.ConfigFactory
import com.zaxxer.hikari.{ HikariConfig, HikariDataSource }
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.serialization.{ SerializationExtension, Serializers }
import org.scalatest.concurrent.Eventually
import org.scalatest.matchers.should.Matchers
import org.scalatest.time.{ Seconds, Span }
import org.scalatest.wordspec.AnyWordSpec
import spray.json._

import java.util.UUID
import scala.concurrent.Promise
import scala.concurrent.duration.DurationInt
import scala.io.Source

class SnapshotOwnershipActorSpec extends AnyWordSpec with Matchers with Eventually {
  /**
   * Ten seconds covers the polling `eventually` blocks below, such as waiting for journal rows and
   * for the runtime to detach.
   */
  override implicit val patienceConfig: PatienceConfig =
    PatienceConfig(timeout = Span(10, Seconds))

  "the persistent Actor factory" should {
    "reject cold recovery under another live writer and allow it only after a durable permit" in {
      val url =
        // A random name isolates each run, and DB_CLOSE_DELAY=-1 keeps the in-memory database
        // alive between the short-lived connections opened below.
        s"jdbc:h2:mem:owner-gate-${UUID.randomUUID()};MODE=MySQL;DB_CLOSE_DELAY=-1"
      val hc = new HikariConfig
      hc.setJdbcUrl(url); hc.setUsername("sa"); hc.setMaximumPoolSize(4)
      val ds = new HikariDataSource(hc)
      val c = ds.getConnection()
      try Vector(
        "db/h2/pekko-persistence-schema.sql",
        "db/h2/pekko-table-scheduling-schema.sql",
        "db/h2/pekko-snapshot-ownership-schema.sql"
      ).foreach { path =>
        val in = getClass.getClassLoader.getResourceAsStream(path)
        val sql =
          try Source.fromInputStream(in).mkString
          finally in.close()
        // Each script is split on every semicolon, and blank fragments are dropped so that
        // trailing separators do not run as empty statements.
        sql.split(";").map(_.trim).filter(_.nonEmpty).foreach { q =>
          val st = c.createStatement()
          try st.execute(q)
          finally st.close()
        }
      } finally c.close()
      // The persistence plugin is pointed at the same H2 URL as the Hikari pool, so snapshots
      // inserted by hand and journal rows written by the actor share one database with the
      // scheduling tables.
      val config = ConfigFactory
        .parseString(
          s"""pekko.actor.provider=local
        pekko-persistence-jdbc.shared-databases.slick.db.url="$url"
        pekko-persistence-jdbc.shared-databases.slick.db.user="sa"
        pekko-persistence-jdbc.shared-databases.slick.db.password=""
      """
        )
        .withFallback(ConfigFactory.load("application-test"))
      val kit = ActorTestKit("owner-gate", config)
      implicit val system: org.apache.pekko.actor.typed.ActorSystem[_] = kit.system
      implicit val ec = system.executionContext
      // `ownershipEnabled = true` is what makes `store.ownership` present; the `.get` below relies
      // on it.
      val store = new TableSchedulingStore(
        ds,
        new SchedulingLimits(2, 1, 4, 1, 1048576L, 8),
        ownershipEnabled = true
      )
      val ha = store.ownership.get.asInstanceOf[SnapshotOwnershipStore]
      // Two owners share one domain; "new" has the higher generation (2 against 1), and that
      // generation is what the final permit is expected to carry.
      val old = SnapshotOwnerIdentity("old", "domain", 1L, "old-start")
      ha.registerOwner(old)
      ha.registerOwner(
        SnapshotOwnerIdentity(
          "new",
          "domain",
          2L,
          "new-start"
        )
      )
      ha.registerInstance("old", "mysql", "uuid", 1L)
      // The runtime acts as owner "new", so any permit held by "old" must block it until released.
      val runtime = new TableSchedulingRuntime(store, "new")
      // Engine whose executions never complete, so only the actor's ownership gating is exercised
      val engine = new WorkflowExecutionEngine {
        override def tableScheduling = Some(runtime)
        override def execute(
          w: Workflow,
          c: cn.obrotro.magic.workflow.execution.ReliableRunContext,
          log: String => Unit
        ) = Promise[ExecutionResult]().future
      }
      val configNode = JsObject(
        "host" -> JsString("mysql"),
        "splitRows" -> JsNumber(1),
        "splitParallelism" -> JsNumber(1),
        "maxPageBytes" -> JsNumber(1024),
        "snapshotConsistency" -> JsString("quiescent")
      )
      val source = Node(
        "s",
        "source",
        "mysql.snapshot",
        "s",
        Position(0d, 0d),
        configNode
      )
      // The sink copies the source's config and changes only id, role and node type.
      val target = source.copy(
        id = "t",
        role = "sink",
        nodeType = "mysql.write"
      )
      val workflow = Workflow(
        "w",
        "w",
        "",
        "1",
        "test",
        Nil,
        List(source, target),
        List(Edge("e", "s", "t")),
        WorkflowMetadata("now", "now", None, None)
      )
      try {
        // The first pass stores a current `WorkflowState` snapshot, the second a
        // `LegacyWorkflowState` one; both must recover to the same summary.
        for (legacy <- Vector(false, true)) {
          val id = if (legacy) "legacy-snapshot" else "retained-snapshot"
          store.register(runtime.definition(workflow.copy(id = id), 1L))
          // Revision 7, one completed execution and a "daily" watermark at 5000 are the values
          // checked after recovery.
          val saved = WorkflowState(
            Some(workflow.copy(id = id).toJson.compactPrint),
            7L,
            Completed,
            recentExecutions = Vector(
              StoredExecutionSummary(
                "old-execution",
                1L,
                2L,
                true,
                "completed",
                1L,
                true
              )
            ),
            lastAcceptedTriggerBySchedule =
              Vector(ScheduleWatermark("daily", 5000L))
          )
          val serialization = SerializationExtension(system.toClassic)
          val serializer = serialization.findSerializerFor(saved)
          // In the legacy pass the payload is the legacy bytes, while the serializer id and
          // manifest written below still come from the current state, so recovery must read the
          // old layout under the current manifest.
          val payload =
            if (legacy) {
              val old = LegacyWorkflowState(
                saved.workflowJson,
                saved.revision,
                saved.status,
                None,
                saved.recentExecutions,
                saved.lastAcceptedTriggerBySchedule,
                Vector.empty
              )
              serialization.findSerializerFor(old).toBinary(old)
            } else serializer.toBinary(saved)
          val connection = ds.getConnection()
          try {
            val q = connection.prepareStatement(
              "INSERT INTO \"snapshot\" (\"persistence_id\",\"sequence_number\",\"created\",\"snapshot_ser_id\",\"snapshot_ser_manifest\",\"snapshot_payload\") VALUES (?,?,?,?,?,?)"
            )
            try {
              // The persistence id `workflow-<id>` and sequence number 100 make this row the
              // latest snapshot for the actor spawned with the same id.
              q.setString(1, s"workflow-$id"); q.setLong(2, 100L); q.setLong(3, 1L)
              q.setInt(4, serializer.identifier)
              q.setString(5, Serializers.manifestFor(serializer, saved))
              q.setBytes(6, payload); q.executeUpdate()
            } finally q.close()
          } finally connection.close()
          val summary = kit.createTestProbe[WorkflowSummary]()
          // Each spawn is a fresh actor that rebuilds its state from the inserted snapshot.
          kit.spawn(EventSourcedWorkflowActor(id, engine)) ! GetSummary(
            summary.ref
          )
          val read = summary.receiveMessage(5.seconds)
          read.revision shouldBe 7L
          read.recentExecutions.map(_.executionId) shouldBe Vector(
            "old-execution"
          )
          val reply = kit.createTestProbe[AnyRef]()
          kit.spawn(EventSourcedWorkflowActor(id, engine)) ! ExecuteScheduled(
            "daily",
            5000L,
            "daily-5000",
            reply.ref
          )
          // Trigger time 5000 equals the stored "daily" watermark, so a second freshly recovered
          // actor must reject the trigger as a duplicate.
          reply.receiveMessage(5.seconds) shouldBe a[DuplicateExecution]
          // Recovering from a retained snapshot leaves the definition "registered" and creates no
          // permit.
          store.get(id).get.state shouldBe "registered"
          ha.permit(id) shouldBe None
        }

        val summary = kit.createTestProbe[WorkflowSummary]()
        val readiness =
          // A workflow id with no stored data must still recover and answer a summary request.
          kit.spawn(EventSourcedWorkflowActor("__readiness_probe__", engine))
        readiness ! GetSummary(summary.ref)
        summary
          .receiveMessage(5.seconds)
          .workflowId shouldBe "__readiness_probe__"

        store.enqueue(runtime.definition(workflow, 1L), "e", "r")
        val first = store.claim(1).head
        // The first claim is granted to and bound to "old", making "old" the live writer of "w".
        ha.acquire(first, "old"); store.bind(first, "old")
        val probe = kit.createTestProbe[Any]()
        val refused = kit.spawn(EventSourcedWorkflowActor("w", engine))
        refused ! ActivateSnapshot(first)
        // Activation under "new" while "old" holds the permit stops the actor without a reply, and
        // ownership stays with "old".
        probe.expectTerminated(refused, 5.seconds)
        probe.expectNoMessage(100.millis)
        store.get("w").get.owner shouldBe Some("old")
        eventually(runtime.attachedCount shouldBe 0)
        // Revocation of "old" runs as begin, an isolation receipt, then two database observations;
        // only the second, at 1200 after 1000, is expected to return true.
        ha.beginRevocation("old", "op")
        ha.confirmIsolation(
          SnapshotIsolationReceipt("op", old, "managed-child-jvm", 1L, "{}")
        ) shouldBe true
        ha.recordObservation(
          "old",
          SnapshotDatabaseObservation("mysql", true, 0, 0, 0, "{}", 1000L),
          100L
        )
        ha.recordObservation(
          "old",
          SnapshotDatabaseObservation("mysql", true, 0, 0, 0, "{}", 1200L),
          100L
        ) shouldBe true
        // Exactly one held claim is released for the drained owner, which lets "w" be claimed
        // again as `next`.
        ha.releaseDrained("old", 8) shouldBe 1
        val next = store.claim(1).head
        val coldStale =
          kit.spawn(EventSourcedWorkflowActor("w", engine))
        // Reusing the stale `first` claim is still refused: the permit stays with "old" and the
        // workflow stays "held".
        coldStale ! ActivateSnapshot(first)
        probe.expectTerminated(coldStale, 5.seconds)
        ha.permit("w").get.owner shouldBe "old"
        store.get("w").get.state shouldBe "held"
        val permitted = kit.spawn(EventSourcedWorkflowActor("w", engine))
        // Only the fresh claim is accepted; journal rows for `workflow-w` show that the actor
        // began persisting.
        permitted ! ActivateSnapshot(next)
        eventually {
          val c = ds.getConnection()
          try {
            val q = c.createStatement()
            try {
              val r = q.executeQuery(
                "SELECT COUNT(*) FROM \"event_journal\" WHERE \"persistence_id\"='workflow-w'"
              )
              try { r.next(); r.getInt(1) should be > 0 }
              finally r.close()
            } finally q.close()
          } finally c.close()
        }
        // A separate actor recovered from the journal reports "snapshot_running", since the
        // engine's execution never finishes.
        val status = kit.spawn(EventSourcedWorkflowActor("w", engine))
        status ! GetStatus(probe.ref)
        probe.receiveMessage(5.seconds).asInstanceOf[StatusResponse].state shouldBe
          "snapshot_running"
        // Accepting the claim transferred the permit to "new" at its generation 2 and moved the
        // workflow to "recovering".
        ha.permit("w").get.owner shouldBe "new"
        ha.permit("w").get.generation shouldBe 2
        store.get("w").get.state shouldBe "recovering"
        kit.stop(permitted)
      } finally { kit.shutdownTestKit(); ds.close() }
    }
  }
}
