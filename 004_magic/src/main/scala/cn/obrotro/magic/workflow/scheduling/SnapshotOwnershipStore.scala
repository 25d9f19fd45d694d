/*
 * Records snapshot owners (boot id, deployment, pid, start identity) in JDBC tables and moves each
 * one through its phases: active, then revoking, fenced, drain_wait and db_drained, with
 * startup_failed written directly as an end state. Each public mutator runs inside one
 * store.transaction and writes an audit row next to its change. While active, an owner registers
 * database instances and sessions. After a revocation operation starts, a matching isolation
 * receipt fences the owner and seals its manifest version. Per-instance observations then decide
 * when the owner is drained, and releaseDrained puts its tasks back to ready. Per-workflow writer
 * permits and schedule-trigger records are kept in the same store.
 */
package cn.obrotro.magic.workflow.scheduling

import spray.json._
import spray.json.DefaultJsonProtocol._

import java.sql.{Connection, ResultSet}
import java.util.UUID.randomUUID
import cn.obrotro.magic.workflow.snapshot.SnapshotSplitState.sha256
import cn.obrotro.magic.workflow.scheduling.SnapshotOwnerJdbc._
final case class SnapshotOwnerIdentity(bootId: String, deploymentId: String, pid: Long, startIdentity: String) {
  // Construction throws IllegalArgumentException unless bootId is 1 to 128 letters, digits or
  // hyphens, deploymentId is 1 to 255 characters, pid is positive and startIdentity is non-empty.
  // bootId doubles as the owner_id key.
  require(bootId.matches("[A-Za-z0-9-]{1,128}") && deploymentId.nonEmpty && deploymentId.length <= 255 && pid > 0 && startIdentity.nonEmpty)
}
/**
 * sealedManifest is the manifest version copied when the owner is fenced. recordObservation only
 * counts observations while it equals manifest.
 */
final case class SnapshotOwner(identity: SnapshotOwnerIdentity, phase: String, operation: Option[String],
                               manifest: Long, sealedManifest: Option[Long], address: Option[String])
final case class SnapshotIsolationReceipt(operationId: String, identity: SnapshotOwnerIdentity, provider: String,
                                          confirmedAt: Long, details: String)
final case class SnapshotDatabaseObservation(instanceId: String, complete: Boolean, sessions: Int, transactions: Int,
                                             unattributed: Int, evidence: String, observedAt: Long,
                                             endedSessions: Vector[Long] = Vector.empty) {
  /**
   * Requires a complete observation with all three counters at zero. For example, complete with
   * sessions=0, transactions=0 and unattributed=1 is not empty.
   */
  def empty: Boolean = complete && sessions == 0 && transactions == 0 && unattributed == 0
}
final case class SnapshotRecoveryPermit(workflowId: String, owner: String, generation: Long, id: String, grantId: String,
                                        executionId: String, revision: Long, definitionHash: String, phase: String)
final case class SnapshotScheduledTrigger(scheduleId: String, scheduledAt: Long, triggerId: String,
                                          executionId: String, disposition: String, recordedAt: Long)

/** Authority for owner lifecycle, database proof, schedule records, and recovery permits. */
final class SnapshotOwnershipStore private[scheduling](store: TableSchedulingStore) {
  private def now = System.currentTimeMillis()
  /**
   * activate compares this digest of the grant's workflow JSON with the definitionHash stored in
   * the permit.
   */
  private def hash(g: TableGrant) = sha256(g.task.definition.workflowJson)

  /**
   * sealed_version is probed with getObject first, so SQL NULL becomes None instead of getLong's
   * 0.
   */
  private def decodeOwner(r: ResultSet) = SnapshotOwner(SnapshotOwnerIdentity(r.getString("owner_id"),
    r.getString("deployment_id"), r.getLong("process_id"), r.getString("start_identity")),
    r.getString("phase"), Option(r.getString("operation_id")), r.getLong("manifest_version"),
    Option(r.getObject("sealed_version")).map(_ => r.getLong("sealed_version")), Option(r.getString("cluster_address")))

  private def owner(c: Connection, id: String) = store.query(c, "SELECT * FROM pekko_snapshot_owners WHERE owner_id=?", Seq(id))(decodeOwner).headOption
  def owner(id: String): Option[SnapshotOwner] = store.read(owner(_, id))
  /**
   * Keyset paging after an exclusive owner id, with the limit clamped to 1..100. A limit of 500
   * reads 100 rows, and 0 reads 1.
   */
  def owners(after: String, limit: Int): Vector[SnapshotOwner] = store.read(c =>
    store.query(c, "SELECT * FROM pekko_snapshot_owners WHERE owner_id>? ORDER BY owner_id LIMIT ?",
      Seq(after, math.min(math.max(limit, 1), 100)))(decodeOwner))
  /**
   * Unknown owners count as not active.
   */
  private def active(c: Connection, id: String) = owner(c, id).exists(_.phase == "active")

  private[scheduling] def audit(c: Connection, id: String, workflow: Option[String], kind: String, details: String): Unit =
    // Each audit row gets a random id, a nullable workflow, wall-clock time and a store.next
    // sequence value for ordering.
    store.update(c, "INSERT INTO pekko_snapshot_ownership_audit VALUES (?,?,?,?,?,?,?)",
      randomUUID.toString, id, workflow.orNull, kind, details, now, store.next(c))

  def registerOwner(identity: SnapshotOwnerIdentity): Unit = store.transaction(registerOwner(_, identity))
  /**
   * Re-registering the identical identity while active is a no-op. A different identity under the
   * same boot id, or any non-active phase, fails the require, so a revoked boot id cannot be
   * revived.
   */
  private def registerOwner(c: Connection, identity: SnapshotOwnerIdentity): Unit = owner(c, identity.bootId) match {
    case Some(existing) => require(existing.identity == identity && existing.phase == "active",
      "owner boot identity cannot be reused or revived")
    case None =>
      // New owners start active with manifest_version 0 and no sealed version.
      store.update(c, "INSERT INTO pekko_snapshot_owners (owner_id,deployment_id,process_id,start_identity,phase,manifest_version,updated_at)" +
        " VALUES (?,?,?,?,'active',0,?)", identity.bootId, identity.deploymentId, identity.pid, identity.startIdentity,
        now)
      audit(c, identity.bootId, None, "owner_registered", "{}")
  }

  /** Bootstrap is an explicitly attested member even before any workflow is leased to it. */
  def registerBootstrapOwner(identity: SnapshotOwnerIdentity): Unit = store.transaction { c =>
    registerOwner(c, identity)
    // The tuple is passed on as server uuid, server start time and connection id.
    val (uuid, started, id) = databaseIdentity(c)
    // The instance key comes from the connection's JDBC URL. The bootstrap connection becomes a
    // control session in the same transaction as the owner row.
    registerSession(c, identity.bootId, endpoint(c.getMetaData.getURL), uuid, started, id, "control", databaseUser(c))
  }

  /** A failed launch is recorded as terminal: no later clock may create abandoned database work. */
  def recordFailedStart(receipt: SnapshotIsolationReceipt): Boolean = store.transaction { c =>
    // Only receipts from managed-child-jvm are accepted; any other provider throws.
    require(receipt.provider == "managed-child-jvm")
    owner(c, receipt.identity.bootId) match {
      // Any existing row, in any phase, blocks the insert and yields false, so a process that
      // already registered is never rewritten as startup_failed.
      case Some(_) => false
      case None =>
        val id = receipt.identity
        // sealed_version 0 equals manifest_version 0, and the receipt's operation id and proof are
        // stored with the terminal phase.
        store.update(c, "INSERT INTO pekko_snapshot_owners (owner_id,deployment_id,process_id,start_identity,phase," +
          "manifest_version,sealed_version,operation_id,isolation_proof,updated_at) VALUES (?,?,?,?,'startup_failed',0,0,?,?,?)",
          id.bootId, id.deploymentId, id.pid, id.startIdentity, receipt.operationId, receipt.details, now)
        // parseJson throws if receipt.details is not valid JSON.
        audit(c, id.bootId, None, "startup_failed", JsObject("pid" -> JsNumber(id.pid),
          "startIdentity" -> JsString(id.startIdentity), "proof" -> receipt.details.parseJson).compactPrint)
        true
    }
  }

  def setAddress(id: String, address: String): Unit = store.transaction { c =>
    // Only an active owner may set an address.
    require(active(c, id), "owner is not active")
    require(address.length <= 255)
    val old = owner(c, id).get.address
    // The address may be set once; repeating the same value is accepted, and a different one
    // fails.
    require(old.forall(_ == address), "owner address changed")
    store.update(c, "UPDATE pekko_snapshot_owners SET cluster_address=? WHERE owner_id=?", address, id)
  }

  /**
   * Returns the recorded (server uuid, server start) pair for this owner and instance key, if any.
   */
  private def instance(c: Connection, id: String, key: String) = store.query(c,
    "SELECT server_uuid,server_started FROM pekko_snapshot_owner_instances WHERE owner_id=? AND instance_id=?",
    Seq(id, key))(r => (r.getString(1), r.getLong(2))).headOption

  private def registerInstance(c: Connection, id: String, key: String, uuid: String, started: Long): Unit = {
    // Revoked, fenced or unknown owners cannot register new database resources.
    if (!active(c, id)) throw new IllegalStateException("owner is revoked; no new database resources may be opened")
    require(key.nonEmpty && key.length <= 128 && uuid.nonEmpty)
    // Checks every owner's rows for this instance key. A different server uuid or a start time
    // more than 3000 ms apart blocks all owners. With a recorded start of 10000, 12500 passes and
    // 13500 fails.
    val incompatible = store.query(c, "SELECT owner_id FROM pekko_snapshot_owner_instances WHERE instance_id=? AND" +
      " (server_uuid<>? OR ABS(server_started-?)>3000) LIMIT 1", Seq(key, uuid, started))(_.getString(1))
    require(incompatible.isEmpty, "fixed database deployment changed; automatic takeover is paused")
    instance(c, id, key) match {
      // Repeat registrations by the same owner must match the stored uuid and start within 3000
      // ms.
      case Some((u, t)) => require(u == uuid && math.abs(t - started) <= 3000, "database instance restarted or changed")
      case None =>
        store.update(c, "INSERT INTO pekko_snapshot_owner_instances" +
          " (owner_id,instance_id,server_uuid,server_started,database_users,empty_rounds,complete) VALUES (?,?,?,?,'[]',0,false)",
          id, key, uuid, started)
        // Each newly registered instance raises manifest_version by one. confirmIsolation later
        // copies this value into sealed_version.
        store.update(c, "UPDATE pekko_snapshot_owners SET manifest_version=manifest_version+1 WHERE owner_id=?", id)
        audit(c, id, None, "instance_registered", JsObject("instance" -> JsString(key)).compactPrint)
    }
  }
  def registerInstance(id: String, key: String, uuid: String, started: Long): Unit =
    store.transaction(registerInstance(_, id, key, uuid, started))

  def registerSession(id: String, key: String, uuid: String, started: Long,
                      connectionId: Long, role: String, databaseUser: String = ""): Unit = store.transaction { c =>
    registerSession(c, id, key, uuid, started, connectionId, role, databaseUser)
  }
  private def registerSession(c: Connection, id: String, key: String, uuid: String, started: Long,
                              connectionId: Long, role: String, databaseUser: String): Unit = {
    registerInstance(c, id, key, uuid, started)
    // An empty databaseUser skips the inventory update.
    if (databaseUser.nonEmpty) {
      require(databaseUser.length <= 128)
      // The instance's users live as a JSON array and are read back before merging.
      val users = store.query(c, "SELECT database_users FROM pekko_snapshot_owner_instances" +
        " WHERE owner_id=? AND instance_id=?", Seq(id, key))(_.getString(1)).head.parseJson
        .asInstanceOf[JsArray].elements.map(_.convertTo[String])
      // The merged list is deduplicated and sorted. Adding "app" to ["app","svc"] leaves it
      // unchanged, so no UPDATE is issued.
      val updated = (users :+ databaseUser).distinct.sorted
      require(updated.size <= 64, "fixed managed database account inventory exceeded")
      if (updated != users) store.update(c, "UPDATE pekko_snapshot_owner_instances SET database_users=?" +
        " WHERE owner_id=? AND instance_id=?", JsArray(updated.map(JsString(_))).compactPrint, id, key)
    }
    // A session is keyed by owner, instance and connection id. Re-registering with the same role
    // is a no-op, and a different role fails.
    val existing = store.query(c, "SELECT role_name FROM pekko_snapshot_owner_sessions" +
      " WHERE owner_id=? AND instance_id=? AND connection_id=?", Seq(id, key, connectionId))(_.getString(1))
    if (existing.isEmpty) {
      // Caps new sessions at 4096 per owner across all of its instances.
      require(store.query(c, "SELECT COUNT(*) FROM pekko_snapshot_owner_sessions WHERE owner_id=?", Seq(id))(_.getLong(1)).head < 4096,
        "unconfirmed connection registry capacity exhausted")
      store.update(c, "INSERT INTO pekko_snapshot_owner_sessions VALUES (?,?,?,?,?)", id, key, connectionId, role, now)
      audit(c, id, None, "session_registered", JsObject("instance" -> JsString(key),
        "connection" -> JsNumber(connectionId), "role" -> JsString(role)).compactPrint)
    } else require(existing.head == role, "connection role changed")
  }
  private[scheduling] def registerControlSession(c: Connection, id: String): Unit = {
    val (uuid, started, connectionId) = databaseIdentity(c)
    // Runs on the caller's own connection, registering that connection as a control session of the
    // owner.
    store.transactionOn(c)(x => registerSession(x, id, endpoint(c.getMetaData.getURL),
      uuid, started, connectionId, "control", databaseUser(c)))
  }

  def instances(id: String) = store.read(c => store.query(c,
    "SELECT instance_id,server_uuid,server_started FROM pekko_snapshot_owner_instances WHERE owner_id=? ORDER BY instance_id",
    Seq(id))(r => (r.getString(1), r.getString(2), r.getLong(3))))
  /**
   * Throws if the owner has no row for this instance, because head is called on an empty result.
   */
  def databaseUsers(id: String, key: String) = store.read(c => store.query(c,
    "SELECT database_users FROM pekko_snapshot_owner_instances WHERE owner_id=? AND instance_id=?",
    Seq(id, key))(_.getString(1)).head.parseJson.asInstanceOf[JsArray].elements.map(_.convertTo[String]).toSet)
  def knownSessions(id: String, key: String) = store.read(c => store.query(c,
    "SELECT connection_id FROM pekko_snapshot_owner_sessions WHERE owner_id=? AND instance_id=? ORDER BY connection_id",
    Seq(id, key))(_.getLong(1)))

  /** Forgets registered connections that have ended, at most 1024 per call. */
  def forgetEndedSessions(id: String, key: String, ended: Vector[Long]): Unit = store.transaction { c =>
    // Ids past the first 1024 are ignored; callers pass the rest in later calls.
    ended.take(1024).foreach(n => store.update(c, "DELETE FROM pekko_snapshot_owner_sessions" +
      " WHERE owner_id=? AND instance_id=? AND connection_id=?", id, key, n))
  }

  /** Durable fence entry. Re-executing this method is an idempotent read of the same operation. */
  def beginRevocation(id: String, operation: String): String = store.transaction { c =>
    // Unknown owners throw IllegalArgumentException.
    val current = owner(c, id).getOrElse(throw new IllegalArgumentException("unknown owner"))
    current.operation match {
      // Once an operation is recorded, it is returned whatever operation or phase the caller now
      // supplies.
      case Some(existing) => existing
      case None =>
        // A first call needs an active owner and an operation id of 1 to 64 characters.
        require(current.phase == "active" && operation.nonEmpty && operation.length <= 64)
        store.update(c, "UPDATE pekko_snapshot_owners SET phase='revoking',operation_id=?,updated_at=? WHERE owner_id=?",
          operation, now, id)
        audit(c, id, None, "revoking", JsObject("operation" -> JsString(operation)).compactPrint)
        operation
    }
  }

  /** Accepts only a receipt for the exact owner and operation; retries are harmless. */
  def confirmIsolation(receipt: SnapshotIsolationReceipt): Boolean = store.transaction { c =>
    owner(c, receipt.identity.bootId) match {
      // The receipt must match the stored identity and operation exactly, come from
      // managed-child-jvm and arrive in a revocation phase. Anything else returns false.
      case Some(o) if o.identity == receipt.identity && o.operation.contains(receipt.operationId) &&
        Set("revoking", "fenced", "drain_wait", "db_drained").contains(o.phase) &&
        receipt.provider == "managed-child-jvm" =>
        // Only the revoking phase transitions. Later phases return true with no writes, so retries
        // are harmless.
        if (o.phase == "revoking") {
          val proof = JsObject("operation" -> JsString(receipt.operationId), "owner" -> JsString(o.identity.bootId),
            "pid" -> JsNumber(o.identity.pid), "startIdentity" -> JsString(o.identity.startIdentity),
            "deployment" -> JsString(o.identity.deploymentId), "provider" -> JsString(receipt.provider),
            "confirmedAt" -> JsNumber(receipt.confirmedAt), "details" -> receipt.details.parseJson)
          // Sealing at the current manifest_version fixes the set of instances that must be
          // drained.
          store.update(c, "UPDATE pekko_snapshot_owners SET phase='fenced',sealed_version=manifest_version," +
            "isolation_proof=?,updated_at=? WHERE owner_id=?", proof.compactPrint, now, o.identity.bootId)
          audit(c, o.identity.bootId, None, "fenced", proof.compactPrint)
        }
        true
      case _ => false
    }
  }

  /** Returns true when every sealed instance passed two independently spaced empty observations. */
  def recordObservation(id: String, o: SnapshotDatabaseObservation, minIntervalMillis: Long): Boolean = store.transaction { c =>
    // A non-positive interval throws.
    require(minIntervalMillis > 0)
    owner(c, id) match {
      // Observations count only while fenced or drain_wait and while the sealed version still
      // equals the manifest.
      case Some(current) if (current.phase == "fenced" || current.phase == "drain_wait") &&
        current.sealedManifest.contains(current.manifest) =>
        val previous = store.query(c, "SELECT empty_since,empty_rounds FROM pekko_snapshot_owner_instances" +
          " WHERE owner_id=? AND instance_id=?", Seq(id, o.instanceId))(r =>
          (Option(r.getObject(1)).map(_ => r.getLong(1)), r.getInt(2))).headOption
        previous match {
          // An instance not registered to this owner returns false with no writes.
          case None => false
          case Some((since, rounds)) =>
            // With a 5000 ms interval: the first empty observation at 1000 gives 1 round. Empty at
            // 3000 stays at 1, because 2000 is under 5000. Empty at 7000 gives 2, the cap. Any
            // non-empty observation resets to 0.
            val nextRounds = if (!o.empty) 0
            else if (since.isEmpty) 1
            else if (o.observedAt - since.get >= minIntervalMillis) math.min(2, rounds + 1) else rounds
            store.update(c, "UPDATE pekko_snapshot_owner_instances SET complete=?,empty_since=?," +
              "empty_rounds=?,observation=? WHERE owner_id=? AND instance_id=?",
              o.complete, if (o.empty) since.getOrElse(o.observedAt) else null, nextRounds, o.evidence, id, o.instanceId)
            // Drained needs at least one instance and every instance complete with two empty
            // rounds.
            val total = store.query(c, "SELECT COUNT(*) FROM pekko_snapshot_owner_instances WHERE owner_id=?", Seq(id))(_.getLong(1)).head
            val pending = store.query(c, "SELECT COUNT(*) FROM pekko_snapshot_owner_instances WHERE owner_id=?" +
              " AND (complete=false OR empty_rounds<2)", Seq(id))(_.getLong(1)).head
            val drained = total > 0 && pending == 0
            // Each observation rewrites the phase, so the owner moves from fenced to drain_wait
            // until drained.
            store.update(c, "UPDATE pekko_snapshot_owners SET phase=?,updated_at=? WHERE owner_id=?",
              if (drained) "db_drained" else "drain_wait", now, id)
            audit(c, id, None, if (drained) "db_drained" else "database_observed",
              JsObject("instance" -> JsString(o.instanceId), "complete" -> JsBoolean(o.complete),
                "sessions" -> JsNumber(o.sessions), "transactions" -> JsNumber(o.transactions),
                "unattributed" -> JsNumber(o.unattributed), "emptyRounds" -> JsNumber(nextRounds),
                "evidence" -> o.evidence.parseJson).compactPrint)
            drained
        }
      // An owner already in db_drained reports true; every other phase reports false.
      case Some(current) => current.phase == "db_drained"
      case None => false
    }
  }

  /** Releases retained quota only after the owner has reached db_drained. */
  def releaseDrained(id: String, limit: Int): Int = store.transaction { c =>
    // Nothing is released until the owner reaches db_drained.
    if (!owner(c, id).exists(_.phase == "db_drained")) 0 else {
      val tasks = store.query(c, "SELECT workflow_id,grant_id FROM pekko_table_tasks WHERE" +
        " owner_id=? AND phase IN ('held','recovering','running','drained','unknown') ORDER BY workflow_id LIMIT ?",
        Seq(id, math.min(math.max(1, limit), store.limits.candidatePage))) { r => (r.getString(1), r.getString(2)) }
      tasks.foreach { case (workflow, grant) =>
        // The owner and grant guard the update. Released tasks lose their owner and grant and get
        // a fresh queue_order value. The returned count is the number of rows selected.
        store.update(c, "UPDATE pekko_table_tasks SET phase='ready',grant_id=NULL,owner_id=NULL,queue_order=?" +
          " WHERE workflow_id=? AND owner_id=? AND grant_id=?", store.next(c), workflow, id, grant)
        audit(c, id, Some(workflow), "old_quota_released", JsObject("grant" -> JsString(grant)).compactPrint)
      }
      tasks.size
    }
  }
  def hasOutstandingQuota(id: String) = store.read(c => store.query(c,
    "SELECT workflow_id FROM pekko_table_tasks WHERE owner_id=? AND phase IN ('held','recovering','running','drained','unknown') LIMIT 1",
    Seq(id))(_.getString(1)).nonEmpty)

  private def decodeTrigger(r: ResultSet) = SnapshotScheduledTrigger(r.getString("schedule_id"),
    r.getLong("scheduled_at"), r.getString("trigger_id"), r.getString("execution_id"),
    r.getString("disposition"), r.getLong("recorded_at"))
  /**
   * Only accepted triggers are returned; skipped occurrences point at another execution.
   */
  def scheduledTrigger(execution: String) = store.read(c => store.query(c,
    "SELECT * FROM pekko_snapshot_schedule_triggers WHERE execution_id=? AND disposition='accepted' LIMIT 1",
    Seq(execution))(decodeTrigger).headOption)
  /**
   * Returns the 50 most recent skipped occurrences, newest first.
   */
  def skippedTriggers(workflow: String) = store.read(c => store.query(c,
    "SELECT * FROM pekko_snapshot_schedule_triggers WHERE workflow_id=? AND disposition='skipped'" +
      " ORDER BY recorded_at DESC LIMIT 50", Seq(workflow))(decodeTrigger))

  /** Persists an occurrence atomically with the controlled execution or explicit catch-up disposition. */
  def submitScheduled(workflow: String, schedule: String, at: Long, trigger: String,
                      seedWatermark: Option[Long], execution: String): (String, String) = store.transaction { c =>
    require(schedule.nonEmpty && schedule.length <= 255 && trigger.nonEmpty && trigger.length <= 255 && at > 0)
    // Fails if the workflow has no task row.
    val task = store.get(c, workflow).getOrElse(throw new IllegalArgumentException("managed workflow is not registered"))
    val existing = store.query(c, "SELECT * FROM pekko_snapshot_schedule_triggers WHERE workflow_id=? AND trigger_id=?",
      Seq(workflow, trigger))(decodeTrigger).headOption
    val recorded = store.query(c, "SELECT scheduled_at FROM pekko_snapshot_schedule_triggers WHERE workflow_id=? AND schedule_id=?" +
      " ORDER BY scheduled_at DESC LIMIT 1", Seq(workflow, schedule))(_.getLong(1)).headOption
    // The watermark is the larger of the latest recorded time for this schedule and the seed.
    // Recorded 1000 with seed 1500 gives 1500, so at=1500 is a duplicate and at=1600 proceeds.
    val watermark = (recorded.toVector ++ seedWatermark.toVector).reduceOption(math.max)
    // A repeated trigger id, or a time at or below the watermark, returns ("duplicate",
    // schedule-at) and writes nothing.
    if (existing.nonEmpty || watermark.exists(_ >= at)) ("duplicate", schedule + "-" + at) else {
      // Only registered or completed tasks accept a run. Otherwise the occurrence is recorded as
      // skipped against the task's current execution id.
      val available = Set("registered", "completed").contains(task.state)
      val id = if (available) execution else task.executionId.getOrElse(throw new IllegalStateException("unfinished task has no execution"))
      val disposition = if (available) "accepted" else "skipped"
      store.update(c, "INSERT INTO pekko_snapshot_schedule_triggers VALUES (?,?,?,?,?,?,?)",
        workflow, schedule, at, trigger, id, disposition, now)
      // Only accepted occurrences are enqueued, in the same transaction as the trigger row.
      if (available) store.enqueueOn(c, task.definition, id, trigger, 0)
      // Schedule audits use "scheduler" as the owner id.
      audit(c, "scheduler", Some(workflow), "schedule_" + disposition,
        JsObject("schedule" -> JsString(schedule), "scheduledAt" -> JsNumber(at),
          "trigger" -> JsString(trigger), "execution" -> JsString(id)).compactPrint)
      (disposition, id)
    }
  }

  private def permit(c: Connection, id: String): Option[SnapshotRecoveryPermit] = store.query(c,
    "SELECT * FROM pekko_snapshot_writer_permissions WHERE workflow_id=?", Seq(id))(r => SnapshotRecoveryPermit(
    r.getString("workflow_id"), r.getString("owner_id"), r.getLong("generation"), r.getString("permit_id"),
    r.getString("grant_id"), r.getString("execution_id"), r.getLong("revision"),
    r.getString("definition_hash"), r.getString("phase"))).headOption
  def permit(id: String): Option[SnapshotRecoveryPermit] = store.read(permit(_, id))

  def acquire(g: TableGrant, id: String): Option[SnapshotRecoveryPermit] = store.transaction { c =>
    val task = store.get(c, g.task.workflowId)
    val previous = permit(c, g.task.workflowId)
    // Returns None when the caller is not active, or the task's grant, definition, execution,
    // owner or state does not match. It also returns None when another owner's permit exists and
    // that owner is not yet db_drained.
    if (!active(c, id) || !task.exists(t => t.grantId.contains(g.id) && t.definition == g.task.definition &&
      t.executionId == g.task.executionId && t.owner.forall(_ == id) && Set("held", "recovering", "running").contains(t.state)) ||
      previous.exists(p => p.owner != id && !owner(c, p.owner).exists(_.phase == "db_drained"))) None
    else if (previous.exists(p => p.owner == id && p.grantId == g.id && Set("recovering", "active").contains(p.phase))) previous
    else if (task.get.state != "held" ||
      store.active(c).count(_.owner.contains(id)) >= store.limits.maxTablesPerNode) None else {
      // The first permit gets generation 1, and the same owner keeps its generation. A new owner
      // increments it with addExact, so permit generation 3 from a drained owner becomes 4, and
      // overflow throws.
      val generation = previous.fold(1L)(p => if (p.owner == id) p.generation else math.addExact(p.generation, 1L))
      val p = SnapshotRecoveryPermit(g.task.workflowId, id, generation, randomUUID.toString, g.id,
        g.task.executionId.get, g.task.definition.revision, hash(g), "recovering")
      // The delete and insert replace the single row per workflow. The last column holds the
      // previous owner only when it differs from the caller.
      store.update(c, "DELETE FROM pekko_snapshot_writer_permissions WHERE workflow_id=?", p.workflowId)
      store.update(c, "INSERT INTO pekko_snapshot_writer_permissions VALUES (?,?,?,?,?,?,?,?,?,?)",
        p.workflowId, p.owner, p.generation, p.id, p.grantId, p.executionId, p.revision,
        p.definitionHash, p.phase, previous.map(_.owner).filter(_ != id).orNull)
      // The task moves to recovering under the caller, matched on its grant.
      store.update(c, "UPDATE pekko_table_tasks SET phase='recovering',owner_id=? WHERE workflow_id=? AND grant_id=?",
        id, p.workflowId, g.id)
      audit(c, id, Some(p.workflowId), "recovery_permitted", JsObject("permit" -> JsString(p.id),
        "grant" -> JsString(p.grantId), "generation" -> JsNumber(p.generation), "execution" -> JsString(p.executionId)).compactPrint)
      Some(p)
    }
  }

  /** Promotes the matching recovering writer permit and its task to active/running. */
  def activate(g: TableGrant, id: String): Boolean = store.transaction { c =>
    val p = permit(c, g.task.workflowId)
    // The permit must belong to this owner and grant, with the same execution, revision and
    // definition hash, in phase recovering or active.
    if (!active(c, id) || !p.exists(v => v.owner == id && v.grantId == g.id &&
      v.executionId == g.task.executionId.get && v.revision == g.task.definition.revision &&
      v.definitionHash == hash(g) && Set("recovering", "active").contains(v.phase))) false
    else store.get(c, g.task.workflowId) match {
      case Some(t) if t.grantId.contains(g.id) && t.owner.contains(id) && Set("recovering", "running").contains(t.state) =>
        // An already running task returns true without writes, so repeated activation is harmless.
        if (t.state != "running") {
          store.update(c, "UPDATE pekko_table_tasks SET phase='running' WHERE workflow_id=? AND grant_id=?", t.workflowId, g.id)
          store.update(c, "UPDATE pekko_snapshot_writer_permissions SET phase='active' WHERE workflow_id=? AND permit_id=?",
            t.workflowId, p.get.id)
          audit(c, id, Some(t.workflowId), "writer_active", JsObject("grant" -> JsString(g.id),
            "permit" -> JsString(p.get.id)).compactPrint)
        }
        true
      case _ => false
    }
  }

  private[scheduling] def canRelease(c: Connection, t: ScheduledTable, caller: Option[String]) = caller.exists { id =>
    // The caller must be active. An unowned task is releasable only while held. An owned task
    // needs the caller as owner and a permit of the caller whose grant matches the task.
    active(c, id) && (if (t.owner.isEmpty) t.state == "held"
      else t.owner.contains(id) && permit(c, t.workflowId).exists(p => p.owner == id && t.grantId.contains(p.grantId)))
  }
  private[scheduling] def released(c: Connection, t: ScheduledTable, disposition: String, confirmed: Boolean): Unit = {
    // Only a confirmed release parks the permit. Unconfirmed releases are audited as
    // quota_unknown, and unowned tasks are audited under "unbound".
    if (confirmed) store.update(c, "UPDATE pekko_snapshot_writer_permissions SET phase='parked'" +
      " WHERE workflow_id=? AND grant_id=?", t.workflowId, t.grantId.orNull)
    audit(c, t.owner.getOrElse("unbound"), Some(t.workflowId), if (confirmed) "quota_released" else "quota_unknown",
      JsObject("grant" -> JsString(t.grantId.get), "disposition" -> JsString(disposition)).compactPrint)
  }
}
