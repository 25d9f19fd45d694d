/*
 * Polls the scheduling runtime for a batch of table grants on a fixed delay, and once right away
 * at startup. The `polling` flag allows only one `dispatchBatch` future at a time. Each grant in a
 * successful batch goes to the sharding region as an `ActivateSnapshot` for its workflow. A failed
 * poll logs a warning and lets the next timer tick try again.
 */
package cn.obrotro.magic.workflow.scheduling

import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.cluster.sharding.typed.ShardingEnvelope

import scala.concurrent.duration.*
import scala.util.{Failure, Success}

object BoundedTableDispatcher {
  sealed trait Command
  case object Poll extends Command
  private final case class Batch(grants: Vector[TableGrant]) extends Command
  private case object PollFailed extends Command

  def apply(
      runtime: TableSchedulingRuntime,
      region: ActorRef[ShardingEnvelope[EventSourcedWorkflowActor.Command]],
      interval: FiniteDuration = 250.millis
  ): Behavior[Command] = Behaviors.setup { context =>
    Behaviors.withTimers { timers =>
      require(interval > Duration.Zero)
      // Set when a poll starts and cleared by `Batch` or `PollFailed`. While a slow future is
      // pending, timer ticks fall through to the last case and are dropped, so they never queue
      // up.
      var polling = false
      timers.startTimerWithFixedDelay(Poll, Poll, interval)
      // Starts the first poll at once instead of waiting one full interval.
      context.self ! Poll
      Behaviors.receiveMessage {
        case Poll if !polling =>
          polling = true
          context.pipeToSelf(runtime.dispatchBatch()) {
            case Success(grants) => Batch(grants)
            case Failure(_)      => PollFailed
          }
          Behaviors.same
        case Batch(grants) =>
          polling = false
          grants.foreach { grant =>
            // The envelope's entity id is the task's `workflowId`, so each grant reaches the
            // sharded entity of that workflow.
            region ! ShardingEnvelope(
              grant.task.workflowId,
              EventSourcedWorkflowActor.ActivateSnapshot(grant)
            )
          }
          Behaviors.same
        case PollFailed =>
          polling = false
          context.log.warn("Table scheduling poll failed; durable grants remain charged")
          Behaviors.same
        case Poll => Behaviors.same
      }
    }
  }
}
