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

  /** Runs the workflow actor as a child and passivates when it has stopped. */
  private def entity(
      entityContext: EntityContext[EventSourcedWorkflowActor.Command],
      engine: WorkflowExecutionEngine,
      ec: ExecutionContext
  ): Behavior[EventSourcedWorkflowActor.Command] = Behaviors.setup { context =>
    val workflow = context.spawn(EventSourcedWorkflowActor(entityContext.entityId, engine, ec), "workflow")
    context.watch(workflow)
    Behaviors
      .receiveMessage[EventSourcedWorkflowActor.Command] { command =>
        workflow ! command
        Behaviors.same
      }
      .receiveSignal { case (_, Terminated(_)) =>
        entityContext.shard ! ClusterSharding.Passivate(context.self)
        // The shard holds further commands until the entity has stopped, then starts it anew.
        Behaviors.receiveMessage {
          case EventSourcedWorkflowActor.Stop => Behaviors.stopped
          case _                              => Behaviors.same
        }
      }
  }
