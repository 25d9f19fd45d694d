/*
 * Brings one table into a target through the Journal phases SCANNING, REPLAYING, ACTIVATING and
 * STREAMING, with PAUSED and CANCELED as stops. Each scan window is read between LOW and HIGH
 * capture fences, folded with the log groups between them, sealed with a hash proof in the spool
 * and applied to the target page by page. After the last window, fence F ends a finite replay to
 * the sink, and an audit of all windows and groups yields the proof passed to target.activate. run
 * drives a whole session, while step advances one unit per call. Both hold a MySQL named lock and
 * a run permit.
 */
package cn.obrotro.magic.workflow.bootstrap

import cn.obrotro.magic.cdc.MySQLCdcGroup
import cn.obrotro.magic.connectors.mysql.source.capture.CaptureFence
import cn.obrotro.magic.connectors.mysql.source.capture.CapturedLogSource
import cn.obrotro.magic.connectors.mysql.source.capture.MySQLCaptureStore
import cn.obrotro.magic.connectors.mysql.source.capture.SharedMySQLCapture
import cn.obrotro.magic.workflow.engine.CdcExecutionException
import cn.obrotro.magic.workflow.engine.ExecutionFailure
import cn.obrotro.magic.workflow.model.WorkflowDSL
import spray.json._

import java.sql.Connection
import java.util.UUID
import java.util.concurrent.TimeoutException
import scala.concurrent.Await
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt
import scala.util.control.NonFatal

/** Resumable bootstrap: windowed baseline scan, finite replay up to the activation fence, then streaming. */
final class BootstrapRunner(
    val id: String,
    val table: String,
    val generation: String,
    definition: String,
    capture: SharedMySQLCapture,
    logStore: MySQLCaptureStore,
    spool: BootstrapStore,
    target: BootstrapTarget,
    journal: BootstrapJournalAccess,
    source: BootstrapSnapshot,
    sink: BootstrapReplaySink,
    sinkNode: WorkflowDSL.Node,
    database: String,
    leaseOpen: () => Connection,
    admission: BootstrapAdmission,
    limits: BootstrapLimits = BootstrapLimits(),
    observe: (String, JsObject) => Unit = (_, _) => ()
)(implicit sinkEc: ExecutionContext) {
  // Restricts id to 1 to 96 letters, digits, underscores or hyphens, since it is embedded in
  // window and fence names such as id_3_0 and id_F.
  require(id.matches("[A-Za-z0-9_-]{1,96}"))
  /**
   * Every Journal, sink and log future is waited for at most 40 seconds; on expiry Await.result
   * throws TimeoutException.
   */
  private def waitFor[A](f: Future[A]): A = Await.result(f, 40.seconds)
  private def waitSink[A](f: Future[A]): A =
    try waitFor(f)
    catch {
      // A sink commit that timed out may still land later, so the failure is raised with
      // releaseConfirmed = false rather than as a plain timeout.
      case e: TimeoutException =>
        throw new CdcExecutionException(
          ExecutionFailure(ExecutionFailure.ReleaseUnknown, "bootstrap-replay-wait", releaseConfirmed = false),
          e
        )
    }
  /**
   * Each call reads the Journal through the 40-second wait; canceled and most checks below call it
   * again, so a cancel written elsewhere is seen at the next check.
   */
  def state: BootstrapProgress = waitFor(journal.read())
  /**
   * The change is given as a function of the stored progress, and the resulting state is returned
   * and reported as J_COMMITTED.
   */
  private def update(f: BootstrapProgress => BootstrapProgress): BootstrapProgress = {
    val n = waitFor(journal.update(f))
    observe("J_COMMITTED", json(n))
    n
  }
  private def canonical(v: JsValue): String = MySQLCdcGroup.canonical(v)
  /**
   * Binds the definition to capture, lineage, database, table, generation, target table and
   * schema. Its hash is stored in the Journal on first start and placed in the activation proof,
   * so changing any of these later stops the runner with bootstrap definition changed.
   */
  private val boundDefinition: String = MySQLCdcGroup.canonical(JsObject(
    "version" -> JsNumber(1),
    "definition" -> JsString(definition),
    "capture" -> JsString(logStore.captureId),
    "lineage" -> JsString(logStore.lineage),
    "database" -> JsString(database),
    "table" -> JsString(table),
    "generation" -> JsString(generation),
    "target" -> JsString(target.table),
    "schema" -> JsString(source.codec.schemaId)
  ))
  /**
   * Reads captured groups as cursor-bearing batches; used both for sink replay and for target
   * verification.
   */
  private val log = new CapturedLogSource(logStore, database)

  def json(s: BootstrapProgress): JsObject = JsObject(
    "revision" -> JsNumber(s.revision),
    "phase" -> JsString(s.phase),
    "executionId" -> JsString(s.executionId),
    "index" -> JsNumber(s.index),
    "attempt" -> JsNumber(s.attempt),
    "window" -> s.window.map(JsString(_)).getOrElse(JsNull),
    "appliedPage" -> JsNumber(s.appliedPage),
    "fence" -> s.fence.map(JsString(_)).getOrElse(JsNull),
    "deltaAfter" -> JsNumber(s.deltaAfter),
    "completionRoot" -> JsString(s.completionRoot),
    "recoveryAttempts" -> JsNumber(s.recoveryAttempts),
    "cancelRequested" -> JsBoolean(s.cancelRequested),
    "failure" -> s.failure.map(JsString(_)).getOrElse(JsNull)
  )
  /**
   * Rethrows the shared capture's recorded failure, if any, so waits and steps stop as soon as
   * capture breaks.
   */
  private def healthy(): Unit = capture.failure.foreach(e => throw e)

  /** Releases the lease's named lock; an unconfirmed release fails as ReleaseUnknown. */
  private def releaseLease(lease: BootstrapJdbc, c: Connection, name: String, stage: String): Unit =
    // RELEASE_LOCK gives 1 only when this session held and freed the lock; 0 or NULL leaves
    // ownership unclear, so it fails as ReleaseUnknown with releaseConfirmed = false.
    if (lease.query(c, "SELECT RELEASE_LOCK(?) AS released", name).head("released") != "1")
      throw new CdcExecutionException(
        ExecutionFailure(ExecutionFailure.ReleaseUnknown, stage, releaseConfirmed = false),
        new IllegalStateException("bootstrap lease release unconfirmed")
      )
  private def poll(label: String)(ready: => Boolean): Unit = {
    // Waits up to 30 seconds in 25 ms sleeps, checking capture health each round; expiry throws
    // IllegalArgumentException naming the label.
    val deadline = System.nanoTime + 30L * 1000 * 1000 * 1000
    while (!ready) {
      healthy()
      require(System.nanoTime < deadline, s"bootstrap wait expired: $label")
      Thread.sleep(25)
    }
  }
  /**
   * A Journal read rather than a cached flag, so each check sees a cancel requested since the
   * previous one.
   */
  private def canceled: Boolean = state.cancelRequested
  private def emit(kind: String, fields: (String, JsValue)*): Unit = observe(kind, new JsObject(fields.toMap))
  /**
   * Asks capture for a named fence tied to this subscription and blocks until the log store marks
   * it covered; callers then use its point and sequence as the log position of that moment.
   */
  private def fence(name: String, action: String, context: String): CaptureFence = {
    capture.requestFence(name, id, action, context)
    poll(action)(logStore.fence(name).exists(_.covered))
    val f = logStore.fence(name).get
    emit(s"${action}_COVERED", "fence" -> JsString(name), "point" -> f.point.get.json.parseJson, "sequence" -> JsNumber(f.sequence.get))
    f
  }
  /**
   * Spec bounds are stored as strings, so for a spec with upper "42" this returns "42"; a
   * non-string field fails the cast.
   */
  private def number(spec: String, name: String): String =
    spec.parseJson.asJsObject.fields(name).asInstanceOf[JsString].value
  /**
   * JsNull maps to None, which audit requires of the first completed window; any other JSON type
   * is rejected as an invalid range.
   */
  private def lower(spec: String): Option[String] =
    spec.parseJson.asJsObject.fields("lower") match {
      case JsString(s) => Some(s)
      case JsNull      => None
      case _           => throw new IllegalArgumentException("invalid range")
    }
  /**
   * Stored on each fence and compared in verifyWindow, so a fence from another bootstrap, window
   * or schema cannot serve as this window's proof.
   */
  private def context(window: String): String =
    canonical(JsObject(
      "bootstrap" -> JsString(id),
      "window" -> JsString(window),
      "schema" -> JsString(source.codec.schemaId)
    ))
  /**
   * Attempts 0, 1 and 2 each record the reason and add one, so the fourth recovery finds 3 and
   * pauses with BudgetExhausted.
   */
  private def recover(reason: String): Unit = {
    val s = state
    if (s.recoveryAttempts >= 3) update(_.copy(phase = "PAUSED", failure = Some(ExecutionFailure.BudgetExhausted)))
    else update(_.copy(recoveryAttempts = s.recoveryAttempts + 1, failure = Some(reason)))
  }
  /**
   * Re-derives a sealed window's proof from current data and fails on any difference: the stored
   * spec, both fences' owner and context, their points and sequences, every RAW page hash, and a
   * chained hash and count of log groups from LOW through HIGH.
   */
  private def verifyWindow(w: String, m: String): Unit = {
    val manifest = m.parseJson.asJsObject.fields
    require(manifest("spec") == spool.spec(w).parseJson, "sealed window spec changed")
    val proof = manifest("proof").asJsObject.fields
    val lo = logStore.fence(s"${w}_L").get
    val hi = logStore.fence(s"${w}_H").get
    require(lo.covered && hi.covered && lo.subscriptionId == id && hi.subscriptionId == id &&
      lo.context == context(w) && hi.context == context(w), "sealed window fence proof missing")
    require(proof("LOW") == lo.point.get.json.parseJson && proof("HIGH") == hi.point.get.json.parseJson &&
      proof("lowSequence") == JsNumber(lo.sequence.get) &&
      proof("highSequence") == JsNumber(hi.sequence.get), "sealed window fence proof changed")
    val raw = proof("rawPages").asInstanceOf[JsArray].elements
    require(raw.size == spool.pageCount(w, "RAW"), "sealed input pages missing")
    raw.zipWithIndex.foreach { case (h, i) =>
      require(h == JsString(MySQLCdcGroup.hash(canonical(JsArray(spool.page(w, "RAW", i))))),
        "sealed input page proof changed")
    }
    // The chain starts from the empty string and computes root = hash(root + group JSON) per
    // group, so group order and every group matter, exactly as in the sealing loop of scanStep.
    var after = lo.sequence.get
    var root = ""
    var count = 0L
    var rows = logStore.readThrough(id, after, hi.id, limits.groupBatch)
    while (rows.nonEmpty) {
      rows.foreach { r =>
        root = MySQLCdcGroup.hash(root + r.group.canonicalJson)
        count += 1
        after = r.sequence
      }
      rows = logStore.readThrough(id, after, hi.id, limits.groupBatch)
    }
    require(proof("groupRoot") == JsString(root) && proof("groups") == JsNumber(count),
      "sealed input L proof changed")
  }
  /**
   * Full audit used by run and by nothing stepwise: walks every completed window, checks the chain
   * and coverage against the Journal, re-verifies target pages and the groups from B through F,
   * and returns the canonical activation proof.
   */
  private def audit(): String = {
    val s = state
    var ordinal = 0L
    var root = ""
    var bound: Option[String] = None
    // Fetches completed windows after the last verified ordinal, 128 at a time; starting at -1
    // means the first row must be index 0.
    var rows = spool.completed(ordinal - 1, 128)
    while (rows.nonEmpty) {
      rows.foreach { case (i, w, parent, expected) =>
        require(i == ordinal && parent == root, "bootstrap completed index has gaps")
        val spec = spool.spec(w)
        // Ranges must tile: the first lower is null and each later lower equals the previous
        // upper, for example a window with upper "100" must be followed by one with lower "100".
        require(lower(spec) == bound, "bootstrap completed ranges have gaps/overlaps")
        val manifest = spool.manifest(w).get
        verifyWindow(w, manifest)
        // Each digest chains parent root, index, window name and manifest hash, so altering one
        // window changes every later root and fails here.
        val digest = MySQLCdcGroup.hash(parent + "|" + i.toString + "|" + w + "|" + MySQLCdcGroup.hash(manifest))
        require(expected == digest, "bootstrap completion root corrupted")
        val pages = manifest.parseJson.asJsObject.fields("pages").asInstanceOf[JsArray].elements.size
        (0 until math.max(1, pages)).foreach { p =>
          target.verifyPage(w, p, manifest,
            if (pages == 0) Vector.empty else spool.verifyFinal(w, p, manifest))
        }
        root = expected
        bound = Some(number(spec, "upper"))
        ordinal += 1
      }
      rows = spool.completed(ordinal - 1, 128)
    }
    // The walk must end exactly at the Journal's index, completionRoot and upper, so a missing
    // trailing window or an unfinished range fails.
    require(ordinal == s.index && root == s.completionRoot && bound == s.upper,
      "bootstrap baseline coverage proof incomplete")
    val f = logStore.fence(s.fence.get).get
    require(f.covered, "activation fence not covered")
    // Groups from the subscription's B sequence through fence F are what finite replay sent to the
    // sink; each is checked against the target with its batch's upper bound.
    var after = logStore.subscription(id).get.bSequence.get
    var entries = logStore.readThrough(id, after, f.id, limits.groupBatch)
    while (entries.nonEmpty) {
      val b = log.readBatch(id, after, entries.size, "source", s.executionId, 0).get
      b.rows.foreach(g => target.verifyGroup(g, b.cursor.upperBound))
      after = entries.last.sequence
      entries = logStore.readThrough(id, after, f.id, limits.groupBatch)
    }
    // The proof binds the definition hash, baseline root, window count, B and F points, F's
    // sequence and schema; later audits require target.activation to contain this same string.
    canonical(JsObject(
      "version" -> JsNumber(1),
      "bootstrap" -> JsString(id),
      "definition" -> JsString(MySQLCdcGroup.hash(boundDefinition)),
      "baselineRoot" -> JsString(root),
      "windows" -> JsNumber(ordinal),
      "B" -> logStore.subscription(id).get.b.get.json.parseJson,
      "F" -> f.point.get.json.parseJson,
      "fenceSequence" -> JsNumber(f.sequence.get),
      "schema" -> JsString(source.codec.schemaId)
    ))
  }
  /**
   * Advances the scan from whatever the Journal records. It plans a window, scans and seals it,
   * applies its pages, and then completes it. Once nextLower reaches upper, it takes fence F and
   * switches to REPLAYING.
   */
  private def scanStep(): Unit = {
    var s = state
    // All ranges are covered: F marks where finite replay ends, and replay starts from the
    // subscription's B sequence.
    if (s.window.isEmpty && s.planned && s.nextLower == s.upper) {
      emit("BEFORE_F")
      val f = fence(s"${id}_F", "F", context("F"))
      emit("F_READY", "sequence" -> JsNumber(f.sequence.get))
      update(_.copy(phase = "REPLAYING", fence = Some(f.id), deltaAfter = logStore.subscription(id).get.bSequence.get))
      return
    }
    if (s.window.isEmpty) {
      // The source chooses the next upper from nextLower, the planned upper and chunkRows; the
      // attempt suffix gives a retried window a new name, for example id_3_0 then id_3_1.
      val u = source.nextUpper(s.nextLower, s.upper.get, limits.chunkRows)
      val w = s"${id}_${s.index}_${s.attempt}"
      val spec = canonical(JsObject(
        "index" -> JsNumber(s.index),
        "lower" -> s.nextLower.map(JsString(_)).getOrElse(JsNull),
        "upper" -> JsString(u),
        "schema" -> JsString(source.codec.schemaId)))
      // The spec is registered before the Journal names the window, so a recorded window always
      // has a spec to re-read on resume.
      spool.register(w, spec)
      s = update(_.copy(window = Some(w), manifest = None, appliedPage = 0))
      emit("WINDOW_REGISTERED", "window" -> JsString(w), "spec" -> spec.parseJson)
    }
    val w = s.window.get
    val spec = spool.spec(w)
    var manifest = spool.manifest(w)
    // No manifest yet, so the window is scanned from scratch. LOW is taken before reading and HIGH
    // after, so any change made while the snapshot was read lies in the log between them.
    if (manifest.isEmpty) {
      val low = fence(s"${w}_L", "LOW", context(w))
      admission.reading {
        source.scan(w, lower(spec), number(spec, "upper"), limits.pageRows, spool, () => canceled)
      }
      emit("READ_CLOSED", "window" -> JsString(w))
      // A canceled scan leaves the window unsealed; the cancel path takes over on the next pass.
      if (canceled) return
      val high = fence(s"${w}_H", "HIGH", context(w))
      // The fold starts from the RAW snapshot pages and then applies each log group between LOW
      // and HIGH, given the window bounds, the windowBytes cap and the primary key.
      val fold = new BootstrapFold(lower(spec), number(spec, "upper"), limits.windowBytes, source.codec.primaryKey)
      val rawHashes = Vector.newBuilder[JsValue]
      (0 until spool.pageCount(w, "RAW")).foreach { p =>
        val rows = spool.page(w, "RAW", p)
        fold.snapshot(rows)
        rawHashes += JsString(MySQLCdcGroup.hash(canonical(JsArray(rows))))
      }
      // Reads groups after LOW through HIGH in groupBatch chunks until an empty read; root and
      // count use the same chain that verifyWindow recomputes.
      var after = low.sequence.get
      var more = true
      var count = 0L
      var root = ""
      while (more) {
        val entries = logStore.readThrough(id, after, high.id, limits.groupBatch)
        more = entries.nonEmpty
        entries.foreach { r =>
          r.group.members.foreach { case (_, e) => fold.event(e.op.code, e.key, e.after) }
          root = MySQLCdcGroup.hash(root + r.group.canonicalJson)
          count += 1
          after = r.sequence
          emit("FOLD_GROUP", "window" -> JsString(w), "sequence" -> JsNumber(r.sequence))
        }
      }
      val proof = canonical(JsObject(
        "LOW" -> low.point.get.json.parseJson,
        "HIGH" -> high.point.get.json.parseJson,
        "lowSequence" -> JsNumber(low.sequence.get),
        "highSequence" -> JsNumber(high.sequence.get),
        "rawPages" -> JsArray(rawHashes.result()),
        "groups" -> JsNumber(count),
        "groupRoot" -> JsString(root)))
      // Seals the proof with the folded rows split into final pages of pageRows rows; the returned
      // manifest is verified again before any page is applied.
      manifest = Some(spool.seal(w, proof, fold.result, limits.pageRows))
      emit("SEALED", "window" -> JsString(w), "manifest" -> manifest.get.parseJson)
    }
    val m = manifest.get
    verifyWindow(w, m)
    // The manifest hash is written once, so a different sealed output on a later pass fails
    // instead of being applied over the recorded one.
    if (state.manifest.isEmpty) update(_.copy(manifest = Some(MySQLCdcGroup.hash(m))))
    require(state.manifest.contains(MySQLCdcGroup.hash(m)), "Journal sealed output identity changed")
    // Page count from the manifest; pages below appliedPage were written before and are
    // re-verified against the target before any further write.
    val pages = m.parseJson.asJsObject.fields("pages").asInstanceOf[JsArray].elements.size
    (0 until state.appliedPage).foreach(p =>
      target.verifyPage(w, p, m, if (pages == 0) Vector.empty else spool.verifyFinal(w, p, m)))
    // Applies at least one page, an empty page 0 for an empty window; appliedPage advances only
    // after applyPage returns, so a crash in between re-applies that page on resume.
    while (state.appliedPage < math.max(1, pages) && !canceled) {
      val p = state.appliedPage
      val rows = if (pages == 0) Vector.empty else spool.verifyFinal(w, p, m)
      admission.writing {
        val fresh = target.applyPage(w, p, m, rows)
        emit("BASELINE_T", "window" -> JsString(w), "page" -> JsNumber(p), "new" -> JsBoolean(fresh))
      }
      update(_.copy(appliedPage = p + 1))
    }
    if (!canceled) {
      // Completion chains this window onto the stored root, then the Journal moves nextLower to
      // this upper and resets attempt, window, manifest and appliedPage for the next window.
      val root = spool.complete(state.index, w, state.completionRoot)
      update(x => x.copy(nextLower = Some(number(spec, "upper")), index = x.index + 1, attempt = 0,
        window = None, manifest = None, appliedPage = 0, completionRoot = root))
      emit("WINDOW_COMPLETE", "window" -> JsString(w))
      if (state.nextLower == state.upper) emit("LAST_WINDOW_COMPLETE", "window" -> JsString(w))
    }
  }
  /**
   * Replays one batch of groups after deltaAfter, through fence F when tail is false and unbounded
   * when true; returns false when nothing is left.
   */
  private def replay(tail: Boolean): Boolean = {
    val s = state
    val entries =
      if (tail) logStore.read(id, s.deltaAfter, limits.groupBatch)
      else logStore.readThrough(id, s.deltaAfter, s.fence.get, limits.groupBatch)
    if (entries.isEmpty) false
    else {
      // batchSequence comes from the Journal, so a batch re-sent after a crash keeps its number;
      // the size check fails when the batch no longer matches the log entries.
      val b = log.readBatch(id, s.deltaAfter, entries.size, "source", s.executionId, s.batchSequence).get
      require(b.rows.size == entries.size, "capture finite replay moved")
      admission.writing {
        waitSink(sink.commitBatch(sinkNode, id, s.executionId, b, b.rows, _ => ()))
        emit("REPLAY_T", "batchSequence" -> JsNumber(b.batchSequence), "groups" -> JsNumber(b.rows.size),
          "lastSequence" -> JsNumber(entries.last.sequence))
      }
      // deltaAfter moves only after the sink commit, so a failure before this line replays the
      // same groups again.
      update(_.copy(deltaAfter = entries.last.sequence, batchSequence = s.batchSequence + 1))
      true
    }
  }
  /**
   * Blocking cancel used by run: it ends a pending subscription or unsubscribes a ready one and
   * waits for K, drains remaining groups to an activated target, and then marks CANCELED.
   */
  private def cancelStep(): Unit = {
    val s = logStore.subscription(id)
    s.foreach { sub =>
      if (sub.status == "B_PENDING") logStore.cancelPending(id)
      else if (sub.status == "CAPTURE_READY") {
        capture.unsubscribe(id)
        poll("K")(logStore.subscription(id).exists(_.k.nonEmpty))
      }
    }
    val finalSub = logStore.subscription(id)
    if (target.activation.nonEmpty && finalSub.exists(_.k.nonEmpty))
      while (replay(tail = true)) {}
    update(_.copy(phase = "CANCELED"))
    emit("CANCELED", "K" -> finalSub.flatMap(_.k).map(_.json.parseJson).getOrElse(JsNull))
  }
  /**
   * State carried between step calls; step is synchronized, so these fields change only under the
   * instance lock.
   */
  private var stepPrepared = false
  /**
   * Progress after the last step that released its permit; the next step requires the Journal to
   * still match it.
   */
  private var stepLastClean: Option[BootstrapProgress] = None
  private var stepLastObserved: Option[BootstrapProgress] = None
  /**
   * Once set, every later step returns at once without work, because a lock or permit release was
   * not confirmed.
   */
  private var stepReleaseUnknown = false
  /**
   * True while a step-mode restart must re-prove state before ordinary work resumes; it stays set
   * only for STREAMING.
   */
  private var stepRestoring = false
  private var stepAudit: Option[StepAudit] = None
  private var stepCancelIssued = false

  /** Resumable full-baseline audit, advanced by one bounded unit per call. */
  private final class StepAudit(val accepted: BootstrapProgress) {
    private var ordinal = 0L
    private var root = ""
    private var bound: Option[String] = None
    private var baseline = true
    /**
     * The subscription and fence F are fixed when the audit starts, and F must already be covered.
     */
    private val sub = logStore.subscription(id).get
    private val f = logStore.fence(accepted.fence.get).get
    require(f.covered, "activation fence not covered")
    private var after = sub.bSequence.get
    private var finite = true
    private var proof: Option[String] = None
    /**
     * Each call does one unit: one completed window, one group batch up to F, or one streaming
     * batch. It returns the proof only when the whole audit for the accepted phase is finished.
     */
    def advance(): Option[String] = {
      if (baseline) {
        val rows = spool.completed(ordinal - 1, 1)
        if (rows.nonEmpty) {
          val (i, w, parent, expected) = rows.head
          require(i == ordinal && parent == root, "bootstrap completed index has gaps")
          val spec = spool.spec(w)
          require(lower(spec) == bound, "bootstrap completed ranges have gaps/overlaps")
          val manifest = spool.manifest(w).get
          verifyWindow(w, manifest)
          val digest = MySQLCdcGroup.hash(parent + "|" + i.toString + "|" + w + "|" + MySQLCdcGroup.hash(manifest))
          require(expected == digest, "bootstrap completion root corrupted")
          val pages = manifest.parseJson.asJsObject.fields("pages").asInstanceOf[JsArray].elements.size
          (0 until math.max(1, pages)).foreach { p =>
            target.verifyPage(w, p, manifest,
              if (pages == 0) Vector.empty else spool.verifyFinal(w, p, manifest))
          }
          root = expected
          bound = Some(number(spec, "upper"))
          ordinal += 1
          None
        } else {
          // The baseline walk is finished, so it must land exactly on the accepted index, root and
          // upper before group checks begin.
          require(ordinal == accepted.index && root == accepted.completionRoot && bound == accepted.upper,
            "bootstrap baseline coverage proof incomplete")
          baseline = false
          None
        }
      } else if (finite) {
        val entries = logStore.readThrough(id, after, f.id, limits.groupBatch)
        if (entries.nonEmpty) {
          val b = log.readBatch(id, after, entries.size, "source", accepted.executionId, 0).get
          b.rows.foreach(g => target.verifyGroup(g, b.cursor.upperBound))
          after = entries.last.sequence
          None
        } else {
          val canonicalProof = canonical(JsObject(
            "version" -> JsNumber(1),
            "bootstrap" -> JsString(id),
            "definition" -> JsString(MySQLCdcGroup.hash(boundDefinition)),
            "baselineRoot" -> JsString(root),
            "windows" -> JsNumber(ordinal),
            "B" -> sub.b.get.json.parseJson,
            "F" -> f.point.get.json.parseJson,
            "fenceSequence" -> JsNumber(f.sequence.get),
            "schema" -> JsString(source.codec.schemaId)
          ))
          proof = Some(canonicalProof)
          finite = false
          after = f.sequence.get
          // For STREAMING the proof must already be the target's activation; it is returned now
          // only when nothing was streamed past F, that is when deltaAfter equals F's sequence.
          if (accepted.phase == "STREAMING") {
            require(target.activation.contains(canonicalProof), "durable STREAMING has no target activation proof")
            if (after == accepted.deltaAfter) proof else None
          } else proof
        }
      } else if (accepted.phase == "STREAMING") {
        // Verifies groups streamed after F, stopping at the accepted deltaAfter; running out
        // before reaching it means the log no longer holds what the Journal says was replayed.
        val entries = logStore.read(id, after, limits.groupBatch).takeWhile(_.sequence <= accepted.deltaAfter)
        if (entries.nonEmpty) {
          val b = log.readBatch(id, after, entries.size, "source", accepted.executionId, 0).get
          b.rows.foreach(g => target.verifyGroup(g, b.cursor.upperBound))
          after = entries.last.sequence
          if (after == accepted.deltaAfter) proof else None
        } else {
          require(after == accepted.deltaAfter, "streaming Journal cursor is not retained in L")
          proof
        }
      } else proof
    }
  }

  /** One non-blocking cancel move; true when it changed something. */
  private def scheduledCancel(): Boolean = {
    // Makes a small, non-waiting move per call: cancel a pending subscription, issue unsubscribe
    // once, drain one tail batch, or mark CANCELED. It returns false while capture is still
    // CAPTURE_READY.
    logStore.subscription(id) match {
      case Some(sub) if sub.status == "B_PENDING" =>
        try logStore.cancelPending(id)
        catch {
          // cancelPending can lose a race with capture turning ready; that counts as progress, and
          // the next call takes the unsubscribe path.
          case e: IllegalArgumentException if logStore.subscription(id).exists(_.status == "CAPTURE_READY") =>
            return true
        }
      case Some(sub) if sub.status == "CAPTURE_READY" =>
        // Unsubscribe is issued once per runner; until capture leaves CAPTURE_READY, later calls
        // report no work.
        if (stepCancelIssued) return false
        capture.unsubscribe(id)
        stepCancelIssued = true
        return true
      case _ =>
    }
    val sub = logStore.subscription(id)
    if (sub.exists(_.status == "CAPTURE_READY")) return false
    if (target.activation.nonEmpty && sub.exists(_.k.nonEmpty) && replay(tail = true)) return true
    update(_.copy(phase = "CANCELED"))
    emit("CANCELED", "K" -> sub.flatMap(_.k).map(_.json.parseJson).getOrElse(JsNull))
    true
  }

  /** Scan step that requests the activation fence without waiting for it. */
  private def scheduledScan(): Boolean = {
    val s = state
    // Unlike scanStep, fence F is requested on one call and its coverage checked on later calls,
    // returning false while pending; other scan stages run scanStep, which can still block on
    // window fences.
    if (s.window.isEmpty && s.planned && s.nextLower == s.upper) {
      val name = s"${id}_F"
      logStore.fence(name) match {
        case None =>
          emit("BEFORE_F")
          capture.requestFence(name, id, "F", context("F"))
          true
        case Some(f) if f.covered =>
          emit("F_READY", "sequence" -> JsNumber(f.sequence.get))
          update(_.copy(phase = "REPLAYING", fence = Some(f.id), deltaAfter = logStore.subscription(id).get.bSequence.get))
          true
        case _ => false
      }
    } else {
      scanStep()
      true
    }
  }

  def step(stop: () => Boolean = () => false, continuation: Option[BootstrapProgress] = None): BootstrapStepResult = this.synchronized {
    // After an unconfirmed release, answers with the last observed progress, no work, no release
    // and not complete.
    if (stepReleaseUnknown)
      return BootstrapStepResult(stepLastObserved.getOrElse(state), false, false, 0L, false)
    val initial = state
    // Stop or a terminal phase returns before any permit or lock is taken.
    if (stop() || Set("PAUSED", "CANCELED").contains(initial.phase)) {
      return BootstrapStepResult(initial, false, true, 0L)
    }
    // Capture is not ready yet: health is checked, and the caller is told to retry after 250 ms.
    if (capture.cachedStartupEvidence().phase != "ADMISSION_READY") {
      healthy()
      return BootstrapStepResult(initial, false, true, 250L, false)
    }
    // The permit is taken before the lock, and the outer finally returns it only while release
    // stays true.
    admission.reserveRun()
    val lease = new BootstrapJdbc(leaseOpen, 1)
    var release = true
    var didWork = false
    var complete = true
    try lease.connection { c =>
      // Same name as in run, so one session at a time can drive this bootstrap; GET_LOCK with
      // timeout 0 fails at once when another session holds it, and the 50-character name fits
      // MySQL's 64-character limit.
      val name = "bootstrap-" + MySQLCdcGroup.hash(logStore.captureId + "|" + id).take(40)
      val acquired = lease.query(c, "SELECT GET_LOCK(?,0) AS acquired", name).head("acquired") == "1"
      require(acquired, "bootstrap already running")
      try {
        val before = state
        // The caller's continuation, or this runner's last clean progress, must still equal the
        // Journal, otherwise the step fails before doing anything.
        val proof = stepLastClean.orElse(continuation)
        proof.foreach(p => require(BootstrapStepContinuation.matches(p, before),
          "clean bootstrap step no longer matches Journal"))
        // First step only: binds spool, source and target, then records or checks the definition
        // hash. Without a known clean progress, the Journal may reflect an interrupted session, so
        // a recovery is counted and restoring starts.
        if (!stepPrepared) {
          spool.initialize(boundDefinition, before.definition.nonEmpty)
          source.validate(Some(logStore.lineage))
          target.claim()
          if (before.definition.isEmpty)
            update(_.copy(definition = MySQLCdcGroup.hash(boundDefinition), executionId = UUID.randomUUID().toString))
          else {
            require(before.definition == MySQLCdcGroup.hash(boundDefinition), "bootstrap definition changed")
            if (proof.isEmpty) {
              recover(ExecutionFailure.Interrupted)
              stepRestoring = true
            } else if (before.phase == "STREAMING")
              require(target.activation.nonEmpty, "durable STREAMING has no target activation proof")
          }
          stepPrepared = true
          emit("BOOTSTRAP_REGISTERED", "executionId" -> JsString(state.executionId))
        }
        if (!Set("PAUSED", "CANCELED").contains(state.phase) && !stop()) {
          healthy()
          if (canceled) {
            stepAudit = None
            didWork = scheduledCancel()
          } else {
            val s = state
            // While restoring, a window that never sealed is abandoned and rescanned under the
            // next attempt name with the same spec, so its partial RAW pages are not reused.
            if (stepRestoring && s.window.nonEmpty && spool.manifest(s.window.get).isEmpty) {
              val old = s.window.get
              val next = s"${id}_${s.index}_${s.attempt + 1}"
              spool.register(next, spool.spec(old))
              update(_.copy(attempt = s.attempt + 1, window = Some(next), manifest = None, appliedPage = 0))
              emit("ABANDONED", "window" -> JsString(old))
              didWork = true
            }
            // Only STREAMING needs the stepwise audit; other phases go straight back to their
            // normal work.
            if (stepRestoring && state.phase != "STREAMING") stepRestoring = false
            if (stepRestoring) {
              if (stepAudit.isEmpty) stepAudit = Some(new StepAudit(state))
              if (stepAudit.get.advance().nonEmpty) {
                stepAudit = None
                stepRestoring = false
              }
              didWork = true
              complete = !stepRestoring
            } else if (logStore.subscription(id).isEmpty) {
              capture.subscribe(id, table, generation)
              didWork = true
            } else if (logStore.subscription(id).exists(_.b.isEmpty)) {
              complete = false
            } else if (state.planned) {
              state.phase match {
                case "REPLAYING" =>
                  // When finite replay reaches F, deltaAfter is set to F's sequence, where
                  // streaming continues after activation.
                  if (!replay(tail = false))
                    update(_.copy(phase = "ACTIVATING", deltaAfter = logStore.fence(state.fence.get).get.sequence.get))
                  didWork = true
                case "STREAMING" => didWork = replay(tail = true)
                case "ACTIVATING" =>
                  // The proof is built one audit unit per step. activate runs only when the proof
                  // is complete and neither cancel nor stop is pending, and the Journal moves to
                  // STREAMING afterwards.
                  if (stepAudit.isEmpty) stepAudit = Some(new StepAudit(state))
                  stepAudit.get.advance().foreach { proof =>
                    emit("BEFORE_ACTIVATE", "proof" -> proof.parseJson)
                    if (!canceled && !stop()) {
                      target.activate(proof)
                      emit("ACTIVATION_T", "proof" -> proof.parseJson)
                      if (!canceled) {
                        val accepted = update(_.copy(phase = "STREAMING"))
                        if (accepted.phase == "STREAMING") emit("STREAMING", "proof" -> proof.parseJson)
                      }
                    }
                    stepAudit = None
                  }
                  didWork = true
                  complete = state.phase == "STREAMING"
                case "SCANNING" => didWork = scheduledScan()
                case o => throw new IllegalArgumentException(s"unexpected bootstrap phase: $o")
              }
            } else {
              // First planning: the source's current maximum becomes the fixed upper bound of the
              // whole baseline scan.
              val upper = source.maximum()
              update(_.copy(phase = "SCANNING", upper = upper, planned = true))
              didWork = true
            }
          }
        }
      } catch {
        // Retryable failures with confirmed release and healthy capture count a recovery and
        // restore on the next step; anything else pauses, and an unconfirmed release keeps the run
        // permit.
        case NonFatal(t) =>
          val failure = ExecutionFailure.from(t, "bootstrap-step")
          emit("FAILURE", "code" -> JsString(failure.code), "error" -> JsString(t.toString))
          stepAudit = None
          if (failure.releaseConfirmed && ExecutionFailure.Retryable(failure.code) && capture.failure.isEmpty) {
            recover(failure.code)
            stepRestoring = true
          } else {
            release = failure.releaseConfirmed
            update(_.copy(phase = "PAUSED", failure = Some(failure.code)))
          }
      } finally {
        // The named lock is released on every exit from the body; an unconfirmed release is thrown
        // to the outer handler.
        releaseLease(lease, c, name, "bootstrap-step-lease")
      }
    } catch {
      case NonFatal(t) =>
        // Any failure whose release is unconfirmed, including the lock release, keeps the run
        // permit and leaves later steps inert.
        if (!ExecutionFailure.from(t, "bootstrap-step-close").releaseConfirmed) {
          release = false
          stepReleaseUnknown = true
        }
        throw t
    } finally if (release) admission.releaseRun()
    // The delay is 0 after work and 250 ms otherwise; complete is withheld while restoring.
    val accepted = state
    stepLastObserved = Some(accepted)
    if (!release) stepReleaseUnknown = true
    if (release) stepLastClean = Some(accepted)
    BootstrapStepResult(accepted, didWork, release,
      if (didWork) 0L else 250L, complete && !stepRestoring)
  }

  /** Drive this lease-owned runner until stopped, paused or canceled. */
  def run(stop: () => Boolean = () => false): Unit = {
    admission.reserveRun()
    val lease = new BootstrapJdbc(leaseOpen, 1)
    var release = true
    try lease.connection { c =>
      val name = "bootstrap-" + MySQLCdcGroup.hash(logStore.captureId + "|" + id).take(40)
      require(lease.query(c, "SELECT GET_LOCK(?,0) AS acquired", name).head("acquired") == "1",
        "bootstrap already running")
      try {
        // Each session binds spool, source and target before reading the phase.
        spool.initialize(boundDefinition, state.definition.nonEmpty)
        source.validate(Some(logStore.lineage))
        target.claim()
        val s = state
        // Returns here and below leave through the finally blocks, which release the named lock
        // and then the run permit.
        if (s.phase == "CANCELED" || s.phase == "PAUSED") return
        if (s.definition.isEmpty)
          update(_.copy(definition = MySQLCdcGroup.hash(boundDefinition), executionId = UUID.randomUUID().toString))
        else {
          require(s.definition == MySQLCdcGroup.hash(boundDefinition), "bootstrap definition changed")
          // Every restart of an existing bootstrap counts a recovery against the same budget as
          // retryable failures, so repeated restarts end in PAUSED.
          recover(ExecutionFailure.Interrupted)
        }
        if (state.phase == "PAUSED") return
        // Resuming STREAMING first re-proves the baseline and finite replay with audit, checks
        // that the target holds that proof, and then verifies every group streamed from F up to
        // deltaAfter.
        if (state.phase == "STREAMING") {
          val proof = audit()
          require(target.activation.contains(proof), "durable STREAMING has no target activation proof")
          var after = logStore.fence(state.fence.get).get.sequence.get
          val last = state.deltaAfter
          var entries = logStore.read(id, after, limits.groupBatch).takeWhile(_.sequence <= last)
          while (entries.nonEmpty) {
            val b = log.readBatch(id, after, entries.size, "source", state.executionId, 0).get
            b.rows.foreach(g => target.verifyGroup(g, b.cursor.upperBound))
            after = entries.last.sequence
            entries = logStore.read(id, after, limits.groupBatch).takeWhile(_.sequence <= last)
          }
          require(after == last, "streaming Journal cursor is not retained in L")
        }
        emit("BOOTSTRAP_REGISTERED", "executionId" -> JsString(state.executionId))
        if (!canceled) {
          // Waits up to 90 seconds in 250 ms sleeps for capture admission; the subscription and B
          // must exist before the upper bound is planned.
          val readyDeadline = System.nanoTime + 90L * 1000 * 1000 * 1000
          while (!canceled && !stop() && capture.startupEvidence.phase != "ADMISSION_READY") {
            healthy()
            require(System.nanoTime < readyDeadline, "capture admission wait expired")
            Thread.sleep(250)
          }
          if (stop()) return ()
          if (!canceled) capture.subscribe(id, table, generation)
          if (!canceled) poll("B")(logStore.subscription(id).exists(_.b.nonEmpty))
          if (!canceled && !state.planned) {
            val upper = source.maximum()
            update(_.copy(phase = "SCANNING", upper = upper, planned = true))
          }
        }
        // Makes the first pass abandon an unsealed window, and is set again after each retryable
        // failure.
        var recovering = true
        while (!stop() && !Set("PAUSED", "CANCELED").contains(state.phase)) try {
          healthy()
          if (canceled) cancelStep()
          else {
            if (recovering) {
              val p = state
              p.window.foreach { w =>
                if (spool.manifest(w).isEmpty) {
                  val next = s"${id}_${p.index}_${p.attempt + 1}"
                  spool.register(next, spool.spec(w))
                  update(_.copy(attempt = p.attempt + 1, window = Some(next), manifest = None, appliedPage = 0))
                  emit("ABANDONED", "window" -> JsString(w))
                }
              }
              recovering = false
            }
            state.phase match {
              case "REPLAYING" =>
                if (!replay(tail = false)) update(_.copy(phase = "ACTIVATING", deltaAfter = logStore.fence(state.fence.get).get.sequence.get))
              case "STREAMING" =>
                // Idle streaming sleeps 50 ms between empty tail reads.
                if (!replay(tail = true)) Thread.sleep(50)
              case "ACTIVATING" =>
                // Unlike step, the whole audit runs in one pass before activation.
                val proof = audit()
                emit("BEFORE_ACTIVATE", "proof" -> proof.parseJson)
                if (!canceled) {
                  target.activate(proof)
                  emit("ACTIVATION_T", "proof" -> proof.parseJson)
                  if (!canceled) {
                    val accepted = update(_.copy(phase = "STREAMING"))
                    if (accepted.phase == "STREAMING") emit("STREAMING", "proof" -> proof.parseJson)
                  }
                }
              case "SCANNING" => scanStep()
              case o => throw new IllegalArgumentException(s"unexpected bootstrap phase: $o")
            }
          }
        } catch {
          case NonFatal(t) =>
            val failure = ExecutionFailure.from(t, "bootstrap")
            emit("FAILURE", "code" -> JsString(failure.code), "error" -> JsString(t.toString))
            // A failure during cancel still finishes the cancel when release is confirmed and
            // capture is healthy; retryable ones recover, the rest pause, and an unconfirmed
            // release keeps the permit.
            if (canceled && failure.releaseConfirmed && capture.failure.isEmpty) {
              cancelStep()
            } else if (failure.releaseConfirmed && ExecutionFailure.Retryable(failure.code) && capture.failure.isEmpty) {
              recover(failure.code); recovering = true } else {
              release = failure.releaseConfirmed
              update(_.copy(phase = "PAUSED", failure = Some(failure.code)))
            }
        }
      } catch {
        // Failures while preparing, or thrown from the loop's own failure handling, pause the
        // bootstrap, and release follows the failure's confirmation.
        case NonFatal(t) =>
          val failure = ExecutionFailure.from(t, "bootstrap-prepare")
          release = failure.releaseConfirmed
          emit("FAILURE", "code" -> JsString(failure.code), "error" -> JsString(t.toString))
          update(_.copy(phase = "PAUSED", failure = Some(failure.code)))
      } finally {
        releaseLease(lease, c, name, "bootstrap-session-lease")
      }
    } catch {
      case NonFatal(t) =>
        // An unconfirmed release, including from the lock release, keeps the run permit before the
        // error is rethrown.
        if (!ExecutionFailure.from(t, "bootstrap-session-close").releaseConfirmed) release = false
        throw t
    } finally if (release) admission.releaseRun()
  }
}
