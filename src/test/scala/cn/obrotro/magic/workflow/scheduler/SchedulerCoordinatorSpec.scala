/*
 * Runs the scheduler coordinator on a one-node Pekko cluster backed by an in-memory H2 journal.
 * The first test gives the coordinator a probe in place of the sharding region and checks that an
 * unreadable cron expression is refused and leaves no entries. The second test joins the cluster,
 * starts sharding with an engine whose "mysql.query" source counts its runs, and defines the
 * linear fixture workflow. It then schedules an occurrence a few seconds ahead and waits for one
 * completed execution. Firing that occurrence again by hand must leave the run count at one.
 */
package cn.obrotro.magic.workflow.scheduler

import cn.obrotro.magic.infrastructure.cluster.sharding.WorkflowSharding
import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.WorkflowFixtures
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.*
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.scheduler.ScheduleCalculator.CronSchedule
import cn.obrotro.magic.workflow.scheduler.SchedulerCoordinator.{ Add, Fire, GetState, Schedule, ScheduleAdded, State }
import cn.obrotro.magic.workflow.spi.NodeSource
import com.typesafe.config.ConfigFactory
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.cluster.sharding.typed.ShardingEnvelope
import org.apache.pekko.cluster.typed.{ Cluster, Join }
import org.apache.pekko.stream.scaladsl.Source
import org.scalatest.concurrent.Eventually
import org.scalatest.time.{ Millis, Seconds, Span }
import org.scalatest.wordspec.AnyWordSpec

import java.time.{ LocalDateTime, ZoneOffset }
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.duration.*

/** A cron occurrence fired by the coordinator through the sharded entities, on a one-node cluster. */
class SchedulerCoordinatorSpec extends AnyWordSpec with STSpec with Eventually:
  /**
   * A random UUID in the database name gives each run its own journal, DB_CLOSE_DELAY=-1 keeps the
   * in-memory database alive between connections, and INIT loads the persistence schema on
   * connect.
   */
  private val kit = ActorTestKit(
    "scheduled-runs",
    ConfigFactory
      .parseString(s"""pekko-persistence-jdbc.shared-databases.slick.db.url = "jdbc:h2:mem:scheduler-${UUID.randomUUID()};MODE=MySQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/h2/pekko-persistence-schema.sql'"""")
      .withFallback(ConfigFactory.load("application-multinode-test"))
  )
  /**
   * Fifteen seconds, polled every 100 ms, covers the three-second wait for the cron occurrence
   * plus sharding startup.
   */
  override implicit val patienceConfig: PatienceConfig = PatienceConfig(Span(15, Seconds), Span(100, Millis))

  override def afterAll(): Unit =
    kit.shutdownTestKit()
    super.afterAll()

  "the scheduler" should {
    "answer a schedule whose cron expression cannot be read as not accepted and keep nothing" in {
      val scheduler = kit.spawn(SchedulerCoordinator(kit.createTestProbe[ShardingEnvelope[Command]]().ref, interval = 200.millis))
      val added = kit.createTestProbe[ScheduleAdded]()
      // The "x" in the seconds field makes the expression unreadable, so the reply must say
      // accepted = false.
      scheduler ! Add(Schedule("bad", "linear", CronSchedule("x 0 2 * * ?")), added.ref)
      added.expectMessage(ScheduleAdded("bad", accepted = false))
      val state = kit.createTestProbe[State]()
      scheduler ! GetState(state.ref)
      state.receiveMessage().entries shouldBe empty
      kit.stop(scheduler)
    }

    "run a workflow once at a due occurrence and answer its second firing as a duplicate" in {
      val runs = AtomicInteger()
      val rows = new NodeSource:
        val nodeType = "mysql.query"
        def createSource(node: Node, log: String => Unit): Source[String, NotUsed] =
          runs.incrementAndGet()
          Source.single("row")
      // The node joins itself so that the one-member cluster comes up and sharding can start the
      // "linear" entity.
      Cluster(kit.system).manager ! Join(Cluster(kit.system).selfMember.address)
      val engine = WorkflowExecutionEngine(registry = NodeRegistry.builtins.withSource(rows))(using kit.system, kit.system.executionContext)
      val region = WorkflowSharding.init(kit.system, engine, 10)(using kit.system.executionContext)
      val defined = kit.createTestProbe[DefineReply]()
      region ! ShardingEnvelope("linear", DefineWorkflow(WorkflowFixtures.linearWorkflow, 0L, defined.ref))
      defined.expectMessage(20.seconds, Defined("linear", 1L))

      // A yearly cron whose one occurrence is three seconds away.
      val due = LocalDateTime.now(ZoneOffset.UTC).plusSeconds(3).withNano(0)
      // Six fields (second, minute, hour, day, month, then "?" for day of week), so a due time of
      // 10:15:30 begins "30 15 10" and matches once a year; withNano(0) keeps toEpochSecond on
      // that same second.
      val cron = CronSchedule(s"${due.getSecond} ${due.getMinute} ${due.getHour} ${due.getDayOfMonth} ${due.getMonthValue} ?")
      val scheduler = kit.spawn(SchedulerCoordinator(region, interval = 200.millis))
      val added = kit.createTestProbe[ScheduleAdded]()
      scheduler ! Add(Schedule("yearly", "linear", cron), added.ref)
      added.expectMessage(ScheduleAdded("yearly"))

      val summary = kit.createTestProbe[WorkflowSummary]()
      // GetSummary is sent again on every attempt, because a receiveMessage that times out fails
      // the block and eventually retries it.
      eventually {
        region ! ShardingEnvelope("linear", GetSummary(summary.ref))
        summary.receiveMessage().recentExecutions.map(_.status) shouldBe Vector("completed")
      }
      // The same occurrence's time in epoch milliseconds stands for a second firing of the one
      // already run.
      scheduler ! Fire("yearly", due.toEpochSecond(ZoneOffset.UTC) * 1000L)
      val state = kit.createTestProbe[State]()
      eventually {
        scheduler ! GetState(state.ref)
        // An empty pendingTriggers shows that the duplicate fire has been answered.
        state.receiveMessage().pendingTriggers shouldBe empty
      }
      // Answered without a second run.
      region ! ShardingEnvelope("linear", GetSummary(summary.ref))
      val after = summary.receiveMessage()
      after.currentExecution shouldBe None
      after.recentExecutions.size shouldBe 1
      // The source is created once per run, so a count of 1 proves the workflow body ran only
      // once.
      runs.get shouldBe 1
    }
  }
