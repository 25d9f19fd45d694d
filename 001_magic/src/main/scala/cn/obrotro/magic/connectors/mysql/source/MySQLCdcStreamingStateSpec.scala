/*
 * Tests that the MySQL CDC source's streaming-state check rejects stored offsets it cannot resume
 * from. It uses a throwaway H2 table as the JDBC offset store, then steps one row through three
 * states: absent, still marked as a snapshot, and a plain binlog file and position.
 */
package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.testkit.STSpec
import org.scalatest.wordspec.AnyWordSpec

import java.sql.DriverManager
import java.util.{Properties, UUID}

class MySQLCdcStreamingStateSpec extends AnyWordSpec with STSpec {

  "group protocol streaming baseline" should {
    "reject unfinished snapshots and missing offsets instead of starting at current binlog" in {
      /**
       * The random suffix gives each run its own in-memory database, and DB_CLOSE_DELAY=-1 keeps
       * its table alive between statements.
       */
      val url = s"jdbc:h2:mem:group_offset_${UUID.randomUUID().toString.replace("-", "")};MODE=MySQL;DB_CLOSE_DELAY=-1"
      val connection = DriverManager.getConnection(url, "sa", "")
      val properties = new Properties()
      properties.setProperty("offset.storage.jdbc.connection.url", url)
      properties.setProperty("offset.storage.jdbc.connection.user", "sa")
      properties.setProperty("offset.storage.jdbc.connection.password", "")
      properties.setProperty("offset.storage.jdbc.table.name", "offsets")
      object node extends MySQLCdcSourceNode {
        def check(): Unit = verifyStreamingState(properties)
      }
      val statement = connection.createStatement()
      try {
        statement.execute("CREATE TABLE offsets(offset_val VARCHAR(2048))")
        // An empty offsets table means no offset is stored, so the check is expected to throw.
        intercept[IllegalArgumentException](node.check())
        statement.execute(
          "INSERT INTO offsets VALUES ('{\"file\":\"binlog.000001\",\"pos\":100,\"snapshot\":\"INITIAL\"}')"
        )
        // An offset that still carries a snapshot field is expected to be rejected.
        intercept[IllegalArgumentException](node.check())
        statement.execute("UPDATE offsets SET offset_val='{\"file\":\"binlog.000001\",\"pos\":100}'")
        // Once the snapshot field is gone, the same file and position must pass without an
        // exception.
        node.check()
      } finally {
        statement.close()
        connection.close()
      }
    }
  }
}
