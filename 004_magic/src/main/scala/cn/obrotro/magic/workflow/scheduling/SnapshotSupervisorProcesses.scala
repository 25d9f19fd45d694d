/*
 * Loads an operator-supplied config file into the settings for a snapshot guardian and supervisor
 * process pair. It builds a small Hikari pool and the scheduling and supervisor stores over it,
 * and offers helpers for process locks, the Ed25519 signing key, worker launch commands and a
 * drain observer. The guardian main takes its lock, enrolls, binds its own pid, checks its key
 * pair and serves requests on a socket. The supervisor main takes its lock, claims the controller
 * under a fresh boot id and ticks its runtime every 250 ms until interrupted. Both mains release
 * the lock before closing the pool.
 */
package cn.obrotro.magic.workflow.scheduling

import cn.obrotro.magic.workflow.snapshot.SnapshotSplitState
import com.typesafe.config.{ Config, ConfigFactory }
import com.zaxxer.hikari.{ HikariConfig, HikariDataSource }
import org.slf4j.LoggerFactory
import spray.json.JsObject

import java.nio.channels.FileChannel
import java.nio.file.{ Files, Path, StandardOpenOption }
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.sql.DriverManager
import java.util.Base64
import java.util.UUID
import scala.jdk.CollectionConverters.ListHasAsScala

object SnapshotSupervisorSettings {
  /**
   * Fails with IllegalArgumentException unless worker and supervisor both enable snapshot HA and
   * table scheduling, and share one deployment id.
   */
  private[scheduling] def validateWorker(worker: Config, controller: Config): Unit = {
    require(
      SnapshotOwnerBootstrap.enabled(controller) &&
      SnapshotOwnerBootstrap.enabled(worker),
      "both supervisor and worker require explicit snapshot HA"
    )
    require(
      worker.getBoolean("pekko.workflow.table-scheduling.enabled") &&
      controller.getBoolean("pekko.workflow.table-scheduling.enabled"),
      "managed workers require durable scheduling"
    )
    require(
      worker.getString("pekko.workflow.snapshot-ha.deployment-id") ==
      controller.getString("pekko.workflow.snapshot-ha.deployment-id"),
      "worker deployment differs from guardian"
    )
    // Scheduling JDBC url, username and password must match as exact strings, so differently
    // written URLs to the same database are rejected.
    val prefix = "pekko.workflow.table-scheduling.jdbc."
    Vector("url", "username", "password").foreach { key =>
      require(worker.getString(prefix + key) == controller.getString(prefix + key), "worker scheduling database differs from supervisor")
    }
  }

  private[scheduling] def appendParameters(url: String, parameters: String): String = {
    val existing = url.split("\\?", 2).drop(1).flatMap(_.split("&"))
    // Any existing query key named connectionAttributes, compared case-insensitively on the text
    // before '=', is refused, so the appended attributes are the only ones.
    require(!existing.exists(_.takeWhile(_ != '=').equalsIgnoreCase("connectionAttributes")), "control connection attributes cannot be overridden")
    url + (if (!url.contains("?")) "?" else if (url.endsWith("?") || url.endsWith("&")) "" else "&") + parameters
  }
}

final class SnapshotSupervisorSettings(val path: Path) extends AutoCloseable {
  val config: Config =
    // Values from the given file win over those from ConfigFactory.load(), and substitutions are
    // resolved after the merge.
    ConfigFactory.parseFile(path.toFile).withFallback(ConfigFactory.load()).resolve()
  private val root = config.getConfig("pekko.workflow.snapshot-supervisor")
  val binding = GuardianBinding(
    config.getString("pekko.workflow.snapshot-ha.deployment-id"),
    root.getString("host-id"),
    root.getString("guardian-boot"),
    root.getString("public-key")
  )
  val maxWorkers = root.getInt("max-workers")
  val socket = Path.of(root.getString("socket"))
  val secret = Files.readAllBytes(Path.of(root.getString("auth-key-file")))
  // A shared secret shorter than 32 bytes stops construction.
  require(secret.length >= 32)
  private val scheduling = config.getConfig("pekko.workflow.table-scheduling")
  private val jdbc = scheduling.getConfig("jdbc")
  private val hc = new HikariConfig()
  hc.setJdbcUrl(SnapshotSupervisorSettings.appendParameters(
    jdbc.getString("url"),
    "connectTimeout=5000&socketTimeout=10000&connectionAttributes=pekko_owner:supervisor,pekko_role:control"
  ))
  hc.setUsername(jdbc.getString("username"))
  hc.setPassword(jdbc.getString("password"))
  // The pool holds at most three connections, keeps none idle and waits up to 5 s for one.
  hc.setMaximumPoolSize(3)
  hc.setMinimumIdle(0)
  hc.setConnectionTimeout(5000)
  val dataSource = new HikariDataSource(hc)
  val limits = SchedulingLimits(
    scheduling.getInt("max-active-tables"),
    scheduling.getInt("max-active-tables-per-node"),
    scheduling.getInt("max-connections-per-instance"),
    scheduling.getInt("max-concurrent-starts"),
    scheduling.getBytes("max-page-reservation"),
    scheduling.getInt("candidate-page")
  )
  val tableStore = new TableSchedulingStore(dataSource, limits, ownershipEnabled = true)
  val metadata = new SnapshotSupervisorStore(tableStore, binding, maxWorkers)
  /**
   * Locks the file named by the "<role>-lock" key without blocking; the returned closer releases
   * the lock and then closes the channel.
   */
  def lock(role: String): AutoCloseable = {
    val channel = FileChannel.open(Path.of(root.getString(s"$role-lock")), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    val value =
      try channel.tryLock()
      catch {
        // Closes the channel when tryLock throws, so a failed attempt leaves no open file behind.
        case cause: Exception =>
          channel.close()
          throw cause
      }
    // A null from tryLock means another process holds the lock.
    if value == null then {
      channel.close()
      throw new IllegalStateException(s"$role process lock held")
    }
    () => {
      value.release()
      channel.close()
    }
  }
  /**
   * Re-reads the file on each call; it must hold Base64 PKCS#8 bytes, with surrounding whitespace
   * trimmed.
   */
  def signingKey =
    KeyFactory.getInstance("Ed25519").generatePrivate(
      PKCS8EncodedKeySpec(Base64.getDecoder.decode(Files.readString(Path.of(root.getString("private-key-file"))).trim))
    )
  val workerConfig = Path.of(root.getString("worker-config-file"))
  private val heap = root.getInt("worker-xmx-mib")
  require(heap >= 128 && heap <= 65536)
  /**
   * Hashes worker config text, heap size and classpath joined by '|', so changing any of them
   * changes the hash; it is recomputed on every call.
   */
  def profileHash =
    SnapshotSplitState.sha256(s"${Files.readString(workerConfig)}|$heap|${System.getProperty("java.class.path")}")
  def validateWorkerProfile(): Unit =
    SnapshotSupervisorSettings.validateWorker(
      ConfigFactory.parseFile(workerConfig.toFile).withFallback(ConfigFactory.load()).resolve(),
      config
    )
  /**
   * Each launch re-validates the worker config and requires both the freshly computed hash and the
   * ticket's hash to equal the expected one.
   */
  def builder(expected: String)(ticket: SnapshotWorkerLaunch): ProcessBuilder = {
    validateWorkerProfile()
    require(profileHash == expected && ticket.profileHash == expected, "worker configuration changed")
    val value = ProcessBuilder(
      java.nio.file.Path.of(System.getProperty("java.home"), "bin", "java").toString,
      s"-Xmx${heap}m",
      s"-Dconfig.file=${workerConfig.toAbsolutePath}",
      s"-Dpekko.workflow.snapshot-ha.owner-id=${ticket.bootId}",
      s"-Dpekko.workflow.snapshot-ha.supervisor-config=${path.toAbsolutePath}",
      s"-Dpekko.workflow.snapshot-ha.launch-profile=$expected",
      "-cp",
      System.getProperty("java.class.path"),
      "cn.obrotro.magic.PekkoServer"
    )
    // The child shares this process's standard input, output and error.
    value.inheritIO()
    value
  }
  /**
   * Registers the scheduling database, the journal database (which uses the "user" key) and every
   * configured instance, keyed by endpoint; with duplicate endpoints the later route wins.
   */
  def observer: MySqlOwnerDrainObserver = {
    val journal = config.getConfig("pekko-persistence-jdbc.shared-databases.slick.db")
    val routes = Vector(
      (jdbc.getString("url"), jdbc.getString("username"), jdbc.getString("password")),
      (journal.getString("url"), journal.getString("user"), journal.getString("password"))
    ) ++ config.getConfigList("pekko.workflow.snapshot-ha.instances").asScala
      .map(instance => (instance.getString("url"), instance.getString("username"), instance.getString("password")))
    val allowed = routes.map {
      case route @ (url, _, _) => SnapshotOwnerJdbc.endpoint(url) -> route
    }.toMap
    MySqlOwnerDrainObserver(
      tableStore.ownership.get,
      key => {
        // Each request opens a new unpooled connection, and an endpoint not in the map is refused.
        val (url, user, password) = allowed.getOrElse(key, throw new IllegalStateException("unregistered observation endpoint"))
        DriverManager.getConnection(
          SnapshotSupervisorSettings.appendParameters(
            url,
            "connectTimeout=5000&socketTimeout=10000&connectionAttributes=pekko_owner:observer,pekko_role:observer"
          ),
          user,
          password
        )
      }
    )
  }
  /**
   * Only the pool is closed here; locks are released by their own closers.
   */
  override def close(): Unit =
    dataSource.close()
}

object SnapshotGuardianMain {
  def main(args: Array[String]): Unit = {
    require(args.length == 1, "operator-owned supervisor config required")
    val settings = new SnapshotSupervisorSettings(Path.of(args(0)))
    // Stays null until the lock is taken, so the finally block releases only a lock that was
    // acquired.
    var process: AutoCloseable | Null = null
    try {
      process = settings.lock("guardian")
      settings.validateWorkerProfile()
      settings.metadata.enroll()
      val self = ProcessHandle.current()
      // Startup fails if the OS does not report the process start time.
      settings.metadata.bindGuardianProcess(self.pid(), self.info().startInstant().orElseThrow().toString)
      val profile = settings.profileHash
      val key = settings.signingKey
      // Signs an empty object and verifies it against the configured public key before serving.
      SnapshotGuardianWire.verified(SnapshotGuardianWire.sign(JsObject.empty, key), settings.binding.publicKey)
      val service = SnapshotGuardianService(
        settings.metadata,
        ManagedJvmIsolation(settings.binding.deploymentId, settings.maxWorkers),
        settings.builder(profile),
        key
      )
      val server = SnapshotGuardianWire.Server(settings.socket, settings.secret, settings.binding, key, service.handle)
      // run blocks until the server stops; close runs whether it returns or throws.
      try server.run()
      finally server.close()
    } finally
      // The nested finally closes the settings even if releasing the lock throws.
      try {
        if process != null then process.close()
      } finally settings.close()
  }
}

object SnapshotSupervisorMain {
  def main(args: Array[String]): Unit = {
    require(args.length == 1, "operator-owned supervisor config required")
    val settings = new SnapshotSupervisorSettings(Path.of(args(0)))
    var process: AutoCloseable | Null = null
    try {
      process = settings.lock("supervisor")
      settings.validateWorkerProfile()
      val boot = UUID.randomUUID().toString
      // The claim uses this run's random boot id.
      val control = try settings.metadata.claimController(boot)
      catch {
        // If the claim throws but the stored controller already carries this boot id, that record
        // is used; otherwise the original error is rethrown.
        case original: Exception =>
          settings.metadata.current.filter(_.bootId == boot).getOrElse(throw original)
      }
      val client = SnapshotGuardianWire.Client(settings.socket, settings.secret, control)
      val observer = settings.observer
      val runtime = new SnapshotSupervisorRuntime(
        settings.metadata,
        control,
        client,
        (owner, instance) => observer.observe(owner, instance),
        settings.profileHash,
        event = (kind, value) => LoggerFactory.getLogger(getClass).info("Snapshot supervisor {} ({})", kind, value)
      )
      // Interruption during sleep throws InterruptedException, which also leaves the loop through
      // the finally block.
      while !Thread.currentThread().isInterrupted do {
        runtime.tick()
        Thread.sleep(250)
      }
    } finally
      try {
        if process != null then process.close()
      } finally settings.close()
  }
}
