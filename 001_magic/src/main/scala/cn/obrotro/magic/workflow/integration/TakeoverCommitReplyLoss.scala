/*
 * Wraps a DataSource so that every Connection it returns is a proxy. Once a connection has
 * prepared a statement whose SQL contains marker, and armed is true, its next commit runs on the
 * real connection and then throws SQLSTATE 08007 (transaction resolution unknown). That simulates
 * a commit whose reply was lost. All other DataSource methods go straight to the delegate.
 */
package cn.obrotro.magic.workflow.integration

import java.lang.reflect.{ InvocationTargetException, Proxy }
import java.sql.{ Connection, SQLException }
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Logger

import javax.sql.DataSource

private[integration] final class TakeoverCommitReplyLoss(delegate: DataSource, marker: String) extends DataSource {
  /**
   * Armed is set by the caller. compareAndSet allows one injection per arming across all
   * connections, and injected records that it happened.
   */
  val armed = new AtomicBoolean(false)
  val injected = new AtomicBoolean(false)
  override def getConnection(): Connection = wrap(delegate.getConnection())
  override def getConnection(user: String, password: String): Connection =
    wrap(delegate.getConnection(user, password))
  private def wrap(c: Connection): Connection = {
    // The flag is per connection and stays true for the rest of that connection's life.
    var matched = false
    Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Connection]), { (_, method, args) =>
      if method.getName == "prepareStatement" && args != null &&
        args.headOption.exists(v => v.isInstanceOf[String] && v.toString.contains(marker)) then matched = true
      try {
        // Reflection passes null args for no-argument methods such as commit, so an empty array is
        // substituted.
        val result = method.invoke(c, Option(args).getOrElse(Array.empty[AnyRef])*)
        // The commit is invoked before the throw, so the database has committed while the caller
        // sees a failure.
        if method.getName == "commit" && matched && armed.compareAndSet(true, false) then {
          injected.set(true)
          throw new SQLException("test: real control commit reply lost", "08007")
        }
        result
      } catch {
        // Rethrows the real cause so callers see the driver's exception, not the reflective
        // wrapper.
        case ex: InvocationTargetException => throw ex.getCause
      }
    }).asInstanceOf[Connection]
  }
  override def getLogWriter() =
    delegate.getLogWriter()
  override def setLogWriter(v: java.io.PrintWriter): Unit =
    delegate.setLogWriter(v)
  override def setLoginTimeout(v: Int): Unit =
    delegate.setLoginTimeout(v)
  override def getLoginTimeout(): Int =
    delegate.getLoginTimeout()
  override def getParentLogger(): Logger =
    delegate.getParentLogger()
  override def unwrap[T](c: Class[T]): T =
    delegate.unwrap(c)
  override def isWrapperFor(c: Class[?]): Boolean =
    delegate.isWrapperFor(c)
}
