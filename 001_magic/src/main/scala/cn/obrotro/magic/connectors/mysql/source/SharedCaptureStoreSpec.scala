/*
 * Runs MySQLCaptureStore against a real MySQL database, and each case is cancelled unless
 * RUN_SHARED_CAPTURE_MATRIX is "1". Each case builds a fresh store, calls initialize, and only
 * then registers and binds a subscription, appends or covers work, and reads or verifies it back.
 * The second case checks profile and schema reuse, the B binding lifecycle, and idempotent appends
 * filtered by each subscriber's B. Both cases then edit the capture tables directly over JDBC and
 * expect the store to throw IllegalArgumentException rather than serve the altered rows.
 */
package cn.obrotro.magic.connectors.mysql.source

import java.sql.DriverManager

import cn.obrotro.magic.cdc.{
  CdcOperation, MySQLCdcEnvelope, MySQLCdcGroup, MySQLCdcGroupProtocol, MySQLCdcSourcePosition
}
import cn.obrotro.magic.connectors.mysql.source.capture.{CapturePoint, MySQLCaptureStore}
import cn.obrotro.magic.tags.ExternalIntegration
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.{JsNumber, JsObject}

class SharedCaptureStoreSpec extends AnyWordSpec with Matchers {
  "real capture transactions" should {
    "reject a removed subscription behind an otherwise valid D proof" taggedAs ExternalIntegration in {
      // The case deletes and rewrites rows in the capture tables, so it runs only against a
      // database set aside for it.
      if (!sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1")) cancel("isolated MySQL required")
      val url = sys.env("CAPTURE_STATE_URL")
      val user = sys.env("CDC_WINDOW_MYSQL_USER")
      val password = sys.env("CDC_WINDOW_MYSQL_PASSWORD")
      /**
       * The nanoTime suffix makes the second argument differ on every run, so repeated runs do not
       * meet each other's rows.
       */
      val store = new MySQLCaptureStore(() => DriverManager.getConnection(url, user, password),
        s"registry-${System.nanoTime()}", "uuid", 100000L)
      store.initialize()
      val schema = store.rememberSchema("orders", "{}")
      store.register("r", "orders", "g", schema.id)
      store.bind("r", CapturePoint("mysql-bin.000001", 100L, 0), "{}", false)
      val offset = """{"file":"mysql-bin.000001","pos":110}"""
      // barrierSequence("r", false).get throws if no barrier exists, so cover is only reached once
      // the bind has produced one.
      store.cover(offset, Vector(store.barrierSequence("r", false).get))
      store.verifyOffset(offset)
      val c = DriverManager.getConnection(url, user, password)
      try {
        // Removing the subscription rows outside the store leaves the covered offset with nothing
        // behind it.
        val q = c.prepareStatement("DELETE FROM pekko_capture_subscriptions WHERE capture_id=?")
        try { q.setString(1, store.captureId); q.executeUpdate() } finally q.close()
      } finally c.close()
      // The same offset that just passed must now fail, so verification re-reads the subscriptions
      // and does not reuse the earlier result.
      intercept[IllegalArgumentException](store.verifyOffset(offset))
    }

    "bind one immutable B and enforce historical routing, generation and capacity" taggedAs ExternalIntegration in {
      if (!sys.env.get("RUN_SHARED_CAPTURE_MATRIX").contains("1")) cancel("isolated MySQL required")
      val url = sys.env("CAPTURE_STATE_URL")
      val user = sys.env("CDC_WINDOW_MYSQL_USER")
      val password = sys.env("CDC_WINDOW_MYSQL_PASSWORD")
      val store = new MySQLCaptureStore(() => DriverManager.getConnection(url, user, password),
        s"store-${System.nanoTime()}", "uuid", 100000L)
      store.initialize()
      val profile = store.rememberProfile("""{"database":"db","protocol":1}""")
      // The same keys in a different order give back the same profile, so profiles are compared by
      // content, while another database value is rejected.
      store.rememberProfile("""{"protocol":1,"database":"db"}""") shouldBe profile
      intercept[IllegalArgumentException](store.rememberProfile("""{"database":"other","protocol":1}"""))
      val schema = store.rememberSchema("orders",
        """{"columns":[{"name":"id","jdbcType":-5,"typeName":"BIGINT"}],"primaryKeyColumnNames":["id"]}""")
      store.register("req", "orders", "g1", schema.id).status shouldBe "B_PENDING"
      val b = CapturePoint("mysql-bin.000001", 100L, 0)
      // The first bind moves B_PENDING to CAPTURE_READY, repeating it returns the same B, and pos
      // 101 is refused while the last argument is false.
      store.bind("req", b, "{}", false).status shouldBe "CAPTURE_READY"
      store.bind("req", b, "{}", false).b shouldBe Some(b)
      intercept[IllegalArgumentException] {
        store.bind("req", CapturePoint(b.file, 101L, 0), "{}", false)
      }
      store.subscription("req").get.initialized shouldBe false
      val protocol = MySQLCdcGroupProtocol(store.captureId, "capture-v1", "uuid")
      /**
       * The group id comes from the protocol and the envelope, so equal arguments give equal ids.
       */
      def group(pos: Long, id: Long) = {
        val e = MySQLCdcEnvelope(1, CdcOperation.Create, JsObject("id" -> JsNumber(id)), None,
          Some(JsObject("id" -> JsNumber(id))),
          MySQLCdcSourcePosition(store.captureId, "db", "orders", false, Some(b.file), Some(pos), Some(0), Some(1L)))
        MySQLCdcGroup(MySQLCdcGroup.id(protocol, e), Vector("single.c" -> e))
      }
      // Position 99 lies before B at 100, so nothing is stored, while 110 lies after it and gets a
      // sequence.
      store.append(group(99L, 1L)) shouldBe None
      val g = group(110L, 2L)
      val seq = store.append(g).get
      // Appending an identical group again hands back its first sequence instead of writing it
      // twice.
      store.append(g) shouldBe Some(seq)
      val offset2 = """{"offset":{"file":"mysql-bin.000001","pos":110,"row":1}}"""
      store.cover(offset2, Vector(seq))
      store.verifyOffset(offset2)
      store.read("req", 0L, 10).map(_.group) shouldBe Vector(g)
      val changed = g.copy(members = g.members.map { case (role, e) =>
        role -> e.copy(after = Some(JsObject("id" -> JsNumber(3))))
      })
      // The id stays the same but the after value differs, so the store refuses to replace logged
      // content.
      intercept[IllegalArgumentException](store.append(changed))
      // With the last argument true, a new point at 120 is accepted where 101 was refused before.
      store.bind("req", CapturePoint(b.file, 120L, 0), "{}", true)
      store.register("req2", "orders", "g2", schema.id)
      store.bind("req2", CapturePoint(b.file, 150L, 0), "{}", false)
      // Already-written work remains idempotent even if B has meanwhile advanced.
      store.append(group(110L, 2L)) shouldBe Some(seq)
      // req2's B is 150, so its read holds only the group at 160 (key 4) and not the one at 110.
      store.append(group(160L, 4L)) should not be empty
      store.read("req2", 0L, 10).map(_.group.members.head._2.key) shouldBe
        Vector(JsObject("id" -> JsNumber(4)))
      // req2 is already tied to g2, so registering it under another group name fails.
      intercept[IllegalArgumentException](store.register("req2", "orders", "different", schema.id))
      val c = DriverManager.getConnection(url, user, password)
      try {
        val q = c.prepareStatement(
          "UPDATE pekko_capture_log SET schema_id=? WHERE capture_id=? AND kind='GROUP'")
        // After the schema id of the stored group rows is overwritten, both read and verifyOffset
        // must throw.
        try { q.setString(1, "0" * 64); q.setString(2, store.captureId); q.executeUpdate() } finally q.close()
      } finally c.close()
      intercept[IllegalArgumentException](store.read("req", 0L, 10))
      intercept[IllegalArgumentException](store.verifyOffset(offset2))
      val changedBinding = DriverManager.getConnection(url, user, password)
      try {
        val q2 = changedBinding.prepareStatement(
          "UPDATE pekko_capture_subscriptions SET b_point=? WHERE capture_id=? AND request_id='req'")
        try {
          // The stored B of req is rewritten to pos 99999, and the subscription lookup must reject
          // that row.
          q2.setString(1, CapturePoint(b.file, 99999L, 0).json)
          q2.setString(2, store.captureId)
          q2.executeUpdate()
        } finally q2.close()
      } finally changedBinding.close()
      intercept[IllegalArgumentException](store.subscription("req"))
      val missing = DriverManager.getConnection(url, user, password)
      try {
        val q3 = missing.prepareStatement("DELETE FROM pekko_capture_subscriptions WHERE capture_id=?")
        try { q3.setString(1, store.captureId); q3.executeUpdate() } finally q3.close()
      } finally missing.close()
      // With every subscription row gone, routing a point at 200 throws rather than returning an
      // empty route.
      intercept[IllegalArgumentException](store.route("orders", CapturePoint(b.file, 200L, 0)))
    }
  }
}
