/*
 * Wraps SnapshotOwnerJdbcDriver so each successful connect pauses on a database named lock, whose
 * name comes from the system property takeover.test.recovery-gate, before the connection is
 * returned. A RECOVERY_JOURNAL_WAIT marker is emitted just before the wait. Every other Driver
 * method forwards to the delegate unchanged.
 */
package cn.obrotro.magic.workflow.integration

import java.sql.{Connection, Driver, DriverPropertyInfo}
import java.util.Properties
import java.util.logging.Logger

final class TakeoverRecoveryJournalDriver extends Driver:
  private val delegate = new cn.obrotro.magic.workflow.scheduling.SnapshotOwnerJdbcDriver()
  override def connect(url: String, p: Properties): Connection =
    val c = delegate.connect(url, p)
    // Per JDBC, null means the delegate does not accept the URL, so it is returned without any
    // gating.
    if c != null then
      try
        // Wait on the test-controlled named lock before handing out the connection, then release it at once
        val gate = System.getProperty("takeover.test.recovery-gate")
        CdcJournalWindowSupport.emit("RECOVERY_JOURNAL_WAIT")
        val q = c.prepareStatement("SELECT GET_LOCK(?,90)")
        q.setString(1, gate)
        try
          val r = q.executeQuery()
          try
            // GET_LOCK yields 1 only if the lock was taken within 90 seconds; 0 on timeout, or SQL
            // NULL read as 0, fails this check.
            require(r.next() && r.getInt(1) == 1)
          finally r.close()
        finally q.close()
        val r = c.prepareStatement("DO RELEASE_LOCK(?)")
        r.setString(1, gate)
        try r.execute() finally r.close()
      catch
        // Any gate failure closes the connection before rethrowing, so callers never receive it; a
        // failing close is kept as a suppressed exception.
        case e: Throwable =>
          try c.close() catch case s: Throwable => e.addSuppressed(s)
          throw e
    c
  override def acceptsURL(url: String): Boolean = delegate.acceptsURL(url)
  override def getPropertyInfo(url: String, p: Properties): Array[DriverPropertyInfo] = delegate.getPropertyInfo(url, p)
  override def getMajorVersion(): Int = delegate.getMajorVersion()
  override def getMinorVersion(): Int = delegate.getMinorVersion()
  override def jdbcCompliant(): Boolean = delegate.jdbcCompliant()
  override def getParentLogger(): Logger = delegate.getParentLogger()
