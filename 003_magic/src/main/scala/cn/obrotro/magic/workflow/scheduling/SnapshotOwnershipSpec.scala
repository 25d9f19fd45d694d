/*
 * Exercises the ownership handoff between worker owners, from owner registration to quota release.
 * Each case gets a fresh MySQL-mode H2 database from `fixture`, which builds a
 * `TableSchedulingStore` with ownership enabled and passes it along with its ownership store. Most
 * cases then follow one order: register owners and instances, enqueue and claim a grant, acquire a
 * permit and bind, begin revocation, confirm isolation, record observations, and release drained
 * quota. Some cases launch real child processes through `ManagedJvmIsolation` and drive
 * `SnapshotTakeoverCoordinator.tick` to check slot and boot bookkeeping.
 */
package cn.obrotro.magic.workflow.scheduling

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import java.util.UUID
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future}

class SnapshotOwnershipSpec extends AnyWordSpec with Matchers {
  /**
   * The two identities differ in id, in the numeric field and in the last string, so they act as
   * separate owners competing for the same grant.
   */
  private val ownerA = SnapshotOwnerIdentity("a", "managed-jvm", 101L, "start-a")
  private val ownerB = SnapshotOwnerIdentity("b", "managed-jvm", 102L, "start-b")
  /**
   * This one table definition is enqueued by most cases; `d.copy("other")` gives a second
   * definition that differs only in its first field.
   */
  private val d = ScheduledTableDefinition("w", 1L, "{}", TableResourceDemand("mysql", "mysql", 1, 1024))

  /**
   * The random database name keeps cases from sharing tables. DB_CLOSE_DELAY=-1 keeps the
   * in-memory database alive after the setup connection closes. A pool of 4 leaves room for the
   * two concurrent acquires in the serialization case.
   */
  private def fixture(f: (TableSchedulingStore, SnapshotOwnershipStore) => Unit): Unit = {
    val config = new HikariConfig()
    config.setJdbcUrl(s"jdbc:h2:mem:${UUID.randomUUID};MODE=MySQL;DB_CLOSE_DELAY=-1")
    config.setUsername("sa")
    config.setMaximumPoolSize(4)
    val ds = new HikariDataSource(config)
    try {
      val c = ds.getConnection
      // The scheduling schema is loaded before the ownership schema.
      try Vector(
        "db/h2/pekko-table-scheduling-schema.sql",
        "db/h2/pekko-snapshot-ownership-schema.sql"
      ).foreach { path =>
        val in = getClass.getClassLoader.getResourceAsStream(path)
        val sql = try scala.io.Source.fromInputStream(in).mkString finally in.close()
        // Each script is cut at every semicolon, so no statement in these scripts may contain one
        // inside a literal.
        sql.split(";").map(_.trim).filter(_.nonEmpty).foreach { statement =>
          val q = c.createStatement(); try q.execute(statement) finally q.close()
        }
      } finally c.close()
      val store = new TableSchedulingStore(ds, SchedulingLimits(2, 1, 8, 1, 1048576L, 8), ownershipEnabled = true)
      // The ownership store exists only because ownershipEnabled = true above; otherwise this get
      // would throw.
      f(store, store.ownership.get)
    } finally ds.close()
  }

  /**
   * With `empty` set, both count fields are 0, and otherwise both are 1. For example,
   * `observation(empty = false)` yields 1 and 1 with `complete` true at 1000.
   */
  private def observation(empty: Boolean = true, complete: Boolean = true, at: Long = 1000L) =
    SnapshotDatabaseObservation(
      "mysql", complete, if (empty) 0 else 1, if (empty) 0 else 1, 0, "{}", at
    )

  "managed snapshot ownership" should {
    "retire an unregistered dead startup without reusing its boot or leaking a worker slot" in fixture { (_, h) =>
      // With `maxWorkers` at 1, a slot kept by the failed child would make the later launch fail.
      val manager = new ManagedJvmIsolation("test-domain", maxWorkers = 1)
      // The observation function ignores its arguments and returns an empty, complete observation
      // each time.
      val coordinator = new SnapshotTakeoverCoordinator(h, manager, (_, _) => observation(), minObservationIntervalMillis = 100L)
      // This child exits with status 1 without ever registering an owner.
      val failed = manager.launch("bad-start", new ProcessBuilder("/bin/sh", "-c", "sleep 0.1; exit 1"))
      // Waiting makes the child dead before the tick, so a single tick has to find and retire it.
      failed.process.waitFor()
      coordinator.tick()
      manager.managed shouldBe empty
      h.owner("bad-start").get.phase shouldBe "startup_failed"
      // The name of a retired startup stays taken, even for a fresh process.
      intercept[IllegalArgumentException] { manager.launch("bad-start", new ProcessBuilder("/bin/cat")) }
      // With maxWorkers = 1 this launch succeeds only if the failed child's slot was returned.
      val next = manager.launch("good-start", new ProcessBuilder("/bin/cat"))
      try next.process.isAlive shouldBe true finally next.process.destroyForcibly().waitFor()
    }

    "deduplicate old Journal watermarks and preserve the original scheduled execution across takeover" in fixture { (s, h) =>
      s.register(d)
      // A trigger at the supplied watermark counts as already handled: it returns duplicate and
      // leaves the table registered.
      h.submitScheduled("w", "cron", 1000L, "cron-1000", Some(1000L), "ignored") shouldBe ("duplicate", "cron-1000")
      s.get("w").get.state shouldBe "registered"

      // A trigger above the watermark is accepted and returns the supplied execution id, and the
      // trigger is recorded against that execution.
      h.submitScheduled("w", "cron", 2000L, "cron-2000", Some(1000L), "scheduled-e") shouldBe ("accepted", "scheduled-e")
      h.scheduledTrigger("scheduled-e").get.triggerId shouldBe "cron-2000"

      // A takeover replay of the original event must return the original
      // outcome, not skip against the execution it just created.
      h.submitScheduled("w", "cron", 2000L, "cron-2000", None, "different") shouldBe ("duplicate", "cron-2000")
      // A new trigger while the execution is active is skipped. It returns the running execution
      // id and adds its time to `skippedTriggers`.
      h.submitScheduled("w", "cron", 3000L, "cron-3000", None, "different") shouldBe ("skipped", "scheduled-e")
      h.skippedTriggers("w").map(_.scheduledAt) shouldBe Vector(3000)

      // An older Journal event arriving after a later watermark is ignored.
      h.submitScheduled("w", "cron", 2500L, "cron-2500", None, "older") shouldBe ("duplicate", "cron-2500")
      // None of the replays or skips replaced the execution.
      s.get("w").get.executionId shouldBe Some("scheduled-e")
    }

    "deny a foreign writer and retain quota while the old process is only suspected" in fixture { (s, h) =>
      h.registerOwner(ownerA)
      h.registerOwner(ownerB)
      h.registerInstance("a", "mysql", "uuid", 10L)
      s.enqueue(d, "e", "r")
      val g = s.claim(1).head
      // The first permit on a grant has generation 1.
      h.acquire(g, "a").get.generation shouldBe 1
      s.bind(g, "a") shouldBe true

      // Beginning revocation only suspects `a`; its grant, ownership and quota stay in place.
      h.beginRevocation("a", "op-a")
      // While `a` is suspected, `b` cannot take the grant.
      h.acquire(g, "b") shouldBe None
      // Even the holder's own release is refused during revocation, so the quota stays charged and
      // `claim` finds nothing.
      s.release(g, "ready", releaseConfirmed = true, caller = Some("a")) shouldBe false
      s.get("w").get.owner shouldBe Some("a")
      s.claim(1) shouldBe empty
    }

    "require both isolation and two complete empty observations before returning quota" in fixture { (s, h) =>
      h.registerOwner(ownerA)
      h.registerOwner(ownerB)
      h.registerInstance("a", "mysql", "uuid", 10L)
      s.enqueue(d, "e", "r")
      val old = s.claim(1).head
      h.acquire(old, "a")
      s.bind(old, "a")

      // Without a confirmed isolation an empty observation is not a proof.
      h.recordObservation("a", observation(), 100L) shouldBe false
      h.beginRevocation("a", "op-a")
      // The receipt matches both the operation id and the registered identity of `a`.
      h.confirmIsolation(SnapshotIsolationReceipt("op-a", ownerA, "managed-child-jvm", 1234L, "{}")) shouldBe true
      // A non-empty observation is not a proof, even after isolation.
      h.recordObservation("a", observation(empty = false), 100L) shouldBe false
      h.recordObservation("a", observation(complete = false, at = 1200L), 100L) shouldBe false
      // No quota is released before a proof exists.
      h.releaseDrained("a", 8) shouldBe 0
      // The incomplete observation at 1200 broke the run, so 1400 starts a new one and 1600, which
      // is 200 apart, completes it.
      h.recordObservation("a", observation(at = 1400L), 100L) shouldBe false
      h.recordObservation("a", observation(at = 1600L), 100L) shouldBe true
      h.releaseDrained("a", 8) shouldBe 1

      val next = s.claim(1).head
      next.id should not be old.id
      val permit = h.acquire(next, "b").get
      // Takeover raises the generation to 2 but keeps the original execution id.
      permit.generation shouldBe 2
      permit.executionId shouldBe "e"
      // A late release from the old owner is refused.
      s.release(old, "completed", releaseConfirmed = true, caller = Some("a")) shouldBe false
      s.bind(next, "b") shouldBe true
    }

    "reject a receipt for a different boot identity or operation" in fixture { (_, h) =>
      h.registerOwner(ownerA)
      h.beginRevocation("a", "op-a")
      // The operation id does not match.
      h.confirmIsolation(SnapshotIsolationReceipt("wrong", ownerA, "managed-child-jvm", 1L, "{}")) shouldBe false
      // The operation matches, but the identity differs from `ownerA` in its last field.
      h.confirmIsolation(
        SnapshotIsolationReceipt("op-a",
          ownerA.copy("a", "managed-jvm", 101L, "reused-pid"), "managed-child-jvm", 1L, "{}")
      ) shouldBe false
      // Neither rejected receipt moves the owner past revoking.
      h.owner("a").get.phase shouldBe "revoking"
    }

    "retain writer ownership across normal window quota release" in fixture { (s, h) =>
      h.registerOwner(ownerA)
      h.registerOwner(ownerB)
      s.enqueue(d, "e", "r")
      val first = s.claim(1).head
      h.acquire(first, "a")
      s.bind(first, "a")
      // A normal release by the holder succeeds and returns the quota.
      s.release(first, "ready", releaseConfirmed = true, caller = Some("a")) shouldBe true
      val next = s.claim(1).head
      // Writer ownership outlives the quota release, so `b` is denied while `a` gets a permit
      // again at generation 1.
      h.acquire(next, "b") shouldBe None
      h.acquire(next, "a").get.generation shouldBe 1
    }

    "hold the start budget throughout Journal recovery and reuse an idempotent permit" in fixture { (s, h) =>
      h.registerOwner(ownerA)
      s.enqueue(d, "e", "r")
      // A second table is queued so the final `claim` can show whether budget is free.
      s.enqueue(d.copy("other"), "e2", "r2")
      val g = s.claim(1).head
      val first = h.acquire(g, "a").get
      // A repeated acquire by the same owner returns an equal permit instead of a new one.
      h.acquire(g, "a") shouldBe Some(first)
      s.get("w").get.state shouldBe "recovering"
      // The recovering table still holds the only start budget, so the other table cannot be
      // claimed.
      s.claim(1) shouldBe empty
    }

    "seal the instance manifest and keep a second unknown instance from permitting recovery" in fixture { (_, h) =>
      h.registerOwner(ownerA)
      h.registerInstance("a", "mysql", "uuid", 10L)
      h.registerInstance("a", "other", "uuid2", 20L)
      h.beginRevocation("a", "op-a")
      h.confirmIsolation(SnapshotIsolationReceipt("op-a", ownerA, "managed-child-jvm", 1L, "{}")) shouldBe true
      // After isolation is confirmed, the instance list is sealed and late registration throws.
      intercept[IllegalStateException] { h.registerInstance("a", "late", "uuid3", 30L) }

      // These observations name only the mysql instance, so the second instance never gets a proof
      // and the owner stays in drain_wait.
      h.recordObservation("a", observation(at = 1000L), 100L) shouldBe false
      h.recordObservation("a", observation(at = 1200L), 100L) shouldBe false
      h.owner("a").get.phase shouldBe "drain_wait"
    }

    "reject a fixed endpoint whose server UUID or boot changed across worker starts" in fixture { (_, h) =>
      h.registerOwner(ownerA)
      h.registerOwner(ownerB)
      h.registerInstance("a", "mysql", "uuid", 10000L)

      // The same endpoint with a different server id is rejected.
      intercept[IllegalArgumentException] { h.registerInstance("b", "mysql", "other-server", 10000L) }
      // The same server id with 20000 instead of 10000 is rejected, while 10500 is accepted on the
      // next line.
      intercept[IllegalArgumentException] { h.registerInstance("b", "mysql", "uuid", 20000L) }
      h.registerInstance("b", "mysql", "uuid", 10500L)
    }

    "not turn repeated fast polling or an incomplete observation into a release proof" in fixture { (_, h) =>
      h.registerOwner(ownerA)
      h.registerInstance("a", "mysql", "uuid", 10L)
      h.beginRevocation("a", "op-a")
      h.confirmIsolation(SnapshotIsolationReceipt("op-a", ownerA, "managed-child-jvm", 1L, "{}")) shouldBe true

      h.recordObservation("a", observation(at = 1000L), 100L) shouldBe false
      // A second observation at the same time does not extend the run.
      h.recordObservation("a", observation(at = 1000L), 100L) shouldBe false
      // The incomplete observation resets the run, so 1200 starts over and 1300 gives the proof.
      h.recordObservation("a", observation(complete = false, at = 1100L), 100L) shouldBe false
      h.recordObservation("a", observation(at = 1200L), 100L) shouldBe false
      h.recordObservation("a", observation(at = 1300L), 100L) shouldBe true
    }

    "not revive an old boot and not let a later coordinator replace its isolation operation" in fixture { (_, h) =>
      h.registerOwner(ownerA)
      h.beginRevocation("a", "first") shouldBe "first"
      // Revocation is begun only once: a later call returns the first operation id.
      h.beginRevocation("a", "second") shouldBe "first"
      // A boot that is being revoked cannot be registered again.
      intercept[IllegalArgumentException] { h.registerOwner(ownerA) }
      // A receipt for the operation that was turned away does not confirm isolation.
      h.confirmIsolation(SnapshotIsolationReceipt("second", ownerA, "managed-child-jvm", 1L, "{}")) shouldBe false
    }

    "serialize competing recovery candidates without double charging a reservation" in fixture { (s, h) =>
      implicit val ec: ExecutionContext = ExecutionContext.global
      h.registerOwner(ownerA)
      h.registerOwner(ownerB)
      s.enqueue(d, "e", "r")
      val grant = s.claim(1).head
      // Both owners race to acquire one grant; exactly one result may be present.
      val results = Await.result(
        Future.sequence(Vector("a", "b").map(id => Future(h.acquire(grant, id)))), 5.seconds)
      results.flatten.size shouldBe 1
      val winner = results.flatten.head
      s.get("w").get.owner shouldBe Some(winner.owner)
      // The winner's retry returns its existing permit, and the empty `claim` shows that the
      // reservation was charged once.
      h.acquire(grant, winner.owner) shouldBe Some(winner)
      s.claim(1) shouldBe empty
    }

    "retire proven and drained child handles while SQL prevents boot reuse" in fixture { (_, h) =>
      val manager = new ManagedJvmIsolation("test-domain", maxWorkers = 1)
      val child = manager.launch("child-one", new ProcessBuilder("/bin/cat"))
      h.registerOwner(child.identity)
      h.registerInstance("child-one", "mysql", "uuid", 10L)
      // Each observation moves the clock forward 200, more than the 100 minimum, so two ticks
      // yield two observations that count.
      var clock = 1000L
      val coordinator = new SnapshotTakeoverCoordinator(h, manager, (_, _) => {
        clock += 200L
        observation(at = clock)
      }, minObservationIntervalMillis = 100L)
      try {
        // The child is killed before any tick, so the coordinator sees it as dead.
        child.process.destroyForcibly().waitFor()
        coordinator.tick()
        coordinator.tick()
        // Two ticks take the dead child through revocation to db_drained and remove its handle.
        h.owner("child-one").get.phase shouldBe "db_drained"
        manager.managed shouldBe empty
        // The name of the drained child cannot be used again, but its worker slot is free for a
        // new name.
        intercept[IllegalArgumentException] { manager.launch("child-one", new ProcessBuilder("/bin/cat")) }
        val next = manager.launch("child-two", new ProcessBuilder("/bin/cat"))
        next.process.destroyForcibly().waitFor()
      } finally manager.managed.foreach(_.process.destroyForcibly().waitFor())
    }
  }

}
