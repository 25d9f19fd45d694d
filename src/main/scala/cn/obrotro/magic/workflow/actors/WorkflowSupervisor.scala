/*
 * Routes each workflow command either to table scheduling or to the workflow's sharded entity.
 * withSharding builds the ingress once at setup when a TableSchedulingRuntime is given, and every
 * message then goes through route. route asks the runtime whether it owns the workflow id and,
 * only if it does, answers the caller from the ingress. Otherwise, or when no runtime is
 * configured, the matching entity command is wrapped in a ShardingEnvelope keyed by the workflow
 * id. The actor keeps no state of its own and returns Behaviors.same for each message.
 */
package cn.obrotro.magic.workflow.actors

import cn.obrotro.magic.workflow.model.WorkflowDSL
import cn.obrotro.magic.workflow.scheduling.TableSchedulingRuntime
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ ActorRef, Behavior }
import org.apache.pekko.cluster.sharding.typed.ShardingEnvelope

import scala.concurrent.{ ExecutionContext, Future }
import scala.util.{ Failure, Success }

/**
 * The node's entry to workflows. A workflow that table scheduling owns is served through
 * [[ManagedSnapshotIngress]] without waking its entity, and cannot be redefined here; any other
 * goes to its sharded entity.
 */
object WorkflowSupervisor:
  sealed trait Command
  final case class DefineWorkflow(
      workflow: WorkflowDSL.Workflow,
      expectedRevision: Long,
      replyTo: ActorRef[EventSourcedWorkflowActor.DefineReply]
  ) extends Command
  final case class ExecuteManual(workflowId: String, requestId: String, replyTo: ActorRef[EventSourcedWorkflowActor.Reply])
      extends Command
  final case class GetWorkflowSummary(workflowId: String, replyTo: ActorRef[EventSourcedWorkflowActor.WorkflowSummary])
      extends Command

  def withSharding(
      region: ActorRef[ShardingEnvelope[EventSourcedWorkflowActor.Command]],
      tableScheduling: Option[TableSchedulingRuntime]
  ): Behavior[Command] = Behaviors.setup { context =>
    // The actor's dispatcher runs the find, map and onComplete callbacks inside route.
    given ExecutionContext = context.executionContext
    val log = context.log
    // Built once per supervisor; the pair keeps the runtime for ownership lookups beside the
    // ingress that serves owned workflows.
    val ingress = tableScheduling.map(runtime => runtime -> ManagedSnapshotIngress(context.system, runtime))

    // Answers from the ingress when table scheduling owns the workflow, else hands the command to
    // its entity. Runs on futures only, so it touches no actor state.
    def route[A](workflowId: String, replyTo: ActorRef[A])(managed: ManagedSnapshotIngress => Future[A])(
        entity: => EventSourcedWorkflowActor.Command
    ): Unit =
      // The entity command is by-name, so it is built only on a path that sends it to the region.
      ingress match
        case None => region ! ShardingEnvelope(workflowId, entity)
        case Some((runtime, managedIngress)) =>
          // Wrapping the managed reply in Some lets None mean "not owned", so one onComplete
          // handles both outcomes.
          runtime.find(workflowId).flatMap {
            case Some(_) => managed(managedIngress).map(Some(_))
            case None    => Future.successful(None)
          }.onComplete {
            case Success(Some(reply)) => replyTo ! reply
            case Success(None)        => region ! ShardingEnvelope(workflowId, entity)
            // A failed lookup and a failed managed reply both end here, so no reply is sent and
            // nothing goes to the region.
            case Failure(e)           => log.warn(s"Workflow $workflowId: table scheduling lookup failed", e)
          }

    Behaviors.receiveMessage {
      case DefineWorkflow(workflow, revision, replyTo) =>
        // An owned workflow gets a DefinitionRejected naming it; expectedRevision reaches only the
        // entity.
        route(workflow.id, replyTo)(_ =>
          Future.successful(
            EventSourcedWorkflowActor.DefinitionRejected(Seq(s"workflow ${workflow.id} is owned by table scheduling"))
          )
        )(EventSourcedWorkflowActor.DefineWorkflow(workflow, revision, replyTo))
        Behaviors.same
      case ExecuteManual(workflowId, requestId, replyTo) =>
        route(workflowId, replyTo)(_.manual(workflowId, requestId))(
          EventSourcedWorkflowActor.ExecuteManual(requestId, replyTo)
        )
        Behaviors.same
      case GetWorkflowSummary(workflowId, replyTo) =>
        route(workflowId, replyTo)(_.read(workflowId).map(state =>
          EventSourcedWorkflowActor.WorkflowSummary(
            workflowId,
            state.revision,
            state.status,
            state.currentExecution,
            state.recentExecutions
          )
        ))(EventSourcedWorkflowActor.GetSummary(replyTo))
        Behaviors.same
    }
  }
