/*
 * Exposes CDC task operations over HTTP under api/v1: platform status, capture listing, task
 * submission, paged listing, lookup and cancellation. Each CDC route goes through withService,
 * which answers CDC_PLATFORM_DISABLED when no service is configured or its status reports
 * disabled. Responses are built as JSON by hand through view, status and capture. Service futures
 * run inside completeResult, so thrown errors and failed futures both reach failure, which turns
 * them into a status code and an error body. Input checks on identifiers, the definition body and
 * page bounds throw CdcPlatformException, so they end up in the same mapping.
 */
package cn.obrotro.magic.api.http.routes

import cn.obrotro.magic.workflow.cdc.*
import org.apache.pekko.http.scaladsl.model.{StatusCode, StatusCodes}
import org.apache.pekko.http.scaladsl.marshallers.sprayjson.SprayJsonSupport.*
import org.apache.pekko.http.scaladsl.server.{Directives, ExceptionHandler, Route}
import spray.json.{JsValue, JsArray, JsBoolean, JsNumber, JsObject, JsString, JsNull}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

final class CdcTaskRoutes(service: Option[CdcTaskService])(implicit ec: ExecutionContext) extends Directives:
  /**
   * A missing value becomes JSON null rather than an omitted field, so every key in the rendered
   * objects is always present.
   */
  private def optional(value: Option[String]): JsValue = value.map(JsString(_)).getOrElse(JsNull)
  private def view(task: CdcTaskView): JsObject = JsObject(
    "taskId" -> JsString(task.taskId), "requestId" -> JsString(task.requestId),
    "captureId" -> JsString(task.captureId), "table" -> JsString(task.table),
    "generation" -> JsString(task.generation), "targetTable" -> JsString(task.targetTable),
    "definitionFingerprint" -> JsString(task.definitionFingerprint),
    "desiredState" -> JsString(task.desiredState), "controlRevision" -> JsNumber(task.controlRevision),
    "phase" -> JsString(task.phase), "journalRevision" -> JsNumber(task.journalRevision),
    "executionId" -> optional(task.executionId),
    "captureReadiness" -> JsString(task.captureReadiness),
    "initializationEvidence" -> optional(task.initializationEvidence),
    "runtimeHealth" -> JsString(task.runtimeHealth),
    "releaseStatus" -> JsString(task.releaseStatus),
    "failureCode" -> optional(task.failureCode),
    "observedAt" -> JsNumber(task.observedAt),
    "lastVerifiedAt" -> task.lastVerifiedAt.map(JsNumber(_)).getOrElse(JsNull),
    "cancelAllowed" -> JsBoolean(task.cancelAllowed))
  private def status(value: CdcPlatformStatus): JsObject = JsObject(
    "enabled" -> JsBoolean(value.enabled), "ownerState" -> JsString(value.ownerState),
    "reason" -> optional(value.reason), "activeSteps" -> JsNumber(value.activeSteps),
    "maxActiveSteps" -> JsNumber(value.maxActiveSteps))
  private def capture(value: CdcCaptureView): JsObject = JsObject(
    "captureId" -> JsString(value.captureId), "database" -> JsString(value.database),
    "readiness" -> JsString(value.readiness),
    "runtimeHealth" -> JsString(value.runtimeHealth), "reason" -> optional(value.reason))
  /**
   * These sets choose the HTTP status in failure: codes in invalid give 400 and codes in conflicts
   * give 409. Codes in unavailable give 503.
   */
  private val invalid = Set("INVALID_DEFINITION", "INVALID_PAGE", "INVALID_TASK_ID", "CAPTURE_NOT_CONFIGURED")
  private val conflicts = Set("CONFLICT", "CANCEL_NOT_PERMITTED")
  private val unavailable = Set("OWNER_RELEASE_UNPROVEN", "CDC_PLATFORM_STOPPING", "CDC_PLATFORM_BUSY", "RELEASE_UNKNOWN", "STORAGE_UNAVAILABLE", "CDC_PLATFORM_DISABLED")
  private def failure(error: Throwable): (StatusCode, JsValue) =
    val code = error match
      // Only known codes pass through unchanged. Any other CdcPlatformException code, and any
      // other exception, collapses to STORAGE_UNAVAILABLE. For example, a timeout exception yields
      // 503 with that code.
      case failure: CdcPlatformException if invalid(failure.code) || conflicts(failure.code) || unavailable(failure.code) => failure.code
      case failure: CdcPlatformException if failure.code == "NOT_FOUND" => failure.code
      case _ => "STORAGE_UNAVAILABLE"
    val statusCode = if invalid(code) then StatusCodes.BadRequest
      else if conflicts(code) then StatusCodes.Conflict
      else if code == "NOT_FOUND" then StatusCodes.NotFound
      else StatusCodes.ServiceUnavailable
    // The message follows the same category as the status code. The 503 text tells the client to
    // keep and retry the original requestId when acceptance is uncertain.
    val message =
      if invalid(code) then "CDC 请求参数或捕获域无效"
      else if conflicts(code) then "请求与现有任务或操作许可冲突"
      else if code == "NOT_FOUND" then "CDC 任务不存在"
      else "CDC 平台暂不可用；受理结果不明时请保留并重试原 requestId"
    statusCode -> JsObject("error" -> JsObject(
      "code" -> JsString(code), "message" -> JsString(message)))

  private def withService(f: CdcTaskService => Route): Route =
    service match
      // The status is read on every request, so a change in enabled takes effect without
      // rebuilding the routes.
      case Some(value) if value.status.enabled => f(value)
      case _ => complete(failure(CdcPlatformException("CDC_PLATFORM_DISABLED")))

  private def completeResult(call: => Future[(StatusCode, JsValue)]): Route =
    // call is by-name, so a synchronous throw inside the block becomes a failed future. Examples
    // are identifier or definition failing before any future exists. recover then treats both
    // kinds of failure alike.
    val future = try call catch case NonFatal(exception) => Future.failed(exception)
    complete(future.recover { case NonFatal(exception) => failure(exception) })
  private def identifier(value: String): Unit =
    // Accepts 1 to 128 letters, digits, underscores or hyphens. "task-01" passes, while "" or
    // "a.b" fails with INVALID_TASK_ID and a 400.
    if !value.matches("[A-Za-z0-9_-]{1,128}") then throw CdcPlatformException("INVALID_TASK_ID")
  private def definition(value: JsValue): CdcTaskRequest =
    val names = Set("requestId", "captureId", "table", "generation", "targetTable")
    val request = value match
      // The body must be an object with exactly these five keys, all of them strings. An extra
      // key, a missing key or a numeric value gives INVALID_DEFINITION. request.validate() then
      // applies the request's own checks.
      case JsObject(fields) if fields.keySet == names && !fields.values.exists(!_.isInstanceOf[JsString]) =>
        def string(name: String) = fields(name).asInstanceOf[JsString].value
        CdcTaskRequest(string("requestId"), string("captureId"), string("table"), string("generation"), string("targetTable"))
      case _ => throw CdcPlatformException("INVALID_DEFINITION")
    request.validate()
    request
  /**
   * Renders non-fatal exceptions raised outside completeResult through the same failure mapping.
   */
  val routes: Route = handleExceptions(ExceptionHandler { case NonFatal(e) => complete(failure(e)) }) {
    pathPrefix("api" / "v1") { concat(
    path("cdc-status") { get(withService(service => complete(StatusCodes.OK -> status(service.status)))) },
    path("cdc-captures") { get(withService(service => completeResult(service.captures().map(rows => StatusCodes.OK -> JsObject("items" -> JsArray(rows.map(capture))))))) },
    pathPrefix("cdc-tasks") { withService(service => concat(
      pathEndOrSingleSlash { concat(
        post { entity(as[JsValue]) { body => completeResult(service.submit(definition(body)).map(accepted => StatusCodes.Accepted -> JsObject("task" -> view(accepted.task), "created" -> JsBoolean(accepted.created))))} },
        get { parameters("after".?, "pageSize".as[Int].withDefault(50)) { (after, limit) => completeResult {
          // pageSize defaults to 50 and must lie between 1 and 100, so 0 or 101 gives
          // INVALID_PAGE. The after cursor must pass the same identifier rule as task ids.
          if limit < 1 || limit > 100 then throw CdcPlatformException("INVALID_PAGE")
          after.foreach(identifier)
          service.listAfter(after, limit).map(page => StatusCodes.OK -> JsObject(
            "items" -> JsArray(page.items.map(view)), "nextAfter" -> optional(page.nextAfter)))
        }}}
      )},
      path(Segment / "cancel") { id => post { completeResult { identifier(id); service.cancel(id).map(task => StatusCodes.Accepted -> view(task))}}},
      path(Segment) { id => get { completeResult { identifier(id); service.get(id).map {
        case Some(task) => StatusCodes.OK -> view(task)
        // A missing task is answered as a 404 error body through failure, without raising an
        // exception.
        case None => failure(CdcPlatformException("NOT_FOUND"))}}}}
    ))}
  )}
  }
