/*
 * Runs a snapshot guardian that turns supervisor control calls into actions on managed worker JVMs
 * and returns JSON replies. Each call to handle runs under the instance lock, is first passed
 * through controlStore.fenced, and then dispatches on the method name. LAUNCH, STOP, RETIRE,
 * INVENTORY and CANCEL all check the durable launch record in controlStore against the isolation's
 * managed children before acting. Signed stop proofs are cached in receipts and cleared when a
 * launch's children are retired.
 */
package cn.obrotro.magic.workflow.scheduling

import spray.json._

import java.security.PrivateKey

final class SnapshotGuardianService(
  controlStore: SnapshotSupervisorStore,
  isolation: ManagedJvmIsolation,
  builder: SnapshotWorkerLaunch => ProcessBuilder,
  signingKey: PrivateKey
):
  import SnapshotGuardianWire.{bindingFormat, identityFormat, receiptFormat}
  private val binding = controlStore.binding
  controlStore.bindGuardianCapability(isolation.capabilityId)
  // signed stop proofs keyed by (boot, operation), reused until the launch is retired
  private val receipts = collection.mutable.Map.empty[(String, String), String]
  isolation.bindRegistry(controlStore.store.ownership.get)

  private def find(t: SnapshotWorkerLaunch) =
    // A launch with no recorded identity never matches, because contains on None is false.
    isolation.managed.find(c => t.identity.contains(c.identity))

  /**
   * The lock also guards receipts, a plain mutable map.
   */
  def handle(control: SupervisorControl, method: String, args: JsObject): JsObject = synchronized {
    controlStore.fenced(control)(())
    method match
      case "LAUNCH" =>
        val boot = SnapshotGuardianWire.text(args, "boot"); val t = controlStore.dispatch(control, boot)
        val identity = t.identity match
          // An already attached launch is never relaunched. Its original child must still be
          // managed, or the call fails.
          case Some(id) => require(find(t).nonEmpty, "original child capability unavailable"); id
          case None =>
            // Reusing a child with the same bootId means a repeated LAUNCH before attach does not
            // start a second process.
            val child = isolation.managed.find(_.identity.bootId == boot).getOrElse(isolation.launch(boot, builder(t)))
            controlStore.attach(boot, child.identity); child.identity
        JsObject("identity" -> identity.toJson)
      case "RETIRE" =>
        val boot = SnapshotGuardianWire.text(args, "boot"); val t = controlStore.launch(boot).get
        require(Set("retired", "cancelled")(t.phase), "durable retirement required")
        // Keys are copied with toVector before removal, so the map is not changed while it is
        // being iterated.
        isolation.retire(boot); receipts.keys.filter(_._1 == boot).toVector.foreach(receipts.remove); JsObject("retired" -> JsBoolean(true))
      case "BIND" => JsObject("bound" -> JsBoolean(true))
      case "STOP" =>
        val boot = SnapshotGuardianWire.text(args, "boot"); val op = SnapshotGuardianWire.text(args, "operation")
        val t = controlStore.launch(boot).get
        require(t.operation.contains(op) && t.identity.contains(args.fields("identity").convertTo[SnapshotOwnerIdentity]), "isolation operation mismatch")
        // Proof sources are tried in order: the durable proof, then the cached receipt, then a
        // fresh confirmed termination. A retried STOP therefore returns the same proof.
        val raw = t.proof.orElse(receipts.get((boot, op))).getOrElse {
          val receipt = isolation.confirm(t.identity.get, op, terminate = true).getOrElse(throw new IllegalStateException("original child exit unconfirmed"))
          val p = SnapshotGuardianWire.sign(
            JsObject("guardian" -> binding.toJson, "receipt" -> receipt.toJson),
            signingKey
          ).compactPrint; receipts(boot -> op) = p; p
        }
        JsObject("proof" -> JsString(raw))
      case "INVENTORY" =>
        // drop children whose launch is durably retired with a valid proof
        isolation.managed.foreach { child =>
          controlStore.launch(child.identity.bootId).filter(_.phase == "retired").foreach { t =>
            // Any retired launch whose child is still alive or has no proof makes the whole
            // INVENTORY call fail.
            require(!child.process.isAlive && t.identity.contains(child.identity) && t.proof.nonEmpty && t.operation.nonEmpty, "retired child proof missing")
            SnapshotGuardianWire.verifyReceipt(t.proof.get, binding, child.identity, t.operation.get)
            isolation.retire(t.bootId); receipts.keys.filter(_._1 == t.bootId).toVector.foreach(receipts.remove)
          }
        }
        // attach identities of running children to launches that have none recorded yet
        controlStore.pending.filter(_.identity.isEmpty).foreach { t =>
          isolation.managed.find(_.identity.bootId == t.bootId).foreach(c => controlStore.attach(t.bootId, c.identity))
        }
        val pending = controlStore.pending
        // Capacity is checked after the attach step, on the refreshed pending list.
        require(pending.size <= controlStore.maxWorkers, "launch inventory exceeds capacity")
        JsObject(pending.map { t =>
          t.bootId -> JsObject(
            "identity" -> t.identity.map(_.toJson).getOrElse(JsNull),
            "status" -> JsString(
              if isolation.hasUnidentified(t.bootId) then "UNKNOWN"
              else if t.identity.isEmpty then "NOT_STARTED"
              else find(t).fold("UNKNOWN")(c => if c.process.isAlive then "ALIVE" else "EXITED")
            )
          )
        }.toMap)
      case "CANCEL" =>
        val boot = SnapshotGuardianWire.text(args, "boot")
        // Cancelling is refused once any worker for the boot exists, identified or not.
        require(!isolation.hasUnidentified(boot) && !isolation.managed.exists(_.identity.bootId == boot), "worker created or launch identity unknown")
        controlStore.cancel(control, boot); JsObject("cancelled" -> JsBoolean(true))
      case _ => throw new IllegalArgumentException("unsupported guardian method")
  }
