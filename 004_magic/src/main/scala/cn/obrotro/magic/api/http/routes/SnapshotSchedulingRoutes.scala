/*
 * Serves snapshot-task HTTP endpoints under api/v1/snapshot-tasks when a scheduling runtime is
 * present, and otherwise rejects every request. A POST reads requestId, revision (default 1) and
 * notBefore (default 0), submits the Workflow body, and answers 202 with the task's ids and phase.
 * A GET pages through tasks after a cursor. Both paths send failures through error, so they share
 * one status mapping.
 */
package cn.obrotro.magic.api.http.routes

import cn.obrotro.magic.workflow.model.WorkflowDSL.*
import cn.obrotro.magic.workflow.scheduling.TableSchedulingRuntime
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.server.*
import spray.json.*

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.control.NonFatal

final class SnapshotSchedulingRoutes(runtime: Option[TableSchedulingRuntime])(using ec: ExecutionContext)
    extends Directives:
  import org.apache.pekko.http.scaladsl.marshallers.sprayjson.SprayJsonSupport.given

  val routes: Route = runtime match
    // An empty reject lets other routes still try the request; without a runtime, nothing here
    // matches.
    case None => reject
    case Some(scheduling) => pathPrefix("api" / "v1" / "snapshot-tasks") {
      pathEndOrSingleSlash {
        concat(post {
          parameters("requestId", "revision".as[Long].withDefault(1L), "notBefore".as[Long].withDefault(0L)) { (request, revision, notBefore) =>
            entity(as[Workflow]) { workflow =>
              val accepted =
                // Wrapping require and submit turns a synchronous throw into a failed Future. For
                // example, notBefore=-1 then reaches recover and maps to 400 instead of escaping
                // the route.
                try
                  require(notBefore >= 0)
                  scheduling.submit(workflow, request, revision, notBefore)
                catch case NonFatal(e) => Future.failed(e)
              complete(accepted.map { task =>
                StatusCodes.Accepted -> JsObject(
                  "workflowId" -> JsString(task.workflowId), "executionId" -> JsString(task.executionId.get), "phase" -> JsString(task.state)
                )
              }.recover { case NonFatal(e) => error(e) })
            }
          }
        }, get {
          parameters("after".?, "pageSize".as[Int].withDefault(50)) { (after, size) =>
            // nextCursor is the last row's workflowId, for the client to send back as after; an
            // empty page gives null.
            complete(scheduling.listAfter(after, size).map { rows =>
              StatusCodes.OK -> JsObject(
                "items" -> JsArray(rows.map(task =>
                  JsObject("workflowId" -> JsString(task.workflowId), "revision" -> JsNumber(task.revision),
                    "phase" -> JsString(task.state), "executionId" -> task.executionId.map(JsString(_)).getOrElse(JsNull))
                )), "nextCursor" -> rows.lastOption.map(row => JsString(row.workflowId)).getOrElse(JsNull)
              )
            }.recover { case NonFatal(e) => error(e) })
          }
        })
      }
    }

  // Maps a failure to a status and a fixed client-facing message.
  private def error(e: Throwable): (StatusCode, JsObject) = e match
    case _: IllegalArgumentException => StatusCodes.BadRequest -> JsObject("error" -> JsString("invalid managed snapshot definition or parameters"))
    case _: IllegalStateException => StatusCodes.Conflict -> JsObject("error" -> JsString("request conflicts with a durable run; use its original request id"))
    case _ => HttpErrorMapping.status(e) -> JsObject("error" -> JsString("snapshot scheduling unavailable; retry the same request id"))
