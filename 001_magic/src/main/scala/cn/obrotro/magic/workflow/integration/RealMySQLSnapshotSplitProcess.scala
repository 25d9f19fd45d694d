/*
 * Runs a MySQL-snapshot-to-MySQL workflow inside an event-sourced workflow actor and injects the
 * one fault named by the fourth argument into source page reads, sink commits or split-state
 * journal updates. The source and sink node subclasses record the data sources they create and
 * report each step through CdcJournalWindowSupport.emit. Shared AtomicBooleans and Promises decide
 * which injection fires and in what order. Cut points block on the shared held promise until stdin
 * commands resolve it. In fresh mode the process also defines and starts the workflow; otherwise
 * it only spawns the actor over the existing journal and then serves stdin commands.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import org.apache.pekko.Done
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.scaladsl.adapter.TypedActorSystemOps
import com.typesafe.config.ConfigFactory
import org.apache.pekko.serialization.SerializationExtension
import spray.json.{JsValue, enrichString}

import java.lang.reflect.{InvocationTargetException, Proxy}
import java.sql.SQLTransientConnectionException
import java.util.Base64
import java.util.concurrent.{ConcurrentLinkedQueue, TimeoutException}
import java.util.concurrent.atomic.AtomicBoolean
import scala.concurrent.{Future, Promise}
import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*

object RealMySQLSnapshotSplitProcess:
  def main(args: Array[String]): Unit =
    // Arguments are positional: mode, schema, workflow id and fault name; fewer than four throws
    // before the test kit exists.
    val mode        = args(0); val schema = args(1); val workflowId = args(2); val fault = args(3)
    val settings    = CdcJournalWindowSupport.Settings.environment()
    // The system name carries the process id so concurrent processes differ, and these overrides
    // win over application-test through withFallback; SNAPSHOT_RECOVERY sets snapshot-every to 5
    // so actor snapshots are taken early in the run.
    val kit: ActorTestKit = ActorTestKit(
      s"snapshot-splits-${ProcessHandle.current.pid}",
      ConfigFactory.parseMap(Map[String, Any](
        "pekko.actor.provider" -> "local", "pekko.remote.artery.enabled" -> false,
        "pekko-persistence-jdbc.shared-databases.slick.profile" -> "slick.jdbc.MySQLProfile$",
        "pekko-persistence-jdbc.shared-databases.slick.db.driver" -> "com.mysql.cj.jdbc.Driver",
        "pekko-persistence-jdbc.shared-databases.slick.db.url" -> settings.url(schema),
        "pekko-persistence-jdbc.shared-databases.slick.db.user" -> settings.user,
        "pekko-persistence-jdbc.shared-databases.slick.db.password" -> settings.password,
        "pekko.workflow.event-sourcing.snapshot-every" ->
          (if fault == "SNAPSHOT_RECOVERY" then 5 else 100000),
        "pekko.loglevel" -> "WARN", "pekko.stdout-loglevel" -> "WARN").asJava)
        .withFallback(ConfigFactory.load("application-test")))
    // The outer try shuts the test kit down even when setup or the stdin loop throws.
    try {
    // armed is a one-shot flag that is true only in fresh mode, so a restarted process never
    // re-injects; each fault site claims it with compareAndSet(true, false), and only one such
    // claim can succeed per process.
    val ec          = kit.system.executionContext; val armed = AtomicBoolean(mode == "fresh")
    val held        = Promise[Done](); val proxyGate = Promise[Done]()
    val targetCloseArmed  = AtomicBoolean(false)
    // This is kept apart from armed so the READ_T read failure can still fire after the commit
    // fault has consumed armed.
    val drainFaultArmed   = AtomicBoolean(mode == "fresh")
    // Completed once the injected first target commit is confirmed; the delayed read failure waits
    // on it.
    val targetHeld        = Promise[Done]()
    // The commit proxy exists only for a fresh run with COMMIT_LOST or COMMIT_ABSENT, and it
    // reports its own events through emit.
    val proxy = Option.when(mode == "fresh" && Set("COMMIT_LOST", "COMMIT_ABSENT")(fault))(
      MySQLCommitResponseProxy(settings.host, settings.port, (k, f) => CdcJournalWindowSupport.emit(k, f.fields.toSeq*)))

    // Announces a cut point and waits until the controller releases or drops it.
    def cut(kind: String, fields: (String, JsValue)*): Future[Done] =
      // Every cut shares held, so after RELEASE all later cuts pass at once, and after DROP_J they
      // all fail with the timeout.
      CdcJournalWindowSupport.emit("CUTPOINT", (fields :+ ("window" -> spray.json.JsString(kind)))*)
      held.future

    // Each row string is parsed as JSON, so a row that is not valid JSON makes this throw.
    def batchJson(batch: cn.obrotro.magic.workflow.checkpoint.SourceBatch): spray.json.JsObject =
      spray.json.JsObject(Seq(
        "split" -> spray.json.JsString(batch.partitionId),
        "sequence" -> spray.json.JsNumber(batch.batchSequence),
        "batchId" -> spray.json.JsString(batch.batchId),
        "cursor" -> spray.json.JsString(batch.cursor.value),
        "rows" -> spray.json.JsArray(batch.rows.map(_.parseJson)))*)

    // Every source data source is recorded here so STATE and WAIT_STOP can report whether all of
    // them are closed.
    val pools = ConcurrentLinkedQueue[com.zaxxer.hikari.HikariDataSource]()
    val source = new cn.obrotro.magic.connectors.mysql.source.MySQLSnapshotSourceNode:
      override def createDataSource(h: String, p: Int, d: String, u: String, pw: String) =
        val ds = super.createDataSource(h,p,d,u,pw)
        pools.add(ds); ds
      override def createSplitDataSource(h: String, p: Int, d: String, u: String, pw: String) =
        val live = super.createSplitDataSource(h,p,d,u,pw)
        // Only a fresh QUERY_TIMEOUT run wraps the split pool; the wrapper hands out dynamic
        // proxies over connections from the live pool.
        val ds = if fault == "QUERY_TIMEOUT" && mode == "fresh"
          then new com.zaxxer.hikari.HikariDataSource:
            override def getConnection =
              val connection = live.getConnection
              Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[java.sql.Connection]),
                (_, method, args) => {
                  // args is null for methods without parameters, and the array is cloned so
                  // rewriting the SQL leaves the caller's array untouched.
                  val forwarded = Option(args).getOrElse(Array.empty[AnyRef]).clone()
                  // Slows the first split page query once, past the query timeout
                  if method.getName == "prepareStatement" && forwarded.nonEmpty && forwarded(0).isInstanceOf[String] &&
                       forwarded(0).asInstanceOf[String].startsWith("SELECT `id`,") && armed.compareAndSet(true, false) then
                    // For example "SELECT `id`, ... WHERE id > ?" becomes "... WHERE SLEEP(31)=0
                    // AND id > ?", and 31 seconds exceeds the 30 reported; String.replace rewrites
                    // every "WHERE " in the text.
                    forwarded(0) = forwarded(0).asInstanceOf[String].replace("WHERE ", "WHERE SLEEP(31)=0 AND ")
                    CdcJournalWindowSupport.emit("SLOW_QUERY_INJECTED", "queryTimeoutSeconds" -> spray.json.JsNumber(30))
                  // Unwrapping the reflection wrapper lets callers see the original SQLException
                  // instead of InvocationTargetException.
                  try method.invoke(connection, forwarded*)
                  catch case error: InvocationTargetException => throw error.getCause
                })
                .asInstanceOf[java.sql.Connection]
            // close and isClosed go to the live pool so the pools check reflects the real
            // connections.
            override def close() = live.close()
            override def isClosed = live.isClosed
        else live
        // Both the wrapper and the plain pool are recorded, so the closed check covers whichever
        // one the node received.
        pools.add(ds); ds
      override def openSplit(
        n: cn.obrotro.magic.workflow.model.WorkflowDSL.Node, e: String,
        p: cn.obrotro.magic.workflow.snapshot.SnapshotSplitPlanState,
        split: cn.obrotro.magic.workflow.snapshot.SnapshotSplit,
        checkpoint: Option[cn.obrotro.magic.workflow.checkpoint.BatchCheckpoint], log: String => Unit,
        closeEc: scala.concurrent.ExecutionContext)(implicit blockingEc: scala.concurrent.ExecutionContext) =
        // resume is the checkpoint cursor the split restarts from, or null on a first open.
        CdcJournalWindowSupport.emit("READER_OPEN", "split" -> spray.json.JsString(split.id),
          "resume" -> checkpoint.map(x => spray.json.JsString(x.cursor.value)).getOrElse(spray.json.JsNull))
        val opened = super.openSplit(n, e, p, split, checkpoint, log, closeEc)(blockingEc)
        // mapAsync with parallelism 1 keeps pages in order and delays each page until the previous
        // one has passed.
        cn.obrotro.magic.workflow.spi.BatchSourceSession(opened.source.mapAsync(1) { batch =>
          CdcJournalWindowSupport.emit("PAGE_READ", batchJson(batch).fields.toSeq*)
          // Only the second page (sequence 1) of split index 0 fails, once, and only after
          // targetHeld shows the first page's commit has been confirmed; state 08006 marks it as a
          // transient connection failure.
          if Set("READ_T", "STOP_READ_T")(fault) && split.index == 0L && batch.batchSequence == 1L &&
             drainFaultArmed.compareAndSet(true, false) then
            targetHeld.future.flatMap { _ =>
              CdcJournalWindowSupport.emit("READ_FAILURE_DURING_T", "batch" -> batchJson(batch))
              Future.failed(SQLTransientConnectionException("test next-page read observation failed while target pending", "08006"))
            }(ec)
          else Future.successful(batch)
        }, () => opened.close().map { done =>
          CdcJournalWindowSupport.emit("READER_CLOSED", "split" -> spray.json.JsString(split.id)); done
        }(ec))
    val sink = new cn.obrotro.magic.connectors.mysql.sink.MySQLSinkNode:
      override def createSplitDataSource(h: String, p: Int, d: String, u: String, pw: String) =
        val ds = super.createSplitDataSource(if proxy.nonEmpty then "127.0.0.1" else h, proxy.fold(p)(_.port), d, u, pw)
        // For TARGET_CLOSE the physical close runs first, and the throw happens once, only when
        // the first commit armed it.
        if fault != "TARGET_CLOSE" then ds else new com.zaxxer.hikari.HikariDataSource:
          override def getConnection = ds.getConnection
          override def close() =
            ds.close()
            if targetCloseArmed.compareAndSet(true, false) then
              CdcJournalWindowSupport.emit("TARGET_CLOSE_OBSERVATION_FAILED")
              throw IllegalStateException("test failed target close observation after physical cleanup")
      override def commitBatch(
        n: cn.obrotro.magic.workflow.model.WorkflowDSL.Node, w: String, e: String,
        batch: cn.obrotro.magic.workflow.checkpoint.SourceBatch,
        rows: Vector[String], log: String => Unit)(implicit
        blockingEc: scala.concurrent.ExecutionContext): Future[cn.obrotro.magic.workflow.checkpoint.BatchCommitResult] =
        // Other splits wait until the proxied commit of the first split has completed
        if proxy.nonEmpty && !batch.partitionId.endsWith(":0") && !proxyGate.isCompleted then
          // The retry runs after the gate completes, so isCompleted is then true and the commit
          // goes straight through.
          return proxyGate.future.flatMap(_ => commitBatch(n,w,e,batch,rows,log)(blockingEc))(ec)
        // TARGET_CLOSE consumes armed on batch 0 of the split ending ":0" and only arms the close
        // failure.
        if fault == "TARGET_CLOSE" && batch.partitionId.endsWith(":0") && batch.batchSequence == 0L &&
           armed.compareAndSet(true, false) then targetCloseArmed.set(true)
        // Injection targets batch 0 of the split whose id ends in ":0"; RETRY_EXHAUSTED skips
        // armed, so every retry of that batch injects again, while the other faults fire once.
        val inject = batch.partitionId.endsWith(":0") && batch.batchSequence == 0L &&
          Set("T_J", "SNAPSHOT_RECOVERY", "STOP_T", "READ_T", "STOP_READ_T", "CHANGED", "COMMIT_LOST", "COMMIT_ABSENT", "RETRY_EXHAUSTED")(fault) &&
          (fault == "RETRY_EXHAUSTED" || armed.compareAndSet(true, false))
        // The proxy receives the label C0 for COMMIT_ABSENT and C2 otherwise, together with the
        // batch description.
        if inject && proxy.nonEmpty then proxy.get.arm(if fault == "COMMIT_ABSENT" then "C0" else "C2", batchJson(batch))
        val committed = super.commitBatch(n,w,e,batch,rows,log)(blockingEc)
        // The gate opens whether the proxied commit succeeds or fails, which releases the other
        // splits' waiting commits.
        if inject && proxy.nonEmpty then committed.onComplete(_ => proxyGate.trySuccess(Done))(ec)
        committed.flatMap { result =>
          // replay is true when the sink answered AlreadyCommitted for this batch.
          CdcJournalWindowSupport.emit("T_CONFIRMED", (batchJson(batch).fields.toSeq :+
            ("replay" -> spray.json.JsBoolean(result.isInstanceOf[cn.obrotro.magic.workflow.checkpoint.AlreadyCommitted])))*)
          // targetHeld is completed before cutting, so the pending read failure can go ahead while
          // this commit waits at the cut point.
          if inject && Set("T_J", "SNAPSHOT_RECOVERY", "STOP_T", "READ_T", "STOP_READ_T", "CHANGED")(fault) then
            targetHeld.trySuccess(Done)
            cut(fault, "batch" -> batchJson(batch)).map(_ => result)(ec)
          else if inject && fault == "RETRY_EXHAUSTED" then
            // The commit itself has gone through, but the engine sees a failure and must retry an
            // already written batch.
            Future.failed(SQLTransientConnectionException("test lost post-T observation", "08006"))
          else Future.successful(result) }(ec)
    // The registry replaces the built-in source and sink with the instrumented ones, and execute
    // wraps the split context's update function; engine log messages are emitted as ENGINE_LOG.
    val engine = new WorkflowExecutionEngine(registry = NodeRegistry.builtins.withSource(source).withSink(sink))(using kit.system, ec):
      override def execute(wf: cn.obrotro.magic.workflow.model.WorkflowDSL.Workflow,
          context: cn.obrotro.magic.workflow.execution.ReliableRunContext,
          log: String => Unit) = super.execute(wf, context.copy(
        splitContext = context.splitContext.map { splitContext => splitContext.copy(update = { update =>
          // Picks the single update kind each fault targets, for example CommitSnapshotPage on
          // split ":0" for J_LOST and REJECT_J.
          val eligible = update match
            case _: cn.obrotro.magic.workflow.snapshot.InitializeSnapshotSplits => fault == "PLAN"
            case write: cn.obrotro.magic.workflow.snapshot.RegisterSnapshotSplit =>
              fault == "REGISTER_BEFORE" && write.split.index == 1L
            case page: cn.obrotro.magic.workflow.snapshot.CommitSnapshotPage =>
              Set("J_LOST", "REJECT_J")(fault) && page.checkpoint.partitionId.endsWith(":0")
            case complete: cn.obrotro.magic.workflow.snapshot.CompleteSnapshotSplit =>
              Set("EOF", "EOF_J_LOST")(fault) && complete.id.endsWith(":0")
            case _ => false
          // armed is claimed only for an eligible update, so ineligible updates never use up the
          // one-shot flag.
          val inject = eligible && armed.compareAndSet(true, false)
          // REGISTER_BEFORE and EOF pause before the update is persisted; the other injected
          // faults pause after J_CONFIRMED.
          if inject && Set("REGISTER_BEFORE", "EOF")(fault) then
            cut(fault).flatMap(_ => splitContext.update(update))(ec)
          else if inject && fault == "REJECT_J" then
            // REJECT_J sends the page with batchId "invalid", and its result is returned without
            // J_CONFIRMED or a cut.
            val page = update.asInstanceOf[cn.obrotro.magic.workflow.snapshot.CommitSnapshotPage]
            splitContext.update(page.copy(checkpoint = page.checkpoint.copy(batchId = "invalid")))
          else splitContext.update(update).flatMap { state =>
            CdcJournalWindowSupport.emit("J_CONFIRMED",
              "update" -> spray.json.JsString(update.getClass.getSimpleName), "state" -> stateJson(state))
            if inject then cut(fault).map(_ => state)(ec) else Future.successful(state) }(ec)
        })
      }), message => CdcJournalWindowSupport.emit("ENGINE_LOG", "message" -> spray.json.JsString(message)))
    // The actor's journal rows use the persistence id "workflow-" plus the workflow id, which
    // STATE queries below.
    val actor = kit.spawn(EventSourcedWorkflowActor(workflowId, engine, ec))
    import EventSourcedWorkflowActor.*; import cn.obrotro.magic.workflow.model.WorkflowDSL.*
    if mode == "fresh" then
      val connection = Map("host" -> spray.json.JsString(settings.host), "port" -> spray.json.JsNumber(settings.port),
        "database" -> spray.json.JsString(schema), "username" -> spray.json.JsString(settings.user),
        "passwordEnv" -> spray.json.JsString("CDC_WINDOW_MYSQL_PASSWORD"))
      val fixtureColumns = Vector("id", "label", "amount", "note", "updated_at", "revision").map(spray.json.JsString.apply)
      // WINDOWS uses chunk size 2 and 3 rows per split instead of 3 and 8, and PAGE_BYTES sets
      // maxPageBytes to 1; two splits run in parallel.
      val workflow = Workflow(workflowId, workflowId, "snapshot split recovery fixture", "1", "test", Nil,
        List(
          Node("source", "source", "mysql.snapshot", "source", Position(0, 0), spray.json.JsObject(
            connection ++ Map("table" -> spray.json.JsString("source_rows"), "columns" -> spray.json.JsArray(fixtureColumns),
              "primaryKey" -> spray.json.JsString("id"), "chunkSize" -> spray.json.JsNumber(if fault == "WINDOWS" then 2 else 3),
              "splitRows" -> spray.json.JsNumber(if fault == "WINDOWS" then 3 else 8),
              "splitParallelism" -> spray.json.JsNumber(2), "snapshotConsistency" -> spray.json.JsString("quiescent"),
              "maxPageBytes" -> spray.json.JsNumber(if fault == "PAGE_BYTES" then 1 else 4096)))),
          Node("sink", "sink", "mysql.write", "sink", Position(0, 0), spray.json.JsObject(
            connection ++ Map("table" -> spray.json.JsString("target_rows"), "batchSize" -> spray.json.JsNumber(3),
              "mode" -> spray.json.JsString("insert"))))),
        List(Edge("edge", "source", "sink")), WorkflowMetadata("now", "now", None, None))
      val replies = kit.createTestProbe[EventSourcedWorkflowActor.Reply]()
      // Each receiveMessage throws if no reply arrives within 30 seconds, which ends the process
      // through the finally blocks.
      actor ! DefineWorkflow(workflow, 0, replies.ref); replies.receiveMessage(30.seconds)
      actor ! ExecuteManual("snapshot-initial", replies.ref)
      CdcJournalWindowSupport.emit("EXECUTION", "reply" -> spray.json.JsString(replies.receiveMessage(30.seconds).toString))
    CdcJournalWindowSupport.emit("PROCESS_READY")
    // Commands run one at a time until stdin ends; the inner finally then releases held so no cut
    // stays blocked, and closes the proxy.
    try scala.io.Source.stdin.getLines().foreach {
      case "STOP" => actor ! Stop
      // halt skips every finally block, shutdown hook and test kit shutdown, so the process ends
      // like a crash with code 86 after stdout is flushed.
      case "CRASH" => System.out.flush(); Runtime.getRuntime.halt(86)
      case "STATE" =>
        val replies = kit.createTestProbe[EventSourcedWorkflowActor.Reply]()
        actor ! GetSummary(replies.ref)
        // The cast throws if the actor answers with anything other than a summary.
        val summary = replies.receiveMessage(30.seconds).asInstanceOf[WorkflowSummary]
        // Reads the event journal table directly so the output shows exactly what has been
        // persisted, in sequence order.
        val journal = CdcJournalWindowSupport.withConnection(settings, schema) { c =>
          val statement = c.prepareStatement(
            "SELECT sequence_number,event_ser_id,event_ser_manifest,event_payload FROM event_journal WHERE persistence_id=? ORDER BY sequence_number")
          statement.setString(1, s"workflow-$workflowId")
          val rs = statement.executeQuery(); val serialization = SerializationExtension(kit.system.toClassic)
          val values = Vector.newBuilder[spray.json.JsObject]
          try while rs.next() do
            val bytes = rs.getBytes("event_payload")
            // .get throws when an event cannot be deserialized, which aborts the STATE command.
            val event = serialization.deserialize(bytes, rs.getInt("event_ser_id"),
              rs.getString("event_ser_manifest")).get
            values += spray.json.JsObject(Seq(
              "sequence" -> spray.json.JsNumber(rs.getLong(1)),
              "manifest" -> spray.json.JsString(rs.getString("event_ser_manifest")),
              "payloadBase64" -> spray.json.JsString(Base64.getEncoder.encodeToString(bytes)),
              "type" -> spray.json.JsString(event.getClass.getSimpleName),
              "update" -> (event match {
                // For split-state events the name of the inner update is listed; other events get
                // null.
                case updated: cn.obrotro.magic.workflow.events.WorkflowEvents.SnapshotSplitsUpdated =>
                  spray.json.JsString(updated.update.getClass.getSimpleName)
                case _ => spray.json.JsNull
              }))*)
          finally { rs.close(); statement.close() }
          spray.json.JsArray(values.result()) }
        CdcJournalWindowSupport.emit("STATE", "status" -> spray.json.JsString(summary.status.value),
          "executionId" -> summary.currentExecution.map(value => spray.json.JsString(value.executionId)).getOrElse(spray.json.JsNull),
          "journal" -> journal, "allSourcePoolsClosed" -> spray.json.JsBoolean(pools.iterator.asScala.forall(_.isClosed)))
      // proxy.get throws NoSuchElementException when the run has no proxy.
      case "DROP_RESPONSE" => proxy.get.dropHeldResponse()
      case "RELEASE" => held.trySuccess(Done)
      case "WAIT_STOP" =>
        kit.createTestProbe().expectTerminated(actor, 30.seconds)
        CdcJournalWindowSupport.emit("OWNER_STOPPED", "allSourcePoolsClosed" -> spray.json.JsBoolean(pools.iterator.asScala.forall(_.isClosed)))
      // Fails every waiting cut with a timeout; it has no effect once held is already released.
      case "DROP_J" => held.tryFailure(TimeoutException("lost persisted J response"))
      case _ => ()
    } finally { held.trySuccess(Done); proxy.foreach(_.close()) }
    } finally kit.shutdownTestKit()

  /**
   * Flattens split state to JSON, with null where a split has no lower bound, block reason or
   * checkpoint.
   */
  private def stateJson(s: cn.obrotro.magic.workflow.snapshot.SnapshotSplitState): spray.json.JsObject =
    spray.json.JsObject(Seq(
      "planId" -> spray.json.JsString(s.plan.id),
      "nextIndex" -> spray.json.JsNumber(s.nextIndex),
      "enumerated" -> spray.json.JsBoolean(s.enumerated),
      "rowsCommitted" -> spray.json.JsNumber(s.rowsCommitted),
      "splits" -> spray.json.JsArray(s.splits.map { progress =>
        spray.json.JsObject(Seq(
          "id" -> spray.json.JsString(progress.split.id),
          "lower" -> progress.split.lower.map(spray.json.JsString.apply).getOrElse(spray.json.JsNull),
          "upper" -> spray.json.JsString(progress.split.upper),
          "done" -> spray.json.JsBoolean(progress.completed),
          "attempts" -> spray.json.JsNumber(progress.attempts),
          "blocked" -> progress.blocked.map(spray.json.JsString.apply).getOrElse(spray.json.JsNull),
          "sequence" -> progress.checkpoint.map(value => spray.json.JsNumber(value.batchSequence)).getOrElse(spray.json.JsNull),
          "cursor" -> progress.checkpoint.map(value => spray.json.JsString(value.cursor.value)).getOrElse(spray.json.JsNull))*)
      }))*)
