/*
 * Keeps guardian probe bookkeeping in one schema through a small Hikari pool. It uses a single
 * controller row (id 1) that holds an epoch, a controller name and a guardian, and a launches
 * table that records each boot with its phase. epoch bumps the controller epoch. prepare records a
 * launch only while the caller's epoch is still current and no earlier launch is unretired, and
 * phase moves a launch to a new phase. launches and capture read the state back. Each method
 * borrows its own pooled connection and closes it before returning.
 */
package cn.obrotro.magic.workflow.integration

import java.sql.Connection

import com.zaxxer.hikari.{ HikariConfig, HikariDataSource }
import spray.json._

import cn.obrotro.magic.workflow.scheduling.{ SchedulingLimits, SnapshotOwnershipStore, TableSchedulingStore }

final private[integration] class GuardianProbeStore(schema: String, role: String) extends AutoCloseable {
  val settings: CdcJournalWindowSupport.Settings = CdcJournalWindowSupport.Settings.environment()
  val hc = new HikariConfig()
  // The connection attributes tag each session with the role, and the timeouts are in
  // milliseconds.
  hc.setJdbcUrl(
    s"${settings.url(schema)}&connectionAttributes=pekko_owner:$role,pekko_role:control&" +
    "connectTimeout=3000&socketTimeout=10000",
  )
  hc.setUsername(settings.user)
  hc.setPassword(settings.password)
  // Allows at most three pooled connections and keeps none idle.
  hc.setMaximumPoolSize(3)
  hc.setMinimumIdle(0)
  val ds = new HikariDataSource(hc)
  val store = new TableSchedulingStore(ds, new SchedulingLimits(2, 1, 4, 1, 24L * 1024L, 16), true)
  val ha: SnapshotOwnershipStore = store.ownership.get
  /**
   * Binds the arguments as strings, in order, starting at parameter 1.
   */
  private def update(c: Connection, sql: String, args: String*): Unit = {
    val q = c.prepareStatement(sql)
    try {
      args.zipWithIndex.foreach {
        case (v, i) =>
          q.setString(i + 1, v)
      }; q.executeUpdate()
    }
    finally q.close()
  }
  def epoch(controller: String): Long = {
    val c = ds.getConnection()
    try {
      c.setAutoCommit(false)
      // FOR UPDATE locks the row until commit, so concurrent callers get different values: a
      // stored epoch of 7 returns 8. The value is read as a JsString, which is why toLong is
      // needed.
      val next = CdcJournalWindowSupport
        .query(c, "SELECT epoch FROM guardian_probe_controller WHERE id=1 FOR UPDATE").elements.head.asJsObject
        .fields("epoch").asInstanceOf[JsString].value.toLong + 1L
      update(c, "UPDATE guardian_probe_controller SET epoch=?,controller=? WHERE id=1", next.toString, controller)
      c.commit(); next
    } catch { case error: Exception => c.rollback(); throw error }
    finally c.close()
  }
  def prepare(boot: String, controllerEpoch: Long): Unit = {
    val c = ds.getConnection()
    try {
      c.setAutoCommit(false)
      val control =
        CdcJournalWindowSupport.query(c, "SELECT epoch,guardian FROM guardian_probe_controller WHERE id=1 FOR UPDATE").elements.head.asJsObject
      // Compares the epochs as text; if another epoch call has run since, the check fails and the
      // transaction rolls back.
      require(control.fields("epoch") == JsString(controllerEpoch.toString), "stale laboratory controller epoch")
      // Only one unretired launch may exist at a time.
      require(
        CdcJournalWindowSupport.query(c, "SELECT boot FROM guardian_probe_launches WHERE phase<>'retired'").elements.isEmpty,
        "laboratory worker quota remains charged",
      ); update(
        c,
        "INSERT INTO guardian_probe_launches (boot,epoch,guardian,phase) VALUES (?,?,?,'prepared')",
        boot,
        controllerEpoch.toString,
        control.fields("guardian").asInstanceOf[JsString].value,
      ); c.commit()
    } catch { case error: Exception => c.rollback(); throw error }
    finally c.close()
  }
  /**
   * Runs without an explicit transaction, and an unknown boot changes nothing.
   */
  def phase(boot: String, value: String): Unit = {
    val c = ds.getConnection()
    try update(c, "UPDATE guardian_probe_launches SET phase=? WHERE boot=?", value, boot)
    finally c.close()
  }
  def launches: JsArray = {
    val c = ds.getConnection()
    try CdcJournalWindowSupport.query(c, "SELECT * FROM guardian_probe_launches ORDER BY boot")
    finally c.close()
  }
  /**
   * Combines the probe's data capture with the ownership, permission, audit, launch and controller
   * tables, each sorted so that captures can be compared.
   */
  def capture: JsObject = {
    val c = ds.getConnection()
    try JsObject(
        "data" -> OwnerIsolationProbeSupport.capture(settings, schema),
        "owners" -> CdcJournalWindowSupport.query(c, "SELECT * FROM pekko_snapshot_owners ORDER BY owner_id"),
        "permissions" -> CdcJournalWindowSupport
          .query(c, "SELECT * FROM pekko_snapshot_writer_permissions ORDER BY workflow_id"),
        "audit" -> CdcJournalWindowSupport
          .query(c, "SELECT * FROM pekko_snapshot_ownership_audit ORDER BY event_sequence"),
        "launches" -> CdcJournalWindowSupport.query(c, "SELECT * FROM guardian_probe_launches ORDER BY boot"),
        "controller" -> CdcJournalWindowSupport.query(c, "SELECT * FROM guardian_probe_controller"),
      )
    finally c.close()
  }
  override def close(): Unit = ds.close()
}
