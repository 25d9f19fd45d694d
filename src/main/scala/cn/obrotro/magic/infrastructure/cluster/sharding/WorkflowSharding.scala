package cn.obrotro.magic.infrastructure.cluster.sharding

import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ ActorRef, ActorSystem, Behavior, Terminated }
import org.apache.pekko.cluster.sharding.typed.scaladsl.{ ClusterSharding, Entity, EntityContext, EntityTypeKey }
import org.apache.pekko.cluster.sharding.typed.{ ClusterShardingSettings, ShardingEnvelope, ShardingMessageExtractor }

import scala.concurrent.ExecutionContext

/**
 * Workflow entities sharded by workflow id. A hand-off stops an entity through a graceful `Stop`.
 * Idleness is the workflow actor's call (a run's own callbacks never pass the shard, so the
 * shard's idle timer would stop running workflows): the actor stops itself once idle or stopped,
 * and its entity then passivates, so that a remembered entity is not restarted.
 */
object WorkflowSharding:
  val TypeKey: EntityTypeKey[EventSourcedWorkflowActor.Command] = EntityTypeKey[EventSourcedWorkflowActor.Command]("workflow")

  def init(system: ActorSystem[?], engine: WorkflowExecutionEngine, shards: Int)(implicit
      ec: ExecutionContext
  ): ActorRef[ShardingEnvelope[EventSourcedWorkflowActor.Command]] =
    ClusterSharding(system).init(
      Entity(TypeKey)(entity(_, engine, ec))
        .withMessageExtractor(ShardingMessageExtractor[EventSourcedWorkflowActor.Command](shards))
        .withStopMessage(EventSourcedWorkflowActor.Stop)
        .withSettings(ClusterShardingSettings(system).withNoPassivationStrategy())
    )

  /**
   * Runs the workflow actor as a child. A `Stop` (a hand-off's or a caller's) also asks the shard
   * to passivate the entity, which ends once the actor has drained; an actor that stops by itself
   * is passivated after the fact.
   */
  private def entity(
      entityContext: EntityContext[EventSourcedWorkflowActor.Command],
      engine: WorkflowExecutionEngine,
      ec: ExecutionContext
  ): Behavior[EventSourcedWorkflowActor.Command] = Behaviors.setup { context =>
    val workflow = context.spawn(EventSourcedWorkflowActor(entityContext.entityId, engine, ec), "workflow")
    context.watch(workflow)
    var stopping = false
    Behaviors
      .receiveMessage[EventSourcedWorkflowActor.Command] { command =>
        if command == EventSourcedWorkflowActor.Stop && !stopping then
          stopping = true
          entityContext.shard ! ClusterSharding.Passivate(context.self)
        workflow ! command
        Behaviors.same
      }
      .receiveSignal { case (_, Terminated(_)) =>
        if stopping then Behaviors.stopped
        else
          entityContext.shard ! ClusterSharding.Passivate(context.self)
          // The shard holds further commands until the entity has stopped, then starts it anew.
          Behaviors.receiveMessage {
            case EventSourcedWorkflowActor.Stop => Behaviors.stopped
            case _                              => Behaviors.same
          }
      }
  }
