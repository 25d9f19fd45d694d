/*
 * Persists CDC task state in three tables: a single owner row keyed 'default', a task ledger, and
 * a grant table recording leases on tasks. An owner attempt must be activated by beginOwner before
 * claim hands out grants; each grant is tied to one task row through grant_id and grant_owner and
 * is closed by finish, defer or finishUnknown, each checked through requireGrant. Every mutating
 * transaction locks the owner row first, so they run one after another. Grants left ACTIVE or
 * UNKNOWN block a new owner and stop endOwner from reporting a clean stop. Owner reads call head
 * on the 'default' row, so initialize must run first to create the tables and that row.
 */
package cn.obrotro.magic.workflow.cdc

import cn.obrotro.magic.workflow.bootstrap.{BootstrapJdbc, BootstrapProgress}

import java.sql.{Connection, SQLException}
import java.util.{Locale, UUID}

/** Durable owner, task ledger and grant store. Rows are locked with FOR UPDATE inside transactions, and
 *  SQLSTATE 23* constraint violations on submit are reported as conflicts. */
final class CdcTaskStore(open: () => Connection, val limits: CdcPlatformLimits) {
  private val jdbc = new BootstrapJdbc(open, 2)

  /**
   * Safe to repeat: tables use IF NOT EXISTS, indexes are looked up by name ignoring case, and the
   * owner row is inserted only when missing; a failed insert is accepted if another initializer
   * has inserted the row meanwhile.
   */
  def initialize(): Unit = jdbc.connection { c =>
    // Creates the index unless present; a failed creation is tolerated when the index exists afterwards.
    def index(table: String, name: String, columns: String): Unit = {
      val rs = c.getMetaData.getIndexInfo(c.getCatalog, null, table, false, false)
      var found = false
      try while (rs.next()) { if (Option(rs.getString("INDEX_NAME")).exists(_.equalsIgnoreCase(name))) found = true }
      finally rs.close()
      if (!found) try jdbc.update(c, s"CREATE INDEX $name ON $table($columns)")
      catch {
        case e: SQLException =>
          val check = c.getMetaData.getIndexInfo(c.getCatalog, null, table, false, false)
          var exists = false
          try while (check.next()) { if (Option(check.getString("INDEX_NAME")).exists(_.equalsIgnoreCase(name))) exists = true }
          finally check.close()
          if (!exists) throw e
      }
    }
    // On MySQL the tables get InnoDB and the binary utf8mb4 collation, so id comparisons are
    // case-sensitive; other databases receive the DDL unchanged.
    val mysql = c.getMetaData.getDatabaseProductName.toLowerCase(Locale.ROOT).contains("mysql")
    val suffix = if (mysql) " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin" else ""
    Vector(
      "CREATE TABLE IF NOT EXISTS pekko_cdc_owner_v1(platform_id VARCHAR(32) PRIMARY KEY,owner_attempt VARCHAR(128),status VARCHAR(32) NOT NULL,updated_at BIGINT NOT NULL)",
      "CREATE TABLE IF NOT EXISTS pekko_cdc_tasks_v1(task_id CHAR(64) PRIMARY KEY,capture_id VARCHAR(64) NOT NULL,request_id VARCHAR(128) NOT NULL,table_name VARCHAR(128) NOT NULL,generation VARCHAR(128) NOT NULL,target_table VARCHAR(128) NOT NULL,definition_hash CHAR(64) NOT NULL,desired_state VARCHAR(32) NOT NULL,control_revision BIGINT NOT NULL,phase VARCHAR(32) NOT NULL,journal_revision BIGINT NOT NULL,execution_id VARCHAR(128),capture_readiness VARCHAR(32) NOT NULL,initialization_evidence LONGTEXT,runtime_health VARCHAR(32) NOT NULL,release_status VARCHAR(32) NOT NULL,failure_code VARCHAR(64),observed_at BIGINT NOT NULL,last_verified_at BIGINT,due_at BIGINT NOT NULL,grant_id VARCHAR(64),grant_owner VARCHAR(128),continuation_json LONGTEXT,continuation_owner VARCHAR(128),UNIQUE(capture_id,request_id),UNIQUE(capture_id,table_name,generation))",
      "CREATE TABLE IF NOT EXISTS pekko_cdc_grants_v1(grant_id VARCHAR(64) PRIMARY KEY,task_id CHAR(64) NOT NULL,owner_attempt VARCHAR(128) NOT NULL,pool VARCHAR(16) NOT NULL,status VARCHAR(32) NOT NULL,created_at BIGINT NOT NULL,finished_at BIGINT)")
      .foreach(sql => jdbc.update(c, sql + suffix))
    // The due index fits claim's filter on phase and its ORDER BY due_at,task_id; the budget index
    // fits the per-pool grant counts by status.
    index("pekko_cdc_tasks_v1", "cdc_task_due_v1", "phase,due_at,task_id")
    index("pekko_cdc_grants_v1", "cdc_grant_budget_v1", "pool,status")
    if (jdbc.query(c, "SELECT platform_id FROM pekko_cdc_owner_v1 WHERE platform_id='default'").isEmpty)
      try jdbc.update(c, "INSERT INTO pekko_cdc_owner_v1 VALUES('default',NULL,'STOPPED',0)")
      catch { case _: SQLException => require(jdbc.query(c, "SELECT platform_id FROM pekko_cdc_owner_v1 WHERE platform_id='default'").nonEmpty, "CDC owner initialization failed") }
  }

  /**
   * Task ids must be exactly 64 lowercase hex characters; null, uppercase or shorter ids fail with
   * INVALID_TASK_ID.
   */
  private def validateId(id: String): Unit =
    if (id == null || !id.matches("[a-f0-9]{64}")) throw new CdcPlatformException("INVALID_TASK_ID")

  /**
   * Nullable columns become Options. The final view flag is false for PAUSED or CANCELED tasks or
   * an UNKNOWN release status; for example, QUEUED with RELEASED gives true.
   */
  private def record(r: Map[String, String]): CdcTaskRecord = {
    val request = CdcTaskRequest(
      r("request_id"), r("capture_id"), r("table_name"), r("generation"), r("target_table"))
    val phase = r("phase")
    val grantId = Option(r("grant_id"))
    val view = CdcTaskView(
      r("task_id"),
      request.requestId,
      request.captureId,
      request.table,
      request.generation,
      request.targetTable,
      r("definition_hash"),
      r("desired_state"),
      r("control_revision").toLong,
      phase,
      r("journal_revision").toLong,
      Option(r("execution_id")),
      r("capture_readiness"),
      Option(r("initialization_evidence")),
      r("runtime_health"),
      r("release_status"),
      Option(r("failure_code")),
      r("observed_at").toLong,
      Option(r("last_verified_at")).map(_.toLong),
      !Set("PAUSED", "CANCELED").contains(phase) && r("release_status") != "UNKNOWN")
    CdcTaskRecord(view, request, grantId, Option(r("grant_owner")), r("due_at").toLong,
      Option(r("continuation_json")).map(CdcProgressJson.decode))
  }

  /**
   * With lock=true the FOR UPDATE keeps the task row held by the caller until its transaction
   * ends.
   */
  private def row(c: Connection, id: String, lock: Boolean = false): Option[CdcTaskRecord] =
    jdbc.query(c, "SELECT * FROM pekko_cdc_tasks_v1 WHERE task_id=?" + (if (lock) " FOR UPDATE" else ""), id).headOption.map(record)
  /**
   * Always locks; mutating methods call this first so they queue on one row, and head fails if
   * initialize never created the row.
   */
  private def owner(c: Connection): Map[String, String] =
    jdbc.query(c, "SELECT * FROM pekko_cdc_owner_v1 WHERE platform_id='default' FOR UPDATE").head

  /**
   * Ownership is taken only from STOPPED with no ACTIVE or UNKNOWN grants. Otherwise the result is
   * true only when this same attempt already holds ACTIVE, so a repeated call by the holder still
   * succeeds.
   */
  def beginOwner(attempt: String, now: Long): Boolean = jdbc.transaction { c =>
    require(attempt.matches("[A-Za-z0-9_-]{1,128}"))
    val old = owner(c)
    val active = jdbc.query(c, "SELECT COUNT(*) AS n FROM pekko_cdc_grants_v1 WHERE status IN ('ACTIVE','UNKNOWN')").head("n").toLong
    if (old("status") == "STOPPED" && active == 0L) {
      jdbc.update(c, "UPDATE pekko_cdc_owner_v1 SET owner_attempt=?,status='ACTIVE',updated_at=? WHERE platform_id='default'", attempt, now); true
    } else old("owner_attempt") == attempt && old("status") == "ACTIVE"
  }
  def ownerStatus: String = jdbc.connection { c => jdbc.query(c, "SELECT status FROM pekko_cdc_owner_v1 WHERE platform_id='default'").head("status") }
  /**
   * A different attempt gets false and nothing changes. Example: confirmed=true but one UNKNOWN
   * grant remains, so status becomes UNKNOWN and false is returned; beginOwner then refuses every
   * attempt, because status is not STOPPED.
   */
  def endOwner(attempt: String, confirmed: Boolean, now: Long): Boolean = jdbc.transaction { c =>
    val old = owner(c); if (old("owner_attempt") != attempt) false else {
      val active = jdbc.query(c, "SELECT COUNT(*) AS n FROM pekko_cdc_grants_v1 WHERE status IN ('ACTIVE','UNKNOWN')").head("n").toLong
      val clean = confirmed && active == 0L
      jdbc.update(c, "UPDATE pekko_cdc_owner_v1 SET status=?,updated_at=? WHERE platform_id='default'", if (clean) "STOPPED" else "UNKNOWN", now); clean
    }
  }

  /**
   * Resubmitting the same task id with an equal fingerprint returns the stored view with false; a
   * different fingerprint, or another id for the same capture, table and generation, is a
   * CONFLICT. New rows start RUNNING, control revision 1, QUEUED and due now.
   */
  def submit(request: CdcTaskRequest, now: Long): CdcTaskAcceptance = {
    request.validate()
    try jdbc.transaction { c =>
      // Locked only to serialize with the other mutating transactions; the value is unused.
      owner(c)
      row(c, request.taskId, lock = true) match {
        case Some(existing) =>
          if (existing.view.definitionFingerprint != request.fingerprint) throw new CdcPlatformException("CONFLICT")
          CdcTaskAcceptance(existing.view, false)
        case None =>
          if (jdbc.query(c, "SELECT task_id FROM pekko_cdc_tasks_v1 WHERE capture_id=? AND table_name=? AND generation=?",
            request.captureId, request.table, request.generation).nonEmpty) throw new CdcPlatformException("CONFLICT")
          jdbc.update(c, "INSERT INTO pekko_cdc_tasks_v1(task_id,capture_id,request_id,table_name,generation,target_table,definition_hash,desired_state,control_revision,phase,journal_revision,capture_readiness,runtime_health,release_status,observed_at,due_at) VALUES(?,?,?,?,?,?,?,'RUNNING',1,'QUEUED',0,'UNKNOWN','WAITING','RELEASED',?,?)",
            request.taskId, request.captureId, request.requestId, request.table, request.generation, request.targetTable, request.fingerprint, now, now)
          // Re-read so the view carries the defaults the INSERT set.
          CdcTaskAcceptance(row(c, request.taskId).get.view, true)
      }
    } catch {
      // A concurrent submit that passed the checks above hits the unique keys, which report
      // SQLSTATE class 23.
      case e: SQLException if Option(e.getSQLState).exists(_.startsWith("23")) =>
        throw new CdcPlatformException("CONFLICT")
    }
  }

  def get(id: String): Option[CdcTaskView] = { validateId(id); jdbc.connection(row(_, id).map(_.view)) }
  private[cdc] def getRecord(id: String): Option[CdcTaskRecord] = { validateId(id); jdbc.connection(row(_, id)) }
  /**
   * Keyset paging fetches limit+1 rows; the extra row only signals another page. Example: limit 2
   * with 3 rows returns 2 and the second id as cursor; with 2 rows the cursor is None.
   */
  def listAfter(after: Option[String], limit: Int): CdcTaskPage = {
    if (limit < 1 || limit > 100 || after.exists(!_.matches("[a-f0-9]{64}"))) throw new CdcPlatformException("INVALID_PAGE")
    jdbc.connection { c =>
      val rows = jdbc.query(c, "SELECT * FROM pekko_cdc_tasks_v1 WHERE task_id>? ORDER BY task_id LIMIT ?", after.getOrElse(""), limit + 1).map(record).map(_.view)
      CdcTaskPage(rows.take(limit), if (rows.size > limit) rows.take(limit).lastOption.map(_.taskId) else None)
    }
  }

  /**
   * PAUSED tasks or an UNKNOWN release cannot be canceled. An already canceled task is returned
   * unchanged, so repeating cancel is harmless.
   */
  def cancel(id: String, now: Long): CdcTaskView = { validateId(id); jdbc.transaction { c =>
    owner(c); val task = row(c, id, lock = true).getOrElse(throw new CdcPlatformException("NOT_FOUND")); val v = task.view
    if (v.phase == "PAUSED" || v.releaseStatus == "UNKNOWN") throw new CdcPlatformException("CANCEL_NOT_PERMITTED")
    if (v.desiredState != "CANCELED" && v.phase != "CANCELED") {
      // A queued task never executed and never granted goes straight to CANCELED with
      // PREEXEC_CANCEL evidence; otherwise CANCELING keeps its evidence and becomes due now so a
      // worker picks it up.
      val preexec = v.executionId.isEmpty && task.grantId.isEmpty && v.phase == "QUEUED"
      jdbc.update(c, "UPDATE pekko_cdc_tasks_v1 SET desired_state='CANCELED',control_revision=control_revision+1,phase=?,initialization_evidence=?,observed_at=?,due_at=? WHERE task_id=?",
        if (preexec) "CANCELED" else "CANCELING", if (preexec) "PREEXEC_CANCEL" else v.initializationEvidence.orNull, now, now, id)
    }
    row(c, id).get.view
  } }

  private[cdc] def claim(attempt: String, pool: String, ready: Set[String], now: Long,
      onlyTasks: Option[Set[String]] = None): Option[CdcTaskGrant] = jdbc.transaction {
    c =>
      require(pool == "SNAPSHOT" || pool == "TAIL")
      val old = owner(c)
      // Returns None rather than failing when the caller is not the active owner or when ready or
      // onlyTasks is an empty set.
      if (old("status") != "ACTIVE" || old("owner_attempt") != attempt || ready.isEmpty || onlyTasks.exists(_.isEmpty)) None
      else {
        val count = jdbc.query(c, "SELECT COUNT(*) AS n FROM pekko_cdc_grants_v1 WHERE pool=? AND status IN ('ACTIVE','UNKNOWN')", pool).head("n").toInt
        // UNKNOWN grants count against the pool budget, so each one holds a slot until resolved.
        if (count >= (if (pool == "TAIL") limits.tailSteps else limits.snapshotSteps)) None
        else {
          val captureIds = ready.toVector.sorted
          require(captureIds.size <= 32, "too many configured capture domains")
          // STREAMING tasks, and CANCELING tasks that have initialization evidence, belong to
          // TAIL; all other claimable tasks belong to SNAPSHOT. Example: a CANCELING task without
          // evidence is claimed from SNAPSHOT.
          val tail = "(phase='STREAMING' OR (phase='CANCELING' AND initialization_evidence IS NOT NULL))"
          val taskIds = onlyTasks.toVector.flatMap(_.toVector).sorted
          // Bind values must follow placeholder order: capture ids, task ids, now, then the page
          // size.
          val sql = "SELECT * FROM pekko_cdc_tasks_v1 WHERE grant_id IS NULL AND phase NOT IN ('PAUSED','CANCELED') AND " +
            (if (pool == "TAIL") tail else s"NOT $tail") + s" AND capture_id IN (${captureIds.map(_ => "?").mkString(",")})" +
            (if (taskIds.nonEmpty) s" AND task_id IN (${taskIds.map(_ => "?").mkString(",")})" else "") + " AND due_at<=? ORDER BY due_at,task_id LIMIT ? FOR UPDATE"
          val candidates = jdbc.query(c, sql,
            captureIds ++ taskIds ++ Vector(now, limits.candidatePage): _*).map(record)
          // The query already restricts capture_id to ready, so the first candidate by due_at and
          // task_id wins; the task row is marked IN_USE and WORKING under a random grant id.
          candidates.find(t => ready(t.view.captureId)).map { task =>
            val id = UUID.randomUUID.toString
            jdbc.update(c, "INSERT INTO pekko_cdc_grants_v1 VALUES(?,?,?,?,'ACTIVE',?,NULL)", id, task.view.taskId, attempt, pool, now)
            jdbc.update(c, "UPDATE pekko_cdc_tasks_v1 SET grant_id=?,grant_owner=?,release_status='IN_USE',runtime_health='WORKING',observed_at=? WHERE task_id=?",
              id, attempt, now, task.view.taskId)
            CdcTaskGrant(id, attempt, pool, row(c, task.view.taskId).get)
          }
        }
      }
  }

  /**
   * A grant stays valid only while both its id and owner remain on the task row; once finish or
   * defer clears them, reuse fails with STALE_GRANT.
   */
  private def requireGrant(c: Connection, grant: CdcTaskGrant): CdcTaskRecord = {
    // The owner row is locked first, as claim, submit and cancel do, so no two store transactions
    // take the task row and the due index in opposite orders.
    owner(c); val r = row(c, grant.task.view.taskId, lock = true).getOrElse(throw new CdcPlatformException("NOT_FOUND"))
    if (!r.grantId.contains(grant.id) || !r.grantOwner.contains(grant.owner)) throw new CdcPlatformException("STALE_GRANT")
    r
  }

  /**
   * Read without locks; head fails if the grant no longer matches the row. Saved progress is
   * returned only if this same owner attempt wrote it, so another attempt starts without it.
   */
  private[cdc] def continuation(grant: CdcTaskGrant): Option[BootstrapProgress] = jdbc.connection { c =>
    val r = jdbc.query(c, "SELECT continuation_json,continuation_owner FROM pekko_cdc_tasks_v1 WHERE task_id=? AND grant_id=? AND grant_owner=?",
      grant.task.view.taskId, grant.id, grant.owner).head
    if (!Option(r("continuation_owner")).contains(grant.owner)) None
    else Option(r("continuation_json")).map(CdcProgressJson.decode)
  }

  /**
   * A CANCELED desire turns any reported phase other than PAUSED or CANCELED into CANCELING.
   * Health: PAUSED stays PAUSED, CANCELED becomes STOPPED, validated STREAMING becomes HEALTHY,
   * everything else VERIFYING.
   */
  private[cdc] def finish(grant: CdcTaskGrant, progress: BootstrapProgress,
      initialization: Option[String], readiness: String, didWork: Boolean,
      validationComplete: Boolean, delay: Long, now: Long): Unit = jdbc.transaction { c =>
    val old = requireGrant(c, grant)
    val canceled = old.view.desiredState == "CANCELED"
    val phase = if (canceled && !Set("PAUSED", "CANCELED").contains(progress.phase)) "CANCELING" else progress.phase
    // Only an ACTIVE grant is released; an UNKNOWN one keeps its status.
    jdbc.update(c, "UPDATE pekko_cdc_grants_v1 SET status='RELEASED',finished_at=? WHERE grant_id=? AND status='ACTIVE'", now, grant.id)
    val status = if (phase == "PAUSED") "PAUSED" else if (phase == "CANCELED") "STOPPED" else
      if (validationComplete) { if (progress.phase == "STREAMING") "HEALTHY" else "VERIFYING" } else "VERIFYING"
    // An empty execution id is stored as NULL, missing evidence keeps the old value,
    // last_verified_at moves only on complete validation, and a negative delay counts as zero.
    jdbc.update(c, "UPDATE pekko_cdc_tasks_v1 SET phase=?,journal_revision=?,execution_id=?,capture_readiness=?," +
      "initialization_evidence=?,runtime_health=?,release_status='RELEASED',failure_code=?,observed_at=?," +
      "last_verified_at=?,due_at=?,grant_id=NULL,grant_owner=NULL,continuation_json=?,continuation_owner=? WHERE task_id=?",
      phase, progress.revision, Option(progress.executionId).filter(_.nonEmpty).orNull, readiness,
        initialization.orElse(old.view.initializationEvidence).orNull, status, progress.failure.orNull, now,
        if (validationComplete) now else old.view.lastVerifiedAt.map(Long.box).orNull, now + math.max(0L, delay),
        CdcProgressJson.encode(progress), grant.owner, old.view.taskId)
  }
  /**
   * Hands the task back unchanged in phase and progress, due after delay; unlike finish, delay is
   * not clamped.
   */
  private[cdc] def defer(grant: CdcTaskGrant, delay: Long, now: Long): Unit = jdbc.transaction { c =>
    val old = requireGrant(c, grant)
    jdbc.update(c, "UPDATE pekko_cdc_grants_v1 SET status='RELEASED',finished_at=? WHERE grant_id=? AND status='ACTIVE'", now, grant.id)
    jdbc.update(c, "UPDATE pekko_cdc_tasks_v1 SET grant_id=NULL,grant_owner=NULL,release_status='RELEASED',runtime_health='WAITING',due_at=? WHERE task_id=?",
      now + delay, old.view.taskId)
  }
  /**
   * The task becomes PAUSED with an UNKNOWN release and keeps its grant_id, so claim skips it,
   * cancel refuses it, and the UNKNOWN grant keeps using pool budget and blocks beginOwner.
   */
  private[cdc] def finishUnknown(grant: CdcTaskGrant, code: String, now: Long): Unit = jdbc.transaction { c =>
    requireGrant(c, grant)
    jdbc.update(c, "UPDATE pekko_cdc_grants_v1 SET status='UNKNOWN' WHERE grant_id=?", grant.id)
    jdbc.update(c, "UPDATE pekko_cdc_tasks_v1 SET phase='PAUSED',runtime_health='UNKNOWN',release_status='UNKNOWN',failure_code=?,observed_at=? WHERE task_id=?",
      code, now, grant.task.view.taskId)
  }

  /**
   * At most 128 open grants, in grant id order.
   */
  def grants: Vector[(String, String, String)] = jdbc.connection { c =>
    jdbc.query(c, "SELECT grant_id,owner_attempt,status FROM pekko_cdc_grants_v1 WHERE status IN ('ACTIVE','UNKNOWN') ORDER BY grant_id LIMIT 128")
      .map(r => (r("grant_id"), r("owner_attempt"), r("status")))
  }
  /**
   * A status with no open grants has no entry in the map.
   */
  def counts: Map[String, Long] = jdbc.connection { c =>
    jdbc.query(c, "SELECT status,COUNT(*) AS n FROM pekko_cdc_grants_v1 WHERE status IN ('ACTIVE','UNKNOWN') GROUP BY status")
      .map(r => r("status") -> r("n").toLong).toMap
  }
}
