/*
 * Pages through snapshot owners from the ownership store, 100 per poll, and asks the cluster
 * manager to down the member behind each `db_drained` owner. The `busy` flag keeps only one store
 * read in flight. The `after` cursor, carried between polls, chooses which page is read next.
 * Members are matched by a `snapshot-owner-<bootId>` role and, when the owner records an address,
 * by the exact address and UID.
 */
package cn.obrotro.magic.workflow.scheduling

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.Behavior
import org.apache.pekko.cluster.typed.Cluster

import scala.concurrent.duration.DurationInt
import scala.util.{Failure, Success}

/** Downs the cluster members of snapshot owners whose phase is db_drained. */
object SnapshotClusterRetirement {
  sealed trait Command
  private case object Poll extends Command
  private final case class Observed(owners: Vector[SnapshotOwner]) extends Command
  private case object Failed extends Command

  def apply(runtime: TableSchedulingRuntime): Behavior[Command] = Behaviors.setup { context =>
    Behaviors.withTimers { timers =>
      var busy = false
      // Holds the bootId to resume after, or empty to start from the first page.
      var after = ""
      val cluster = Cluster(context.system)
      timers.startTimerWithFixedDelay(Poll, Poll, 250.millis)
      Behaviors.receiveMessage {
        case Poll if !busy =>
          busy = true
          context.pipeToSelf(runtime.io(runtime.store.ownership.get.owners(after, 100))) {
            case Success(owners) => Observed(owners)
            case Failure(_) => Failed
          }
          Behaviors.same
        case Observed(owners) =>
          busy = false
          // A full page means more owners may follow, so the cursor moves to the last bootId. A
          // shorter page resets the cursor so the next poll starts over. For example, 100 owners
          // resume after the 100th owner's bootId, while 40 owners restart from the beginning.
          after = if (owners.size == 100) owners.last.identity.bootId else ""
          owners.filter(_.phase == "db_drained").foreach { owner =>
            cluster.state.members.find { member =>
              // An owner with no recorded address matches any member that has the role. Otherwise
              // the address and longUid must both match, so a new incarnation at the same address
              // is left alone.
              member.roles.contains(s"snapshot-owner-${owner.identity.bootId}") &&
              owner.address.forall(_ == s"${member.address}|${member.uniqueAddress.longUid}")
            }.foreach { member =>
              // This node never downs itself, even if it carries a matching role.
              if (member.uniqueAddress != cluster.selfMember.uniqueAddress) {
                cluster.manager ! org.apache.pekko.cluster.typed.Down(member.address)
              }
            }
          }
          Behaviors.same
        case Failed =>
          // Only the busy flag is cleared here, so the cursor stays put and the next tick reads
          // the same page again.
          busy = false
          Behaviors.same
        case Poll => Behaviors.same
      }
    }
  }
}
