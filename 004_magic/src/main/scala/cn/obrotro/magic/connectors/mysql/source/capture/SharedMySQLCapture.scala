/*
 * Runs one Debezium MySQL engine per capture id that streams every table of the source database
 * into the capture store, while a named MySQL lock on a separate state server makes this reader
 * the single owner. start checks lineage, binlog settings, the capture log head and the recovery
 * facts before it configures the engine, whose batches all come back through accept. accept covers
 * each record as it is routed (schema change, transaction END, control insert, truncate or data
 * row) and acknowledges a callback's raw offset only after the store has covered it, in arrival
 * order. subscribe, unsubscribe and requestFence run under commandLock once admission is ready and
 * write control rows into the source, which return through the binlog as markers; requestClose and
 * close hand the release to CaptureReleaseGuard.
 */
package cn.obrotro.magic.connectors.mysql.source.capture

import cn.obrotro.magic.cdc.{MySQLCdcEnvelope, MySQLCdcGroup}
import cn.obrotro.magic.connectors.mysql.source.{CdcBatchCommitHandle, DebeziumBatchConsumer, DebeziumEngineAccess, DebeziumEngineFactory, MySQLCdcGroupAssembler, MySQLCdcSourceConfig, MySQLCdcSourceNode, MySQLCdcStateConfig}
import cn.obrotro.magic.workflow.bootstrap.BootstrapRowCodec
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}
import org.apache.kafka.connect.data.Struct
import org.apache.kafka.connect.source.SourceRecord
import org.apache.pekko.Done
import spray.json.{JsArray, JsBoolean, JsNull, JsNumber, JsObject, JsString, JsValue, enrichString}

import java.lang.management.ManagementFactory
import java.nio.charset.StandardCharsets
import java.sql.{Connection, DriverManager}
import java.util.{Base64, UUID}
import javax.management.ObjectName
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import scala.collection.mutable
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.jdk.CollectionConverters.*
import scala.util.{Failure, Try}

/**
 * Single-owner shared capture reader; a callback's raw offset is acknowledged only after all of its
 * records are covered. Commands are admitted once the startup evidence is ADMISSION_READY; close
 * is the bounded two-phase release of CaptureReleaseGuard, with server sessions proven by the
 * resource observer when one is given.
 */
class SharedMySQLCapture(source: MySQLCdcSourceConfig, state: MySQLCdcStateConfig,
                         val store: MySQLCaptureStore,
                         factory: DebeziumEngineFactory = DebeziumEngineFactory.real,
                         observe: (String, JsObject) => Unit = (_, _) => (),
                         resourceObserver: Option[CaptureResourceObserver] = None) extends AutoCloseable:
  // The connector id doubles as the capture namespace: it also names the owner lock, the JMX
  // metrics query and the only source partition accept allows.
  require(source.connectorId == store.captureId, "capture namespace mismatch")
  /**
   * Random per instance; startup state, release guard and resource observer all key on it, so each
   * restart is a distinct attempt.
   */
  private val attempt = UUID.randomUUID().toString
  private val startup = CaptureStartupState(attempt)
  /** Set once the observer is bound to this attempt; before that there is no server session to prove. */
  @volatile private var observing = false
  private val started = AtomicBoolean(false)
  private val closed = AtomicBoolean(false)
  /**
   * Sticky first failure: compareAndSet keeps the earliest error, and active() rethrows it on
   * every later command or callback.
   */
  private val error = AtomicReference[Throwable]()
  /**
   * Set for the length of one accept call, so an overlapping engine callback fails instead of
   * interleaving with pending and markers.
   */
  private val inside = AtomicBoolean(false)
  /**
   * Set by a failed callback; closeLocal then waits up to five seconds for the engine future
   * before closing the engine.
   */
  private val callbackFailed = AtomicBoolean(false)
  /**
   * Read by startupEvidence and the release guard without holding commandLock, hence volatile.
   */
  @volatile private var engine: DebeziumEngineAccess = null
  private var completion: Future[Done] = null
  /**
   * The state-server connection that holds the GET_LOCK; ownerId is its CONNECTION_ID, compared
   * with IS_USED_LOCK in assertOwner.
   */
  private var owner: Connection = null
  private var ownerId = 0L
  /**
   * Store sequence of the profile written at start; every callback references it when its offset
   * is covered.
   */
  private var profileSequence = 0L
  private var nextCallback = 0L
  /**
   * One engine callback awaiting its ACK: remaining counts records not yet covered, bytes is the
   * UTF-8 size of their values' text, and references collects the store sequences (profile,
   * schemas, barriers, groups) that cover ties to the offset.
   */
  private case class Pending(id: Long, offset: String, handle: CdcBatchCommitHandle,
                             var remaining: Int, bytes: Long,
                             references: mutable.Set[Long])
  /**
   * Callbacks in arrival order; only the head is ever acknowledged, so a finished later callback
   * waits behind an unfinished earlier one.
   */
  private val pending = mutable.Queue.empty[Pending]
  /**
   * One group assembler per table; a bound SUBSCRIBE or STOP marker closes and drops its table's
   * entry so later rows start a fresh one.
   */
  private val assemblers = mutable.Map.empty[String, MySQLCdcGroupAssembler]
  /**
   * An intent seen in a control insert and waiting for its transaction's END record; done receives
   * the bound barrier sequence, or 0 when none.
   */
  private case class Marker(id: String, table: String, generation: String,
                            action: String, point: CapturePoint,
                            done: Long => Unit)
  /**
   * Keyed by transaction id, so the END record of the same transaction finds its marker.
   */
  private val markers = mutable.Map.empty[String, Marker]
  private val commandLock = Object()
  private val fenceActions = Set("LOW", "HIGH", "F")
  /**
   * Transient link from group id to the sequence store.append returned, filled by the assembler's
   * sink and read by the commit handle.
   */
  private val groupCoverage = mutable.Map.empty[String, Long]

  def failure: Option[Throwable] = Option(error.get)
  /**
   * Refuses commands after requestClose and rethrows any sticky failure.
   */
  private def active(): Unit =
    require(!closed.get(), "shared capture closed")
    failure.foreach(throw _)
  /**
   * Overridable; connect and socket timeouts of five seconds bound every source call, and the
   * session time zone is UTC.
   */
  protected def sourceConnection(): Connection =
    DriverManager.getConnection(
      s"jdbc:mysql://${source.hostname}:${source.port}/${source.databaseName}?useSSL=false&allowPublicKeyRetrieval=true&connectionTimeZone=UTC&connectTimeout=5000&socketTimeout=5000",
      source.username, source.password)
  /**
   * A close failure is recorded as the capture error, unconfirmed release, with any primary failure
   * attached as suppressed.
   */
  private def withSourceConnection[A](f: Connection => A): A =
    val c = sourceConnection()
    var primary: Throwable = null
    try f(c)
    catch
      case error: Throwable =>
        primary = error
        throw error
    finally
      // When close fails, f's own failure is attached as suppressed and the release failure is
      // thrown instead; when close succeeds, f's failure propagates unchanged.
      try c.close()
      catch
        case release: Throwable =>
          val unknown = CdcExecutionException(ExecutionFailure(ExecutionFailure.ReleaseUnknown,
            "capture-source-close", releaseConfirmed = false), release)
          if primary != null then unknown.addSuppressed(primary)
          this.error.compareAndSet(null, unknown)
          throw unknown
  private def stateConnection(): Connection =
    DriverManager.getConnection(state.jdbcUrl, state.username, state.password)
  /**
   * First column of every row as text; an empty result gives an empty vector, so callers using
   * head fail with an exception.
   */
  private def query(c: Connection, sql: String): Vector[String] =
    val q = c.createStatement(); q.setQueryTimeout(5)
    try
      val r = q.executeQuery(sql)
      try
        val b = Vector.newBuilder[String]
        while r.next() do b += r.getString(1)
        b.result()
      finally r.close()
    finally q.close()
  private def update(c: Connection, sql: String): Unit =
    val q = c.createStatement(); q.setQueryTimeout(5)
    try q.executeUpdate(sql) finally q.close()
  /**
   * Binds args as strings to the placeholders in order and returns every column of every row as
   * text.
   */
  private def rows(c: Connection, sql: String, args: String*): Vector[Vector[String]] =
    val q = c.prepareStatement(sql); q.setQueryTimeout(5)
    try
      args.zipWithIndex.foreach((a, i) => q.setString(i + 1, a))
      val r = q.executeQuery()
      try
        val b = Vector.newBuilder[Vector[String]]
        while r.next() do b += (1 to r.getMetaData.getColumnCount).map(r.getString).toVector
        b.result()
      finally r.close()
    finally q.close()
  /**
   * Looks only in the connection's current database.
   */
  private def tableExists(c: Connection, table: String): Boolean =
    rows(c, "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=?",
      table).head.head != "0"
  /**
   * Offset and schema-history table names for this capture, derived from the state config and
   * capture id.
   */
  private val (offsetTable, historyTable) = MySQLCdcSourceNode.connectorStateTables(state, store.captureId)
  /** D as the offset table holds it; MISSING while the table does not exist. */
  private def checkpoint(c: Connection): CaptureCheckpoint =
    if !tableExists(c, offsetTable) then CaptureCheckpoint.missing
    else CaptureCheckpoint.decode(source.connectorId,
      rows(c, s"SELECT offset_key,offset_val FROM `$offsetTable`").map(r => r(0) -> r(1)))
  /**
   * What the guard decides on, read before any engine exists. The control table is shared by every
   * capture of the source database, so it counts only for a capture that has state: an ACK,
   * barrier or group in L, or a D. A B marker intent still unbound is proven only by a streaming
   * D, which the engine restarts before; the schema history stands for the legacy marker.
   */
  private def recoveryFacts(c: Connection, control: Boolean): CaptureRecoveryFacts =
    val d = checkpoint(c)
    // A capture has state when the store holds evidence or the offset table has a D in any status
    // other than MISSING.
    val anyState = store.hasEvidence || d.status != "MISSING"
    // Both counts below are read through the owner connection, so they come from the state
    // server's subscription and log tables.
    val pending = rows(c, "SELECT COUNT(*) FROM pekko_capture_subscriptions WHERE capture_id=? AND status='B_PENDING'",
      store.captureId).head.head != "0"
    // historyExists holds when D is COMPLETE or no subscription is B_PENDING;
    // checkpointCoveredByHistory holds when verifyOffset accepts D's offset without throwing.
    CaptureRecoveryFacts(
      controlTableExists = control && anyState,
      historyExists = d.status == "COMPLETE" || !pending,
      binlogLifecycleExists = rows(c,
        "SELECT COUNT(*) FROM pekko_capture_log WHERE capture_id=? AND kind='BARRIER'", store.captureId).head.head != "0",
      hasAnyState = anyState,
      stateComplete = control,
      legacyMarker = tableExists(c, historyTable) && rows(c, s"SELECT COUNT(*) FROM `$historyTable`").head.head != "0",
      checkpoint = d,
      checkpointCoveredByHistory = d.offset.exists(o => Try(store.verifyOffset(o)).isSuccess))
  /** The engine's snapshot lifecycle from its JMX metrics; UNKNOWN until they are registered. */
  private def lifecycle(): String =
    // Uses the first matching MBean; with none registered the result is UNKNOWN.
    val server = ManagementFactory.getPlatformMBeanServer
    server.queryNames(ObjectName(
      s"debezium.mysql:type=connector-metrics,context=snapshot,server=${source.connectorId},*"), null)
      .asScala.headOption.fold("UNKNOWN") { name =>
        def flag(attribute: String) = server.getAttribute(name, attribute) == java.lang.Boolean.TRUE
        // Flags are checked in priority order, so SnapshotCompleted and SnapshotRunning both true
        // reads as COMPLETED.
        if flag("SnapshotSkipped") then "SKIPPED" else if flag("SnapshotCompleted") then "COMPLETED"
        else if flag("SnapshotAborted") then "ABORTED" else if flag("SnapshotRunning") then "RUNNING"
        else "UNKNOWN"
      }

  /** Observes the starting engine (D, ACKs, lifecycle) while the attempt is STARTING, then reports. */
  def startupEvidence: CaptureStartupEvidence =
    // Polls only while an engine exists, the capture is open, no failure is recorded and the phase
    // is STARTING; otherwise the cached evidence is returned with no I/O.
    if engine != null && !closed.get() && failure.isEmpty && startup.evidence.phase == "STARTING" then
      // Taken under the object monitor, the same one assertOwner uses, so the owner connection is
      // never queried from two threads at once.
      val d = synchronized(checkpoint(owner))
      // The last argument is the ACK that covers D's own offset, or 0 when D has no offset yet.
      startup.observed(lifecycle(), d, store.lastAck(None), d.offset.fold(0L)(o => store.lastAck(Some(o))))
    startup.evidence
  /** The last startup evidence, without any I/O. */
  def cachedStartupEvidence(): CaptureStartupEvidence = startup.evidence
  /**
   * IS_USED_LOCK returns the connection id holding the lock; anything but ownerId, including NULL
   * or a closed owner, fails the caller.
   */
  private def assertOwner(): Unit = synchronized {
    require(owner != null &&
      query(owner, s"SELECT IS_USED_LOCK('pekko_capture_${store.captureId}')")
        .headOption.contains(ownerId.toString), "capture owner control lost")
  }
  def start(): Future[Done] =
    // A second start fails here before any I/O, even when the first one failed.
    require(started.compareAndSet(false, true), "capture already started")
    try
      // The source must be the recorded lineage and log ROW/FULL images; the pair returned also
      // says whether the control table already exists there.
      val (sourceUuid, control) = withSourceConnection { c =>
        val uuid = query(c, "SELECT @@server_uuid").head
        require(uuid == store.lineage, "source lineage changed")
        require(query(c, "SELECT @@binlog_format").head == "ROW" &&
          query(c, "SELECT @@binlog_row_image").head == "FULL", "ROW/FULL required")
        uuid -> tableExists(c, "pekko_capture_control")
      }
      owner = stateConnection()
      val stateUuid = query(owner, "SELECT @@server_uuid").head
      // Source and state must be different servers, so the capture's own state writes cannot
      // reappear as transaction metadata in the captured binlog.
      require(stateUuid != sourceUuid,
        "capture state must use a different MySQL instance: transaction metadata feedback")
      require(store.location == (stateUuid -> query(owner, "SELECT DATABASE()").head),
        "capture L must use the owner state server and database")
      // Timeout 0 makes GET_LOCK return 1 only when the lock is free right now; the lock lives as
      // long as the owner connection.
      require(query(owner, s"SELECT GET_LOCK('pekko_capture_${store.captureId}',0)").head == "1",
        "another shared Reader owns this capture")
      ownerId = query(owner, "SELECT CONNECTION_ID()").head.toLong
      // observing turns true only after beforeStart, so the release samples server sessions only
      // for an attempt the observer knows.
      resourceObserver.foreach { o => o.beforeStart(attempt, ownerId); observing = true }
      // A log whose head names more frames than it holds lost frames; no fact read from it holds.
      val head = rows(owner, "SELECT r.next_seq,(SELECT COALESCE(MAX(seq),0)+1 FROM pekko_capture_log l " +
        "WHERE l.capture_id=r.capture_id) FROM pekko_capture_readers r WHERE r.capture_id=?", store.captureId)
      // With next_seq 5 and a highest logged seq of 3, the second column is 4, so start is
      // refused; a missing readers row is refused the same way.
      if head.isEmpty || head.head(0) != head.head(1) then
        throw CaptureAdmissionException("CAPTURE_LOG_HEAD_INCONSISTENT")
      val facts = recoveryFacts(owner, control)
      // Any code returned by the guard refuses the start and, through the catch below, pauses the
      // attempt with that code.
      CaptureStartupGuard.classify(facts).foreach(code => throw CaptureAdmissionException(code))
      // Only a capture without state gets here without the table: an old one is never given a new one.
      if !control then withSourceConnection(update(_, "CREATE TABLE IF NOT EXISTS pekko_capture_control(" +
        "operation_id VARCHAR(128) PRIMARY KEY,action VARCHAR(32) NOT NULL," +
        "table_name VARCHAR(128) NOT NULL,generation VARCHAR(128) NOT NULL)"))
      // Enters STARTING with D's status and the last ACK as the baseline startupEvidence compares
      // against.
      startup.starting(facts.checkpoint.status, store.lastAck(None))
      profileSequence = store.rememberProfile(JsObject(
        "version" -> JsNumber(1), "database" -> JsString(source.databaseName),
        "sourceLineage" -> JsString(sourceUuid),
        "stateLineage" -> JsString(query(owner, "SELECT @@server_uuid").head),
        "offsetTable" -> JsString(state.offsetTable),
        "historyTable" -> JsString(state.schemaHistoryTable),
        "maxLogBytes" -> JsNumber(store.maxBytes),
        "decoder" -> JsString("debezium-3.6.1/capture-v1")).compactPrint)
      // The base connector properties are built for the control table without a group protocol;
      // the lines below widen and tune them.
      val props = MySQLCdcSourceNode.connectorProperties(
        source.copy(tableName = "pekko_capture_control", groupProtocol = None), state)
      // Snapshot only the schemas, no row data; rows arrive from the binlog.
      props.setProperty("snapshot.mode", "no_data")
      props.setProperty("table.include.list",
        java.util.regex.Pattern.quote(source.databaseName) + "\\..*")
      props.setProperty("include.schema.changes", "true")
      // Transaction metadata yields the END records whose event_count accept uses to bind control
      // markers.
      props.setProperty("provide.transaction.metadata", "true")
      // Nothing is skipped, so truncates reach accept and can pause a table with an active route.
      props.setProperty("skipped.operations", "none")
      props.setProperty("offset.flush.timeout.ms", "2000")
      // Heartbeats move D to a streaming position while the source is idle; admission waits for it.
      props.setProperty("heartbeat.interval.ms", "1000")
      // Matches the 16 MiB limit accept enforces on retained callback bytes.
      props.setProperty("max.queue.size.in.bytes", (16L * 1024L * 1024L).toString)
      props.setProperty("schema.history.internal.store.only.captured.databases.ddl", "true")
      engine = factory.create(props)
      val running = engine.start(new DebeziumBatchConsumer:
        def handleBatch(rs: Vector[SourceRecord], h: CdcBatchCommitHandle): Unit =
          SharedMySQLCapture.this.accept(rs, h))
      completion = running
      running.onComplete {
        // An engine that ends with a failure leaves it as the sticky error; parasitic runs this on
        // the completing thread.
        case Failure(e) => error.compareAndSet(null, e)
        case _ =>
      }(ExecutionContext.parasitic)
      running
    catch
      // The error is recorded so the capture stays unusable, and a refused start pauses the
      // attempt. Closing the owner releases the named lock.
      case e: Throwable =>
        e match
          case a: CaptureAdmissionException => startup.pause(a.code)
          case _ =>
        error.compareAndSet(null, e)
        // Closing the owner connection releases the named lock, so another reader can take the
        // capture.
        if owner != null then
          owner.close()
          owner = null
        throw e

  private[source] def accept(records: Vector[SourceRecord], handle: CdcBatchCommitHandle): Unit =
    // Engine callbacks must not overlap; a second concurrent call fails at once.
    require(inside.compareAndSet(false, true), "concurrent shared callbacks unsupported")
    try
      active(); assertOwner()
      // At most eight unacknowledged callbacks, counting this one, and empty batches are rejected.
      require(records.nonEmpty && pending.size < 8, "retained callback budget exceeded")
      val bytes = records.iterator
        .map(r => Option(r.value).fold(0L)(_.toString.getBytes(StandardCharsets.UTF_8).length.toLong))
        .sum
      // With 15 MiB already retained, a 2 MiB batch makes 17 MiB, above the 16 MiB limit, and the
      // callback fails.
      require(pending.map(_.bytes).sum + bytes <= 16L * 1024L * 1024L,
        "retained callback bytes exceeded")
      // The ACK offset is the last record's cursor, so acknowledging it covers the whole callback;
      // the profile sequence is always referenced.
      val p = Pending(nextCallback, MySQLCdcSourceNode.cursorValue(records.last),
        handle, records.size, bytes, mutable.Set(profileSequence))
      nextCallback += 1L; pending.enqueue(p)
      observe("RAW_CALLBACK", JsObject(
        "id" -> JsNumber(p.id), "records" -> JsNumber(records.size),
        "offset" -> p.offset.parseJson))
      // Counts one record of this callback as covered.
      def done(): Unit =
        // remaining going below zero means a record was counted twice, which fails the callback.
        p.remaining -= 1; require(p.remaining >= 0, "duplicate record coverage")
      records.foreach { r =>
        val map = r.sourcePartition.asScala.toMap
        require(map == Map("server" -> source.connectorId), "source partition changed")
        val v = r.value match
          case null => None
          case s: Struct => Some(s)
          case _ => throw IllegalArgumentException("unsupported source record")
        val name = Option(r.valueSchema).flatMap(s => Option(s.name)).getOrElse("")
        // Records without a value are covered at once.
        if v.isEmpty then done()
        else if name == "io.debezium.connector.mysql.SchemaChangeValue" then
          p.references ++= rememberSchemas(v.get); done()
        else if name == "io.debezium.connector.common.TransactionMetadataValue" then
          val m = v.get
          // Only END records bind markers; BEGIN records fall through and are covered at once.
          if m.getString("status") == "END" then
            markers.remove(m.getString("id")).foreach { x =>
              // The control insert must be the only event of its transaction.
              require(m.getInt64("event_count") == 1L, "control marker requires its own transaction")
              val barrier =
                // A fence does not change routes; its frame is covered like a barrier's.
                if fenceActions(x.action) then
                  Some(store.bindFence(x.id, x.point, MySQLCdcSourceNode.cursorValue(r)))
                else
                  val s = store.subscription(x.id)
                    .getOrElse(throw IllegalArgumentException("marker without intent"))
                  // The subscription must still name the table and generation the control row
                  // carried.
                  require(s.table == x.table && s.generation == x.generation, "marker intent conflict")
                  store.bind(x.id, x.point, MySQLCdcSourceNode.cursorValue(r), x.action == "STOP")
                  assemblers.remove(x.table).foreach(_.close())
                  store.barrierSequence(x.id, x.action == "STOP")
              barrier.foreach(p.references += _)
              // Adds any barrier sequence to the callback that held the control insert, which may
              // be an earlier pending callback, then counts that insert as covered.
              x.done(barrier.getOrElse(0L))
              observe(x.action match
                case "SUBSCRIBE" => "B_BOUND"
                case "STOP" => "K_BOUND"
                case fence => s"${fence}_BOUND",
                JsObject("requestId" -> JsString(x.id), "point" -> x.point.json.parseJson))
            }
          // The metadata record itself is covered whether or not it bound a marker.
          done()
        else if name == "io.debezium.connector.common.Heartbeat" then done()
        else
          val value = v.get
          val src = value.getStruct("source")
          // Records from any other database fail the callback.
          require(src.getString("db") == source.databaseName, "unexpected captured database")
          val table = src.getString("table")
          if table == "pekko_capture_control" then
            val e = MySQLCdcEnvelope.decode(r, source.connectorId)
              .fold(x => throw IllegalArgumentException(x.message), _.get)
            require(value.getString("op") == "c", "control markers are immutable inserts")
            val a = value.getStruct("after")
            val id = a.getString("operation_id")
            val action = a.getString("action")
            require(action == "STOP" || action == "SUBSCRIBE" || fenceActions(action), "unknown control action")
            // Fences are resolved through their subscription, which must name the same table;
            // other actions through markerIntent. A row with no intent in this store is covered
            // and ignored.
            val intent =
              if fenceActions(action) then store.fenceIntent(id).flatMap { f =>
                store.subscription(f.subscriptionId).filter(_.table == a.getString("table_name"))
                  .map(s => Marker(f.id, s.table, s.generation, action, CapturePoint.from(e), _ => ()))
              }
              else store.markerIntent(id, a.getString("table_name"), a.getString("generation"), action == "STOP")
                .map(s => Marker(s.requestId, s.table, s.generation, action, CapturePoint.from(e), _ => ()))
            intent match
              case None => done()
              case Some(intent) =>
                val transaction = value.getStruct("transaction").getString("id")
                require(!markers.contains(transaction), "multiple markers in one transaction")
                // The insert stays uncovered, holding its callback's ACK back, until its END
                // record binds the marker.
                markers(transaction) = intent.copy(done = n => {
                    if n > 0 then p.references += n
                    done()
                  })
          else if value.getString("op") == "t" then
            // A truncate on a table with an active route fails the callback; elsewhere it is just
            // covered.
            require(!store.hasActive(table), "TRUNCATE requires explicit reinitialization; capture paused")
            done()
          else
            val point = CapturePoint(src.getString("file"), src.getInt64("pos"), src.getInt32("row"))
            // Rows of tables with no route at this point are covered without being stored.
            if store.route(table, point).isEmpty then done()
            else
              // The per-table transaction order keys are removed from the offset before the
              // envelope and group id are derived from it.
              val normalized = r.sourceOffset.asScala
                .filterNot { case (k, _) => k.startsWith("transaction_data_collection_order_") }
                .toMap.asJava
              val copy = SourceRecord(r.sourcePartition, normalized, r.topic,
                r.kafkaPartition, r.keySchema, r.key, r.valueSchema, r.value, r.timestamp, r.headers)
              val e = MySQLCdcEnvelope.decode(copy, source.connectorId)
                .fold(x => throw IllegalArgumentException(x.message), _.get)
              val groupId = MySQLCdcGroup.id(store.protocol, e)
              // Emitted groups are appended to the store and their sequence kept per group id;
              // append returning None fails the callback.
              val a = assemblers.getOrElseUpdate(table,
                new MySQLCdcGroupAssembler(source.copy(tableName = table, groupProtocol = Some(store.protocol)),
                  (groups, cursor, commit) => groups.foreach { g =>
                    val group = MySQLCdcGroup.parse(g, store.protocol)
                    groupCoverage(group.groupId) =
                      store.append(group).getOrElse(throw IllegalArgumentException("group lost its durable route"))
                  }, _ => ()))
              // When the assembler finishes the group, its stored sequence joins the callback's
              // references and the row counts as covered.
              a.accept(Vector(copy), new CdcBatchCommitHandle:
                def markProcessedAndFinished(): Unit =
                  p.references += groupCoverage(groupId)
                  done())
              // The link is dropped once accept returns, so groupCoverage does not grow across
              // records.
              groupCoverage.remove(groupId)
      }
      // Callbacks 3 and 4 pending, with 3 waiting for a marker END that arrives in 4: after 4's
      // records both reach zero and are covered and acknowledged in that order.
      while pending.headOption.exists(_.remaining == 0) do
        val p = pending.head; assertOwner()
        // The store ties the offset to its references before the engine is told the callback is
        // processed.
        store.cover(p.offset, p.references.toVector)
        observe("RAW_ACK_BEGIN", JsObject("id" -> JsNumber(p.id), "offset" -> p.offset.parseJson))
        p.handle.markProcessedAndFinished(); pending.dequeue()
        observe("RAW_ACK_RETURNED", JsObject("id" -> JsNumber(p.id)))
    catch
      // Any failure marks the callback as failed, sets the sticky error and is rethrown to the
      // engine.
      case e: Throwable => callbackFailed.set(true); error.compareAndSet(null, e); throw e
    finally inside.set(false)

  private def rememberSchemas(v: Struct): Vector[Long] =
    // Schema changes of other databases add no references.
    if v.getString("databaseName") != source.databaseName then Vector.empty
    else
      val references = Vector.newBuilder[Long]
      v.getArray("tableChanges").asScala.foreach { change =>
        val st = change.asInstanceOf[Struct]
        val id = st.getString("id")
        // Only the table part of the id is kept, with quotes and backticks removed, so
        // `db`.`orders` becomes orders.
        val table = id.split("\\.").last.replace("\"", "").replace("`", "")
        if st.getString("type") != "DROP" then
          val schema = store.rememberSchema(table, schemaJson(st.getStruct("table")).compactPrint)
          references += store.schemaSequence(table, schema.id)
        else if Option(v.getStruct("source").get("snapshot")).forall(_.toString == "false") then
          references += store.dropSchema(table)
      }
      references.result()
  /**
   * Converts a Connect schema descriptor tree to JSON; numbers keep their decimal text, byte
   * arrays become Base64, and any other type fails.
   */
  private def schemaJson(value: Any): JsValue =
    value match
      case null => JsNull
      case s: Struct => JsObject(s.schema.fields.asScala
        .map(f => f.name -> schemaJson(s.get(f))).toMap)
      case s: String => JsString(s)
      case b: java.lang.Boolean => JsBoolean(b)
      case n: Number => JsNumber(BigDecimal(n.toString))
      case l: java.util.List[?] => JsArray(l.asScala.toVector.map(schemaJson))
      case m: java.util.Map[?, ?] =>
        JsObject(m.asScala.map((k, v) => k.toString -> schemaJson(v)).toMap)
      case b: Array[Byte] => JsString(Base64.getEncoder.nn.encodeToString(b))
      case _ => throw IllegalArgumentException("unsupported captured schema descriptor")

  def subscribe(id: String, table: String, generation: String): CaptureSubscription =
    // commandLock serializes commands with each other and with closeLocal, so close waits for a
    // command already admitted.
    commandLock.synchronized:
      active()
      // startupEvidence may poll the engine here; any phase but ADMISSION_READY refuses the
      // command.
      if startupEvidence.phase != "ADMISSION_READY" then throw CaptureAdmissionException("CAPTURE_STARTING")
      assertOwner()
      observe("SUBSCRIBE_ADMITTED", JsObject("requestId" -> JsString(id)))
      val schema = store.schema(table)
        .getOrElse(throw IllegalArgumentException("BLOCKED_SCHEMA: Reader schema not ready"))
      val expected = schema.definition.parseJson.asJsObject.fields
      withSourceConnection { c =>
        // The table argument is a JDBC name pattern, so rows are filtered to the exact table and
        // catalog below.
        val cols = c.getMetaData.getColumns(source.databaseName, null, table, null)
        val actual = Vector.newBuilder[(String, Int)]
        try while cols.next() do
          if cols.getString("TABLE_NAME") == table &&
            cols.getString("TABLE_CAT") == source.databaseName then
            actual += cols.getString("COLUMN_NAME") -> cols.getInt("DATA_TYPE")
        finally cols.close()
        val wanted = expected("columns").asInstanceOf[JsArray].elements.map { c =>
          val f = c.asJsObject.fields
          f("name").asInstanceOf[JsString].value ->
            f("jdbcType").asInstanceOf[JsNumber].value.toInt
        }
        // Column order and JDBC type codes must match the stored schema (TEXT under either code).
        require(BootstrapRowCodec.sameColumns(actual.result(), wanted), "BLOCKED_SCHEMA: JDBC and Reader schema differ")
        // Exactly one primary key column is accepted.
        require(expected("primaryKeyColumnNames").asInstanceOf[JsArray].elements.size == 1,
          "one primary key required")
        val keys = c.getMetaData.getPrimaryKeys(source.databaseName, null, table)
        val actualKeys = Vector.newBuilder[(Int, String)]
        try while keys.next() do
          if keys.getString("TABLE_NAME") == table then
            actualKeys += keys.getInt("KEY_SEQ") -> keys.getString("COLUMN_NAME")
        finally keys.close()
        // Ordered by KEY_SEQ before comparing with the stored key order.
        val sortedKeys = actualKeys.result().sortBy(_._1)
          .map((_, name) => JsString(name))
        require(sortedKeys == expected("primaryKeyColumnNames").asInstanceOf[JsArray].elements,
          "BLOCKED_SCHEMA: Reader and JDBC primary keys differ")
      }
      val s = store.register(id, table, generation, schema.id)
      // A marker is written only when registration leaves the subscription B_PENDING; any other
      // status writes nothing.
      if s.status == "B_PENDING" then writeMarker(store.markerId(s.requestId, false), "SUBSCRIBE", s)
      s

  def unsubscribe(id: String): Unit =
    commandLock.synchronized:
      active(); assertOwner()
      // An unknown id fails here with NoSuchElementException.
      val s = store.subscription(id).get
      require(s.status == "CAPTURE_READY" || s.status == "CAPTURE_STOPPED", "subscription not ready to stop")
      // An already stopped subscription writes no STOP marker.
      if s.status == "CAPTURE_READY" then writeMarker(store.markerId(s.requestId, true), "STOP", s)

  /**
   * Registers fence name (LOW, HIGH or F) of a capture-ready subscription and writes its marker;
   * the fence is bound where the marker is captured and covered with that callback's ACK.
   */
  def requestFence(name: String, subscriptionId: String, action: String, context: String): Unit =
    commandLock.synchronized:
      active(); assertOwner()
      val s = store.subscription(subscriptionId).getOrElse(throw IllegalArgumentException("unknown subscription"))
      require(s.status == "CAPTURE_READY", "subscription not capture-ready")
      store.registerFence(name, subscriptionId, action, context)
      // The marker is written only while the fence has no sequence, so re-requesting a bound fence
      // writes nothing.
      if store.fence(name).exists(_.sequence.isEmpty) then writeMarker(store.fenceMarkerId(name), action, s)

  /**
   * A marker whose COMMIT reply is lost may or may not be in the binlog: the attempt pauses
   * unproven and the failure is sticky.
   */
  private def writeMarker(operationId: String, action: String, s: CaptureSubscription): Unit =
    withSourceConnection { c =>
      // The insert runs in an explicit transaction so the commit outcome can be told apart from
      // the insert's.
      c.setAutoCommit(false)
      val q = c.prepareStatement("INSERT INTO pekko_capture_control VALUES(?,?,?,?) " +
        "ON DUPLICATE KEY UPDATE operation_id=operation_id")
      q.setQueryTimeout(5)
      try
        q.setString(1, operationId)
        q.setString(2, action)
        q.setString(3, s.table); q.setString(4, s.generation)
        q.executeUpdate()
      finally q.close()
      // Failures before commit propagate without pausing the attempt; only an unknown commit
      // outcome pauses it.
      try c.commit()
      catch
        case e: Throwable =>
          startup.pause("MARKER_COMMIT_UNKNOWN")
          val unknown = CdcExecutionException(ExecutionFailure(ExecutionFailure.ReleaseUnknown,
            "source-marker:MARKER_COMMIT_UNKNOWN", releaseConfirmed = false), e)
          error.compareAndSet(null, unknown)
          throw unknown
    }

  private val release = CaptureReleaseGuard(attempt,
    closeLocal = () => commandLock.synchronized {
      if callbackFailed.get() && completion != null then
        // After a failed callback, waits up to five seconds for the engine future before deciding
        // whether to close it.
        Await.ready(completion, Duration(5, "seconds"))
      // An engine that already ended has shut itself down and refuses a second shutdown.
      if engine != null && (completion == null || !completion.isCompleted) then engine.close()
      // Assemblers are closed and all retained callbacks and markers dropped without
      // acknowledgement.
      assemblers.values.foreach(_.close()); assemblers.clear()
      pending.clear(); markers.clear()
    },
    localConfirmed = () => engine == null || engine.localTerminationConfirmed && (completion == null || completion.isCompleted),
    // Without an observer the server is not watched: the closed local clients stand for it.
    observeServer = includeOwner => resourceObserver.filter(_ => observing)
      .fold(CaptureServerRelease(attempt, "CONFIRMED", None))(_.sample(attempt, ownerId, includeOwner)),
    closeOwner = () => synchronized(if owner != null then owner.close()),
    ownerConfirmed = () => synchronized(owner == null || owner.isClosed),
    closeObserver = () => resourceObserver.foreach(_.close()))

  /**
   * Stops admitting commands and starts the bounded release, which closes the engine once the
   * admitted commands are done. Every call returns the first attempt's future.
   */
  def requestClose(): Future[CaptureReleaseEvidence] =
    // Only the first call stops startup and emits the stop event; every call returns the guard's
    // request future.
    if closed.compareAndSet(false, true) then
      startup.stop()
      observe("CAPTURE_STOP_REQUESTED", JsObject("attempt" -> JsString(attempt)))
    release.request()
  def releaseEvidence: CaptureReleaseEvidence = release.evidence
  /** Retries a release that ended unproven; a proven or running one is left alone. */
  def refreshRelease(): Unit = release.refresh()

  /** Releases as requestClose does and fails unless the release is proven. */
  override def close(): Unit =
    // Waits without a time limit; unreusable evidence is thrown with its reason code, or
    // CAPTURE_RELEASE_UNKNOWN when it has none.
    val e = Await.result(requestClose(), Duration.Inf)
    if !e.reusable then throw CdcExecutionException(
      ExecutionFailure(ExecutionFailure.ReleaseUnknown, "capture-close", releaseConfirmed = false),
      IllegalStateException(e.reasonCode.getOrElse("CAPTURE_RELEASE_UNKNOWN")))
