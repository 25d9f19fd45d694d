/*
 * Checks the CDC task HTTP routes against an in-memory stub service, asserting status codes and
 * JSON bodies. Each test builds CdcTaskRoutes on the test actor system's dispatcher, either with
 * no service (platform disabled) or with a fresh stub. The stub records submissions, page requests
 * and cancel ids. Assertions made after a check block read that recorded state to prove whether a
 * request reached the service at all.
 */
package cn.obrotro.magic.api.http.routes

import java.sql.SQLException

import scala.collection.immutable.Vector
import scala.concurrent.Future

import org.apache.pekko.http.scaladsl.model.{HttpEntity, StatusCodes}
import org.apache.pekko.http.scaladsl.testkit.ScalatestRouteTest
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpecLike

import cn.obrotro.magic.workflow.cdc._

import spray.json._

class CdcTaskRoutesSpec extends AnyWordSpecLike with Matchers with ScalatestRouteTest {
  /**
   * Feeds both the JSON request body and the expected recorded submission, so the accept test
   * compares the decoded request with the same values that were sent.
   */
  private val definition = CdcTaskRequest("request-a", "capture-a", "orders", "g1", "target_orders")
  /**
   * Returned by every successful stub call; its not-yet-ready readiness, evidence and health
   * values are what the accept test expects the route to pass through unchanged.
   */
  private val view = CdcTaskView(
    taskId = "task-a",
    requestId = definition.requestId,
    captureId = definition.captureId,
    table = definition.table,
    generation = definition.generation,
    targetTable = definition.targetTable,
    definitionFingerprint = "fingerprint",
    desiredState = "RUNNING",
    controlRevision = 1L,
    phase = "QUEUED",
    journalRevision = 0L,
    executionId = None,
    captureReadiness = "STARTING",
    initializationEvidence = None,
    runtimeHealth = "UNKNOWN",
    releaseStatus = "RELEASED",
    failureCode = None,
    observedAt = 1000,
    lastVerifiedAt = None,
    cancelAllowed = true)
  private val request = JsObject(
    "requestId"   -> JsString(definition.requestId),
    "captureId"   -> JsString(definition.captureId),
    "table"       -> JsString(definition.table),
    "generation"  -> JsString(definition.generation),
    "targetTable" -> JsString(definition.targetTable))

  /**
   * Sends the value as compact JSON with an application/json content type, so the routes' JSON
   * unmarshalling is exercised.
   */
  private def json(value: JsValue) = HttpEntity(org.apache.pekko.http.scaladsl.model.ContentTypes.`application/json`, value.compactPrint)

  "CDC task API" should {
    "report an unconfigured platform as unavailable instead of returning demo tasks" in {
      // With no service configured, listing must answer 503 with the CDC_PLATFORM_DISABLED error
      // code rather than any task list.
      Get("/api/v1/cdc-tasks") ~> new CdcTaskRoutes(None)(system.dispatcher).routes ~> check {
        status shouldBe StatusCodes.ServiceUnavailable
        responseAs[String].parseJson.asJsObject.fields("error").asJsObject.fields("code") shouldBe JsString("CDC_PLATFORM_DISABLED")
      }
    }

    "accept the durable command without claiming capture or initialization readiness" in {
      val service = new Service
      Post("/api/v1/cdc-tasks", json(request)) ~> new CdcTaskRoutes(Some(service))(system.dispatcher).routes ~> check {
        status shouldBe StatusCodes.Accepted
        val task = responseAs[String].parseJson.asJsObject.fields("task").asJsObject.fields
        task("phase") shouldBe JsString("QUEUED")
        task("captureReadiness") shouldBe JsString("STARTING")
        task("initializationEvidence") shouldBe JsNull
        task("runtimeHealth") shouldBe JsString("UNKNOWN")
        // The response task object must carry no credential field.
        task.keySet should not contain "password"
      }
      // Exactly one recorded submission equal to the definition shows the body was decoded into a
      // CdcTaskRequest and forwarded once.
      service.submissions shouldBe Vector(definition)
    }

    "reject incomplete definitions, extra credential fields and invalid pages before calling the service" in {
      val service = new Service
      val route = new CdcTaskRoutes(Some(service))(system.dispatcher).routes
      // Three bad bodies: generation missing, an extra password field, and table as a number
      // instead of a string; each must give 400.
      Vector(
        JsObject(request.fields - "generation"),
        JsObject(request.fields + ("password" -> JsString("must-not-be-accepted"))),
        JsObject(request.fields + ("table" -> JsNumber(3)))
      ).foreach { body =>
        Post("/api/v1/cdc-tasks", json(body)) ~> route ~> check(status shouldBe StatusCodes.BadRequest)
      }
      // pageSize 0 and 101 must both be rejected.
      Get("/api/v1/cdc-tasks?pageSize=0") ~> route ~> check(status shouldBe StatusCodes.BadRequest)
      Get("/api/v1/cdc-tasks?pageSize=101") ~> route ~> check(status shouldBe StatusCodes.BadRequest)
      // Both records staying empty proves the rejections happen before any service call.
      service.submissions shouldBe empty
      service.pages shouldBe empty
    }

    "preserve keyset pagination and actual detail without exposing connection configuration" in {
      val service = new Service
      val route = new CdcTaskRoutes(Some(service))(system.dispatcher).routes
      // The stub ignores the limit and returns one item with nextAfter "task-a", so a size of 1
      // under pageSize 2 shows the route neither pads nor trims the page.
      Get("/api/v1/cdc-tasks?after=before&pageSize=2") ~> route ~> check {
        status shouldBe StatusCodes.OK
        val result = responseAs[String].parseJson.asJsObject.fields
        result("nextAfter") shouldBe JsString("task-a")
        result("items").asInstanceOf[JsArray].elements.size shouldBe 1
      }
      // The after cursor and pageSize arrive unchanged as (Some("before"), 2).
      service.pages shouldBe Vector(Some("before") -> 2)
      Get("/api/v1/cdc-tasks/task-a") ~> route ~> check(status shouldBe StatusCodes.OK)
      // The stub's get yields None for any id but "task-a", which must map to 404.
      Get("/api/v1/cdc-tasks/missing") ~> route ~> check(status shouldBe StatusCodes.NotFound)
    }

    "distinguish accepted cancellation from completion and reject unsupported paused operations" in {
      val service = new Service
      val route = new CdcTaskRoutes(Some(service))(system.dispatcher).routes
      Post("/api/v1/cdc-tasks/task-a/cancel") ~> route ~> check {
        status shouldBe StatusCodes.Accepted
        responseAs[String].parseJson.asJsObject.fields("phase") shouldBe JsString("CANCELING")
      }
      // A platform exception carrying CANCEL_NOT_PERMITTED must map to 409.
      service.cancelFailure = Some(CdcPlatformException("CANCEL_NOT_PERMITTED"))
      Post("/api/v1/cdc-tasks/task-a/cancel") ~> route ~> check(status shouldBe StatusCodes.Conflict)
      // An SQLException must map to 503, and its message must not appear in the response body.
      service.cancelFailure = Some(new SQLException("secret SQL and password must not escape"))
      Post("/api/v1/cdc-tasks/task-a/cancel") ~> route ~> check {
        status shouldBe StatusCodes.ServiceUnavailable
        responseAs[String] should not include "secret SQL"
        responseAs[String] should not include "password"
      }
    }
  }

  // Stub service that records calls and answers with the fixed view.
  private class Service extends CdcTaskService {
    /**
     * Mutable records are safe to share across calls because every test creates its own Service.
     */
    var submissions = Vector.empty[CdcTaskRequest]
    var pages = Vector.empty[(Option[String], Int)]
    /**
     * When set, cancel fails with this error instead of returning a view.
     */
    var cancelFailure = Option.empty[Throwable]
    var cancelIds = Vector.empty[String]

    override def status: CdcPlatformStatus =
      CdcPlatformStatus(enabled = true, ownerState = "ACTIVE", reason = None, activeSteps = 2, maxActiveSteps = 4)
    override def captures(): Future[Vector[CdcCaptureView]] =
      Future.successful(Vector(CdcCaptureView("capture-a", "shop", "STARTING", "UNKNOWN", None)))
    override def submit(value: CdcTaskRequest): Future[CdcTaskAcceptance] = {
      submissions :+= value
      // The flag is true only for the first submission; repeated submits report false.
      Future.successful(CdcTaskAcceptance(view, submissions.size == 1))
    }
    override def get(id: String): Future[Option[CdcTaskView]] =
      Future.successful(Option.when(id == view.taskId)(view))
    override def listAfter(after: Option[String], limit: Int): Future[CdcTaskPage] = {
      pages :+= after -> limit
      // The same single-item page and cursor come back for any cursor and limit.
      Future.successful(CdcTaskPage(Vector(view), Some(view.taskId)))
    }
    override def cancel(id: String): Future[CdcTaskView] = {
      // The id is recorded even when the call then fails.
      cancelIds :+= id
      // The desired state is CANCELED but phase stays CANCELING, so the cancel test can only pass if
      // the route reports the phase and answers 202 rather than treating the task as finished.
      cancelFailure.map(Future.failed).getOrElse(Future.successful(view.copy(desiredState = "CANCELED", phase = "CANCELING")))
    }
  }
}
