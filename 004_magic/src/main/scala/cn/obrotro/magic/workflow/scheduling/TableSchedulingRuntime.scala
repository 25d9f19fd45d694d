/*
 * Wraps a JDBC-backed TableSchedulingStore so that scheduling of managed MySQL snapshot workflows
 * runs off actor threads, with a cap on how many store calls may be queued or running at once. The
 * same code builds that runtime from configuration as an actor-system extension. Workflows are
 * validated and turned into a canonical definition plus a resource demand, then submitted,
 * registered or enqueued. dispatchBatch hands out grants, which callers bind, defer, reject,
 * quarantine or release. A local map keyed by execution id records which grant this node holds,
 * and after a failed write the store row is read again to decide whether to keep or drop that
 * entry.
 */
package cn.obrotro.magic.workflow.scheduling

import cn.obrotro.magic.workflow.checkpoint.BatchId
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}
import cn.obrotro.magic.workflow.execution.WorkflowValidator
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Node, Workflow, workflowFormat}
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.apache.pekko.Done
import org.apache.pekko.actor.CoordinatedShutdown
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed._
import spray.json._

import java.util.Locale
import java.util.UUID
import java.util.concurrent._
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/** JDBC 调用的边界；业务层不在 actor 线程执行阻塞调用 */
final class TableSchedulingRuntime(
  val store: TableSchedulingStore,
  val nodeId: String,
  aliases: Map[String, String] = Map.empty,
  maxPendingOperations: Int = 64
)(implicit ec: ExecutionContext) {
  private val scheduledTriggers = new ConcurrentHashMap[String, SnapshotScheduledTrigger]()
  def scheduledTrigger(execution: String): Option[SnapshotScheduledTrigger] =
    Option(scheduledTriggers.get(execution))
  // Zero or a negative limit fails construction, since io would otherwise reject every call.
  require(maxPendingOperations > 0)
  /**
   * Counts io calls that were accepted and have not yet completed, whether still queued on the
   * executor or running.
   */
  private val pending = new AtomicInteger()
  /**
   * Execution id to the one grant this node holds for it; remember keeps a second grant id out.
   */
  private val owned = new ConcurrentHashMap[String, TableGrant]()
  /**
   * Synchronized so the check and the put are atomic with forget. Remembering the same grant id
   * again just overwrites it, while a different id for the same execution fails the require.
   * executionId.get throws when the task has no execution id.
   */
  private def remember(grant: TableGrant, trigger: Option[SnapshotScheduledTrigger] = None): Unit = synchronized {
    val execution = grant.task.executionId.get
    require(!Option(owned.get(execution)).exists(_.id != grant.id), "another local grant still owns the execution")
    owned.put(execution, grant)
    trigger.foreach(t => scheduledTriggers.put(execution, t))
  }
  /**
   * Removes the entry only when it still holds this grant id, so an older grant cannot evict a
   * newer one; the scheduled trigger is dropped with it.
   */
  private def forget(grant: TableGrant): Unit = synchronized {
    val execution = grant.task.executionId.get
    if (Option(owned.get(execution)).exists(_.id == grant.id)) {
      owned.remove(execution)
      scheduledTriggers.remove(execution)
    }
  }
  def owns(grant: TableGrant): Boolean = Option(owned.get(grant.task.executionId.get)).exists(_.id == grant.id)
  private val attached = scala.collection.mutable.Map.empty[String, ActorRef[_]]
  private var watcher: Option[ActorRef[TableSchedulingRuntime.WatchCommand]] = None
  /**
   * High-water mark of attached.size; detaching never lowers it.
   */
  private val peakAttached = new AtomicInteger()
  def attachedCount: Int = synchronized(attached.size)
  def maxAttachedCount: Int = peakAttached.get
  /**
   * Re-attaching an id with the same ref returns true and changes nothing, and a different ref for
   * a taken id returns false. A new id is refused once maxTablesPerNode are attached: with a limit
   * of 2 and two attached, a third id gets false. The watcher actor is started on the first
   * accepted attach.
   */
  def attach(id: String, ref: ActorRef[_])(implicit system: ActorSystem[_]): Boolean = synchronized {
    attached.get(id) match {
      case Some(existing) => existing == ref
      case None if attached.size >= store.limits.maxTablesPerNode => false
      case None =>
        attached.update(id, ref)
        peakAttached.accumulateAndGet(attached.size, (x, y) => math.max(x, y))
        if (watcher.isEmpty)
          watcher = Some(system.systemActorOf(
            TableSchedulingRuntime.watch(this),
            s"table-admission-watch-${UUID.randomUUID()}"
          ))
        watcher.get ! TableSchedulingRuntime.Watch(id, ref)
        true
    }
  }
  /**
   * Removes the entry only if it still points at the stopped ref, so a replacement attached under
   * the same id survives the old actor's termination.
   */
  private[scheduling] def detached(id: String, ref: ActorRef[_]): Unit = synchronized {
    if (attached.get(id).contains(ref)) attached.remove(id)
  }

  /**
   * Sorts object keys at every level and keeps array order, so equal JSON gives equal text:
   * {"b":1,"a":[2]} becomes {"a":[2],"b":1}. bind compares this text with grant.task.definition.
   */
  private def canonical(value: JsValue): String = value match {
    case JsObject(fields) => fields.toVector.sortBy(_._1).map {
      case (k, v) => s"${JsString(k).compactPrint}:${canonical(v)}"
    }.mkString("{", ",", "}")
    case JsArray(values) => values.map(canonical).mkString("[", ",", "]")
    case other => other.compactPrint
  }
  /**
   * The counter is raised before the check, and the call is undone on rejection. With a limit of
   * 64, the 65th concurrent call sees 65 and fails with RejectedExecutionException without running
   * work. The try covers Future.apply itself throwing, so the decrement in transform still runs on
   * every outcome.
   */
  def io[A](work: => A): Future[A] = {
    if (pending.incrementAndGet() > maxPendingOperations) {
      pending.decrementAndGet()
      Future.failed(new RejectedExecutionException("table scheduling capacity exhausted"))
    } else {
      val future = try Future(work)(ec) catch { case NonFatal(e) => Future.failed(e) }
      future.transform { result => pending.decrementAndGet(); result }(ExecutionContext.parasitic)
    }
  }
  /**
   * An absent key gives the default. A present key must be a JSON number that fits an Int and is
   * above zero, so 0, 2.5 or "4" throw.
   */
  private def positive(node: Node, key: String, default: Int): Int = node.config.fields.get(key) match {
    case None => default
    case Some(JsNumber(value)) if value.isValidInt && value.toInt > 0 => value.toInt
    case _ => throw new IllegalArgumentException(s"invalid scheduling resource parameter: $key")
  }
  /**
   * "DB1" with no port gives "db1:3306", and that whole host:port string is then looked up in
   * aliases.
   */
  private def instance(node: Node): String = {
    val host = node.config.fields.get("host") match {
      case Some(JsString(value)) if value.nonEmpty => value.toLowerCase(Locale.ROOT)
      case _ => throw new IllegalArgumentException("managed snapshot host is required")
    }
    val endpoint = s"$host:${positive(node, "port", 3306)}"
    aliases.getOrElse(endpoint, endpoint)
  }

  /**
   * Validation error codes are joined with commas into the exception message. The require accepts
   * only a mysql.snapshot source that sets splitRows, feeding a mysql.write sink. The demand
   * defaults to splitParallelism 2 and maxPageBytes 1048576.
   */
  def definition(workflow: Workflow, revision: Long): ScheduledTableDefinition = {
    val pipeline = WorkflowValidator.validate(workflow).fold(
      errors => throw new IllegalArgumentException(errors.map(_.code).mkString(",")),
      identity
    )
    require(pipeline.source.nodeType == "mysql.snapshot" &&
      pipeline.source.config.fields.contains("splitRows") && pipeline.sink.nodeType == "mysql.write")
    ScheduledTableDefinition(workflow.id, revision, canonical(workflow.toJson),
      TableResourceDemand(instance(pipeline.source), instance(pipeline.sink),
        positive(pipeline.source, "splitParallelism", 2),
        positive(pipeline.source, "maxPageBytes", 1048576)))
  }
  /**
   * Deterministic in workflow id and request, so submitting the same request twice yields the same
   * execution id.
   */
  def executionId(workflowId: String, request: String): String =
    BatchId.sha256("scheduled-snapshot", workflowId, request, 0L)
  /**
   * Definition errors are thrown directly by submit rather than failing the returned future; only
   * the store call goes through io.
   */
  def submit(workflow: Workflow, request: String, revision: Long = 1L, notBefore: Long = 0L): Future[ScheduledTable] = {
    val d = definition(workflow, revision)
    io(store.enqueue(d, executionId(workflow.id, request), request, notBefore))
  }
  def register(workflow: Workflow, revision: Long): Future[ScheduledTable] = {
    val d = definition(workflow, revision); io(store.register(d))
  }
  /**
   * Unlike submit, the caller supplies the execution id.
   */
  def enqueue(workflow: Workflow, revision: Long, id: String, request: String): Future[ScheduledTable] = {
    val d = definition(workflow, revision); io(store.enqueue(d, id, request))
  }
  def find(workflowId: String): Future[Option[ScheduledTable]] = io(store.get(workflowId))
  def listAfter(after: Option[String], limit: Int): Future[Vector[ScheduledTableSummary]] =
    io(store.listAfter(after, limit))
  def summary(id: String): Future[Option[ScheduledTableSummary]] = io(store.findSummary(id))
  /**
   * Refuses when another local grant holds the execution. If store.bind throws, the row is read
   * again. A matching grant that is running and owned here counts as bound. One still held and
   * unowned is remembered before rethrowing, so defer or reject can find it later. Any other
   * state, or a failed reread, raises ReleaseUnknown with releaseConfirmed false.
   */
  def bind(grant: TableGrant): Future[Boolean] = io {
    if (Option(owned.get(grant.task.executionId.get)).exists(_.id != grant.id)) false
    else {
      val bound =
        try store.bind(grant, nodeId)
        catch {
          case NonFatal(error) =>
            val recorded =
              try store.get(grant.task.workflowId)
              catch { case NonFatal(_) => None }
            recorded.filter(t => t.grantId.contains(grant.id) &&
              t.executionId == grant.task.executionId && t.definition == grant.task.definition) match {
              case Some(t) if t.state == "running" && t.owner.contains(nodeId) => true
              case Some(t) if t.state == "held" && t.owner.isEmpty =>
                remember(grant); throw error
              case _ => throw new CdcExecutionException(ExecutionFailure(
                ExecutionFailure.ReleaseUnknown, "table-admission", releaseConfirmed = false), error)
            }
        }
      // A false bind whose row is still held, unowned and on this grant is remembered anyway, so
      // the caller can still defer or reject it; the result stays false.
      val unstarted = !bound && store.get(grant.task.workflowId).exists(t =>
        t.state == "held" && t.grantId.contains(grant.id) && t.owner.isEmpty)
      if (bound || unstarted) remember(grant)
      bound
    }
  }
  /**
   * If expectedGrantId differs from the local grant, nothing is written: the row is only read, and
   * the local grant is forgotten once the row no longer carries it. A missing row fails the
   * future. With no local grant the call succeeds at once.
   */
  def release(
    executionId: String,
    disposition: String,
    confirmed: Boolean,
    expectedGrantId: Option[String] = None
  ): Future[Done] = {
    val grant = Option(owned.get(executionId))
    if (grant.exists(g => expectedGrantId.exists(_ != g.id)))
      io {
        val g = grant.get
        val durable = store.get(g.task.workflowId)
          .getOrElse(throw new IllegalStateException("scheduling disposition is not confirmed"))
        if (!durable.grantId.contains(g.id)) forget(g)
        Done
      }
    else
      grant.fold[Future[Done]](Future.successful(Done)) { g =>
        // a confirmed release drops the grant; an unconfirmed one leaves it in state "unknown"
        def recorded: Boolean = store.get(g.task.workflowId).exists(t =>
          if (confirmed) !t.grantId.contains(g.id)
          else t.grantId.contains(g.id) && t.state == "unknown")
        io {
          // A thrown release is forgiven when the row already shows the requested outcome. Only a
          // confirmed release forgets the local grant; an unconfirmed one keeps it for a later
          // confirmed release.
          val changed =
            try store.release(g, disposition, confirmed, Some(nodeId))
            catch {
              case NonFatal(error) =>
                if (!recorded) throw error
                true
            }
          if (!changed && !recorded) throw new IllegalStateException("scheduling disposition is not confirmed")
          if (confirmed) forget(g)
          Done
        }
      }
  }
  def defer(grant: TableGrant): Future[Done] = io {
    // Released back to "ready" only while still held, unowned and on this grant; otherwise the row
    // is left as is. The local entry is dropped once the row no longer carries this grant.
    val released = store.get(grant.task.workflowId).exists(t => t.state == "held" && t.owner.isEmpty && t.grantId.contains(grant.id)) &&
      store.release(grant, "ready", releaseConfirmed = true, Some(nodeId))
    // The || skips the second read after a successful release. A missing row makes exists false,
    // so the local grant is kept.
    if (released || store.get(grant.task.workflowId).exists(_.grantId.contains(grant.id) == false)) forget(grant)
    Done
  }
  /**
   * Marks the row blocked as unconfirmed, ignores the result and keeps the local grant.
   */
  def quarantine(grant: TableGrant): Future[Done] = io {
    store.release(grant, "blocked", releaseConfirmed = false, Some(nodeId)); Done
  }
  /**
   * Blocks the row only while it carries this grant and is either held and unowned, or, when the
   * store has an ownership component, recovering or running and owned here. A failed release is
   * tolerated only if a reread shows another grant or none. In every branch the local grant is
   * dropped only once an existing row no longer carries it.
   */
  def reject(grant: TableGrant): Future[Done] = io {
    val current = store.get(grant.task.workflowId)
    if (current.exists(t => t.grantId.contains(grant.id) &&
        (t.state == "held" && t.owner.isEmpty ||
          store.ownership.nonEmpty && Set("recovering", "running").contains(t.state) && t.owner.contains(nodeId)))) {
      val changed =
        try store.release(grant, "blocked", releaseConfirmed = true, Some(nodeId))
        catch {
          case NonFatal(error) =>
            if (!store.get(grant.task.workflowId).exists(_.grantId.contains(grant.id) == false)) throw error
            true
        }
      if (changed || store.get(grant.task.workflowId).exists(_.grantId.contains(grant.id) == false)) forget(grant)
    } else if (store.get(grant.task.workflowId).exists(_.grantId.contains(grant.id) == false)) forget(grant)
    Done
  }
  /**
   * Gives None when the row is missing, carries another grant id, another local grant holds the
   * execution, the store has no ownership component, or acquire returns None. On success the row
   * is read again, and the grant is remembered with its scheduled trigger.
   */
  def acquireRecovery(workflowId: String, expectedGrantId: String): Future[Option[TableGrant]] = io {
    store.get(workflowId).flatMap { task =>
      task.grantId.filter(_ == expectedGrantId).flatMap { id =>
        val grant = TableGrant(task, id)
        if (Option(owned.get(task.executionId.get)).exists(_.id != id)) None
        else {
          store.ownership.flatMap(_.acquire(grant, nodeId).map { _ =>
            val updated = TableGrant(store.get(workflowId).get, id)
            remember(updated, store.ownership.get.scheduledTrigger(updated.task.executionId.get))
            updated
          })
        } }
    }
  }
  /**
   * Claims up to maxStarts new grants and adds up to maxTables held ones. Duplicates are merged by
   * grant id, keeping the held copy because it comes first in the list. groupBy leaves the result
   * order undefined.
   */
  def dispatchBatch(): Future[Vector[TableGrant]] = io {
    val fresh = store.claim(store.limits.maxStarts)
    (store.held(store.limits.maxTables) ++ fresh)
      .groupBy(_.id).valuesIterator.map(_.head).toVector
  }
  def inFlightOperations: Int = pending.get
}

private[scheduling] object TableSchedulingRuntime {
  sealed trait WatchCommand
  final case class Watch(id: String, ref: ActorRef[_]) extends WatchCommand
  private final case class Gone(id: String, ref: ActorRef[_]) extends WatchCommand
  /**
   * watchWith turns the ref's termination into Gone, and detached then drops the entry only if it
   * still maps to that ref.
   */
  def watch(runtime: TableSchedulingRuntime): Behavior[WatchCommand] =
    Behaviors.setup { context =>
      Behaviors.receiveMessage {
        case Watch(id, ref) =>
          context.watchWith(ref, Gone(id, ref)); Behaviors.same
        case Gone(id, ref) =>
          runtime.detached(id, ref); Behaviors.same
      }
    }
}

/**
 * Picks one of three modes. With owner bootstrap enabled, the store and node id come from an
 * existing SnapshotOwnerJdbc context. Otherwise, when table-scheduling.enabled is true, it builds
 * its own pool, store and random node id. In any other case there is no runtime. Each resource is
 * closed on the JDBC dispatcher just before the actor system terminates.
 */
final class TableSchedulingExtension(system: ActorSystem[_]) extends Extension {
  val runtime: Option[TableSchedulingRuntime] = {
    val root = system.settings.config
    if (SnapshotOwnerBootstrap.enabled(root)) {
      val managed = SnapshotOwnerJdbc.context.getOrElse(
        throw new IllegalStateException("managed owner bootstrap must precede ActorSystem"))
      CoordinatedShutdown(system).addTask(
        CoordinatedShutdown.PhaseBeforeActorSystemTerminate,
        "close-managed-snapshot-control"
      ) { () =>
        Future { managed.close(); Done }(system.dispatchers.lookup(
          DispatcherSelector.fromConfig("pekko.workflow.table-scheduling.jdbc-dispatcher")))
      }
      val c = root.getConfig("pekko.workflow.table-scheduling")
      // Alias keys are lowercased to match the lowercased host built in instance; targets are used
      // as written.
      val aliases = c.getConfigList("instance-aliases").asScala.map { a =>
        a.getString("from").toLowerCase(Locale.ROOT) -> a.getString("to")
      }.toMap
      val runtime = new TableSchedulingRuntime(
        managed.store,
        managed.identity.bootId,
        aliases,
        c.getInt("max-pending-operations")
      )(system.dispatchers.lookup(
        DispatcherSelector.fromConfig("pekko.workflow.table-scheduling.jdbc-dispatcher")))
      // Snapshot HA forbids automatic downing: each node downs the members of drained owners, and
      // records its own cluster address so the others down exactly this member.
      system.systemActorOf(SnapshotClusterRetirement(runtime), "snapshot-retirement")
      // The address is stored as address|longUid through io, so a missing ownership component or a
      // store error only fails that future, which is logged.
      org.apache.pekko.cluster.Cluster(system.classicSystem).registerOnMemberUp {
        val self = org.apache.pekko.cluster.typed.Cluster(system).selfMember
        val owner = managed.identity.bootId
        runtime.io(managed.store.ownership.get.setAddress(owner, s"${self.address}|${self.uniqueAddress.longUid}"))
          .failed.foreach(e => system.log.error(s"Snapshot owner $owner could not record its cluster address", e))(
            ExecutionContext.parasitic)
      }
      Some(runtime)
    } else if (
      root.hasPath("pekko.workflow.table-scheduling.enabled") &&
        root.getBoolean("pekko.workflow.table-scheduling.enabled")
    ) {
      val c = root.getConfig("pekko.workflow.table-scheduling")
      val db = c.getConfig("jdbc")
      val pool = new HikariConfig()
      pool.setJdbcUrl(db.getString("url"))
      pool.setUsername(db.getString("username"))
      pool.setPassword(db.getString("password"))
      // Hikari pool of at most two connections, none kept idle, waiting 10 seconds for a
      // connection. A negative initialization-fail timeout lets the pool start even when the
      // database is unreachable.
      pool.setMaximumPoolSize(2)
      pool.setMinimumIdle(0)
      pool.setConnectionTimeout(10000L)
      pool.setInitializationFailTimeout(-1L)
      val ds = new HikariDataSource(pool)
      CoordinatedShutdown(system).addTask(
        CoordinatedShutdown.PhaseBeforeActorSystemTerminate,
        "close-table-scheduling-pool"
      ) { () =>
        Future { ds.close(); Done }(system.dispatchers.lookup(
          DispatcherSelector.fromConfig("pekko.workflow.table-scheduling.jdbc-dispatcher")))
      }
      val limits = SchedulingLimits(
        maxTables = c.getInt("max-active-tables"),
        maxTablesPerNode = c.getInt("max-active-tables-per-node"),
        maxConnectionsPerInstance = c.getInt("max-connections-per-instance"),
        maxStarts = c.getInt("max-concurrent-starts"),
        maxPageReservation = c.getBytes("max-page-reservation"),
        candidatePage = c.getInt("candidate-page")
      )
      val aliases = c.getConfigList("instance-aliases").asScala.map { a =>
        a.getString("from").toLowerCase(Locale.ROOT) -> a.getString("to")
      }.toMap
      // A fresh random node id is drawn each time the extension is created.
      Some(new TableSchedulingRuntime(
        new TableSchedulingStore(ds, limits),
        UUID.randomUUID().toString,
        aliases,
        c.getInt("max-pending-operations")
      )(system.dispatchers.lookup(
        DispatcherSelector.fromConfig("pekko.workflow.table-scheduling.jdbc-dispatcher"))))
    } else None
  }
}

/**
 * Pekko creates one instance per ActorSystem, so the runtime and its pool are built once.
 */
object TableSchedulingExtension extends ExtensionId[TableSchedulingExtension] {
  override def createExtension(system: ActorSystem[_]): TableSchedulingExtension =
    new TableSchedulingExtension(system)
}
