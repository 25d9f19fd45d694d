/*
 * Turns each batch of MySQL change records into publishable groups. Most events become one-member
 * groups, but a primary-key change arrives as a delete carrying the new key plus a create carrying
 * the old key, and these are paired, even across two batches. Each batch is queued with its group
 * ids and a byte estimate. Its commit handle is acknowledged, in arrival order, once all those
 * groups are published. Calls to accept must not overlap; close sets the closed flag and clears
 * queued state at once or when the running accept ends.
 */
package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.cdc._
import org.apache.kafka.connect.data.Struct
import org.apache.kafka.connect.source.SourceRecord
import spray.json.JsObject

import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import scala.collection.mutable
import scala.jdk.CollectionConverters.{ IteratorHasAsScala, MapHasAsScala }

/**
 * maxRetainedBytes caps the summed byte estimates of queued callbacks, new one included; the
 * default is 16 MiB.
 */
final private[source] class MySQLCdcGroupAssembler(
    config: MySQLCdcSourceConfig,
    publish: (Vector[String], String, CdcBatchCommitHandle) => Unit,
    onLog: String => Unit,
    maxRetainedBytes: Long = 16L * 1024L * 1024L) extends AutoCloseable {

  private case class Member(
      record: SourceRecord,
      envelope: MySQLCdcEnvelope,
      id: String,
      newKey: Option[JsObject],
      oldKey: Option[JsObject])
  private case class Callback(id: Long, groups: Set[String], handle: CdcBatchCommitHandle, bytes: Long)

  private val protocol = config.groupProtocol.get
  private val pending = mutable.Queue.empty[Callback]
  /**
   * Ids of published groups, kept only while a queued callback still names them.
   */
  private val covered = mutable.Set.empty[String]
  /**
   * Delete half of a primary-key change waiting for its create, possibly from the next callback.
   */
  private var half = Option.empty[Member]
  private var callbackSequence = 0L
  private val closed = new AtomicBoolean(false)
  /**
   * Set while accept runs; close then leaves clearing to accept's finally block.
   */
  private val inside = new AtomicBoolean(false)
  private val ackLock = new Object

  def accept(records: Vector[SourceRecord], handle: CdcBatchCommitHandle): Unit = {
    require(inside.compareAndSet(false, true), "concurrent CDC callbacks are unsupported")
    try {
      ensureOpen()
      require(records.nonEmpty && records.size <= config.maxBatchSize, "invalid CDC callback size")
      val id = callbackSequence
      callbackSequence += 1
      val decoded = records.map { record =>
        MySQLCdcEnvelope.decode(record, config.connectorId) match {
          case Right(Some(e)) =>
            require(record.sourcePartition.asScala.toMap == Map("server" -> config.connectorId),
              "CDC source partition does not match configured connector")
            require(e.source.database == config.databaseName && e.source.table == config.tableName,
              "CDC source does not match configured table")
            Some(Member(record, e, MySQLCdcGroup.id(protocol, e),
              keyHeader(record, "__debezium.newkey"),
              keyHeader(record, "__debezium.oldkey")))
          // Records that decode to None form no group, and one may not fall between the two halves
          // of a pair.
          case Right(None) => None
          case Left(error) => throw new IllegalArgumentException(error.message)
        }
      }
      // Estimate per member: UTF-8 lengths of canonical JSON, value schema text and source offset
      // text.
      val bytes = decoded.flatten.map(m => m.envelope.canonicalJson.getBytes(StandardCharsets.UTF_8).length.toLong +
        m.record.valueSchema.toString.getBytes(StandardCharsets.UTF_8).length +
        m.record.sourceOffset.toString.getBytes(StandardCharsets.UTF_8).length).sum
      // At most two callbacks stay queued. Example: 10 MiB queued plus a new 7 MiB gives 17 MiB,
      // over the 16 MiB default, so the callback fails.
      require(pending.size < 2 && pending.map(_.bytes).sum + bytes <= maxRetainedBytes, "CDC retained callback budget exceeded")
      pending.enqueue(Callback(id, decoded.flatten.map(_.id).toSet, handle, bytes))
      onLog(s"CDC raw callback retained callback=$id records=${records.size} pending=${pending.size}")
      val ready = Vector.newBuilder[MySQLCdcGroup]
      var lastComplete = Option.empty[SourceRecord]
      // A primary-key change arrives as a delete carrying the new key, followed by a create carrying the old key.
      decoded.foreach {
        case None =>
          require(half.isEmpty, "metadata interrupted primary-key CDC group")
        case Some(m) if half.isDefined =>
          val d = half.get
          // The create must share the delete's group id, and each half's header key must equal the
          // other's key.
          require(m.envelope.op == CdcOperation.Create && m.id == d.id &&
            d.newKey.contains(m.envelope.key) && m.oldKey.contains(d.envelope.key) &&
            m.newKey.isEmpty && d.oldKey.isEmpty, "unmatched primary-key CDC group")
          // Both halves must share offset, partition and schema, so the cursor from the create
          // covers the pair.
          require(d.record.sourceOffset == m.record.sourceOffset &&
            d.record.sourcePartition == m.record.sourcePartition &&
            d.record.valueSchema == m.record.valueSchema, "primary-key CDC group restart context mismatch")
          val group = new MySQLCdcGroup(m.id, Vector("pk.d" -> d.envelope,
            "pk.c" -> m.envelope))
          // The parsed result is unused; the call checks the group's canonical JSON against the
          // protocol.
          MySQLCdcGroup.parse(group.canonicalJson, protocol)
          ready += group
          lastComplete = Some(m.record)
          half = None
          onLog(s"CDC primary-key group assembled groupId=${m.id}")
        case Some(m) if m.envelope.op == CdcOperation.Delete && m.newKey.nonEmpty =>
          require(m.oldKey.isEmpty, "ambiguous primary-key CDC headers")
          half = Some(m)
          onLog(s"CDC primary-key half retained groupId=${m.id} callback=$id")
        case Some(m) =>
          require(m.newKey.isEmpty && m.oldKey.isEmpty, "orphan primary-key CDC component")
          ready += new MySQLCdcGroup(m.id, Vector(s"single.${m.envelope.op.code}" -> m.envelope))
          lastComplete = Some(m.record)
      }
      val groups = ready.result()
      if (groups.nonEmpty) {
        // The cursor comes from the last completed record, never a held half. publish gets a no-op
        // handle; real acknowledgements follow below.
        publish(groups.map(_.canonicalJson), MySQLCdcSourceNode.cursorValue(lastComplete.get),
          new CdcBatchCommitHandle { override def markProcessedAndFinished(): Unit = ()})
        // close may have run during publish, so covered is updated only if still open.
        ensureOpen()
        covered ++= groups.map(_.groupId)
      }
      // Acknowledge callbacks in order once every group they contributed to has been published.
      while (pending.headOption.exists(_.groups.subsetOf(covered.toSet))) {
        val entry = pending.head
        ackLock.synchronized {
          ensureOpen()
          entry.handle.markProcessedAndFinished()
        }
        pending.dequeue()
        onLog(s"CDC raw callback acknowledged callback=${entry.id}")
        // Pruning covered keeps only ids a queued callback still needs.
        val referenced = pending.iterator.flatMap(_.groups).toSet
        covered.retain(referenced.contains)
      }
    } finally {
      inside.set(false)
      if (closed.get()) clearRetained()
    }
  }

  /**
   * Treats the header Struct as a replacement key, decodes a copy of the record with it, and
   * returns that envelope's key. The header schema must equal the record's single-field key
   * schema.
   */
  private def keyHeader(record: SourceRecord, name: String): Option[JsObject] = {
    val headers = record.headers.allWithName(name).asScala.toVector
    require(headers.size <= 1, "duplicate primary-key CDC header")
    headers.headOption.map(_.value match {
      case struct: Struct if struct.schema == record.keySchema =>
        require(struct.schema.fields.size == 1, "CDC group requires a single primary key")
        val key = record.key match { case value: Struct => value; case _ => throw new IllegalArgumentException("invalid CDC key") }
        val replacement = new SourceRecord(record.sourcePartition, record.sourceOffset, record.topic, record.keySchema,
          struct, record.valueSchema, record.value)
        val decoded = MySQLCdcEnvelope.decode(replacement, config.connectorId).toOption.flatten.get
        require(key.schema == struct.schema, "primary-key CDC key schema mismatch")
        decoded.key
      case _ => throw new IllegalArgumentException("invalid primary-key CDC header schema")
    })
  }

  private def ensureOpen(): Unit = require(!closed.get(), "CDC group assembler is closed")

  private def clearRetained(): Unit = ackLock.synchronized {
    pending.clear(); covered.clear(); half = None
  }

  /**
   * Holding ackLock keeps close from interleaving with an acknowledgement.
   */
  override def close(): Unit = ackLock.synchronized {
    closed.set(true)
    if (!inside.get()) clearRetained()
  }
}
