/*
 * Serves changes captured from one MySQL table as checkpointed batches of canonical CDC group
 * JSON, read from a MySQLCaptureStore by subscription. The node config supplies the subscription
 * id, and identity builds a canonical description of table, primary key, columns and group
 * protocol. That description becomes the snapshot boundary's upper bound and is embedded in every
 * cursor. discoverBoundary and session check any resume checkpoint against it, and session then
 * polls readBatch, advancing its position from each batch's cursor. Plain createSource always
 * throws, so the node runs only under checkpointed execution.
 */
package cn.obrotro.magic.connectors.mysql.source.capture

import cn.obrotro.magic.cdc.{MySQLCdcEnvelope, MySQLCdcGroup, MySQLCdcGroupProtocol}
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, SnapshotBoundary, SourceBatch, SourceCursor}
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.spi.{BatchSourceSession, CheckpointedNodeSource, NodeSource}
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source
import spray.json.*

import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

final class CapturedLogSource(store: MySQLCaptureStore, database: String)
  extends NodeSource with CheckpointedNodeSource:

  override val nodeType = "mysql.cdc.log"
  /**
   * Tag written into every cursor this source emits; resumePosition rejects cursors with any other
   * kind.
   */
  private val kind = "mysql.capture.groups.v1"

  /**
   * Returns the subscription id after requiring initializedTarget to be exactly true; a missing or
   * non-string subscriptionId throws instead of falling back to a default.
   */
  private def request(node: Node) =
    require(
      node.config.fields.get("initializedTarget").contains(JsBoolean(true)),
      "trusted target baseline required; capture-ready is not initialized"
    )
    node.config.fields("subscriptionId").asInstanceOf[JsString].value

  private def identity(id: String) =
    val s = store.subscription(id).getOrElse(throw IllegalArgumentException("unknown capture subscription"))
    require(s.b.nonEmpty, "subscription not capture-ready")
    val schema = store.schemaVersion(s.table, s.schemaId)
    val f = schema.definition.parseJson.asJsObject.fields
    val pk = f("primaryKeyColumnNames").asInstanceOf[JsArray].elements
    require(pk.size == 1, "one primary key required")
    // Only name, jdbcType and typeName are kept per column, so other keys in the schema definition
    // do not change the identity.
    val columns = JsArray(f("columns").asInstanceOf[JsArray].elements.map(c =>
      JsObject(c.asJsObject.fields.filter((k, _) => Set("name", "jdbcType", "typeName")(k)))
    ))
    // Checkpoints compare this value by equality, so any change in database, table, schema id,
    // generation or lineage invalidates earlier cursors and boundaries.
    MySQLCdcGroup.canonical(JsObject(
      "version" -> JsNumber(2),
      "connectorId" -> JsString(store.captureId),
      "database" -> JsString(database),
      "table" -> JsString(s.table),
      "primaryKey" -> pk.head,
      "columns" -> columns,
      "schemaFingerprint" -> JsString(s.schemaId),
      "groupProtocol" -> MySQLCdcGroupProtocol(id, s.generation, store.lineage).json
    ))

  def resumePosition(id: String, cursor: SourceCursor): Long =
    require(cursor.kind == kind && cursor.upperBound == identity(id), "capture checkpoint identity mismatch")
    val f = cursor.value.parseJson.asJsObject.fields
    require(
      f("captureId") == JsString(store.captureId) &&
        f("subscriptionId") == JsString(id) &&
        f("version") == JsNumber(1),
      "capture cursor namespace mismatch"
    )
    // toLongExact throws on a fractional or out-of-range number, and a sequence of zero or less is
    // rejected, although a fresh session starts reading after 0.
    val n = f("sequence").asInstanceOf[JsNumber].value.toLongExact
    require(n > 0)
    store.validatePosition(id, n)
    n

  def readBatch(
      id: String,
      after: Long,
      limit: Int,
      sourceNodeId: String,
      executionId: String,
      sequence: Long
  ) =
    val sub = store.subscription(id).get
    val entries = store.read(id, after, limit)
    // An empty read yields None, so the session emits nothing and waits for the next tick.
    if entries.isEmpty then None
    else
      val protocol = MySQLCdcGroupProtocol(id, sub.generation, store.lineage)
      val groups = entries.map: r =>
        require(r.schemaId == sub.schemaId, "capture row schema mismatch")
        MySQLCdcGroup(
          MySQLCdcGroup.id(protocol, r.group.members.head._2),
          r.group.members
        ).canonicalJson
      val cursor = SourceCursor(
        kind,
        MySQLCdcGroup.canonical(JsObject(
          "version" -> JsNumber(1),
          "captureId" -> JsString(store.captureId),
          "subscriptionId" -> JsString(id),
          "sequence" -> JsNumber(entries.last.sequence)
        )),
        identity(id)
      )
      val part = s"mysql-cdc:${store.captureId}"
      Some(SourceBatch(
        sourceNodeId,
        part,
        sequence,
        cn.obrotro.magic.workflow.checkpoint.BatchId.sha256(executionId, sourceNodeId, part, sequence),
        cursor,
        groups
      ))

  override def createSource(node: Node, onLog: String => Unit): Source[String, NotUsed] =
    throw UnsupportedOperationException("capture log requires checkpoint execution")

  override def discoverBoundary(node: Node, resume: Option[BatchCheckpoint], onLog: String => Unit)(implicit ec: ExecutionContext) =
    Future {
      val id = request(node)
      val bound = SnapshotBoundary(node.id, s"mysql-cdc:${store.captureId}", Some(identity(id)))
      resume.foreach { c =>
        require(c.sourceNodeId == node.id && c.partitionId == bound.partitionId)
        // The resolved position is discarded; the call only makes the Future fail when the
        // checkpoint's cursor no longer matches.
        resumePosition(id, c.cursor)
      }
      bound
    }

  override def createBatches(node: Node, executionId: String, boundary: SnapshotBoundary, resume: Option[BatchCheckpoint], onLog: String => Unit)(implicit ec: ExecutionContext) =
    // Only the stream is returned; the close handle built by session is dropped.
    session(node, executionId, boundary, resume).source

  override def openBatches(node: Node, executionId: String, boundary: SnapshotBoundary, resume: Option[BatchCheckpoint], onLog: String => Unit, closeEc: ExecutionContext)(implicit ec: ExecutionContext) =
    session(node, executionId, boundary, resume)

  private def session(node: Node, executionId: String, boundary: SnapshotBoundary, resume: Option[BatchCheckpoint])(implicit ec: ExecutionContext) =
    val id = request(node)
    require(
      boundary.upperBound.contains(identity(id)) && boundary.sourceNodeId == node.id &&
        boundary.partitionId == s"mysql-cdc:${store.captureId}",
      "capture boundary mismatch"
    )
    // Example: a checkpoint with batchSequence 4 and cursor sequence 250 starts reading after 250
    // with batch sequence 5. If that batch's last entry is 378, the next read starts after 378
    // with sequence 6.
    var after = resume.map(c => resumePosition(id, c.cursor)).getOrElse(0L)
    var sequence = resume.map(_.batchSequence + 1L).getOrElse(0L)
    val limit = node.config.fields.get("batchSize").map(_.asInstanceOf[JsNumber].value.toIntExact).getOrElse(128)
    // The default is 128; toIntExact throws if the configured size is not an exact Int.
    require(limit > 0 && limit <= 1000)
    // closing stops further reads and waits for the read in flight
    val lock = Object()
    var closed = false
    var reading: Future[Option[SourceBatch]] = Future.successful(None)
    // Ticks every 100 ms. mapAsync(1) keeps at most one read in flight, and Source.tick drops
    // ticks while downstream is not ready.
    val source = Source.tick(Duration.Zero, 100.millis, ()).mapAsync(1): _ =>
      lock.synchronized:
        reading = if closed then Future.successful(None) else Future(readBatch(id, after, limit, node.id, executionId, sequence))
        reading
    .mapConcat: batch =>
      batch.foreach: b =>
        // Re-parsing the batch's own cursor repeats the identity and store position checks on
        // every batch.
        after = resumePosition(id, b.cursor)
        sequence += 1
      batch.toList
    .mapMaterializedValue(_ => NotUsed)
    // Close returns the Future of the last started read, mapped to Done; the shared lock ensures
    // no read starts after closed is set.
    BatchSourceSession(source, () =>
      lock.synchronized:
        closed = true
        reading.map(_ => org.apache.pekko.Done)(ExecutionContext.parasitic)
    )
