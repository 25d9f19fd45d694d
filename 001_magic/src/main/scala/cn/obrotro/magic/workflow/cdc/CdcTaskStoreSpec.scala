package cn.obrotro.magic.workflow.cdc

import cn.obrotro.magic.testkit.STSpec
import org.scalatest.wordspec.AnyWordSpec

import java.sql.DriverManager
import java.util.UUID

class CdcTaskStoreSpec extends AnyWordSpec with STSpec {
  "durable CDC task index" should {
    "preserve the identity of duplicate requests and reject a changed definition" in {
      val store = this.store()
      val first = store.submit(request("a"), 1L)
      first.created shouldBe true
      store.submit(request("a"), 2L).task.taskId shouldBe first.task.taskId
      store.submit(request("a"), 2L).created shouldBe false
      intercept[CdcPlatformException] {
        // Same request id as before but a different third field, so the store must report CONFLICT
        // rather than return the existing task.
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
      // Canceling twice must leave the control revision unchanged.
      store.cancel(task.taskId, 3L).controlRevision shouldBe canceled.controlRevision
    }

    "page cold records without materializing their execution resources" in {
      val store = this.store()
      (1 to 7).foreach(i => store.submit(request(i.toString), i))
      val first = store.listAfter(None, 3)
      first.items.size shouldBe 3
      first.nextAfter should not be empty
      val second = store.listAfter(first.nextAfter, 3)
      /**
       * Seven tasks at page size 3 span pages of 3, 3 and 1, so three pages must yield all seven
       * distinct ids.
       */
      val third  = store.listAfter(second.nextAfter, 3)
      (first.items ++ second.items ++ third.items).map(_.taskId).distinct.size shouldBe 7
      store.grants shouldBe empty
    }

    "retain unknown grants and refuse a new owner after an unclean stop" in {
      val store = this.store()
      store.beginOwner("one", 1L) shouldBe true
      store.submit(request("a"), 2L)
      val grant = store.claim("one", "SNAPSHOT", Set("capture"), 3L).get
      store.finishUnknown(grant, "INJECTED_UNKNOWN", 4L)
      store.grants.head._3 shouldBe "UNKNOWN"
      store.claim("one", "SNAPSHOT", Set("capture"), 5L) shouldBe None
      // The UNKNOWN grant left by owner "one" must block a new owner.
      store.beginOwner("two", 6L) shouldBe false
      store.get(grant.task.view.taskId).get.releaseStatus shouldBe "UNKNOWN"
    }
  }

  private def store(): CdcTaskStore = {
    // A random database name gives each test its own in-memory H2 database, and DB_CLOSE_DELAY=-1
    // keeps it alive between the connections the factory opens.
    val url = s"jdbc:h2:mem:cdc_tasks_${UUID.randomUUID().toString.replace('-', '_')};MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1"
    val store = new CdcTaskStore(
      () => DriverManager.getConnection(url),
      CdcPlatformLimits(1, 1)
    )
    store.initialize()
    store
  }

  private def request(id: String): CdcTaskRequest =
    CdcTaskRequest(id, "capture", s"rows_$id", "g1", s"target_$id")
}
