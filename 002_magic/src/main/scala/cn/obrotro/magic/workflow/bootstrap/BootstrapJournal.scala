/*
 * Holds one BootstrapProgress record per id in an event-sourced Pekko actor. Writes act as a
 * compare-and-set on revision plus validity checks, and Cancel moves the record to CANCELING. Each
 * accepted change persists an Advanced event carrying the whole new state, which replay simply
 * adopts.
 */
package cn.obrotro.magic.workflow.bootstrap

import cn.obrotro.magic.common.CborSerializable
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.persistence.typed.PersistenceId
import org.apache.pekko.persistence.typed.scaladsl.{Effect, EventSourcedBehavior}

object BootstrapJournal {

  sealed trait Command
  final case class Read(reply: ActorRef[BootstrapProgress]) extends Command

  final case class Write(expected: Long, value: BootstrapProgress, reply: ActorRef[Result]) extends Command

  final case class Cancel(reply: ActorRef[BootstrapProgress]) extends Command

  final case class Result(accepted: Boolean, state: BootstrapProgress)
  final case class Advanced(state: BootstrapProgress) extends CborSerializable

  def apply(id: String): Behavior[Command] = Behaviors.setup { _ =>
    EventSourcedBehavior[Command, Advanced, BootstrapProgress](
      PersistenceId.ofUniqueId(s"bootstrap-v1-$id"),
      BootstrapProgress(),
      (s, c) => c match {
        case Read(r)                      => Effect.reply(r)(s)
        case Write(expected, n, r) =>
          // Optimistic write: revision must advance by one and the transition must be legal
          val valid = expected == s.revision &&
            n.revision == expected + 1 && BootstrapPhases.allowed(s.phase, n.phase) &&
            (!s.cancelRequested || n.cancelRequested) &&
            (s.definition.isEmpty || n.definition == s.definition) &&
            (s.executionId.isEmpty || n.executionId == s.executionId) &&
            n.recoveryAttempts >= s.recoveryAttempts &&
            n.recoveryAttempts <= 3
          if (valid) {
            Effect.persist(Advanced(n)).thenReply(r)(st => Result(true, st))
          } else Effect.reply(r)(Result(false, s))
        case Cancel(r) =>
          // Repeated cancels, and cancels on CANCELED or PAUSED records, persist nothing and just
          // return the current state.
          if (s.cancelRequested || s.phase == "CANCELED" || s.phase == "PAUSED") {
            Effect.reply(r)(s)
          } else Effect.persist(Advanced(s.copy(revision = s.revision + 1, phase = "CANCELING", cancelRequested = true))).thenReply(r)(st => st)
      },
      (_, e) => e.state
    )
  }
}
