/*
 * Runs CdcTaskStore against throwaway databases. The first four tests build a fresh in-memory H2
 * store in MySQL mode through store(). They check duplicate submission, cancelling before
 * execution, paging, and how a grant released as UNKNOWN blocks later claims and owners. The last
 * test needs a dedicated MySQL server, creates and drops its own database, and stalls one grant
 * release through a connection proxy so a concurrent tail claim overlaps it. The long arguments
 * are increasing timestamps.
 */
package cn.obrotro.magic.workflow.cdc

import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.testkit.STSpec
import org.scalatest.wordspec.AnyWordSpec

import java.lang.reflect.{InvocationTargetException, Proxy}
import java.sql.{Connection, DriverManager}
import java.util.UUID
import java.util.concurrent.{CountDownLatch, TimeUnit}
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future}

class CdcTaskStoreSpec extends AnyWordSpec with STSpec {
  "durable CDC task index" should {
    "preserve the identity of duplicate requests and reject a changed definition" in {
      val store = this.store()
      val first = store.submit(request("a"), 1L)
      first.created shouldBe true
      // Resubmitting request "a" at a later time returns the existing task's id instead of
      // creating another.
      store.submit(request("a"), 2L).task.taskId shouldBe first.task.taskId
      store.submit(request("a"), 2L).created shouldBe false
      intercept[CdcPlatformException] {
        // Same request id "a" but a different third field, so the stored definition no longer
        // matches.
        store.submit(CdcTaskRequest("a", "capture", "other", "g1", "target_a"), 3L)
      }.code shouldBe "CONFLICT"
    }

    "cancel an unexecuted task without claiming a Journal or source boundary" in {
      val store = this.store()
      val task = store.submit(request("a"), 1L).task
      val canceled = store.cancel(task.taskId, 2L)
      canceled.phase shouldBe "CANCELED"
      canceled.initializationEvidence shouldBe Some("PREEXEC_CANCEL")
      canceled.executionId shouldBe None
      canceled.journalRevision shouldBe 0L
      // Cancelling again leaves controlRevision unchanged, so a repeated cancel does not advance
      // the task.
      store.cancel(task.taskId, 3L).controlRevision shouldBe canceled.controlRevision
    }

    "page cold records without materializing their execution resources" in {
      val store = this.store()
      (1 to 7).foreach(i => store.submit(request(i.toString), i))
      val first = store.listAfter(None, 3)
      first.items.size shouldBe 3
      first.nextAfter should not be empty
      val second = store.listAfter(first.nextAfter, 3)
      val third  = store.listAfter(second.nextAfter, 3)
      (first.items ++ second.items ++ third.items).map(_.taskId).distinct.size shouldBe 7
      // Listing alone writes no grant rows.
      store.grants shouldBe empty
    }

    "retain unknown grants and refuse a new owner after an unclean stop" in {
      val store = this.store()
      store.beginOwner("one", 1L) shouldBe true
      store.submit(request("a"), 2L)
      val grant = store.claim("one", "SNAPSHOT", Set("capture"), 3L).get
      store.finishUnknown(grant, "INJECTED_UNKNOWN", 4L)
      store.grants.head._3 shouldBe "UNKNOWN"
      // While the UNKNOWN grant remains, its task cannot be claimed again and no second owner may
      // begin.
      store.claim("one", "SNAPSHOT", Set("capture"), 5L) shouldBe None
      store.beginOwner("two", 6L) shouldBe false
      store.get(grant.task.view.taskId).get.releaseStatus shouldBe "UNKNOWN"
    }

    "release a tail grant while a tail claim scans the due index, without a deadlock" taggedAs ExternalIntegration in {
      // This is ScalaTest's cancel, marking the test as canceled rather than failed.
      if (!sys.env.get("RUN_CDC_PLATFORM_MATRIX").contains("1")) cancel("dedicated MySQL required")
      val server = s"jdbc:mysql://${sys.env("CDC_WINDOW_MYSQL_HOST")}:${sys.env("CDC_WINDOW_MYSQL_PORT")}/"
      val (user, password) = (sys.env("CDC_WINDOW_MYSQL_USER"), sys.env("CDC_WINDOW_MYSQL_PASSWORD"))
      /**
       * The random 12-character suffix gives each run its own database, dropped in the finally
       * block.
       */
      val database = s"cdc_tasks_${UUID.randomUUID().toString.replace("-", "").take(12)}"
      def sql(statement: String, in: String = ""): Unit = {
        val c = DriverManager.getConnection(server + in, user, password)
        try c.createStatement().execute(statement) finally c.close()
      }
      sql(s"CREATE DATABASE $database")
      try {
        val entered = new CountDownLatch(1)
        @volatile var hold = false
        // While hold is set, the grant's release pauses 1.5 s after it has taken its rows, before it
        // rewrites the task's due time, so the claim's locking scan runs meanwhile.
        def open(): Connection = {
          val real = DriverManager.getConnection(server + database, user, password)
          Proxy.newProxyInstance(classOf[Connection].getClassLoader, Array(classOf[Connection]), (_, m, a) => {
            // Only grant-table UPDATE statements are delayed; the countdown tells the test thread
            // that the release has reached that point.
            if (hold && m.getName == "prepareStatement" && a(0).toString.startsWith("UPDATE pekko_cdc_grants_v1")) {
              entered.countDown(); Thread.sleep(1500)
            }
            // A null argument array means a no-argument method; unwrapping
            // InvocationTargetException lets the store see the driver's own exception.
            try m.invoke(real, Option(a).getOrElse(Array.empty[AnyRef]): _*)
            catch { case e: InvocationTargetException => throw e.getCause }
          }).asInstanceOf[Connection]
        }
        val store = new CdcTaskStore(() => open(), CdcPlatformLimits(2, 2))
        store.initialize()
        store.beginOwner("one", 1L) shouldBe true
        (1 to 20).foreach(i => store.submit(request(i.toString), i.toLong))
        // A few streaming tasks among many: the tail claim reads them through the due index.
        sql("UPDATE pekko_cdc_tasks_v1 SET phase='STREAMING' WHERE request_id IN ('1','2','3','4')", database)
        val grant = store.claim("one", "TAIL", Set("capture"), 100L).get
        // Set only after the claim, so the claim's own grant update is not delayed.
        hold = true
        val released = Future(store.defer(grant, 1L, 101L))(ExecutionContext.global)
        entered.await(5, TimeUnit.SECONDS) shouldBe true
        // Runs while the release sleeps inside its grant update, overlapping the two transactions.
        val claimed = store.claim("one", "TAIL", Set("capture"), 102L)
        // The release must finish within 10 seconds; a deadlock would surface here as a failure or
        // timeout.
        Await.result(released, 10.seconds)
        claimed should not be empty
      } finally sql(s"DROP DATABASE IF EXISTS $database")
    }
  }

  private def store(): CdcTaskStore = {
    // The factory opens a new connection on every call, so DB_CLOSE_DELAY=-1 keeps the in-memory
    // database alive between them.
    val url = s"jdbc:h2:mem:cdc_tasks_${UUID.randomUUID().toString.replace('-', '_')};MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1"
    val store = new CdcTaskStore(
      () => DriverManager.getConnection(url),
      CdcPlatformLimits(1, 1)
    )
    store.initialize()
    store
  }

  private def request(id: String): CdcTaskRequest =
    // Only the id varies; the other fields follow from it, so equal ids give equal definitions.
    CdcTaskRequest(id, "capture", s"rows_$id", "g1", s"target_$id")
}
