/*
 * Answers each ProcessMessage by sending the prefixed text to its replyTo and keeps no state, so
 * the behavior never changes between messages.
 */
package cn.obrotro.magic.actor

import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.actor.typed.scaladsl.Behaviors

/** Replies "Processed: " + message to every ProcessMessage. */
object MyActor {
  sealed trait Command
  final case class ProcessMessage(message: String, replyTo: ActorRef[String]) extends Command

  def apply(): Behavior[Command] =
    Behaviors.receiveMessage { case ProcessMessage(message, replyTo) =>
      replyTo ! s"Processed: $message"
      Behaviors.same
    }
}
