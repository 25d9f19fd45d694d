/*
 * Runs one supervisor pass for a guardian probe: it takes an exclusive file lock in the private
 * directory, binds a Client to the guardian with a fresh controller id and a store epoch, then
 * follows the mode. Mode "A" records a prepared boot, launches a worker and waits for a stop file.
 * Any other mode reads the guardian inventory and retires each unretired launch, by cancelling or
 * by stopping it and proving isolation, drain and quota return, then launches a recovery worker
 * and waits for the work to complete. A non-fatal error writes a pause record instead, and the
 * store, lock and channel are released at the end.
 */
package cn.obrotro.magic.workflow.integration

import java.nio.channels.FileChannel
import java.nio.file.{Files, Path, StandardOpenOption}
import java.sql.DriverManager
import java.util.UUID

import scala.concurrent.duration.DurationInt
import scala.util.control.NonFatal

import spray.json._

import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport._
import cn.obrotro.magic.workflow.integration.GuardianProbeWire._
import cn.obrotro.magic.workflow.scheduling.MySqlOwnerDrainObserver

/** Probe supervisor: mode "A" prepares and launches a worker; any other mode reconciles the guardian
  * inventory, retires the old launches and starts a recovery worker. */
object GuardianProbeSupervisor {
  def main(args: Array[String]): Unit = {
    // Arguments are positional: schema, private directory, case directory, mode and scenario; any
    // other count fails before the lock is opened.
    require(args.length == 5)
    val Array(schema, privateDirectory, caseDirectory, mode, scenario) = args
    val dir = Path.of(caseDirectory)
    val anchor = Path.of(privateDirectory)
    val controller = UUID.randomUUID().toString
    val channel = FileChannel.open(anchor.resolve("supervisor.lock"), StandardOpenOption.CREATE,
      StandardOpenOption.WRITE)
    // tryLock returns null while another process holds the lock, so a second supervisor on the
    // same private directory reports LOCK_BLOCKED and exits without opening the store.
    val lock = channel.tryLock()
    if (lock == null) { emit("LOCK_BLOCKED"); channel.close(); return }
    val db = new GuardianProbeStore(schema, "probe-supervisor")
    try {
      val epoch = db.epoch(controller)
      val client = new Client(anchor, dir.resolve(s"$mode-wire.jsonl"), controller, epoch)
      client.request("BIND"); emit("CONTROLLER_BOUND", "epoch" -> JsNumber(epoch), "controller" -> JsString(controller))
      if (mode == "A") {
        val boot = UUID.randomUUID().toString
        // The prepare row and the old-boot file are written before LAUNCH, so a later recovery
        // pass can find this boot even if the launch never happens.
        db.prepare(boot, epoch); Files.writeString(dir.resolve("old-boot"), boot)
        emit("PREPARED", "boot" -> JsString(boot))
        // Only in scenario S2_PREPARED does the pass stop between prepare and launch, until
        // prepared.release appears, for up to 30 seconds.
        if (scenario == "S2_PREPARED") awaitCondition("test prepared intent gate", 30.seconds)(
          Files.exists(dir.resolve("prepared.release")))
        // Each flag is true only for its own scenario name, so at most one of them is set.
        val launched = client.request("LAUNCH", JsObject(
          "boot" -> JsString(boot),
          "beforeFork" -> JsBoolean(scenario == "S2_FORK_PENDING"),
          "holdReply" -> JsBoolean(scenario == "S3_ACK_LOST"),
          "preBootstrap" -> JsBoolean(scenario == "S4_PRE_BOOTSTRAP")))
        db.phase(boot, "launched")
        emit("SUPERVISOR_READY", "identity" -> launched.fields("identity"))
        awaitCondition("test controller exit gate", 240.seconds)(Files.exists(dir.resolve("A.stop")))
      } else {
        val inventory = client.request("INVENTORY"); write(dir, "reconstructed.json", inventory)
        // Retired launches are skipped, so a rerun of recovery handles only launches left open.
        val entries = db.launches.elements.map(_.asJsObject)
          .filter(_.fields("phase") != JsString("retired"))
        entries.foreach { entry =>
          val boot = text(entry, "boot")
          require(text(entry, "guardian") == client.guardian, "guardian incarnation changed")
          inventory.fields.get(boot) match {
            // A boot missing from the inventory gets CANCEL and is retired with no stop or
            // receipt.
            case None =>
              client.request("CANCEL", JsObject("boot" -> JsString(boot))); db.phase(boot, "retired")
              emit("UNSTARTED_CLOSED", "boot" -> JsString(boot))
            case Some(value) =>
              val record = value.asJsObject
              require(text(record, "status") != "UNKNOWN", "guardian process capability is unavailable")
              val identity = record.fields("identity").convertTo[cn.obrotro.magic.workflow.scheduling
                .SnapshotOwnerIdentity]
              require(identity.bootId == boot, "reconstructed launch mismatch")
              db.ha.owner(boot).foreach { owner =>
                require(owner.identity == identity, "SQL owner identity mismatch")
              }
              // With an SQL owner row the operation id comes from beginRevocation; without one it
              // is a random id that the receipt must still echo.
              val operation = db.ha.owner(boot).map(_ => db.ha.beginRevocation(boot, UUID.randomUUID().toString))
                .getOrElse(UUID.randomUUID().toString)
              val result = client.request("STOP", JsObject("identity" -> identity.toJson,
                "operation" -> JsString(operation)))
              require(result.fields("receipt") != JsNull, "guardian exit is unconfirmed")
              val receipt = result.fields("receipt").convertTo[cn.obrotro.magic.workflow
                .scheduling.SnapshotIsolationReceipt]
              require(receipt.identity == identity && receipt.operationId == operation, "receipt binding mismatch")
              write(dir, "exit-receipt.json", receipt.toJson)
              // A boot with no owner row only needs recordFailedStart to accept the receipt;
              // otherwise isolation is confirmed, drain is observed and the quota is returned.
              if (db.ha.owner(boot).isEmpty) require(db.ha.recordFailedStart(receipt),
                "startup identity changed; refuse laboratory shortcut")
              else {
                require(db.ha.confirmIsolation(receipt), "production isolation recording rejected")
                write(dir, "after-proof-recorded.json", db.capture)
                val observer = new MySqlOwnerDrainObserver(db.ha, _ =>
                  DriverManager.getConnection(db.settings.url(schema) +
                    "&connectionAttributes=pekko_owner:observer",
                    db.settings.user, db.settings.password))
                // Each poll observes every instance of the boot, appends its evidence and records
                // it; polling ends once the owner phase reads db_drained.
                awaitCondition("all original worker resources drained", 30.seconds) {
                  db.ha.instances(boot).foreach { i =>
                    val observation = observer.observe(boot, i)
                    append(dir.resolve("observations.jsonl"), observation.evidence.parseJson)
                    db.ha.recordObservation(boot, observation, 100L)
                  }
                  db.ha.owner(boot).exists(_.phase == "db_drained")
                }
                write(dir, "drained-before-quota-return.json", db.capture)
                // Quota is released only after the drain, then checked to be fully returned.
                db.ha.releaseDrained(boot, 16)
                require(!db.ha.hasOutstandingQuota(boot), "old quota still charged")
                write(dir, "after-quota-return.json", db.capture)
              }
              // Marking the launch retired comes last, so a failure earlier leaves it open for the
              // next pass.
              client.request("TICK"); db.phase(boot, "retired")
          }
        }
        val boot = UUID.randomUUID().toString
        db.prepare(boot, epoch)
        val fresh = client.request("LAUNCH", JsObject("boot" -> JsString(boot)))
        db.phase(boot, "launched")
        emit("RECOVERY_WORKER_CREATED", "identity" -> fresh.fields("identity"))
        // The replacement worker gets RELEASE only after its log holds a CUTPOINT record.
        awaitCondition("replacement reader reached the real source gate", 45.seconds) {
          val f = dir.resolve(s"$boot.worker.log"); Files.exists(f) && Files.readString(f).contains("\"kind\":\"CUTPOINT\"") }
        Files.writeString(dir.resolve(s"$boot.commands"), "RELEASE\n", StandardOpenOption.APPEND)
        // Completion is judged by the state of table-00 alone.
        awaitCondition("original execution completed", 60.seconds)(
          db.store.get("table-00").exists(_.state == "completed"))
        write(dir, "supervisor-final.json", db.capture); emit("RECOVERY_COMPLETED")
      }
    } catch {
      // The message has the database password replaced and a null message becomes empty before it
      // is written with the captured state.
      case NonFatal(error) =>
        write(dir, s"$mode-pause.json", JsObject("safePause" -> JsBoolean(true),
          "errorClass" -> JsString(error.getClass.getName),
          "message" -> JsString(Option(error.getMessage).getOrElse("").replace(db.settings.password,
            "<redacted>")), "state" -> db.capture))
        emit("SAFE_PAUSE", "error" -> JsString(error.getClass.getSimpleName))
    } finally { db.close(); lock.release(); channel.close() }
  }
}
