/*
 * Runs a single-threaded RPC server on a Unix domain socket in the private directory, serving one
 * connection at a time until QUIT_TEST clears the running flag. Each request's payload must carry
 * a valid MAC from auth.key, an unseen nonce and the current controller epoch before handle
 * dispatches it. Every reply is signed with an Ed25519 key made at startup, whose public half is
 * published in pin.json. LAUNCH forks a worker JVM only against a prepared durable launch row for
 * this guardian, and STOP caches isolation receipts so retries get the same receipt. All state
 * lives in local vars and mutable collections and is lost when the process ends.
 */
package cn.obrotro.magic.workflow.integration

import CdcJournalWindowSupport.*
import GuardianProbeWire.*
import cn.obrotro.magic.workflow.scheduling.*
import spray.json.*
import spray.json.DefaultJsonProtocol.*

import java.net.{ StandardProtocolFamily, UnixDomainSocketAddress }
import java.nio.channels.ServerSocketChannel
import java.nio.file.*
import java.sql.DriverManager
import java.util.{ Base64, UUID }
import scala.concurrent.duration.*
import scala.util.control.NonFatal

/** Independent authenticated RPC process. It owns the isolation manager, orchestration state, and observer. */
object GuardianProbeGuardian:
  /**
   * Exactly three arguments are required (schema, private directory, case directory); any other
   * count makes require throw before anything is opened.
   */
  def main(args: Array[String]): Unit =
    require(args.length == 3)
    val Array(schema, privateDirectory, caseDirectory) = args
    val anchor                                         = Path.of(privateDirectory)
    val dir                                            = Path.of(caseDirectory)
    val db                                             = GuardianProbeStore(schema, "probe-guardian")
    val observer                                       = MySqlOwnerDrainObserver(
      db.ha,
      _ =>
        DriverManager.getConnection(
          db.settings.url(schema) + "&connectionAttributes=pekko_owner:observer",
          db.settings.user,
          db.settings.password)
    )
    // These are vars because LOSE_CAPABILITY replaces them; the coordinator is built over the
    // manager, so both must be swapped together.
    var manager     = new ManagedJvmIsolation("takeover-experiment", 1)
    var coordinator = new SnapshotTakeoverCoordinator(db.ha, manager, observer.observe, 100L)
    // Random per process; durable launch rows must name it, and it is stamped into every response.
    val guardian    = UUID.randomUUID().toString
    val keys        = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val secret      = Files.readAllBytes(anchor.resolve("auth.key"))
    // Keyed by boot id. After LOSE_CAPABILITY these entries remain even though the new manager
    // holds no children for them.
    val identities  = scala.collection.mutable.Map.empty[String, SnapshotOwnerIdentity]
    val closed      = scala.collection.mutable.Set.empty[String]
    val receipts    = scala.collection.mutable.Map.empty[(String, String), SnapshotIsolationReceipt]
    // Never cleared and capped at 256, so once 256 requests have been accepted every later request
    // is rejected.
    val nonces      = scala.collection.mutable.Set.empty[String]
    // Fencing pair set only by BIND; every other method must match both exactly.
    var epoch       = 0L
    var controller  = ""
    var running     = true
    val server      = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
    server.bind(UnixDomainSocketAddress.of(anchor.resolve("rpc.sock")))
    // Written after bind and before GUARDIAN_READY, so a client that sees the ready event can
    // already verify signatures and match pid and start instant.
    Files.writeString(
      anchor.resolve("pin.json"),
      JsObject(
        "guardian"  -> JsString(guardian),
        "publicKey" -> JsString(Base64.getEncoder.encodeToString(keys.getPublic.getEncoded)),
        "pid"       -> JsNumber(ProcessHandle.current().pid()),
        "start"     -> JsString(ProcessHandle.current().info().startInstant().orElseThrow().toString)
      ).prettyPrint)
    emit("GUARDIAN_READY", "guardian" -> JsString(guardian))

    // Status comes from the current manager, so a boot launched before LOSE_CAPABILITY reports
    // UNKNOWN rather than ALIVE or EXITED.
    def inventory(): JsObject = JsObject(
      identities.toVector.map { (boot, id) =>
        val child = manager.managed.find(_.identity == id)
        boot -> JsObject(
          "identity" -> id.toJson,
          "status"   -> JsString(child.fold("UNKNOWN")(c => if c.process.isAlive then "ALIVE" else "EXITED"))
        )
      }.toMap)

    def handle(body: JsObject): JsObject =
      val method    = text(body, "method")
      val requested = number(body, "epoch")
      val who       = text(body, "controller")
      val a         = body.fields("args").asJsObject
      // BIND accepts a higher epoch from anyone or the same epoch from the same controller.
      // Example: at epoch 3 held by A, B binding 3 fails, B binding 4 succeeds, and A's later
      // epoch-3 requests fail.
      if method == "BIND" then
        require(requested > epoch || requested == epoch && who == controller, "stale controller")
        epoch = requested
        controller = who
        return JsObject("epoch" -> JsNumber(epoch))
      require(requested == epoch && who == controller, "stale controller")
      method match
        case "LAUNCH"          =>
          val boot = text(a, "boot")
          require(!closed(boot), "launch is tombstoned")
          // A boot already launched skips the fork and returns its recorded identity, making
          // LAUNCH idempotent per boot.
          if !identities.contains(boot) then
            require(
              db.launches.elements.exists { r =>
                val f = r.asJsObject.fields
                f("boot") == JsString(boot) && f("phase") == JsString("prepared") && f("guardian") == JsString(guardian)
              },
              "no matching durable launch intent")
            // Test gate: waits up to 30 seconds for fork.release before forking.
            if a.fields.get("beforeFork").contains(JsBoolean(true)) then
              emit("BEFORE_FORK", "boot" -> JsString(boot))
              awaitCondition("test before-fork gate", 30.seconds)(Files.exists(dir.resolve("fork.release")))
            // Creates or truncates this boot's command file before the worker starts.
            Files.writeString(dir.resolve(s"$boot.commands"), "")
            // The child runs the worker object with the same classpath; preBootstrap defaults to
            // false when absent.
            val builder = ProcessBuilder(
              Path.of(System.getProperty("java.home"), "bin", "java").toString,
              "-Xmx512m",
              "-Duser.timezone=UTC",
              "-cp",
              System.getProperty("java.class.path"),
              GuardianProbeWorker.getClass.getName.stripSuffix("$"),
              schema,
              boot,
              dir.toString,
              a.fields.getOrElse("preBootstrap", JsBoolean(false)).convertTo[Boolean].toString
            )
            builder.redirectErrorStream(true)
            builder.redirectOutput(dir.resolve(s"$boot.worker.log").toFile)
            builder.environment().put("RUN_MYSQL_SNAPSHOT_TAKEOVER", "1")
            // The identity is recorded only after launch returns, so a launch that throws leaves
            // nothing behind and a retry forks again.
            val child = manager.launch(boot, builder)
            identities.update(boot, child.identity)
            Files.writeString(dir.resolve(s"$boot.identity.json"), child.identity.toJson.prettyPrint)
            emit("LAUNCH_CREATED", "boot" -> JsString(boot), "identity" -> child.identity.toJson)
            // Held after the identity is recorded, so a retried LAUNCH returns the same identity
            // instead of forking twice.
            if a.fields.get("holdReply").contains(JsBoolean(true)) then
              awaitCondition("test launch reply gate", 30.seconds)(Files.exists(dir.resolve("reply.release")))
          JsObject("identity" -> identities(boot).toJson)
        case "LOSE_CAPABILITY" =>
          manager = new ManagedJvmIsolation("takeover-experiment", 1)
          coordinator = new SnapshotTakeoverCoordinator(db.ha, manager, observer.observe, 100L)
          JsObject("capabilityLost" -> JsBoolean(true))
        case "STOP"            =>
          val id        = a.fields("identity").convertTo[SnapshotOwnerIdentity]
          val operation = text(a, "operation")
          require(identities.get(id.bootId).contains(id), "launch identity mismatch")
          // Only a Some receipt is cached; if confirm yields None the reply carries null and a
          // later STOP calls confirm again.
          val receipt = receipts.get((id.bootId, operation)).orElse {
            manager.confirm(id, operation, terminate = true).map { r =>
              receipts.update((id.bootId, operation), r)
              r
            }
          }
          JsObject("receipt" -> receipt.map(_.toJson).getOrElse(JsNull))
        case "TICK"            =>
          coordinator.tick()
          JsObject("managed" -> JsNumber(manager.managed.size))
        // The loop checks running only before the next accept, so this reply is still signed and
        // sent.
        case "QUIT_TEST"       =>
          running = false
          JsObject("stopped" -> JsBoolean(true))
        case "INVENTORY"       => inventory()
        // Tombstones an unlaunched boot so LAUNCH rejects it later; repeating CANCEL is harmless.
        case "CANCEL"          =>
          val boot = text(a, "boot")
          require(
            !identities.contains(boot),
            "a launched worker cannot be cancelled as unstarted")
          closed += boot
          JsObject("closedWithoutLaunch" -> JsBoolean(true))
        case _                 => throw IllegalArgumentException("unknown laboratory command")

    try
      while running do
        val c             = server.accept()
        var nonce         = "unparsed"
        try
          val envelope      = read(c).parseJson.asJsObject
          val raw           = text(envelope, "payload")
          val body          = raw.parseJson.asJsObject
          nonce = text(body, "nonce")
          // Auth, nonce and handler failures become signed error replies carrying only the
          // exception class name; unparseable envelopes fall to the outer catch and get no reply.
          val result = try
            // The MAC is checked over the raw payload string, not re-serialized JSON.
            require(authenticated(raw, text(envelope, "mac"), secret), "authentication failed")
            require(
              !nonces(nonce) && nonces.size < 256,
              "replayed nonce or bounded nonce inventory exhausted")
            // The nonce is spent before handle runs, so even a failing command cannot be replayed.
            nonces += nonce
            JsObject("ok" -> JsBoolean(true), "result" -> handle(body))
          catch case NonFatal(e) => JsObject("ok" -> JsBoolean(false), "error" -> JsString(e.getClass.getSimpleName))
          val response = sign(
            JsObject(result.fields ++ Map("nonce" -> JsString(nonce), "guardian" -> JsString(guardian))),
            keys.getPrivate)
          // The exchange is logged before the reply is written to the socket.
          append(dir.resolve("guardian-wire.jsonl"), JsObject("request" -> envelope, "response" -> response))
          GuardianProbeWire.write(c, response)
        catch case NonFatal(e) => emit("RPC_CONNECTION_ENDED", "error" -> JsString(e.getClass.getSimpleName))
        finally c.close()
    finally
      server.close()
      db.close()
