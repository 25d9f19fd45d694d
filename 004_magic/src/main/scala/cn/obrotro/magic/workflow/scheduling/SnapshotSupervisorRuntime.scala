/*
 * Runs one supervisor pass against a guardian client. It binds, reads the guardian inventory and
 * refreshes database observations for the worker this instance launched. It then moves every other
 * pending ticket through cancel or stop, proof recording, draining, quota return and retirement,
 * and launches a new worker only when nothing is owned or pending. Store writes go through
 * readback, so a failed write still counts when the store already shows its effect. A non-fatal
 * failure anywhere pauses the store, and a pass that completes clears the pause.
 */
package cn.obrotro.magic.workflow.scheduling

import cn.obrotro.magic.workflow.scheduling.SnapshotGuardianWire._

import scala.util.control.NonFatal
import spray.json._

/** One serialized supervisor cycle. It never launches while a pending ticket exists and stores proof before ending it. */
final class SnapshotSupervisorRuntime(
  val metadata: SnapshotSupervisorStore,
  val control: SupervisorControl, client: Client,
  observe: (String, (String, String, Long)) => SnapshotDatabaseObservation,
  profileHash: String, minObservationIntervalMillis: Long = 250L, event: (String,String) => Unit = (_,_) => ()
) {
  require(minObservationIntervalMillis > 0L)
  /**
   * Option.get throws at construction when the store has no ownership part.
   */
  private val ha = metadata.store.ownership.get
  private var own: Option[String] = None
  /**
   * Renewed only once a launch record exists under it, so a retried prepare reuses the same boot
   * id.
   */
  private var nextBoot = java.util.UUID.randomUUID().toString
  def workerBoot: Option[String] = own

  private def confirmControl(): Unit = {
    val inv = client.request("INVENTORY")
    require(
      !inv.fields.values.exists(_.asJsObject.fields("status") == JsString("UNKNOWN")),
      "guardian original process capability lost"
    )
  }

  /**
   * If attempt throws non-fatally, recorded is evaluated afterwards; its value is returned when
   * present, otherwise the original exception is rethrown.
   */
  private def readback[A](attempt: => A)(recorded: => Option[A]): A =
    try { attempt } catch { case NonFatal(e) => recorded.getOrElse(throw e) }

  def tick(): Unit = try {
    client.request("BIND")
    val inv = client.request("INVENTORY")
    require(
      !inv.fields.values.exists(_.asJsObject.fields("status") == JsString("UNKNOWN")),
      "guardian original process capability lost"
    )
    // An EXITED worker loses ownership, so its ticket falls into the pending drain below; for a
    // live active owner, only complete observations release ended sessions.
    own.foreach { boot =>
      val owner = inv.fields.get(boot).map(_.asJsObject.fields("status"))
      require(owner.nonEmpty, "current worker inventory missing")
      if (!owner.contains(JsString("EXITED"))) ha.owner(boot).filter(_.phase == "active").foreach { _ =>
        ha.instances(boot).foreach { i =>
          val obs = observe(boot, i)
          if (obs.complete) metadata.fenced(control)(ha.forgetEndedSessions(boot, i._1, obs.endedSessions))
        }
      } else own = None
    }
    // The ticket of the worker this instance still owns is skipped; it is running normally.
    val old = metadata.pending.filterNot(t => own.contains(t.bootId))
    old.foreach { t =>
      // A pending ticket absent from the inventory aborts the pass into a pause.
      val record = inv.fields.getOrElse(t.bootId, throw new IllegalStateException("incomplete guardian inventory")).asJsObject
      // An unstarted worker has no identity, so it is cancelled rather than stopped.
      if (record.fields("status") == JsString("NOT_STARTED")) {
        require(t.identity.isEmpty)
        client.request("CANCEL", JsObject("boot" -> JsString(t.bootId)))
      } else {
        val id = record.fields("identity").convertTo[SnapshotOwnerIdentity]
        require(t.identity.contains(id))
        val operation = readback(metadata.operation(control, t.bootId))(
          metadata.launch(t.bootId).flatMap(_.operation)
        )
        // On failure, revocation counts as begun when the owner already carries this same
        // operation.
        ha.owner(t.bootId).foreach { _ =>
          readback(metadata.fenced(control)(ha.beginRevocation(t.bootId, operation)))(
            ha.owner(t.bootId).flatMap(_.operation).filter(_ == operation)
          )
        }
        val proof = client.request("STOP", JsObject("boot" -> JsString(t.bootId),
          "identity" -> id.toJson, "operation" -> JsString(operation)))
        val raw = text(proof, "proof")
        val receipt = verifyReceipt(raw, control.guardian, id, operation)
        event("PROOF_RECEIVED", t.bootId)
        // Readback accepts the proof when the launch holds this exact raw proof and the owner has
        // reached a post-proof phase.
        readback(metadata.recordProof(control, t.bootId, raw) {
          if (ha.owner(t.bootId).isEmpty) {
            // No owner record means the worker never registered, so the receipt is stored as a
            // failed start.
            if (!ha.recordFailedStart(receipt)) throw new IllegalStateException("startup registered concurrently; retry normal drain") }
          else require(ha.confirmIsolation(receipt), "isolation proof rejected")
        })(metadata.launch(t.bootId).filter(_.proof.contains(raw))
          .flatMap(_ => ha.owner(t.bootId)).filter(o => Set("startup_failed","fenced","drain_wait","db_drained").contains(o.phase))
          .map(_ => ()))
        event("PROOF_RECORDED", t.bootId)
        confirmControl()
        ha.owner(t.bootId).foreach { o =>
          // Database observations are recorded only while the owner is fenced or waiting to drain.
          if (Set("fenced", "drain_wait").contains(o.phase)) ha.instances(t.bootId).foreach { i =>
            val obs = observe(t.bootId, i)
            metadata.fenced(control)(ha.recordObservation(t.bootId, obs, minObservationIntervalMillis))
            event("DATABASE_OBSERVED", t.bootId)
          }
        }
        if (ha.owner(t.bootId).exists(_.phase == "db_drained")) {
          confirmControl()
          // On failure, the release counts as done when no quota is left, yielding 0.
          readback(metadata.fenced(control)(ha.releaseDrained(t.bootId, 100)))(
            if (!ha.hasOutstandingQuota(t.bootId)) Some(0) else None
          )
          event("QUOTA_RETURNED", t.bootId)
        }
        // The store is retired before the guardian is told to retire, and only after all quota has
        // been returned.
        if (ha.owner(t.bootId).exists(o => Set("db_drained", "startup_failed").contains(o.phase)) &&
          !ha.hasOutstandingQuota(t.bootId)) {
          readback(metadata.retire(control, t.bootId))(
            metadata.launch(t.bootId).filter(_.phase == "retired").map(_ => ())
          )
          client.request("RETIRE", JsObject("boot" -> JsString(t.bootId)))
          event("WORKER_RETIRED", t.bootId)
        }
      }
    }
    if (own.isEmpty && metadata.pending.isEmpty) {
      confirmControl()
      if (metadata.launch(nextBoot).nonEmpty) nextBoot = java.util.UUID.randomUUID().toString
      val ticket = readback(metadata.prepare(control, nextBoot, profileHash))(
        metadata.launch(nextBoot).filter(t => t.profileHash == profileHash && t.phase == "prepared")
      )
      event("LAUNCH_PREPARED", ticket.bootId)
      readback(metadata.dispatch(control, ticket.bootId))(
        metadata.launch(ticket.bootId).filter(t => Set("dispatching", "launched").contains(t.phase))
      )
      val result = client.request("LAUNCH", JsObject("boot" -> JsString(ticket.bootId)))
      // The launch reply must carry the identity stored for the ticket; otherwise own stays unset
      // and the pass pauses.
      require(metadata.launch(ticket.bootId).flatMap(_.identity).contains(result.fields("identity").convertTo[SnapshotOwnerIdentity]))
      own = Some(ticket.bootId)
      event("WORKER_STARTED", ticket.bootId)
    }
    metadata.clearPause(control)
  } catch { case NonFatal(e) =>
    // A failing pause is ignored, so tick itself never rethrows a non-fatal error.
    try metadata.pause(control, e.getClass.getName) catch { case NonFatal(_) => () }
    event("SAFE_PAUSE", e.getClass.getName)
  }
}
