/*
 * Checks against a real MySQL how the capture store treats bootstrap fences on source "s". A fence
 * reports covered only after cover is called with the number that bindFence returned, and
 * readThrough throws until then. Once bound, a fence keeps its kind and position. A fence bound
 * past a stopped source binding becomes obsolete and never covered.
 */
package cn.obrotro.magic.connectors.mysql.source

import java.sql.DriverManager

import cn.obrotro.magic.tags.ExternalIntegration
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import cn.obrotro.magic.connectors.mysql.source.capture.{ CapturePoint, MySQLCaptureStore }

class BootstrapFenceSpec extends AnyWordSpec with Matchers {
  "bootstrap source fences" should {
    "require durable original prefix coverage and retain immutable marker meaning" taggedAs ExternalIntegration in {
      // Without RUN_SHARED_CAPTURE_MATRIX set to exactly "1", the test is cancelled, not failed.
      if (!sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1")) {
        cancel("dedicated MySQL required")
      }

      /**
       * The nanoTime suffix makes the second argument differ on every run.
       */
      val store = new MySQLCaptureStore(
        () =>
          DriverManager.getConnection(
            sys.env("CAPTURE_STATE_URL"),
            sys.env("CDC_WINDOW_MYSQL_USER"),
            sys.env("CDC_WINDOW_MYSQL_PASSWORD")
          ),
        s"fence_${System.nanoTime()}",
        "lineage",
        1000000L
      )
      store.initialize()
      val schema = store.rememberSchema("orders", "{}")
      store.register("s", "orders", "g", schema.id)
      // The source starts at position 10 with stop = false, so the later fence at 20 lies after
      // it.
      store.bind("s", CapturePoint("mysql-bin.000001", 10L, 0), "{}", stop = false)

      store.registerFence("low", "s", "LOW", "{\"window\":1}")
      val n = store.bindFence("low", CapturePoint("mysql-bin.000001", 20L, 0), "{}")
      store.fence("low").get.covered shouldBe false
      intercept[IllegalArgumentException](store.readThrough("s", 0L, "low", 10))
      store.cover("{\"file\":\"mysql-bin.000001\",\"pos\":20}", Vector(n))
      store.fence("low").get.covered shouldBe true
      store.readThrough("s", 0L, "low", 10) shouldBe empty

      // Rebinding the same point returns the same number, while a new kind or position throws.
      store.bindFence("low", CapturePoint("mysql-bin.000001", 20L, 0), "{}") shouldBe n
      intercept[IllegalArgumentException](store.registerFence("low", "s", "HIGH", "{}"))
      intercept[IllegalArgumentException](
        store.bindFence("low", CapturePoint("mysql-bin.000001", 21L, 0), "{}"))

      store.registerFence("late", "s", "LOW", "{}")
      // The stop = true binding at 30 comes before the late fence binds at 40, so covering that
      // fence marks it obsolete instead.
      store.bind("s", CapturePoint("mysql-bin.000001", 30L, 0), "{}", stop = true)
      val late = store.bindFence("late", CapturePoint("mysql-bin.000001", 40L, 0), "{}")
      store.cover("{\"file\":\"mysql-bin.000001\",\"pos\":40}", Vector(late))
      store.fence("late").get.obsolete shouldBe true
      store.fence("late").get.covered shouldBe false
      intercept[IllegalArgumentException](store.readThrough("s", 0L, "late", 10))
    }
  }
}
