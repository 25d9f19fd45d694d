/*
 * Integration tests run BootstrapTarget against a live MySQL database. Each test creates a
 * uniquely named table, builds a BootstrapRowCodec from a JSON schema, and checks which calls
 * succeed and which throw IllegalArgumentException. The first test walks through claim, applyPage,
 * verifyPage and activate in order. The second expects claim to refuse a table whose column type
 * differs from the schema.
 */
package cn.obrotro.magic.workflow.bootstrap

import cn.obrotro.magic.tags.ExternalIntegration
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.{JsNumber, JsObject, JsString}

import java.sql.DriverManager

class BootstrapTargetSpec extends AnyWordSpec with Matchers {
  "bootstrap target transactions" should {
    "reserve an empty target and arbitrate immutable page replays" taggedAs ExternalIntegration in {
      // cancel marks the test as canceled rather than failed when no dedicated database is
      // configured.
      if (!sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1")) cancel("dedicated MySQL required")
      /**
       * Each call opens a fresh connection, and BootstrapTarget receives this as a factory so it
       * can open its own.
       */
      def open(): java.sql.Connection =
        DriverManager.getConnection(
          sys.env("CAPTURE_STATE_URL"),
          sys.env("CDC_WINDOW_MYSQL_USER"),
          sys.env("CDC_WINDOW_MYSQL_PASSWORD")
        )
      /**
       * The nanoTime suffix keeps table names distinct across runs, since the tables are never
       * dropped.
       */
      val table = s"boot_target_${System.nanoTime()}"
      val c = open()
      try {
        val q = c.createStatement()
        try q.executeUpdate(s"CREATE TABLE $table(id BIGINT PRIMARY KEY,label TEXT) ENGINE=InnoDB")
        finally q.close()
      } finally c.close()
      // The capture's schema names TEXT VARCHAR (12), the driver's metadata LONGVARCHAR (-1).
      val schema =
        """{"primaryKeyColumnNames":["id"],"columns":[{"name":"id","jdbcType":-5,"typeName":"BIGINT"},{"name":"label","jdbcType":12,"typeName":"TEXT"}]}"""
      val codec = new BootstrapRowCodec(schema)
      val t = new BootstrapTarget(() => open(), table, codec, s"boot_${System.nanoTime()}")
      // Claiming twice under the same id must not throw.
      t.claim(); t.claim()
      intercept[IllegalArgumentException] {
        // A second target with a different id on the already claimed table is refused.
        new BootstrapTarget(() => open(), table, codec, "other").claim()
      }
      val rows = Vector(JsObject("id" -> JsNumber(1), "label" -> JsString("first")))
      t.applyPage("window", 0, "manifest", rows) shouldBe true
      // Replaying an identical page returns false instead of applying it again.
      t.applyPage("window", 0, "manifest", rows) shouldBe false
      intercept[IllegalArgumentException] {
        // The same window, page and manifest carrying different rows is rejected as a conflicting
        // replay.
        t.applyPage("window", 0, "manifest", Vector(JsObject("id" -> JsNumber(2), "label" -> JsString("changed"))))
      }
      t.verifyPage("window", 0, "manifest", rows)
      // Repeating activate with the same proof is accepted, while a different proof throws.
      t.activate("proof"); t.activate("proof")
      intercept[IllegalArgumentException](t.activate("different"))
    }

    "reject an actual TIMESTAMP target for a DATETIME sealed source" taggedAs ExternalIntegration in {
      if (!sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1")) cancel("dedicated MySQL required")
      def open(): java.sql.Connection =
        DriverManager.getConnection(
          sys.env("CAPTURE_STATE_URL"),
          sys.env("CDC_WINDOW_MYSQL_USER"),
          sys.env("CDC_WINDOW_MYSQL_PASSWORD")
        )
      val table = s"boot_temporal_${System.nanoTime()}"
      val c = open()
      try {
        val q = c.createStatement()
        try q.executeUpdate(s"CREATE TABLE $table(id BIGINT PRIMARY KEY,t TIMESTAMP(6)) ENGINE=InnoDB")
        finally q.close()
      } finally c.close()
      /**
       * The schema declares t as DATETIME (jdbcType 93, length 6), but the table holds
       * TIMESTAMP(6).
       */
      val codec = new BootstrapRowCodec(
        """{"primaryKeyColumnNames":["id"],"columns":[{"name":"id","jdbcType":-5,"typeName":"BIGINT"},{"name":"t","jdbcType":93,"typeName":"DATETIME","length":6}]}"""
      )
      intercept[IllegalArgumentException] {
        new BootstrapTarget(() => open(), table, codec, s"bad_temporal_${System.nanoTime()}").claim()
      }
    }
  }
}
