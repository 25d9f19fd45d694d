/*
 * Caps concurrent bootstrap work with three semaphores. Run permits cover whole sessions and are
 * taken without waiting. Read and write permits cover single phases, and each is waited for up to
 * five seconds. A phase permit is kept rather than returned when its failure does not confirm that
 * the lower layer let go of what it held.
 */
package cn.obrotro.magic.workflow.bootstrap

import cn.obrotro.magic.workflow.engine.ExecutionFailure
import spray.json.JsNumber
import spray.json.JsObject

import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/** Bounded source/target/session admission with independent phase permits. */
final class BootstrapAdmission(readers: Int = 2, writers: Int = 2, runners: Int = 8) {
  require(readers > 0 && writers > 0 && runners > 0)
  private val read  = new Semaphore(readers)
  private val write = new Semaphore(writers)
  private val run   = new Semaphore(runners)
  def reserveRun(): Unit = {
    // Fails at once with IllegalArgumentException when no run permit is free; each successful call
    // must be paired with one releaseRun.
    require(run.tryAcquire(), "bootstrap active session budget exhausted; leave request in durable scheduler")
  }
  def releaseRun(): Unit = run.release()
  def evidence: JsObject =
    JsObject(
      "readAvailable" -> JsNumber(read.availablePermits),
      "writeAvailable" -> JsNumber(write.availablePermits),
      "runAvailable" -> JsNumber(run.availablePermits)
    )
  private def use[A](s: Semaphore)(f: => A): A = {
    // A phase that cannot get a permit within five seconds fails before its body runs, so no
    // permit is held on that path.
    require(s.tryAcquire(5, TimeUnit.SECONDS), "bootstrap admission timed out")
    var release = true
    try {
      f
    } catch {
      // Keep the permit when the failure does not confirm that the lower
      // layer released what it held.
      case t: Throwable =>
        if (!ExecutionFailure.from(t, "bootstrap").releaseConfirmed) release = false
        throw t
    } finally {
      if (release) s.release()
    }
  }
  def reading[A](f: => A): A = use(read)(f)
  def writing[A](f: => A): A = use(write)(f)
}
