/*
 * Checks the workflow query service against real JDBC persistence backed by a fresh in-memory H2
 * database. Construction builds the schema on a connection that stays open, then starts an actor
 * test kit whose journal points at that database. The test persists three workflows through
 * event-sourced actors and lists them via a supervisor behavior that routes summary requests to
 * those actors. It then checks both a normal page and an out-of-range page.
 */
package cn.obrotro.magic.workflow.query

import java.sql.DriverManager
import java.util.UUID

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt
import scala.io.Source

import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.scalatest.BeforeAndAfterAll
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import cn.obrotro.magic.workflow.WorkflowFixtures
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.{Defined, DefineWorkflow, GetSummary}
import cn.obrotro.magic.workflow.actors.WorkflowSupervisor
import cn.obrotro.magic.workflow.actors.WorkflowSupervisor.GetWorkflowSummary
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine

class WorkflowQueryJdbcSpec extends AnyWordSpec with Matchers with BeforeAndAfterAll:

  private val url =
    // A random UUID in the name gives each run its own database, so runs never see each other's
    // rows.
    s"jdbc:h2:mem:query_${UUID.randomUUID().toString.replace('-', '_')};MODE=MySQL"
  // Keeps the in-memory database alive for the whole spec
  private val keeper = DriverManager.getConnection(url)
  private val schema = getClass.getClassLoader
    .getResourceAsStream("schema/h2/h2-create-schema.sql")
  private val sql =
    // The finally block closes the resource stream even when reading fails.
    try Source.fromInputStream(schema).mkString
    finally schema.close()
  private val statement = keeper.createStatement()
  try
    // Splitting on semicolons and dropping blank pieces skips the empty fragment left after the
    // final statement.
    sql
      .split(";")
      .map(_.trim)
      .filter(_.nonEmpty)
      .foreach(statement.execute)
  finally statement.close()

  /**
   * The parsed URL overrides the test config, so the persistence plugin writes into the database
   * created above.
   */
  private val kit = ActorTestKit(
    "jdbc-workflow-directory",
    ConfigFactory
      .parseString(s"""
    pekko.actor.provider = local
    pekko-persistence-jdbc.shared-databases.slick.db.url = "$url"
  """)
      .withFallback(ConfigFactory.load("application-test"))
  )
  private implicit val system: org.apache.pekko.actor.typed.ActorSystem[?] = kit.system
  private implicit val ec: scala.concurrent.ExecutionContext = kit.system.executionContext

  override def afterAll(): Unit =
    // The kit shuts down before the keeper connection closes, so persistence finishes before the
    // database disappears.
    try kit.shutdownTestKit()
    finally
      keeper.close()
      super.afterAll()

  "the bounded directory query" should {
    "read actual JDBC persistence IDs and return persisted workflow revisions" in {
      val engine = WorkflowExecutionEngine()
      val entities = Vector("alpha", "beta", "gamma").map { id =>
        val entity = kit.spawn(EventSourcedWorkflowActor(id, engine))
        val reply = kit.createTestProbe[EventSourcedWorkflowActor.DefineReply]()
        entity ! DefineWorkflow(WorkflowFixtures.linearWorkflow.copy(id = id), 0L, reply.ref)
        // Defining at expected revision 0 yields revision 1, which the page assertion relies on.
        reply.expectMessage(Defined(id, 1L))
        id -> entity
      }.toMap
      // Stand-in supervisor that forwards summary requests to the spawned entities
      val supervisor = kit.spawn(
        Behaviors.receiveMessage[WorkflowSupervisor.Command] {
          case GetWorkflowSummary(id, replyTo) =>
            entities(id) ! GetSummary(replyTo)
            Behaviors.same
          case _ => Behaviors.unhandled
        }
      )
      val service = WorkflowQueryService(kit.system, supervisor)

      val page = Await.result(service.list(0, 10), 8.seconds)

      page.items.map(_.workflowId).toSet shouldBe entities.keySet
      page.items.map(_.revision).toSet shouldBe Set(1L)
      // An offset far past the three stored ids must return an empty page rather than fail.
      val farPage = Await.result(service.list(Int.MaxValue, Int.MaxValue), 8.seconds)
      farPage.items shouldBe empty
    }
  }
