/*
 * Ties MySQL connection pools to one per-JVM owner context. The context is installed once. After
 * that, configure rewrites a Hikari pool's URL to carry the owner's boot id and role, and swaps in
 * the wrapping driver. For each new physical connection, that driver checks the endpoint against
 * the route manifest, reads the server uuid, start time and connection id, and requires the uuid
 * to match the route's value. It then registers the session with the store's ownership record.
 * Without an installed context, configure leaves the pool untouched, while connect throws.
 */
package cn.obrotro.magic.workflow.scheduling

import com.zaxxer.hikari.HikariConfig

import java.net.URI
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.util.Locale
import java.util.Properties
import java.util.logging.Logger

import scala.util.control.NonFatal

object SnapshotOwnerJdbc {
  final case class Context(
    identity: SnapshotOwnerIdentity,
    store: TableSchedulingStore,
    routes: Map[String, String],
    close: () => Unit)

  /**
   * Volatile so readers see an install without locking; install itself is synchronized, so only
   * the first call succeeds.
   */
  @volatile private var installed: Option[Context] = None

  def context: Option[Context] = installed

  def install(value: Context): Unit = synchronized {
    require(installed.isEmpty, "one managed owner per JVM; boot identities may not be replaced")
    installed = Some(value)
  }

  /**
   * Host is lower-cased and the port defaults to 3306, so a URL with host "Db1" and no port yields
   * "db1:3306".
   */
  def endpoint(url: String): String = {
    val uri = new URI(url.stripPrefix("jdbc:"))
    require(uri.getScheme == "mysql" && uri.getHost != null,
      "managed snapshots require a fixed MySQL endpoint")
    uri.getHost.toLowerCase(Locale.ROOT) + ":" +
      (if (uri.getPort < 0) 3306 else uri.getPort)
  }

  def taggedUrl(url: String, identity: SnapshotOwnerIdentity, role: String): String = {
    require(Set("journal", "source", "target", "control").contains(role))
    val parts = url.split("\\?", 2)
    val parameters = if (parts.length == 1) Vector.empty else parts(1).split("&").toVector
    require(
      !parameters.exists(_.startsWith("connectionAttributes=")),
      "managed connection attributes cannot be overridden")
    parts
      .head + "?" +
    (parameters :+
      s"connectionAttributes=pekko_owner:${identity.bootId},pekko_role:$role" :+
      s"pekkoOwnerRole=$role").mkString("&")
  }

  /** Points the pool at the managed driver and tags its URL with the owner identity and role. */
  def configure(config: HikariConfig, role: String): Unit =
    // Checks the untagged URL first, so an endpoint missing from routes fails here instead of at
    // connect time.
    context.foreach { ctx =>
      require(
        ctx.routes.contains(endpoint(config.getJdbcUrl)),
        "database endpoint is not in the fixed managed manifest")
      config.setJdbcUrl(taggedUrl(config.getJdbcUrl, ctx.identity, role))
      config.setDriverClassName(classOf[SnapshotOwnerJdbcDriver].getName)
    }

  /**
   * Drops everything from the last '@', so "app@host" gives "app"; a value without '@' is returned
   * whole.
   */
  def databaseUser(c: Connection): String = {
    val q = c.createStatement()
    q.setQueryTimeout(5)
    try {
      val r = q.executeQuery("SELECT USER()")
      try {
        require(r.next())
        val value = r.getString(1)
        val split = value.lastIndexOf('@')
        if (split < 0) value else value.substring(0, split)
      } finally r.close()
    } finally q.close()
  }

  /**
   * Returns the server uuid, the start time in epoch milliseconds and the connection id. Uptime
   * has whole-second precision, so a clock of 1000500 ms with an uptime of 600 s gives 400500.
   */
  def databaseIdentity(c: Connection): (String, Long, Long) = {
    val q = c.createStatement()
    q.setQueryTimeout(5)
    try {
      val r = q.executeQuery(
        "SELECT @@server_uuid,UNIX_TIMESTAMP(NOW(3))*1000,CONNECTION_ID()")
      val (uuid, clock, id) =
        try {
          require(r.next())
          (r.getString(1), r.getBigDecimal(2).longValue, r.getLong(3))
        } finally r.close()
      val u = q.executeQuery("SHOW GLOBAL STATUS LIKE 'Uptime'")
      val uptime =
        try {
          require(u.next())
          u.getLong(2)
        } finally u.close()
      // Server start time: current server clock minus its uptime.
      (uuid, clock - uptime * 1000L, id)
    } finally q.close()
  }
}

final class SnapshotOwnerJdbcDriver extends Driver {
  private val delegate = new com.mysql.cj.jdbc.Driver()

  override def connect(url: String, properties: Properties): Connection = {
    // Returning null for a foreign URL lets DriverManager try other drivers.
    if (!acceptsURL(url)) return null
    val ctx = SnapshotOwnerJdbc.context
      .getOrElse(throw new IllegalStateException("managed owner bootstrap is missing"))
    val key = SnapshotOwnerJdbc.endpoint(url)
    val expected = ctx.routes.getOrElse(key,
      throw new IllegalStateException("unregistered MySQL endpoint"))
    val role = url.split("[?&]").find(_.startsWith("pekkoOwnerRole="))
      .map(_.stripPrefix("pekkoOwnerRole="))
      .filter(Set("journal", "source", "target", "control"))
      .getOrElse(throw new IllegalStateException("managed database role is missing"))
    // taggedUrl always puts "&" before this tag, so it is removed, while the connection attributes
    // stay for the MySQL driver.
    val cleaned = url.replaceAll("[&]pekkoOwnerRole=[a-z]+", "")
    val c = delegate.connect(cleaned, properties)
    try {
      val (uuid, started, id) = SnapshotOwnerJdbc.databaseIdentity(c)
      require(uuid == expected, "database identity changed")
      ctx.store.ownership.get.registerSession(
        ctx.identity.bootId,
        key,
        uuid,
        started,
        id,
        role,
        SnapshotOwnerJdbc.databaseUser(c)
      )
      c
    } catch {
      // Closes the rejected connection so it is not leaked, keeps any close failure as suppressed,
      // and rethrows the original error.
      case NonFatal(e) =>
        try c.close()
        catch { case NonFatal(e2) => e.addSuppressed(e2) }
        throw e
    }
  }

  override def acceptsURL(url: String): Boolean =
    url != null && url.startsWith("jdbc:mysql:")

  /**
   * Everything except connect and acceptsURL is delegated to the MySQL driver.
   */
  override def getPropertyInfo(url: String, p: Properties): Array[DriverPropertyInfo] =
    delegate.getPropertyInfo(url, p)

  override def getMajorVersion(): Int = delegate.getMajorVersion

  override def getMinorVersion(): Int = delegate.getMinorVersion

  override def jdbcCompliant(): Boolean = delegate.jdbcCompliant()

  override def getParentLogger(): Logger = delegate.getParentLogger()
}
