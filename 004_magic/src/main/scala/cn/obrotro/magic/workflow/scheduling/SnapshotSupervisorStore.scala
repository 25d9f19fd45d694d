/*
 * Persists and checks one host's guardian enrollment, its controller claim and epoch, and the
 * lifecycle of worker launch tickets, using the `pekko_snapshot_host_control` and
 * `pekko_snapshot_worker_launches` tables through a `TableSchedulingStore`. Nearly every call
 * first loads the host row through `checked`, which fails unless the stored binding and worker cap
 * equal this instance's. Controller-side steps go through `fenced`, which rejects a
 * `SupervisorControl` whose boot or epoch no longer matches the row before running its body.
 * Tickets move from prepared to dispatching to launched to retired, or to cancelled before a
 * process identity is attached. `enroll` must run before anything that calls `checked`.
 */
package cn.obrotro.magic.workflow.scheduling

import java.sql.*
import java.util.UUID

final case class GuardianBinding(
  deploymentId: String,
  hostId: String,
  bootId: String,
  publicKey: String
) {
  // All four fields must be non-empty; only the three ids get length caps, so `publicKey` is
  // unbounded here.
  require(Vector(deploymentId, hostId, bootId, publicKey).forall(_.nonEmpty))
  require(deploymentId.length <= 255 && hostId.length <= 128 && bootId.length <= 128)
}

final case class SupervisorControl(
  guardian: GuardianBinding,
  bootId: String,
  epoch: Long
)

final case class SnapshotWorkerLaunch(
  bootId: String,
  profileHash: String,
  phase: String,
  identity: Option[SnapshotOwnerIdentity],
  operation: Option[String],
  proof: Option[String]
)

/**
 * Host-local management for the predeclared worker pool: guardian enrollment, controller epochs and managed launch
 * tickets. A launch ticket is only reserved while a worker slot is free.
 */
final class SnapshotSupervisorStore(
  val store: TableSchedulingStore,
  val binding: GuardianBinding,
  val maxWorkers: Int
) {
  // `store.ownership` must be defined because `ha` is used unguarded for owner lookups and quota
  // checks in `prepare`, `operation` and `retire`.
  require(maxWorkers > 0 && maxWorkers <= 1024 && store.ownership.nonEmpty)
  private val ha = store.ownership.get
  private val hostArgs: Seq[String] = List(binding.deploymentId, binding.hostId)

  /**
   * Returns None when the host was never enrolled. Otherwise the tuple holds the stored binding
   * (with `guardian_boot` as its bootId), the controller boot (a SQL NULL becomes None), the
   * controller epoch and `max_workers`.
   */
  private def host(c: Connection): Option[(GuardianBinding, Option[String], Long, Int)] =
    store.query(
      c,
      "SELECT * FROM pekko_snapshot_host_control WHERE deployment_id=? AND host_id=?",
      hostArgs
    )(r =>
      (
        GuardianBinding(r.getString("deployment_id"), r.getString("host_id"), r.getString("guardian_boot"),
          r.getString("public_key")),
        Option(r.getString("controller_boot")),
        r.getLong("controller_epoch"),
        r.getInt("max_workers")
      )).headOption

  private def checked(c: Connection): (GuardianBinding, Option[String], Long, Int) = {
    val h = host(c).getOrElse(
      throw new IllegalStateException("guardian deployment not enrolled")
    )
    // This is full case-class equality, so a guardian restarted with a new bootId or public key,
    // or with a different `maxWorkers`, fails with IllegalArgumentException instead of
    // re-enrolling.
    require(h._1 == binding && h._4 == maxWorkers, "guardian identity or capacity policy changed")
    h
  }

  /**
   * Enrolls this guardian with controller epoch 0, or verifies an existing enrollment.
   */
  def enroll(): Unit = store.transaction { c =>
    host(c) match
      // An existing row is only verified, never overwritten.
      case Some(_) => checked(c); ()
      case None =>
        store.update(
          c,
          "INSERT INTO pekko_snapshot_host_control (deployment_id,host_id,guardian_boot,public_key,max_workers,controller_epoch) VALUES (?,?,?,?,?,0)",
          binding.deploymentId,
          binding.hostId,
          binding.bootId,
          binding.publicKey,
          maxWorkers
        )
        ()
  }

  /**
   * Claims the controller for this guardian. The database epoch is persisted transactionally.
   * Re-asserting the current boot intentionally returns the same epoch.
   */
  def claimController(boot: String): SupervisorControl = store.transaction { c =>
    require(boot.nonEmpty && boot.length <= 128)
    val h = checked(c)
    // For example, if the row holds boot "a" at epoch 4, claiming "a" returns 4 and claiming "b"
    // writes 5. With no controller yet, the first claim yields 1. `addExact` throws rather than
    // wrapping past Long.MaxValue.
    val next = if h._2.contains(boot) then h._3 else math.addExact(h._3, 1L)
    store.update(
      c,
      "UPDATE pekko_snapshot_host_control SET controller_boot=?,controller_epoch=? WHERE deployment_id=? AND host_id=?",
      boot,
      next,
      binding.deploymentId,
      binding.hostId
    )
    SupervisorControl(binding, boot, next)
  }

  /**
   * Records or verifies the JVM incarnation of the embedded guardian; a changed pid/start pair is rejected.
   */
  def bindGuardianProcess(pid: Long, start: String): Unit = store.transaction { c =>
    checked(c)
    require(pid > 0L && start.nonEmpty)
    val previous = store.query(
      c,
      "SELECT guardian_pid,guardian_start FROM pekko_snapshot_host_control WHERE deployment_id=? AND host_id=?",
      hostArgs
    )(r =>
      Option(r.getObject(1)).map(_ => r.getLong(1) -> r.getString(2))).head
    // The first bind (None) passes. Later binds must repeat the same pid and start pair, so the
    // update then rewrites identical values.
    require(previous.forall(_ == pid -> start),
      "guardian JVM incarnation changed; old worker control cannot be adopted")
    store.update(
      c,
      "UPDATE pekko_snapshot_host_control SET guardian_pid=?,guardian_start=? WHERE deployment_id=? AND host_id=?",
      pid,
      start,
      binding.deploymentId,
      binding.hostId
    )
  }

  /**
   * Records the guardian's process-control capability; once set, a different one is rejected.
   */
  private[scheduling] def bindGuardianCapability(id: String): Unit = store.transaction { c =>
    checked(c)
    val previous = store.query(
      c,
      "SELECT guardian_capability FROM pekko_snapshot_host_control WHERE deployment_id=? AND host_id=?",
      hostArgs
    )(r =>
      Option(r.getString(1))).head
    // Same first-write-wins rule as the process binding: None accepts any id, and after that only
    // the stored id passes.
    require(previous.forall(_ == id), "original guardian process-control capability was replaced")
    store.update(
      c,
      "UPDATE pekko_snapshot_host_control SET guardian_capability=? WHERE deployment_id=? AND host_id=?",
      id,
      binding.deploymentId,
      binding.hostId
    )
  }

  /**
   * Stays None until `claimController` has set `controller_boot`, and throws if the host is not
   * enrolled.
   */
  def current: Option[SupervisorControl] =
    store.read { c =>
      val h = checked(c)
      h._2.map(SupervisorControl(binding, _, h._3))
    }

  /** Rejects a superseded boot/epoch in the same transaction before running `f`. */
  def fenced[A](control: SupervisorControl)(f: => A): A = store.transaction { c =>
    val h = checked(c)
    // All three must hold: the same guardian, the row's current controller boot, and the row's
    // current epoch. A claim by another boot bumps the epoch and fails every older control here.
    require(
      control.guardian == binding &&
        h._2.contains(control.bootId) &&
        h._3 == control.epoch,
      "stale supervisor control epoch"
    )
    f
  }

  def pause(control: SupervisorControl, reason: String): Unit =
    // The reason is truncated to 255 characters. Only the column is set; nothing in this class
    // reads `pause_reason`.
    fenced(control)(store.read(c =>
      store.update(
        c,
        "UPDATE pekko_snapshot_host_control SET pause_reason=? WHERE deployment_id=? AND host_id=?",
        reason.take(255),
        binding.deploymentId,
        binding.hostId
      )))

  def clearPause(control: SupervisorControl): Unit =
    fenced(control)(store.read(c =>
      store.update(
        c,
        "UPDATE pekko_snapshot_host_control SET pause_reason=NULL WHERE deployment_id=? AND host_id=?",
        binding.deploymentId,
        binding.hostId
      )))

  /**
   * An identity is built only when `process_id` is non-null, reusing the row's boot and deployment
   * ids.
   */
  private def decode(r: ResultSet) = SnapshotWorkerLaunch(
    r.getString("boot_id"),
    r.getString("profile_hash"),
    r.getString("phase"),
    Option(r.getObject("process_id")).map(_ =>
      SnapshotOwnerIdentity(
        r.getString("boot_id"),
        r.getString("deployment_id"),
        r.getLong("process_id"),
        r.getString("start_identity"))),
    Option(r.getString("operation_id")),
    Option(r.getString("signed_proof"))
  )

  /**
   * Filtering on `guardian_boot` hides tickets created under an earlier guardian boot from every
   * lookup here.
   */
  private def launch(c: Connection, boot: String): Option[SnapshotWorkerLaunch] =
    store.query(
      c,
      "SELECT * FROM pekko_snapshot_worker_launches WHERE boot_id=? AND deployment_id=? AND host_id=? AND guardian_boot=?",
      List(boot, binding.deploymentId, binding.hostId, binding.bootId)
    )(decode).headOption

  /** Read-only lookup of a launch ticket; needs no controller epoch. */
  def launch(boot: String): Option[SnapshotWorkerLaunch] = store.read(c => launch(c, boot))

  /**
   * Counts non-terminal tickets for this guardian boot. LIMIT `maxWorkers` + 1 is enough to tell
   * whether the cap is reached; with 4 workers, at most 5 rows come back.
   */
  def pending: Vector[SnapshotWorkerLaunch] = store.read { c =>
    store.query(
      c,
      "SELECT * FROM pekko_snapshot_worker_launches WHERE deployment_id=? AND host_id=? AND guardian_boot=? AND phase NOT IN ('retired','cancelled') ORDER BY boot_id LIMIT ?",
      Seq(binding.deploymentId, binding.hostId, binding.bootId, maxWorkers + 1)
    )(decode)
  }

  def prepare(control: SupervisorControl, boot: String, profile: String): SnapshotWorkerLaunch =
    fenced(control):
      // The boot id must be 1 to 128 alphanumerics or hyphens, and the profile hash 1 to 64
      // characters.
      require(boot.matches("[A-Za-z0-9-]{1,128}") && profile.nonEmpty && profile.length <= 64)
      store.read { c =>
        // Unlike `launch`, this check spans all deployments, hosts and guardian boots, so a boot
        // id is single-use globally.
        require(
          store.query(c, "SELECT boot_id FROM pekko_snapshot_worker_launches WHERE boot_id=?", List(boot))(
            _.getString(1)).isEmpty,
          "worker boot cannot be reused"
        )
        // With `maxWorkers` = 2 and one prepared plus one launched ticket, `pending.size` is 2 and
        // this fails until one is retired or cancelled. An existing owner record for the boot also
        // blocks it.
        require(ha.owner(boot).isEmpty && pending.size < maxWorkers, "worker slots remain charged")
        store.update(
          c,
          "INSERT INTO pekko_snapshot_worker_launches (boot_id,deployment_id,host_id,guardian_boot,profile_hash,phase) VALUES (?,?,?,?,?,'prepared')",
          boot,
          binding.deploymentId,
          binding.hostId,
          binding.bootId,
          profile
        )
        // Re-reads the row so the caller gets the stored ticket.
        launch(c, boot).get
      }

  def dispatch(control: SupervisorControl, boot: String): SnapshotWorkerLaunch =
    fenced(control)(store.read { c =>
      val t = launch(c, boot).get
      // Repeatable: only prepared moves to dispatching, while dispatching or launched tickets are
      // returned unchanged. A missing ticket throws NoSuchElementException from `.get`.
      require(Set("prepared", "dispatching", "launched").contains(t.phase), "launch is terminal")
      if t.phase == "prepared" then
        store.update(c, "UPDATE pekko_snapshot_worker_launches SET phase='dispatching' WHERE boot_id=?", boot)
      launch(c, boot).get
    })

  /**
   * Not fenced by a controller epoch; it only needs enrollment. The identity must name this boot
   * and deployment, and a ticket that already has an identity accepts only the same one again.
   */
  private[scheduling] def attach(boot: String, id: SnapshotOwnerIdentity): Unit = store.transaction { c =>
    checked(c)
    val t = launch(c, boot).get
    require(id.bootId == boot && id.deploymentId == binding.deploymentId &&
      Set("dispatching", "launched").contains(t.phase))
    require(t.identity.forall(_ == id), "worker launch identity changed")
    store.update(
      c,
      "UPDATE pekko_snapshot_worker_launches SET phase='launched',process_id=?,start_identity=? WHERE boot_id=?",
      id.pid,
      id.startIdentity,
      boot
    )
    ()
  }

  def cancel(control: SupervisorControl, boot: String): Unit =
    fenced(control)(store.read { c =>
      val t = launch(c, boot).get
      // Cancellation is refused once a process identity is attached; repeating it on a cancelled
      // ticket is allowed.
      require(t.identity.isEmpty && Set("prepared", "dispatching", "cancelled").contains(t.phase))
      store.update(c, "UPDATE pekko_snapshot_worker_launches SET phase='cancelled' WHERE boot_id=?", boot); ()
    })

  def operation(control: SupervisorControl, boot: String): String =
    fenced(control)(store.read { c =>
      val t = launch(c, boot).get
      require(t.phase == "launched")
      // Prefers the ticket's stored id, then the owner record's operation, then a fresh random
      // UUID. Because the result is stored, later calls return the same id.
      val op = t.operation.getOrElse(
        ha.owner(boot).flatMap(_.operation).getOrElse(UUID.randomUUID().toString)
      )
      store.update(c, "UPDATE pekko_snapshot_worker_launches SET operation_id=? WHERE boot_id=?", op, boot)
      op
    })

  def recordProof(control: SupervisorControl, boot: String, raw: String)(confirm: => Unit): Unit =
    fenced(control)(store.read { c =>
      val t = launch(c, boot).get
      // A proof needs a launched ticket that already has an operation id, and it can only be
      // rewritten with the identical value.
      require(t.phase == "launched" && t.operation.nonEmpty)
      require(t.proof.forall(_ == raw), "isolation proof changed")
      store.update(c, "UPDATE pekko_snapshot_worker_launches SET signed_proof=? WHERE boot_id=?", raw, boot)
      // `confirm` runs only after the checks and the write have succeeded.
      confirm
    })

  def retire(control: SupervisorControl, boot: String): Unit = fenced(control):
    store.read: c =>
      val t     = launch(c, boot).get
      val owner = ha.owner(boot)
      // Retirement is repeatable. A launched ticket qualifies only with a proof, an owner in
      // `db_drained` or `startup_failed`, and no outstanding quota.
      require(
        t.phase == "retired" ||
          t.phase == "launched" && t.proof.nonEmpty && owner
            .exists(o => Set("db_drained", "startup_failed").contains(o.phase)) && !ha.hasOutstandingQuota(boot),
        "worker retirement is unconfirmed"
      )
      store.update(c, "UPDATE pekko_snapshot_worker_launches SET phase='retired' WHERE boot_id=?", boot)
      ()

  /** Checks that a launched worker matches its ticket's identity and profile and has no operation yet. */
  def verifyWorker(boot: String, id: SnapshotOwnerIdentity, profile: String): Unit =
    // Needs enrollment but no controller epoch. Because it requires an empty operation, it
    // succeeds only before `operation` assigns an id.
    store.read { c =>
      checked(c)
      val t = launch(c, boot).getOrElse(throw new IllegalArgumentException("missing managed launch ticket"))
      require(t.phase == "launched" && t.identity.contains(id) && t.profileHash == profile && t.operation.isEmpty)
    }
}
