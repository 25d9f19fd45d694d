/*
 * Keeps one capture's change log in MySQL across five InnoDB tables: a reader row with the next
 * sequence, bytes used and frontier, a schema registry, subscriptions, an append-only frame log,
 * and named fences. Every write goes through tx, which locks the reader row with FOR UPDATE and
 * checks lineage before the body runs, so appends for one capture run one at a time. appendRaw
 * deduplicates frames by a hashed source key and seals each with a digest; frame and entries
 * recompute that digest on read. initialize must run before tx, which needs the reader row.
 * Subscriptions move through barriers B and K, and cover links ACK frames into a chain that
 * verifyOffset walks back.
 */
package cn.obrotro.magic.connectors.mysql.source.capture

import java.nio.charset.StandardCharsets.UTF_8
import java.sql.{ Connection, PreparedStatement }

import spray.json._

import cn.obrotro.magic.cdc.{ MySQLCdcEnvelope, MySQLCdcGroup, MySQLCdcGroupProtocol }
import cn.obrotro.magic.workflow.engine.{ CdcExecutionException, ExecutionFailure }

/** Durable capture store in MySQL: readers, schemas, subscriptions and a digest-checked frame log. */
final class MySQLCaptureStore(
    open: () => Connection,
    val captureId: String,
    val lineage: String,
    val maxBytes: Long
) {
  // captureId fits the VARCHAR(64) key columns: 1 to 64 letters, digits, underscores or hyphens.
  // maxBytes caps used_bytes in appendRaw.
  require(captureId.matches("[A-Za-z0-9_-]{1,64}") && lineage.nonEmpty && maxBytes > 0)
  /**
   * Passed to MySQLCdcGroup.parse in append and entries to check group JSON against this capture.
   */
  val protocol = MySQLCdcGroupProtocol(captureId, "capture-v1", lineage)
  /**
   * At most four connections are open at once. A fifth caller waits up to five seconds in
   * connection.
   */
  private val permits = new java.util.concurrent.Semaphore(4)
  /** The first failed close; once set, the store is fenced. */
  private val closeError = new java.util.concurrent.atomic.AtomicReference[Throwable]()

  /** False once a connection close failed: its server session may still be alive. */
  def releaseConfirmed(): Boolean = closeError.get() == null
  /**
   * The same failure type is thrown for the first close failure and for every later call on a
   * fenced store.
   */
  private def releaseUnknown(cause: Throwable) =
    new CdcExecutionException(ExecutionFailure(ExecutionFailure.ReleaseUnknown, "capture-store-close",
      releaseConfirmed = false), cause)

  /**
   * A permit goes back only after close() returns normally. If close throws, the permit stays
   * taken and the store is fenced, so every later call fails before opening a connection. The
   * close failure is thrown with any failure of f attached as suppressed.
   */
  private def connection[A](f: Connection => A): A = {
    // The fenced check runs before a permit is taken, so a fenced store neither blocks nor opens a
    // connection.
    Option(closeError.get()).foreach(e => throw releaseUnknown(e))
    // A timeout raises IllegalArgumentException through require. Nothing was opened and nothing is
    // released.
    require(permits.tryAcquire(5, java.util.concurrent.TimeUnit.SECONDS), "capture store connection admission timed out")
    // primary keeps the body's failure so a later close failure can carry it as suppressed.
    var c: Connection = null; var primary: Throwable = null
    // If open() throws, c stays null, close is skipped and the permit is still released.
    try { c = open(); f(c) } catch { case e: Throwable => primary = e; throw e } finally {
      try { if (c != null) c.close(); permits.release() } catch { case e: Throwable =>
        // compareAndSet keeps only the first close failure. Later close failures are still thrown
        // but do not replace it.
        closeError.compareAndSet(null, e)
        // A close failure replaces both f's result and f's exception, so the caller sees the
        // release problem first.
        val failure = releaseUnknown(e); if (primary != null) failure.addSuppressed(primary); throw failure }
    }
  }
  /** Every statement runs with a 5 second query timeout. */
  private def stmt[A](c: Connection, sql: String, args: Seq[Any])(f: PreparedStatement => A): A = {
    // The timeout is in seconds and applies to each statement, not to the whole transaction.
    val q = c.prepareStatement(sql); q.setQueryTimeout(5)
    // Arguments bind in order to placeholders 1..n. The statement is closed even when binding or f
    // throws.
    try { args.zipWithIndex.foreach { case (v, i) => q.setObject(i + 1, v.asInstanceOf[AnyRef]) }; f(q) }
    finally q.close()
  }
  /**
   * Returns the driver's affected-row count. Callers ignore it.
   */
  private def update(c: Connection, sql: String, args: Any*): Int = stmt(c, sql, args)(_.executeUpdate())
  /**
   * Each row becomes a map from column label to string. Labels follow AS aliases such as total or
   * maximum, and SQL NULL becomes a null value that callers wrap in Option.
   */
  private def rows(c: Connection, sql: String, args: Any*): Vector[Map[String, String]] = stmt(c, sql, args) { q =>
    val r = q.executeQuery()
    try {
      val m = r.getMetaData; val out = Vector.newBuilder[Map[String, String]]
      while (r.next()) out += (1 to m.getColumnCount).map(i => m.getColumnLabel(i) -> r.getString(i)).toMap
      out.result()
    } finally r.close()
  }

  /**
   * Runs f in one transaction on one connection. Callers of appendRaw rely on this for a
   * consistent next_seq.
   */
  private def tx[A](f: Connection => A): A = connection { c =>
    // Autocommit stays off until the connection is closed at the end of this same connection call.
    c.setAutoCommit(false)
    try {
      // The row lock holds until commit or rollback, so concurrent transactions for this capture
      // serialize here. .head throws if initialize never inserted the row.
      val head = rows(c, "SELECT lineage FROM pekko_capture_readers WHERE capture_id=? FOR UPDATE", captureId).head
      // Commit happens only after f returns. Any require failing inside f rolls back every frame
      // and row it wrote.
      require(head("lineage") == lineage, "capture source lineage conflict"); val a = f(c); c.commit(); a
    } catch { case e: Throwable => try c.rollback() catch { case r: Throwable => e.addSuppressed(r) }; throw e }
  }

  def location: (String, String) = connection { c =>
    val r = rows(c, "SELECT @@server_uuid AS uuid,DATABASE() AS db").head; r("uuid") -> r("db")
  }

  /**
   * Safe to repeat: the tables are created only if absent, and the reader row is inserted only
   * once.
   */
  def initialize(): Unit = connection { c =>
    Vector(
      "CREATE TABLE IF NOT EXISTS pekko_capture_readers(capture_id VARCHAR(64) PRIMARY KEY,lineage VARCHAR(255) NOT NULL,next_seq BIGINT NOT NULL,used_bytes BIGINT NOT NULL,frontier LONGTEXT NULL)",
      "CREATE TABLE IF NOT EXISTS pekko_capture_schemas(capture_id VARCHAR(64),table_name VARCHAR(128),schema_id CHAR(64) NOT NULL,definition LONGTEXT NOT NULL,PRIMARY KEY(capture_id,table_name))",
      "CREATE TABLE IF NOT EXISTS pekko_capture_subscriptions(capture_id VARCHAR(64),request_id VARCHAR(128),table_name VARCHAR(128) NOT NULL,generation VARCHAR(128) NOT NULL,status VARCHAR(32) NOT NULL,schema_id CHAR(64) NOT NULL,b_point TEXT NULL,k_point TEXT NULL,b_seq BIGINT NULL,PRIMARY KEY(capture_id,request_id),INDEX table_route(capture_id,table_name))",
      "CREATE TABLE IF NOT EXISTS pekko_capture_log(capture_id VARCHAR(64),seq BIGINT,source_key CHAR(64) NOT NULL,kind VARCHAR(16) NOT NULL,table_name VARCHAR(128) NOT NULL,subscription_id VARCHAR(128) NOT NULL,schema_id CHAR(64) NOT NULL,payload LONGTEXT NOT NULL,digest CHAR(64) NOT NULL,point_json TEXT NULL,resume_json LONGTEXT NULL,PRIMARY KEY(capture_id,seq),UNIQUE KEY occurrence(capture_id,source_key),INDEX deliveries(capture_id,subscription_id,seq))",
      "CREATE TABLE IF NOT EXISTS pekko_capture_fences(capture_id VARCHAR(64),name VARCHAR(160),operation_id CHAR(64) NOT NULL,subscription_id VARCHAR(128) NOT NULL,action VARCHAR(16) NOT NULL,context LONGTEXT NOT NULL,seq BIGINT NULL,covered BOOLEAN NOT NULL DEFAULT FALSE,obsolete BOOLEAN NOT NULL DEFAULT FALSE,PRIMARY KEY(capture_id,name),UNIQUE KEY marker(capture_id,operation_id))"
    ).foreach(sql => update(c, s"$sql ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin"))
    // Counts the five capture tables in the current schema that use InnoDB.
    val total = rows(
      c,
      "SELECT COUNT(*) AS total FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name IN " +
      "('pekko_capture_readers','pekko_capture_schemas','pekko_capture_subscriptions','pekko_capture_log','pekko_capture_fences') AND engine='InnoDB'")
      .head("total")
    // The count must be exactly 5, meaning all five tables exist in the current database with the
    // InnoDB engine.
    require(total == "5", "capture state requires InnoDB")
    // INSERT IGNORE leaves an existing row untouched. A rerun with another lineage therefore keeps
    // the old row and fails the lineage check below. New rows start at next_seq 1 and used_bytes
    // 0.
    update(c, "INSERT IGNORE INTO pekko_capture_readers VALUES(?,?,1,0,NULL)", captureId, lineage)
    // COALESCE makes the maximum 0 for an empty log.
    val head = rows(
      c,
      "SELECT lineage,next_seq,(SELECT COALESCE(MAX(seq),0) FROM pekko_capture_log WHERE capture_id=?) AS maximum " +
      "FROM pekko_capture_readers WHERE capture_id=?",
      captureId, captureId).head
    require(head("lineage") == lineage, "capture lineage changed")
    // next_seq must exceed every logged seq. A fresh store passes with 1 > 0. next_seq 5 with a
    // logged seq of 7 fails, because the next append would collide with an existing primary key.
    require(head("next_seq").toLong > head("maximum").toLong, "capture head inconsistent with L")
  }

  /**
   * Appends one frame and returns its sequence. The same key returns the existing sequence without
   * charging capacity again.
   */
  private def appendRaw(
      c: Connection, key: String, kind: String, table: String, sub: String,
      schema: String, payload: String, point: Option[CapturePoint] = None, resume: String = ""): Long = {
    // resume is left out of the digest, so a retry with a different resume string still matches
    // the stored frame.
    val digest = frameDigest(kind, table, sub, schema, payload, point.map(_.json))
    // The key is stored hashed, so the occurrence unique index holds keys of any length.
    rows(c, "SELECT seq,digest FROM pekko_capture_log WHERE capture_id=? AND source_key=?",
      captureId, MySQLCdcGroup.hash(key)).headOption match {
      // A replay with identical content returns the original seq. The same key with different
      // content fails.
      case Some(r) => require(r("digest") == digest, "capture occurrence content conflict"); r("seq").toLong
      case None =>
        val h = rows(c, "SELECT next_seq,used_bytes FROM pekko_capture_readers WHERE capture_id=?", captureId).head
        val n = h("next_seq").toLong
        // The charge is payload UTF-8 bytes plus resume length in chars plus 256. A 100-byte
        // payload with a 20-char resume costs 376.
        val bytes = payload.getBytes(UTF_8).length.toLong + resume.length + 256L
        // The limit is inclusive, so used_bytes may reach maxBytes exactly but not exceed it.
        require(h("used_bytes").toLong + bytes <= maxBytes, "capture log capacity exhausted")
        // n comes from the locked reader row, so two transactions never insert the same seq.
        update(c, "INSERT INTO pekko_capture_log VALUES(?,?,?,?,?,?,?,?,?,?,?)", captureId, n,
          MySQLCdcGroup.hash(key), kind, table, sub, schema, payload, digest, point.map(_.json).orNull, resume)
        update(c, "UPDATE pekko_capture_readers SET next_seq=?,used_bytes=used_bytes+? WHERE capture_id=?",
          n + 1, bytes, captureId); n
    }
  }
  /**
   * The six fields are canonicalized as a JSON string array, then hashed. A missing point is
   * hashed as an empty string.
   */
  private def frameDigest(kind: String, table: String, sub: String, schema: String, payload: String,
      point: Option[String]): String =
    MySQLCdcGroup.hash(MySQLCdcGroup.canonical(JsArray(
      Vector(kind, table, sub, schema, payload, point.getOrElse("")).map(JsString(_)))))
  /**
   * The key is fixed, so only the first profile is logged. An identical profile returns its seq,
   * and a different one fails with a content conflict.
   */
  def rememberProfile(profile: String): Long = tx { c =>
    appendRaw(c, "capture-profile", "PROFILE", "", "", "", MySQLCdcGroup.canonical(profile.parseJson))
  }

  /**
   * Loads one frame and rejects it if its stored digest no longer matches its fields.
   */
  private def frame(c: Connection, sequence: Long): Map[String, String] = {
    val r = rows(c, "SELECT * FROM pekko_capture_log WHERE capture_id=? AND seq=?", captureId, sequence)
      .headOption.getOrElse(throw new IllegalArgumentException("capture proof references a missing frame"))
    val s = frameDigest(r("kind"), r("table_name"), r("subscription_id"), r("schema_id"), r("payload"),
      Option(r("point_json")))
    require(s == r("digest"), "capture frame corrupted"); r
  }
  /**
   * .head throws when that table and schema id were never recorded through rememberSchema.
   */
  def schemaSequence(table: String, id: String): Long = connection { c =>
    rows(c, "SELECT seq FROM pekko_capture_log WHERE capture_id=? AND source_key=?",
      captureId, MySQLCdcGroup.hash(s"schema:$table:$id")).head("seq").toLong
  }

  /**
   * A checkpoint is valid only if its seq holds an intact GROUP frame logged for subscription id.
   */
  def validatePosition(id: String, sequence: Long): Unit = connection { c =>
    val r = frame(c, sequence)
    require(r("kind") == "GROUP" && r("subscription_id") == id,
      "checkpoint does not reference a retained subscription group")
  }
  /**
   * Refused while the table has a pending or ready subscription. Stopped and canceled ones do not
   * block.
   */
  def dropSchema(table: String): Long = tx { c =>
    require(rows(c, "SELECT request_id FROM pekko_capture_subscriptions WHERE capture_id=? AND table_name=? " +
      "AND status IN ('B_PENDING','CAPTURE_READY')", captureId, table).isEmpty,
      "active captured table dropped; pause required")
    // The key embeds the current next_seq, so every drop logs a new frame. Dropping orders at
    // next_seq 12 uses key drop:orders:12 and lands at seq 12.
    val n = appendRaw(c, s"drop:$table:${rows(c, "SELECT next_seq FROM pekko_capture_readers WHERE capture_id=?", captureId).head("next_seq")}",
      "SCHEMA_DROP", table, "", "", table)
    // Only the registry row goes. The SCHEMA frames stay, so schemaVersion still resolves old ids.
    update(c, "DELETE FROM pekko_capture_schemas WHERE capture_id=? AND table_name=?", captureId, table); n }
  /**
   * Uses the same K: or B: key prefix as bind, so it finds the barrier bind logged for id.
   */
  def barrierSequence(id: String, stop: Boolean): Option[Long] = connection { c =>
    rows(c, "SELECT seq FROM pekko_capture_log WHERE capture_id=? AND source_key=?", captureId,
      MySQLCdcGroup.hash((if (stop) "K:" else "B:") + id)).headOption.map(_("seq").toLong)
  }
  def rememberSchema(table: String, definition: String): CaptureSchema = tx { c =>
    val canonical = MySQLCdcGroup.canonical(definition.parseJson)
    // The id is the hash of the canonical definition, so equal definitions share an id.
    val id = MySQLCdcGroup.hash(canonical)
    val old = rows(c, "SELECT schema_id FROM pekko_capture_schemas WHERE capture_id=? AND table_name=?", captureId, table).headOption
    // The active check runs only when a different schema id is already registered. A first
    // registration or an identical schema skips it.
    if (old.exists(_("schema_id") != id)) {
      // A schema change is refused while the table has a pending or ready subscription.
      val active = rows(c,
        "SELECT request_id FROM pekko_capture_subscriptions WHERE capture_id=? AND table_name=? AND status IN ('B_PENDING','CAPTURE_READY')",
        captureId, table)
      require(active.isEmpty, "active capture schema changed; pause required")
    }
    // The source key is derived from the schema id, so recording the same definition again reuses its frame.
    appendRaw(c, s"schema:$table:$id", "SCHEMA", table, "", id, canonical)
    // Upsert: the registry row always points at the latest definition, while older versions stay
    // in the log.
    update(c, "INSERT INTO pekko_capture_schemas VALUES(?,?,?,?) ON DUPLICATE KEY UPDATE schema_id=VALUES(schema_id),definition=VALUES(definition)",
      captureId, table, id, canonical); CaptureSchema(table, id, canonical)
  }
  /**
   * Resolves a schema from its sealed log frame, not from the registry, so dropped or replaced
   * versions remain readable.
   */
  private def schemaVersion(c: Connection, table: String, id: String): CaptureSchema = {
    val record = rows(c, "SELECT seq FROM pekko_capture_log WHERE capture_id=? AND source_key=?",
      captureId, MySQLCdcGroup.hash(s"schema:$table:$id")).headOption
      .getOrElse(throw new IllegalArgumentException("sealed capture schema missing"))
    val f = frame(c, record("seq").toLong)
    // The payload must hash to id, so a frame cannot bind a definition to someone else's id.
    require(f("kind")=="SCHEMA" && f("table_name")==table && f("schema_id")==id &&
      MySQLCdcGroup.hash(f("payload"))==id, "sealed schema binding conflict")
    CaptureSchema(table,id,f("payload"))
  }
  def schemaVersion(table: String, id: String): CaptureSchema = connection(c => schemaVersion(c, table, id))
  /**
   * The registry row is accepted only if its definition equals the sealed frame for its schema id.
   */
  def schema(table: String): Option[CaptureSchema] = connection { c =>
    rows(c, "SELECT * FROM pekko_capture_schemas WHERE capture_id=? AND table_name=?", captureId, table)
      .headOption.map { r =>
        val sealedSchema = schemaVersion(c, table, r("schema_id"))
        require(sealedSchema.definition == r("definition"), "capture schema registry conflict")
        sealedSchema
      }
  }

  /**
   * Nullable columns b_point, k_point and b_seq become None when NULL.
   */
  private def decode(r: Map[String, String]) = CaptureSubscription(
    r("request_id"), r("table_name"), r("generation"), r("status"), r("schema_id"),
    Option(r("b_point")).map(CapturePoint.parse), Option(r("k_point")).map(CapturePoint.parse),
    Option(r("b_seq")).map(_.toLong))
  /**
   * Decodes a subscription row and cross-checks its barriers and status against the log before
   * returning it.
   */
  private def checked(c: Connection, r: Map[String, String]): CaptureSubscription = {
    val s = decode(r)
    require(Set("B_PENDING", "CAPTURE_READY", "CAPTURE_STOPPED", "CANCELED").contains(s.status),
      "invalid capture subscription status")
    // Finds the barrier frame under the same key bind used and checks that it matches this
    // subscription.
    def barrier(stop: Boolean, point: CapturePoint): Unit = {
      val key = MySQLCdcGroup.hash((if (stop) "K:" else "B:") + s.requestId)
      val record = rows(c, "SELECT seq FROM pekko_capture_log WHERE capture_id=? AND source_key=?", captureId, key)
        .headOption.getOrElse(throw new IllegalArgumentException("subscription barrier missing"))
      val f = frame(c, record("seq").toLong)
      // Rebuilds the exact canonical payload bind writes, so any change to one field breaks the
      // equality below.
      val expected = MySQLCdcGroup.canonical(JsObject(
        "requestId" -> JsString(s.requestId), "generation" -> JsString(s.generation),
        "point" -> point.json.parseJson, "stop" -> JsBoolean(stop)))
      require(f("kind") == "BARRIER" && f("table_name") == s.table && f("subscription_id") == s.requestId &&
        f("schema_id") == s.schemaId && f("payload") == expected && f("point_json") == point.json,
        "subscription barrier binding conflict")
      // Only B records its seq in b_seq, so only B is compared with a stored sequence.
      if (!stop) require(s.bSequence.contains(record("seq").toLong), "subscription B sequence conflict") }
    s.b.foreach(barrier(false, _)); s.k.foreach(barrier(true, _))
    require(s.b.isDefined == s.bSequence.isDefined, "incomplete subscription B")
    // Allowed combinations are: READY has B only, STOPPED has B and K, and PENDING or CANCELED has
    // neither.
    require(s.status match {
      case "CAPTURE_READY" => s.b.nonEmpty && s.k.isEmpty
      case "CAPTURE_STOPPED" => s.b.nonEmpty && s.k.nonEmpty
      case _ => s.b.isEmpty && s.k.isEmpty }, "subscription state conflicts with barriers")
    // .get is reached only for STOPPED, which the check above proved has both points.
    if (s.status == "CAPTURE_STOPPED") require(s.k.get.after(s.b.get), "subscription K precedes B"); s }
  private def find(c: Connection, id: String): Option[CaptureSubscription] =
    rows(c, "SELECT * FROM pekko_capture_subscriptions WHERE capture_id=? AND request_id=?", captureId, id)
      .headOption.map(checked(c, _))
  def subscription(id: String): Option[CaptureSubscription] = connection(find(_, id))
  /**
   * Pending or ready counts as active. LIMIT 1 stops at the first match.
   */
  def hasActive(table: String): Boolean = connection { c =>
    rows(c, "SELECT request_id FROM pekko_capture_subscriptions WHERE capture_id=? AND table_name=? AND status IN ('B_PENDING','CAPTURE_READY') LIMIT 1", captureId, table).nonEmpty
  }
  /**
   * Cancellation is allowed only before B is bound.
   */
  def cancelPending(id: String): Unit = tx { c =>
    val s = find(c, id).getOrElse(throw new IllegalArgumentException("unknown subscription"))
    // Re-canceling is accepted. The fixed cancel:id key makes the repeat append return the
    // existing frame.
    require(s.status=="B_PENDING" || s.status=="CANCELED", "capture already effective; K required")
    appendRaw(c, s"cancel:$id", "CANCEL", s.table, id, s.schemaId, id)
    update(c, "UPDATE pekko_capture_subscriptions SET status='CANCELED' WHERE capture_id=? AND request_id=?", captureId, id)
  }
  /**
   * A deterministic marker id for a subscription's B or K control row, scoped to this capture.
   */
  def markerId(id: String, stop: Boolean): String =
    MySQLCdcGroup.hash(s"$captureId|${if (stop) "K" else "B"}|$id")
  /**
   * Recovers which subscription a captured marker belongs to by recomputing markerId for each row
   * of that table and generation.
   */
  def markerIntent(operationId: String, table: String, generation: String, stop: Boolean): Option[CaptureSubscription] = connection { c =>
    rows(c, "SELECT * FROM pekko_capture_subscriptions WHERE capture_id=? AND table_name=? AND generation=?",
      captureId, table, generation).map(checked(c, _)).find(s => markerId(s.requestId, stop) == operationId)
  }
  /**
   * Creates a B_PENDING subscription. Retrying with identical fields returns the existing one.
   */
  def register(id: String, table: String, generation: String, schemaId: String): CaptureSubscription = tx { c =>
    require(id.matches("[A-Za-z0-9_-]{1,128}") && table.matches("[A-Za-z_][A-Za-z0-9_]{0,127}") &&
      generation.matches("[A-Za-z0-9_-]{1,128}"))
    find(c, id) match {
      case Some(s) => require(s.table == table && s.generation == generation && s.schemaId == schemaId, "subscription request conflict"); s
      case None =>
        // A generation is never reused for a table, even after its subscription is canceled or
        // stopped.
        require(rows(c, "SELECT request_id FROM pekko_capture_subscriptions WHERE capture_id=? AND table_name=? AND generation=?", captureId, table, generation).isEmpty, "subscription generation already used")
        require(rows(c, "SELECT request_id FROM pekko_capture_subscriptions WHERE capture_id=? AND table_name=? AND status IN ('B_PENDING','CAPTURE_READY')", captureId, table).isEmpty, "table already subscribed")
        // The schema id must be the one currently registered for the table.
        require(rows(c, "SELECT schema_id FROM pekko_capture_schemas WHERE capture_id=? AND table_name=?", captureId, table).headOption.exists(_("schema_id") == schemaId), "schema not ready")
        update(c, "INSERT INTO pekko_capture_subscriptions(capture_id,request_id,table_name,generation,status,schema_id) VALUES(?,?,?,?,'B_PENDING',?)", captureId, id, table, generation, schemaId); find(c, id).get }
  }
  def bind(id: String, point: CapturePoint, resume: String, stop: Boolean): CaptureSubscription = tx { c =>
    val s = find(c, id).getOrElse(throw new IllegalArgumentException("unknown marker intent"))
    val previous = if (stop) s.k else s.b
    // A canceled subscription is returned unchanged and nothing is logged. A barrier already bound
    // returns unchanged for the same point and fails for any other.
    if (s.status == "CANCELED") s else if (previous.nonEmpty) { require(previous.contains(point), "barrier changed"); s } else {
    // B binds only from B_PENDING, and K only from CAPTURE_READY.
    require(if (stop) s.status == "CAPTURE_READY" else s.status == "B_PENDING", "invalid barrier state")
    // .head throws if the table's schema was dropped since registration.
    val current = rows(c, "SELECT schema_id FROM pekko_capture_schemas WHERE capture_id=? AND table_name=?", captureId, s.table).head("schema_id")
    require(current == s.schemaId, "barrier schema changed")
    val payload = MySQLCdcGroup.canonical(JsObject("requestId" -> JsString(id), "generation" -> JsString(s.generation),
      "point" -> point.json.parseJson, "stop" -> JsBoolean(stop)))
    // resume is stored beside the frame but left out of its digest.
    val seq = appendRaw(c, s"${if (stop) "K:" else "B:"}$id", "BARRIER", s.table, id, s.schemaId, payload, Some(point), resume)
    // K only sets k_point. B also stores its seq in b_seq, which checked compares with the log.
    if (stop) update(c, "UPDATE pekko_capture_subscriptions SET status='CAPTURE_STOPPED',k_point=? WHERE capture_id=? AND request_id=?", point.json, captureId, id)
    else update(c, "UPDATE pekko_capture_subscriptions SET status='CAPTURE_READY',b_point=?,b_seq=? WHERE capture_id=? AND request_id=?", point.json, seq, captureId, id)
    find(c, id).get
  }}
  /**
   * Loads and checks every subscription of the table, then requires each barrier frame in the log
   * to still have a subscription row.
   */
  private def routes(c: Connection, table: String) = {
    val subscriptions =
      rows(c, "SELECT * FROM pekko_capture_subscriptions WHERE capture_id=? AND table_name=?",
        captureId, table).map(checked(c, _))
    // Every subscription that has a durable barrier must still be registered.
    val bound =
      rows(c, "SELECT DISTINCT subscription_id FROM pekko_capture_log " +
        "WHERE capture_id=? AND table_name=? AND kind='BARRIER'", captureId, table)
        .map(_("subscription_id")).toSet
    require(bound.subsetOf(subscriptions.map(_.requestId).toSet),
      "durable barrier lost its subscription registry")
    subscriptions
  }
  def route(table: String, p: CapturePoint): Option[CaptureSubscription] = connection { c =>
    // More than one accepting subscription means their intervals overlap, which is rejected.
    val found = routes(c, table).filter(_.accepts(p)); require(found.size <= 1, "overlapping routing intervals"); found.headOption }
  def append(group: MySQLCdcGroup): Option[Long] = tx { c =>
    // The result is unused. The call is made for its checks against protocol.
    MySQLCdcGroup.parse(group.canonicalJson, protocol)
    // Routing uses the first member's envelope. members.head throws on an empty group.
    val e: MySQLCdcEnvelope = group.members.head._2; val p = CapturePoint.from(e)
    val selected = routes(c, e.source.table).filter(_.accepts(p)); require(selected.size <= 1, "overlapping capture intervals")
    // Returns None when no subscription accepts the point. The group:id key makes retries return
    // the same seq.
    selected.headOption.map(s => appendRaw(c, s"group:${group.groupId}", "GROUP", s.table, s.requestId, s.schemaId, group.canonicalJson, Some(p)))
  }
  /**
   * Logs an ACK for offset that chains to the previous ACK and lists verified frames, then marks
   * those fences covered.
   */
  def cover(offset: String, references: Vector[Long] = Vector.empty): Unit = {
    def reference(r: Map[String, String]): JsValue =
      JsObject("sequence" -> JsNumber(r("seq").toLong), "digest" -> JsString(r("digest")))
    tx { c =>
    // The parent is the newest ACK of any offset, so all ACKs of the capture form a single chain.
    val parent = rows(c, "SELECT * FROM pekko_capture_log WHERE capture_id=? AND kind='ACK' ORDER BY seq DESC LIMIT 1",
      captureId).headOption
    // References are deduplicated and sorted, so Vector(9,3,9) becomes [3,9]. Each is read through
    // frame, so a missing or corrupt seq aborts the ACK.
    val payload = MySQLCdcGroup.canonical(JsObject("offset" -> offsetKey(offset).parseJson,
      "parent" -> parent.map(reference).getOrElse(JsNull),
      "references" -> JsArray(references.distinct.sorted.map(n => reference(frame(c, n))))))
    // The key embeds the full payload, so the same offset under a new parent logs a new frame.
    // table_name holds the offset hash that lastAck and verifyOffset filter on.
    appendRaw(c, s"ack:$payload", "ACK", MySQLCdcGroup.hash(offsetKey(offset)), "", "", payload, resume = offset)
    // A fence is covered once an ACK references its frame; an obsolete fence never is.
    references.distinct.foreach(n => update(c,
      "UPDATE pekko_capture_fences SET covered=TRUE WHERE capture_id=? AND seq=? AND NOT obsolete", captureId, n))
    // frontier stores the raw offset string, not the reduced key.
    update(c, "UPDATE pekko_capture_readers SET frontier=? WHERE capture_id=?", offset, captureId)
  } }
  /**
   * Reduces an offset to its position fields. {"offset":{"file":"a","pos":4,"x":1}} becomes
   * {"file":"a","pos":4}. A non-object offset throws.
   */
  private def offsetKey(offset: String): String = {
    val f = offset.parseJson.asJsObject.fields.get("offset").getOrElse(offset.parseJson).asJsObject.fields
    MySQLCdcGroup.canonical(JsObject(f.filter { case (k, _) =>
      Set("file", "pos", "event", "row", "gtids", "snapshot").contains(k) }))
  }
  /** The sequence of the newest ACK, of the newest ACK for offset when given; 0 without one. */
  def lastAck(offset: Option[String]): Long = connection { c =>
    // Without an offset, every ACK counts, so the extra filter and argument are left out.
    val key = offset.map(o => MySQLCdcGroup.hash(offsetKey(o)))
    rows(c, "SELECT COALESCE(MAX(seq),0) AS seq FROM pekko_capture_log WHERE capture_id=? AND kind='ACK'" +
      key.fold("")(_ => " AND table_name=?"), (captureId +: key.toVector): _*).head("seq").toLong
  }
  /**
   * True once any ACK, barrier or group frame exists. Profile, schema, fence and cancel frames do
   * not count.
   */
  def hasEvidence: Boolean = connection { c =>
    rows(c, "SELECT seq FROM pekko_capture_log WHERE capture_id=? AND kind IN ('ACK','BARRIER','GROUP') LIMIT 1", captureId).nonEmpty
  }
  def verifyOffset(offset: String): Unit = connection { c =>
    // Covers tables with subscriptions and tables that only appear in barrier frames.
    val tables = rows(c,
      "SELECT table_name FROM pekko_capture_subscriptions WHERE capture_id=? UNION " +
      "SELECT table_name FROM pekko_capture_log WHERE capture_id=? AND kind='BARRIER'", captureId, captureId)
      .map(_("table_name"))
    // routes is called only for its registry check on each table.
    tables.foreach(routes(c, _))
    // Starts from the newest ACK whose offset hash matches, and fails if the offset was never
    // covered.
    val proof = rows(c, "SELECT seq FROM pekko_capture_log WHERE capture_id=? AND kind='ACK' AND table_name=? ORDER BY seq DESC LIMIT 1",
      captureId, MySQLCdcGroup.hash(offsetKey(offset))).headOption
      .getOrElse(throw new IllegalArgumentException("D has no durable capture coverage"))
    // Each reference must point strictly below the frame citing it, so the walk always descends
    // and terminates.
    def check(v: JsValue, current: Map[String, String]): Long = {
      val f = v.asJsObject.fields; val n = f("sequence").asInstanceOf[JsNumber].value.toLongExact
      require(n < current("seq").toLong, "capture proof cycle")
      require(frame(c, n)("digest") == f("digest").asInstanceOf[JsString].value, "capture proof digest conflict")
      n }
    // Walks the parent chain down to the first ACK, checking every reference digest on the way.
    var next = Option(proof("seq").toLong)
    while (next.nonEmpty) {
      val current = frame(c, next.get); require(current("kind") == "ACK", "invalid capture proof chain")
      val p = current("payload").parseJson.asJsObject.fields
      p("references").asInstanceOf[JsArray].elements.foreach(check(_, current))
      next = if (p("parent") == JsNull) None else Some(check(p("parent"), current))
    }
  }
  def read(id: String, after: Long, limit: Int): Vector[CaptureLogEntry] =
    // Long.MaxValue as the upper bound leaves reads bounded only by after and limit.
    connection(entries(_, id, after, Long.MaxValue, limit))
  /** Like read, but only the groups logged before the covered fence fenceName of subscription id. */
  def readThrough(id: String, after: Long, fenceName: String, limit: Int): Vector[CaptureLogEntry] = connection { c =>
    // Unknown fence names fail, as do fences that belong to another subscription, are uncovered,
    // or are obsolete.
    val f = fence(c, fenceName).getOrElse(throw new IllegalArgumentException("unknown capture fence"))
    require(f.subscriptionId == id && f.covered && !f.obsolete, "capture fence not covered")
    // Only bound fences have a seq. The get relies on covered being set solely through cover's seq
    // match.
    entries(c, id, after, f.sequence.get, limit)
  }
  private def entries(c: Connection, id: String, after: Long, below: Long, limit: Int): Vector[CaptureLogEntry] = {
    // A page holds 1 to 1000 entries.
    require(limit > 0 && limit <= 1000)
    // Needs a bound B. Stopped subscriptions keep their B, so they stay readable.
    require(find(c, id).exists(_.b.nonEmpty), "subscription not capture-ready")
    // Both bounds are exclusive. With after 5 and below 9, seqs 6 to 8 are returned in order.
    rows(c, "SELECT * FROM pekko_capture_log WHERE capture_id=? AND subscription_id=? AND kind='GROUP' AND seq>? AND seq<? ORDER BY seq LIMIT ?", captureId, id, after, below, limit).map { r =>
      val s = frameDigest(r("kind"), r("table_name"), r("subscription_id"), r("schema_id"), r("payload"),
        Option(r("point_json")))
      require(s == r("digest"), "capture frame corrupted")
      // Each digest is rechecked and each payload re-parsed against protocol before it is
      // returned.
      CaptureLogEntry(r("seq").toLong, id, r("schema_id"), MySQLCdcGroup.parse(r("payload"), protocol)) } }

  /** The source control row id of fence name; markerIntent's counterpart for fences. */
  def fenceMarkerId(name: String): String = MySQLCdcGroup.hash(s"$captureId|FENCE|$name")
  /**
   * Registers the meaning of a fence before its marker is written. Registering the same meaning
   * again is a no-op; another meaning under the same name fails.
   */
  def registerFence(name: String, subscriptionId: String, action: String, context: String): Unit = tx { c =>
    // Names are 1 to 160 safe characters. action must be LOW, HIGH or F.
    require(name.matches("[A-Za-z0-9_-]{1,160}") && Set("LOW", "HIGH", "F").contains(action), "invalid capture fence")
    require(find(c, subscriptionId).nonEmpty, "unknown subscription")
    fence(c, name) match {
      case Some(f) => require(f.subscriptionId == subscriptionId && f.action == action && f.context == context,
        "capture fence meaning changed")
      // seq starts NULL and covered and obsolete start false until bindFence and cover update
      // them.
      case None => update(c, "INSERT INTO pekko_capture_fences(capture_id,name,operation_id,subscription_id,action,context) " +
        "VALUES(?,?,?,?,?,?)", captureId, name, fenceMarkerId(name), subscriptionId, action, context)
    }
  }
  /**
   * The canonical fence payload. Both bindFence and the private fence reader rebuild it, so they
   * must stay in step.
   */
  private def fencePayload(f: CaptureFence, point: CapturePoint): String = MySQLCdcGroup.canonical(JsObject(
    "name" -> JsString(f.id), "action" -> JsString(f.action), "context" -> JsString(f.context),
    "point" -> point.json.parseJson))
  /**
   * Logs the fence at the point where its marker was captured and returns its sequence. Binding
   * the same point again returns the same sequence; another point fails. A fence outside its
   * subscription's B..K interval is obsolete and is never covered.
   */
  def bindFence(name: String, point: CapturePoint, resume: String): Long = tx { c =>
    val f = fence(c, name).getOrElse(throw new IllegalArgumentException("unknown capture fence"))
    f.sequence match {
      // A repeat with the same point returns the stored seq. A different point fails.
      case Some(n) => require(f.point.contains(point), "capture fence point changed"); n
      case None =>
        // registerFence required this subscription to exist.
        val s = find(c, f.subscriptionId).get
        val n = appendRaw(c, s"fence:$name", "FENCE", s.table, s.requestId, s.schemaId, fencePayload(f, point), Some(point), resume)
        // A fence bound at a point the subscription does not accept is marked obsolete, so cover
        // never marks it covered.
        update(c, "UPDATE pekko_capture_fences SET seq=?,obsolete=? WHERE capture_id=? AND name=?",
          n, !s.accepts(point), captureId, name); n
    }
  }
  def fence(name: String): Option[CaptureFence] = connection(fence(_, name))
  /** The fence whose control row id is operationId, if this capture registered one. */
  def fenceIntent(operationId: String): Option[CaptureFence] = connection { c =>
    // The unique marker key allows at most one fence per operation id.
    rows(c, "SELECT name FROM pekko_capture_fences WHERE capture_id=? AND operation_id=?", captureId, operationId)
      .headOption.flatMap(r => fence(c, r("name")))
  }
  /** A bound fence is read back through its digest-checked frame. */
  private def fence(c: Connection, name: String): Option[CaptureFence] =
    rows(c, "SELECT * FROM pekko_capture_fences WHERE capture_id=? AND name=?", captureId, name).headOption.map { r =>
      // BOOLEAN columns may come back as "1" or "true", so both count as true, and NULL counts as
      // false.
      val f = CaptureFence(name, r("subscription_id"), r("action"), r("context"), None,
        Option(r("seq")).map(_.toLong), Set("1", "true")(r("covered")), Set("1", "true")(r("obsolete")))
      f.sequence.fold(f) { n =>
        // The point comes from the frame, and the frame's payload must equal the one rebuilt from
        // the row and that point.
        val frame = this.frame(c, n); val point = CapturePoint.parse(frame("point_json"))
        require(frame("kind") == "FENCE" && frame("subscription_id") == f.subscriptionId &&
          frame("payload") == fencePayload(f, point), "capture fence binding conflict")
        f.copy(point = Some(point))
      }
    }
  /**
   * Dumps every table's rows for this capture as JSON, ordering fences by name and log frames by
   * seq.
   */
  def evidence: JsObject = connection { c =>
    // SQL NULL values become JsNull, and all other values become strings.
    def json(sql: String) = JsArray(rows(c, sql, captureId).map(r =>
      JsObject(r.map { case (k, v) => k -> Option(v).fold[JsValue](JsNull)(JsString(_)) })))
    JsObject(
      "reader" -> json("SELECT * FROM pekko_capture_readers WHERE capture_id=?"),
      "subscriptions" -> json("SELECT * FROM pekko_capture_subscriptions WHERE capture_id=?"),
      "schemas" -> json("SELECT * FROM pekko_capture_schemas WHERE capture_id=?"),
      "fences" -> json("SELECT * FROM pekko_capture_fences WHERE capture_id=? ORDER BY name"),
      "log" -> json("SELECT * FROM pekko_capture_log WHERE capture_id=? ORDER BY seq"))
  }
}
