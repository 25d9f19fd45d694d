/*
 * Runs the CDC platform kernel. start opens one shared MySQL capture per configured capture after
 * checking the control-state server UUID, then a daemon thread polls each capture's startup
 * evidence into the published capture views. run advances one bootstrap task by one step: it
 * builds a session (journal actor, spool, target, snapshot source, runner) on first use and keeps
 * it across calls until the step validates, pauses, ends or fails with confirmed release. Slots
 * per work pool are counted over live sessions plus reservations under the instance lock, while
 * session creation runs outside it. closeAndVerify stops sessions, asks every capture to close and
 * reports whether release is proven.
 */
package cn.obrotro.magic.workflow.cdc

import cn.obrotro.magic.connectors.mysql.sink.MySQLCdcApplyConfig
import cn.obrotro.magic.connectors.mysql.source.DebeziumEngineFactory
import cn.obrotro.magic.connectors.mysql.source.capture.{
  CaptureReleaseEvidence,
  CaptureResourceObserver,
  MySQLCaptureStore,
  SharedMySQLCapture
}
import cn.obrotro.magic.workflow.bootstrap._
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}
import cn.obrotro.magic.workflow.model.WorkflowDSL
import org.apache.pekko.Done
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Scheduler}
import spray.json._

import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{Executors, ScheduledExecutorService, ThreadFactory, TimeUnit}
import scala.collection.mutable
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.util.control.NonFatal

/**
 * observe receives each event kind with its JSON data; capture events gain a captureId field and
 * task events a taskId field before it is called.
 */
final class CdcBootstrapKernel(
  settings: CdcPlatformSettings,
  system: ActorSystem[?],
  observe: (String, JsObject) => Unit = (_, _) => (),
  engineFactory: DebeziumEngineFactory = DebeziumEngineFactory.real
) extends CdcPlatformKernel {
  /**
   * Registered under its capture id by start and looked up by create, refreshCaptures and
   * closeAndVerify.
   */
  private case class Capture(
    settings: CdcCaptureSettings,
    store: MySQLCaptureStore,
    reader: SharedMySQLCapture
  )
  /**
   * pool names the work pool whose slot this session holds until it is removed from sessions.
   */
  private case class Session(
    runner: BootstrapRunner,
    journal: ActorRef[BootstrapJournal.Command],
    target: BootstrapTarget,
    pool: String
  )
  private implicit val actorEc: ExecutionContext = system.executionContext
  private implicit val scheduler: Scheduler      = system.scheduler
  /**
   * Set once by closeAndVerify; start then refuses, run defers every call and refreshCaptures does
   * nothing.
   */
  private val stopping                           = new AtomicBoolean
  /**
   * Sticky: once a journal stop fails during close, closeAndVerify returns false on every later
   * call.
   */
  private val localReleaseUnknown                = new AtomicBoolean
  /**
   * One daemon thread, so refreshCaptures runs never overlap and this thread does not keep the JVM
   * alive.
   */
  private val refresh: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory {
    override def newThread(r: Runnable): Thread = {
      val t = new Thread(r, "cdc-capture-evidence")
      t.setDaemon(true)
      t
    }
  })
  /**
   * capturesById, sessions, reservations and closing are read and written only under this
   * instance's lock.
   */
  private val capturesById = mutable.Map.empty[String, Capture]
  private val sessions    = mutable.Map.empty[String, Session]
  private val reservations = mutable.Map.empty[String, String] // task id -> reserved work pool
  /**
   * Filled by closeAndVerify with each capture's pending close request.
   */
  private val closing      = mutable.Map.empty[String, Future[CaptureReleaseEvidence]]
  /**
   * Receives the snapshot limit, the tail limit and their sum.
   */
  private val admission =
    new BootstrapAdmission(
      settings.limits.snapshotSteps,
      settings.limits.tailSteps,
      settings.limits.snapshotSteps + settings.limits.tailSteps
    )
  /**
   * Starts as one NEW/WAITING view per configured capture; refreshCaptures replaces the whole
   * vector, and volatile lets captures read the latest one without the lock.
   */
  @volatile private var captureViews =
    settings.captures
      .map(c => CdcCaptureView(c.id, c.source.databaseName, "NEW", "WAITING", None))
  override def captures: Vector[CdcCaptureView] = captureViews
  /** The current release evidence of every capture whose close was requested. */
  def captureReleaseEvidence: Vector[(String, CaptureReleaseEvidence)] =
    // Keys of closing always come from capturesById, so this lookup finds its capture.
    synchronized(closing.keys.toVector.map(id => id -> capturesById(id).reader.releaseEvidence))

  private def stateOpen(c: CdcCaptureSettings) =
    DriverManager.getConnection(c.controlState.jdbcUrl, c.controlState.username, c.controlState.password)
  /**
   * With observer = true the observer credentials are used, each falling back to the source
   * credential when unset.
   */
  private def sourceOpen(c: CdcCaptureSettings, observer: Boolean = false) = {
    val (username, password) =
      if (observer) c.sourceObserverUsername.getOrElse(c.source.username) -> c.sourceObserverPassword.getOrElse(
        c.source.password
      )
      else c.source.username                         -> c.source.password
    // Connect and socket timeouts are 5000 ms, and the session time zone is UTC.
    DriverManager.getConnection(
      s"jdbc:mysql://${c.source.hostname}:${c.source.port}/${c.source.databaseName}" +
        "?useSSL=false&allowPublicKeyRetrieval=true&connectionTimeZone=UTC" +
        "&connectTimeout=5000&socketTimeout=5000",
      username,
      password
    )
  }
  private def stateIdentity(c: CdcCaptureSettings): Unit = {
    val jdbc = new BootstrapJdbc(() => stateOpen(c), 1)
    jdbc.connection { connection =>
      require(
        jdbc.query(connection, "SELECT @@server_uuid AS uuid").head("uuid") == c.stateLineage,
        "CDC platform state lineage changed"
      )
    }
  }

  override def start(): Unit = {
    require(!stopping.get, "CDC kernel stopping")
    // Captures start in order; if one fails, the loop stops, but those before it stay registered
    // and running.
    settings.captures.foreach { c =>
      stateIdentity(c)
      val store = new MySQLCaptureStore(() => stateOpen(c), c.id, c.sourceLineage, c.maxLogBytes)
      store.initialize()
      val observer = CaptureResourceObserver.exclusiveAccounts(
        () => sourceOpen(c, observer = true),
        () => stateOpen(c),
        c.source.username,
        c.sdkState.username,
        c.sourceLineage,
        c.stateLineage
      )
      val reader = new SharedMySQLCapture(
        c.source,
        c.sdkState,
        store,
        engineFactory,
        (kind, data) => observe(kind, JsObject(data.fields + ("captureId" -> JsString(c.id)))),
        resourceObserver = Some(observer)
      )
      // Registered before reader.start so refreshCaptures and closeAndVerify see the capture even
      // while it starts.
      synchronized(capturesById(c.id) = Capture(c, store, reader))
      reader.start()
    }
    // First run is immediate; each later run begins 250 ms after the previous one ends.
    refresh.scheduleWithFixedDelay(() => refreshCaptures(), 0, 250, TimeUnit.MILLISECONDS)
  }
  /**
   * Earliest time in ms to poll each capture again; only refreshCaptures touches it, on the single
   * refresh thread.
   */
  private val nextEvidence = mutable.Map.empty[String, Long]
  private def refreshCaptures(): Unit =
    if (!stopping.get) {
      val current = synchronized(capturesById.values.toVector)
      val now     = System.currentTimeMillis()
      current.foreach { c =>
        // Example: a capture found ADMISSION_READY at now = 10000 is next polled at 12000, any
        // other phase at 10250.
        if (nextEvidence.getOrElse(c.settings.id, 0L) <= now)
          try {
            val e = c.reader.startupEvidence
            nextEvidence(c.settings.id) = now + (if (e.phase == "ADMISSION_READY") 2000L else 250L)
            val state =
              if (e.phase == "ADMISSION_READY") "HEALTHY"
              else if (e.phase == "STARTING") "STARTING"
              else "UNKNOWN"
            val view =
              CdcCaptureView(c.settings.id, c.settings.source.databaseName, e.phase, state, e.reasonCode)
            captureViews = captureViews.map { old =>
              if (old.captureId == view.captureId) view else old
            }
          } catch {
            // The poll time is not advanced, so a failing capture is retried on the next tick and
            // shows CAPTURE_UNAVAILABLE meanwhile.
            case NonFatal(_) =>
              val view = CdcCaptureView(
                c.settings.id,
                c.settings.source.databaseName,
                "UNKNOWN",
                "UNKNOWN",
                Some("CAPTURE_UNAVAILABLE")
              )
              captureViews = captureViews.map { old =>
                if (old.captureId == view.captureId) view else old
              }
          }
      }
    }
  /**
   * Example: tailSteps = 2 with TAIL session a and TAIL reservation b gives Some(Set(a, b)); any
   * pool other than "TAIL" uses the snapshot limit.
   */
  override def admissibleTasks(pool: String): Option[Set[String]] = synchronized {
    val occupied = sessions.collect { case (id, s) if s.pool == pool => id }.toSet ++
      reservations.collect { case (id, p) if p == pool => id }
    val maximum  = if (pool == "TAIL") settings.limits.tailSteps else settings.limits.snapshotSteps
    if (occupied.sizeIs < maximum) None else Some(occupied)
  }
  private def create(task: CdcTaskRequest, id: String, pool: String): Session = {
    // Fails with CAPTURE_NOT_CONFIGURED for an unknown capture, or SCHEMA_NOT_READY before the
    // table schema is stored; neither case spawns a journal.
    val c = synchronized(
      capturesById.getOrElse(task.captureId, throw new CdcPlatformException("CAPTURE_NOT_CONFIGURED"))
    )
    val codec =
      new BootstrapRowCodec(
        c.store.schema(task.table).getOrElse(throw new CdcPlatformException("SCHEMA_NOT_READY")).definition
      )
    val journal =
      // A random suffix keeps actor names unique even when a session for the same task id is
      // rebuilt.
      system.systemActorOf(BootstrapJournal(s"${task.captureId}-$id"), "cdc-journal-" + UUID.randomUUID().toString)
    try {
      val access = new BootstrapJournalAccess(journal)
      val spool  = new BootstrapStore(() => stateOpen(c.settings), id, c.settings.maxSpoolBytes)
      val target = new BootstrapTarget(() => stateOpen(c.settings), task.targetTable, codec, id)
      val onEvent = (kind: String, data: JsObject) =>
        observe(kind, JsObject(data.fields + ("taskId" -> JsString(id))))
      val source =
        new BootstrapSnapshot(
          () => sourceOpen(c.settings),
          task.table,
          codec,
          c.settings.bootstrapLimits.windowRows,
          c.settings.bootstrapLimits.windowBytes,
          onEvent
        )
      // Describes the sink node as a mysql.cdc.apply target carrying the control-state
      // credentials.
      val node = WorkflowDSL.Node(
        "target",
        "sink",
        "mysql.cdc.apply",
        "CDC platform target",
        WorkflowDSL.Position(0, 0),
        JsObject(
          "host"     -> JsString(c.settings.targetHost),
          "port"     -> JsNumber(c.settings.targetPort),
          "database" -> JsString(c.settings.targetDatabase),
          "table"    -> JsString(task.targetTable),
          "username" -> JsString(c.settings.controlState.username),
          "password" -> JsString(c.settings.controlState.password)
        )
      )
      // The replay sink ignores its apply config and always opens a control-state connection.
      val sink = new BootstrapReplaySink((_: MySQLCdcApplyConfig) => stateOpen(c.settings))
      // parasitic runs the runner's callbacks on whichever thread completes the future.
      val direct: ExecutionContext = ExecutionContext.parasitic
      val runner = new BootstrapRunner(
        id,
        task.table,
        task.generation,
        task.canonical,
        c.reader,
        c.store,
        spool,
        target,
        access,
        source,
        sink,
        node,
        c.settings.source.databaseName,
        () => stateOpen(c.settings),
        admission,
        c.settings.bootstrapLimits,
        onEvent
      )(direct)
      Session(runner, journal, target, pool)
    } catch {
      // Any failure after the journal exists stops it before rethrowing, so no journal outlives a
      // session that never got registered.
      case error: Throwable =>
        stopJournal(journal)
        throw error
    }
  }
  private sealed trait Watch
  private case object Gone extends Watch
  private def stopJournal(ref: ActorRef[BootstrapJournal.Command]): Unit = {
    val done = Promise[Done]()
    // The watcher is spawned before the stop is sent so that termination completes the promise.
    system.systemActorOf(
      Behaviors.setup[Watch] { ctx =>
        ctx.watchWith(ref, Gone)
        Behaviors.receiveMessage { case Gone => done.trySuccess(Done); Behaviors.stopped }
      },
      "cdc-journal-stop-" + UUID.randomUUID().toString
    )
    system.classicSystem.stop(ref.toClassic)
    // If termination is not seen within 5 seconds, release is reported as unknown with
    // releaseConfirmed = false.
    try Await.result(done.future, 5.seconds)
    catch {
      case NonFatal(e) =>
        throw new CdcExecutionException(
          ExecutionFailure(ExecutionFailure.ReleaseUnknown, "cdc-journal-stop", releaseConfirmed = false),
          e
        )
    }
  }
  override def run(
    task: CdcTaskRequest,
    id: String,
    cancel: Boolean,
    continuation: Option[BootstrapProgress],
    stop: () => Boolean,
    workPool: String
  ): CdcKernelOutcome = {
    // Checking capacity and reserving happen under one lock, so two concurrent calls cannot both
    // take the last slot; a stopping kernel or a true stop() yields CdcKernelDeferred.
    val existing = synchronized {
      if (stopping.get || stop()) throw new CdcKernelDeferred()
      sessions.get(id) match {
        case some @ Some(_) => some
        case None =>
          // Same count as admissibleTasks: sessions plus reservations in this pool.
          val occupied = sessions.count(_._2.pool == workPool) + reservations.count(_._2 == workPool)
          val maximum = if (workPool == "TAIL") settings.limits.tailSteps else settings.limits.snapshotSteps
          if (occupied >= maximum) throw new CdcKernelDeferred()
          reservations.update(id, workPool)
          None
      }
    }
    val session =
      existing.getOrElse {
        // Built outside the lock; the reservation is swapped for the session atomically, or
        // dropped on failure to free the slot.
        try {
          val value = create(task, id, workPool)
          synchronized { reservations.remove(id); sessions.update(id, value) }
          value
        } catch {
          case error: Throwable => synchronized(reservations.remove(id)); throw error
        }
      }
    var released = true
    try {
      // Waits up to 10 seconds for the journal to accept the cancel; a timeout is handled by the
      // catch below.
      if (cancel) Await.result(new BootstrapJournalAccess(session.journal).cancel(), 10.seconds)
      val result = session.runner.step(stop, continuation)
      released = result.releaseConfirmed
      val proof =
        // An activation proof is offered only once the phase is STREAMING and validation is
        // complete.
        if (result.progress.phase == "STREAMING" && result.validationComplete)
          session.target.activation
        else None
      // In any other case the session stays registered and is reused by the next run with this id.
      if (result.validationComplete || result.terminal || result.paused) {
        stopJournal(session.journal)
        synchronized(sessions.remove(id))
      }
      CdcKernelOutcome(
        result.progress,
        released,
        result.didWork,
        result.validationComplete,
        result.nextDelayMillis,
        proof
      )
    } catch {
      case error: Throwable =>
        // The session is torn down only when the failure is classified as release-confirmed; if
        // teardown itself fails, its error is thrown with the original suppressed.
        if (ExecutionFailure.from(error, "cdc-kernel").releaseConfirmed)
          try {
            stopJournal(session.journal); synchronized(sessions.remove(id))
          } catch {
            case release: Throwable => release.addSuppressed(error); throw release
          }
        throw error
    }
  }
  override def closeAndVerify(): Boolean = {
    // Only the first call shuts things down; later calls just recheck release.
    if (stopping.compareAndSet(false, true)) {
      refresh.shutdown()
      synchronized(sessions.toVector).foreach { case (id, s) =>
        try {
          stopJournal(s.journal)
          synchronized(sessions.remove(id))
        } catch { case NonFatal(_) => localReleaseUnknown.set(true) }
      }
      synchronized(capturesById.foreach { case (id, c) => closing(id) = c.reader.requestClose() })
    }
    val all = synchronized(capturesById.values.toVector)
    // A capture counts only when its close request finished and its evidence is reusable;
    // otherwise refreshRelease is requested and it counts as false, because && binds tighter than
    // ||.
    val evidence = all.map { c =>
      synchronized(closing.get(c.settings.id)).exists(_.isCompleted) &&
      c.reader.releaseEvidence.reusable || {
        c.reader.refreshRelease()
        false
      }
    }
    // True only when every capture proves reusable release and no journal stop failed.
    !localReleaseUnknown.get() && evidence.forall(identity)
  }
}
