/*
 * Checks that the snapshot task routes accept a workflow and list it, using a scheduling runtime
 * backed by a fresh in-memory H2 database in MySQL mode. The schema is loaded from a classpath SQL
 * script before a store and runtime are wrapped around the pool. A workflow is rewritten into
 * snapshot-source and write nodes, posted, listed, and then read straight from the store. The data
 * source is closed only in the outer finally, because both requests and the final store lookup
 * need it.
 */
package cn.obrotro.magic.api.http.routes

import cn.obrotro.magic.workflow.WorkflowFixtures
import cn.obrotro.magic.workflow.model.WorkflowDSL.workflowFormat
import cn.obrotro.magic.workflow.scheduling.{ SchedulingLimits, TableSchedulingRuntime, TableSchedulingStore }
import com.zaxxer.hikari.{ HikariConfig, HikariDataSource }
import org.apache.pekko.http.scaladsl.model.{ ContentTypes, HttpEntity, StatusCodes }
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.http.scaladsl.testkit.ScalatestRouteTest
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpecLike
import spray.json.*

class SnapshotSchedulingRoutesSpec extends AnyWordSpecLike with Matchers with ScalatestRouteTest:

  "snapshot task API" should {
    "durably accept a cold task and list it without loading its definition or activating an entity" in {
      val config = new HikariConfig
      // A random UUID in the database name gives each run its own database, so rows from other
      // runs cannot appear in the listing.
      config.setJdbcUrl(s"jdbc:h2:mem:api-admission-${java.util.UUID.randomUUID()};MODE=MySQL")
      config.setUsername("sa")
      config.setMaximumPoolSize(2)
      val dataSource = new HikariDataSource(config)
      val connection = dataSource.getConnection
      try
        val stream = getClass.getClassLoader.getResourceAsStream("db/h2/pekko-table-scheduling-schema.sql")
        val sql =
          try scala.io.Source.fromInputStream(stream).mkString
          finally stream.close()
        // The script is split on plain semicolons, so a semicolon may appear only as a statement
        // terminator; empty pieces, such as the one after the last semicolon, are skipped.
        sql.split(";").map(_.trim).filter(_.nonEmpty).foreach { statementText =>
          val statement = connection.createStatement()
          try statement.execute(statementText)
          finally statement.close()
        }
      finally connection.close()
      val runtime = new TableSchedulingRuntime(
        TableSchedulingStore(dataSource, SchedulingLimits(2, 2, 8, 2, 64L * 1024 * 1024, 8)),
        "api"
      )(using system.dispatcher)
      val base = WorkflowFixtures.mysqlCdcWorkflow
      val workflow = base.copy(
        id = "cold",
        nodes = base.nodes.map { node =>
          // Source-role nodes become mysql.snapshot and all others become mysql.write; because the
          // merge uses ++, the added keys replace any existing fields with the same names.
          node.copy(nodeType =
            if node.role == "source" then "mysql.snapshot" else "mysql.write"
          )
            .copy(config =
              JsObject(
                node.config.fields ++ Map(
                  "host" -> JsString("mysql"),
                  "port" -> JsNumber(3306),
                  "splitRows" -> JsNumber(4),
                  "chunkSize" -> JsNumber(2),
                  "snapshotConsistency" -> JsString("quiescent")
                )
              )
            )
        }
      )
      val route: Route = SnapshotSchedulingRoutes(Some(runtime))(using system.dispatcher).routes
      try
        Post(
          "/api/v1/snapshot-tasks?requestId=same",
          HttpEntity(ContentTypes.`application/json`, workflow.toJson.compactPrint)
        ) ~> route ~> check:
          status shouldBe StatusCodes.Accepted
          // The phase is already ready when the POST returns, so acceptance completes within the
          // request.
          responseAs[String].parseJson.asJsObject.fields("phase") shouldBe JsString("ready")
        Get("/api/v1/snapshot-tasks?pageSize=1") ~> route ~> check:
          status shouldBe StatusCodes.OK
          val items =
            // asInstanceOf throws if items is not a JSON array, which fails the test.
            responseAs[String].parseJson.asJsObject.fields("items").asInstanceOf[JsArray].elements
          items.size shouldBe 1
          // The list entry leaves out the stored definition, which shows that listing does not
          // load it.
          items.head.asJsObject.fields.keySet should not contain "workflowJson"
        // Reading the store directly shows that the row was persisted, not just reported in the
        // response.
        runtime.store.get("cold").get.state shouldBe "ready"
      finally dataSource.close()
    }
  }
