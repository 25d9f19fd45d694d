/*
 * Runs one cluster worker that executes a MySQL snapshot-to-MySQL table workflow and can pause at
 * chosen points, so that a supervising process can kill, freeze or release it and then check
 * recovery. Six arguments choose the schema, owner id, mode, scenario, the name of a database
 * lock, and the seed address. Subclasses of the source, the sink and the engine wrap page reads,
 * target commits and journal updates, and report each step as an emitted line. One armed flag lets
 * at most one of its pause points fire per process. Paused work waits on the shared release
 * promise or on the database lock. Lines read from stdin drive later commands, and end of input
 * releases every pause and shuts the actor system down.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.sink.MySQLSinkNode
import cn.obrotro.magic.connectors.mysql.source.MySQLSnapshotSourceNode
import cn.obrotro.magic.infrastructure.cluster.sharding.WorkflowSharding
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.checkpoint.AlreadyCommitted
import cn.obrotro.magic.workflow.checkpoint.BatchCheckpoint
import cn.obrotro.magic.workflow.checkpoint.BatchCommitResult
import cn.obrotro.magic.workflow.checkpoint.SourceBatch
import cn.obrotro.magic.workflow.execution.ReliableRunContext
import cn.obrotro.magic.workflow.execution.WorkflowExecutionEngine
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.model.WorkflowDSL.Workflow
import cn.obrotro.magic.workflow.scheduler.ScheduleCalculator
import cn.obrotro.magic.workflow.scheduler.SchedulerCoordinator
import cn.obrotro.magic.workflow.scheduler.SchedulerCoordinator.Add
import cn.obrotro.magic.workflow.scheduler.SchedulerCoordinator.Fire
import cn.obrotro.magic.workflow.scheduler.SchedulerCoordinator.GetState
import cn.obrotro.magic.workflow.scheduler.SchedulerCoordinator.Schedule
import cn.obrotro.magic.workflow.scheduler.SchedulerCoordinator.{State => SchedulerState}
import cn.obrotro.magic.workflow.scheduler.SchedulerCoordinator.ScheduleAdded
import cn.obrotro.magic.workflow.scheduling.BoundedTableDispatcher
import cn.obrotro.magic.workflow.scheduling.SnapshotOwnerBootstrap
import cn.obrotro.magic.workflow.scheduling.SnapshotOwnerJdbc
import cn.obrotro.magic.workflow.scheduling.TableGrant
import cn.obrotro.magic.workflow.snapshot.CommitSnapshotPage
import cn.obrotro.magic.workflow.snapshot.SnapshotSplit
import cn.obrotro.magic.workflow.snapshot.SnapshotSplitPlanState
import cn.obrotro.magic.workflow.spi.BatchSourceSession
import com.typesafe.config.ConfigFactory
import com.zaxxer.hikari.HikariDataSource
import org.apache.pekko.Done
import org.apache.pekko.actor.AddressFromURIString
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.cluster.MemberStatus
import org.apache.pekko.cluster.sharding.typed.ShardingEnvelope
import org.apache.pekko.cluster.typed.Cluster
import org.apache.pekko.cluster.typed.ClusterSingleton
import org.apache.pekko.cluster.typed.Join
import org.apache.pekko.cluster.typed.SingletonActor
import spray.json.*

import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.SQLException
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import scala.concurrent.duration.*
import scala.concurrent.Await
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.jdk.CollectionConverters.*
import scala.concurrent.Promise

/** Worker process that injects faults at snapshot read, target commit and journal cut points, driven over stdin. */
object SupervisorRecoveryExecution:

  def main(args: Array[String]): Unit =
    // Both the argument count and the environment switch on the next line are hard preconditions:
    // without them `require` throws before anything is started.
    require(args.length == 6, "schema, boot, mode, scenario, gate and seed required")
    require(sys.env.get("RUN_MYSQL_SNAPSHOT_TAKEOVER").contains("1"))
    // `@unchecked` only silences the match warning; the length check above guarantees the
    // six-element pattern matches.
    val Array(schema, boot, mode, scenario, gate, seed) = args: @unchecked
    val s = CdcJournalWindowSupport.Settings.environment()
    CdcJournalWindowSupport.validateSchema(schema)
    // When the proxy role is "journal", only the journal URL goes through the proxy port. That
    // role without SUPERVISOR_TEST_PROXY_PORT makes `proxyPort.get` throw.
    val proxyPort = sys.env.get("SUPERVISOR_TEST_PROXY_PORT").map(_.toInt)
    val proxyRole = sys.env.getOrElse("SUPERVISOR_TEST_PROXY_ROLE", "")
    val journalUrl =
      if proxyRole == "journal" then s.copy(port = proxyPort.get).url(schema) else s.url(schema)
    // Explicit overrides win over the multinode test config, which wins over the defaults. The
    // journal URL gets socket and connect timeouts appended. Table scheduling allows 2 active
    // tables overall but 1 per node. `snapshot-every` is 1 only for KILL_DB_SNAPSHOT_WAIT, against
    // 1000 otherwise.
    val base = ConfigFactory
      .parseMap(
        Map(
          "pekko-persistence-jdbc.shared-databases.slick.profile" -> "slick.jdbc.MySQLProfile$",
          "pekko-persistence-jdbc.shared-databases.slick.db.driver" -> "com.mysql.cj.jdbc.Driver",
          "pekko-persistence-jdbc.shared-databases.slick.db.url" -> (journalUrl + "&socketTimeout=120000&connectTimeout=5000"),
          "pekko-persistence-jdbc.shared-databases.slick.db.user" -> s.user,
          "pekko-persistence-jdbc.shared-databases.slick.db.password" -> s.password,
          "pekko.cluster.downing-provider-class" -> "",
          "pekko.workflow.table-scheduling.enabled" -> true,
          "pekko.workflow.table-scheduling.jdbc.url" -> s.url(schema),
          "pekko.workflow.table-scheduling.jdbc.username" -> s.user,
          "pekko.workflow.table-scheduling.jdbc.password" -> s.password,
          "pekko.workflow.table-scheduling.max-active-tables" -> 2,
          "pekko.workflow.table-scheduling.max-active-tables-per-node" -> 1,
          "pekko.workflow.table-scheduling.max-connections-per-instance" -> 4,
          "pekko.workflow.table-scheduling.max-concurrent-starts" -> 1,
          "pekko.workflow.table-scheduling.max-page-reservation" -> "24 KiB",
          "pekko.workflow.table-scheduling.candidate-page" -> 16,
          "pekko.workflow.table-scheduling.max-pending-operations" -> 64,
          "pekko.workflow.table-scheduling.instance-aliases" -> Collections.emptyList[String],
          "pekko.workflow.snapshot-ha.instances" -> sys.env
            .get("SUPERVISOR_TEST_PROXY_PORT")
            .map { p =>
              // With a proxy port, snapshot HA lists exactly one instance, reached through the
              // proxy. Without it, the list is empty.
              val url = s.copy(port = p.toInt).url(schema)
              Vector(
                Map(
                  "url" -> url,
                  "username" -> s.user,
                  "password" -> s.password
                ).asJava
              ).asJava
            }
            .getOrElse(Collections.emptyList()),
          "pekko.workflow.snapshot-ha.enabled" -> true,
          "pekko.workflow.snapshot-ha.owner-id" -> boot,
          "pekko.workflow.snapshot-ha.deployment-id" -> "takeover-experiment",
          "pekko.workflow.event-sourcing.snapshot-every" ->
            (if scenario == "KILL_DB_SNAPSHOT_WAIT" then 1 else 1000)
        ).asJava
      )
      .withFallback(ConfigFactory.load("application-multinode-test"))
      .withFallback(ConfigFactory.load())
    // `prepare` runs in every mode and before any actor system exists, so bootstrap-gated mode
    // exercises it and then stops.
    val prepared = SnapshotOwnerBootstrap.prepare(base)
    if mode == "bootstrap-gated" then
      // Reports that the actor system was never created, so the supervisor can tell this state
      // apart from a full worker.
      CdcJournalWindowSupport.emit(
        "WORKER_READY",
        Seq(
          "owner" -> JsString(boot),
          "pid" -> JsNumber(ProcessHandle.current().pid()),
          "mode" -> JsString(mode),
          "actorSystemCreated" -> JsBoolean(false)
        )*
      )
      // Drains stdin until it closes, keeping the process alive but idle, then returns without
      // starting the cluster.
      scala.io.Source.stdin.getLines().foreach(_ => ())
      return
    val config =
      if mode == "recovery-gated" then
        // The property must be set before the kit is created. The journal driver is swapped for
        // TakeoverRecoveryJournalDriver only in this mode, and every other setting comes from
        // `prepared`.
        System.setProperty("takeover.test.recovery-gate", s"$gate-recovery")
        ConfigFactory
          .parseMap(
            Map[String, Any](
              "pekko-persistence-jdbc.shared-databases.slick.db.driver" ->
                classOf[TakeoverRecoveryJournalDriver].getName
            ).asJava
          )
          .withFallback(prepared)
      else prepared
    val kit = ActorTestKit("snapshot-takeover", config)
    val system: ActorSystem[?] = kit.system
    val ec = system.executionContext
    val cluster = Cluster(system)
    // A seed of "self" forms a new single-node cluster. Any other value is parsed as the address
    // of a member to join.
    cluster.manager ! Join(
      if seed == "self" then cluster.selfMember.address else AddressFromURIString(seed)
    )
    // Blocks up to 40 seconds until this member is Up, since sharding and the singleton need a
    // joined member.
    CdcJournalWindowSupport.awaitCondition("worker joined the same cluster", 40.seconds) {
      cluster.selfMember.status == MemberStatus.Up
    }
    // Shared by every pause point. It is completed by the RELEASE command or by the final
    // `finally`, after which all later waits pass at once.
    val release = Promise[Done]()
    // True only in fresh mode. Each pause point takes it with `compareAndSet(true, false)`, so the
    // first one to reach its check wins and the rest run through.
    val armed = new AtomicBoolean(mode == "fresh")
    // Set only for a non-fresh STALE_GRANT worker, whose first page read then waits on `release`.
    val candidateGate = new AtomicBoolean(mode != "fresh" && scenario == "STALE_GRANT")

    // Each row string is parsed as JSON, so a row that is not valid JSON makes this throw.
    def batchJson(b: SourceBatch): JsObject = JsObject(
      "batchId" -> JsString(b.batchId),
      "split" -> JsString(b.partitionId),
      "sequence" -> JsNumber(b.batchSequence),
      "rows" -> JsArray(b.rows.map(_.parseJson))
    )
    // Emits a CUTPOINT line naming the window and carrying the batch, just before the caller
    // begins waiting.
    def cut(window: String, b: SourceBatch): Unit = CdcJournalWindowSupport.emit(
      "CUTPOINT",
      Seq("window" -> JsString(window), "batch" -> batchJson(b))*
    )

    val source = new MySQLSnapshotSourceNode:
      // Armed only for a fresh KILL_DB_SOURCE_WAIT worker, and consumed by the first connection
      // handed out.
      private val sourceFault =
        new AtomicBoolean(mode == "fresh" && scenario == "KILL_DB_SOURCE_WAIT")

      override protected def createSplitDataSource(
          h: String,
          p: Int,
          d: String,
          u: String,
          pw: String
      ): HikariDataSource =
        // The wrapper delegates `getConnection` and `close` to the real pool. Other pool methods
        // are not overridden here.
        val ds = super.createSplitDataSource(h, p, d, u, pw)
        new HikariDataSource:
          override def getConnection: Connection =
            val c = ds.getConnection
            // Holds an open source transaction and blocks on the gate lock once.
            if sourceFault.compareAndSet(true, false) then
              // Disabling autocommit and reading one row leaves a source transaction open. The
              // `require` fails if source_rows is empty.
              c.setAutoCommit(false)
              val touch = c.createStatement()
              try
                val rows = touch.executeQuery("SELECT id FROM source_rows LIMIT 1")
                try require(rows.next())
                finally rows.close()
              finally touch.close()
              // Reports the third field of `SnapshotOwnerJdbc.databaseIdentity` for this
              // connection.
              CdcJournalWindowSupport.emit(
                "SOURCE_TRANSACTION_OPEN",
                Seq("connection" -> JsNumber(SnapshotOwnerJdbc.databaseIdentity(c)._3))*
              )
              // MySQL GET_LOCK waits up to 90 seconds for the named lock `gate`. Any result other
              // than 1, such as a timeout, fails the `require`.
              val q = c.prepareStatement("SELECT GET_LOCK(?,90)")
              q.setString(1, gate)
              try
                val r = q.executeQuery()
                try require(r.next() && r.getInt(1) == 1)
                finally r.close()
              finally q.close()
            // Returned still inside the open transaction and still holding the lock.
            c
          override def close(): Unit = ds.close()

      override def openSplit(
          n: Node,
          e: String,
          p: SnapshotSplitPlanState,
          split: SnapshotSplit,
          cp: Option[BatchCheckpoint],
          log: String => Unit,
          closeEc: ExecutionContext
      )(using ExecutionContext): BatchSourceSession =
        // `resume` is the checkpoint cursor when one exists and null for a split read from its
        // start.
        CdcJournalWindowSupport.emit(
          "READER_OPEN",
          Seq(
            "split" -> JsString(split.id),
            "resume" -> cp.map(v => JsString(v.cursor.value)).getOrElse(JsNull)
          )*
        )
        // `mapAsync(1)` keeps pages in order and one at a time, so a page held on `release` stalls
        // the whole split stream behind it.
        val session = super.openSplit(n, e, p, split, cp, log, closeEc)
        BatchSourceSession(
          session.source.mapAsync(1) { b =>
            CdcJournalWindowSupport.emit("PAGE_READ", Seq("batch" -> batchJson(b))*)
            // Checked before the armed scenarios. Because `armed` is false outside fresh mode,
            // only this gate can pause a non-fresh reader.
            if candidateGate.compareAndSet(true, false) then
              CdcJournalWindowSupport.emit("CANDIDATE_READ_GATE")
              release.future.map(_ => b)(using summon[ExecutionContext])
            else if Set(
                "SIGSTOP_READ",
                "KILL_READ",
                "OBSERVER_DENIED",
                "KILL_DB_SNAPSHOT_WAIT",
                "COORDINATOR_RESTART",
                "B_RECOVERY_CRASH",
                "COMPETING_CANDIDATES",
                "STALE_GRANT",
                "FENCE_COMMIT_REPLY_LOST",
                "DRAIN_COMMIT_REPLY_LOST",
                "QUOTA_COMMIT_REPLY_LOST",
                "REVOKE_COMMIT_REPLY_LOST",
                "WRONG_ISOLATION_RECEIPT",
                "OBSERVER_SEPARATE_ACCOUNT",
                "CRON_RECOVERY",
                "KILL_BOOTSTRAP",
                "STARTUP_COMMIT_REPLY_LOST"
              ).contains(scenario) &&
              armed.compareAndSet(true, false)
            then
              // Example: a fresh KILL_READ worker emits PAGE_READ and then CUTPOINT READ_BEFORE_T
              // for its first page. It then holds that page until RELEASE arrives or the process
              // dies, and later pages pass through.
              cut("READ_BEFORE_T", b)
              release.future.map(_ => b)(using summon[ExecutionContext])
            else Future.successful(b)
          },
          () => session.close()
        )

    val sink = new MySQLSinkNode:
      override def commitBatch(
          n: Node,
          w: String,
          e: String,
          b: SourceBatch,
          rows: Vector[String],
          log: String => Unit
      )(using ExecutionContext): Future[BatchCommitResult] =
        // Decided on each call, but `armed` is consumed here, so only the first commit in these
        // scenarios goes through the proxied sink.
        val inject = Set(
          "KILL_TARGET_TX",
          "KILL_DB_TARGET_WAIT",
          "COMMIT_APPLIED_REPLY_LOST",
          "COMMIT_NOT_APPLIED_UNKNOWN"
        ).contains(scenario) && armed.compareAndSet(true, false)
        val delegate =
          if inject then
            new MySQLSinkNode:
              override protected def createSplitDataSource(
                  h: String,
                  p: Int,
                  d: String,
                  u: String,
                  pw: String
              ): HikariDataSource =
                val ds = super.createSplitDataSource(h, p, d, u, pw)
                new HikariDataSource:
                  override def getConnection: Connection =
                    // Only `commit` is intercepted. COMMIT_APPLIED_REPLY_LOST commits for real
                    // first. KILL_DB_TARGET_WAIT waits for the gate lock and frees it. The other
                    // scenarios wait on `release`. Both COMMIT_ scenarios then throw an
                    // SQLException with SQL state 08007. Only the applied one has really
                    // committed, so the caller sees a failure either way. The other two fall
                    // through to the real commit. For calls without arguments `a` is null, hence
                    // the empty array. Unwrapping InvocationTargetException lets callers see the
                    // JDBC error itself.
                    val c = ds.getConnection
                    // Intercepts commit to hold the target transaction at the cut point.
                    Proxy.newProxyInstance(
                      getClass.getClassLoader,
                      Array(classOf[Connection]),
                      (_, method, a) =>
                        if method.getName == "commit" then
                          if scenario == "COMMIT_APPLIED_REPLY_LOST" then c.commit()
                          CdcJournalWindowSupport.emit(
                            "TARGET_TRANSACTION_OPEN",
                            Seq("batch" -> batchJson(b))*
                          )
                          cut(scenario, b)
                          if scenario == "KILL_DB_TARGET_WAIT" then
                            val q = c.prepareStatement("SELECT GET_LOCK(?,90)")
                            q.setString(1, gate)
                            try
                              val r = q.executeQuery()
                              try require(r.next() && r.getInt(1) == 1)
                              finally r.close()
                            finally q.close()
                            val unlock = c.prepareStatement("DO RELEASE_LOCK(?)")
                            unlock.setString(1, gate)
                            try unlock.execute()
                            finally unlock.close()
                          else Await.result(release.future, 90.seconds)
                          if scenario.startsWith("COMMIT_") then
                            throw new SQLException(
                              "test: target commit outcome unavailable",
                              "08007"
                            )
                        try method.invoke(c, Option(a).getOrElse(Array.empty[AnyRef])*)
                        catch
                          case error: java.lang.reflect.InvocationTargetException =>
                            throw error.getCause
                    ).asInstanceOf[Connection]
                  // Closing the wrapper closes the underlying pool.
                  override def close(): Unit = ds.close()
          else this
        val result =
          if inject then delegate.commitBatch(n, w, e, b, rows, log)
          else super.commitBatch(n, w, e, b, rows, log)
        // `replay` is true when the sink reports the batch as AlreadyCommitted, such as when it is
        // rerun after a crash.
        result.flatMap { committed =>
          CdcJournalWindowSupport.emit(
            "T_CONFIRMED",
            Seq("batch" -> batchJson(b), "replay" -> JsBoolean(committed.isInstanceOf[AlreadyCommitted]))*
          )
          // Pauses after the target commit is confirmed but before the result goes back to the
          // engine, so the journal has not yet recorded the batch.
          if scenario == "KILL_T_BEFORE_J" && armed.compareAndSet(true, false) then
            cut(scenario, b)
            release.future.map(_ => committed)(using summon[ExecutionContext])
          else Future.successful(committed)
        }

    val engine =
      // Registers the wrapped source and sink on top of the built-in nodes, so workflows resolve
      // to these subclasses.
      new WorkflowExecutionEngine(registry = NodeRegistry.builtins.withSource(source).withSink(sink))(using
        system,
        ec
      ):
        override def execute(w: Workflow, c: ReliableRunContext, log: String => Unit) =
          // `grant` is the scheduling grant id, or null when the run has none.
          CdcJournalWindowSupport.emit(
            "ENGINE_STARTED",
            Seq(
              "executionId" -> JsString(c.executionId),
              "grant" -> c.schedulingGrant.map(g => JsString(g.id)).getOrElse(JsNull)
            )*
          )
          // Wraps the split context's `update`. KILL_DB_JOURNAL_WAIT can pause before the first
          // CommitSnapshotPage reaches the journal, and KILL_J_AFTER_STORE can pause after it is
          // stored. Other updates pass straight through.
          val wrapped = c.splitContext.map { original =>
            original.copy(update = u =>
              val before = scenario == "KILL_DB_JOURNAL_WAIT" &&
                u.isInstanceOf[CommitSnapshotPage] &&
                armed.compareAndSet(true, false)
              val begin =
                if before then
                  CdcJournalWindowSupport.emit("BEFORE_JOURNAL_PAGE")
                  release.future
                else Future.successful(Done)
              begin
                .flatMap(_ => original.update(u))(using ec)
                .flatMap { state =>
                  // Emitted only after the original update succeeds, with the committed row count
                  // it returned.
                  CdcJournalWindowSupport.emit(
                    "J_CONFIRMED",
                    Seq(
                      "update" -> JsString(u.getClass.getSimpleName),
                      "rows" -> JsNumber(state.rowsCommitted)
                    )*
                  )
                  if scenario == "KILL_J_AFTER_STORE" &&
                    u.isInstanceOf[CommitSnapshotPage] &&
                    armed.compareAndSet(true, false)
                  then
                    // This CUTPOINT has no batch field, unlike the ones emitted by `cut`.
                    CdcJournalWindowSupport.emit(
                      "CUTPOINT",
                      Seq("window" -> JsString(scenario))*
                    )
                    release.future.map(_ => state)(using ec)
                  else Future.successful(state)
                }(using ec)
            )
          }
          // Engine log messages become ENGINE_LOG lines instead of going to the caller's logger.
          super.execute(
            w,
            c.copy(splitContext = wrapped),
            m => CdcJournalWindowSupport.emit("ENGINE_LOG", Seq("message" -> JsString(m))*)
          )
    // `get` throws if the engine has no table-scheduling runtime. The config above enables it.
    val runtime = engine.tableScheduling.get
    val region = WorkflowSharding.init(system, engine, 10)(using ec)
    // The dispatcher links the scheduling runtime to the shard region, with a 100 ms interval.
    kit.spawn(BoundedTableDispatcher(runtime, region, 100.millis))
    val scheduler =
      // The coordinator singleton runs only in CRON_RECOVERY. In other scenarios `scheduler` is
      // None, and `fire` must not be called.
      if scenario == "CRON_RECOVERY" then
        val singleton = ClusterSingleton(system)
        Some(
          singleton.init(
            SingletonActor(SchedulerCoordinator(region, interval = 2.seconds), "SchedulerCoordinator")
          )
        )
      else None

    // Sends a trigger and then polls the coordinator state until no trigger is pending. Each reply
    // gets 3 seconds and the whole wait 20 seconds.
    def fire(at: Long): Unit =
      val ref = scheduler.get
      ref ! Fire("cron", at)
      val probe = kit.createTestProbe[SchedulerState]()
      CdcJournalWindowSupport.awaitCondition("durable scheduler trigger acknowledged", 20.seconds) {
        ref ! GetState(probe.ref)
        probe.receiveMessage(3.seconds).pendingTriggers.isEmpty
      }

    // The readiness probe must echo its own id. Then table-00 status and history are read. Once it
    // is completed, history must hold exactly two executions, one of them skipped.
    def coldQueries(): Unit =
      val summary = kit.createTestProbe[EventSourcedWorkflowActor.WorkflowSummary]()
      val status = kit.createTestProbe[EventSourcedWorkflowActor.StatusResponse]()
      val history = kit.createTestProbe[EventSourcedWorkflowActor.ExecutionHistoryResponse]()
      region ! ShardingEnvelope(
        "__readiness_probe__",
        EventSourcedWorkflowActor.GetSummary(summary.ref)
      )
      require(summary.receiveMessage(10.seconds).workflowId == "__readiness_probe__")
      region ! ShardingEnvelope("table-00", EventSourcedWorkflowActor.GetStatus(status.ref))
      val state = status.receiveMessage(10.seconds)
      region ! ShardingEnvelope(
        "table-00",
        EventSourcedWorkflowActor.GetExecutionHistory(0, 20, history.ref)
      )
      val recent = history.receiveMessage(10.seconds)
      if state.state == "completed" then
        require(
          recent.executions.size == 2 && recent.executions.exists(_.status == "skipped"),
          "completed and skipped history must survive cold reads"
        )
      CdcJournalWindowSupport.emit(
        "COLD_QUERY_RESULT",
        Seq("status" -> JsString(state.state), "history" -> JsString(recent.toString))*
      )

    // Only a fresh worker starts work. The cron path registers, queries, adds a schedule and fires
    // at 1000, and otherwise the workflow is submitted as "takeover-one". Other modes submit
    // nothing and continue from recovered state.
    if mode == "fresh" then
      if scheduler.nonEmpty then
        Await.result(runtime.register(OwnerIsolationProbeSupport.workflow(s, schema), 1L), 20.seconds)
        coldQueries()
        val reply = kit.createTestProbe[cn.obrotro.magic.workflow.scheduler.SchedulerCoordinator.ScheduleAdded]()
        scheduler.get ! Add(Schedule("cron", "table-00", ScheduleCalculator.CronSchedule("0 0 0 1 1 ?")), reply.ref)
        require(reply.receiveMessage(20.seconds) == ScheduleAdded("cron"))
        fire(1000L)
      else
        Await.result(runtime.submit(SupervisorRecoveryTest.workflow(s, schema, proxyPort, proxyRole), "takeover-one"), 20.seconds)
    // Includes the address and uid, so the supervisor can match this process to cluster members.
    CdcJournalWindowSupport.emit(
      "WORKER_READY",
      Seq(
        "owner" -> JsString(boot),
        "pid" -> JsNumber(ProcessHandle.current().pid()),
        "address" -> JsString(cluster.selfMember.address.toString),
        "uid" -> JsNumber(cluster.selfMember.uniqueAddress.longUid),
        "mode" -> JsString(mode),
        "automaticDispatch" -> JsBoolean(true)
      )*
    )
    // Control commands from the supervising process arrive one per line on stdin.
    try
      // Runs until stdin closes. Unknown lines are ignored.
      scala.io.Source.stdin.getLines().foreach {
        case "CRON_OVERLAP" =>
          // Fires at 2000 while the earlier trigger at 1000 may still be running.
          fire(2000L)
          CdcJournalWindowSupport.emit("CRON_OVERLAP_ACK")
        case "CRON_DUPLICATE" =>
          // Repeats time 1000, then fires at 1500.
          fire(1000L)
          fire(1500L)
          CdcJournalWindowSupport.emit("CRON_DUPLICATE_ACK")
        case "COLD_QUERY" => coldQueries()
        case "MEMBERS" =>
          CdcJournalWindowSupport.emit(
            "MEMBERS",
            Seq("members" -> JsArray(cluster.state.members.toVector.map(m => JsString(m.uniqueAddress.toString))))*
          )
        // `trySuccess` makes repeated RELEASE lines harmless.
        case "RELEASE" => release.trySuccess(Done)
        case line if line.startsWith("STALE ") =>
          // Decodes a grant with the test wire format and activates table-00 with it, then reports
          // the status that results.
          val old = line.stripPrefix("STALE ").parseJson.convertTo[TableGrant](using TakeoverTestWire.grantFormat)
          region ! ShardingEnvelope("table-00", EventSourcedWorkflowActor.ActivateSnapshot(old))
          val probe = kit.createTestProbe[EventSourcedWorkflowActor.StatusResponse]()
          region ! ShardingEnvelope("table-00", EventSourcedWorkflowActor.GetStatus(probe.ref))
          val status = probe.receiveMessage(10.seconds)
          CdcJournalWindowSupport.emit(
            "STALE_PROCESSED_STATUS",
            Seq("oldGrant" -> JsString(old.id), "status" -> JsString(status.state))*
          )
        case _ =>
      }
    finally
      // Completing `release` first lets any paused future finish before the kit shuts down.
      release.trySuccess(Done)
      kit.shutdownTestKit()
