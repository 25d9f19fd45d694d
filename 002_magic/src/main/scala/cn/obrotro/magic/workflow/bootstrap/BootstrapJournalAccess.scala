/*
 * Wraps the journal actor in futures, each ask timing out after 10 seconds. update reads the
 * state, applies the caller's function and writes the result with the read revision as the
 * expected one. Rejections caused by a concurrent revision change are retried, and any other
 * rejection fails with CdcExecutionException.
 */
package cn.obrotro.magic.workflow.bootstrap

import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.apache.pekko.actor.typed.{ActorRef, Scheduler}
import org.apache.pekko.util.Timeout

import scala.concurrent.duration._
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}

import scala.concurrent.{ExecutionContext, Future}

final class BootstrapJournalAccess(ref: ActorRef[BootstrapJournal.Command])(implicit
    ec: ExecutionContext,
    scheduler: Scheduler
) {
  private implicit val timeout: Timeout = Timeout(10.seconds)
  def read(): Future[BootstrapProgress]    = ref.ask(BootstrapJournal.Read)
  def cancel(): Future[BootstrapProgress]  = ref.ask(BootstrapJournal.Cancel)
  def update(f: BootstrapProgress => BootstrapProgress): Future[BootstrapProgress] = {
    // Retries when the journal moved on concurrently; a pending cancel keeps the phase at CANCELING
    def loop(left: Int): Future[BootstrapProgress] =
      read().flatMap { s =>
        val p  = f(s)
        // Once a cancel is pending, only a move to CANCELED or PAUSED keeps the function's phase;
        // any other phase becomes CANCELING.
        val ph = if (s.cancelRequested && p.phase != "CANCELED" && p.phase != "PAUSED")
          "CANCELING" else p.phase
        // The revision is always forced to read revision plus one, so reading revision 7 writes
        // revision 8 whatever f returned.
        val n = p.copy(revision = s.revision + 1, phase = ph, cancelRequested = s.cancelRequested || p.cancelRequested)
        ref.ask[BootstrapJournal.Result](r => BootstrapJournal.Write(s.revision, n, r)).flatMap {
          case BootstrapJournal.Result(true, a)                                            => Future.successful(a)
          // An unchanged revision means the write itself was illegal, so retrying could not help
          // and it fails at once.
          case BootstrapJournal.Result(false, a) if a.revision != s.revision && left > 0 => loop(left - 1)
          case _ =>
            Future.failed(new CdcExecutionException(
              ExecutionFailure("checkpoint_rejected", "bootstrap-journal"),
              new IllegalStateException("bootstrap checkpoint explicitly rejected")
            ))
        }
      }
    // This allows up to nine attempts in all.
    loop(8)
  }
}
