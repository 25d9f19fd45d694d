/*
 * Keeps cron schedules and their undelivered triggers as event-sourced state, and pushes each
 * trigger to its workflow's sharded entity. The command handler only persists ScheduleRegistered,
 * TriggerFired or TriggerAnswered events, and the event handler alone builds State, so a restart
 * replays the same entries and pending triggers. Deliveries run in thenRun, after the firing is
 * persisted, and their outcome comes back to this actor as Answered or Unanswered. The Tick timer
 * drives both the firing of due occurrences and the resending of pending ones; a trigger leaves
 * pendingTriggers only through an Answered for a still-pending id.
 */
package cn.obrotro.magic.workflow.scheduler

import cn.obrotro.magic.common.CborSerializable
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.scheduler.ScheduleCalculator.CronSchedule
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ ActorRef, Behavior }
import org.apache.pekko.cluster.sharding.typed.ShardingEnvelope
import org.apache.pekko.persistence.typed.PersistenceId
import org.apache.pekko.persistence.typed.scaladsl.{ Effect, EventSourcedBehavior }
import org.apache.pekko.util.Timeout

import scala.concurrent.duration.FiniteDuration
import scala.util.{ Failure, Success, Try }

/**
 * The cluster's cron scheduler, run as a persistent singleton. Every `interval` it fires the due
 * occurrence of each schedule (occurrences missed meanwhile collapse into that one) and delivers
 * every pending trigger to its workflow's entity as `ExecuteScheduled`, again each interval until
 * the entity answers. A trigger's id is `<scheduleId>-<at>`, so the entity sees a refired
 * occurrence as the same trigger.
 */
object SchedulerCoordinator:
  sealed trait Command extends CborSerializable
  final case class Add(schedule: Schedule, replyTo: ActorRef[ScheduleAdded]) extends Command
  /** Fires the occurrence `at` (epoch millis) of a schedule now. */
  final case class Fire(scheduleId: String, at: Long) extends Command
  final case class GetState(replyTo: ActorRef[State]) extends Command
  /**
   * Sent only by the timer started in apply, so nothing outside can force a round of firing and
   * resending.
   */
  private case object Tick extends Command
  /**
   * The command the ask in deliver turns a reply into; the trigger id lets the handler match it
   * against pendingTriggers.
   */
  private final case class Answered(triggerId: String, reply: EventSourcedWorkflowActor.Reply) extends Command
  /**
   * An ask that failed or timed out; the trigger stays pending and the next Tick sends it again.
   */
  private case object Unanswered extends Command

  final case class Schedule(scheduleId: String, workflowId: String, spec: CronSchedule) extends CborSerializable
  /** `accepted` is false when the schedule's cron expression cannot be read; nothing is kept then. */
  final case class ScheduleAdded(scheduleId: String, accepted: Boolean = true) extends CborSerializable

  final case class Trigger(scheduleId: String, workflowId: String, at: Long) extends CborSerializable:
    /**
     * For scheduleId "nightly" and at 5000 the id is "nightly-5000"; the event handler matches
     * pending triggers by this string alone.
     */
    def id: String = s"$scheduleId-$at"

  /** A schedule and the time up to which its occurrences have fired. */
  final case class Entry(schedule: Schedule, firedUpTo: Long) extends CborSerializable
  /**
   * Entries hold one Entry per scheduleId, since ScheduleRegistered drops an older one with the
   * same id; pendingTriggers hold one trigger per id, since TriggerFired drops a previous copy
   * before appending.
   */
  final case class State(entries: Vector[Entry], pendingTriggers: Vector[Trigger]) extends CborSerializable

  sealed trait Event extends CborSerializable
  /**
   * since is the registration time and becomes firedUpTo, so the search for due occurrences starts
   * there; re-registering a changed schedule under the same id resets it to the new time.
   */
  final case class ScheduleRegistered(schedule: Schedule, since: Long) extends Event
  /**
   * upTo is the tick's now, or at for a Fire; the event handler keeps the larger of it and the
   * current firedUpTo, so a Fire of an earlier occurrence never moves an entry back.
   */
  final case class TriggerFired(trigger: Trigger, upTo: Long) extends Event
  final case class TriggerAnswered(triggerId: String) extends Event

  def apply(
      region: ActorRef[ShardingEnvelope[EventSourcedWorkflowActor.Command]],
      interval: FiniteDuration
  ): Behavior[Command] = Behaviors.setup { context =>
    Behaviors.withTimers { timers =>
      timers.startTimerWithFixedDelay(Tick, interval)
      // Asks give up after one interval, roughly when the next Tick resends anything still
      // pending.
      given Timeout = Timeout(interval)

      // Sends ExecuteScheduled through the sharding region, addressed by workflowId, and maps the
      // result to Answered or Unanswered, which arrive back here as commands.
      def deliver(trigger: Trigger): Unit =
        context.ask[ShardingEnvelope[EventSourcedWorkflowActor.Command], EventSourcedWorkflowActor.Reply](
          region,
          replyTo =>
            ShardingEnvelope(
              trigger.workflowId,
              EventSourcedWorkflowActor.ExecuteScheduled(trigger.scheduleId, trigger.at, trigger.id, replyTo)
            )
        ) {
          case Success(reply) => Answered(trigger.id, reply)
          case Failure(_)     => Unanswered
        }

      // One fixed persistence id, so every incarnation of the coordinator reads and writes the
      // same event stream.
      EventSourcedBehavior[Command, Event, State](
        PersistenceId.ofUniqueId("scheduler"),
        State(Vector.empty, Vector.empty),
        (state, command) =>
          command match
            // An expression the calculator cannot read would fail every later tick, so it is never kept.
            case Add(schedule, replyTo) if Try(ScheduleCalculator.next(schedule.spec, 0L)).isFailure =>
              context.log.warn(s"Schedule ${schedule.scheduleId} ignored: bad cron expression ${schedule.spec.expression}")
              Effect.reply(replyTo)(ScheduleAdded(schedule.scheduleId, accepted = false))
            case Add(schedule, replyTo) =>
              if state.entries.exists(_.schedule == schedule) then Effect.reply(replyTo)(ScheduleAdded(schedule.scheduleId))
              else
                Effect
                  .persist(ScheduleRegistered(schedule, System.currentTimeMillis()))
                  .thenReply(replyTo)(_ => ScheduleAdded(schedule.scheduleId))
            case Fire(scheduleId, at) =>
              state.entries.find(_.schedule.scheduleId == scheduleId) match
                case None =>
                  context.log.warn(s"Fire of unknown schedule $scheduleId ignored")
                  Effect.none
                case Some(entry) =>
                  val trigger = Trigger(scheduleId, entry.schedule.workflowId, at)
                  Effect.persist(TriggerFired(trigger, at)).thenRun(_ => deliver(trigger))
            case GetState(replyTo) => Effect.reply(replyTo)(state)
            case Tick =>
              val now = System.currentTimeMillis()
              val due = state.entries.flatMap { entry =>
                // At most one trigger per entry each tick. With firedUpTo 1000, a next occurrence
                // at 1600 and now 2000, the trigger carries at 1600 but the event records upTo
                // 2000, so the next tick searches from 2000 rather than 1600.
                ScheduleCalculator
                  .next(entry.schedule.spec, entry.firedUpTo)
                  .filter(_ <= now)
                  .map(at => TriggerFired(Trigger(entry.schedule.scheduleId, entry.schedule.workflowId, at), now))
              }
              state.pendingTriggers.foreach(deliver)
              Effect.persist(due).thenRun(_ => due.foreach(fired => deliver(fired.trigger)))
            case Answered(triggerId, reply) =>
              context.log.info(s"Trigger $triggerId answered: $reply")
              if state.pendingTriggers.exists(_.id == triggerId) then Effect.persist(TriggerAnswered(triggerId))
              else Effect.none
            case Unanswered => Effect.none
        ,
        (state, event) =>
          event match
            case ScheduleRegistered(schedule, since) =>
              state.copy(entries = state.entries.filterNot(_.schedule.scheduleId == schedule.scheduleId) :+ Entry(schedule, since))
            case TriggerFired(trigger, upTo) =>
              State(
                state.entries.map(entry =>
                  if entry.schedule.scheduleId == trigger.scheduleId then entry.copy(firedUpTo = entry.firedUpTo.max(upTo))
                  else entry
                ),
                state.pendingTriggers.filterNot(_.id == trigger.id) :+ trigger
              )
            case TriggerAnswered(triggerId) => state.copy(pendingTriggers = state.pendingTriggers.filterNot(_.id == triggerId))
      )
    }
  }
