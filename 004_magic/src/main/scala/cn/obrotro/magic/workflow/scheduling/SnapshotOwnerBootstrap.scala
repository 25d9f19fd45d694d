/*
 * Turns a node's configuration into one ready for snapshot-owner HA, or returns it unchanged when
 * HA is off. With HA on, it checks the scheduling and downing settings and builds an identity for
 * this process. It can also wait on and verify a supervisor's launch record. It then opens a small
 * control pool to the scheduling database, registers the owner, and registers one session for each
 * database endpoint. Finally it installs a shared context and returns overrides that send the
 * journal through the tagged driver.
 */
package cn.obrotro.magic.workflow.scheduling

import com.typesafe.config.{Config, ConfigFactory}
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}

import java.nio.file.Path
import java.sql.DriverManager

import scala.jdk.CollectionConverters.*

object SnapshotOwnerBootstrap:
  /** True when snapshot HA is switched on in the configuration. */
  def enabled(config: Config): Boolean =
    // Checking hasPath first makes a missing key read as disabled instead of throwing.
    config.hasPath("pekko.workflow.snapshot-ha.enabled") &&
      config.getBoolean("pekko.workflow.snapshot-ha.enabled")

  def prepare(config: Config): Config =
    // If a supervisor config is present, HA must be on, so a managed launch with the flag off
    // fails here.
    require(
      !config.hasPath("pekko.workflow.snapshot-ha.supervisor-config") || enabled(config),
      "managed launch cannot disable snapshot HA bootstrap")
    if !enabled(config) then config
    else
      require(
        config.getBoolean("pekko.workflow.table-scheduling.enabled"),
        "HA requires durable table scheduling")
      require(
        config.getString("pekko.cluster.downing-provider-class").isEmpty,
        "HA requires externally proven retirement; automatic downing is unsupported")
      require(
        config.getString("pekko.cluster.auto-down-unreachable-after") == "off",
        "automatic downing bypasses the isolation proof")
      val boot = config.getString("pekko.workflow.snapshot-ha.owner-id")
      val identity = SnapshotOwnerIdentity(
        boot,
        config.getString("pekko.workflow.snapshot-ha.deployment-id"),
        ProcessHandle.current().pid(),
        ProcessHandle.current().info().startInstant().orElseThrow().toString)
      if config.hasPath("pekko.workflow.snapshot-ha.supervisor-config") then
        val supervisor =
          SnapshotSupervisorSettings(Path.of(config.getString("pekko.workflow.snapshot-ha.supervisor-config")))
        // The finally closes the supervisor even when verifyWorker throws.
        try
          // Wait up to ten seconds while this boot's launch is still dispatching, then verify the worker.
          val deadline = System.nanoTime() + 10000000000L
          while supervisor
              .metadata
              .launch(boot)
              .exists(_.phase == "dispatching") && System.nanoTime() < deadline
            do Thread.sleep(10)
          supervisor
            .metadata
            .verifyWorker(
              boot,
              identity,
              config.getString("pekko.workflow.snapshot-ha.launch-profile"))
        finally supervisor.close()
      val scheduling = config.getConfig("pekko.workflow.table-scheduling")
      val db = scheduling.getConfig("jdbc")
      val pool = HikariConfig()
      pool.setJdbcUrl(SnapshotOwnerJdbc.taggedUrl(db.getString("url"), identity, "control"))
      pool.setUsername(db.getString("username"))
      pool.setPassword(db.getString("password"))
      pool.setMaximumPoolSize(4)
      pool.setMinimumIdle(0)
      pool.setConnectionTimeout(5000)
      val ds = HikariDataSource(pool)
      try
        val limits = SchedulingLimits(
          scheduling.getInt("max-active-tables"),
          scheduling.getInt("max-active-tables-per-node"),
          scheduling.getInt("max-connections-per-instance"),
          scheduling.getInt("max-concurrent-starts"),
          scheduling.getBytes("max-page-reservation"),
          scheduling.getInt("candidate-page"))
        val store = TableSchedulingStore(ds, limits, true)
        // Throws if the store exposes no ownership component.
        val ha = store.ownership.get
        ha.registerBootstrapOwner(identity)
        val journal = config.getConfig("pekko-persistence-jdbc.shared-databases.slick.db")
        val endpoints = Vector(
          (db.getString("url"), db.getString("username"), db.getString("password")),
          (journal.getString("url"), journal.getString("user"), journal.getString("password"))) ++
          (config.getConfigList("pekko.workflow.snapshot-ha.instances").asScala.map: c =>
            (c.getString("url"), c.getString("username"), c.getString("password")))
        // Each endpoint gets its own short-lived DriverManager connection, tagged "control" and
        // closed afterwards. The result maps each endpoint to its database uuid, and toMap keeps
        // the last entry for duplicate endpoints.
        val routes = endpoints.map: (url, user, password) =>
          val c = DriverManager.getConnection(
            SnapshotOwnerJdbc.taggedUrl(url, identity, "control"),
            user,
            password)
          try
            val (uuid, started, id) = SnapshotOwnerJdbc.databaseIdentity(c)
            // The raw URL is compared, so a scheduling URL equal to the journal URL also gets the
            // engine check.
            if url == journal.getString("url") then
              Vector("event_journal", "event_tag", "snapshot").foreach: table =>
                val q = c.prepareStatement(
                  "SELECT ENGINE FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=?")
                try
                  q.setString(1, table)
                  val r = q.executeQuery()
                  // A missing table gives no row, so next() is false and the requirement fails
                  // just as for a non-InnoDB engine.
                  try require(r.next() && r.getString(1) == "InnoDB", "managed Journal/Snapshot tables must be InnoDB")
                  finally r.close()
                finally q.close()
            ha.registerSession(
              boot,
              SnapshotOwnerJdbc.endpoint(url),
              uuid,
              started,
              id,
              "control",
              SnapshotOwnerJdbc.databaseUser(c))
            SnapshotOwnerJdbc.endpoint(url) -> uuid
          finally c.close()
        .toMap
        // The context's close hook closes the pool, so on success the pool stays open under the
        // context.
        SnapshotOwnerJdbc.install(SnapshotOwnerJdbc.Context(identity, store, routes, () => ds.close()))
        // From now on every connection borrowed from the store is registered as a control session
        // under this boot id.
        store.onBorrow = c => ha.registerControlSession(c, identity.bootId)
        // The parsed overrides take precedence over the input config via withFallback. The roles
        // list gets "snapshot-owner-" plus the owner id appended.
        ConfigFactory
          .parseMap(
            Map(
              "pekko-persistence-jdbc.shared-databases.slick.db.driver" ->
                classOf[SnapshotOwnerJdbcDriver].getName,
              "pekko-persistence-jdbc.shared-databases.slick.db.url" -> SnapshotOwnerJdbc
                .taggedUrl(journal.getString("url"), identity, "journal"),
              "pekko.cluster.sharding.remember-entities" -> false,
              "pekko.cluster.sharding.buffer-size" -> 64,
              "pekko.cluster.roles" -> (config.getStringList("pekko.cluster.roles").asScala.toVector :+
                ("snapshot-owner-" + boot)).asJava).asJava)
          .withFallback(config)
      catch
        // On a failed bootstrap the pool is closed before rethrowing, since no context will own
        // it.
        case failure: Exception =>
          ds.close()
          throw failure
