/*
 * Tests that the HTTP routes report cluster and metrics data they cannot observe as unavailable
 * instead of making up values. Each case sends a request through the route tree with the Pekko
 * HTTP route testkit, parses the body as JSON with spray-json and checks the fields. The three
 * cluster cases call ClusterRoutes directly. The last case builds the full route tree from
 * HttpRoutes and checks the monitoring endpoint.
 */
package cn.obrotro.magic.api.http.routes

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.http.scaladsl.testkit.ScalatestRouteTest
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpecLike
import spray.json._

class CapabilityRoutesSpec extends AnyWordSpecLike with Matchers with ScalatestRouteTest {

  // Bind an ephemeral Artery port and use no seed nodes so the test node
  // does not try to join a cluster.
  override def testConfigSource: String =
    """pekko.remote.artery.canonical.port = 0
      |pekko.cluster.seed-nodes = []""".stripMargin

  /**
   * Being a def, each call builds a fresh ClusterRoutes on the testkit's classic system, adapted
   * to a typed system, with that system's dispatcher as the execution context.
   */
  private def clusterRoutes: Route =
    new ClusterRoutes()(system.toTyped, system.dispatcher).routes

  "Cluster observations" should {
    "preserve member information without inventing shard or entity counts" in {
      Get("/api/v1/cluster/stats") ~> clusterRoutes ~> check {
        status shouldBe StatusCodes.OK
        val json = responseAs[String].parseJson.asJsObject
        json.fields("members") shouldBe a[JsArray]
        val sharding = json.fields("sharding").asJsObject.fields
        // Shard and entity counts must come back as JSON null rather than zero, so that an absent
        // value cannot be taken for a real measurement.
        sharding("activeShards") shouldBe JsNull
        sharding("totalEntities") shouldBe JsNull
        sharding("availability") shouldBe JsString("unavailable")
      }
    }

    "return no fabricated shard distribution" in {
      Get("/api/v1/cluster/shards") ~> clusterRoutes ~> check {
        val response = responseAs[String].parseJson.asJsObject.fields
        response("availability") shouldBe JsString("unavailable")
        response("shards") shouldBe JsNull
      }
    }

    "avoid claiming this node owns an arbitrary workflow" in {
      Get("/api/v1/cluster/workflow/arbitrary-id/location") ~> clusterRoutes ~> check {
        val response = responseAs[String].parseJson.asJsObject.fields
        response("nodeAddress") shouldBe JsNull
        response("availability") shouldBe JsString("unavailable")
      }
    }

    "mark the legacy static metrics endpoint unavailable" in {
      val typed = system.toTyped
      // Each actor reference is an ignoring actor, so any message the routes send it is dropped
      // and never answered. The names must be distinct because system actor names are unique
      // within one actor system.
      val routes = HttpRoutes.createRoutes(
        typed,
        typed.systemActorOf(Behaviors.ignore, "cap-health"),
        typed.systemActorOf(Behaviors.ignore, "cap-guardian"),
        typed.systemActorOf(Behaviors.ignore, "cap-scheduler"),
        typed.systemActorOf(Behaviors.ignore, "cap-workflow")
      )(typed.executionContext)

      Get("/monitoring/metrics") ~> routes ~> check {
        // The endpoint is expected to answer 503 with an availability field rather than 200 with
        // static figures.
        status shouldBe StatusCodes.ServiceUnavailable
        responseAs[String].parseJson.asJsObject.fields("availability") shouldBe JsString("unavailable")
      }
    }
  }
}
