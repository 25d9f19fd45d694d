/*
 * Starts two actor systems on one in-memory H2 journal, joins them into a cluster, starts workflow
 * sharding on both and defines one workflow through each member in turn. It then asks the cluster
 * location route on every member, in-process, and expects one shared answer that names a member. A
 * workflow id that was never defined must give a null address.
 */
package cn.obrotro.magic.api.http.routes

import cn.obrotro.magic.infrastructure.cluster.sharding.WorkflowSharding
import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.WorkflowFixtures
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.{ DefineReply, Defined, DefineWorkflow }
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.cluster.MemberStatus
import org.apache.pekko.cluster.sharding.typed.ShardingEnvelope
import org.apache.pekko.cluster.typed.{ Cluster, Join }
import org.apache.pekko.http.scaladsl.model.HttpRequest
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.http.scaladsl.unmarshalling.Unmarshal
import org.scalatest.concurrent.Eventually
import org.scalatest.time.{ Millis, Seconds, Span }
import org.scalatest.wordspec.AnyWordSpec
import spray.json.*

import java.util.UUID
import scala.concurrent.Await
import scala.concurrent.duration.*

/** A workflow defined and its location asked on each member of a two-node cluster that shares one journal. */
class ClusterRoutesSpec extends AnyWordSpec with STSpec with Eventually:
  /**
   * A random database name gives each run a fresh journal, DB_CLOSE_DELAY=-1 keeps the in-memory
   * database alive between connections, and the INIT script loads the persistence schema.
   */
  private val config = ConfigFactory
    .parseString(s"""pekko-persistence-jdbc.shared-databases.slick.db.url = "jdbc:h2:mem:location-${UUID.randomUUID()};MODE=MySQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/h2/pekko-persistence-schema.sql'"""")
    .withFallback(ConfigFactory.load("application-multinode-test"))
  /**
   * Both systems share the name and the config, which lets them join one cluster and read the same
   * journal.
   */
  private val nodes = Vector.fill(2)(ActorTestKit("location", config))
  override implicit val patienceConfig: PatienceConfig = PatienceConfig(Span(20, Seconds), Span(200, Millis))

  override def afterAll(): Unit =
    nodes.foreach(_.shutdownTestKit())
    super.afterAll()

  /**
   * Runs the routes as a function on the given system, with no server bound, and parses the body
   * as a JSON object; each step waits at most 10 seconds.
   */
  private def location(node: ActorTestKit, id: String): JsObject =
    given org.apache.pekko.actor.typed.ActorSystem[?] = node.system
    val routes = ClusterRoutes()(using node.system, node.system.executionContext).routes
    val response = Await.result(Route.toFunction(routes).apply(HttpRequest(uri = s"/api/v1/cluster/workflow/$id/location")), 10.seconds)
    Await.result(Unmarshal(response.entity).to[String], 10.seconds).parseJson.asJsObject

  "a workflow's location" should {
    "be the node whose region holds it, on every member, when defined through either" in {
      val seed = Cluster(nodes.head.system).selfMember.address
      // Every member, the first included, joins the first member's address; the first member
      // joining itself forms the cluster.
      nodes.foreach(node => Cluster(node.system).manager ! Join(seed))
      eventually(nodes.foreach(node => Cluster(node.system).state.members.count(_.status == MemberStatus.Up) shouldBe 2))
      val regions = nodes.map(node =>
        WorkflowSharding.init(node.system, WorkflowExecutionEngine(registry = NodeRegistry.builtins)(using node.system,
          node.system.executionContext), 10)(using node.system.executionContext))
      // Defined through each member in turn, so one definition crosses to the other member.
      nodes.zip(regions).zipWithIndex.foreach { case ((node, region), revision) =>
        val defined = node.createTestProbe[DefineReply]()
        region ! ShardingEnvelope("linear", DefineWorkflow(WorkflowFixtures.linearWorkflow, revision.toLong, defined.ref))
        defined.expectMessage(20.seconds, Defined("linear", revision + 1L))
      }

      val answers = nodes.map(location(_, "linear"))
      answers.distinct.size shouldBe 1
      answers.head.fields("availability") shouldBe JsString("available")
      nodes.map(node => JsString(Cluster(node.system).selfMember.address.toString)) should contain(answers.head.fields("nodeAddress"))
      nodes.map(location(_, "never-defined")).foreach(_.fields("nodeAddress") shouldBe JsNull)
    }
  }
