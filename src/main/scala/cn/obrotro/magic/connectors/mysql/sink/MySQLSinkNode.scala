/*
 * Inserts JSON rows into a MySQL table. Each write, whether a streamed group, a readiness check or
 * a checkpointed batch, goes through transaction. That method opens a one-connection pool, runs
 * the body in one transaction with a JdbcStatementScope, commits, and closes the pool. commitBatch
 * first records the batch in BatchLedger, and only a first commit writes the rows and an evidence
 * row. A replay with the same rows answers AlreadyCommitted without writing.
 */
package cn.obrotro.magic.connectors.mysql.sink

import cn.obrotro.magic.connectors.mysql.MySQLJdbc
import cn.obrotro.magic.workflow.checkpoint.{AlreadyCommitted, BatchCommitResult, Committed, SourceBatch}
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.spi.SnapshotSplitSink
import com.zaxxer.hikari.HikariDataSource
import org.apache.pekko.Done
import org.apache.pekko.stream.scaladsl.{Flow, Keep, Sink}
import spray.json.*

import java.sql.Connection
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import scala.util.control.NonFatal

/**
 * `mysql.write`: inserts rows (JSON objects of column values) into `table`. A checkpointed batch is
 * written in one transaction with its ledger and evidence rows, so a replayed batch answers
 * AlreadyCommitted and a batch whose rows changed fails as a protocol conflict.
 */
class MySQLSinkNode extends SnapshotSplitSink:
  override val nodeType: String = "mysql.write"

  /** The pool one write opens and closes; a failing close leaves the release unconfirmed. */
  protected def createSplitDataSource(host: String, port: Int, database: String, user: String, password: String): HikariDataSource =
    // The role "target" is passed to MySQLJdbc.pool to label the pool's sessions.
    MySQLJdbc.pool(host, port, database, user, password, "target")

  override def createSink(node: Node, log: String => Unit)(implicit ec: ExecutionContext): Sink[String, Future[Done]] =
    // Rows are grouped up to batchSize (500 by default), and each group is inserted in its own
    // transaction; mapAsync(1) runs the groups one at a time, in order, without any ledger record.
    Flow[String]
      .grouped(MySQLJdbc.int(node, "batchSize", 500))
      .mapAsync(1)(rows => Future(transaction(node)((connection, scope) => insert(connection, scope, table(node), rows))))
      .toMat(Sink.ignore)(Keep.right)

  override def validateReady(node: Node, log: String => Unit)(implicit ec: ExecutionContext): Future[Done] =
    Future(transaction(node) { (connection, _) =>
      // Selecting no rows from each table fails if the table, the batch ledger or the evidence
      // table cannot be read.
      Vector(table(node), "pekko_sync_batch_ledger", "pekko_snapshot_batch_evidence").foreach(MySQLJdbc.columnTypes(connection, _))
      Done
    })

  override def validateSnapshotReady(node: Node, ec: ExecutionContext): Future[Done] = validateReady(node, _ => ())(ec)

  override def commitBatch(
      node: Node,
      workflowId: String,
      executionId: String,
      batch: SourceBatch,
      rows: Vector[String],
      log: String => Unit
  )(implicit ec: ExecutionContext): Future[BatchCommitResult] =
    Future(transaction(node) { (connection, scope) =>
      // Built before the ledger check because both outcomes carry the same checkpoint.
      val checkpoint = BatchLedger.checkpoint(batch, rows)
      // Recording comes before the inserts, so a conflicting digest throws and rolls the
      // transaction back before any row is written.
      if BatchLedger.committed(scope, workflowId, executionId, batch, rows, "mysql-write") then AlreadyCommitted(checkpoint)
      else
        insert(connection, scope, table(node), rows)
        val evidence = scope.prepare(
          "INSERT INTO pekko_snapshot_batch_evidence (batch_id,partition_id,cursor_value,upper_bound,rows_digest) VALUES (?,?,?,?,?)")
        // The values bind in column order to 1-based parameters: batchId to 1, and so on, through
        // the rows digest to 5.
        Vector(batch.batchId, batch.partitionId, batch.cursor.value, batch.cursor.upperBound, BatchLedger.digest(rows))
          .zipWithIndex.foreach((value, index) => evidence.setString(index + 1, value))
        evidence.executeUpdate()
        Committed(checkpoint)
    })

  private def table(node: Node): String =
    // An absent mode or "insert" passes; any other value fails with IllegalArgumentException.
    require(node.config.fields.get("mode").forall(_ == JsString("insert")), s"node ${node.id}: mysql.write supports mode insert only")
    MySQLJdbc.string(node, "table")

  private def insert(connection: Connection, scope: JdbcStatementScope, table: String, rows: Seq[String]): Unit =
    // Column types are read once per call; rows with the same fields share one cached statement.
    val target = TargetRows(scope, table, MySQLJdbc.columnTypes(connection, table))
    rows.foreach(row => target.insert(row.parseJson.asJsObject))

  private def transaction[A](node: Node)(body: (Connection, JdbcStatementScope) => A): A =
    val (host, port, database, user, password) = MySQLJdbc.server(node)
    val pool = createSplitDataSource(host, port, database, user, password)
    // The outcome is captured in a Try so that the pool is closed whether the body succeeded or
    // failed.
    val outcome = Try {
      val connection = pool.getConnection
      try
        connection.setAutoCommit(false)
        val scope = JdbcStatementScope(connection)
        // The scope is closed before the commit; a close failure rolls the transaction back.
        val result = try body(connection, scope) finally scope.close()
        connection.commit()
        result
      catch
        case NonFatal(error) =>
          // A rollback failure is dropped so the original error is the one rethrown.
          Try(connection.rollback())
          throw error
      finally connection.close()
    }
    try pool.close()
    catch
      case NonFatal(error) =>
        // A pool that fails to close turns the call into ReleaseUnknown with releaseConfirmed
        // false, and any body failure is attached to it as suppressed.
        outcome.failed.foreach(error.addSuppressed)
        throw CdcExecutionException(
          ExecutionFailure(ExecutionFailure.ReleaseUnknown, "mysql-write-close", releaseConfirmed = false), error)
    // Reached only when the pool closed; this returns the body's result or rethrows its failure.
    outcome.get
