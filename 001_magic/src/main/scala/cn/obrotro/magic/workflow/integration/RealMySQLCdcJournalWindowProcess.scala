/*
 * Runs one JVM process of a MySQL CDC fault scenario: it starts a pekko actor system whose event
 * journal lives in the given MySQL schema, spawns an event-sourced workflow actor over a MySQL CDC
 * source-to-sink workflow, and then obeys stdin commands. The real source and sink nodes are
 * subclassed so every reader resume, source batch, sink attempt, sink outcome and acknowledgement
 * is passed to emit before and after delegating. A shared AtomicBoolean links the stdin loop to
 * the sink: ARM sets it, and the next large enough committed batch clears it and gets a commit
 * future that never completes. In fresh mode the process defines and starts the workflow. In
 * recover mode it only spawns the actor under the same id and forces single-row Debezium batches.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.sink.MySQLCdcApplySinkNode
import cn.obrotro.magic.connectors.mysql.source.{DebeziumEngineFactory, MySQLCdcSourceNode, MySQLCdcStateConfig}
import cn.obrotro.magic.workflow.TestNodeRegistry
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.checkpoint.{
  BatchCheckpoint,
  BatchCommitResult,
  SnapshotBoundary,
  SourceBatch
}
import cn.obrotro.magic.workflow.events.WorkflowEvents.ExecutionCheckpointAdvanced
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Edge, Node, Position, Workflow, WorkflowMetadata}
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.scaladsl.adapter.TypedActorSystemOps
import org.apache.pekko.serialization.SerializationExtension
import spray.json.{JsArray, JsNull, JsNumber, JsObject, JsString, JsValue}

import java.util.concurrent.atomic.AtomicBoolean
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.jdk.CollectionConverters.MapHasAsJava
import scala.util.{ Failure, Success }

/** Runs one controlled JVM process of the CDC journal fault window, driven by commands on stdin. */
object RealMySQLCdcJournalWindowProcess {

  import CdcJournalWindowSupport._

  /**
   * Nodes are registered here inside main before the engine below takes its snapshot, so the
   * overridden source and sink are the ones the engine sees.
   */
  private val testRegistry = new TestNodeRegistry

  // Builds the two-node MySQL CDC source-to-sink workflow
  private def workflow(settings: Settings, schema: String, connector: String, workflowId: String): Workflow = {
    // Source and sink share these settings; the password is passed as the name of an environment
    // variable, not as its value.
    val connection = Map(
      "host"        -> JsString(settings.host),
      "port"        -> JsNumber(settings.port),
      "database"    -> JsString(schema),
      "username"    -> JsString(settings.user),
      "passwordEnv" -> JsString("CDC_WINDOW_MYSQL_PASSWORD")
    )
    // The source tails source_rows under the connector id given on the command line, with batches
    // of up to 16 rows unless recover mode overrides that in the engine factory.
    val source = Node(
      "source-1",
      "source",
      "mysql.cdc",
      "real source",
      Position(0, 0),
      JsObject(
        connection ++ Map(
          "table"               -> JsString("source_rows"),
          "connectorId"         -> JsString(connector),
          "serverId"            -> JsNumber(741819),
          "maxBatchSize"        -> JsNumber(16),
          "pollIntervalMillis"  -> JsNumber(200)
        )
      )
    )
    // Map + replaces the table key, so the sink writes target_rows on the same database as the
    // source.
    val sink = Node("sink-1", "sink", "mysql.cdc.apply", "real target", Position(1, 0), JsObject(connection + ("table" -> JsString("target_rows"))))
    // One edge only, so every source batch goes straight to the apply sink.
    Workflow(
      workflowId,
      "CDC journal fault window",
      "isolated reproduction",
      "1",
      "test",
      Nil,
      List(source, sink),
      List(Edge("source-to-sink", source.id, sink.id)),
      WorkflowMetadata("test", "test")
    )
  }

  def main(args: Array[String]): Unit = {
    // minimumCutRows stays a string and is parsed with toInt inside the sink on each committed
    // batch.
    require(args.length == 4, "expected: fresh|recover schema connector minimum-cut-rows")
    val Array(mode, schema, connector, minimumCutRows) = args
    require(Set("fresh", "recover").contains(mode))
    validateSchema(schema)
    val settings   = Settings.environment()
    // Deriving the id from the connector lets a recover run with the same connector reach the
    // actor a fresh run created; for connector c1 the id is workflow-c1.
    val workflowId = s"workflow-$connector"
    // Written by the stdin thread and read on the sink's blocking context; compareAndSet lets one
    // ARM produce at most one cut.
    val armed      = new AtomicBoolean(false)
    // max.batch.size is overwritten before the real engine is built, so the emitted ENGINE_CONFIG
    // shows the value Debezium actually receives.
    val engineFactory = new DebeziumEngineFactory {
      override def create(properties: java.util.Properties) = {
        // Recovery forces single-row batches.
        if (mode == "recover") properties.setProperty("max.batch.size", "1")
        emit("ENGINE_CONFIG", "mode" -> JsString(mode), "maxBatchSize" -> JsString(properties.getProperty("max.batch.size")))
        DebeziumEngineFactory.real.create(properties)
      }
    }
    // Points the JDBC journal at the same schema as the CDC tables, so STATE can read
    // event_journal through withConnection on that schema.
    val config = ConfigFactory
      .parseMap(
        Map(
          "pekko-persistence-jdbc.shared-databases.slick.profile" -> "slick.jdbc.MySQLProfile$",
          "pekko-persistence-jdbc.shared-databases.slick.db.driver" -> "com.mysql.cj.jdbc.Driver",
          "pekko-persistence-jdbc.shared-databases.slick.db.url" -> settings.url(schema),
          "pekko-persistence-jdbc.shared-databases.slick.db.user" -> settings.user,
          "pekko-persistence-jdbc.shared-databases.slick.db.password" -> settings.password,
          "pekko.workflow.event-sourcing.snapshot-every" -> 100000,
          "pekko.loglevel" -> "WARN",
          "pekko.stdout-loglevel" -> "WARN"
        ).asJava
      )
      .withFallback(ConfigFactory.load("application-test"))
    // The pid in the system name keeps the names of separate processes distinct.
    val kit = ActorTestKit(s"cdc-window-$mode-${ProcessHandle.current.pid}", config)
    // The finally shuts the testkit down on end of input or an exception, but not on CRASH,
    // because halt skips it.
    try {
    implicit val ec: ExecutionContext = kit.system.executionContext
    testRegistry.registerSource(
      new MySQLCdcSourceNode(
        engineFactory,
        () => MySQLCdcStateConfig(settings.url(schema), settings.user, settings.password, "debezium_offset_storage", "debezium_database_history", 0)
      ) {
        // resumeFrom is emitted as null when the reader starts without a checkpoint; the source
        // stream is then wrapped so each batch is emitted as it passes, unchanged.
        override def openBatches(
            node: Node,
            executionId: String,
            boundary: SnapshotBoundary,
            resumeFrom: Option[BatchCheckpoint],
            onLog: String => Unit,
            closeEc: ExecutionContext
        )(implicit blockingEc: ExecutionContext) = {
          emit(
            "READER_RESUME",
            "executionId" -> JsString(executionId),
            "checkpoint" -> resumeFrom.map(checkpointJson).getOrElse(JsNull)
          )
          val session = super.openBatches(node, executionId, boundary, resumeFrom, onLog, closeEc)(blockingEc)
          session.copy(
            source = session.source.map { batch =>
              emit("SOURCE_BATCH", "batch" -> batchJson(batch))
              batch
            }
          )
        }

        // ACK_RETURNED is emitted only when the real acknowledgement succeeds; a failed future
        // leaves only ACK_BEGIN.
        override def acknowledgeCommittedBatch(
            node: Node,
            batch: SourceBatch,
            onLog: String => Unit
        )(implicit blockingEc: ExecutionContext) = {
          emit("ACK_BEGIN", "batchId" -> JsString(batch.batchId))
          super.acknowledgeCommittedBatch(node, batch, onLog)(blockingEc).map { value =>
            emit("ACK_RETURNED", "batchId" -> JsString(batch.batchId))
            value
          }(blockingEc)
        }
      }
    )
    testRegistry.registerSink(
      new MySQLCdcApplySinkNode {
        // andThen emits the outcome without changing the result; flatMap then runs only on
        // success, so a failed commit never consumes the armed flag.
        override def commitBatch(
            node: Node,
            workflowId: String,
            executionId: String,
            batch: SourceBatch,
            transformedRows: Vector[String],
            onLog: String => Unit
        )(implicit blockingEc: ExecutionContext) = {
          emit("SINK_ATTEMPT", "batch" -> batchJson(batch))
          super.commitBatch(node, workflowId, executionId, batch, transformedRows, onLog)(blockingEc).andThen {
            case Success(result) => emit("SINK_COMMITTED", "batch" -> batchJson(batch), "result" -> JsString(result.getClass.getSimpleName))
            case Failure(error) => emit("SINK_FAILED", "batch" -> batchJson(batch), "error" -> JsString(error.toString))
          }(blockingEc).flatMap { result =>
            // Once armed, a large enough batch is committed to the target but its
            // commit future never completes, which opens the fault window.
            if (batch.rows.size >= minimumCutRows.toInt && armed.compareAndSet(true, false)) {
              // Example: with minimum-cut-rows 5 and the flag armed, a 16-row batch is cut and
              // disarms, while a 3-row batch passes through and leaves the flag armed.
              emit("CUTPOINT", "batch" -> batchJson(batch))
              // The promise is not kept anywhere, so nothing can ever complete this future.
              Promise[BatchCommitResult]().future
            } else Future.successful(result)
          }(blockingEc)
        }
      }
    )
    // Built after both registrations, so the registry snapshot includes the overridden nodes.
    lazy val engine: WorkflowExecutionEngine = new WorkflowExecutionEngine(
      registry = testRegistry.snapshot()
    )(kit.system, ec)
    val actor = kit.spawn(EventSourcedWorkflowActor(workflowId, engine), "workflow")
    // Any reply other than Defined within 30 seconds fails the require, and any reply other than
    // ExecutionAccepted throws in the cast, so fresh mode never reaches PROCESS_READY without a
    // started execution.
    if (mode == "fresh") {
      val replies = kit.createTestProbe[Any]()
      actor ! EventSourcedWorkflowActor.DefineWorkflow(workflow(settings, schema, connector, workflowId), 0L, replies.ref)
      require(replies.receiveMessage(30.seconds).isInstanceOf[EventSourcedWorkflowActor.Defined])
      actor ! EventSourcedWorkflowActor.ExecuteManual("initial", replies.ref)
      val accepted = replies.receiveMessage(30.seconds).asInstanceOf[EventSourcedWorkflowActor.ExecutionAccepted]
      emit("STARTED", "executionId" -> JsString(accepted.executionId))
    }
    // Emitted only after setup and, in fresh mode, after the execution was accepted, so the driver
    // can start sending commands.
    emit("PROCESS_READY", "pid" -> JsNumber(ProcessHandle.current.pid), "mode" -> JsString(mode), "jvmTimezone" -> JsString(java.util.TimeZone.getDefault.getID))
      // readLine returns null at end of input; the reference check ends the loop there, and then
      // the finally shuts down.
      Iterator
        .continually(scala.io.StdIn.readLine())
        .takeWhile(_ ne null)
        .foreach {
          case "ARM" =>
            armed.set(true)
            emit("ARMED")
          // Flushing first lets already emitted lines reach the reader; halt(86) ends the JVM at
          // once with exit code 86, skipping shutdown hooks and actor shutdown.
          case "CRASH" =>
            System.out.flush()
            Runtime.getRuntime.halt(86)
          case "STATE" =>
            val reply = kit.createTestProbe[EventSourcedWorkflowActor.WorkflowSummary]()
            actor ! EventSourcedWorkflowActor.GetSummary(reply.ref)
            val summary = reply.receiveMessage(30.seconds)
            val current = summary.currentExecution
            // The journal is read with plain JDBC so the rows actually persisted can be compared
            // with the actor's own view.
            val journal = withConnection(settings, schema) { connection =>
              val statement = connection.prepareStatement(
                "SELECT sequence_number, writer, event_ser_id, event_ser_manifest, event_payload " +
                  "FROM event_journal WHERE persistence_id = ? ORDER BY sequence_number"
              )
              // The journal key adds a second prefix: workflow id workflow-c1 is stored under
              // persistence id workflow-workflow-c1.
              statement.setString(1, s"workflow-$workflowId")
              val rows      = statement.executeQuery()
              val events    = Vector.newBuilder[JsValue]
              val serialization = SerializationExtension(kit.system.toClassic)
              try {
                while (rows.next()) {
                  // get throws if a payload cannot be deserialized; the exception ends the loop
                  // and the process.
                  val event = serialization
                    .deserialize(
                      rows.getBytes("event_payload"),
                      rows.getInt("event_ser_id"),
                      rows.getString("event_ser_manifest")
                    )
                    .get
                    events += JsObject(
                      "journalSequence" -> JsNumber(rows.getLong("sequence_number")),
                      "writer" -> JsString(rows.getString("writer")),
                      "eventType" -> JsString(event.getClass.getSimpleName),
                      "checkpoint" -> (event match {
                        // Only checkpoint-advance events carry a checkpoint; every other event
                        // type reports null.
                        case advanced: ExecutionCheckpointAdvanced =>
                          checkpointJson(advanced.checkpoint)
                        case _ => JsNull
                      })
                    )
                }
              } finally {
                rows.close()
                statement.close()
              }
              JsArray(events.result())
            }
            // With no current execution, executionId is null and actorCheckpoints is an empty
            // array.
            emit(
              "STATE",
              "status" -> JsString(summary.status.value),
              "executionId" -> current.map(value => JsString(value.executionId)).getOrElse(JsNull),
              "actorCheckpoints" -> JsArray(current.toVector.flatMap(_.checkpoints).map(checkpointJson)),
              "journal" -> journal
            )
          // Any other input, including an empty line, throws and ends the process through the
          // finally.
          case other => throw new IllegalArgumentException(s"unsupported command: $other")
        }
    } finally {
      kit.shutdownTestKit()
    }
  }
}
