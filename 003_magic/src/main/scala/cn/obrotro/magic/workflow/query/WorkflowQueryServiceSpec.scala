/*
 * Tests the paging, ordering and admission limits of WorkflowQueryService.list. Each test
 * overrides persistenceIds with a Source it controls and uses a test probe as the supervisor,
 * answering GetWorkflowSummary asks by hand. The shared config allows two summary asks at a time,
 * two concurrent lists, an 800ms overall query deadline and a 10s per-summary timeout. Together
 * the tests cover reply ordering, rejection of excess requests, cancellation at the deadline, the
 * global budget of outstanding asks, release after failures, and page normalization.
 */
package cn.obrotro.magic.workflow.query

import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor._
import cn.obrotro.magic.workflow.actors.WorkflowSupervisor
import cn.obrotro.magic.workflow.actors.WorkflowSupervisor.GetWorkflowSummary
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.{ Done, NotUsed }
import org.scalatest.concurrent.Eventually
import org.scalatest.matchers.should.Matchers
import org.scalatest.time.{ Millis, Seconds, Span }
import org.scalatest.wordspec.AnyWordSpec
import org.scalatest.BeforeAndAfterAll

import java.util.concurrent._
import java.util.concurrent.atomic.AtomicBoolean
import scala.concurrent.duration._
import scala.concurrent.{ Await, ExecutionContext, Future, Promise }
import scala.jdk.CollectionConverters.IteratorHasAsScala
import scala.util.{ Failure, Success }

class WorkflowQueryServiceSpec
    extends AnyWordSpec
    with Matchers
    with BeforeAndAfterAll
    with Eventually {
  /**
   * The 800ms query timeout is well under the 3s await and the 2s patience, so the deadline tests
   * finish inside them. The 10s summary timeout lets asks outlive a timed-out list.
   */
  private val kit = ActorTestKit(
    "bounded-workflow-queries",
    ConfigFactory
      .parseString("""
    pekko.actor.provider = local
    pekko.workflow.query {
      summary-parallelism = 2
      max-concurrent-lists = 2
      timeout = 800ms
      summary-timeout = 10s
    }
  """)
      .withFallback(ConfigFactory.load("application-test"))
  )

  /**
   * Polls every 20ms for up to 2s, long enough to see a list fail at the 800ms deadline.
   */
  override implicit val patienceConfig: PatienceConfig = PatienceConfig(Span(2, Seconds), Span(20, Millis))

  implicit private val ec: ExecutionContext = kit.system.executionContext

  "workflow list queries" should {
    "bound ask fan-out and preserve ID order despite reversed replies" in {
      val probe   = kit.createTestProbe[WorkflowSupervisor.Command]()
      val service = new WorkflowQueryService(kit.system, probe.ref) {
        override def persistenceIds: Source[String, NotUsed] =
          // The expected result a to f shows that the "scheduler" ID is never asked about and that
          // asks carry the ID without its "workflow-" prefix.
          Source(
            Vector(
              "scheduler",
              "workflow-a",
              "workflow-b",
              "workflow-c",
              "workflow-d",
              "workflow-e",
              "workflow-f"
            )
          )
      }

      val result = service.list(0, 6)
      (1 to 3).foreach { _ =>
        // Each of the three rounds takes exactly two asks and then sees no third within 70ms,
        // which shows at most two are in flight. Replying in reverse then checks that the result
        // keeps ID order, not reply order.
        val requests = probe.receiveMessages(2).map(_.asInstanceOf[GetWorkflowSummary])
        probe.expectNoMessage(70.millis)
        requests
          .reverse
          .foreach(r => r.replyTo ! summary(r.workflowId))
      }

      await(result).items.map(_.workflowId) shouldBe Vector("a", "b", "c", "d", "e", "f")
    }

    "reject excess list requests and recover admission after ID streams finish" in {
      val probe                        = kit.createTestProbe[WorkflowSupervisor.Command]()
      val opened                       = new ConcurrentLinkedQueue[Promise[Option[String]]]()
      val service: WorkflowQueryService = new WorkflowQueryService(kit.system, probe.ref) {
        override def persistenceIds: Source[String, NotUsed] =
          // Source.maybe stays open until its promise completes. Keeping each promise lets the
          // test hold a list's admission slot open as long as it wants.
          Source.maybe[String].mapMaterializedValue { completion =>
            opened.add(completion)
            NotUsed
          }
      }

      val first  = service.list(0, 1)
      val second = service.list(0, 1)
      eventually {
        opened.size shouldBe 2
      }
      // Both slots are held by the open streams, so a third list fails at once instead of
      // queueing.
      await(service.list(0, 1).failed) shouldBe a[RejectedExecutionException]

      // Completing with None ends each stream with no elements. This lets the first two lists
      // finish empty and free their slots.
      opened.iterator().asScala.foreach(_.trySuccess(None))
      await(first).items shouldBe empty
      await(second).items shouldBe empty

      val next = service.list(0, 1)
      eventually {
        opened.size shouldBe 3
      }
      // The last promise belongs to the stream opened by the third list.
      opened.iterator().asScala.toVector.last.trySuccess(None)
      await(next).items shouldBe empty
    }

    "cancel an idle ID stream at the overall query deadline" in {
      val probe      = kit.createTestProbe[WorkflowSupervisor.Command]()
      val terminated = Promise[Done]()
      val service    = new WorkflowQueryService(kit.system, probe.ref) {
        override def persistenceIds: Source[String, NotUsed] =
          // Records how the ID stream ended. The match below accepts either normal completion or
          // failure with a TimeoutException as the sign it was cancelled.
          Source.maybe[String].watchTermination() { (_, done) =>
            done.onComplete(terminated.tryComplete)
            NotUsed
          }
      }

      val result = service.list(0, 1)
      eventually(result.isCompleted shouldBe true)
      await(result.failed) shouldBe a[TimeoutException]
      Await.ready(terminated.future, 3.seconds).value.get match {
        case Success(value)     => value shouldBe Done
        case Failure(exception) => exception shouldBe a[TimeoutException]
      }
    }

    "keep timed-out requests' outstanding asks inside the global budget" in {
      val probe   = kit.createTestProbe[WorkflowSupervisor.Command]()
      val service = new WorkflowQueryService(kit.system, probe.ref) {
        override def persistenceIds: Source[String, NotUsed] =
          Source(Vector("workflow-a", "workflow-b"))
      }

      val first  = service.list(0, 2)
      val second = service.list(0, 2)
      // Two lists with two IDs each make four asks, all left unanswered, so both lists hit the
      // 800ms deadline.
      val pending = probe
        .receiveMessages(4)
        .map(_.asInstanceOf[GetWorkflowSummary])

      await(first.failed) shouldBe a[TimeoutException]
      await(second.failed) shouldBe a[TimeoutException]
      // The timed-out asks still count toward the service's budget. The new list is refused and
      // sends no ask.
      service.inFlightSummaries shouldBe 4
      await(service.list(0, 1).failed) shouldBe a[RejectedExecutionException]
      probe.expectNoMessage(50.millis)

      // Late replies bring the count back to zero, after which a new list is admitted and asks
      // normally.
      pending.foreach(r => r.replyTo ! summary(r.workflowId))
      eventually(service.inFlightSummaries shouldBe 0)
      val next    = service.list(0, 1)
      val request = probe.expectMessageType[GetWorkflowSummary]
      request.replyTo ! summary(request.workflowId)
      await(next).items.size shouldBe 1
    }

    "release admission when ID source construction fails" in {
      val probe = kit.createTestProbe[WorkflowSupervisor.Command]()
      // The first three calls throw while building the source. Three failures exceed the two-list
      // limit, so a leaked slot would make the fourth call be rejected.
      val fail  = new AtomicBoolean(true)
      val service = new WorkflowQueryService(kit.system, probe.ref) {
        override def persistenceIds: Source[String, NotUsed] =
          if (fail.get()) throw new IllegalStateException("ID dependency rejected initialization")
          else Source.empty
      }

      (1 to 3).foreach(_ => await(service.list(0, 1).failed) shouldBe a[IllegalStateException])
      fail.set(false)
      await(service.list(0, 1)).items shouldBe empty
    }

    "normalize pagination and avoid querying IDs outside the selected page" in {
      val probe   = kit.createTestProbe[WorkflowSupervisor.Command]()
      val service = new WorkflowQueryService(kit.system, probe.ref, maxInFlightLists = 2) {
        override def persistenceIds: Source[String, NotUsed] =
          Source(
            Vector(
              "scheduler",
              "workflow-a",
              "workflow-b",
              "workflow-c",
              "workflow-d"
            )
          )
      }

      // The oversized pageSize is reduced to 2. Page 1 then holds c and d, only two asks are sent,
      // and none follow for a or b.
      val result = service.list(page = 1, pageSize = Int.MaxValue)
      probe
        .receiveMessages(2)
        .map(_.asInstanceOf[GetWorkflowSummary])
        .foreach(r => r.replyTo ! summary(r.workflowId))
      val page = await(result)

      page.items.map(_.workflowId) shouldBe Vector("c", "d")
      page.page shouldBe 1
      page.pageSize shouldBe 2
      probe.expectNoMessage(50.millis)
    }
  }

  override def afterAll(): Unit = {
    kit.shutdownTestKit()
    super.afterAll()
  }

  /**
   * A common 3s bound for every awaited result.
   */
  private def await[A](future: Future[A]): A = Await.result(future, 3.seconds)

  /**
   * Builds a Completed summary for the given ID with fixed other fields, used to answer asks.
   */
  private def summary(id: String): WorkflowSummary =
    WorkflowSummary(id, 1L, Completed, None, Vector.empty)
}
