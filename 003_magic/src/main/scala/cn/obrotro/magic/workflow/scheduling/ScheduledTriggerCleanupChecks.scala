/*
 * Checks that the scheduling runtime drops its cached scheduled trigger once a recovery grant is
 * given up, across eight named scenarios, and returns a JSON summary. A fault-injecting DataSource
 * wraps the real one: a shared atomic fault mode applies to the next commit only, and flags record
 * whether a fault fired and whether new connections are refused. Each run registers an owner and a
 * table, submits one cron trigger and acquires a recovery grant. It then either replaces that
 * grant with a newer one or rejects it under a commit fault. Every path ends with the same
 * assertions, and any failure throws instead of returning.
 */
package cn.obrotro.magic.workflow.scheduling

import java.io.PrintWriter
import java.lang.reflect.{InvocationHandler, InvocationTargetException, Proxy}
import java.sql.{Connection, ConnectionBuilder, SQLException}
import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import java.util.logging.Logger
import javax.sql.DataSource
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.DurationInt

private[workflow] object ScheduledTriggerCleanupChecks {
  import spray.json._
  import org.scalatest.Assertions._

  /**
   * The last four names take the grant-replacement branch of run; any other string, listed or not,
   * takes the commit-fault branch.
   */
  val scenarios: Vector[String] = Vector(
    "reject", "commit_reply_lost", "commit_not_sent", "readback_unavailable",
    "stale_reject", "stale_release", "yield", "delayed_release")

  def run(ds: DataSource, scenario: String): JsObject = {
    implicit val ec: ExecutionContext = ExecutionContext.global
    // Empty means no fault; commit takes the value with getAndSet, so each injected fault fires
    // once.
    val fault = new AtomicReference("")
    // Once set, every new proxied connection fails until the flag is cleared before the retry.
    val unavailable = new AtomicBoolean(false)
    val injected = new AtomicBoolean(false)
    val committed = new CountDownLatch(1)
    val reply = new CountDownLatch(1)
    // Wraps connections so that the next commit can fail before or after it reaches the database, or be held.
    val proxy = new DataSource {
      override def getConnection(): Connection = {
        if (unavailable.get) throw new SQLException("test: readback unavailable", "08006")
        val c = ds.getConnection()
        Proxy.newProxyInstance(
          getClass.getClassLoader, Array(classOf[Connection]),
          new InvocationHandler {
            override def invoke(proxy: AnyRef, method: java.lang.reflect.Method, args: Array[AnyRef]): AnyRef = {
              // Only commit reads the fault mode; every other call passes straight through.
              val mode = if (method.getName == "commit") fault.getAndSet("") else ""
              if (mode == "before") {
                injected.set(true)
                // Throws without calling the real commit, so nothing reaches the database.
                throw new SQLException("test: COMMIT not sent", "08006")
              }
              val result =
                // No-argument methods arrive with null args; the target's own exception is
                // unwrapped so callers see the real SQLException.
                try method.invoke(c, Option(args).getOrElse(Array.empty[AnyRef]): _*)
                catch { case e: InvocationTargetException => throw e.getCause }
              if (mode == "hold") {
                committed.countDown()
                // The commit has already succeeded; the caller's thread blocks until reply opens,
                // and require throws if that takes over 10 seconds.
                require(reply.await(10, TimeUnit.SECONDS), "test: release reply gate timed out")
              }
              // The commit has landed, yet the caller sees a lost reply; readback mode also makes
              // later connections fail.
              if (mode == "after" || mode == "readback") {
                injected.set(true)
                if (mode == "readback") unavailable.set(true)
                throw new SQLException("test: real COMMIT reply lost", "08007")
              }
              result
            }
          }).asInstanceOf[Connection]
      }
      override def getConnection(u: String, p: String): Connection = throw new UnsupportedOperationException()
      override def getLogWriter: PrintWriter = ds.getLogWriter
      override def setLogWriter(v: PrintWriter): Unit = ds.setLogWriter(v)
      override def setLoginTimeout(v: Int): Unit = ds.setLoginTimeout(v)
      override def getLoginTimeout: Int = ds.getLoginTimeout
      override def getParentLogger: Logger = ds.getParentLogger
      override def unwrap[T](c: Class[T]): T = ds.unwrap(c)
      override def isWrapperFor(c: Class[_]): Boolean = ds.isWrapperFor(c)
      override def createConnectionBuilder(): ConnectionBuilder = super.createConnectionBuilder()
    }
    val store = new TableSchedulingStore(proxy, SchedulingLimits(2, 1, 8, 1, 1048576L, 8), true)
    // Reads through the unwrapped source, so checks of durable state bypass injected faults and
    // refused connections.
    val durable = new TableSchedulingStore(ds, store.limits, true)
    val ha = store.ownership.get
    ha.registerOwner(SnapshotOwnerIdentity("owner", "managed-jvm", 101L, "start"))
    val workflow = s"trigger-$scenario"
    val execution = s"execution-$scenario"
    store.register(ScheduledTableDefinition(workflow, 1L, "{}",
      TableResourceDemand("mysql", "mysql", 1, 1024)))
    assert(ha.submitScheduled(workflow, "cron", 2000L, "cron-2000", None, execution) ==
      ("accepted", execution))
    val runtime = new TableSchedulingRuntime(store, "owner")
    val first = Await.result(
      runtime.acquireRecovery(workflow, store.claim(1).head.id), 3.seconds).get
    assert(runtime.scheduledTrigger(execution).exists(_.triggerId == "cron-2000"))
    // Becomes true only when a failed reject must leave ownership and the cached trigger in place.
    var retainedOnUnknown = false
    if (Set("stale_reject", "stale_release", "yield", "delayed_release").contains(scenario)) {
      val grant =
        if (scenario == "delayed_release") {
          fault.set("hold")
          // This release commits but its reply is held, leaving the future incomplete.
          val oldReply = runtime.release(execution, "ready", true, Some(first.id))
          try {
            assert(committed.await(3, TimeUnit.SECONDS))
            // While the old reply is held, a new claim is released and acquired, so the late reply
            // arrives after a newer grant exists.
            val held = store.claim(1).head
            Await.result(runtime.release(execution, "ready", true, Some(held.id)), 3.seconds)
            val acquired = Await.result(runtime.acquireRecovery(workflow, held.id), 3.seconds).get
            reply.countDown()
            Await.result(oldReply, 3.seconds)
            acquired
          } finally reply.countDown()
        } else {
          Await.result(runtime.release(execution, "ready", true, Some(first.id)), 3.seconds)
          assert(runtime.scheduledTrigger(execution).isEmpty)
          Await.result(runtime.acquireRecovery(workflow, store.claim(1).head.id), 3.seconds).get
        }
      val next = grant
      assert(next.id != first.id)
      // Stale calls with the first grant must not disturb the newer one, as the next three
      // assertions check.
      if (scenario == "stale_reject") Await.result(runtime.reject(first), 3.seconds)
      if (scenario == "stale_release")
        Await.result(runtime.release(execution, "completed", true, Some(first.id)), 3.seconds)
      assert(runtime.owns(next))
      assert(runtime.scheduledTrigger(execution).exists(_.triggerId == "cron-2000"))
      assert(store.get(workflow).get.grantId.contains(next.id))
      Await.result(runtime.reject(next), 3.seconds)
    } else {
      fault.set(scenario match {
        case "commit_reply_lost" => "after"
        case "commit_not_sent" => "before"
        case "readback_unavailable" => "readback"
        case _ => ""
      })
      // The outcome of these rejects is unknown, so the runtime keeps the grant and trigger;
      // durable state shows whether the commit landed.
      if (Set("commit_not_sent", "readback_unavailable").contains(scenario)) {
        intercept[SQLException] {
          Await.result(runtime.reject(first), 3.seconds)
        }
        assert(runtime.owns(first))
        assert(runtime.scheduledTrigger(execution).nonEmpty)
        retainedOnUnknown = true
        val expectedPhase = if (scenario == "commit_not_sent") "recovering" else "blocked"
        assert(durable.get(workflow).get.state == expectedPhase)
        unavailable.set(false)
      }
      // For commit_reply_lost the commit throws after landing, yet this reject must still succeed;
      // for the two scenarios above it is the retry.
      Await.result(runtime.reject(first), 3.seconds)
    }
    assert(runtime.scheduledTrigger(execution).isEmpty)
    assert(!runtime.owns(first))
    assert(store.get(workflow).get.state == "blocked")
    assert(ha.scheduledTrigger(execution).exists(_.triggerId == "cron-2000"))
    // Resubmitting the same trigger under another execution id reports the trigger already stored.
    assert(ha.submitScheduled(workflow, "cron", 2000L, "cron-2000", None,
      "wrong-execution") == ("duplicate", "cron-2000"))
    // A second reject of the same grant must succeed and leave the cache empty.
    Await.result(runtime.reject(first), 3.seconds)
    assert(runtime.scheduledTrigger(execution).isEmpty)
    // Faults fire only in the three commit-fault scenarios; the hold mode never sets injected.
    assert(injected.get == Set("commit_reply_lost", "commit_not_sent", "readback_unavailable").contains(scenario))
    // The constant fields hold because every assertion above has already passed.
    JsObject(
      "scenario" -> JsString(scenario), "phase" -> JsString("blocked"),
      "triggerCacheEmpty" -> JsBoolean(true), "durableTriggerPreserved" -> JsBoolean(true),
      "duplicateRejected" -> JsBoolean(true), "faultInjected" -> JsBoolean(injected.get),
      "contextRetainedOnUnknown" -> JsBoolean(retainedOnUnknown))
  }
}
