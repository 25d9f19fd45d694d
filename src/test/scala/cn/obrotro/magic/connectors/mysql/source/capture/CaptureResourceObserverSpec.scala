package cn.obrotro.magic.connectors.mysql.source.capture

import cn.obrotro.magic.tags.ExternalIntegration
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import java.sql.{Connection, DriverManager}

/** The capture accounts' observer against the two stand-ins (RUN_SHARED_CAPTURE_MATRIX=1). */
class CaptureResourceObserverSpec extends AnyWordSpec with Matchers:
  "the capture accounts' observer" should {
    "not take a transaction that ended before its read for an unknown account's" taggedAs ExternalIntegration in {
      if !sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1") then cancel("dedicated MySQL required")
      def open(url: String): Connection =
        DriverManager.getConnection(url, sys.env("CDC_WINDOW_MYSQL_USER"), sys.env("CDC_WINDOW_MYSQL_PASSWORD"))
      val (source, state) = (sys.env("CAPTURE_TEST_URL"), sys.env("CAPTURE_STATE_URL"))
      def uuid(url: String): String =
        val c = open(url)
        try { val r = c.createStatement().executeQuery("SELECT @@server_uuid"); r.next(); r.getString(1) } finally c.close()
      val observer = CaptureResourceObserver.exclusiveAccounts(() => open(source), () => open(state),
        "capture_nobody", "capture_nobody", uuid(source), uuid(state))
      val table = s"observed_${System.nanoTime()}"
      val writer = open(state)
      try
        observer.beforeStart("attempt", -1L)
        writer.createStatement().execute(s"CREATE TABLE $table(id INT PRIMARY KEY) ENGINE=InnoDB")
        writer.setAutoCommit(false)
        writer.createStatement().execute(s"INSERT INTO $table VALUES(1)")
        // Open, and read after a pause that lets the listing refresh, the transaction is listed
        // under the writer's own account, which is not watched.
        Thread.sleep(200)
        observer.sample("attempt", -1L, includeOwner = true).status shouldBe "CONFIRMED"
        writer.commit(); writer.close()
        // Sampled as the release guard does, every 20 ms: its session gone, the ended transaction
        // would be listed with no user for as long as the listing is not refreshed.
        val end = System.nanoTime() + 1_000_000_000L
        while System.nanoTime() < end do
          observer.sample("attempt", -1L, includeOwner = true).status shouldBe "CONFIRMED"
          Thread.sleep(20)
      finally
        writer.close(); observer.close()
    }
  }
