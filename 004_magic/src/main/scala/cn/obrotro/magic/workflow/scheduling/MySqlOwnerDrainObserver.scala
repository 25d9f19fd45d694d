/*
 * Checks one MySQL server for database sessions and InnoDB transactions left behind by a drained
 * owner, and returns the result as a SnapshotDatabaseObservation. observe first confirms the
 * server's identity and that performance_schema has lost no connection attributes, then reads the
 * process list and open transactions through the bounded rows helper. It joins the owner's known
 * session ids from the ownership store with sessions tagged by the owner attribute. Any failure
 * along the way, including a row-bound overflow, yields an incomplete observation with -1 counts
 * instead of an exception.
 */
package cn.obrotro.magic.workflow.scheduling

import spray.json._

import java.sql.Connection
import java.util.Locale
import scala.util.control.NonFatal

/** Bounds inventory and fails closed (incomplete observation) when the database cannot be observed. */
final class MySqlOwnerDrainObserver(
    ownership: SnapshotOwnershipStore,
    open: String => Connection,
    maxRows: Int = 10000
) {
  // The database queries ask for maxRows + 1 rows, so this upper cap keeps that LIMIT small.
  require(maxRows > 0 && maxRows <= 10000)

  /** The instance is the endpoint, the server uuid and its start time; a changed or restarted server is rejected. */
  def observe(owner: String, instance: (String, String, Long)): SnapshotDatabaseObservation = {
    // The time is taken before connecting, so failed observations carry it too.
    val at = System.currentTimeMillis()
    // This is a var so the finally block can close whatever was opened, even if open or a later
    // step throws.
    var c: Connection = null
    def rows(sql: String): Vector[Map[String, String]] = {
      val q = c.createStatement(); q.setQueryTimeout(5)
      try {
        val r = q.executeQuery(sql)
        try {
          val out = Vector.newBuilder[Map[String, String]]
          var n = 0
          val md = r.getMetaData
          // One extra row past maxRows is read on purpose, so with maxRows 10000 a 10001st row
          // makes n 10001 and the require fails.
          while (r.next() && n <= maxRows) {
            // Labels are lowercased so keys such as "value" and "id" match no matter how the
            // server cases them, and SQL NULLs stay null in the map.
            out += (1 to md.getColumnCount).map(i => md.getColumnLabel(i).toLowerCase(Locale.ROOT) -> r.getString(i)).toMap
            n += 1
          }
          require(n <= maxRows, "database observation exceeds bounded inventory")
          out.result()
        } finally r.close()
      } finally q.close()
    }
    try {
      c = open(instance._1)
      val (uuid, started, selfId) = SnapshotOwnerJdbc.databaseIdentity(c)
      // A start time that differs by 2500 ms passes, while one that differs by 3500 ms counts as a
      // restart.
      require(uuid == instance._2 && math.abs(started - instance._3) <= 3000L, "database instance changed or restarted")
      val lost = rows(
        "SHOW GLOBAL STATUS WHERE Variable_name IN ('Performance_schema_session_connect_attrs_lost','Performance_schema_thread_instances_lost')")
      // Both lost counters must be present and zero, or missing owner and role attributes could
      // not be trusted.
      require(lost.size == 2 && lost.forall(_("value") == "0"), "database observation lost connection identity information")
      val sessions = rows(
        s"""SELECT p.ID AS id,p.USER AS user,p.COMMAND AS command,p.STATE AS state,p.INFO AS info,
        a.ATTR_VALUE AS owner,r.ATTR_VALUE AS role
        FROM information_schema.processlist p
        LEFT JOIN performance_schema.session_connect_attrs a ON p.ID=a.PROCESSLIST_ID AND a.ATTR_NAME='pekko_owner'
        LEFT JOIN performance_schema.session_connect_attrs r ON p.ID=r.PROCESSLIST_ID AND r.ATTR_NAME='pekko_role'
        WHERE p.ID<>$selfId ORDER BY p.ID LIMIT ${maxRows + 1}""")
      // The query's LIMIT of maxRows + 1 lets rows detect overflow instead of silently truncating.
      val transactions = rows(
        s"SELECT trx_id,trx_state,trx_mysql_thread_id,trx_query FROM information_schema.innodb_trx ORDER BY trx_mysql_thread_id LIMIT ${maxRows + 1}")
      val known = ownership.knownSessions(owner, instance._1).toSet
      val attributed = sessions.filter(_("owner") == owner)
      val ids = known ++ attributed.map(_("id").toLong)
      val oldSessions = sessions.filter(s => ids(s("id").toLong))
      val oldTransactions = transactions.filter(t => ids(t("trx_mysql_thread_id").toLong))
      // Sessions of a worker account without an owner attribute count as unattributed.
      val workerUsers = ownership.databaseUsers(owner, instance._1)
      require(workerUsers.nonEmpty, "worker database account inventory is incomplete")
      // A null owner comes from the LEFT JOIN finding no pekko_owner attribute for that session.
      val unassigned = sessions.filter(s =>
        s("owner") == null && workerUsers(s("user")))
      // selfId is added because it was excluded from sessions, so the observer's own transaction
      // is not reported as orphaned.
      val visible = sessions.map(_("id").toLong).toSet + selfId
      val orphan = transactions.filter(t =>
        !visible(t("trx_mysql_thread_id").toLong) && !ids(t("trx_mysql_thread_id").toLong))
      def json(v: Vector[Map[String, String]]) = JsArray(v.map(m => JsObject(m.map {
        case (k, value) => k -> Option(value).map(JsString(_)).getOrElse(JsNull)
      })))
      val evidence = JsObject(
        "owner" -> JsString(owner), "instance" -> JsString(instance._1),
        "observedAt" -> JsNumber(at), "serverStarted" -> JsNumber(started),
        "knownIds" -> JsArray(ids.toVector.sorted.map(JsNumber(_))),
        "sessions" -> json(oldSessions), "transactions" -> json(oldTransactions),
        "unattributed" -> json(unassigned), "unassignedTransactions" -> json(orphan))
      // Known ids that appear in neither sessions nor transactions are returned as gone from the
      // server.
      val used = sessions.map(_("id").toLong).toSet ++ transactions.map(
        _("trx_mysql_thread_id").toLong)
      SnapshotDatabaseObservation(instance._1, true, oldSessions.size, oldTransactions.size,
        unassigned.size + orphan.size, evidence.compactPrint, at, (known -- used).toVector)
    } catch {
      // Only the exception class is recorded, and the -1 counts mark the observation as
      // incomplete.
      case NonFatal(e) => SnapshotDatabaseObservation(instance._1, false, -1, -1, -1,
        JsObject("owner" -> JsString(owner), "instance" -> JsString(instance._1),
          "errorClass" -> JsString(e.getClass.getName)).compactPrint, at)
    } finally if (c != null) try c.close() catch { case NonFatal(_) => }
  }
}
