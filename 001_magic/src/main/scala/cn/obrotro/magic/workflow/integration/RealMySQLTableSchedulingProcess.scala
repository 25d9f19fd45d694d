/*
 * Runs one worker process that drives table scheduling of MySQL snapshot workflows against a real
 * MySQL schema, with faults injected at named points. Its inputs are the command-line arguments
 * (schema, mode, fault) and commands read from stdin. The scheduling store's JDBC connections are
 * wrapped in proxies that can reject an UPDATE or lose or delay its commit reply. The source, sink
 * and engine are subclassed to count open readers and engine runs and to pause at cut points until
 * the shared held promise settles. Each fault is one-shot: an armed flag consumed by
 * compareAndSet, and in practice armed only when mode is "fresh".
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.sink.MySQLSinkNode
import cn.obrotro.magic.connectors.mysql.source.MySQLSnapshotSourceNode
import cn.obrotro.magic.workflow.scheduling.*
import cn.obrotro.magic.infrastructure.cluster.sharding.WorkflowSharding
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, SourceBatch}
import cn.obrotro.magic.workflow.execution.{ReliableRunContext, WorkflowExecutionEngine}
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.snapshot.*
import com.typesafe.config.ConfigFactory
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.apache.pekko.Done
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.{ActorRef, DispatcherSelector}
import org.apache.pekko.cluster.MemberStatus
import org.apache.pekko.cluster.sharding.ShardRegion.ClusterShardingStats
import org.apache.pekko.cluster.sharding.typed.{GetClusterShardingStats, ShardingEnvelope}
import org.apache.pekko.cluster.sharding.typed.scaladsl.ClusterSharding
import org.apache.pekko.cluster.typed.{Cluster, Join}
import CdcJournalWindowSupport.*

import java.lang.reflect.{InvocationTargetException, Proxy}
import java.sql.SQLTransientConnectionException
import java.util.UUID
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicReference}
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.io.Source
import spray.json.*

import scala.jdk.CollectionConverters.*

/** Single-node worker process for the real MySQL table-scheduling failure matrix. */
object RealMySQLTableSchedulingProcess:

  /**
   * Expects at least three arguments in the order schema, mode, fault; a shorter array fails on
   * the index before anything starts.
   */
  def main(args: Array[String]): Unit =
    val schema = args(0)
    val mode = args(1)
    val fault = args(2)
    val settings = Settings.environment()
    // Points journal persistence at the given schema and turns on remember-entities so sharded
    // workflows come back after a restart. The hour-long rebalance interval keeps shards where
    // they are during a run; everything else comes from the multinode test config.
    val config = ConfigFactory
      .parseMap(
        Map(
          "pekko-persistence-jdbc.shared-databases.slick.profile" -> "slick.jdbc.MySQLProfile$",
          "pekko-persistence-jdbc.shared-databases.slick.db.driver" -> "com.mysql.cj.jdbc.Driver",
          "pekko-persistence-jdbc.shared-databases.slick.db.url" -> settings.url(schema),
          "pekko-persistence-jdbc.shared-databases.slick.db.user" -> settings.user,
          "pekko-persistence-jdbc.shared-databases.slick.db.password" -> settings.password,
          "pekko.cluster.sharding.remember-entities" -> true,
          "pekko.cluster.sharding.rebalance-interval" -> "1h",
          "pekko.workflow.event-sourcing.snapshot-every" -> 25,
          "pekko.loglevel" -> "WARNING",
          "pekko.stdout-loglevel" -> "WARNING",
        ).asJava
      )
      .withFallback(ConfigFactory.load("application-multinode-test"))
    // The pid in the system name keeps several worker processes on the same machine from sharing a
    // name.
    val kit = ActorTestKit(s"table-scheduling-${ProcessHandle.current.pid}", config)
    try {
    val system = kit.system
    val ec = system.executionContext
    val cluster = Cluster(system)
    // Joining its own address forms a one-member cluster, and sharding is only used after that
    // member is Up.
    cluster.manager ! Join(cluster.selfMember.address)
    awaitCondition("single worker cluster up", 30.seconds)(cluster.selfMember.status == MemberStatus.Up)

    // held is the gate every cut point waits on: RELEASE completes it, DROP_J fails it, and the
    // finally block completes it. targetHeld completes when the injected target commit reaches its
    // cut point, and the read fault waits on it.
    val held = Promise[Done]()
    val targetHeld = Promise[Done]()
    // Only fresh mode arms these flags. armed serves the sink injection and J_REPLY_LOST,
    // readArmed the read failure, and controlArmed the control-store reply faults; so a restarted
    // process never fires these faults again.
    val armed = AtomicBoolean(mode == "fresh")
    val readArmed = AtomicBoolean(mode == "fresh")
    val controlArmed = AtomicBoolean(mode == "fresh")
    // Set by the first matching disposition call and consumed by the statement proxy, so exactly
    // one ready-release UPDATE is rejected.
    val rejectReady = AtomicBoolean(false)
    // Holds the grant id of table-00's first qualifying ready disposition; later disposition calls
    // are counted only when they carry this same grant.
    val dispositionGrant = AtomicReference[String]()
    val dispositionCalls = AtomicInteger(0)
    // Once set, every later source_0 page read waits on held.
    val holdNextRead = AtomicBoolean(false)
    // A small pool (at most 2 connections, no idle minimum, 10 s timeout) that supplies the raw
    // connections behind the proxied scheduling data source.
    val controlPool = {
      val cfg = HikariConfig()
      cfg.setJdbcUrl(settings.url(schema))
      cfg.setUsername(settings.user)
      cfg.setPassword(settings.password)
      cfg.setMaximumPoolSize(2)
      cfg.setMinimumIdle(0)
      cfg.setConnectionTimeout(10000)
      HikariDataSource(cfg)
    }
    // Invokes a proxied JDBC call and rethrows the underlying failure instead of the reflection wrapper.
    def call(target: AnyRef, m: java.lang.reflect.Method, args: Array[AnyRef]): AnyRef =
      // Reflection passes null for methods with no arguments, so an empty array is substituted
      // before the call.
      try m.invoke(target, Option(args).getOrElse(Array.empty[AnyRef])*)
      catch case e: InvocationTargetException => throw e.getCause
    // Only getConnection is overridden: each connection is borrowed from controlPool and wrapped
    // in a proxy that can inject faults.
    val schedulingDataSource = new HikariDataSource:
      override def getConnection: java.sql.Connection =
        val cn = controlPool.getConnection
        // Flags local to one connection, set when an executeUpdate matches a fault and acted on at
        // the next commit on that connection. The fault therefore appears after the change is
        // committed.
        var lose = false
        var holdReply = false
        Proxy
          .newProxyInstance(
            getClass.getClassLoader,
            Array(classOf[java.sql.Connection]),
            (_, method, parameters) =>
              if method.getName == "prepareStatement" && parameters != null && parameters.nonEmpty &&
                parameters(0).isInstanceOf[String] then
                val sql = parameters(0).toString
                val ps = call(cn, method, parameters).asInstanceOf[java.sql.PreparedStatement]
                val values = scala.collection.mutable.Map.empty[Int, Any]
                Proxy
                  .newProxyInstance(
                    getClass.getClassLoader,
                    Array(classOf[java.sql.PreparedStatement]),
                    (_, m, a) =>
                      if Set("setString", "setLong", "setInt")(m.getName) then values(a(0).asInstanceOf[Int]) = a(1)
                      if m.getName == "executeUpdate" && sql.contains("SET phase=?,queue_order=?,grant_id=NULL") &&
                        values.get(1).contains("ready") && values.get(3).contains("table-00") &&
                        rejectReady.compareAndSet(true, false) then
                        emit("CONTROL_RELEASE_REJECTED", "fault" -> JsString(fault))
                        throw new SQLTransientConnectionException(
                          "test control release rejected before UPDATE",
                          "08006",
                        )
                      val result = call(ps, m, a)
                      if m.getName == "executeUpdate" then
                        val release = fault == "RELEASE_REPLY_LOST" && sql.contains("SET phase=?,queue_order=?,grant_id=NULL") &&
                          values.get(1).contains("ready") && values.get(3).contains("table-00")
                        val grant = fault == "GRANT_REPLY_LOST" && sql.contains("SET phase='held'") &&
                          values.get(2).contains("table-00")
                        val bind = fault == "BIND_REPLY_LOST" && sql.contains("SET phase='running',owner_id=?") &&
                          values.get(2).contains("table-00")
                        val heldRelease = fault == "RELEASE_REPLY_HELD" &&
                          sql.contains("SET phase=?,queue_order=?,grant_id=NULL") &&
                          values.get(1).contains("ready") && values.get(3).contains("table-00") &&
                          withConnection(settings, schema)(connection =>
                            query(
                              connection,
                              "SELECT COUNT(*) AS n FROM pekko_table_tasks WHERE workflow_id<>'table-00' AND phase='completed'",
                            )
                          ).elements.head.asJsObject.fields("n") == JsString("15")
                        if (release || grant || bind || heldRelease) && controlArmed.compareAndSet(true, false) then
                          if heldRelease then holdReply = true else lose = true
                      result,
                  )
                  .asInstanceOf[java.sql.PreparedStatement]
              else
                val result = call(cn, method, parameters)
                if method.getName == "commit" && holdReply then
                  holdReply = false
                  emit("CUTPOINT", "window" -> JsString("RELEASE_REPLY_HELD"), "otherTablesCompleted" -> JsNumber(15))
                  Await.result(held.future, 30.seconds)
                  emit("CONTROL_RELEASE_REPLY_RETURNED")
                if method.getName == "commit" && lose then
                  lose = false
                  emit("CONTROL_COMMIT_RESULT_LOST", "fault" -> JsString(fault))
                  throw new SQLTransientConnectionException(
                    "test post-COMMIT scheduling observation lost",
                    "08006",
                  )
                result,
          )
          .asInstanceOf[java.sql.Connection]
    // The store issues all its statements through the proxied data source, so every control-store
    // fault above applies to it.
    val store = TableSchedulingStore(
      schedulingDataSource,
      SchedulingLimits(
        maxTables = 6,
        maxTablesPerNode = 4,
        maxConnectionsPerInstance = 16,
        maxStarts = 2,
        maxPageReservation = 128L * 1024L,
        candidatePage = 128,
      ),
    )
    // A random node id per process makes a restarted process a different owner. Both the
    // configured host and localhost at the same port map to one instance name.
    val runtime = new TableSchedulingRuntime(
      store = store,
      nodeId = UUID.randomUUID().toString,
      aliases = Map(
        s"${settings.host}:${settings.port}" -> "mysql-local",
        s"localhost:${settings.port}" -> "mysql-local",
      ),
    )(using system.dispatchers.lookup(DispatcherSelector.fromConfig("pekko.workflow.jdbc-dispatcher")))
    // pools keeps every source split pool so STATE can report whether all are closed.
    // readers/maxReaders and engineRuns/maxRuns track current and peak counts.
    val pools = new java.util.concurrent.ConcurrentLinkedQueue[HikariDataSource]
    val readers = AtomicInteger(0)
    val maxReaders = AtomicInteger(0)
    val engineRuns = AtomicInteger(0)
    val maxRuns = AtomicInteger(0)
    val source = new MySQLSnapshotSourceNode:
      override def createSplitDataSource(
        host: String,
        port: Int,
        database: String,
        user: String,
        password: String,
      ): HikariDataSource =
        val ds = super.createSplitDataSource(host, port, database, user, password)
        pools.add(ds)
        ds
      override def openSplit(
        node: cn.obrotro.magic.workflow.model.WorkflowDSL.Node,
        workflowId: String,
        plan: SnapshotSplitPlanState,
        split: SnapshotSplit,
        checkpoint: Option[BatchCheckpoint],
        log: String => Unit,
        ce: ExecutionContext,
      )(using
        x: ExecutionContext,
      ) =
        // The count rises before the real split opens; the closed flag at 216 makes sure the close
        // callback lowers it only once per split.
        val count = readers.incrementAndGet()
        maxReaders.accumulateAndGet(count, math.max)
        emit(
          "READER_OPEN",
          "table" -> node.config.fields("table"),
          "split" -> JsString(split.id),
          "resume" -> checkpoint
            .map[JsValue](checkpoint => JsString(checkpoint.cursor.value))
            .getOrElse(JsNull),
        )
        val delegate = super.openSplit(node, workflowId, plan, split, checkpoint, log, ce)(using x)
        val closed = AtomicBoolean(false)
        cn.obrotro.magic.workflow.spi.BatchSourceSession(
          delegate.source.mapAsync(1) { batch =>
            emit(
              "PAGE_READ",
              "table" -> node.config.fields("table"),
              "batchId" -> JsString(batch.batchId),
              "split" -> JsString(batch.partitionId),
              "sequence" -> JsNumber(batch.batchSequence),
            )
            // The read fault hits only page sequence 1 of split index 0 on source_0, and only
            // once. For READ_T: page 0 passes, the sink reaches its cut point on that batch,
            // targetHeld completes, and only then does page 1 fail the stream.
            val t = fault == "READ_T" || fault == "STOP_READ_T" || fault == "STOP_RELEASE_RETRY"
            if t && node.config.fields("table") == JsString("source_0") &&
              split.index == 0L && batch.batchSequence == 1L && readArmed.compareAndSet(true, false) then
              targetHeld.future.flatMap { _ =>
                emit("READ_FAILURE_DURING_T")
                Future.failed(new SQLTransientConnectionException("test next-page observation failed", "08006"))
              }(using ec)
            else if fault == "STALE_DISPOSITION" && node.config.fields("table") == JsString("source_0") &&
              holdNextRead.get()
            then
              emit("NEXT_WINDOW_READ_HELD", "batchId" -> JsString(batch.batchId), "split" -> JsString(split.id))
              held.future.map(_ => batch)(using ec)
            else Future.successful(batch)
          },
          () =>
            delegate
              .close()
              .map { done =>
                if closed.compareAndSet(false, true) then
                  readers.decrementAndGet()
                  emit("READER_CLOSED", "split" -> JsString(split.id))
                done
              }(using ec),
        )
    // Each row is parsed as JSON, so a row that is not valid JSON throws here.
    def batchJson(batch: SourceBatch): JsObject =
      JsObject(
        "batchId" -> JsString(batch.batchId),
        "split" -> JsString(batch.partitionId),
        "sequence" -> JsNumber(batch.batchSequence),
        "rows" -> JsArray(batch.rows.map(_.parseJson)),
      )
    // Collects every target split pool, including the inner pool of the CLOSE_UNKNOWN sink, so
    // STATE can check they all closed.
    val targetPools = new java.util.concurrent.ConcurrentLinkedQueue[HikariDataSource]
    val sink = new MySQLSinkNode:
      override def createSplitDataSource(
        host: String,
        port: Int,
        database: String,
        user: String,
        password: String,
      ): HikariDataSource =
        val ds = super.createSplitDataSource(host, port, database, user, password)
        targetPools.add(ds)
        ds
      override def commitBatch(
        node: cn.obrotro.magic.workflow.model.WorkflowDSL.Node,
        workflowId: String,
        executionId: String,
        batch: SourceBatch,
        rows: Vector[String],
        log: String => Unit,
      )(using
        ExecutionContext
      ): Future[cn.obrotro.magic.workflow.checkpoint.BatchCommitResult] =
        // Picks the first batch (sequence 0) of the split ending in ":0" on target_0. The
        // injection also needs one of the listed faults and consumes armed, so it happens at most
        // once per process.
        val zero = node.config.fields("table") == JsString("target_0") && batch.partitionId.endsWith(":0") &&
          batch.batchSequence == 0L
        val inject = zero && Set(
          "T_J_CRASH",
          "READ_T",
          "STOP_READ_T",
          "STOP_RELEASE_RETRY",
          "COORDINATOR_RESTART",
          "CLOSE_UNKNOWN",
        )(fault) && armed.compareAndSet(true, false)
        val attempt =
          // For CLOSE_UNKNOWN the batch goes through a separate sink whose pool wrapper closes the
          // real pool first and then throws. A close on it therefore reports failure even though
          // the pool is physically closed.
          if inject && fault == "CLOSE_UNKNOWN" then new MySQLSinkNode:
            override def createSplitDataSource(
              host: String,
              port: Int,
              database: String,
              user: String,
              password: String,
            ): HikariDataSource =
              val ds = super.createSplitDataSource(host, port, database, user, password)
              targetPools.add(ds)
              new HikariDataSource:
                override def getConnection = ds.getConnection
                override def close(): Unit =
                  ds.close()
                  emit("TARGET_CLOSE_OBSERVATION_FAILED", "workflow" -> JsString(workflowId), "batchId" -> JsString(batch.batchId))
                  throw new IllegalStateException("test observation failed after physical target close")
          .commitBatch(node, workflowId, executionId, batch, rows, log)
          else if inject then
            super.commitBatch(node, workflowId, executionId, batch, rows, log)
          else super.commitBatch(node, workflowId, executionId, batch, rows, log)
        // replay is true when the sink reports the batch as already committed. For the other
        // injected faults the commit is already done; targetHeld completes and the reply is
        // withheld until held settles.
        attempt.flatMap { result =>
          emit(
            "T_CONFIRMED",
            "workflow" -> JsString(workflowId),
            "batch" -> batchJson(batch),
            "replay" -> JsBoolean(result.isInstanceOf[cn.obrotro.magic.workflow.checkpoint.AlreadyCommitted]),
          )
          if inject && fault != "CLOSE_UNKNOWN" then
            targetHeld.trySuccess(Done)
            emit("CUTPOINT", "window" -> JsString(fault), "batch" -> batchJson(batch))
            held.future.map(_ => result)(using ec)
          else Future.successful(result)
        }(using ec)

    val engine = new WorkflowExecutionEngine(
      registry = NodeRegistry.builtins.withSource(source).withSink(sink),
    )(system, ec):
      // Handing the runtime to the engine makes its snapshot runs go through table scheduling and
      // reach finishScheduledSnapshot below.
      override val tableScheduling = Some(runtime)
      override def finishScheduledSnapshot(
        id: String,
        disposition: String,
        released: Boolean,
        grantId: Option[String],
      ): Future[Done] =
        // zero identifies table-00's initial run. The grant is captured only while
        // dispositionGrant is null, and STALE_DISPOSITION also waits until 15 other tables are
        // completed. grantId.get throws if no grant is present.
        val zero = id == runtime.executionId("table-00", "initial-0")
        if mode == "fresh" && zero && disposition == "ready" && released &&
          (fault == "STALE_DISPOSITION" || fault == "STOP_RELEASE_RETRY") &&
          dispositionGrant.get == null
        then
          val remainingCompleted =
            fault == "STOP_RELEASE_RETRY" ||
              withConnection(settings, schema)(connection =>
                query(
                  connection,
                  "SELECT COUNT(*) AS n FROM pekko_table_tasks WHERE workflow_id<>'table-00' AND phase='completed'",
                )
              ).elements.head.asJsObject.fields("n") == JsString("15")
          if remainingCompleted then dispositionGrant.compareAndSet(null, grantId.get)
        if mode == "fresh" && zero && disposition == "ready" && released &&
          (fault == "STALE_DISPOSITION" || fault == "STOP_RELEASE_RETRY") && grantId.contains(dispositionGrant.get)
        then dispositionCalls.incrementAndGet() match
          case 1 =>
            rejectReady.set(true)
            super.finishScheduledSnapshot(id, disposition, released, grantId)
          case 2 if fault == "STALE_DISPOSITION" =>
            holdNextRead.set(true)
            super.finishScheduledSnapshot(id, disposition, released, grantId).flatMap { _ =>
              emit("CUTPOINT", "window" -> JsString(fault), "releasedGrant" -> JsString(grantId.get), "oldOwned" -> JsBoolean(false))
              held.future
            }(using ec)
          case _ =>
            super.finishScheduledSnapshot(id, disposition, released, grantId).map { done =>
              emit("STALE_RETRY_RETURNED", "grant" -> JsString(grantId.get))
              done
            }(using ec)
        else super.finishScheduledSnapshot(id, disposition, released, grantId)

      override def cancel(executionId: String): Future[Done] =
        emit("CANCEL_STARTED", "executionId" -> JsString(executionId))
        // CANCEL_CONFIRMED is emitted only when cancel succeeds; a failed cancel reports just the
        // start.
        super.cancel(executionId).andThen { case scala.util.Success(_) => emit("CANCEL_CONFIRMED", "executionId" -> JsString(executionId)) }(using ec)

      override def execute(
        workflow: cn.obrotro.magic.workflow.model.WorkflowDSL.Workflow,
        context: ReliableRunContext,
        log: String => Unit,
      ) =
        // The run count is lowered at 403 when the result future finishes, whether it succeeds or
        // fails.
        val count = engineRuns.incrementAndGet()
        maxRuns.accumulateAndGet(count, math.max)
        emit(
          "ENGINE_STARTED",
          "workflow" -> JsString(workflow.id),
          "executionId" -> JsString(context.executionId),
          "grant" -> context.schedulingGrant.map(grant => JsString(grant.id)).getOrElse(JsNull),
        )
        // Each split-state update is wrapped so J_CONFIRMED reports the stored state after it is
        // persisted. Under J_REPLY_LOST, table-00's first CommitSnapshotPage holds its reply on
        // held, and DROP_J turns it into a timeout.
        val wrapped = context.copy(splitContext = context.splitContext.map { original =>
          original.copy(update = update =>
            original.update(update).flatMap { state =>
              emit(
                "J_CONFIRMED",
                "workflow" -> JsString(workflow.id),
                "update" -> JsString(update.getClass.getSimpleName),
                "state" -> stateJson(state),
              )
              val cut = fault == "J_REPLY_LOST" && workflow.id == "table-00" &&
                update.isInstanceOf[CommitSnapshotPage] && armed.compareAndSet(true, false)
              if cut then
                emit("CUTPOINT", "window" -> JsString(fault))
                held.future.map(_ => state)(using ec)
              else Future.successful(state)
            }(using ec)
          )
        })
        val result = super.execute(workflow, wrapped, message => emit("ENGINE_LOG", "workflow" -> JsString(workflow.id), "message" -> JsString(message)))
        result.andThen { case _ => engineRuns.decrementAndGet() }(using ec)

    // The sharded region receives dispatched workflows and the Stop command from STOP_TABLE.
    val region = WorkflowSharding.init(system, engine, 10)(using ec)
    var dispatcher: Option[ActorRef[?]] = None
    // Spawns a dispatcher polling every 100 ms and keeps only the newest reference.
    // RESTART_DISPATCHER stops the previous one first; START_DISPATCHER does not.
    def startDispatcher(): Unit =
      dispatcher = Some(kit.spawn(BoundedTableDispatcher(runtime, region, 100.millis)))
      emit("DISPATCHER_STARTED")

    // Fresh mode submits every table workflow with run id initial-<index>, waiting up to 30 s
    // each, before any dispatcher exists. COLD_QUEUED then shows the reader and engine counts at
    // that point.
    if mode == "fresh" then
      (0 until TableSchedulingExperimentSupport.TableCount)
        .foreach(index =>
          Await.result(
            runtime.submit(
              TableSchedulingExperimentSupport.workflow(settings, schema, index),
              s"initial-$index",
            ),
            30.seconds,
          )
        )
      emit("COLD_QUEUED", "readers" -> JsNumber(readers.get), "engines" -> JsNumber(engineRuns.get))
    // In fresh mode under HELD_REDELIVERY, two grants are claimed straight from the store and no
    // dispatcher starts, leaving grants held with nothing running. A later process or
    // START_DISPATCHER picks them up.
    if fault == "HELD_REDELIVERY" then
      if mode == "fresh" then
        val grants = store.claim(2)
        emit("CUTPOINT", "window" -> JsString(fault), "grants" -> JsArray(grants.map(grant => JsString(grant.id)): _*))
      else startDispatcher()
    else startDispatcher()
    emit("PROCESS_READY", "owner" -> JsString(runtime.nodeId), "pid" -> JsNumber(ProcessHandle.current.pid))
    try
      // Reads commands until stdin closes; unknown lines are ignored.
      for line <- Source.stdin.getLines() do line match
        case "RESTART_DISPATCHER" =>
          dispatcher.foreach(kit.stop(_))
          startDispatcher()
          emit("DISPATCHER_RESTARTED")
        case "START_DISPATCHER" => startDispatcher()
        case "STOP_TABLE" =>
          emit("STOP_REQUESTED", "executionId" -> JsString(runtime.executionId("table-00", "initial-0")))
          // Sends Stop to the table-00 entity through sharding; the entity id matches the workflow
          // id.
          region ! ShardingEnvelope("table-00", EventSourcedWorkflowActor.Stop)
        case "RELEASE" => held.trySuccess(Done)
        case "DROP_J" =>
          held.tryFailure(new java.util.concurrent.TimeoutException("test lost persisted Journal reply"))
        case "STATE" =>
          val probe = kit.createTestProbe[ClusterShardingStats]()
          ClusterSharding(system).shardState ! GetClusterShardingStats(WorkflowSharding.TypeKey, 2.seconds, probe.ref)
          // Sums entity counts over all shards of all regions; no reply within 3 s makes
          // receiveMessage fail and ends the loop.
          val entities = probe.receiveMessage(3.seconds).regions.values.map(_.stats.values.sum).sum
          // The pool flags use forall, so they are true when no pool was ever created.
          emit(
            "STATE",
            "owner" -> JsString(runtime.nodeId),
            "entities" -> JsNumber(entities),
            "readers" -> JsNumber(readers.get),
            "maxReaders" -> JsNumber(maxReaders.get),
            "attached" -> JsNumber(runtime.attachedCount),
            "maxAttached" -> JsNumber(runtime.maxAttachedCount),
            "engineRuns" -> JsNumber(engineRuns.get),
            "maxEngineRuns" -> JsNumber(maxRuns.get),
            "sourcePoolsClosed" -> JsBoolean(pools.iterator().asScala.forall(_.isClosed)),
            "targetPoolsClosed" -> JsBoolean(targetPools.iterator().asScala.forall(_.isClosed)),
            "tasks" -> withConnection(settings, schema)(connection =>
              query(
                connection,
                "SELECT workflow_id,phase,execution_id,grant_id,owner_id,parallelism,page_bytes," +
                  "source_instance,target_instance,queue_order FROM pekko_table_tasks ORDER BY workflow_id",
              )
            ),
          )
        case _ =>
    finally
      // Completing held first unblocks any commit, read or reply still waiting on it before the
      // system shuts down.
      held.trySuccess(Done)
      dispatcher.foreach(kit.stop(_))
      kit.shutdownTestKit()
      controlPool.close()
    } finally kit.shutdownTestKit()

  /**
   * Renders split progress for J_CONFIRMED; a split without a checkpoint reports a null sequence,
   * and one without a block reports a null blocked value.
   */
  private def stateJson(s: SnapshotSplitState): JsObject =
    JsObject(
      "planId" -> JsString(s.plan.id),
      "rowsCommitted" -> JsNumber(s.rowsCommitted),
      "nextIndex" -> JsNumber(s.nextIndex),
      "splits" -> JsArray(
        s.splits.map(progress =>
          JsObject(
            "id" -> JsString(progress.split.id),
            "done" -> JsBoolean(progress.completed),
            "attempts" -> JsNumber(progress.attempts),
            "sequence" -> progress.checkpoint.map(c => JsNumber(c.batchSequence)).getOrElse(JsNull),
            "blocked" -> progress.blocked.map(JsString.apply).getOrElse(JsNull),
          )
        )*,
      ),
    )
end RealMySQLTableSchedulingProcess
