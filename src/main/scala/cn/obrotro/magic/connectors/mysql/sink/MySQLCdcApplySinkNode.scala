/*
 * Applies CDC change rows to a MySQL table in one JDBC transaction per commitBatch call. The batch
 * cursor's upperBound is parsed as a source identity, and its groupProtocol field picks the mode.
 * Without it, the batch is recorded in BatchLedger and then each envelope row is applied through
 * TargetRows. With it, each group row is recorded in pekko_sync_cdc_group_ledger with its evidence
 * and then its members are applied. The ledger writes and the row changes share one connection and
 * one JdbcStatementScope. The scope is closed before the commit, and any failure rolls everything
 * back.
 */
package cn.obrotro.magic.connectors.mysql.sink

import cn.obrotro.magic.cdc.{CdcOperation, MySQLCdcEnvelope, MySQLCdcGroup, MySQLCdcGroupProtocol}
import cn.obrotro.magic.connectors.mysql.MySQLJdbc
import cn.obrotro.magic.workflow.checkpoint.{AlreadyCommitted, BatchCommitResult, Committed, SnapshotBoundary, SourceBatch}
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.spi.CheckpointedNodeSink
import org.apache.pekko.Done
import org.apache.pekko.stream.scaladsl.Sink
import spray.json.*

import java.sql.{Connection, DriverManager}
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import scala.util.control.NonFatal

/** The target of `mysql.cdc.apply`. */
final case class MySQLCdcApplyConfig(host: String, port: Int, database: String, table: String, username: String, password: String)

/**
 * `mysql.cdc.apply`: applies CDC changes to `table` exactly once, in the target's transaction.
 * Rows are envelopes (from `mysql.cdc`), recorded per batch in `pekko_sync_batch_ledger`, or, when
 * the batch's source identity names a group protocol, groups (from `mysql.cdc` with `groupProtocol`
 * or `mysql.cdc.log`), recorded per group in `pekko_sync_cdc_group_ledger` with the evidence
 * `BootstrapTarget.verifyGroup` checks.
 */
class MySQLCdcApplySinkNode extends CheckpointedNodeSink:
  override val nodeType: String = "mysql.cdc.apply"

  /** Each connection opened here is closed before the call that opened it completes. */
  protected def openConnection(config: MySQLCdcApplyConfig): Connection =
    // No pool: each call opens a new DriverManager connection, which starts in auto-commit mode
    // until commitBatch turns it off.
    DriverManager.getConnection(MySQLJdbc.url(config.host, config.port, config.database), config.username, config.password)

  override def createSink(node: Node, log: String => Unit)(implicit ec: ExecutionContext): Sink[String, Future[Done]] =
    throw UnsupportedOperationException("mysql.cdc.apply requires checkpoint execution")

  override def validateReady(node: Node, log: String => Unit)(implicit ec: ExecutionContext): Future[Done] =
    // Only reads the target table's column metadata, so a missing table or bad credentials fail
    // here; engines and ledgers are not checked.
    Future(connected(node) { connection =>
      MySQLJdbc.columnTypes(connection, config(node).table)
      Done
    })

  /** Checks, before any change is applied, that the target can take changes from `boundary`'s source. */
  def validateSourceBoundary(node: Node, boundary: SnapshotBoundary, log: String => Unit)(implicit
      ec: ExecutionContext
  ): Future[Done] =
    Future(connected(node) { connection =>
      // Group mode is chosen when the boundary's upperBound names a groupProtocol; without an
      // upperBound the batch ledger is checked instead.
      verifyTarget(connection, config(node).table, boundary.upperBound.flatMap(protocol).nonEmpty)
      Done
    })

  override def commitBatch(
      node: Node,
      workflowId: String,
      executionId: String,
      batch: SourceBatch,
      rows: Vector[String],
      log: String => Unit
  )(implicit ec: ExecutionContext): Future[BatchCommitResult] =
    Future(connected(node) { connection =>
      val table = config(node).table
      val groups = protocol(batch.cursor.upperBound)
      // Only group mode verifies the target on each commit; the batch-ledger path relies on
      // validateSourceBoundary.
      if groups.nonEmpty then verifyTarget(connection, table, groups = true)
      // Auto-commit off keeps the ledger insert and the row changes in one transaction, so they
      // commit or roll back together.
      connection.setAutoCommit(false)
      val scope = JdbcStatementScope(connection)
      try
        val target = TargetRows(scope, table, MySQLJdbc.columnTypes(connection, table))
        val applied = groups match
          case Some(value) => applyGroups(scope, target, table, batch, rows, value)
          // True means the batch id is already recorded with the same rows digest, so nothing is
          // applied and the result is AlreadyCommitted; other rows under that id throw a protocol
          // conflict.
          case None if BatchLedger.committed(scope, workflowId, executionId, batch, rows, "cdc-apply") => false
          case None =>
            // A row that does not parse as an envelope throws, which also rolls back the ledger
            // row inserted just before.
            rows.foreach(row => apply(target, MySQLCdcEnvelope.parse(row).fold(e => throw IllegalArgumentException(e.message), identity)))
            true
        // Closing before the commit means a close failure reaches the catch and rolls the
        // transaction back.
        scope.close()
        connection.commit()
        val checkpoint = BatchLedger.checkpoint(batch, rows)
        // Empty rows differ by mode: the batch ledger still records the batch, giving Committed,
        // while the group fold stays false, giving AlreadyCommitted.
        if applied then Committed(checkpoint) else AlreadyCommitted(checkpoint)
      catch
        case NonFatal(error) =>
          // Each cleanup is wrapped in Try, so a close or rollback failure cannot replace the
          // original error rethrown below.
          Try(scope.close())
          Try(connection.rollback())
          throw error
    })

  /** Applies the groups not in the ledger yet; whether there was any. */
  private def applyGroups(
      scope: JdbcStatementScope,
      target: TargetRows,
      table: String,
      batch: SourceBatch,
      rows: Vector[String],
      protocol: MySQLCdcGroupProtocol
  ): Boolean =
    // Parsed once so that the evidence embeds the identity as JSON structure rather than as a
    // quoted string.
    val identity = batch.cursor.upperBound.parseJson
    // The fold turns true once any group is newly recorded and never turns back: new group A, then
    // replayed group B, still gives true.
    rows.foldLeft(false) { (applied, row) =>
      val group = MySQLCdcGroup.parse(row, protocol)
      // The evidence ties the group to its source identity and target table, so a replay of the
      // same group to a different table or from a different identity fails as a conflict.
      val evidence = MySQLCdcGroup.canonical(JsObject("identity" -> identity, "targetTable" -> JsString(table), "group" -> row.parseJson))
      // The same SQL text returns the scope's cached statement, so every group reuses one prepared
      // insert.
      val insert = scope.prepare(
        "INSERT IGNORE INTO pekko_sync_cdc_group_ledger (group_id,evidence,committed_at) VALUES (?,?,CURRENT_TIMESTAMP(6))")
      insert.setString(1, group.groupId)
      insert.setString(2, evidence)
      // Recorded first, as BatchLedger.committed records a batch.
      if insert.executeUpdate() == 1 then
        group.members.foreach((_, envelope) => apply(target, envelope))
        true
      else BatchLedger.recorded(scope, "SELECT evidence FROM pekko_sync_cdc_group_ledger WHERE group_id=?", group.groupId) match
        case Some(value) if value == evidence => applied
        case _ => throw BatchLedger.conflict(batch, "cdc-apply", s"CDC group ${group.groupId} conflicts with its ledger evidence")
    }

  /** A bootstrap replay repeats changes from before its baseline scan, so a created row may be there already. */
  private def apply(target: TargetRows, envelope: MySQLCdcEnvelope): Unit = envelope.op match
    // Create and Read need an after image (the get fails otherwise) and upsert, so a row already
    // present takes the new values.
    case CdcOperation.Create | CdcOperation.Read => target.insert(envelope.after.get, upsert = true)
    case CdcOperation.Update => target.update(envelope.after.get, envelope.key)
    case CdcOperation.Delete => target.delete(envelope.key)
    // Throwing here rolls back the whole batch, including the groups or ledger row recorded before
    // it.
    case CdcOperation.Truncate => throw IllegalArgumentException("mysql.cdc.apply cannot apply a truncate")

  /** The group protocol a source identity names, if any. */
  private def protocol(identity: String): Option[MySQLCdcGroupProtocol] =
    // The identity must be a JSON object; a missing groupProtocol field means the plain envelope
    // mode.
    identity.parseJson.asJsObject.fields.get("groupProtocol").map(MySQLCdcGroupProtocol.parse)

  /** The target table and the ledger it is recorded in must be transactional, the group ledger keyed by group. */
  private def verifyTarget(connection: Connection, table: String, groups: Boolean): Unit =
    val ledger = if groups then "pekko_sync_cdc_group_ledger" else "pekko_sync_batch_ledger"
    // Both statements are prepared before the try, so the finally can close both even when only
    // the first one is used.
    val engines = connection.prepareStatement(
      "SELECT TABLE_NAME, ENGINE FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME IN (?,?)")
    val keys = connection.prepareStatement(
      "SELECT COLUMN_NAME FROM information_schema.KEY_COLUMN_USAGE " +
        "WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='pekko_sync_cdc_group_ledger' AND CONSTRAINT_NAME='PRIMARY'")
    def conflict(message: String) =
      CdcExecutionException(ExecutionFailure(ExecutionFailure.ProtocolConflict, "cdc-apply-target"), IllegalStateException(message))
    try
      engines.setString(1, table)
      engines.setString(2, ledger)
      val rs = engines.executeQuery()
      // Builds a map from table name to storage engine from the information_schema rows.
      val found = try Iterator.continually(rs).takeWhile(_.next()).map(r => r.getString(1) -> r.getString(2)).toMap finally rs.close()
      Vector(table, ledger).foreach: name =>
        // A missing table has no map entry and fails the same way as a non-InnoDB one; the engine
        // name is compared case-insensitively.
        if !found.get(name).exists(_.equalsIgnoreCase("InnoDB")) then throw conflict(s"table $name must exist and use InnoDB")
      if groups then
        val pk = keys.executeQuery()
        val columns = try Iterator.continually(pk).takeWhile(_.next()).map(_.getString(1)).toVector finally pk.close()
        // Exactly one key column named group_id passes; a composite key or any other column fails.
        if columns != Vector("group_id") then throw conflict("pekko_sync_cdc_group_ledger must have the primary key group_id")
    finally
      engines.close()
      keys.close()

  private def config(node: Node): MySQLCdcApplyConfig =
    // MySQLJdbc.server throws IllegalArgumentException on a missing or badly typed setting.
    val (host, port, database, user, password) = MySQLJdbc.server(node)
    MySQLCdcApplyConfig(host, port, database, MySQLJdbc.string(node, "table"), user, password)

  private def connected[A](node: Node)(body: Connection => A): A =
    val connection = openConnection(config(node))
    // The connection is closed whether the body returns or throws.
    try body(connection)
    finally connection.close()
