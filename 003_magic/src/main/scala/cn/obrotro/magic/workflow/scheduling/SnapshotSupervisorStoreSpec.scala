/*
 * Drives the supervisor store, guardian service, wire server and supervisor runtime against a new
 * in-memory H2 database for each test, which the fixture builds from the schema scripts. Most
 * cases bind a store to a guardian, enroll it and claim a controller handle. They then push a boot
 * through prepare, dispatch, launch, proof and retirement, checking which steps are refused along
 * the way. Tests that fork /bin/cat through ManagedJvmIsolation destroy every managed process in a
 * finally block. Tests with a Unix socket run the wire server on a daemon thread, then close it,
 * join the thread and delete the socket file.
 */
package cn.obrotro.magic.workflow.scheduling

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import java.nio.channels.AsynchronousCloseException
import java.nio.file.{Files, Path}
import java.util.{Base64, UUID}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.*

/**
 * Each case gets its own database from the fixture, so rows and worker quota never carry over
 * between cases.
 */
class SnapshotSupervisorStoreSpec extends AnyWordSpec with Matchers:
  "supervisor control transactions" should:
    "keep a fork with failed identity lookup unknown instead of cancelling it as never started" in fixture { s =>
      /**
       * The private key goes to the guardian service and the base64 public key goes into the
       * binding. That binding is what verifyReceipt checks a STOP proof against in the
       * retirement-recovery case.
       */
      val keys = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
      val g = GuardianBinding("d", "host", "guardian", Base64.getEncoder.encodeToString(keys.getPublic.getEncoded))
      /**
       * The last argument is the worker limit. With 1, a single live boot blocks any successor
       * from being prepared, and re-enrolling with 2 is rejected.
       */
      val h = new SnapshotSupervisorStore(s, g, 1)
      h.enroll()
      /**
       * Claiming a controller returns an epoch-bearing handle. A later claim by another name
       * raises the epoch and fences this one.
       */
      val a = h.claimController("a")
      val manager = new ManagedJvmIsolation("d", 1)
      val service = new SnapshotGuardianService(h, manager, _ => new ProcessBuilder("/bin/cat"), keys.getPrivate)
      h.prepare(a, "identity-unknown", "profile")
      /**
       * The previous manager is kept so it can be restored in finally and still be consulted by
       * the test policy.
       */
      val previous = System.getSecurityManager
      val caller = Thread.currentThread()
      var denied = false
      /**
       * Denial happens only on the calling thread and only for "manageProcess" when Process.info
       * is on the stack. The fork itself succeeds and only the identity lookup afterwards fails.
       */
      val policy = new SecurityManager:
        override def checkPermission(permission: java.security.Permission): Unit =
          if Thread.currentThread() == caller then
            permission.getName match
              case "manageProcess" if Thread.currentThread().getStackTrace.exists(frame =>
                            frame.getClassName == "java.lang.Process" && frame.getMethodName == "info"
                          ) =>
                denied = true
                throw new SecurityException("test identity lookup denied after fork")
              case _ => ()
          // Every other permission check is passed on to the previous manager, if one is
          // installed, so the rest of the JVM behaves as before.
          if previous ne null then previous.checkPermission(permission)
      try
        try
          System.setSecurityManager(policy)
          // LAUNCH has to surface the SecurityException after the fork has already happened.
          intercept[SecurityException] { service.handle(a, "LAUNCH", JsObject("boot" -> JsString("identity-unknown"))) }
        finally System.setSecurityManager(previous)
        // This confirms the exception came from the identity lookup and not from some other check.
        denied shouldBe true
        // A fork whose identity is unknown is reported as UNKNOWN, not as never started.
        val inventory = service.handle(a, "INVENTORY", JsObject.empty)
        inventory.fields("identity-unknown").asJsObject.fields("status") shouldBe JsString("UNKNOWN")
        // Cancelling is refused because a child process may exist even though no identity was
        // recorded.
        intercept[IllegalArgumentException] {
          service.handle(a, "CANCEL", JsObject("boot" -> JsString("identity-unknown")))
        }
        // The store keeps the boot in dispatching, so it still counts against the worker limit of
        // 1.
        h.launch("identity-unknown").get.phase shouldBe "dispatching"
        // Both the store and the isolation manager refuse a second boot while the unknown fork
        // holds the only slot.
        intercept[IllegalArgumentException] { h.prepare(a, "successor", "profile") }
        intercept[IllegalStateException] { manager.launch("other", new ProcessBuilder("/bin/cat")) }
      finally manager.managed.foreach(_.process.destroyForcibly().waitFor())
    }

    "prune only proven ended active-owner sessions so a healthy worker can keep opening pages" in fixture { s =>
      val keys = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
      val g = GuardianBinding("d", "host", "guardian", Base64.getEncoder.encodeToString(keys.getPublic.getEncoded))
      val h = new SnapshotSupervisorStore(s, g, 1)
      h.enroll()
      val a = h.claimController("a")
      val manager = new ManagedJvmIsolation("d", 1)
      val service = new SnapshotGuardianService(h, manager, _ => new ProcessBuilder("/bin/cat"), keys.getPrivate)
      /**
       * A random name keeps concurrent or leftover socket files from colliding.
       */
      val socket = Path.of("/tmp", "sg-" + UUID.randomUUID().toString.take(12))
      /**
       * Server and client must share the same 32-byte secret; both use this array.
       */
      val secret = Array.fill(32)(1.toByte)
      val server = new SnapshotGuardianWire.Server(socket, secret, g, keys.getPrivate, service.handle)
      /**
       * run() blocks until the server is closed, and closing it from finally surfaces as
       * AsynchronousCloseException, which is swallowed.
       */
      val thread = new Thread(
        () =>
          try server.run()
          catch
            case _: AsynchronousCloseException => ()
        ,
        "guardian-prune-server"
      )
      // As a daemon, a server thread that fails to stop within the join timeout cannot keep the
      // JVM alive.
      thread.setDaemon(true)
      thread.start()
      /**
       * The observation lambda reads this flag on every tick, so flipping it changes what the next
       * tick sees.
       */
      var complete = false
      try
        // These are the ended session ids: 11 plus 13 through 1035, which is 1 + 1023 = 1024 ids.
        // Session 12 is deliberately absent.
        val ended = Vector(11L) ++ (13L to 1035L).toVector
        val runtime = new SnapshotSupervisorRuntime(
          h,
          a,
          new SnapshotGuardianWire.Client(socket, secret, a),
          (_, _) => SnapshotDatabaseObservation("mysql", complete, 1, 0, 0, "{}", 1000L, ended),
          "profile",
          100L
        )
        // The first tick launches the worker, which exposes workerBoot and its identity below.
        runtime.tick()
        val id = h.launch(runtime.workerBoot.get).get.identity.get
        val ha = s.ownership.get
        ha.registerOwner(id)
        // Sessions 11 and 12 go through registerSession; the remaining 4094 (13 to 4106) are
        // inserted directly, for 4096 in total.
        ha.registerSession(id.bootId, "mysql", "uuid", 10L, 11L, "target", "u")
        ha.registerSession(id.bootId, "mysql", "uuid", 10L, 12L, "source", "u")
        s.transaction { c =>
          (13L to 4106L).foreach(n =>
            s.update(
              c,
              "INSERT INTO pekko_snapshot_owner_sessions VALUES (?,?,?,?,?)",
              id.bootId, "mysql", n, "target", 0L
            )
          )
        }
        ha.knownSessions(id.bootId, "mysql").size shouldBe 4096
        // At 4096 known sessions, registering another one is refused.
        intercept[IllegalArgumentException] {
          ha.registerSession(id.bootId, "mysql", "uuid", 10L, 5000L, "target", "u")
        }
        // While the observation reports complete as false, a tick must not prune anything.
        runtime.tick()
        ha.knownSessions(id.bootId, "mysql").size shouldBe 4096
        complete = true
        // With complete true, the 1024 reported ended ids are pruned: 4096 − 1024 = 3072 remain,
        // 12 survives and 11 is gone.
        runtime.tick()
        val remaining = ha.knownSessions(id.bootId, "mysql")
        remaining.size shouldBe 3072
        remaining should contain(12L)
        remaining should not contain 11L
        // Once pruning frees capacity, the same registration that failed above now succeeds.
        ha.registerSession(id.bootId, "mysql", "uuid", 10L, 5000L, "target", "u")
        ha.knownSessions(id.bootId, "mysql") should contain(5000L)
      finally
        server.close()
        // The join is bounded so a stuck server thread cannot hang the test.
        thread.join(2000)
        Files.deleteIfExists(socket)
        manager.managed.foreach(_.process.destroyForcibly().waitFor())
    }

    "pause before drain transitions when guardian control disappears after receiving its proof" in fixture { s =>
      val keys = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
      val g = GuardianBinding("d", "host", "guardian", Base64.getEncoder.encodeToString(keys.getPublic.getEncoded))
      val h = new SnapshotSupervisorStore(s, g, 1)
      h.enroll()
      val a = h.claimController("a")
      val manager = new ManagedJvmIsolation("d", 1)
      val service = new SnapshotGuardianService(h, manager, _ => new ProcessBuilder("/bin/cat"), keys.getPrivate)
      h.prepare(a, "old", "profile")
      /**
       * LAUNCH is called directly on the service, and the identity it returns is decoded with the
       * wire format.
       */
      val id = service
        .handle(a, "LAUNCH", JsObject("boot" -> JsString("old")))
        .fields("identity")
        .convertTo[SnapshotOwnerIdentity](using SnapshotGuardianWire.identityFormat)
      s.ownership.get.registerOwner(id)
      // The registered owner and instance give the new controller something to fence and drain.
      s.ownership.get.registerInstance("old", "mysql", "uuid", 10L)
      val socket = Path.of("/tmp", "sg-" + UUID.randomUUID().toString.take(12))
      val secret = Array.fill(32)(1.toByte)
      val server = new SnapshotGuardianWire.Server(socket, secret, g, keys.getPrivate, service.handle)
      val thread = new Thread(
        () =>
          try server.run()
          catch
            case _: AsynchronousCloseException => ()
        ,
        "guardian-unit-server"
      )
      thread.setDaemon(true)
      thread.start()
      try
        // Claiming as b fences controller a; the runtime acts as b over the socket.
        val b = h.claimController("b")
        val client = new SnapshotGuardianWire.Client(socket, secret, b)
        // The event hook closes the server right after PROOF_RECORDED, so the guardian disappears
        // mid-sequence.
        val runtime = new SnapshotSupervisorRuntime(
          h,
          b,
          client,
          (_, _) => SnapshotDatabaseObservation("mysql", true, 0, 0, 0, "{}", 1000L),
          "profile",
          100L,
          (kind, _) => if kind == "PROOF_RECORDED" then server.close()
        )
        runtime.tick()
        // With the guardian gone, the old owner must stay fenced and not move on into drain
        // transitions.
        s.ownership.get.owner("old").get.phase shouldBe "fenced"
      finally
        server.close()
        thread.join(2000)
        Files.deleteIfExists(socket)
        manager.managed.foreach(_.process.destroyForcibly().waitFor())
    }

    "reject replacing the original capability even when a pending fork has no recorded PID" in fixture { s =>
      val keys = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
      val g = GuardianBinding("d", "host", "guardian", Base64.getEncoder.encodeToString(keys.getPublic.getEncoded))
      val h = new SnapshotSupervisorStore(s, g, 1)
      h.enroll()
      val a = h.claimController("a")
      // The first service is constructed while nothing is pending.
      new SnapshotGuardianService(h, new ManagedJvmIsolation("d", 1), _ => new ProcessBuilder("/bin/cat"), keys.getPrivate)
      h.prepare(a, "pending", "profile")
      // After dispatch, the boot is in dispatching with no process attached.
      h.dispatch(a, "pending")
      intercept[IllegalArgumentException] {
        // A second service with a fresh isolation manager is refused while that pending boot
        // exists.
        new SnapshotGuardianService(h, new ManagedJvmIsolation("d", 1), _ => new ProcessBuilder("/bin/cat"), keys.getPrivate)
      }
      h.launch("pending").get.phase shouldBe "dispatching"
    }

    "keep nested ownership reads on the admission transaction connection" in fixture { s =>
      // A read nested inside a transaction must reuse the outer connection object, not borrow
      // another one from the pool.
      s.transaction(outer => s.read(inner => inner eq outer) shouldBe true)
    }

    "roll back nested owner changes when the enclosing controller transaction fails" in fixture { s =>
      // An owner registered inside the failing transaction must not survive the rollback.
      intercept[IllegalStateException] {
        s.transaction { _ =>
          s.ownership.get.registerOwner(SnapshotOwnerIdentity("rollback", "d", 101L, "start"))
          throw new IllegalStateException("abort")
        }
      }
      s.ownership.get.owner("rollback") shouldBe None
    }

    "retain launch quota and reject stale controller writes after restart" in fixture { s =>
      val g = GuardianBinding("d", "host", "guardian", "public-key")
      val h = new SnapshotSupervisorStore(s, g, 1)
      h.enroll()
      val a = h.claimController("a")
      h.prepare(a, "worker", "profile")
      /**
       * A claim by a second name increments the epoch from 1 to 2.
       */
      val b = h.claimController("b")
      b.epoch shouldBe 2
      intercept[IllegalArgumentException] {
        // Writes wrapped in fenced(a) are rejected once a is stale, and the owner row is never
        // written.
        h.fenced(a)(s.ownership.get.registerOwner(SnapshotOwnerIdentity("foreign", "d", 102L, "start")))
      }
      s.ownership.get.owner("foreign") shouldBe None
      // The prepared boot from a still holds the single slot, even after a controller change.
      intercept[IllegalArgumentException] { h.prepare(b, "other", "profile") }
      h.launch("worker").get.phase shouldBe "prepared"
      // Re-claiming with the current holder's name returns the same handle with no new epoch.
      h.claimController("b") shouldBe b
    }

    "bind cancelled tickets permanently and never reuse a boot" in fixture { s =>
      val h = new SnapshotSupervisorStore(s, GuardianBinding("d", "h", "g", "key"), 1)
      h.enroll()
      val a = h.claimController("a")
      h.prepare(a, "cancel", "profile")
      // A cancelled boot can be neither dispatched nor prepared again, but it frees the slot for a
      // new boot name.
      h.cancel(a, "cancel")
      intercept[IllegalArgumentException] { h.dispatch(a, "cancel") }
      intercept[IllegalArgumentException] { h.prepare(a, "cancel", "profile") }
      h.prepare(a, "next", "profile").phase shouldBe "prepared"
    }

    "not rebind a live deployment to a new guardian or change its worker policy" in fixture { s =>
      val g = GuardianBinding("d", "h", "g", "key")
      val h = new SnapshotSupervisorStore(s, g, 1)
      h.enroll()
      // An enrolled deployment rejects a different guardian boot id and a different worker limit.
      intercept[IllegalArgumentException] { new SnapshotSupervisorStore(s, g.copy(bootId = "other"), 1).enroll() }
      intercept[IllegalArgumentException] { new SnapshotSupervisorStore(s, g, 2).enroll() }
    }

    "freeze the original isolation operation and require complete drain before retirement" in fixture { s =>
      val h = new SnapshotSupervisorStore(s, GuardianBinding("d", "h", "g", "key"), 1)
      h.enroll()
      val a = h.claimController("a")
      h.prepare(a, "w", "profile")
      h.dispatch(a, "w")
      val id = SnapshotOwnerIdentity("w", "d", 101L, "start")
      h.attach("w", id)
      s.ownership.get.registerOwner(id)
      s.ownership.get.registerInstance("w", "mysql", "uuid", 10L)
      val op = h.operation(a, "w")
      // A new controller gets the same operation value, so the original operation stays fixed.
      h.operation(h.claimController("b"), "w") shouldBe op
      val b = h.claimController("b")
      // Retirement is refused before revocation, isolation confirmation and drain observations
      // exist.
      intercept[IllegalArgumentException](h.retire(b, "w"))
      s.ownership.get.beginRevocation("w", op)
      s.ownership.get.confirmIsolation(SnapshotIsolationReceipt(op, id, "managed-child-jvm", 1L, "{}"))
      s.ownership.get.recordObservation("w", SnapshotDatabaseObservation("mysql", true, 0, 0, 0, "{}", 1000L), 100L)
      // There are two complete observations, taken at 1000 and 1200.
      s.ownership.get.recordObservation("w", SnapshotDatabaseObservation("mysql", true, 0, 0, 0, "{}", 1200L), 100L)
      // recordProof runs its body, a no-op here, under the controller handle.
      h.recordProof(b, "w", "trusted-local-proof")(())
      h.retire(b, "w")
      h.launch("w").get.phase shouldBe "retired"
    }

    "recover the guardian process slot when SQL retirement committed but RETIRE RPC never arrived" in fixture { s =>
      val keys = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
      val g = GuardianBinding("d", "host", "guardian", Base64.getEncoder.encodeToString(keys.getPublic.getEncoded))
      val h = new SnapshotSupervisorStore(s, g, 1)
      h.enroll()
      val a = h.claimController("a")
      val manager = new ManagedJvmIsolation("d", 1)
      val service = new SnapshotGuardianService(h, manager, _ => new ProcessBuilder("/bin/cat"), keys.getPrivate)
      h.prepare(a, "old", "profile")
      val id = service
        .handle(a, "LAUNCH", JsObject("boot" -> JsString("old")))
        .fields("identity")
        .convertTo[SnapshotOwnerIdentity](using SnapshotGuardianWire.identityFormat)
      try
        s.ownership.get.registerOwner(id)
        s.ownership.get.registerInstance("old", "mysql", "uuid", 10L)
        val op = h.operation(a, "old")
        s.ownership.get.beginRevocation("old", op)
        // STOP returns a response whose "proof" text is extracted for verification.
        val raw = SnapshotGuardianWire.text(
          service.handle(
            a,
            "STOP",
            JsObject(
              "boot" -> JsString("old"),
              "operation" -> JsString(op),
              "identity" -> id.toJson(using SnapshotGuardianWire.identityFormat)
            )
          ),
          "proof"
        )
        // The receipt is verified against the binding, identity and operation before
        // confirmIsolation runs inside recordProof.
        h.recordProof(a, "old", raw)(
          s.ownership.get.confirmIsolation(SnapshotGuardianWire.verifyReceipt(raw, g, id, op))
        )
        s.ownership.get.recordObservation("old", SnapshotDatabaseObservation("mysql", true, 0, 0, 0, "{}", 1000L), 100L)
        s.ownership.get.recordObservation("old", SnapshotDatabaseObservation("mysql", true, 0, 0, 0, "{}", 1200L), 100L)
        h.retire(a, "old")
        // No RETIRE call is made; an INVENTORY from a new controller alone must release the
        // managed process slot.
        service.handle(h.claimController("b"), "INVENTORY", JsObject.empty)
        manager.managed shouldBe empty
      finally manager.managed.foreach(_.process.destroyForcibly().waitFor())
    }

  /**
   * Creates a uniquely named in-memory H2 database in MySQL mode. DB_CLOSE_DELAY=-1 keeps it alive
   * while pooled connections come and go, until the pool is closed in finally.
   */
  private def fixture(f: TableSchedulingStore => Unit): Unit =
    val config = new HikariConfig()
    config.setJdbcUrl(s"jdbc:h2:mem:${UUID.randomUUID()};MODE=MySQL;DB_CLOSE_DELAY=-1")
    config.setUsername("sa")
    config.setMaximumPoolSize(4)
    val ds = new HikariDataSource(config)
    try
      val c = ds.getConnection
      try
        Vector(
          "db/h2/pekko-table-scheduling-schema.sql",
          "db/h2/pekko-snapshot-ownership-schema.sql",
          "db/h2/pekko-snapshot-supervisor-schema.sql"
        ).foreach { name =>
          val in = getClass.getClassLoader.getResourceAsStream(name)
          val sql =
            try scala.io.Source.fromInputStream(in).mkString
            finally in.close()
          // Each script is split on semicolons, and every non-empty statement runs on its own
          // Statement.
          sql.split(";").map(_.trim).filter(_.nonEmpty).foreach { q =>
            val st = c.createStatement()
            try st.execute(q)
            finally st.close()
          }
        }
      finally c.close()
      // The store is built on the populated pool, and the pool closes once the test body returns
      // or throws.
      f(new TableSchedulingStore(ds, SchedulingLimits(2, 1, 8, 1, 1024 * 1024, 8), true))
    finally ds.close()
