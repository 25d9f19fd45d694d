/*
 * Checks kafka.source against a live Kafka broker and a MySQL server named by environment
 * variables; every test is cancelled unless RUN_KAFKA is 1. One test copies a two-partition topic
 * into a MySQL table through a workflow entity, twice, and checks that the second run takes only
 * the records produced since the first. The other tests call KafkaSourceNode directly. They check
 * the start and end offsets discoverBoundary gives each partition, from a checkpoint or from the
 * partition's beginning. They also check that createBatches stays within a boundary fixed before
 * more records arrive and resumes after a checkpoint.
 */
package cn.obrotro.magic.connectors.kafka

import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.*
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, SourceCursor}
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine
import cn.obrotro.magic.workflow.model.WorkflowDSL.*
import com.typesafe.config.ConfigFactory
import org.apache.kafka.clients.admin.{Admin, AdminClientConfig, NewTopic, RecordsToDelete}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerConfig, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringSerializer
import org.apache.pekko.actor.testkit.typed.scaladsl.ScalaTestWithActorTestKit
import org.apache.pekko.stream.scaladsl.Sink
import org.scalatest.wordspec.AnyWordSpecLike
import spray.json.*

import java.sql.DriverManager
import java.util.{Properties, UUID}
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext}
import scala.jdk.CollectionConverters.*

/**
 * `kafka.source` against the broker stand-in (RUN_KAFKA=1, `KAFKA_BOOTSTRAP_SERVERS`) and, for the
 * target of the copy, the MySQL one (`CDC_WINDOW_MYSQL_*`).
 */
class KafkaSourceNodeSpec
    extends ScalaTestWithActorTestKit(ConfigFactory.parseString(
      s"""pekko-persistence-jdbc.shared-databases.slick.db.url = "jdbc:h2:mem:kafka-${UUID.randomUUID()};MODE=MySQL;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/h2/pekko-persistence-schema.sql'"
         |pekko.actor.testkit.typed.single-expect-default = 10s""".stripMargin)
      .withFallback(ConfigFactory.load("application-test")))
    with AnyWordSpecLike:
  implicit private val ec: ExecutionContext = system.executionContext
  private lazy val servers = sys.env.getOrElse("KAFKA_BOOTSTRAP_SERVERS", "127.0.0.1:9092")
  /**
   * Lazy, so a cancelled run never connects; afterAll closes it only when RUN_KAFKA is 1, the one
   * case where a test could have created it.
   */
  private lazy val admin = Admin.create(Map[String, AnyRef](AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG -> servers).asJava)

  override def afterAll(): Unit =
    if sys.env.get("RUN_KAFKA").contains("1") then admin.close()
    super.afterAll()

  /** A new topic of two partitions. */
  private def topic(): String =
    // Cancels before the admin client is touched, so without the variable no broker is contacted.
    if !sys.env.get("RUN_KAFKA").contains("1") then cancel("external_blocked: set RUN_KAFKA=1 with the broker stand-in")
    val name = s"kafka_source_${UUID.randomUUID().toString.take(8)}"
    // Two partitions with replication factor 1; get blocks until the broker has created the topic.
    admin.createTopics(java.util.List.of(NewTopic(name, 2, 1.toShort))).all().get()
    name

  /** Produces each value to its partition and waits for the broker's acknowledgements. */
  private def produce(topic: String, records: (Int, String)*): Unit =
    val properties = Properties()
    properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers)
    val producer = KafkaProducer(properties, StringSerializer(), StringSerializer())
    // A null key with an explicit partition; every send is issued before the first get waits, and
    // the producer is closed even when a get fails.
    try records.map((partition, value) => producer.send(ProducerRecord(topic, partition, null, value))).foreach(_.get())
    finally producer.close()

  /**
   * maxBatchSize 2 caps each batch at two rows, as the boundary test checks.
   */
  private def node(topic: String): Node =
    Node("read", "source", "kafka.source", "read", Position(0, 0), JsObject(
      "bootstrapServers" -> JsString(servers), "topic" -> JsString(topic), "maxBatchSize" -> JsNumber(2)))

  "a Kafka topic replayed into MySQL" should {
    "copy its records, and on the next run of the revision only the records produced since" taggedAs ExternalIntegration in {
      val name = topic()
      val (host, port, user) = (sys.env("CDC_WINDOW_MYSQL_HOST"), sys.env("CDC_WINDOW_MYSQL_PORT"), sys.env("CDC_WINDOW_MYSQL_USER"))
      val database = s"pekko_test_kafka_${UUID.randomUUID().toString.replace("-", "").take(12)}"
      // Runs every statement but the last, then runs the last as a query and returns the first
      // column of each row as text, on a fresh connection for each call.
      def sql(statements: String*): Vector[String] =
        val c = DriverManager.getConnection(s"jdbc:mysql://$host:$port/?useSSL=false&allowPublicKeyRetrieval=true",
          user, sys.env("CDC_WINDOW_MYSQL_PASSWORD"))
        try
          statements.init.foreach(c.createStatement().execute)
          val rs = c.createStatement().executeQuery(statements.last)
          Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toVector
        finally c.close()
      // Each schema file's trailing semicolon is dropped because the file is executed as a single
      // statement.
      val ledger = Vector("pekko-sync-ledger-schema.sql", "pekko-snapshot-batch-evidence-schema.sql")
        .map(f => scala.io.Source.fromResource(s"db/mysql/$f").mkString.trim.stripSuffix(";"))
      // SELECT 1 closes the list because sql treats its last statement as the query.
      sql(Vector(s"CREATE DATABASE $database", s"USE $database", "CREATE TABLE items(id BIGINT PRIMARY KEY, name VARCHAR(64) NOT NULL)")
        ++ ledger :+ "SELECT 1"*)
      val sink = Node("write", "sink", "mysql.write", "write", Position(1, 0), JsObject(
        "host" -> JsString(host), "port" -> JsNumber(port.toInt), "database" -> JsString(database), "username" -> JsString(user),
        "passwordEnv" -> JsString("CDC_WINDOW_MYSQL_PASSWORD"), "table" -> JsString("items")))
      val workflow = Workflow("kafka-copy", "copy", "", "1", "test", Nil, List(node(name), sink),
        List(Edge("e1", "read", "write")), WorkflowMetadata("now", "now"))
      def row(id: Int) = s"""{"id":$id,"name":"item $id"}"""
      // Partition 0 gets ids 1, 3 and 5, and partition 1 gets ids 2 and 4.
      produce(name, (0, row(1)), (1, row(2)), (0, row(3)), (1, row(4)), (0, row(5)))

      val probe = createTestProbe[Reply]()
      val entity = spawn(EventSourcedWorkflowActor("kafka-copy", WorkflowExecutionEngine()))
      entity ! DefineWorkflow(workflow, 0L, probe.ref)
      probe.expectMessage(Defined("kafka-copy", 1L))
      // runs is the total number of executions so far, all of which must show completed; the
      // result is the row count of the latest one.
      def run(request: String, runs: Int): Option[Long] =
        entity ! ExecuteManual(request, probe.ref)
        probe.expectMessageType[ExecutionAccepted]
        probe.awaitAssert({
          entity ! GetSummary(probe.ref)
          val summary = probe.expectMessageType[WorkflowSummary]
          summary.recentExecutions.map(_.status) shouldBe Vector.fill(runs)("completed")
          summary.recentExecutions.last.result.flatMap(_.rows)
        }, 60.seconds)
      run("first", 1) shouldBe Some(5L)
      sql(s"SELECT COUNT(*) FROM $database.items") shouldBe Vector("5")
      produce(name, (1, row(6)), (0, row(7)))
      // Only ids 6 and 7 were produced after the first run, so the second run copies 2 rows and
      // the table then holds 7.
      run("second", 2) shouldBe Some(2L)
      sql(s"SELECT GROUP_CONCAT(id ORDER BY id) FROM $database.items") shouldBe Vector("1,2,3,4,5,6,7")
    }
  }

  "the replay's boundary" should {
    "start each partition at the checkpoint's next offset, else at the partition's beginning" taggedAs ExternalIntegration in {
      val name = topic()
      // Partition 0 holds offsets 0 to 2, and partition 1 holds offsets 0 and 1.
      produce(name, (0, "{}"), (0, "{}"), (0, "{}"), (1, "{}"), (1, "{}"))
      // The partition's beginning is its first offset still kept, not 0.
      admin.deleteRecords(Map(TopicPartition(name, 1) -> RecordsToDelete.beforeOffset(1L)).asJava).all().get()
      // The cursor names only partition 0. Partition 0 should therefore start from the cursor's 2,
      // and partition 1 from its earliest kept offset, which is 1 after the deletion. The ends are
      // 3 and 2, one past each partition's last record.
      val cursor = KafkaCheckpointCodec.encodeCursor(KafkaCursorV1(Map(0 -> 2L), 2L))
      val checkpoint = BatchCheckpoint("read", "read", 0L, "id", SourceCursor(
        KafkaCheckpointCodec.CursorKind, cursor, ""), 2L, 2L)
      val boundary = Await.result(KafkaSourceNode().discoverBoundary(node(name), Some(checkpoint), _ => ()), 30.seconds)
      KafkaCheckpointCodec.decodeBoundary(boundary.upperBound.get).partitions shouldBe
        Vector(KafkaPartitionBoundary(0, 2L, 3L), KafkaPartitionBoundary(1, 1L, 2L))
    }

    "hold a relaunched run to its end offsets, going on from its checkpoint" taggedAs ExternalIntegration in {
      val name = topic()
      produce(name, (0, "{\"n\":0}"), (0, "{\"n\":1}"), (0, "{\"n\":2}"), (1, "{\"n\":3}"))
      val source = KafkaSourceNode()
      // The boundary is fixed before n4 and n5 are produced, so those records must not be read.
      val boundary = Await.result(source.discoverBoundary(node(name), None, _ => ()), 30.seconds)
      produce(name, (0, "{\"n\":4}"), (1, "{\"n\":5}"))
      def batches(checkpoint: Option[BatchCheckpoint]) = Await.result(
        source.createBatches(node(name), "execution", boundary, checkpoint, _ => ()).runWith(Sink.seq), 30.seconds)
      val all = batches(None)
      all.flatMap(_.rows).sorted shouldBe Vector(0, 1, 2, 3).map(n => s"{\"n\":$n}")
      all.foreach(_.rows.size should be <= 2)
      // After all four rows, the cursor holds partition 0's next offset 3 and partition 1's next
      // offset 1.
      KafkaCheckpointCodec.decodeCursor(all.last.cursor.value) shouldBe KafkaCursorV1(Map(0 -> 3L, 1 -> 1L), 4L)
      val first = all.head
      // Resuming after the first batch must yield the remaining rows, none lost or repeated, with
      // batch numbering that continues from the first batch.
      val rest = batches(Some(BatchCheckpoint("read", "read", first.batchSequence, first.batchId, first.cursor, 2L, 2L)))
      (first +: rest).flatMap(_.rows).sorted shouldBe all.flatMap(_.rows).sorted
      rest.head.batchSequence shouldBe first.batchSequence + 1
    }
  }
