package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.cdc.{MySQLCdcEnvelope, MySQLCdcGroup, MySQLCdcGroupProtocol}
import cn.obrotro.magic.connectors.mysql.MySQLJdbc
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, BatchId, SnapshotBoundary, SourceBatch, SourceCursor}
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.spi.{BatchSourceSession, CheckpointedNodeSource}
import com.typesafe.config.ConfigFactory
import org.apache.kafka.connect.source.SourceRecord
import org.apache.pekko.{Done, NotUsed}
import org.apache.pekko.stream.scaladsl.Source
import spray.json.*

import java.sql.DriverManager
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*
import scala.util.Failure

/**
 * `mysql.cdc`: one table captured by Debezium's MySQL connector, its initial snapshot and then the
 * binlog. Each engine callback becomes a batch of envelopes or, with `groupProtocol`, of complete
 * groups (which needs a stored streaming offset to resume from). Batch ids follow the execution,
 * node, partition and sequence, so a replay reuses them, and the engine's offset advances only
 * once a batch is acknowledged. Offsets and schema history live in the JDBC database `state` names.
 */
class MySQLCdcSourceNode(
    engineFactory: DebeziumEngineFactory = DebeziumEngineFactory.real,
    state: () => MySQLCdcStateConfig = () => MySQLCdcStateConfig.load(ConfigFactory.load())
) extends CheckpointedNodeSource:
  import MySQLCdcSourceNode.*

  override val nodeType: String = "mysql.cdc"

  // Batches handed out and not yet acknowledged: the bridge holding each and its delivery token.
  private val delivered = ConcurrentHashMap[String, (DebeziumBatchBridge, Long)]()

  override def createSource(node: Node, log: String => Unit): Source[String, NotUsed] =
    throw UnsupportedOperationException("mysql.cdc requires checkpoint execution")

  override def createBatches(
      node: Node,
      executionId: String,
      boundary: SnapshotBoundary,
      checkpoint: Option[BatchCheckpoint],
      log: String => Unit
  )(implicit ec: ExecutionContext): Source[SourceBatch, NotUsed] =
    session(node, executionId, boundary, checkpoint, log, ec, managed = false).source

  /** The capture's partition, bounded by the identity of what it captures. */
  override def discoverBoundary(node: Node, checkpoint: Option[BatchCheckpoint], log: String => Unit)(implicit
      ec: ExecutionContext
  ): Future[SnapshotBoundary] =
    Future:
      val source = config(node)
      SnapshotBoundary(node.id, partition(source), Some(identity(source)))

  /**
   * Starts the engine when the batches are first read; closing the session stops it once. The
   * engine that opened it closes it after the batches in flight are acknowledged, not when the
   * stream ends.
   */
  override def openBatches(
      node: Node,
      executionId: String,
      boundary: SnapshotBoundary,
      checkpoint: Option[BatchCheckpoint],
      log: String => Unit,
      closeEc: ExecutionContext
  )(implicit ec: ExecutionContext): BatchSourceSession =
    session(node, executionId, boundary, checkpoint, log, closeEc, managed = true)

  private def session(
      node: Node,
      executionId: String,
      boundary: SnapshotBoundary,
      checkpoint: Option[BatchCheckpoint],
      log: String => Unit,
      closeEc: ExecutionContext,
      managed: Boolean
  )(implicit ec: ExecutionContext): BatchSourceSession =
    BatchSourceSession.resource[Capture](
      () => Future(start(node, executionId, boundary, checkpoint, log)),
      _.next(),
      capture => Future { capture.close(); Done }(closeEc),
      managedResource = managed
    )

  /** Commits the batch to the engine: its offset may now be stored. */
  override def acknowledgeCommittedBatch(node: Node, batch: SourceBatch, log: String => Unit)(implicit
      ec: ExecutionContext
  ): Future[Done] =
    Future:
      val (bridge, token) = Option(delivered.remove(batch.batchId))
        .getOrElse(throw IllegalStateException(s"CDC batch ${batch.batchId} awaits no acknowledgement"))
      bridge.acknowledge(token, batch.batchId)
      Done

  /**
   * A group protocol resumes only from a stored streaming offset: none, or one still inside the
   * initial snapshot, fails rather than starting at the current binlog position.
   */
  protected def verifyStreamingState(properties: Properties): Unit =
    def key(name: String) = properties.getProperty(s"offset.storage.jdbc.$name")
    val connection = DriverManager.getConnection(key("connection.url"), key("connection.user"), key("connection.password"))
    try
      val rs = connection.createStatement().executeQuery(s"SELECT offset_val FROM ${key("table.name")}")
      val offsets = Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toVector
      require(offsets.nonEmpty, "CDC group protocol needs a stored streaming offset")
      offsets.foreach: offset =>
        require(!offset.parseJson.asJsObject.fields.contains("snapshot"), "CDC group protocol cannot resume inside a snapshot")
    finally connection.close()

  private final class Capture(val next: () => Future[Option[SourceBatch]], val close: () => Unit)

  private def start(
      node: Node,
      executionId: String,
      boundary: SnapshotBoundary,
      checkpoint: Option[BatchCheckpoint],
      log: String => Unit
  )(implicit ec: ExecutionContext): Capture =
    val source = config(node)
    val bound = identity(source)
    val part = partition(source)
    require(boundary.upperBound.contains(bound) && checkpoint.forall(_.cursor.upperBound == bound),
      "CDC source definition changed since the run started")
    val properties = connectorProperties(source, state())
    if source.groupProtocol.nonEmpty then verifyStreamingState(properties)
    val kind = if source.groupProtocol.isEmpty then EnvelopeCursorKind else MySQLCdcGroupProtocol.CursorKind
    val first = checkpoint.fold(0L)(_.batchSequence + 1)
    val bridge = DebeziumBatchBridge()
    // Runs on the engine thread, one callback at a time; the n-th publish gets delivery token n.
    var sequence = first
    def publish(rows: Vector[String], cursor: String, handle: CdcBatchCommitHandle): Unit =
      val batchId = BatchId.sha256(executionId, node.id, part, sequence)
      sequence += 1
      bridge.publish(batchId, rows, cursor, handle)
    val assembler = source.groupProtocol.map(_ => MySQLCdcGroupAssembler(source, publish, log))
    val engine = engineFactory.create(properties)
    val running = engine.start: (records, handle) =>
      assembler match
        case Some(groups) => groups.accept(records, handle)
        case None =>
          val rows = records.flatMap(record =>
            MySQLCdcEnvelope.decode(record, source.connectorId).fold(e => throw IllegalArgumentException(e.message), _.map(_.canonicalJson)))
          publish(rows, cursorValue(records.last), handle)
    val stopped = running.transform(outcome => Failure(outcome.failed.getOrElse(IllegalStateException("Debezium engine stopped"))))
    Capture(
      () =>
        Future.firstCompletedOf(Vector(bridge.takeAsync(), stopped)).map { batch =>
          delivered.put(batch.batchId, (bridge, batch.deliveryToken))
          Some(SourceBatch(node.id, part, first + batch.deliveryToken - 1, batch.batchId,
            SourceCursor(kind, batch.cursorValue, bound), batch.rows))
        },
      () =>
        assembler.foreach(_.close())
        bridge.close()
        delivered.values.removeIf(_._1 eq bridge)
        engine.close()
    )

  private def config(node: Node): MySQLCdcSourceConfig =
    val (host, port, database, user, password) = MySQLJdbc.server(node)
    val serverId = node.config.fields.get("serverId") match
      case Some(JsNumber(value)) if value.isValidLong => value.toLong
      case _ => throw IllegalArgumentException(s"node ${node.id}: serverId must be an integer")
    val protocol = node.config.fields.get("groupProtocol").map: value =>
      val fields = value.asJsObject.fields
      require(fields.get("initializedTarget").contains(JsBoolean(true)),
        s"node ${node.id}: a group protocol needs an initialized target (initializedTarget true)")
      MySQLCdcGroupProtocol.parse(JsObject(fields - "initializedTarget" + ("version" -> JsNumber(1))))
    MySQLCdcSourceConfig(MySQLJdbc.string(node, "connectorId"), host, port, database, MySQLJdbc.string(node, "table"),
      user, password, serverId, MySQLJdbc.int(node, "maxBatchSize", 2048), MySQLJdbc.int(node, "pollIntervalMillis", 500),
      protocol)

object MySQLCdcSourceNode:
  private val EnvelopeCursorKind = "mysql.binlog.envelopes.v1"

  private def partition(source: MySQLCdcSourceConfig): String = s"mysql-cdc:${source.connectorId}"

  /** What a checkpoint of this capture is valid for; it names the group protocol in group mode. */
  private def identity(source: MySQLCdcSourceConfig): String =
    MySQLCdcGroup.canonical(JsObject(Map[String, JsValue](
      "version" -> JsNumber(1),
      "connectorId" -> JsString(source.connectorId),
      "database" -> JsString(source.databaseName),
      "table" -> JsString(source.tableName)
    ) ++ source.groupProtocol.map(protocol => "groupProtocol" -> protocol.json)))

  /** `{"offset": ...}` with the record's source offset as Debezium stores it. */
  def cursorValue(record: SourceRecord): String =
    def json(value: Any): JsValue = value match
      case null => JsNull
      case map: java.util.Map[?, ?] => JsObject(map.asScala.map((k, v) => k.toString -> json(v)).toMap)
      case b: java.lang.Boolean => JsBoolean(b.booleanValue)
      case n: java.lang.Number => JsNumber(BigDecimal(n.toString))
      case other => JsString(other.toString)
    MySQLCdcGroup.canonical(JsObject("offset" -> json(record.sourceOffset)))

  /** The offset and schema-history tables of a capture: the configured names with a suffix of its id's SHA-256. */
  def connectorStateTables(state: MySQLCdcStateConfig, connectorId: String): (String, String) =
    val suffix = MySQLCdcGroup.hash(connectorId).take(32)
    (s"${state.offsetTable}_$suffix", s"${state.schemaHistoryTable}_$suffix")

  /** The engine settings of a capture of `source` whose offsets and schema history `state` keeps. */
  def connectorProperties(source: MySQLCdcSourceConfig, state: MySQLCdcStateConfig): Properties =
    val (offsets, history) = connectorStateTables(state, source.connectorId)
    // The stores look their tables up by name; in the current database only, not the whole server.
    val url =
      if state.jdbcUrl.contains("nullCatalogMeansCurrent") then state.jdbcUrl
      else state.jdbcUrl + (if state.jdbcUrl.contains("?") then "&" else "?") + "nullCatalogMeansCurrent=true"
    val properties = Properties()
    Vector(
      "name" -> source.connectorId,
      "topic.prefix" -> source.connectorId,
      "connector.class" -> "io.debezium.connector.mysql.MySqlConnector",
      "database.hostname" -> source.hostname,
      "database.port" -> source.port.toString,
      "database.user" -> source.username,
      "database.password" -> source.password,
      "database.server.id" -> source.serverId.toString,
      "database.include.list" -> Pattern.quote(source.databaseName),
      "table.include.list" -> Pattern.quote(s"${source.databaseName}.${source.tableName}"),
      "max.batch.size" -> source.maxBatchSize.toString,
      "poll.interval.ms" -> source.pollIntervalMillis.toString,
      "snapshot.locking.mode" -> "none",
      // Every record of a callback is then a row change.
      "include.schema.changes" -> "false",
      "tombstones.on.delete" -> "false",
      "offset.storage" -> "io.debezium.storage.jdbc.offset.JdbcOffsetBackingStore",
      "offset.storage.jdbc.connection.url" -> url,
      "offset.storage.jdbc.connection.user" -> state.username,
      "offset.storage.jdbc.connection.password" -> state.password,
      "offset.storage.jdbc.table.name" -> offsets,
      // Stores each acknowledged offset at once.
      "offset.flush.interval.ms" -> "0",
      "schema.history.internal" -> "io.debezium.storage.jdbc.history.JdbcSchemaHistory",
      "schema.history.internal.jdbc.connection.url" -> url,
      "schema.history.internal.jdbc.connection.user" -> state.username,
      "schema.history.internal.jdbc.connection.password" -> state.password,
      "schema.history.internal.jdbc.table.name" -> history,
      // Debezium's own VARCHAR(65000) history column does not fit a utf8mb4 row.
      "schema.history.internal.jdbc.table.ddl" -> ("CREATE TABLE %s(id VARCHAR(36) NOT NULL,history_data MEDIUMTEXT," +
        "history_data_seq INTEGER,record_insert_ts TIMESTAMP NOT NULL,record_insert_seq INTEGER NOT NULL," +
        "PRIMARY KEY (id, history_data_seq))")
    ).foreach((key, value) => properties.setProperty(key, value))
    properties
