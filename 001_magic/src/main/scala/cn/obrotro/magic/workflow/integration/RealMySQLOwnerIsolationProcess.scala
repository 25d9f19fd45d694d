/*
 * Runs one worker process of a MySQL owner-isolation probe: it joins a one-node Pekko cluster
 * under a random owner id, schedules a snapshot workflow through a table-backed scheduling runtime
 * and reports each milestone through emit. The source, sink and engine are subclassed so that, in
 * "fresh" mode, at most one chosen scenario stalls the pipeline at a cut point until the release
 * promise completes or a MySQL named lock is obtained. The cut points are after a page read,
 * before or after the target commit, and before or after the journal page. Stdin drives the rest,
 * and the finally block completes the release and closes the test kit and every pool.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.sink.MySQLSinkNode
import cn.obrotro.magic.connectors.mysql.source.MySQLSnapshotSourceNode
import cn.obrotro.magic.infrastructure.cluster.sharding.WorkflowSharding
import cn.obrotro.magic.workflow.checkpoint.*
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.execution.{ReliableRunContext, WorkflowExecutionEngine}
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.*
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Node, Workflow}
import cn.obrotro.magic.workflow.scheduling.*
import cn.obrotro.magic.workflow.snapshot.*
import cn.obrotro.magic.workflow.spi.BatchSourceSession
import com.typesafe.config.ConfigFactory
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.apache.pekko.Done
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.DispatcherSelector
import org.apache.pekko.cluster.MemberStatus
import org.apache.pekko.cluster.typed.{Cluster, Join}
import spray.json.*

import java.lang.reflect.{InvocationHandler, Proxy}
import java.sql.Connection
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters.*

object RealMySQLOwnerIsolationProcess {
  def main(args: Array[String]): Unit = {
    // The gate argument is the named-lock key used only by KILL_DB_TARGET_WAIT.
    require(args.length == 4, "schema, mode, scenario and gate are required")
    val schema = args(0)
    val mode = args(1)
    val scenario = args(2)
    val gate = args(3)
    // The process refuses to run unless RUN_MYSQL_OWNER_ISOLATION is exactly "1".
    require(sys.env.get("RUN_MYSQL_OWNER_ISOLATION").contains("1"))
    val s = CdcJournalWindowSupport.Settings.environment()
    CdcJournalWindowSupport.validateSchema(schema)
    val owner = UUID.randomUUID().toString
    // Each JDBC URL carries the owner id and a role as MySQL connection attributes, so server
    // sessions are tagged with this process and with the pool that opened them.
    def url(role:String)=s.url(schema)+s"&connectionAttributes=probe_owner:$owner,probe_role:$role"
    // The persistence journal uses the same schema under role "journal", and a one-hour rebalance
    // interval keeps shards from moving during a run.
    val config = ConfigFactory.parseMap(Map[String,AnyRef](
      "pekko-persistence-jdbc.shared-databases.slick.profile"->"slick.jdbc.MySQLProfile$",
      "pekko-persistence-jdbc.shared-databases.slick.db.driver"->"com.mysql.cj.jdbc.Driver",
      "pekko-persistence-jdbc.shared-databases.slick.db.url"->url("journal"),
      "pekko-persistence-jdbc.shared-databases.slick.db.user"->s.user,
      "pekko-persistence-jdbc.shared-databases.slick.db.password"->s.password,
      "pekko.cluster.sharding.rebalance-interval"->"1h",
      "pekko.workflow.event-sourcing.snapshot-every"->Integer.valueOf(1000)
    ).asJava).withFallback(ConfigFactory.load("application-multinode-test"))
    // The pid in the system name gives concurrent worker processes distinct names.
    val kit = ActorTestKit("owner-probe-" + ProcessHandle.current.pid, config)
    val system = kit.system; val ec = system.executionContext
    // Joining its own address forms a one-node cluster, and sharding needs this member to be Up
    // first.
    val cluster = Cluster(system); cluster.manager ! Join(cluster.selfMember.address)
    // armed starts true only in fresh mode, and each injection point claims it with compareAndSet.
    // At most one stall therefore happens per process, and a non-fresh process runs with none;
    // every stall waits on release.
    val release = Promise[Done](); val armed = AtomicBoolean(mode == "fresh")
    // Every pool made by pool() is recorded here so the finally block can close it, including
    // pools the nodes create lazily.
    val pools=ConcurrentLinkedQueue[HikariDataSource]()
    try {
    CdcJournalWindowSupport.awaitCondition("worker cluster up",30.seconds)(cluster.selfMember.status == MemberStatus.Up)
    def pool(role:String):HikariDataSource=
      // Control gets two connections and every other role gets one. Minimum idle 0 opens
      // connections only on demand, and the 120 s socket timeout outlasts the 90 s stalls.
      val c=HikariConfig(); c.setJdbcUrl(url(role)+"&socketTimeout=120000&connectTimeout=5000"); c.setUsername(s.user); c.setPassword(s.password); c.setMaximumPoolSize(if role == "control" then 2 else 1); c.setMinimumIdle(0); c.setConnectionTimeout(10000); val ds=HikariDataSource(c); pools.add(ds); ds
    val store=TableSchedulingStore(pool("control"),SchedulingLimits(2,1,4,1,24576L,16))
    val runtime=new TableSchedulingRuntime(store,owner)(using system.dispatchers.lookup(DispatcherSelector.fromConfig("pekko.workflow.jdbc-dispatcher")))
    // Serialises a batch for event payloads, parsing each row as JSON.
    def batchJson(b:SourceBatch)=JsObject("batchId"->JsString(b.batchId),"split"->JsString(b.partitionId),"sequence"->JsNumber(b.batchSequence),"rows"->JsArray(b.rows.map(_.parseJson)))
    def cut(kind:String,b:SourceBatch)=emit("CUTPOINT","window"->JsString(kind),"batch"->batchJson(b))
    val source=new MySQLSnapshotSourceNode:
      override protected def createSplitDataSource(h:String,p:Int,d:String,u:String,pw:String):HikariDataSource=pool("source")
      override def openSplit(n:Node,e:String,p:SnapshotSplitPlanState,split:SnapshotSplit,cp:Option[BatchCheckpoint],log:String=>Unit,closeEc:ExecutionContext)(using x:ExecutionContext):BatchSourceSession=
        emit("READER_OPEN","split"->JsString(split.id),"resume"->cp.map(v=>JsString(v.cursor.value)).getOrElse(JsNull))
        val session=super.openSplit(n,e,p,split,cp,log,closeEc)
        BatchSourceSession(session.source.mapAsync(1){b=>emit("PAGE_READ","batch"->batchJson(b))
          // For the read scenarios, the first page to win the flag is held: CUTPOINT is emitted
          // and the page goes downstream only after release. mapAsync(1) keeps later pages behind
          // it.
          if Set("SIGSTOP_READ","KILL_READ","OBSERVER_DENIED").contains(scenario) && armed.compareAndSet(true,false) then {cut("READ_BEFORE_T",b);release.future.map(_=>b)(using x)} else Future.successful(b)},
          () => session.close().map(v=>{emit("READER_CLOSED","split"->JsString(split.id)); v})(using x))
    val sink=new MySQLSinkNode:
      override protected def createSplitDataSource(h:String,p:Int,d:String,u:String,pw:String):HikariDataSource=pool("target")
      override def commitBatch(n:Node,w:String,e:String,b:SourceBatch,rows:Vector[String],log:String=>Unit)(using x:ExecutionContext):Future[BatchCommitResult]=
        val inject=Set("KILL_TARGET_TX","KILL_DB_TARGET_WAIT").contains(scenario)&&armed.compareAndSet(true,false)
        // When injecting, the commit goes through a second sink whose data source hands out
        // proxied connections; otherwise super.commitBatch runs unchanged.
        val delegate=if inject then new MySQLSinkNode:
          override protected def createSplitDataSource(h:String,p:Int,d:String,u:String,pw:String):HikariDataSource=
            val ds=pool("target")
            // This wrapper overrides only getConnection and close, delegating both to the real
            // "target" pool.
            new HikariDataSource:
              override def getConnection():Connection=
                val cn=ds.getConnection()
                // Holds the target transaction open right before commit until the gate lock or the release fires
                val handler:InvocationHandler=(_,method,a)=>
                  // Every method other than commit passes straight through. Commit first records
                  // the server CONNECTION_ID, then blocks, leaving the transaction open.
                  if method.getName=="commit" then
                    val id=query(cn,"SELECT CONNECTION_ID() AS id").elements.head.asJsObject.fields("id")
                    emit("TARGET_TRANSACTION_OPEN","connectionId"->id,"batch"->batchJson(b))
                    cut(scenario,b)
                    if scenario == "KILL_DB_TARGET_WAIT" then
                      val st=cn.prepareStatement("SELECT GET_LOCK(?,90)")
                      // GET_LOCK waits up to 90 s and returns 1 only when acquired, so a timeout
                      // fails the require and the commit. The lock is released at once, so this
                      // only tracks when its holder lets go.
                      st.setString(1,gate); try { val rs=st.executeQuery(); try require(rs.next() && rs.getInt(1)==1) finally rs.close() } finally st.close()
                      val unlock=cn.prepareStatement("DO RELEASE_LOCK(?)")
                      try { unlock.setString(1,gate); unlock.execute() } finally unlock.close()
                    else Await.result(release.future,90.seconds)
                  // Reflection passes null for no-arg methods like commit, so an empty array is
                  // substituted. The InvocationTargetException is unwrapped so callers see the
                  // underlying exception.
                  try method.invoke(cn,Option(a).getOrElse(Array.empty[AnyRef])*)
                  catch case e:java.lang.reflect.InvocationTargetException=>throw e.getCause
                Proxy.newProxyInstance(getClass.getClassLoader,Array(classOf[Connection]),handler).asInstanceOf[Connection]
              override def close():Unit=ds.close()
        else this
        (if inject then delegate.commitBatch(n,w,e,b,rows,log) else super.commitBatch(n,w,e,b,rows,log)).flatMap{r=>
          emit("T_CONFIRMED","batch"->batchJson(b),"replay"->JsBoolean(r.isInstanceOf[AlreadyCommitted]))
          // KILL_T_BEFORE_J stalls after the target commit succeeds but before its result moves
          // on.
          if scenario == "KILL_T_BEFORE_J" && armed.compareAndSet(true,false) then {cut(scenario,b);release.future.map(_=>r)(using x)} else Future.successful(r)}(using x)
    val engine=new WorkflowExecutionEngine(registry=NodeRegistry.builtins.withSource(source).withSink(sink))(using system,ec):
      override private[workflow] def tableScheduling=Some(runtime)
      override private[workflow] def execute(w:Workflow,c:ReliableRunContext,log:String=>Unit)=
        emit("ENGINE_STARTED","executionId"->JsString(c.executionId),"grant"->c.schedulingGrant.map(g=>JsString(g.id)).getOrElse(JsNull))
        // Split-context updates are wrapped. KILL_DB_JOURNAL_WAIT holds the first
        // CommitSnapshotPage before it is applied, and KILL_J_AFTER_STORE holds it after it is
        // confirmed; every confirmed update emits J_CONFIRMED with the committed row count.
        val wrapped=c.splitContext.map(original=>original.copy(update=u=>{
          val waitBefore=scenario == "KILL_DB_JOURNAL_WAIT" && u.isInstanceOf[CommitSnapshotPage] && armed.compareAndSet(true,false)
          (if waitBefore then {emit("BEFORE_JOURNAL_PAGE");release.future} else Future.successful(Done)).flatMap(_=>original.update(u))(using ec).flatMap{state=>
            emit("J_CONFIRMED","update"->JsString(u.getClass.getSimpleName),"rows"->JsNumber(state.rowsCommitted))
            if scenario == "KILL_J_AFTER_STORE" && u.isInstanceOf[CommitSnapshotPage] && armed.compareAndSet(true,false) then
              { emit("CUTPOINT","window"->JsString(scenario)); release.future.map(_=>state)(using ec) } else Future.successful(state)}(using ec)}))
        // Engine log lines are redirected into ENGINE_LOG events.
        super.execute(w, c.copy(splitContext=wrapped), m=>emit("ENGINE_LOG","message"->JsString(m)))
    // A second call fails the require. The call starts the sharding region for the engine and
    // spawns the dispatcher with a 100 ms interval.
    var started=false; def startWork():Unit={require(!started);started=true; val region=WorkflowSharding.init(system,engine,10)(using ec); kit.spawn(BoundedTableDispatcher(runtime,region,100.millis))
      emit("WORKFLOW_DISPATCH_ENABLED","testOperatorCommand"->JsBoolean(mode != "fresh"))}
    // Fresh mode submits "isolation-one" and enables dispatch at once; other modes wait for START.
    if mode == "fresh" then {Await.result(runtime.submit(OwnerIsolationProbeSupport.workflow(s,schema),"isolation-one"),20.seconds); startWork()}
    // Pid and start instant identify this exact process instance.
    emit("WORKER_READY","owner"->JsString(owner),"pid"->JsNumber(ProcessHandle.current.pid),"startInstant"->JsString(ProcessHandle.current.info.startInstant.get.toString),"mode"->JsString(mode))
    // Commands are read until stdin closes, and unknown lines are ignored. End of input falls
    // through to the finally block.
    scala.io.Source.stdin.getLines().foreach {
      case "START" => startWork()
      case "STATE" => emit("STATE","owner"->JsString(owner),"tasks"->CdcJournalWindowSupport.withConnection(s,schema)(c=>query(c,"SELECT workflow_id,phase,execution_id,grant_id,owner_id FROM pekko_table_tasks")))
      // Retries a bind with the grant currently stored for "table-00" under this process's owner
      // and reports whether it was allowed. The .get calls throw if the task or its grant is
      // absent.
      case "TRY_OLD_BIND" => val t=store.get("table-00").get; emit("OLD_BIND_RESULT","allowed"->JsBoolean(Await.result(runtime.bind(TableGrant(t, t.grantId.get)),10.seconds)))
      // trySuccess makes a repeated RELEASE, and the one in finally, harmless.
      case "RELEASE" => release.trySuccess(Done)
      case _ =>
    }
    } finally { release.trySuccess(Done); kit.shutdownTestKit(); pools.iterator.asScala.foreach(_.close()) }
  }
}
