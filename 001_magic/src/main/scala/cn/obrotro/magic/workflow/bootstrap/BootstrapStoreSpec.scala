/*
 * Integration tests run a BootstrapStore against a live MySQL database reached through environment
 * variables. The first test registers a window, writes raw pages, seals it and reads the manifest
 * and FINAL page back. The second deletes the store's storage rows directly and expects a new
 * store with the same id to refuse initialization. Both cancel unless the run flag is set.
 */
package cn.obrotro.magic.workflow.bootstrap

import java.sql.DriverManager

import cn.obrotro.magic.tags.ExternalIntegration
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.{ JsNumber, JsObject, JsString }

class BootstrapStoreSpec extends AnyWordSpec with Matchers {
  /**
   * Each call opens a new JDBC connection, so the store gets a factory it can call as often as it
   * needs.
   */
  private def open() = DriverManager.getConnection(
    sys.env("CAPTURE_STATE_URL"),
    sys.env("CDC_WINDOW_MYSQL_USER"),
    sys.env("CDC_WINDOW_MYSQL_PASSWORD")
  )

  "immutable initialization material" should {
    "seal pages once, reject content reuse and recheck stored bytes" taggedAs ExternalIntegration in {
      // The flag must be exactly "1". cancel marks the test as canceled rather than failed.
      if (!sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1"))
        cancel("dedicated MySQL required")
      // The nanoTime suffix gives each run its own id, so reruns never meet material from earlier
      // runs.
      val s = new BootstrapStore(() => open(), s"bootstrap_${System.nanoTime()}", 100000L)
      s.initialize("definition")
      s.register("window", """{"lower":null,"upper":100}""")
      val rows = Vector(JsObject("id" -> JsNumber(1), "v" -> JsString("a")))
      s.rawPage("window", 0, rows)
      s.rawPage("window", 0, rows)
      intercept[IllegalArgumentException](s.rawPage("window", 0, Vector(JsObject("id" -> JsNumber(2)))))
      val m = s.seal("window", "{}", rows, 10)
      s.manifest("window") shouldBe Some(m)
      s.page("window", "FINAL", 0) shouldBe rows
      intercept[IllegalArgumentException](
        s.seal("window", "{}", Vector(JsObject("id" -> JsNumber(3))), 10)
      )
    }

    "refuse to reset capacity when a material registry disappears" taggedAs ExternalIntegration in {
      if (!sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1"))
        cancel("dedicated MySQL required")
      val id = s"lost_registry_${System.nanoTime()}"
      val s  = new BootstrapStore(() => open(), id, 2000L)
      s.initialize("definition")
      s.register("w", "{}")
      s.rawPage("w", 0, Vector(JsObject("id" -> JsNumber(1), "v" -> JsString("x" * 900))))
      val c = open()
      try {
        // This bypasses the store and removes only the storage rows for this id, so the reopened
        // store finds its other records without them.
        val q = c.prepareStatement("DELETE FROM pekko_bootstrap_storage WHERE bootstrap_id=?")
        try { q.setString(1, id); q.executeUpdate() }
        finally q.close()
      } finally c.close()
      intercept[IllegalArgumentException] {
        new BootstrapStore(() => open(), id, 2000L).initialize("definition")
      }
    }
  }
}
