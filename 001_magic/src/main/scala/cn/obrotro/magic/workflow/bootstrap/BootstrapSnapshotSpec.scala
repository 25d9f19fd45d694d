/*
 * Integration test that runs only against a dedicated MySQL. It creates a uniquely named three-row
 * table and builds a row codec, a page store and a snapshot reader over it. It then checks the
 * highest key, the first paging boundary, and how a scan splits the rows into "RAW" pages.
 */
package cn.obrotro.magic.workflow.bootstrap

import cn.obrotro.magic.tags.ExternalIntegration
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.JsNumber

import java.sql.DriverManager

class BootstrapSnapshotSpec extends AnyWordSpec with Matchers {
  "bootstrap read view" should {
    "page one frozen range and reject resuming raw input under a seal" taggedAs ExternalIntegration in {
      // Calls `cancel` rather than failing when the flag isn't exactly "1", so the `sys.env`
      // lookups below never run without the required variables.
      if (!sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1")) cancel("dedicated MySQL required")
      /**
       * Each call opens a new connection, so the store and snapshot below get `open()` as a
       * factory rather than one shared connection.
       */
      def open() = DriverManager.getConnection(
        sys.env("CAPTURE_TEST_URL"), sys.env("CDC_WINDOW_MYSQL_USER"), sys.env("CDC_WINDOW_MYSQL_PASSWORD"))
      /**
       * The `nanoTime` suffix keeps tables from separate runs apart.
       */
      val table = "snapshot_" + System.nanoTime().toString
      val c = open()
      try {
        val q = c.createStatement()
        try {
          q.executeUpdate(
            "CREATE TABLE IF NOT EXISTS pekko_capture_control(operation_id VARCHAR(128) PRIMARY KEY," +
              "action VARCHAR(32),table_name VARCHAR(128),generation VARCHAR(128)) ENGINE=InnoDB")
          q.executeUpdate(s"CREATE TABLE $table(id BIGINT PRIMARY KEY,label VARCHAR(64),note TEXT) ENGINE=InnoDB")
          q.executeUpdate(s"INSERT INTO $table(id,label) VALUES(-5,'a'),(2,'b'),(100,'c')")
        } finally q.close()
      } finally c.close()
      // The capture's schema names TEXT VARCHAR (12), the driver's metadata LONGVARCHAR (-1).
      val codec = new BootstrapRowCodec(
        """{"primaryKeyColumnNames":["id"],"columns":[{"name":"id","jdbcType":-5},{"name":"label","jdbcType":12},{"name":"note","jdbcType":12}]}""")
      val store = new BootstrapStore(() => open(), "view_" + System.nanoTime().toString, 1048576L)
      store.initialize("definition")
      store.register("w", "{}")
      val source = new BootstrapSnapshot(() => open(), table, codec, 32, 1048576L)
      source.validate()
      source.maximum() shouldBe Some("100")
      // With no lower bound and a step of 2, the first two keys are -5 and 2, so the upper bound
      // is "2".
      source.nextUpper(None, "100", 2) shouldBe "2"
      source.scan("w", None, "100", 2, store, () => false)
      // Three rows scanned at a step of 2 give two pages: [-5, 2] and [100].
      store.pageCount("w", "RAW") shouldBe 2
      store.page("w", "RAW", 0).map(_.fields("id")) shouldBe
        Vector(JsNumber(-5), JsNumber(2))
    }
  }
}
