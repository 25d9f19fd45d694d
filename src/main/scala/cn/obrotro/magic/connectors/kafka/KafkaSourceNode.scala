package cn.obrotro.magic.connectors.kafka

import cn.obrotro.magic.connectors.mysql.MySQLJdbc
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, BatchId, SnapshotBoundary, SourceBatch, SourceCursor}
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.spi.{BatchSourceSession, CheckpointedNodeSource}
import org.apache.kafka.clients.consumer.{Consumer, ConsumerConfig, KafkaConsumer}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.pekko.{Done, NotUsed}
import org.apache.pekko.stream.scaladsl.Source

import java.time.Duration
import java.util.Properties
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*

/**
 * `kafka.source`: a bounded replay of `topic` on `bootstrapServers`. A run's boundary fixes, for
 * every partition of the topic, the offsets from the checkpoint's next offset (the partition's
 * beginning when there is none) up to its end offset at discovery, and a deadline `deadlineMillis`
 * after discovery by which the replay must have read them. Each record's value is one row as it
 * stands. Batches of at most `maxBatchSize` records carry the next offsets after them, so a
 * relaunched execution goes on from its checkpoint inside the same boundary. No consumer group is
 * used: the progress is the workflow's checkpoint.
 */
class KafkaSourceNode extends CheckpointedNodeSource:
  override val nodeType: String = EventSourcedWorkflowActor.KafkaSourceNodeType

  /** A consumer of `bootstrapServers` that reads only what it is assigned, `maxRecords` a poll. */
  protected def consumer(bootstrapServers: String, maxRecords: Int): Consumer[String, String] =
    val properties = Properties()
    properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
    properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
    properties.put(ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG, "false")
    properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "none")
    properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxRecords.toString)
    KafkaConsumer(properties, StringDeserializer(), StringDeserializer())

  override def createSource(node: Node, log: String => Unit): Source[String, NotUsed] =
    throw UnsupportedOperationException("kafka.source requires checkpoint execution")

  override def discoverBoundary(node: Node, checkpoint: Option[BatchCheckpoint], log: String => Unit)(implicit
      ec: ExecutionContext
  ): Future[SnapshotBoundary] =
    Future:
      val (servers, topic) = (MySQLJdbc.string(node, "bootstrapServers"), MySQLJdbc.string(node, "topic"))
      val deadline = System.currentTimeMillis() + MySQLJdbc.int(node, "deadlineMillis", 600000)
      val next = checkpoint.fold(Map.empty[Int, Long])(c => KafkaCheckpointCodec.decodeCursor(c.cursor.value).nextOffsets)
      val reader = consumer(servers, 1)
      try
        val partitions = reader.partitionsFor(topic, Duration.ofSeconds(30)).asScala.toVector
          .map(p => TopicPartition(topic, p.partition)).sortBy(_.partition)
        require(partitions.nonEmpty, s"node ${node.id}: topic $topic not found")
        val beginning = reader.beginningOffsets(partitions.asJava, Duration.ofSeconds(30)).asScala
        val end = reader.endOffsets(partitions.asJava, Duration.ofSeconds(30)).asScala
        val boundary = KafkaBoundaryV1(topic, servers, deadline, partitions.map(p =>
          KafkaPartitionBoundary(p.partition, next.getOrElse(p.partition, beginning(p).longValue), end(p).longValue)))
        log(s"kafka.source ${node.id}: $topic ${boundary.partitions.map(p => s"${p.partition}:${p.startOffset}-${p.endOffset}").mkString(" ")}")
        SnapshotBoundary(node.id, node.id, Some(KafkaCheckpointCodec.encodeBoundary(boundary)))
      finally reader.close()

  override def createBatches(
      node: Node,
      executionId: String,
      boundary: SnapshotBoundary,
      checkpoint: Option[BatchCheckpoint],
      log: String => Unit
  )(implicit ec: ExecutionContext): Source[SourceBatch, NotUsed] =
    openBatches(node, executionId, boundary, checkpoint, log, ec).source

  override def openBatches(
      node: Node,
      executionId: String,
      boundary: SnapshotBoundary,
      checkpoint: Option[BatchCheckpoint],
      log: String => Unit,
      closeEc: ExecutionContext
  )(implicit ec: ExecutionContext): BatchSourceSession =
    val upper = boundary.upperBound.getOrElse(throw IllegalArgumentException(s"node ${node.id}: kafka.source needs its boundary"))
    val bound = KafkaCheckpointCodec.decodeBoundary(upper)
    val end = bound.partitions.map(p => TopicPartition(bound.topic, p.partition) -> p.endOffset).toMap
    val start = checkpoint.fold(KafkaCursorV1(Map.empty, 0L))(c => KafkaCheckpointCodec.decodeCursor(c.cursor.value))
    var next = bound.partitions.map(p => TopicPartition(bound.topic, p.partition) -> start.nextOffsets.getOrElse(p.partition, p.startOffset)).toMap
    var consumed = start.recordsConsumed
    var sequence = checkpoint.fold(0L)(_.batchSequence + 1)

    // The next batch: the records of one poll below their partitions' end offsets. Polls that
    // only move past records that are no rows (transaction markers) go on until the deadline.
    def read(reader: Consumer[String, String]): Option[SourceBatch] =
      var batch = Option.empty[SourceBatch]
      while batch.isEmpty && next.exists((p, offset) => offset < end(p)) do
        val left = bound.deadlineEpochMillis - System.currentTimeMillis()
        if left <= 0 then throw IllegalStateException(
          s"node ${node.id}: ${bound.topic} not replayed up to its end offsets by the deadline")
        val open = next.filter((p, offset) => offset < end(p)).keySet
        reader.assign(open.asJava)
        val records = reader.poll(Duration.ofMillis(math.min(left, 1000L))).asScala.toVector
          .filter(r => r.offset < end(TopicPartition(r.topic, r.partition)))
        next = next ++ open.map(p => p -> math.min(reader.position(p), end(p)))
        if records.nonEmpty then
          consumed += records.size
          val cursor = KafkaCursorV1(next.map((p, offset) => p.partition -> offset), consumed)
          batch = Some(SourceBatch(node.id, boundary.partitionId, sequence,
            BatchId.sha256(executionId, node.id, boundary.partitionId, sequence),
            SourceCursor(KafkaCheckpointCodec.CursorKind, KafkaCheckpointCodec.encodeCursor(cursor), upper),
            records.flatMap(r => Option(r.value))))
          sequence += 1
      batch

    BatchSourceSession.resource[Consumer[String, String]](
      () => Future {
        val reader = consumer(bound.bootstrapServers, MySQLJdbc.int(node, "maxBatchSize", 500))
        reader.assign(next.keySet.asJava)
        next.foreach((p, offset) => reader.seek(p, offset))
        reader
      },
      reader => Future(read(reader)),
      reader => Future { reader.close(); Done }(closeEc)
    )
