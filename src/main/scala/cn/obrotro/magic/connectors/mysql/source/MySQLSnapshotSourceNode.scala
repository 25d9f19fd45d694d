/*
 * Reads a table keyed by an integer column as numbered pages for checkpointed runs, either the
 * whole range or in key-range splits. discoverBoundary fixes the largest key as the upper bound,
 * and discoverSplit cuts the keys above `after` into splits of about splitRows keys. Both
 * openSplit and createBatches hand their range to pages. pages keeps its position, the last key
 * read and the next sequence, in local variables that each read advances, so a session resumes
 * after a checkpoint's cursor and batch sequence. Bounds and split points each go through a
 * short-lived pool, while one session's pages share a single pool that its close releases.
 */
package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.cdc.MySQLCdcGroup
import cn.obrotro.magic.connectors.mysql.MySQLJdbc
import cn.obrotro.magic.connectors.mysql.MySQLJdbc.quote
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, BatchId, SnapshotBoundary, SourceBatch, SourceCursor}
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.snapshot.{SnapshotSplit, SnapshotSplitPlanState, SnapshotSplitState}
import cn.obrotro.magic.workflow.spi.{BatchSourceSession, CheckpointedNodeSource, SnapshotSplitSource}
import com.zaxxer.hikari.HikariDataSource
import org.apache.pekko.{Done, NotUsed}
import org.apache.pekko.stream.scaladsl.Source
import spray.json.*

import java.nio.charset.StandardCharsets
import java.sql.SQLTimeoutException
import scala.concurrent.{ExecutionContext, Future}

/**
 * `mysql.snapshot`: reads `columns` of `table` in pages of `chunkSize` rows ordered by the integer
 * `primaryKey`, up to the largest key found when the run starts. The source must not change while
 * it is read (`snapshotConsistency` "quiescent"). Split runs read key ranges of about `splitRows`
 * rows, each split through a pool of its own that its session closes; a page larger than
 * `maxPageBytes` stops the split.
 */
class MySQLSnapshotSourceNode extends CheckpointedNodeSource with SnapshotSplitSource:
  override val nodeType: String = "mysql.snapshot"

  /** The pool for finding bounds and for reads outside split runs, closed after each use. */
  protected def createDataSource(host: String, port: Int, database: String, user: String, password: String): HikariDataSource =
    MySQLJdbc.pool(host, port, database, user, password, "source")

  /** The pool one split's reader uses, closed with the split's session. */
  protected def createSplitDataSource(host: String, port: Int, database: String, user: String, password: String): HikariDataSource =
    MySQLJdbc.pool(host, port, database, user, password, "source")

  override def createSource(node: Node, log: String => Unit): Source[String, NotUsed] =
    throw UnsupportedOperationException("mysql.snapshot requires checkpoint execution")

  override def discoverBoundary(node: Node, checkpoint: Option[BatchCheckpoint], log: String => Unit)(implicit
      ec: ExecutionContext
  ): Future[SnapshotBoundary] =
    Future:
      val t = table(node)
      // With an empty table MAX yields NULL, so upper is None and every later session finishes
      // without a batch; the partition id is the node id itself.
      val upper = query(node, s"SELECT MAX(${quote(t.key)}) FROM ${quote(t.name)}", Vector.empty)
      SnapshotBoundary(node.id, node.id, upper)

  override def discoverSplit(node: Node, plan: SnapshotSplitPlanState, after: Option[String], index: Long)(implicit
      ec: ExecutionContext
  ): Future[Option[SnapshotSplit]] =
    Future:
      // A plan without an upper bound describes an empty table and so yields no split.
      plan.upper.map: upper =>
        val t = table(node)
        // Finds the key that lies splitRows places past `after`: with splitRows 1000 and after
        // None, OFFSET 999 picks the 1000th key not above upper.
        val sql = s"SELECT ${quote(t.key)} FROM ${quote(t.name)} WHERE ${range(t.key, after)} " +
          s"ORDER BY ${quote(t.key)} LIMIT 1 OFFSET ${plan.splitRows - 1}"
        // When fewer keys than splitRows remain, no row comes back, so this split runs to upper
        // and is the last one.
        val last = query(node, sql, after.toVector :+ upper).getOrElse(upper)
        SnapshotSplit(s"${plan.id}:$index", index, after, last)

  override def openSplit(
      node: Node,
      executionId: String,
      plan: SnapshotSplitPlanState,
      split: SnapshotSplit,
      checkpoint: Option[BatchCheckpoint],
      log: String => Unit,
      closeEc: ExecutionContext
  )(implicit ec: ExecutionContext): BatchSourceSession =
    // The split id serves as the partition, so each split numbers its batch ids and sequences on
    // its own; page size and byte cap come from the plan.
    pages(node, executionId, split.id, split.lower, Some(split.upper), checkpoint, plan.pageRows, plan.maxPageBytes,
      createSplitDataSource, closeEc)

  override def createBatches(
      node: Node,
      executionId: String,
      boundary: SnapshotBoundary,
      checkpoint: Option[BatchCheckpoint],
      log: String => Unit
  )(implicit ec: ExecutionContext): Source[SourceBatch, NotUsed] =
    // Reads the whole range below the boundary as one partition, with 1000 rows and 1048576 bytes
    // per page unless the node sets chunkSize or maxPageBytes; its pool closes on ec.
    pages(node, executionId, boundary.partitionId, None, boundary.upperBound, checkpoint,
      MySQLJdbc.int(node, "chunkSize", 1000), MySQLJdbc.int(node, "maxPageBytes", 1048576), createDataSource, ec).source

  private final case class Table(name: String, key: String, columns: Vector[String])

  private def table(node: Node): Table =
    // An absent snapshotConsistency counts as quiescent; any other value is rejected before any
    // SQL runs.
    require(node.config.fields.get("snapshotConsistency").forall(_ == JsString("quiescent")),
      s"node ${node.id}: mysql.snapshot supports snapshotConsistency quiescent only")
    val columns = node.config.fields.get("columns") match
      case Some(JsArray(values)) if values.nonEmpty => values.map {
        case JsString(column) if column.nonEmpty => column
        case _ => throw IllegalArgumentException(s"node ${node.id}: columns must be names")
      }
      case _ => throw IllegalArgumentException(s"node ${node.id}: columns must be a non-empty array")
    Table(MySQLJdbc.string(node, "table"), MySQLJdbc.string(node, "primaryKey"), columns)

  /** Keys after `after` (all when None) up to the bound given as the last parameter. */
  private def range(key: String, after: Option[String]): String =
    // Placeholders are bound in order: the lower key first when present, then the upper one.
    after.fold("")(_ => s"${quote(key)} > ? AND ") + s"${quote(key)} <= ?"

  /** The first column of the first row of `sql`, through a pool of its own. */
  private def query(node: Node, sql: String, keys: Vector[String]): Option[String] =
    val (host, port, database, user, password) = MySQLJdbc.server(node)
    val pool = createDataSource(host, port, database, user, password)
    try
      val connection = pool.getConnection
      try
        val statement = connection.prepareStatement(sql)
        try
          // Keys are bound as decimals, so each must be numeric text; BigDecimal throws on
          // anything else.
          keys.zipWithIndex.foreach((key, i) => statement.setBigDecimal(i + 1, BigDecimal(key).bigDecimal))
          val rs = statement.executeQuery()
          // flatMap drops a SQL NULL, such as the one MAX returns over an empty table.
          Option.when(rs.next())(rs.getString(1)).flatMap(Option(_))
        finally statement.close()
      finally connection.close()
    finally pool.close()

  /**
   * Pages of the keys after `lower` up to `upper` as numbered batches of `partition`, resuming after
   * `checkpoint`; the session's pool comes from `open` and is closed on `closeEc`.
   */
  private def pages(
      node: Node,
      executionId: String,
      partition: String,
      lower: Option[String],
      upper: Option[String],
      checkpoint: Option[BatchCheckpoint],
      pageRows: Int,
      maxPageBytes: Int,
      open: (String, Int, String, String, String) => HikariDataSource,
      closeEc: ExecutionContext
  )(implicit ec: ExecutionContext): BatchSourceSession =
    val t = table(node)
    // The key is selected first, so it is column 1 and the configured columns start at column 2.
    def sql(after: Option[String]) = s"SELECT ${(t.key +: t.columns).map(quote).mkString(",")} FROM ${quote(t.name)} " +
      s"WHERE ${range(t.key, after)} ORDER BY ${quote(t.key)} LIMIT $pageRows"
    // A checkpoint's cursor holds the last key it read, so reading resumes just after it; without
    // a checkpoint it starts after the split's lower key, or at the bottom of the table.
    var after = checkpoint.map(_.cursor.value).orElse(lower)
    var sequence = checkpoint.fold(0L)(_.batchSequence + 1)
    var finished = upper.isEmpty

    def read(pool: HikariDataSource): Option[SourceBatch] =
      if finished then None
      else
        val connection = pool.getConnection
        try
          val statement = connection.prepareStatement(sql(after))
          try
            // The limit is in seconds; a timeout is rethrown below as a transient failure.
            statement.setQueryTimeout(30)
            (after.toVector :+ upper.get).zipWithIndex.foreach((key, i) => statement.setBigDecimal(i + 1, BigDecimal(key).bigDecimal))
            val rs = statement.executeQuery()
            val rows = Vector.newBuilder[String]
            var bytes = 0L
            var last = ""
            while rs.next() do
              last = rs.getString(1)
              // Each row is the canonical JSON of the configured columns, keyed by column name;
              // the key column is left out.
              val row = MySQLCdcGroup.canonical(JsObject(t.columns.zipWithIndex.map((c, i) => c -> MySQLJdbc.read(rs, i + 2)).toMap))
              bytes += row.getBytes(StandardCharsets.UTF_8).length
              // The count covers the whole page so far, not a single row, so the entire page must
              // fit within maxPageBytes or the read fails.
              if bytes > maxPageBytes then
                throw IllegalStateException(s"a page of $partition exceeds maxPageBytes $maxPageBytes")
              rows += row
            val page = rows.result()
            // A short page ends the range: with pageRows 1000, a page of 999 rows finishes it,
            // while exactly 1000 leads to one more read that may come back empty.
            finished = page.size < pageRows
            // An empty page yields None and leaves after and sequence unchanged.
            Option.when(page.nonEmpty):
              val batch = SourceBatch(node.id, partition, sequence, BatchId.sha256(executionId, node.id, partition, sequence),
                SourceCursor(SnapshotSplitState.CursorKind, last, upper.get), page)
              after = Some(last)
              sequence += 1
              batch
          catch
            // Only timeouts are classified as transient; other SQL errors pass through unchanged.
            case timeout: SQLTimeoutException =>
              throw CdcExecutionException(ExecutionFailure(ExecutionFailure.Transient, "snapshot-read"), timeout)
          finally statement.close()
        finally connection.close()

    val (host, port, database, user, password) = MySQLJdbc.server(node)
    // Each next runs one read on ec against the shared pool, and closing the session closes that
    // pool on closeEc.
    BatchSourceSession.resource[HikariDataSource](
      () => Future(open(host, port, database, user, password)),
      pool => Future(read(pool)),
      pool => Future { pool.close(); Done }(closeEc)
    )
