/*
 * Starts child JVM processes under a worker cap, records each one's boot id, deployment, pid and
 * start instant, and reconciles them against a SnapshotOwnershipStore. ManagedJvmIsolation owns
 * the process table, and SnapshotTakeoverCoordinator binds the store into it at construction so
 * launch also refuses boot ids the store already knows. The coordinator's tick, run on a fixed
 * delay by start, walks a copy of the table and acts on each owner record's phase: it observes
 * active children, records failed starts, drives revocation and drain, and retires entries. Retire
 * happens only for dead children whose failed start is recorded, or for owners in db_drained with
 * no outstanding quota.
 */
package cn.obrotro.magic.workflow.scheduling

import org.slf4j.LoggerFactory
import spray.json._

import java.util.UUID
import java.util.concurrent.TimeUnit
import scala.collection.mutable
import scala.util.control.NonFatal

/**
 * Pairs the identity captured at launch with the live Process handle; confirm acts only when the
 * stored identity equals the caller's.
 */
final case class ManagedSnapshotChild(identity: SnapshotOwnerIdentity, process: Process)

/** Launches and tracks managed child JVMs, keyed by boot id. */
final class ManagedJvmIsolation(deploymentId: String, maxWorkers: Int) {

  require(deploymentId.nonEmpty && maxWorkers > 0)

  private[scheduling] val capabilityId: String = UUID.randomUUID().toString

  /**
   * Both maps are guarded by this object's monitor and both count toward maxWorkers; unidentified
   * holds a process from start until its start instant has been read.
   */
  private val children  = mutable.Map.empty[String, ManagedSnapshotChild]
  private val unidentified   = mutable.Map.empty[String, Process]
  /**
   * Until bindRegistry runs, no boot id counts as used; volatile so a binding made on one thread
   * is seen by launch on another.
   */
  @volatile private var usedBoot: String => Boolean = _ => false

  private[scheduling] def bindRegistry(ownership: SnapshotOwnershipStore): Unit =
    usedBoot = ownership.owner(_).nonEmpty

  private[scheduling] def retire(id: String): Unit =
    synchronized { children.remove(id): Unit }

  private[scheduling] def hasUnidentified(id: String): Boolean =
    synchronized(unidentified.contains(id))

  def launch(bootId: String, builder: ProcessBuilder): ManagedSnapshotChild =
    synchronized {
      require(!children.contains(bootId) && !unidentified.contains(bootId) && !usedBoot(bootId),
              "boot identity cannot be reused")
      // Example: with maxWorkers 4, three identified children and one unidentified child, the next
      // launch is rejected.
      if (children.size + unidentified.size >= maxWorkers)
        throw new IllegalStateException("managed worker capacity exhausted")

      val process = builder.start()
      // Registering before the start instant is read keeps the process counted against capacity
      // and blocked from reuse during that step.
      unidentified(bootId) = process
      try {
        val start = process.info().startInstant().orElseThrow(() => new IllegalStateException("process start identity unavailable")).toString
        val child =
          ManagedSnapshotChild(SnapshotOwnerIdentity(bootId, deploymentId, process.pid(), start), process)
        children(bootId) = child
        unidentified.remove(bootId)
        child
      } catch {
        // The process is killed and waited on for up to 10 seconds, then the original error is
        // rethrown with any cleanup failure attached as suppressed.
        case error: Exception =>
          try process.destroyForcibly().waitFor(10, TimeUnit.SECONDS)
          catch { case NonFatal(cleanup) => error.addSuppressed(cleanup) }
          throw error
      }
    }

  def managed: Vector[ManagedSnapshotChild] = synchronized(children.values.toVector)

  /**
   * Returns a receipt only when a child with this boot id exists, its identity matches, and the
   * process is dead after the optional kill; the receipt JSON records alive false and the exit
   * code.
   */
  def confirm(identity: SnapshotOwnerIdentity, operation: String, terminate: Boolean): Option[SnapshotIsolationReceipt] =
    // Only the lookup holds the lock, so killing and waiting do not block launch or retire.
    synchronized(children.get(identity.bootId))
      .filter(_.identity == identity)
      .flatMap { child =>
        // With terminate, the kill is followed by a wait of up to 5 seconds; without it, a live
        // child simply yields None.
        if (terminate && child.process.isAlive) child.process.destroyForcibly()
        if (child.process.isAlive && terminate) child.process.waitFor(5, TimeUnit.SECONDS)
        if (child.process.isAlive) None
        else Some(SnapshotIsolationReceipt(operation, identity, "managed-child-jvm",
          System.currentTimeMillis(),
          JsObject("alive" -> JsBoolean(false), "exitCode" -> JsNumber(child.process.exitValue()),
            "automaticRestart" -> JsBoolean(false)).compactPrint))
      }
}

/** Periodically reconciles managed children with their ownership records. */
final class SnapshotTakeoverCoordinator(
    ownership: SnapshotOwnershipStore,
    isolation: ManagedJvmIsolation,
    observe: (String, (String, String, Long)) => SnapshotDatabaseObservation,
    minObservationIntervalMillis: Long = 250L
) {

  require(minObservationIntervalMillis > 0L)
  // Binding here makes launch reject boot ids that already have an owner record.
  isolation.bindRegistry(ownership)

  def start(intervalMillis: Long = 250L): AutoCloseable = {
    require(intervalMillis > 0L)
    // A daemon thread, so a running coordinator does not keep the JVM alive.
    val executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { task =>
      val thread = new Thread(task, "managed-snapshot-takeover")
      thread.setDaemon(true)
      thread
    }
    // A fixed delay keeps ticks from overlapping; a failing tick is logged by exception class
    // only, and later ticks still run.
    executor.scheduleWithFixedDelay(() =>
      try tick()
      catch { case NonFatal(error) => LoggerFactory.getLogger(getClass).warn("Takeover observation failed; grants remain charged ({})", error.getClass.getName) }
    , 0L, intervalMillis, TimeUnit.MILLISECONDS)
    () => {
      // The returned closer lets an in-flight tick finish, waiting up to 15 seconds, and throws if
      // it has not.
      executor.shutdown()
      if (!executor.awaitTermination(15, TimeUnit.SECONDS))
        throw new IllegalStateException("takeover coordinator shutdown is unconfirmed")
    }
  }

  def tick(): Unit =
    // managed returns a copied Vector, so retiring entries during the walk does not disturb
    // iteration.
    isolation.managed.foreach { child =>
      ownership.owner(child.identity.bootId) match {
        // Case order matters: a dead child with no owner gets a non-terminating confirm and is
        // retired only if the store accepts the failed start.
        case None if !child.process.isAlive =>
          isolation.confirm(child.identity, java.util.UUID.randomUUID().toString, terminate = false).foreach { receipt =>
            if (ownership.recordFailedStart(receipt))
              isolation.retire(child.identity.bootId)
          }
        // A dead child already recorded as startup_failed under the same identity only needs
        // removing from the table.
        case Some(owner) if owner.phase == "startup_failed" &&
                            owner.identity == child.identity &&
                            !child.process.isAlive =>
          isolation.retire(child.identity.bootId)
        // A live child with no owner record is left alone.
        case None => ()
        // Ended sessions are dropped only from observations marked complete.
        case Some(owner) if child.process.isAlive && owner.phase == "active" =>
          ownership.instances(child.identity.bootId).foreach { instance =>
            val observation = observe(child.identity.bootId, instance)
            if (observation.complete)
              ownership.forgetEndedSessions(child.identity.bootId, instance._1, observation.endedSessions)
          }
        // Every remaining case is revoked: a dead child with an owner, or a live child outside
        // active. terminate uses the phase read before beginRevocation, so only a child already in
        // revoking is killed here.
        case Some(owner) =>
          val operation =
            ownership.beginRevocation(child.identity.bootId, java.util.UUID.randomUUID().toString)
          isolation.confirm(
            child.identity,
            operation,
            terminate = owner.phase == "revoking"
          ).foreach(ownership.confirmIsolation)

          // The owner is read again after the store calls above, so the phase checks below see
          // their effect.
          ownership.owner(child.identity.bootId).foreach { current =>
            if (Set("fenced", "drain_wait").contains(current.phase)) ownership.instances(child.identity.bootId).foreach { id =>
              ownership.recordObservation(
                child.identity.bootId,
                observe(child.identity.bootId, id),
                minObservationIntervalMillis
              )
            }
            ownership.releaseDrained(child.identity.bootId, 100)
            if (
              ownership
                .owner(child.identity.bootId)
                .exists(_.phase == "db_drained") && !ownership.hasOutstandingQuota(child.identity.bootId)
            )
              isolation.retire(child.identity.bootId)
          }
      }
    }
}
