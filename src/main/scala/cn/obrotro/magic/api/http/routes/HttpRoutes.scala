/*
 * Builds the node's HTTP surface as one concatenated Route. The cluster, CDC task and
 * snapshot-scheduling routes come from their own classes; readiness, workflow define, list, read,
 * run, history and stop, and schedule creation are inline. Defining, listing, reading and running
 * go through the supervisor actor, history and stop address the sharded entity, and schedules go
 * to the singleton coordinator. Every asking route hands answer a Future of status and JSON body,
 * and answer renders failures in the shared shape {"error":{"code","message"}}.
 */
package cn.obrotro.magic.api.http.routes

import cn.obrotro.magic.infrastructure.cluster.HealthChecker
import cn.obrotro.magic.infrastructure.cluster.sharding.WorkflowSharding
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.{
  AlreadyRunning, DefineReply, Defined, DefinitionRejected, DuplicateExecution, ExecutionAccepted, ExecutionHistoryResponse,
  GetExecutionHistory, NotInitialized, Reply, Stop, StoredExecutionSummary, WorkflowSummary
}
import cn.obrotro.magic.workflow.actors.WorkflowSupervisor
import cn.obrotro.magic.workflow.cdc.CdcPlatformExtension
import cn.obrotro.magic.workflow.model.WorkflowDSL.{ Workflow, workflowFormat }
import cn.obrotro.magic.workflow.query.WorkflowQueryService
import cn.obrotro.magic.workflow.scheduler.{ ScheduleCalculator, SchedulerCoordinator }
import cn.obrotro.magic.workflow.scheduling.TableSchedulingExtension
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.{ ActorRef, ActorSystem }
import org.apache.pekko.cluster.sharding.typed.scaladsl.ClusterSharding
import org.apache.pekko.http.scaladsl.marshallers.sprayjson.SprayJsonSupport.*
import org.apache.pekko.http.scaladsl.model.{ StatusCode, StatusCodes }
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import spray.json.*

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ ExecutionContext, Future }
import scala.util.control.NonFatal

/** Every route of a node. */
object HttpRoutes:
  /**
   * Bounds every ask here. A Pekko ask timeout is a java.util.concurrent.TimeoutException, so
   * answer maps it to 503 through HttpErrorMapping.
   */
  private given Timeout = Timeout(10.seconds)

  /** `guardian` is the node's root actor, which no route addresses. */
  def createRoutes(
      system: ActorSystem[?],
      health: ActorRef[HealthChecker.Command],
      guardian: ActorRef[Nothing],
      scheduler: ActorRef[SchedulerCoordinator.Command],
      workflows: ActorRef[WorkflowSupervisor.Command]
  )(implicit ec: ExecutionContext): Route =
    given ActorSystem[?] = system
    // Built once per createRoutes and shared by every list request.
    val query = WorkflowQueryService(system, workflows)
    concat(
      new ClusterRoutes()(system, ec).routes,
      new CdcTaskRoutes(CdcPlatformExtension(system).service).routes,
      SnapshotSchedulingRoutes(TableSchedulingExtension(system).runtime).routes,
      // The static metrics of earlier releases measured nothing.
      path("monitoring" / "metrics") {
        get(complete(StatusCodes.ServiceUnavailable -> JsObject("availability" -> JsString("unavailable"))))
      },
      path("api" / "v1" / "health" / "readiness") {
        get {
          // 200 only when ready and 503 otherwise, with the same body either way, so a caller
          // reading only the status drops the node while the fields show which check failed.
          answer(health.ask[HealthChecker.ReadinessStatus](HealthChecker.CheckReadiness(_)).map { status =>
            (if status.ready then StatusCodes.OK else StatusCodes.ServiceUnavailable) -> JsObject(
              "ready" -> JsBoolean(status.ready), "jdbcReady" -> JsBoolean(status.jdbcReady),
              "clusterReady" -> JsBoolean(status.clusterReady), "diskReady" -> JsBoolean(status.diskReady))
          })
        }
      },
      pathPrefix("api" / "v1" / "workflows") {
        concat(
          pathEndOrSingleSlash {
            concat(
              // Defines the workflow, or revises it when expectedRevision is its current revision.
              post {
                // expectedRevision defaults to 0, the revision the read route treats as never
                // defined; a value that is not a number makes the directive reject.
                parameters("expectedRevision".as[Long].withDefault(0L)) { revision =>
                  entity(as[Workflow]) { workflow =>
                    // Defined carries the id and the revision it now has; DefinitionRejected joins
                    // its errors with "; " into a 400.
                    answer(workflows.ask[DefineReply](WorkflowSupervisor.DefineWorkflow(workflow, revision, _)).map {
                      case Defined(id, defined) => StatusCodes.OK -> JsObject("workflowId" -> JsString(id), "revision" -> JsNumber(defined))
                      case DefinitionRejected(errors) => failure(StatusCodes.BadRequest, "DEFINITION_REJECTED", errors.mkString("; "))
                    })
                  }
                }
              },
              get {
                // Defaults to page 0 and size 50, passed on unchecked; the body echoes the page
                // and size found reports.
                parameters("page".as[Int].withDefault(0), "pageSize".as[Int].withDefault(50)) { (page, size) =>
                  answer(query.list(page, size).map { found =>
                    StatusCodes.OK -> JsObject(
                      "items" -> JsArray(found.items.map(summary)), "page" -> JsNumber(found.page), "pageSize" -> JsNumber(found.pageSize))
                  })
                }
              })
          },
          path(Segment) { id =>
            get {
              answer(workflows.ask[WorkflowSummary](WorkflowSupervisor.GetWorkflowSummary(id, _)).map { found =>
                // Revision 0 is a workflow never defined.
                if found.revision == 0 then failure(StatusCodes.NotFound, "NOT_FOUND", s"workflow $id is not defined")
                else StatusCodes.OK -> summary(found)
              })
            }
          },
          path(Segment / "executions") { id =>
            concat(
              // Runs the workflow once; the same requestId names the same run.
              post {
                // requestId is required; a POST without it is rejected by the directive.
                parameters("requestId") { request =>
                  answer(workflows.ask[Reply](WorkflowSupervisor.ExecuteManual(id, request, _)).map {
                    // A new run answers 202. A repeated requestId answers 200 with duplicate true,
                    // and the client gets an executionId either way.
                    case ExecutionAccepted(execution) =>
                      StatusCodes.Accepted -> JsObject("workflowId" -> JsString(id), "executionId" -> JsString(execution), "duplicate" -> JsFalse)
                    case DuplicateExecution(_, execution) =>
                      StatusCodes.OK -> JsObject("workflowId" -> JsString(id), "executionId" -> JsString(execution), "duplicate" -> JsTrue)
                    case AlreadyRunning(execution) => failure(StatusCodes.Conflict, "ALREADY_RUNNING", s"execution $execution is running")
                    case NotInitialized(_) => failure(StatusCodes.NotFound, "NOT_FOUND", s"workflow $id is not defined")
                    // Here a rejected definition is a 409 with code REJECTED, unlike the define
                    // route's 400.
                    case DefinitionRejected(errors) => failure(StatusCodes.Conflict, "REJECTED", errors.mkString("; "))
                    // Any other Reply becomes a 500 that names only its class.
                    case other => failure(StatusCodes.InternalServerError, "UNEXPECTED_REPLY", other.getClass.getSimpleName)
                  })
                }
              },
              get {
                parameters("page".as[Int].withDefault(0), "pageSize".as[Int].withDefault(20)) { (page, size) =>
                  // History asks the sharded entity directly rather than the supervisor, with a
                  // default page size of 20.
                  val ref = ClusterSharding(system).entityRefFor(WorkflowSharding.TypeKey, id)
                  answer(ref.ask[ExecutionHistoryResponse](GetExecutionHistory(page, size, _)).map { history =>
                    // The body holds only the executions; page and size are not echoed.
                    StatusCodes.OK -> JsObject("workflowId" -> JsString(id), "items" -> JsArray(history.executions.toVector.map(execution)))
                  })
                }
              })
          },
          // Stops the workflow; a running execution drains first.
          path(Segment / "stop") { id =>
            post {
              // A tell with no reply: 202 is sent before the entity handles Stop, so it does not
              // confirm the stop, and an id never defined gets 202 as well.
              ClusterSharding(system).entityRefFor(WorkflowSharding.TypeKey, id) ! Stop
              complete(StatusCodes.Accepted -> JsObject("workflowId" -> JsString(id), "stopping" -> JsTrue))
            }
          })
      },
      path("api" / "v1" / "schedules") {
        post {
          entity(as[JsValue]) { body =>
            answer {
              // The body must have exactly these three keys, and collect keeps only string values.
              // {"scheduleId":"s1","workflowId":"w1","cron":5} leaves 2 entries, so the require
              // below fails and answer returns a 400.
              val schedule = body match
                case JsObject(fields) if fields.keySet == Set("scheduleId", "workflowId", "cron") =>
                  fields.collect { case (name, JsString(value)) => name -> value }
                case _ => Map.empty[String, String]
              require(schedule.size == 3, "scheduleId, workflowId and cron are required strings")
              val cron = ScheduleCalculator.CronSchedule(schedule("cron"))
              // An expression that never fires within the calculator's horizon is refused too.
              require(ScheduleCalculator.next(cron, System.currentTimeMillis()).isDefined, s"cron ${cron.expression} never fires")
              // 201 echoes the scheduleId the coordinator confirms and the workflowId from the
              // request.
              scheduler
                .ask[SchedulerCoordinator.ScheduleAdded](SchedulerCoordinator.Add(SchedulerCoordinator.Schedule(schedule("scheduleId"), schedule("workflowId"), cron), _))
                .map(added => StatusCodes.Created -> JsObject("scheduleId" -> JsString(added.scheduleId), "workflowId" -> JsString(schedule("workflowId"))))
            }
          }
        }
      }
    )

  /**
   * Every error body has this shape, with a machine-readable code and a readable message.
   */
  private def failure(status: StatusCode, code: String, message: String): (StatusCode, JsValue) =
    status -> JsObject("error" -> JsObject("code" -> JsString(code), "message" -> JsString(message)))

  // A request error is a 400; any other failure gets its status from HttpErrorMapping and a fixed
  // message, never the failure's own text.
  private def answer(reply: => Future[(StatusCode, JsValue)])(using ec: ExecutionContext): Route =
    // reply is by-name, so a require or parse that throws while the Future is built becomes a
    // failed Future and not an escaped exception.
    val future = try reply catch case NonFatal(e) => Future.failed(e)
    complete(future.recover {
      // Only here is the failure's own message returned, covering requires in the routes and any
      // ask that fails with IllegalArgumentException.
      case e: IllegalArgumentException => failure(StatusCodes.BadRequest, "INVALID_REQUEST", e.getMessage)
      case NonFatal(e) => failure(HttpErrorMapping.status(e), "UNAVAILABLE", "workflow service unavailable; retry the same request")
    })

  /**
   * currentExecution is null when nothing is running.
   */
  private def summary(s: WorkflowSummary): JsObject = JsObject(
    "workflowId" -> JsString(s.workflowId), "revision" -> JsNumber(s.revision), "status" -> JsString(s.status.value),
    "currentExecution" -> s.currentExecution.fold(JsNull)(e =>
      JsObject("executionId" -> JsString(e.executionId), "startedAt" -> JsNumber(e.startedAt))),
    "recentExecutions" -> JsArray(s.recentExecutions.map(execution)))

  /**
   * rows is null when there is no result or the result has no rows; message is null only when
   * there is no result.
   */
  private def execution(e: StoredExecutionSummary): JsObject = JsObject(
    "executionId" -> JsString(e.executionId), "status" -> JsString(e.status), "startedAt" -> JsNumber(e.startedAt),
    "finishedAt" -> JsNumber(e.finishedAt), "durationMillis" -> JsNumber(e.durationMillis),
    "rows" -> e.result.flatMap(_.rows).fold(JsNull)(JsNumber(_)),
    "message" -> e.result.fold(JsNull)(r => JsString(r.message)))
