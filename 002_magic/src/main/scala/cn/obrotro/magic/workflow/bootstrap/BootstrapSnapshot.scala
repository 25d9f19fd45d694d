/*
 * Reads one MySQL table in primary-key windows for bootstrapping. validate checks the source
 * against what the bootstrap expects: server lineage, binlog profile, InnoDB engines and column
 * layout. maximum and nextUpper choose window bounds. scan reads one window page by page inside a
 * single read-only consistent-snapshot transaction, hands each page to the store, reports progress
 * through observe, and always rolls back.
 */
package cn.obrotro.magic.workflow.bootstrap

import cn.obrotro.magic.cdc.MySQLCdcGroup
import spray.json.{JsArray, JsNumber, JsObject, JsString}

import java.nio.charset.StandardCharsets
import java.sql.Connection

final class BootstrapSnapshot(open: () => Connection,
                              val table: String,
                              val codec: BootstrapRowCodec,
                              maxRows: Int,
                              maxBytes: Long,
                              observe: (String, JsObject) => Unit = (_, _) => ()) {
  // The table name is interpolated into SQL inside backticks, so only identifier characters are
  // accepted.
  require(table.matches("[A-Za-z_][A-Za-z0-9_]*") && maxRows > 0 && maxBytes > 0L)
  private val jdbc = new BootstrapJdbc(open, 1)
  private val key = s"`${codec.primaryKey}`"

  def validate(expectedLineage: Option[String] = None): Unit = jdbc.connection { c =>
    // With None the lineage check is skipped; otherwise the server UUID must equal the expected
    // value.
    require(expectedLineage.forall(_ == jdbc.query(c, "SELECT @@server_uuid AS uuid").head("uuid")), "bootstrap source lineage changed")
    val f = jdbc.query(c, "SELECT @@binlog_format AS f,@@binlog_row_image AS r,@@binlog_order_commits AS o").head
    require(f("f") == "ROW" && f("r") == "FULL" && f("o") == "1", "unsupported bootstrap binlog profile")
    require(jdbc.query(c, "SELECT engine FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=?", table).head("engine") == "InnoDB", "bootstrap source requires InnoDB")
    require(jdbc.query(c, "SELECT engine FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name='pekko_capture_control'").headOption.exists(_("engine") == "InnoDB"), "bootstrap control markers require InnoDB")
    val columns = c.getMetaData.getColumns(c.getCatalog, null, table, null)
    val b = Vector.newBuilder[(String, Int)]
    // getColumns treats the name as a pattern where underscore is a wildcard, so rows for other
    // tables are filtered out.
    try while columns.next() do if columns.getString("TABLE_NAME") == table then b += columns.getString("COLUMN_NAME") -> columns.getInt("DATA_TYPE") finally columns.close()
    require(BootstrapRowCodec.sameColumns(b.result(), codec.columns), "source schema differs from sealed schema"); codec.validateTable(c, table) }

  /**
   * On an empty table MAX yields no value, and Option turns a null result into None.
   */
  def maximum(): Option[String] = jdbc.connection { c => Option(jdbc.query(c, s"SELECT MAX($key) AS n FROM `$table`").head("n")) }
  def nextUpper(lower: Option[String], upper: String, rows: Int): String = jdbc.connection { c =>
    val (where, args) = bounds(lower, upper)
    val keys = jdbc.query(c, s"SELECT $key AS n FROM `$table` WHERE $where ORDER BY $key LIMIT ?", (args :+ rows)*)
    // With lower Some("100"), upper "500" and rows 3, keys 101, 102 and 103 return "103". Fewer
    // than rows keys means the range is exhausted, so upper is returned.
    if keys.size < rows then upper else keys.last("n") }

  def scan(window: String, lower: Option[String], upper: String, pageRows: Int, store: BootstrapStore, canceled: () => Boolean): Unit = jdbc.connection { c =>
    // Repeatable read with a consistent snapshot makes every page query see the same data.
    c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ); c.setReadOnly(true); c.setAutoCommit(false)
    val q = c.createStatement(); try q.execute("START TRANSACTION WITH CONSISTENT SNAPSHOT, READ ONLY") finally q.close()
    val connectionId = jdbc.query(c, "SELECT CONNECTION_ID() AS id").head("id")
    observe("READ_OPEN", JsObject("window" -> JsString(window), "connectionId" -> JsString(connectionId)))
    var cursor = lower; var index = 0; var total = 0; var bytes = 0L; var done = false; val start = System.nanoTime()
    try while !done do {
      // Cancellation and the 30-second limit are checked before each page query.
      require(!canceled(), "bootstrap canceled during source window"); require(System.nanoTime() - start < 30_000_000_000L, "bootstrap read window exceeded 30 seconds")
      val (where, args) = bounds(cursor, upper)
      val rows = jdbc.statement(c, s"SELECT ${codec.columns.map("`" + _._1 + "`").mkString(",")} FROM `$table` WHERE $where ORDER BY $key LIMIT ?", args :+ pageRows) { p =>
        val r = p.executeQuery(); val b = Vector.newBuilder[JsObject]; try while r.next() do b += codec.read(r) finally r.close(); b.result() }
      // Bytes are the UTF-8 length of each page's canonical JSON, summed across all pages of the
      // window.
      total += rows.size; bytes += MySQLCdcGroup.canonical(JsArray(rows)).getBytes(StandardCharsets.UTF_8).length.toLong
      require(total <= maxRows && bytes <= maxBytes, "bootstrap source window capacity exceeded")
      store.rawPage(window, index, rows); observe("RAW_PAGE", JsObject("window" -> JsString(window), "page" -> JsNumber(index), "rows" -> JsNumber(rows.size), "connectionId" -> JsString(connectionId)))
      // A short page ends the loop. A full last page causes one more query, whose empty result is
      // still stored as a page.
      index += 1; done = rows.size < pageRows
      // The key's JSON text has its quotes stripped so bounds can parse it as a decimal.
      if rows.nonEmpty then cursor = Some(rows.last.fields(codec.primaryKey).toString.replace("\"", ""))
    } finally { c.rollback(); observe("READ_ROLLED_BACK", JsObject("window" -> JsString(window), "connectionId" -> JsString(connectionId))) } }

  /**
   * No lower bound gives key <= upper; otherwise the range is lower < key <= upper. Non-numeric
   * bounds fail when the BigDecimal is built.
   */
  private def bounds(lower: Option[String], upper: String): (String, Seq[Any]) = lower.fold((s"$key<=?", Seq(new java.math.BigDecimal(upper): Any)))(l => (s"$key>? AND $key<=?", Seq(new java.math.BigDecimal(l): Any, new java.math.BigDecimal(upper): Any)))
}
