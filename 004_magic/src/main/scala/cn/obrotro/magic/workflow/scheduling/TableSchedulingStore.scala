/*
 * Keeps scheduled table tasks in pekko_table_tasks over JDBC and moves them through phases such as
 * registered, waiting, ready, held, running, unknown and completed under configured admission
 * limits. Transactions lock the single id=1 row of pekko_table_admission_lock FOR UPDATE, which
 * serializes admission work on that database; the same row also holds the queue_sequence counter
 * behind queue_order. Nested calls on one thread reuse the open connection through a ThreadLocal,
 * so helpers join the caller's transaction. register and enqueue record definitions and idempotent
 * requests, claim grants ready tasks that fit the limits, bind assigns a held grant to a node, and
 * release returns or parks it. When an ownership store is enabled, bind delegates to it and
 * release asks it before changing a row.
 */
package cn.obrotro.magic.workflow.scheduling

import cn.obrotro.magic.workflow.checkpoint.BatchId
import cn.obrotro.magic.workflow.snapshot.SnapshotSplitState

import java.sql._
import javax.sql._
import scala.util.control.NonFatal

final class TableSchedulingStore(
  dataSource: DataSource,
  val limits: SchedulingLimits,
  ownershipEnabled: Boolean = false) {
  /**
   * Present only when ownershipEnabled; when present, bind goes through activate, and release
   * consults canRelease and then calls released on the same connection.
   */
  val ownership = Option.when(ownershipEnabled)(new SnapshotOwnershipStore(this))
  /**
   * Runs on each connection freshly borrowed from the data source, before f; it is skipped when a
   * nested call reuses the thread's open connection.
   */
  @volatile private[scheduling] var onBorrow: Connection => Unit = _ => ()
  // Connection of the transaction currently open on this thread, reused by nested calls.
  private val admissionConnection = new ThreadLocal[Connection]

  /**
   * Inside an open transaction on this thread, f runs on that connection and nothing is closed;
   * otherwise a new connection is borrowed and closed afterwards, even when f throws.
   */
  private[scheduling] def read[A](f: Connection => A): A = {
    val nested = admissionConnection.get()
    if (nested != null) return f(nested)
    val c = dataSource.getConnection
    try { onBorrow(c); f(c) }
    finally c.close()
  }

  /**
   * A nested call joins the outer transaction, so its writes commit or roll back with it; the
   * outermost call publishes its connection only while f runs.
   */
  private[scheduling] def transaction[A](f: Connection => A): A = {
    val nested = admissionConnection.get()
    if (nested != null) return f(nested)
    read { c =>
      transactionOn(c) { current =>
        admissionConnection.set(current)
        try f(current) finally admissionConnection.remove()
      }
    }
  }

  private[scheduling] def transactionOn[A](c: Connection)(f: Connection => A): A = {
    c.setAutoCommit(false)
    // Autocommit is restored only after a successful commit or rollback, because under JDBC
    // switching autocommit back on mid-transaction commits pending work.
    var transactionEnded = false
    try {
      // Any change to limits that alters its toString gives a different hash.
      val configured = SnapshotSplitState.sha256(limits.toString)
      // The row lock is held until commit or rollback; a missing row means the schema was never
      // provisioned, while a NULL hash becomes None.
      val policy = query(c, "SELECT policy_hash FROM pekko_table_admission_lock WHERE id=1 FOR UPDATE")(r =>
        Option(r.getString(1))).headOption.getOrElse(
        throw new IllegalStateException("table admission schema is not provisioned")
      )
      // Stores configured with different limits cannot share the same task tables.
      if (policy.exists(_ != configured))
        throw new IllegalStateException("table admission policy differs from the provisioned policy")
      // The first transaction against a fresh schema records its policy hash.
      if (policy.isEmpty)
        update(c, "UPDATE pekko_table_admission_lock SET policy_hash=? WHERE id=1", configured)
      val r = f(c)
      // The flag is set only after commit succeeds; a failing commit falls into the rollback path.
      c.commit(); transactionEnded = true; r
    } catch {
      // A rollback failure is attached as suppressed to the original error, which is rethrown
      // either way.
      case NonFatal(e) =>
        try { c.rollback(); transactionEnded = true }
        catch { case NonFatal(cleanup) => e.addSuppressed(cleanup) }
        throw e
    } finally if (transactionEnded) c.setAutoCommit(true)
  }

  /**
   * Parameters are bound by runtime type; any unmatched value is bound as its toString text.
   */
  private def bindValue(s: PreparedStatement, i: Int, v: Any): Unit = v match {
    case null       => s.setNull(i, Types.VARCHAR)
    case n: Int     => s.setInt(i, n)
    case n: Long    => s.setLong(i, n)
    case b: Boolean => s.setBoolean(i, b)
    case other      => s.setString(i, other.toString)
  }
  /**
   * Binds 1-based parameters, applies a 30-second timeout, maps every row eagerly in result order,
   * and closes result set and statement even when mapping fails.
   */
  private[scheduling] def query[A](c: Connection, sql: String, args: Seq[Any] = Nil)(
    f: ResultSet => A
  ): Vector[A] = {
    val s = c.prepareStatement(sql)
    s.setQueryTimeout(30)
    try {
      args.zipWithIndex.foreach { case (v, i) => bindValue(s, i + 1, v) }
      val rs = s.executeQuery(); val b = Vector.newBuilder[A]
      try { while (rs.next()) b += f(rs); b.result() }
      finally rs.close()
    } finally s.close()
  }
  /**
   * Returns the affected row count, which the callers here ignore.
   */
  private[scheduling] def update(c: Connection, sql: String, args: Any*): Int = {
    val s = c.prepareStatement(sql)
    s.setQueryTimeout(30)
    try {
      args.zipWithIndex.foreach { case (v, i) => bindValue(s, i + 1, v) }; s.executeUpdate()
    } finally s.close()
  }

  /**
   * Reads every task column, so it must be paired with SELECT *; nullable columns become Option.
   */
  private def decode(rs: ResultSet): ScheduledTable = ScheduledTable(
    ScheduledTableDefinition(
      rs.getString("workflow_id"),
      rs.getLong("revision"),
      rs.getString("workflow_json"),
      TableResourceDemand(
        rs.getString("source_instance"),
        rs.getString("target_instance"),
        rs.getInt("parallelism"),
        rs.getInt("page_bytes")
      )
    ),
    rs.getString("phase"),
    Option(rs.getString("execution_id")),
    Option(rs.getString("request_key")),
    rs.getLong("queue_order"),
    rs.getLong("not_before"),
    Option(rs.getString("grant_id")),
    Option(rs.getString("owner_id"))
  )
  private[scheduling] def get(c: Connection, id: String): Option[ScheduledTable] =
    query(c, "SELECT * FROM pekko_table_tasks WHERE workflow_id=?", List(id))(decode).headOption
  def get(id: String): Option[ScheduledTable] = read(c => get(c, id))

  /**
   * Must list exactly the columns summary reads; it avoids loading workflow_json for listings and
   * the claim scan.
   */
  private val summaryColumns =
    "workflow_id,revision,phase,execution_id,queue_order,source_instance,target_instance,parallelism,page_bytes"
  private def summary(rs: ResultSet): ScheduledTableSummary = ScheduledTableSummary(
    rs.getString("workflow_id"),
    rs.getLong("revision"),
    rs.getString("phase"),
    Option(rs.getString("execution_id")),
    rs.getLong("queue_order"),
    TableResourceDemand(
      rs.getString("source_instance"),
      rs.getString("target_instance"),
      rs.getInt("parallelism"),
      rs.getInt("page_bytes")
    )
  )
  def findSummary(id: String): Option[ScheduledTableSummary] = read(c =>
    query(c, s"SELECT $summaryColumns FROM pekko_table_tasks WHERE workflow_id=?", List(id))(summary).headOption
  )
  /**
   * Increment and read happen under the admission row lock, so each call in a transaction yields
   * the next unique value, e.g. a stored 41 becomes and returns 42.
   */
  private[scheduling] def next(c: Connection): Long = {
    update(c, "UPDATE pekko_table_admission_lock SET queue_sequence=queue_sequence+1 WHERE id=1")
    query(c, "SELECT queue_sequence FROM pekko_table_admission_lock WHERE id=1")(_.getLong(1)).head
  }
  /**
   * The same definition is returned untouched. A higher revision replaces the stored one only
   * while the task is registered or completed, e.g. revision 4 over a completed revision 3; a
   * different definition at an equal or lower revision, or during an unfinished run, throws.
   */
  private def register(c: Connection, d: ScheduledTableDefinition): ScheduledTable = get(c, d.workflowId) match {
    case Some(existing) if existing.definition == d => existing
    case Some(existing)
        if Set("registered", "completed")
          .contains(existing.state) && d.revision > existing.definition.revision =>
      update(
        c,
        "UPDATE pekko_table_tasks SET revision=?,workflow_json=?,source_instance=?," +
        "target_instance=?,parallelism=?,page_bytes=? WHERE workflow_id=?",
        d.revision,
        d.workflowJson,
        d.demand.sourceInstance,
        d.demand.targetInstance,
        d.demand.parallelism,
        d.demand.pageBytes,
        d.workflowId
      )
      // Re-reads so the caller gets the row as stored.
      get(c, d.workflowId).get
    case Some(_) => throw new IllegalStateException("scheduled definition conflicts with durable run")
    // A new task starts registered at the back of the queue with not_before 0.
    case None =>
      update(
        c,
        "INSERT INTO pekko_table_tasks (workflow_id,revision,workflow_json,source_instance," +
        "target_instance,parallelism,page_bytes,phase,queue_order,not_before) " +
        "VALUES (?,?,?,?,?,?,?,'registered',?,0)",
        d.workflowId,
        d.revision,
        d.workflowJson,
        d.demand.sourceInstance,
        d.demand.targetInstance,
        d.demand.parallelism,
        d.demand.pageBytes,
        next(c)
      )
      get(c, d.workflowId).get
  }
  def register(d: ScheduledTableDefinition): ScheduledTable = transaction(c => register(c, d))
  def enqueue(
    d: ScheduledTableDefinition,
    executionId: String,
    requestKey: String,
    notBefore: Long = 0L,
  ): ScheduledTable = {
    // Invalid identifiers fail with IllegalArgumentException before any database work.
    require(executionId.nonEmpty && executionId.length <= 64 && requestKey.nonEmpty && requestKey.length <= 255)
    transaction(c => enqueueOn(c, d, executionId, requestKey, notBefore))
  }

  private[scheduling] def enqueueOn(
    c: Connection,
    d: ScheduledTableDefinition,
    executionId: String,
    requestKey: String,
    notBefore: Long,
  ): ScheduledTable = {
    // Checked before register, which could otherwise rewrite the definition of an execution that
    // is being retried.
    val previous = get(c, d.workflowId)
    if (previous.exists(t => t.executionId.contains(executionId) && t.definition != d))
      throw new IllegalStateException("an execution request cannot change its definition")
    val current = register(c, d)
    // Derived only from workflow id and requestKey, so a retry with the same key finds the same
    // request row.
    val requestId = BatchId.sha256("table-request", d.workflowId, requestKey, 0L)
    val prior =
      query(c, "SELECT execution_id FROM pekko_table_requests WHERE request_id=?", List(requestId))(
        _.getString(1)
      ).headOption
    // Stale if the key was recorded for another execution, or for this one after the task moved on
    // to a different execution.
    if (prior.exists(_ != executionId) || (prior.nonEmpty && !current.executionId.contains(executionId)))
      throw new IllegalStateException("stale table scheduling request")
    // A repeat of the current execution returns the task unchanged.
    if (current.executionId.contains(executionId)) return current
    if (!Set("registered", "completed").contains(current.state))
      throw new IllegalStateException("scheduled table already has an unfinished execution")
    if (prior.isEmpty)
      update(
        c,
        "INSERT INTO pekko_table_requests (request_id,workflow_id,execution_id) VALUES (?,?,?)",
        requestId,
        d.workflowId,
        executionId
      )
    // A future notBefore parks the task as waiting, otherwise ready; it gets a fresh queue
    // position and loses any grant and owner from an earlier run.
    update(
      c,
      "UPDATE pekko_table_tasks SET phase=?,execution_id=?,request_key=?,queue_order=?,not_before=?," +
      "grant_id=NULL,owner_id=NULL WHERE workflow_id=?",
      if (notBefore > System.currentTimeMillis()) "waiting" else "ready",
      executionId,
      requestKey,
      next(c),
      notBefore,
      d.workflowId
    )
    get(c, d.workflowId).get
  }

  /**
   * These phases occupy capacity; unknown is included so an unconfirmed release keeps holding its
   * resources.
   */
  private[scheduling] def active(c: Connection): Vector[ScheduledTable] =
    query(c, s"SELECT * FROM pekko_table_tasks WHERE phase IN $occupied")(decode)
  private val occupied = "('held','recovering','running','drained','unknown')"
  /**
   * A demand fits only if a table slot is free, the summed page reservations stay within
   * maxPageReservation, and per-key connections stay within maxConnectionsPerInstance; e.g. with a
   * cap of 10 and 7 in use on a key, a demand of 4 on that key fails.
   */
  private def fits(d: TableResourceDemand, current: Vector[ScheduledTable]) = {
    val usage = current.flatMap(_.definition.demand.connections).groupMapReduce(_._1)(_._2)(_ + _)
    current.size < limits.maxTables &&
    current.map(_.definition.demand.pageReservation).sum + d.pageReservation <= limits.maxPageReservation &&
    d.connections.forall { case (key, n) => usage.getOrElse(key, 0) + n <= limits.maxConnectionsPerInstance }
  }
  /**
   * First promotes due waiting tasks to ready with new queue positions, then grants ready tasks in
   * queue order within the limits.
   */
  def claim(requested: Int): Vector[TableGrant] = transaction { c =>
    query(
      c,
      "SELECT * FROM pekko_table_tasks WHERE phase='waiting' AND not_before<=?" +
      " ORDER BY not_before,workflow_id LIMIT ?",
      Seq(System.currentTimeMillis(), limits.candidatePage)
    )(decode)
      .foreach(t => update(c, "UPDATE pekko_table_tasks SET phase='ready',queue_order=? WHERE workflow_id=?",
        next(c), t.workflowId))
    var current = active(c)
    // E.g. requested 5, candidatePage 20, maxStarts 4 with 3 tasks held or recovering gives a page
    // of 1.
    val page = math.min(
      math.max(requested, 0),
      math.min(limits.candidatePage, math.max(0, limits.maxStarts -
        current.count(t => Set("held", "recovering").contains(t.state))))
    )
    val out = Vector.newBuilder[TableGrant]; var count = 0
    if (current.size < limits.maxTables && page > 0)
      query(
        c,
        s"SELECT $summaryColumns FROM pekko_table_tasks WHERE phase='ready'" +
        " ORDER BY queue_order,workflow_id LIMIT ?",
        Seq(limits.candidatePage)
      )(summary)
        .foreach { t =>
          // Each grant is appended to current so later candidates are checked against the capacity
          // it takes.
          if (count < page && fits(t.demand, current)) {
            val id = java.util.UUID.randomUUID().toString
            update(
              c,
              "UPDATE pekko_table_tasks SET phase='held',grant_id=?,owner_id=NULL WHERE workflow_id=?",
              id,
              t.workflowId
            )
            val saved = get(c, t.workflowId).get
            current :+= saved
            count += 1; out += TableGrant(saved, id)
          } else if (!fits(t.demand, Vector.empty))
            update(c, "UPDATE pekko_table_tasks SET phase='blocked' WHERE workflow_id=?", t.workflowId)
          else if (count < page)
            update(c, "UPDATE pekko_table_tasks SET queue_order=? WHERE workflow_id=?", next(c), t.workflowId)
        }
    out.result()
  }
  /**
   * Excludes unknown rows; grantId.get relies on rows in these phases carrying the grant id claim
   * sets.
   */
  def held(limit: Int): Vector[TableGrant] = read { c =>
    query(
      c,
      "SELECT * FROM pekko_table_tasks WHERE phase IN ('held','recovering','running','drained')" +
      " ORDER BY queue_order LIMIT ?",
      Seq(math.min(limit, limits.maxTables))
    )(decode).map(t => TableGrant(t, t.grantId.get))
  }

  /**
   * A running grant returns true only for the node that already owns it; a held grant becomes
   * running if the node holds fewer than maxTablesPerNode occupied tasks; mismatched grant,
   * definition or execution returns false.
   */
  def bind(g: TableGrant, node: String): Boolean =
    if (ownership.nonEmpty) ownership.get.activate(g, node)
    else transaction { c =>
      require(node.nonEmpty && node.length <= 128)
      get(c, g.task.workflowId) match {
        case Some(t)
            if t.grantId.contains(g.id) && t.definition == g.task.definition &&
            t.executionId == g.task.executionId && t.state == "running" =>
          t.owner.contains(node)
        case Some(t)
            if t.grantId.contains(g.id) && t.definition == g.task.definition &&
            t.executionId == g.task.executionId && t.state == "held" =>
          if (active(c).count(_.owner.contains(node)) >= limits.maxTablesPerNode) false
          else {
            update(
              c,
              "UPDATE pekko_table_tasks SET phase='running',owner_id=? WHERE workflow_id=? AND grant_id=?",
              node,
              t.workflowId,
              g.id
            )
            true
          }
        case _ => false
      }
    }

  /**
   * An unconfirmed release parks the task as unknown, keeping its grant and capacity; a confirmed
   * one applies the disposition, requeues it and clears grant and owner, all in one transaction
   * with the ownership callback.
   */
  def release(
    g: TableGrant,
    disposition: String,
    releaseConfirmed: Boolean,
    caller: Option[String] = None,
  ): Boolean = transaction { c =>
    require(Set("ready", "completed", "blocked").contains(disposition))
    get(c, g.task.workflowId) match {
      case Some(t)
          if t.grantId.contains(g.id) && t.executionId == g.task.executionId &&
          Set("held", "recovering", "running", "drained").contains(t.state) &&
          ownership.forall(_.canRelease(c, t, caller)) =>
        if (!releaseConfirmed)
          update(c, "UPDATE pekko_table_tasks SET phase='unknown' WHERE workflow_id=?", t.workflowId)
        else
          update(
            c,
            "UPDATE pekko_table_tasks SET phase=?,queue_order=?," +
            "grant_id=NULL,owner_id=NULL WHERE workflow_id=?",
            disposition,
            next(c),
            t.workflowId
          )
        ownership.foreach(_.released(c, t, disposition, releaseConfirmed))
        true
      case _ => false
    }
  }
  /**
   * Keyset pagination by workflow_id: pass the last id of a page as after to get the next;
   * requested is clamped to 1 through 100, so 0 gives 1 and 500 gives 100.
   */
  def listAfter(after: Option[String], requested: Int): Vector[ScheduledTableSummary] = read { c =>
    val limit = math.min(math.max(requested, 1), 100)
    query(
      c,
      s"SELECT $summaryColumns FROM pekko_table_tasks WHERE workflow_id>? ORDER BY workflow_id LIMIT ?",
      Seq(after.getOrElse(""), limit)
    )(summary)
  }
}
