package cn.obrotro.magic.connectors.mysql.source.capture

/*
 * Account-scoped observer for capture admission. The source and state users must be
 * exclusive to the capture runner: any other session of the same account, and any open
 * transaction of that account or of an unknown account, blocks confirmation. Each anchor
 * connection holds a GET_LOCK canary that is rechecked on every sample. Only a directly
 * granted global PROCESS privilege (or ALL PRIVILEGES) is accepted.
 */

import java.sql.Connection
import java.util.Locale
import scala.collection.immutable.Set

/** Binds to one capture attempt and reports whether the capture accounts released their server sessions and transactions. */
trait CaptureResourceObserver extends AutoCloseable {
  def beforeStart(attempt: String, ownerId: Long): Unit
  def sample(attempt: String, ownerId: Long, includeOwner: Boolean): CaptureServerRelease
}

object CaptureResourceObserver {
  /** Accounts must be exclusive to the capture runner; the observer's own connections, and the owner session unless includeOwner is set, are not counted. */
  def exclusiveAccounts(
      sourceOpen: () => Connection, stateOpen: () => Connection,
      sourceUser: String, stateUser: String, sourceUuid: String, stateUuid: String
  ): CaptureResourceObserver = new CaptureResourceObserver {
    // Distinct server UUIDs keep the two anchors from checking the same server.
    require(sourceUser.nonEmpty && stateUser.nonEmpty && sourceUuid != stateUuid)
    private case class Anchor(c: Connection, id: Long, uuid: String, canary: String) { var listedAt = 0L }
    private var source: Anchor = null
    private var state: Anchor = null
    private var runtime: String = null
    private var closed = false
    private def rows(c: Connection, sql: String, a: Seq[Any] = Vector()): Vector[Vector[String]] = {
      val q = c.prepareStatement(sql); q.setQueryTimeout(2)
      try { a.zipWithIndex.foreach { case (v, i) => q.setObject(i + 1, v) }; val r = q.executeQuery()
        try { val o = Vector.newBuilder[Vector[String]]; val n = r.getMetaData.getColumnCount
          while (r.next()) o += (1 to n).map(r.getString(_)).toVector; o.result() } finally r.close()
      } finally q.close()
    }
    private def open(f: () => Connection, expected: String): Anchor = {
      val c = f()
      try {
        c.setReadOnly(true); val id = rows(c, "SELECT CONNECTION_ID(),@@server_uuid").head
        require(id(1) == expected, "observer server identity mismatch")
        val grants = rows(c, "SHOW GRANTS").flatten; def strict(g: String) = {
          // Only the first line, up to " ON *.* ", counts as the global privilege list. PROCESS
          // granted on a schema or through a role does not pass.
          val global = g.takeWhile(_ != '\n').toUpperCase(Locale.ROOT).split(" ON \\*\\.\\* ").headOption.getOrElse("")
          g.toUpperCase(Locale.ROOT).contains(" ON *.* ") && (global.contains("ALL PRIVILEGES") ||
            global.stripPrefix("GRANT ").split(",").exists(_.trim == "PROCESS")) }
        require(grants.exists(strict), "observer requires directly granted global PROCESS visibility")
        val canary = s"capture-observe-${java.util.UUID.randomUUID()}"
        // With a timeout of 0, GET_LOCK returns "1" only if the lock is free right now. A "0" or
        // NULL result rejects the anchor.
        require(rows(c, "SELECT GET_LOCK(?,0)", Vector(canary)).head.head == "1", "observer anchor unavailable")
        Anchor(c, id.head.toLong, expected, canary)
      } catch { case e: Throwable => try c.close() catch { case x: Throwable => e.addSuppressed(x) }; throw e }
    }
    private def check(a: Anchor): Unit = {
      // IS_USED_LOCK returns the id of the session holding the canary. It must equal this anchor's
      // own id, so a reconnect (new id), a different server, or a lost lock all fail the check.
      val r = rows(a.c, "SELECT CONNECTION_ID(),@@server_uuid,IS_USED_LOCK(?)", Vector(a.canary)).head
      require(r == Vector(a.id.toString, a.uuid, a.id.toString), "original observer anchor lost")
    }
    private def sessions(a: Anchor, user: String, ignored: Set[Long]): Vector[Long] =
      rows(a.c, "SELECT ID FROM information_schema.PROCESSLIST WHERE USER=?", Vector(user))
        .map(_.head.toLong).filterNot(ignored)
    private def transactions(a: Anchor, user: String): Vector[Long] = {
      // InnoDB refreshes its INNODB_TRX snapshot only once the last read is 0.1 s old, so a read
      // waits 150 ms after this anchor's last one: otherwise a transaction that ended since, its
      // session gone, would be listed with no user.
      Thread.sleep(math.max(0L, a.listedAt + 150L - System.currentTimeMillis()))
      try rows(a.c, "SELECT t.trx_mysql_thread_id,p.USER FROM information_schema.INNODB_TRX t LEFT JOIN " +
        "information_schema.PROCESSLIST p ON p.ID=t.trx_mysql_thread_id")
        .filter(r => r(1) == null || r(1) == user).map(_.head.toLong)
      finally a.listedAt = System.currentTimeMillis()
    }
    override def beforeStart(attempt: String, ownerId: Long): Unit = synchronized {
      // runtime is set before the anchors are opened. Even a failed beforeStart leaves the
      // observer bound, and the failure path closes it.
      require(runtime == null && !closed, "observer already bound"); runtime = attempt
      source = open(sourceOpen, sourceUuid)
      try { state = open(stateOpen, stateUuid); val b = sample(attempt, ownerId, false)
        require(b.status == "CONFIRMED", "capture account has unresolved previous sessions or transactions")
      } catch { case e: Throwable => try close() catch { case x: Throwable => e.addSuppressed(x) }; throw e }
    }
    override def sample(attempt: String, ownerId: Long, includeOwner: Boolean): CaptureServerRelease = synchronized {
      require(!closed && runtime == attempt && source != null && state != null, "observer attempt unavailable")
      check(source); check(state)
      val p = sessions(source, sourceUser, Set(source.id)); val s = sessions(state, stateUser,
        if (includeOwner) Set(state.id) else Set(state.id, ownerId))
      val t = transactions(source, sourceUser) ++ transactions(state, stateUser)
      // CONFIRMED requires all three lists to be empty. Otherwise the status is UNKNOWN with a
      // reason.
      CaptureServerRelease(attempt, if (p.isEmpty && s.isEmpty && t.isEmpty) "CONFIRMED" else "UNKNOWN",
        if (p.isEmpty && s.isEmpty && t.isEmpty) None else Some("SERVER_SESSIONS_OR_TRANSACTIONS_REMAIN"), p, s, t)
    }
    override def close(): Unit = synchronized {
      var failure: Throwable = null; Vector(source, state).filter(_ ne null)
        .foreach(a => try a.c.close() catch { case e: Throwable =>
          if (failure == null) failure = e else failure.addSuppressed(e) })
      // closed is set only when every anchor closed without error.
      if (failure != null) throw failure; closed = true
    }
  }
}
