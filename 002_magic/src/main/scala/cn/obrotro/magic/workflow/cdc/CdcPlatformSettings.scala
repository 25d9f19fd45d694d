/*
 * Turns the cdc-platform section of a Typesafe Config into typed settings for one or more MySQL
 * capture sources, and rejects bad entries with CdcPlatformException codes. load returns None
 * unless the section is enabled. Otherwise it loads the shared control-state JDBC config once and
 * builds one CdcCaptureSettings per captures entry. Each entry's SDK state config is that control
 * state with the entry's own credentials. At construction, CdcCaptureSettings derives its target
 * host, port and database from the control-state JDBC URL.
 */
package cn.obrotro.magic.workflow.cdc

import cn.obrotro.magic.connectors.mysql.source.{MySQLCdcSourceConfig, MySQLCdcStateConfig}
import cn.obrotro.magic.workflow.bootstrap.BootstrapLimits
import com.typesafe.config.Config

import java.net.URI
import scala.jdk.CollectionConverters.*

/** Non-secret and credential-bearing settings for one configured source. */
final case class CdcCaptureSettings(
    id: String,
    source: MySQLCdcSourceConfig,
    sdkState: MySQLCdcStateConfig,
    controlState: MySQLCdcStateConfig,
    sourceLineage: String,
    stateLineage: String,
    maxLogBytes: Long = 128L * 1024 * 1024,
    maxSpoolBytes: Long = 64L * 1024 * 1024,
    bootstrapLimits: BootstrapLimits = new BootstrapLimits(),
    sourceObserverUsername: Option[String] = None,
    sourceObserverPassword: Option[String] = None) {
  private val stateUri = URI.create(controlState.jdbcUrl.stripPrefix("jdbc:"))
  val targetHost       = Option(stateUri.getHost).getOrElse(throw CdcPlatformException("INVALID_STATE_JDBC"))
  /**
   * getPort is -1 when the URL has no port, so 3306 is used.
   */
  val targetPort       = if (stateUri.getPort > 0) stateUri.getPort else 3306
  val targetDatabase   = Option(stateUri.getPath).getOrElse("").stripPrefix("/")
  // A URL with no path gives an empty name, which fails this identifier check.
  if (!targetDatabase.matches("[A-Za-z_][A-Za-z0-9_]*")) throw CdcPlatformException("INVALID_STATE_JDBC")

  /**
   * Only the id and source database name are shown, so passwords stay out of logs.
   */
  override def toString() = s"CdcCaptureSettings($id,${source.databaseName},<credentials-redacted>)"
}

/** Capture list, platform limits and poll interval loaded from configuration. */
final case class CdcPlatformSettings(
    captures: Vector[CdcCaptureSettings],
    limits: CdcPlatformLimits,
    pollIntervalMillis: Long = 100L) {
  // Allows 1 to 32 captures with distinct ids and a positive poll interval; otherwise require
  // throws IllegalArgumentException.
  require(
    captures.nonEmpty && captures.size <= 32 && captures.map(_.id).distinct
      .size == captures.size && pollIntervalMillis > 0)
}

object CdcPlatformSettings {
  /** Loads the cdc-platform section when it is enabled; otherwise returns None. */
  def load(root: Config): Option[CdcPlatformSettings] = {
    val path = "pekko.workflow.cdc-platform"
    // A missing or false enabled flag returns before any other key is read.
    if (!root.hasPath(path + ".enabled") || !root.getBoolean(path + ".enabled")) return None
    val c            = root.getConfig(path)
    val controlState = MySQLCdcStateConfig.load(root)
    val captures = c.getConfigList("captures").asScala.toVector.map { item =>
      val id      = item.getString("id")
      val sdkUser = item.getString("sdk-state-username")
      // The flag must be present and true, and the SDK user must differ from the control-state
      // user.
      if (!item.hasPath("exclusive-sdk-accounts") || !item
          .getBoolean("exclusive-sdk-accounts") || sdkUser == controlState.username) {
        throw CdcPlatformException("INVALID_EXCLUSIVE_SDK_ACCOUNT")
      }
      val source = MySQLCdcSourceConfig(
        id,
        item.getString("host"),
        intOr(item, "port", 3306),
        item.getString("database"),
        "pekko_capture_control",
        item.getString("username"),
        item.getString("password"),
        item.getLong("server-id"),
        intOr(item, "batch-size", 128),
        100)
      // The server id must fit in an unsigned 32-bit range, from 1 to 4294967295.
      if (!id.matches("[A-Za-z0-9_-]{1,64}") || !source.databaseName.matches("[A-Za-z_][A-Za-z0-9_]*") ||
          source.hostname.isEmpty || source.port < 1 || source.port > 65535 ||
          source.serverId <= 0L || source.serverId > 4294967295L ||
          source.username.isEmpty || source.password.isEmpty) {
        throw CdcPlatformException("INVALID_CAPTURE_CONFIGURATION")
      }
      // BootstrapLimits reads the same batch-size key as the source, so both share one value.
      CdcCaptureSettings(
        id,
        source,
        controlState.copy(username = sdkUser, password = item.getString("sdk-state-password")),
        controlState,
        uuid("source-lineage", item),
        uuid("state-lineage", item),
        longOr(item, "max-log-bytes", 128L * 1024 * 1024),
        longOr(item, "max-spool-bytes", 64L * 1024 * 1024),
        BootstrapLimits(
          intOr(item, "chunk-rows", 32),
          intOr(item, "page-rows", 8),
          intOr(item, "batch-size", 128)),
        if (item.hasPath("source-observer-username")) {
          Some(item.getString("source-observer-username"))
        } else {
          None
        },
        if (item.hasPath("source-observer-password")) {
          Some(item.getString("source-observer-password"))
        } else {
          None
        })
    }
    Some(CdcPlatformSettings(
      captures,
      CdcPlatformLimits(
        intOr(c, "snapshot-steps", 2),
        intOr(c, "tail-steps", 2),
        intOr(c, "candidate-page", 32),
        intOr(c, "max-pending-operations", 64),
        longOr(c, "tail-delay-ms", 500L)),
      longOr(c, "poll-interval-ms", 100L)))
  }

  /**
   * A missing key gives the default, while a present but non-numeric value makes Config throw.
   */
  private def intOr(c: Config, k: String, d: Int) = if (c.hasPath(k)) c.getInt(k) else d

  private def longOr(c: Config, k: String, d: Long) = if (c.hasPath(k)) c.getLong(k) else d

  private def uuid(k: String, c: Config) = {
    val v = c.getString(k)
    // Any 36-character run of hex digits and hyphens passes, and both lineage keys report
    // INVALID_SOURCE_LINEAGE.
    if (!v.matches("[a-fA-F0-9-]{36}")) throw CdcPlatformException("INVALID_SOURCE_LINEAGE")
    v
  }
}
