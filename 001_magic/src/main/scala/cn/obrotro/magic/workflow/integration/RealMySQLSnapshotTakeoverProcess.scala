/*
 * Runs one worker process of a snapshot-takeover experiment against MySQL: it builds a
 * MySQL-backed cluster config, starts an actor system, joins the cluster and reports each notable
 * step as an event line through CdcJournalWindowSupport.emit. The snapshot source, MySQL sink and
 * execution engine are subclassed so that, depending on the scenario argument, one page read,
 * target commit or journal update is held at a cut point until the shared release promise
 * completes. After startup the worker obeys commands read from stdin until it closes. On exit it
 * completes the release promise and then shuts down the test kit.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.sink.MySQLSinkNode
import cn.obrotro.magic.connectors.mysql.source.MySQLSnapshotSourceNode
import CdcJournalWindowSupport.Settings
import TakeoverTestWire.grantFormat
import cn.obrotro.magic.infrastructure.cluster.sharding.WorkflowSharding
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import EventSourcedWorkflowActor.{ActivateSnapshot, ExecutionHistoryResponse, GetExecutionHistory, GetStatus, GetSummary,
  StatusResponse, WorkflowSummary}
import cn.obrotro.magic.workflow.checkpoint.{AlreadyCommitted, BatchCheckpoint, SourceBatch}
import cn.obrotro.magic.workflow.execution.{ReliableRunContext, WorkflowExecutionEngine}
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Node, Workflow}
import cn.obrotro.magic.workflow.scheduler.{ScheduleCalculator, SchedulerCoordinator}
import SchedulerCoordinator.{Add, Fire, GetState, ScheduleAdded, State}
import ScheduleCalculator.CronSchedule
import cn.obrotro.magic.workflow.scheduling._
import cn.obrotro.magic.workflow.snapshot._
import cn.obrotro.magic.workflow.spi.BatchSourceSession
import com.zaxxer.hikari.HikariDataSource
import com.typesafe.config.ConfigFactory
import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.sql.Connection
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import org.apache.pekko.Done
import org.apache.pekko.actor.AddressFromURIString
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.cluster.MemberStatus
import org.apache.pekko.cluster.sharding.typed.ShardingEnvelope
import org.apache.pekko.cluster.typed.{Cluster, ClusterSingleton, Join, SingletonActor}
import scala.concurrent.{Await, Future, Promise}
import scala.concurrent.duration.DurationInt
import scala.io.Source
import scala.jdk.CollectionConverters.MapHasAsJava
import spray.json._

/**
 * One real OS worker in the takeover experiment.
 */
object RealMySQLSnapshotTakeoverProcess {

  /**
   * Expects six positional arguments in the order schema, boot, mode, scenario, gate, seed; boot
   * becomes the snapshot owner id, gate names the recovery gate and the MySQL lock, and seed is
   * either "self" or a cluster address URI.
   */
  def main(args: Array[String]): Unit = {
    require(args.length == 6, "schema, boot, mode, scenario, gate and seed required")
    // The worker refuses to start unless RUN_MYSQL_SNAPSHOT_TAKEOVER is exactly "1".
    require(sys.env.get("RUN_MYSQL_SNAPSHOT_TAKEOVER").contains("1"))
    val Array(schema, boot, mode, scenario, gate, seed) = args
    val s = Settings.environment()
    // The schema is validated before it is placed in any JDBC URL below.
    CdcJournalWindowSupport.validateSchema(schema)
    // Explicit keys win over application-multinode-test, which wins over the default config; the
    // journal URL gets its timeouts appended with &, so s.url(schema) must already carry a query
    // string, and an empty downing-provider-class leaves automatic downing off.
    val base = ConfigFactory.parseMap(Map[String, Any](
      "pekko-persistence-jdbc.shared-databases.slick.profile" -> "slick.jdbc.MySQLProfile$",
      "pekko-persistence-jdbc.shared-databases.slick.db.driver" -> "com.mysql.cj.jdbc.Driver",
      "pekko-persistence-jdbc.shared-databases.slick.db.url" ->
        s"${s.url(schema)}&socketTimeout=120000&connectTimeout=5000",
      "pekko-persistence-jdbc.shared-databases.slick.db.user" -> s.user,
      "pekko-persistence-jdbc.shared-databases.slick.db.password" -> s.password,
      "pekko.cluster.downing-provider-class" -> "",
      "pekko.workflow.table-scheduling.enabled" -> java.lang.Boolean.TRUE,
      "pekko.workflow.table-scheduling.jdbc.url" -> s.url(schema),
      "pekko.workflow.table-scheduling.jdbc.username" -> s.user,
      "pekko.workflow.table-scheduling.jdbc.password" -> s.password,
      "pekko.workflow.table-scheduling.max-active-tables" -> Integer.valueOf(2),
      "pekko.workflow.table-scheduling.max-active-tables-per-node" -> Integer.valueOf(1),
      "pekko.workflow.table-scheduling.max-connections-per-instance" -> Integer.valueOf(4),
      "pekko.workflow.table-scheduling.max-concurrent-starts" -> Integer.valueOf(1),
      "pekko.workflow.table-scheduling.max-page-reservation" -> "24 KiB",
      "pekko.workflow.table-scheduling.candidate-page" -> Integer.valueOf(16),
      "pekko.workflow.table-scheduling.max-pending-operations" -> Integer.valueOf(64),
      "pekko.workflow.table-scheduling.instance-aliases" -> Collections.emptyList(),
      "pekko.workflow.snapshot-ha.instances" -> Collections.emptyList(),
      "pekko.workflow.snapshot-ha.enabled" -> java.lang.Boolean.TRUE,
      "pekko.workflow.snapshot-ha.owner-id" -> boot,
      "pekko.workflow.snapshot-ha.deployment-id" -> "takeover-experiment",
      // Snapshot after every event only in the snapshot-wait scenario; otherwise a high threshold.
      "pekko.workflow.event-sourcing.snapshot-every" -> Integer.valueOf(
        if (scenario == "KILL_DB_SNAPSHOT_WAIT") 1 else 1000))
      .asJava).withFallback(ConfigFactory.load("application-multinode-test")).withFallback(ConfigFactory.load())
    // prepare runs before any mode check, so even a bootstrap-gated worker goes through it before
    // reporting readiness.
    val config = SnapshotOwnerBootstrap.prepare(base)
    // bootstrap-gated reports WORKER_READY with actorSystemCreated false and then stays alive,
    // with no cluster, until its stdin reaches end of input.
    if (mode == "bootstrap-gated") {
      CdcJournalWindowSupport.emit("WORKER_READY", "owner" -> JsString(boot), "pid" -> JsNumber(ProcessHandle.current().pid()), "mode" -> JsString(mode), "actorSystemCreated" -> JsBoolean(false))
      // Block on stdin until it closes; no actor system is created in this mode.
      Source.stdin.getLines().foreach(_ => ())
      return
    }
    // recovery-gated replaces only the journal JDBC driver with TakeoverRecoveryJournalDriver; the
    // system property is set before the ActorTestKit exists, e.g. gate "g1" becomes "g1-recovery".
    val finalConfig = if (mode == "recovery-gated") {
      System.setProperty("takeover.test.recovery-gate", s"$gate-recovery")
      ConfigFactory.parseMap(Map[String, Any](
        "pekko-persistence-jdbc.shared-databases.slick.db.driver" -> classOf[TakeoverRecoveryJournalDriver].getName)
        .asJava).withFallback(config)
    } else config
    // Everything after this point sits inside try, so the kit is shut down even when a require or
    // await below throws.
    val kit = ActorTestKit("snapshot-takeover", finalConfig)
    try {
    val system = kit.system; implicit val ec: scala.concurrent.ExecutionContext = system.executionContext
    val cluster = Cluster(system)
    // A worker started with seed "self" forms a cluster from its own address; others join the
    // given address, and startup waits up to 40 seconds for this member to be Up.
    cluster.manager ! Join(if (seed == "self") cluster.selfMember.address else AddressFromURIString(seed))
    CdcJournalWindowSupport.awaitCondition("worker joined the same cluster", 40.seconds)(cluster.selfMember.status == MemberStatus.Up)

    // release is one gate shared by every cut point: held steps map onto release.future and go on
    // only after RELEASE or process exit. armed starts true only in fresh mode and each injection
    // point flips it with compareAndSet, so at most one armed hold fires per process.
    val release = Promise[Done](); val armed = new AtomicBoolean(mode == "fresh")
    // The candidate-read gate is armed only for a non-fresh STALE_GRANT worker.
    val candidateGate = new AtomicBoolean(
      mode != "fresh" && scenario == "STALE_GRANT"
    )
    // Reports the named window together with the batch that reached it.
    def cutPoint(window: String, b: SourceBatch): Unit =
      CdcJournalWindowSupport.emit("CUTPOINT", "window" -> JsString(window), "batch" -> batchJson(b))
    // Each opened split's stream is wrapped; mapAsync(1) keeps pages in order and one at a time,
    // so a held page also stops every later page of that split.
    val source = new MySQLSnapshotSourceNode {
      override def openSplit(n: Node, e: String, p: SnapshotSplitPlanState, split: SnapshotSplit, cp: Option[BatchCheckpoint], log: String => Unit, closeEc: scala.concurrent.ExecutionContext)(implicit x: scala.concurrent.ExecutionContext) = {
        // resume carries the checkpoint cursor when the split restarts from a checkpoint, or null
        // for a read from the start.
        CdcJournalWindowSupport.emit("READER_OPEN", "split" -> JsString(split.id), "resume" -> cp.map(v => JsString(v.cursor.value)).getOrElse(JsNull))
        val original = super.openSplit(n, e, p, split, cp, log, closeEc)(x)
        new BatchSourceSession(
          original.source.mapAsync(1) { b =>
            CdcJournalWindowSupport.emit("PAGE_READ", "batch" -> batchJson(b))
            // The candidate gate is tried first and cleared on use, so a non-fresh STALE_GRANT
            // worker holds only its first page; armed is false there, so the scenario list below
            // never applies to it.
            if (candidateGate.compareAndSet(true, false)) {
              CdcJournalWindowSupport.emit("CANDIDATE_READ_GATE")
              release.future.map(_ => b)
            }
            else if (Set("SIGSTOP_READ", "KILL_READ", "OBSERVER_DENIED", "KILL_DB_SNAPSHOT_WAIT", "COORDINATOR_RESTART", "B_RECOVERY_CRASH", "COMPETING_CANDIDATES", "STALE_GRANT", "FENCE_COMMIT_REPLY_LOST", "DRAIN_COMMIT_REPLY_LOST", "QUOTA_COMMIT_REPLY_LOST", "REVOKE_COMMIT_REPLY_LOST", "WRONG_ISOLATION_RECEIPT", "OBSERVER_SEPARATE_ACCOUNT", "CRON_RECOVERY", "KILL_BOOTSTRAP", "STARTUP_COMMIT_REPLY_LOST").contains(scenario) && armed.compareAndSet(true, false)) {
              // For the listed scenarios in a fresh worker, the first page read is reported as
              // READ_BEFORE_T and held before it reaches the sink; every other page passes
              // straight through.
              cutPoint("READ_BEFORE_T", b); release.future.map(_ => b)
            } else Future.successful(b)
          },
          () => original.close())
      }
    }
    val sink = new MySQLSinkNode {
      override def commitBatch(n: Node, w: String, e: String, b: SourceBatch, rows: Vector[String], log: String => Unit)(implicit x: scala.concurrent.ExecutionContext) = {
        // Only KILL_TARGET_TX and KILL_DB_TARGET_WAIT inject into the commit, and only for the one
        // batch that wins the armed flag; all other batches use the plain sink.
        val inject = Set("KILL_TARGET_TX", "KILL_DB_TARGET_WAIT").contains(scenario) && armed.compareAndSet(true, false)
        // The injecting delegate differs from the plain sink only in its data source: a
        // HikariDataSource subclass whose getConnection wraps a connection from the real source
        // and whose close closes that source.
        val delegate = if (!inject) this else new MySQLSinkNode {
          override def createSplitDataSource(h: String, p: Int, d: String, u: String, pw: String) = {
            val ds = super.createSplitDataSource(h, p, d, u, pw)
            new HikariDataSource {
              override def getConnection: Connection = {
                val c = ds.getConnection
                // Every Connection method passes through to the real connection; only commit is
                // intercepted first.
                Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[Connection]), new InvocationHandler {
                  override def invoke(proxy: Any, method: Method, args: Array[Object]) = {
                    if (method.getName == "commit") {
                      CdcJournalWindowSupport.emit("TARGET_TRANSACTION_OPEN", "batch" -> batchJson(b)); cutPoint(scenario, b)
                      // KILL_DB_TARGET_WAIT blocks on MySQL GET_LOCK, using the gate string as
                      // lock name, for up to 90 seconds, so the commit waits while another session
                      // holds that lock, then frees it at once; a timeout returns 0 and the
                      // require fails the commit. Other scenarios wait up to 90 seconds for
                      // release, and Await.result throws if it never comes.
                      if (scenario == "KILL_DB_TARGET_WAIT") {
                        val q = c.prepareStatement("SELECT GET_LOCK(?,90)"); q.setString(1, gate)
                        try { val r = q.executeQuery(); try { require(r.next() && r.getInt(1) == 1) } finally r.close() } finally q.close()
                        val unlock = c.prepareStatement("DO RELEASE_LOCK(?)"); unlock.setString(1, gate)
                        try unlock.execute() finally unlock.close()
                      } else Await.result(release.future, 90.seconds)
                    }
                    // Null args from no-argument methods become an empty array, and
                    // InvocationTargetException is unwrapped so callers see the driver's own
                    // exception.
                    try method.invoke(c, Option(args).getOrElse(Array.empty[Object])*) catch { case e: java.lang.reflect.InvocationTargetException => throw e.getCause }
                  }
                }).asInstanceOf[Connection]
              }
              override def close(): Unit = ds.close()
            }
          }
        }
        // When not injecting, super is called directly, because delegate is then this and calling
        // it would re-enter this override.
        val result = if (inject) delegate.commitBatch(n, w, e, b, rows, log) else super.commitBatch(n, w, e, b, rows, log)
        result.flatMap { c =>
          // replay is true when the sink answered AlreadyCommitted instead of writing the batch
          // anew.
          CdcJournalWindowSupport.emit("T_CONFIRMED", "batch" -> batchJson(b), "replay" -> JsBoolean(c.isInstanceOf[AlreadyCommitted]))
          // KILL_T_BEFORE_J holds after the target commit is confirmed but before its result is
          // returned to the caller.
          if (scenario == "KILL_T_BEFORE_J" && armed.compareAndSet(true, false)) { cutPoint(scenario, b); release.future.map(_ => c) } else Future.successful(c)
        }
      }
    }
    // Every run is instrumented: split-context updates are wrapped and engine log lines become
    // ENGINE_LOG events.
    val engine = new WorkflowExecutionEngine(registry = NodeRegistry.builtins.withSource(source).withSink(sink))(system, ec) {
      override def execute(w: Workflow, c: ReliableRunContext, log: String => Unit) = {
        // grant is the scheduling grant id, or null when the run carries none.
        CdcJournalWindowSupport.emit("ENGINE_STARTED", "executionId" -> JsString(c.executionId), "grant" -> c.schedulingGrant.map(g => JsString(g.id)).getOrElse(JsNull))
        // A run without a split context keeps None unchanged.
        val wrapped = c.splitContext.map { original =>
          original.copy(update = (u: SnapshotSplitUpdate) => {
            // KILL_DB_JOURNAL_WAIT holds the first CommitSnapshotPage before the original update
            // runs; other updates and later pages go straight through.
            val before = scenario == "KILL_DB_JOURNAL_WAIT" && u.isInstanceOf[CommitSnapshotPage] && armed.compareAndSet(true, false)
            (if (before) { CdcJournalWindowSupport.emit("BEFORE_JOURNAL_PAGE"); release.future } else Future.successful(Done))
              .flatMap(_ => original.update(u))
              .flatMap { state =>
                // J_CONFIRMED is emitted only after the original update succeeds, carrying
                // rowsCommitted from the returned state.
                CdcJournalWindowSupport.emit("J_CONFIRMED", "update" -> JsString(u.getClass.getSimpleName), "rows" -> JsNumber(state.rowsCommitted))
                // KILL_J_AFTER_STORE holds after the first page commit's update has succeeded,
                // before its state is returned.
                if (scenario == "KILL_J_AFTER_STORE" && u.isInstanceOf[CommitSnapshotPage] && armed.compareAndSet(true, false)) { CdcJournalWindowSupport.emit("CUTPOINT", "window" -> JsString(scenario)); release.future.map(_ => state) }
                else Future.successful(state)
              }
          })
        }
        super.execute(w, c.copy(splitContext = wrapped), m => CdcJournalWindowSupport.emit("ENGINE_LOG", "message" -> JsString(m)))
      }
    }
    // tableScheduling is present because table scheduling is enabled in the config above; .get
    // would throw otherwise.
    val runtime = engine.tableScheduling.get
    // Table workflows become sharded entities addressed by workflow id, such as table-00.
    val region = WorkflowSharding.init(system, engine, 10)
    // The dispatcher polls every 100 ms with the scheduling runtime and the region; this is the
    // automatic dispatch reported in WORKER_READY.
    kit.spawn(BoundedTableDispatcher(runtime, region, interval = 100.millis))
    // Only CRON_RECOVERY starts the cluster-singleton scheduler coordinator; every .get on it
    // throws NoSuchElementException in other scenarios.
    val schedulerCoordinator: Option[org.apache.pekko.actor.typed.ActorRef[SchedulerCoordinator.Command]] =
      if (scenario == "CRON_RECOVERY") {
      Some(ClusterSingleton(system).init(SingletonActor(
        SchedulerCoordinator(region, interval = 2.seconds), "SchedulerCoordinator")))
    } else None
    // Returns only once the coordinator reports no pending triggers, sending a fresh GetState each
    // round and waiting up to 3 seconds per reply within a 20-second limit.
    def fire(at: Long): Unit = {
      val scheduler = schedulerCoordinator.get
      scheduler ! Fire("cron", at)
      // Poll the scheduler state until no trigger is pending.
      val observed = kit.createTestProbe[State]()
      CdcJournalWindowSupport.awaitCondition("durable scheduler trigger acknowledged", 20.seconds) {
        scheduler ! GetState(observed.ref)
        observed.receiveMessage(3.seconds).pendingTriggers.isEmpty
      }
    }
    // Reads through the sharding region: a readiness probe id must answer with its own workflowId,
    // then status and GetExecutionHistory(0, 20) of table-00 are requested.
    def coldQueries(): Unit = {
      val summary = kit.createTestProbe[WorkflowSummary]()
      region ! ShardingEnvelope("__readiness_probe__", GetSummary(summary.ref))
      require(summary.receiveMessage(10.seconds).workflowId == "__readiness_probe__")
      val status = kit.createTestProbe[StatusResponse]()
      region ! ShardingEnvelope("table-00", GetStatus(status.ref))
      val s = status.receiveMessage(10.seconds)
      val history = kit.createTestProbe[ExecutionHistoryResponse]()
      region ! ShardingEnvelope("table-00", GetExecutionHistory(0, 20, history.ref))
      val h = history.receiveMessage(10.seconds)
      // A completed table must show exactly two executions, one of them skipped; in any other
      // state the result is only reported.
      if (s.state == "completed") require(h.executions.size == 2 && h.executions.exists(_.status == "skipped"),
        "completed and skipped history must survive cold reads")
      CdcJournalWindowSupport.emit("COLD_QUERY_RESULT", "status" -> JsString(s.state), "history" -> JsString(h.toString))
    }
    // Only a fresh worker creates work; other modes only dispatch, answer commands and run cold
    // queries.
    if (mode == "fresh") {
      if (scenario == "CRON_RECOVERY") {
        // Registers the workflow with 1L, runs cold queries before any trigger, then adds schedule
        // "cron" for table-00 with expression "0 0 0 1 1 ?".
        Await.result(runtime.register(OwnerIsolationProbeSupport.workflow(s, schema), 1L), 20.seconds)
        coldQueries()
        val ack = kit.createTestProbe[ScheduleAdded](); schedulerCoordinator.get ! Add(
          cn.obrotro.magic.workflow.scheduler.SchedulerCoordinator.Schedule("cron", "table-00", CronSchedule("0 0 0 1 1 ?")), ack.ref)
        require(ack.receiveMessage(20.seconds) == ScheduleAdded("cron"))
        // The fire at 1000 is the first trigger; CRON_DUPLICATE later repeats this same time.
        val base = 1000L; fire(base)
      } else {
        // Other scenarios submit the workflow directly with the name takeover-one.
        Await.result(runtime.submit(OwnerIsolationProbeSupport.workflow(s, schema), "takeover-one"), 20.seconds)
      }
    }
    // WORKER_READY comes only after the cluster join and any fresh-mode setup, and carries the
    // address and uid that identify this member.
    CdcJournalWindowSupport.emit("WORKER_READY", "owner" -> JsString(boot), "pid" -> JsNumber(ProcessHandle.current().pid()), "address" -> JsString(cluster.selfMember.address.toString), "uid" -> JsNumber(cluster.selfMember.uniqueAddress.longUid), "mode" -> JsString(mode), "automaticDispatch" -> JsBoolean(true))
    // Commands are read line by line until stdin closes; the finally completes release so no hold
    // stays pending while the kit shuts down.
    try Source.stdin.getLines().foreach {
      // CRON_OVERLAP fires a new, later time, 2000.
      case "CRON_OVERLAP" => fire(2000L); CdcJournalWindowSupport.emit("CRON_OVERLAP_ACK")
      // CRON_DUPLICATE fires the already fired time 1000 again, then 1500.
      case "CRON_DUPLICATE" => fire(1000L); fire(1500L); CdcJournalWindowSupport.emit("CRON_DUPLICATE_ACK")
      case "COLD_QUERY" => coldQueries()
      case "MEMBERS" => CdcJournalWindowSupport.emit("MEMBERS", "members" -> JsArray(cluster.state.members.toVector.map(m => JsString(m.uniqueAddress.toString))))
      // RELEASE opens every pending hold at once; trySuccess makes repeated RELEASE lines no-ops.
      case "RELEASE" => release.trySuccess(Done)
      // STALE is followed by a TableGrant in JSON, decoded with TakeoverTestWire's format and sent
      // to table-00 as ActivateSnapshot; the status read afterwards is reported with the grant id.
      case line if line.startsWith("STALE ") =>
        val old = line.stripPrefix("STALE ").parseJson.convertTo[TableGrant]
        region ! ShardingEnvelope("table-00", ActivateSnapshot(old))
        val status = kit.createTestProbe[StatusResponse](); region ! ShardingEnvelope("table-00", GetStatus(status.ref))
        CdcJournalWindowSupport.emit("STALE_PROCESSED_STATUS", "oldGrant" -> JsString(old.id), "status" -> JsString(status.receiveMessage(10.seconds).state))
      // Unrecognised lines are ignored.
      case _ =>
    } finally release.trySuccess(Done)
    } finally kit.shutdownTestKit()
  }
  /**
   * Each row string is parsed as JSON, so a row that is not valid JSON throws while the event is
   * being built.
   */
  private def batchJson(b: SourceBatch) = JsObject(
    "batchId" -> JsString(b.batchId), "split" -> JsString(b.partitionId),
    "sequence" -> JsNumber(b.batchSequence), "rows" -> JsArray(b.rows.map(_.parseJson)))
}
