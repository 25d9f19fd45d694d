/*
 * Verifies a signed OS-boundary proof and records it against a boot's guardian ticket. verify
 * parses the raw JSON, checks it through SnapshotGuardianWire.verified with the pin, then requires
 * the laboratory provider, the expected binding and operation, and four confirmation flags. record
 * runs verify first, then opens one store transaction. Inside it, it checks the boot's ticket,
 * fences any existing snapshot owner, and saves the raw proof on the ticket.
 */
package cn.obrotro.magic.workflow.scheduling

import spray.json._

/** Verifies and records an OS-boundary confirmation. */
object GuardianOsProbeProof {
  import SnapshotGuardianWire.verified

  def verify(
      raw: String,
      pin: String,
      binding: JsObject,
      operation: String,
  ): JsObject = {
    val proof = verified(raw.parseJson.asJsObject, pin)
    require(proof.fields.get("provider").contains(JsString("test-systemd-cgroup-v2")), "not a laboratory OS proof")
    require(proof.fields.get("binding").contains(binding) &&
      proof.fields.get("operation").contains(JsString(operation)), "OS boundary or operation mismatch")
    // Each flag must be present and literally true; a missing key or false fails with the key's
    // name in the message.
    Vector("startSealed", "stopCompleted", "subtreeEmpty", "beforeMatched")
      .foreach(key => require(proof.fields.get(key).contains(JsBoolean(true)), s"unconfirmed OS boundary: $key"))
    proof
  }

  def record(
      store: TableSchedulingStore,
      boot: String,
      raw: String,
      pin: String,
      binding: JsObject,
      operation: String,
  ): Unit = {
    // Verification runs before the transaction opens, so a bad proof throws without touching the
    // database.
    val proof = verify(raw, pin, binding, operation)
    val ha = store.ownership.get
    store.transaction { connection =>
      // head throws if the boot has no ticket row.
      val ticket = store.query(
        connection,
        "SELECT guardian,phase FROM guardian_os_tickets WHERE boot=?",
        List(boot),
      )(row => row.getString(1) -> row.getString(2)).head
      require(
        ticket._1 == SnapshotGuardianWire.text(binding, "guardian") && ticket._2 == "sealed",
        "laboratory launch path remains open",
      )
      // With no owner for the boot, only the ticket's proof column is updated.
      ha.owner(boot).foreach { _ =>
        require(ha.beginRevocation(boot, operation) == operation)
        val current = ha.owner(boot).get
        // Only a revoking owner is fenced and audited; an owner already in fenced, drain_wait or
        // db_drained is accepted unchanged, and any other phase fails.
        if (current.phase == "revoking") {
          store.update(
            connection,
            "UPDATE pekko_snapshot_owners SET phase='fenced',sealed_version=manifest_version," +
              "isolation_proof=?,updated_at=? WHERE owner_id=?",
            JsObject("provider" -> JsString("test-systemd-cgroup-v2"), "proof" -> proof).compactPrint,
            System.currentTimeMillis(),
            boot,
          )
          ha.audit(
            connection,
            boot,
            None,
            "fenced",
            JsObject("provider" -> JsString("test-systemd-cgroup-v2"), "proof" -> proof).compactPrint,
          )
        } else require(Set("fenced", "drain_wait", "db_drained").contains(current.phase))
      }
      // Stores the raw proof string, not the verified JSON object.
      store.update(connection, "UPDATE guardian_os_tickets SET proof=? WHERE boot=?", raw, boot)
    }
  }
}
