/*
 * Runs JDBC work on connections from the supplied factory, with at most `slots` connections open
 * at once through a semaphore. `connection` is the entry point: it opens, runs the callback and
 * always closes. `transaction` wraps it with commit or rollback, while `statement`, `update` and
 * `query` run parameterised SQL on a connection the caller already holds. If a close ever fails,
 * the instance is fenced and every later `connection` call throws ReleaseUnknown.
 */
package cn.obrotro.magic.workflow.bootstrap

import java.sql.{Connection, PreparedStatement}
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{Semaphore, TimeUnit}

import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}

/** Budgeted JDBC wrapper with complete close and explicit transaction boundaries. */
final class BootstrapJdbc(open: () => Connection, slots: Int = 2) {
  private val permits = new Semaphore(slots)
  private val fenced  = new AtomicBoolean(false)

  def connection[A](f: Connection => A): A = {
    if (fenced.get()) {
      throw CdcExecutionException(
        ExecutionFailure(ExecutionFailure.ReleaseUnknown, "bootstrap-close", releaseConfirmed = false),
        new IllegalStateException("bootstrap connection release unknown")
      )
    }
    // Waits up to five seconds for a permit; on timeout `require` throws before anything is
    // opened, so no permit is leaked or released.
    require(permits.tryAcquire(5, TimeUnit.SECONDS), "bootstrap connection budget exhausted")
    var c: Connection       = null
    var primary: Throwable  = null
    var released            = false
    try {
      c = open()
      f(c)
    } catch {
      case e: Throwable =>
        primary = e
        throw e
    } finally {
      try {
        if (c != null) c.close()
        // Set only after a successful close, or when `open()` failed and `c` is null, so the
        // permit is returned only when no connection can still be held.
        released = true
      } catch {
        case release: Throwable =>
          // A failed close leaves the connection state unknown: block further use and keep the permit.
          fenced.set(true)
          val failure = CdcExecutionException(ExecutionFailure(ExecutionFailure.ReleaseUnknown, "bootstrap-close", releaseConfirmed = false), release)
          // The callback's own failure is kept as suppressed so both errors reach the caller.
          if (primary != null) failure.addSuppressed(primary)
          throw failure
      } finally if (released) permits.release()
    }
  }

  def transaction[A](f: Connection => A): A = connection { c =>
    c.setAutoCommit(false)
    val result =
      try f(c)
      catch {
        case e: Throwable =>
          try c.rollback()
          catch { case r: Throwable => e.addSuppressed(r) }
          throw e
      }
    try {
      c.commit()
      result
    } catch {
      // The commit may have applied on the server, so its failure is reported as CommitUnknown
      // instead of a plain error.
      case e: Throwable => throw CdcExecutionException(ExecutionFailure(ExecutionFailure.CommitUnknown, "bootstrap-commit"), e)
    }
  }

  def statement[A](c: Connection, sql: String, args: Seq[Any])(f: PreparedStatement => A): A = {
    val q = c.prepareStatement(sql)
    q.setQueryTimeout(30)
    try {
      // JDBC parameters are 1-based: args(0) binds to index 1.
      args.zipWithIndex.foreach { case (v, i) => q.setObject(i + 1, v) }
      f(q)
    } finally q.close()
  }

  def update(c: Connection, sql: String, args: Any*): Int =
    statement(c, sql, args)(_.executeUpdate())

  def query(c: Connection, sql: String, args: Any*): Vector[Map[String, String]] =
    statement(c, sql, args) { q =>
      val r = q.executeQuery()
      try {
        val m = r.getMetaData
        val b = Vector.newBuilder[Map[String, String]]
        while (r.next())
          // Labels are lower-cased with Locale.ROOT, so `SELECT ID AS Id` yields key "id".
          // Duplicate labels keep the last column, and SQL NULL values map to null.
          b += (1 to m.getColumnCount).map(i => m.getColumnLabel(i).toLowerCase(Locale.ROOT) -> r.getString(i)).toMap
        b.result()
      } finally r.close()
    }
}
