/*
 * Runs an external integration test that drives the guardian and supervisor main classes as
 * separate JVMs against a fresh MySQL schema. It writes the worker and supervisor configs, key
 * material and lock paths into a private temp directory, creates the ownership and supervisor
 * tables, and submits one workflow through TableSchedulingRuntime. A guardian started with
 * snapshot HA disabled in worker.conf must exit non-zero with no launch rows written. The config
 * is then restored, guardian and supervisor A run until the table completes, A is killed, and
 * replacement B must retire the old worker boot and start a successor while the captured data
 * stays unchanged. The finally block tears down pending boots over the guardian socket before
 * killing the guardian.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.{Child, _}
import cn.obrotro.magic.workflow.integration.OwnerIsolationProbeSupport.{process => proc}
import cn.obrotro.magic.workflow.model.WorkflowDSL.Workflow
import cn.obrotro.magic.workflow.scheduling.SnapshotGuardianWire._
import cn.obrotro.magic.workflow.scheduling.{
  SnapshotGuardianMain, SnapshotSupervisorMain, SnapshotSupervisorSettings, TableSchedulingRuntime,
}
import com.typesafe.config.{ConfigFactory, ConfigRenderOptions, ConfigValueFactory}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json._

import java.io.File
import java.net.URLClassLoader
import java.nio.file.{Files, Path}
import java.nio.file.attribute.PosixFilePermissions
import java.util.{Base64, UUID}
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration._
import scala.collection.mutable
import scala.jdk.CollectionConverters._

class RealMySQLSupervisorMainSpec extends AnyWordSpec with Matchers {
  "the installed production entry points" should {
    "complete a real snapshot and restart its supervisor without rewriting completed rows" taggedAs ExternalIntegration in {
      // The test is cancelled, not failed, unless the variable is exactly "1", so ordinary runs
      // report it as skipped.
      if (!sys.env.get("RUN_MYSQL_SUPERVISOR_RECOVERY").contains("1"))
        cancel("external_blocked: disposable MySQL required")
      val s = Settings.environment()
      /**
       * Twelve hex characters of a random UUID make the schema, log directory, temp directory and
       * actor system name unique per run, so state left by earlier runs cannot collide.
       */
      val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
      val schema = s"pekko_test_cdc_window_$suffix"
      val dir = Path.of("target", "supervisor-main", s"startup-$suffix").toAbsolutePath
      Files.createDirectories(dir)

      /**
       * createDirectory, unlike createDirectories, throws if the path already exists; the
       * owner-only directory holds the socket, keys, locks and configs handed to the child
       * processes.
       */
      val anchor = Path.of("/tmp", s"sm-$suffix")
      Files.createDirectory(anchor, PosixFilePermissions.asFileAttribute(
        PosixFilePermissions.fromString("rwx------")))
      /**
       * The public half of the Ed25519 pair goes into the supervisor config as public-key and the
       * private half is written base64 to signing.key; the 32 random bytes in auth.key are also
       * the secret the cleanup Client authenticates with.
       */
      val keys = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
      val key = Base64.getEncoder.encodeToString(keys.getPublic.getEncoded)
      val secret = new Array[Byte](32)
      new java.security.SecureRandom().nextBytes(secret)
      Files.write(anchor.resolve("auth.key"), secret)
      Files.writeString(anchor.resolve("signing.key"),
        Base64.getEncoder.encodeToString(keys.getPrivate.getEncoded))
      /**
       * Binding port 0 lets the OS pick a free port, and the socket is closed at once so the
       * worker JVM can bind that port itself.
       */
      val port = {
        val socket = new java.net.ServerSocket(0)
        try socket.getLocalPort finally socket.close()
      }

      val name = s"supervisor-main-$suffix"
      /**
       * These keys go into both configs. The table-scheduling JDBC URL keeps only the part before
       * '?', while the persistence URL keeps its query string.
       */
      val shared: Map[String, Any] = Map(
        "pekko.workflow.snapshot-ha.deployment-id" -> "takeover-experiment",
        "pekko.workflow.snapshot-ha.enabled" -> true,
        "pekko.workflow.snapshot-ha.instances" -> java.util.Collections.emptyList(),
        "pekko.workflow.table-scheduling.enabled" -> true,
        "pekko.workflow.table-scheduling.jdbc.url" -> s.url(schema).takeWhile(_ != '?'),
        "pekko.workflow.table-scheduling.jdbc.username" -> s.user,
        "pekko.workflow.table-scheduling.jdbc.password" -> s.password,
        "pekko.workflow.table-scheduling.max-active-tables" -> 2,
        "pekko.workflow.table-scheduling.max-active-tables-per-node" -> 1,
        "pekko.workflow.table-scheduling.max-connections-per-instance" -> 4,
        "pekko.workflow.table-scheduling.max-concurrent-starts" -> 1,
        "pekko.workflow.table-scheduling.max-page-reservation" -> "24 KiB",
        "pekko.workflow.table-scheduling.candidate-page" -> 16,
        "pekko.workflow.event-sourcing.snapshot-every" -> 1000,
        "pekko-persistence-jdbc.shared-databases.slick.profile" ->
          "slick.jdbc.MySQLProfile$",
        "pekko-persistence-jdbc.shared-databases.slick.db.driver" ->
          "com.mysql.cj.jdbc.Driver",
        "pekko-persistence-jdbc.shared-databases.slick.db.url" -> s.url(schema),
        "pekko-persistence-jdbc.shared-databases.slick.db.user" -> s.user,
        "pekko-persistence-jdbc.shared-databases.slick.db.password" -> s.password,
      )
      /**
       * The worker forms a one-node cluster that seeds itself on loopback at the chosen port, with
       * both roles, auto-down off and bootstrap off; resolve() after the fallbacks lets the
       * rendered file stand alone.
       */
      val worker = ConfigFactory.parseMap((shared ++ Map(
        "pekko.pekko-sys" -> name,
        "pekko.remote.artery.canonical.hostname" -> "127.0.0.1",
        "pekko.remote.artery.canonical.port" -> port,
        "pekko.cluster.seed-nodes" ->
          Vector(s"pekko://$name@127.0.0.1:$port").asJava,
        "pekko.cluster.roles" -> Vector("coordinator", "worker").asJava,
        "pekko.cluster.downing-provider-class" -> "",
        "pekko.cluster.auto-down-unreachable-after" -> "off",
        "pekko.workflow.cluster-bootstrap.enabled" -> false,
      )).asJava)
        .withFallback(ConfigFactory.load("application-multinode-test"))
        .withFallback(ConfigFactory.load()).resolve()
      // This first write makes sure the file exists and matches the key in the supervisor config;
      // the try block below overwrites it twice.
      Files.writeString(anchor.resolve("worker.conf"),
        worker.root().render(ConfigRenderOptions.concise()))
      /**
       * The supervisor config holds only the explicit keys, with no fallback or resolve. Each file
       * path points into the private directory, and guardian-boot is random per run.
       */
      val cfg = ConfigFactory.parseMap((shared ++ Map(
        "pekko.workflow.snapshot-supervisor.host-id" -> suffix,
        "pekko.workflow.snapshot-supervisor.guardian-boot" -> UUID.randomUUID().toString,
        "pekko.workflow.snapshot-supervisor.public-key" -> key,
        "pekko.workflow.snapshot-supervisor.max-workers" -> 1,
        "pekko.workflow.snapshot-supervisor.socket" ->
          anchor.resolve("rpc.sock").toString,
        "pekko.workflow.snapshot-supervisor.auth-key-file" ->
          anchor.resolve("auth.key").toString,
        "pekko.workflow.snapshot-supervisor.private-key-file" ->
          anchor.resolve("signing.key").toString,
        "pekko.workflow.snapshot-supervisor.guardian-lock" ->
          anchor.resolve("guardian.lock").toString,
        "pekko.workflow.snapshot-supervisor.supervisor-lock" ->
          anchor.resolve("supervisor.lock").toString,
        "pekko.workflow.snapshot-supervisor.worker-config-file" ->
          anchor.resolve("worker.conf").toString,
        "pekko.workflow.snapshot-supervisor.worker-xmx-mib" -> 512,
      )).asJava)
      val config = anchor.resolve("supervisor.conf")
      Files.writeString(config, cfg.root().render(ConfigRenderOptions.concise()))
      // After writing, the secret and config files are narrowed to owner read/write.
      Vector("auth.key", "signing.key", "supervisor.conf", "worker.conf").foreach { n =>
        Files.setPosixFilePermissions(anchor.resolve(n),
          PosixFilePermissions.fromString("rw-------"))
      }

      // The schema is provisioned before the two DDL scripts run, and the scripts run in listed
      // order.
      OwnerIsolationProbeSupport.provision(s, schema, s"owner-probe-$suffix")
      withConnection(s, schema) { c =>
        Vector(
          "db/mysql/pekko-snapshot-ownership-schema.sql",
          "db/mysql/pekko-snapshot-supervisor-schema.sql",
        ).foreach { path =>
          val stream = getClass.getClassLoader.getResourceAsStream(path)
          val sql = try scala.io.Source.fromInputStream(stream).mkString finally stream.close()
          // Each script is split on ';' and each non-empty trimmed chunk is run as its own
          // statement.
          sql.split(";").map(_.trim).filter(_.nonEmpty)
            .foreach(statement => executeSql(c, statement))
        }
      }
      /**
       * Settings load from the same supervisor.conf the children get, so the test sees the same
       * socket, stores, metadata and locks.
       */
      val settings = new SnapshotSupervisorSettings(config)
      implicit val ec: ExecutionContext = ExecutionContext.global
      val runtime = new TableSchedulingRuntime(settings.tableStore, "harness")
      val workflow: Workflow = OwnerIsolationProbeSupport.workflow(s, schema)
      /**
       * The submit must finish within 10 seconds and must yield an executionId (get throws
       * otherwise). Settings are closed here on failure because the outer finally has not been
       * entered yet.
       */
      val execution =
        try Await.result(runtime.submit(workflow, "takeover-one"), 10.seconds)
          .executionId.get
        catch {
          case error: Throwable =>
            settings.close()
            throw error
        }

      /**
       * The class loader chain is walked from this class's loader to the root, taking file URLs
       * from each URLClassLoader. These are merged with java.class.path and deduplicated, so child
       * JVMs can load every class the test can.
       */
      val urls = Iterator.iterate(Option(getClass.getClassLoader))(_.flatMap(l => Option(l.getParent)))
        .takeWhile(_.nonEmpty).flatten
        .collect { case u: URLClassLoader => u.getURLs.iterator }
        .flatten
        .filter(_.getProtocol == "file")
        .map(u => Path.of(u.toURI).toString)
      val cp = (urls ++ System.getProperty("java.class.path").split(File.pathSeparator))
        .toVector.distinct.mkString(File.pathSeparator)
      /**
       * Every started process is recorded by role for teardown and for cleanup.json. The guardian
       * is also held separately because it must outlive the socket teardown.
       */
      val children = mutable.ArrayBuffer.empty[(String, Child)]
      var guardian: Child = null
      var success = false

      /**
       * Each child gets the supervisor config path as its only argument, with stdout and stderr
       * merged into <role>.log and its process description written to <role>-process.json.
       */
      def start(role: String, main: String): Child = {
        val p = new ProcessBuilder(
          Path.of(System.getProperty("java.home"), "bin", "java").toString,
          "-Xmx256m", "-Duser.timezone=UTC", "-cp", cp, main, config.toString,
        ).redirectErrorStream(true).start()
        val c = new Child(p, dir.resolve(s"$role.log"))
        children += role -> c
        write(dir, s"$role-process.json", proc(c))
        c
      }

      try {
        // With snapshot HA switched off in worker.conf, the guardian must reject the profile. The
        // launch count must stay "0"; the query returns column values as JSON strings, hence the
        // JsString.
        Files.writeString(anchor.resolve("worker.conf"),
          worker.withValue(
            "pekko.workflow.snapshot-ha.enabled",
            ConfigValueFactory.fromAnyRef(false),
          ).root().render(ConfigRenderOptions.concise()))
        val invalid = start("invalid-guardian",
          SnapshotGuardianMain.getClass.getName.stripSuffix("$"))
        val invalidExit = invalid.exit()
        invalidExit should not be 0
        write(dir, "invalid-profile-rejected.json", JsObject(
          "exitCode" -> JsNumber(invalidExit), "beforeFork" -> JsBoolean(true)))
        withConnection(s, schema) {
          query(_, "SELECT COUNT(*) AS launches FROM pekko_snapshot_worker_launches")
        }.elements.head.asJsObject.fields("launches") shouldBe JsString("0")
        // The full worker config is restored before the real guardian starts.
        Files.writeString(anchor.resolve("worker.conf"),
          worker.root().render(ConfigRenderOptions.concise()))
        guardian = start("guardian", SnapshotGuardianMain.getClass.getName.stripSuffix("$"))
        // The RPC socket file appearing is taken as the guardian being ready, before any
        // supervisor starts.
        awaitCondition("real guardian RPC socket", 20.seconds)(
          Files.exists(settings.socket))
        val a = start("A", SnapshotSupervisorMain.getClass.getName.stripSuffix("$"))
        awaitCondition("fixed production PekkoServer completed the original snapshot", 70.seconds)(
          settings.tableStore.get("table-00").exists(_.state == "completed"))
        // The boot id of the first pending launch is captured before the restart; head throws if
        // nothing is pending.
        val old = settings.metadata.pending.head.bootId
        write(dir, "before-restart.json", SupervisorRecoveryTest.capture(settings, schema))
        // Only A is killed. B must both mark the old boot retired and register a pending boot with
        // a different id before the 40-second limit.
        a.kill()
        start("B", SnapshotSupervisorMain.getClass.getName.stripSuffix("$"))
        awaitCondition(
          "production supervisor replacement retired old worker and started successor",
          40.seconds,
        )(
          settings.metadata.launch(old).exists(_.phase == "retired") &&
            settings.metadata.pending.exists(_.bootId != old),
        )
        val after = SupervisorRecoveryTest.capture(settings, schema)
        write(dir, "final.json", after)

        // An equal comparison, 5 entries in T, 10 audit rows and table-00 still bound to the
        // original execution together show that the restart left completed rows untouched.
        val data = after.fields("data").asJsObject
        data.fields("comparison").asJsObject.fields("equal") shouldBe JsBoolean(true)
        data.fields("T").asInstanceOf[JsArray].elements.size shouldBe 5
        data.fields("audit").asInstanceOf[JsArray].elements.size shouldBe 10
        settings.tableStore.get("table-00").get.executionId shouldBe Some(execution)
        write(dir, "result.json", JsObject(
          "scenario" -> JsString("ACTUAL_MAIN_STARTUP_RESTART"),
          "schema" -> JsString(schema),
          "outcome" -> JsString("CONVERGED"),
          "D" -> JsString("N/A"),
          "originalExecution" -> JsString(execution),
          "fixedProductionWorkerMain" -> JsString("cn.obrotro.magic.PekkoServer"),
        ))
        // success is set only after every assertion passes, and cleanup.json reports it.
        success = true
      } catch {
        // The current state is written to failure.json before rethrowing, so the evidence survives
        // the teardown below.
        case error: Throwable =>
          write(dir, "failure.json", JsObject(
            "errorClass" -> JsString(error.getClass.getName),
            "state" -> SupervisorRecoveryTest.capture(settings, schema),
          ))
          throw error
      } finally {
        try {
          // Supervisor children are killed first, while the guardian is kept alive to serve the
          // socket teardown.
          children.filterNot(_._1 == "guardian").foreach(_._2.kill())
          if (guardian != null && guardian.alive &&
              settings.metadata.current.nonEmpty) {
            // The test holds the supervisor lock and claims controller status under a fresh id;
            // that control token binds the client and names every operation below.
            val lock = settings.lock("supervisor")
            try {
              val control = settings.metadata.claimController(UUID.randomUUID().toString)
              val client = new Client(settings.socket, secret, control,
                frame => SupervisorRecoveryTest.append(
                  dir.resolve("cleanup-wire.jsonl"), frame))
              // BIND comes first, then each pending boot is handled. Boots with an identity are
              // stopped, proven, drained and retired, and the rest are simply cancelled.
              client.request("BIND")
              settings.metadata.pending.foreach { t =>
                if (t.identity.nonEmpty) {
                  val op = settings.metadata.operation(control, t.bootId)
                  val ha = settings.tableStore.ownership.get
                  // Revocation starts only if the boot has an owner. The STOP proof is verified
                  // against the binding, identity and operation, and recordProof runs the block
                  // that records a failed start when there is no owner or confirms isolation when
                  // there is one, each required to return true.
                  ha.owner(t.bootId).foreach(_ => ha.beginRevocation(t.bootId, op))
                  val raw = text(client.request("STOP", JsObject(
                    "boot" -> JsString(t.bootId),
                    "identity" -> t.identity.get.toJson,
                    "operation" -> JsString(op))), "proof")
                  val receipt = verifyReceipt(raw, settings.binding, t.identity.get, op)
                  settings.metadata.recordProof(control, t.bootId, raw) {
                    if (ha.owner(t.bootId).isEmpty) require(ha.recordFailedStart(receipt))
                    else require(ha.confirmIsolation(receipt))
                  }
                  val observer = settings.observer
                  // Each poll records an observation for every instance of the boot, until the
                  // owner phase becomes db_drained or startup_failed.
                  awaitCondition("production main teardown old database drain",
                    20.seconds) {
                      ha.instances(t.bootId)
                        .foreach(i => ha.recordObservation(
                          t.bootId, observer.observe(t.bootId, i), 100L))
                      ha.owner(t.bootId).exists(o =>
                        Set("db_drained", "startup_failed").contains(o.phase))
                    }
                  // The drained ownership is released and the boot is retired in metadata before
                  // the guardian is told RETIRE.
                  ha.releaseDrained(t.bootId, 100)
                  settings.metadata.retire(control, t.bootId)
                  client.request("RETIRE", JsObject("boot" -> JsString(t.bootId)))
                }
                else client.request("CANCEL", JsObject("boot" -> JsString(t.bootId)))
              }
            } finally lock.close()
          }
        } finally {
          // The guardian is killed even if the teardown threw, and settings close even if the kill
          // throws.
          try if (guardian != null) guardian.kill() finally settings.close()
        }
        // The cleanup.json summary lists each child's role, pid and liveness after teardown, along
        // with whether the test passed.
        write(dir, "cleanup.json", JsObject(
          "success" -> JsBoolean(success),
          "processes" -> JsArray(children.toVector.map {
            case (role, c) => JsObject("role" -> JsString(role),
              "alive" -> JsBoolean(c.alive), "pid" -> JsNumber(c.pid))
          }),
        ))
      }
    }
  }
}
