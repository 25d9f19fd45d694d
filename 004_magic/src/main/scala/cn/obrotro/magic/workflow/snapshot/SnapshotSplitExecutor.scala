/*
 * Copies a snapshot from a split-capable source into a checkpointed sink and journals every step
 * through the run context, so a later run resumes where an earlier one stopped. The first run
 * reads its size settings, finds an upper boundary and stores a plan tied to a fingerprint of the
 * revision and both node configs. Work then goes window by window: splits are registered up to
 * WindowSize, pending ones run concurrently up to the plan's parallelism, and a fully completed
 * window is retired before the next is filled. Each stage calls active() first, which refuses all
 * new work once a release could not be confirmed.
 */
package cn.obrotro.magic.workflow.snapshot

import cn.obrotro.magic.workflow.checkpoint.{AlreadyCommitted, Committed}
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}
import cn.obrotro.magic.workflow.execution.SnapshotSplitRunContext
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.spi.*
import org.apache.pekko.Done
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.stream.scaladsl.Sink
import org.apache.pekko.stream.{Attributes, Materializer}
import spray.json.{JsArray, JsObject, JsString, JsValue}

import java.util.concurrent.atomic.AtomicBoolean
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.control.NonFatal
import scala.util.{Failure, Success}

final class SnapshotSplitExecutor(
  source: CheckpointedNodeSource & SnapshotSplitSource,
  sink: CheckpointedNodeSink,
  sourceNode: Node,
  sinkNode: Node,
  workflowId: String,
  executionId: String,
  revision: Long,
  context: SnapshotSplitRunContext,
  ensureActive: () => Future[Done],
  install: BatchSourceSession => Unit,
  remove: BatchSourceSession => Unit,
  onLog: String => Unit,
  blockingEc: ExecutionContext,
  closeEc: ExecutionContext,
  cancelled: () => Boolean = () => false,
  releaseUnconfirmed: Throwable => Unit = _ => ()
)(implicit system: ActorSystem[?], ec: ExecutionContext, materializer: Materializer):
  // Set once a resource release could not be confirmed; blocks any further snapshot work.
  private val unsafeRelease = AtomicBoolean(false)
  /**
   * Once the flag is set this fails with ReleaseUnknown without calling ensureActive; otherwise it
   * defers to ensureActive.
   */
  private def active(): Future[Done] =
    if unsafeRelease.get then
      Future.failed(CdcExecutionException(ExecutionFailure(
        ExecutionFailure.ReleaseUnknown, "snapshot-admission", releaseConfirmed = false), IllegalStateException(
        "new snapshot work blocked by unconfirmed release")))
    else ensureActive()
  /**
   * A missing key gives the default, and only whole numbers from 1 to max are accepted; with max
   * 10000, the values 0, 1.5 and 20000 all throw.
   */
  private def positive(name: String, default: Int, max: Int): Int = sourceNode.config.fields.get(name) match
    case None => default
    case Some(spray.json.JsNumber(value)) if value.isValidInt && value.toInt > 0 && value.toInt <= max =>
      value.toInt
    case _ => throw IllegalArgumentException(s"invalid split snapshot $name")

  // Stable JSON rendering with sorted keys and without password settings.
  private def canonical(value: JsValue): String = value match
    case JsObject(fields) =>
      // Password keys are dropped at every depth, so changing a password leaves the fingerprint
      // unchanged; sorting makes key order irrelevant.
      fields.toVector.filterNot { case (k, _) => Set("password", "passwordEnv").contains(k) }.sortBy(_._1).map {
        case (k, v) => JsString(k).compactPrint + ":" + canonical(v)
      }.mkString("{", ",", "}")
    case JsArray(values) => values.map(canonical).mkString("[", ",", "]")
    case other => other.compactPrint
  /**
   * Any change to the revision, a node id or a non-password setting yields a new hash, and execute
   * then refuses to resume the stored plan.
   */
  private val fingerprint = SnapshotSplitState.sha256(
    s"$revision|${sourceNode.id}|${canonical(sourceNode.config)}|${sinkNode.id}|${canonical(sinkNode.config)}")

  /**
   * CdcExecutionException passes through unchanged; any other non-fatal journal error becomes
   * ProgressUnknown at "snapshot-journal".
   */
  private def write(update: SnapshotSplitUpdate): Future[SnapshotSplitState] =
    context.update(update).recoverWith {
      case error: CdcExecutionException => Future.failed(error)
      case NonFatal(error) => Future.failed(CdcExecutionException(ExecutionFailure(
        ExecutionFailure.ProgressUnknown, "snapshot-journal"), error))
    }
  private def state(): Future[SnapshotSplitState] =
    // State is only read this way after initialization, so an absent record is treated as an
    // error.
    context.read().map(_.getOrElse(throw IllegalStateException("snapshot state disappeared")))

  /**
   * The failure reports the release as confirmed unless the caller passes false.
   */
  private def fail(code: String, release: Boolean = true): Nothing =
    throw CdcExecutionException(
      ExecutionFailure(code, "snapshot", releaseConfirmed = release),
      IllegalStateException(code))

  /**
   * Drives windows until enumeration finishes and returns the total number of committed rows.
   */
  def run(): Future[Long] = execute(oneWindow = false).map(_.rows)

  /**
   * Stops after retiring one window when more remains, returning Yielded instead of Completed.
   */
  def runWindow(): Future[SnapshotWindowOutcome] = execute(oneWindow = true)

  private def execute(oneWindow: Boolean): Future[SnapshotWindowOutcome] =
    for
      _ <- active()
      existing <- context.read()
      initialized <- existing match
        // A stored plan with another fingerprint is never resumed.
        case Some(s) if s.plan.fingerprint != fingerprint =>
          Future.failed(IllegalStateException("frozen snapshot definition changed"))
        case Some(s) => Future.successful(s)
        case None =>
          val size = positive("chunkSize", 1000, 10000)
          val splitRows = positive("splitRows", 100000, 1000000)
          // The require throws inside the future chain, so an invalid pair of sizes fails the
          // returned future.
          require(splitRows >= size, "splitRows must be >= chunkSize")
          val parallelism = positive("splitParallelism", 2, 8)
          val bytes = positive("maxPageBytes", 1048576, 16777216)
          source.discoverBoundary(sourceNode, None, onLog)(blockingEc).flatMap: upper =>
            // The plan id combines the execution, the fingerprint and the discovered upper bound.
            val id = SnapshotSplitState.sha256(s"$executionId|$fingerprint|${upper.upperBound}")
            write(InitializeSnapshotSplits(SnapshotSplitPlanState(
              id, sourceNode.id, fingerprint, upper.upperBound,
              size, splitRows, parallelism, bytes)))
      result <- windows(initialized, oneWindow)
    yield result

  /**
   * Recursive state machine that ends only when enumeration is finished and no splits remain.
   */
  private def windows(s: SnapshotSplitState, oneWindow: Boolean): Future[SnapshotWindowOutcome] =
    for
      _ <- active()
      result <-
        if s.enumerated && s.splits.isEmpty then
          // After FinishSnapshotEnumeration the window is empty, which ends the run.
          Future.successful(SnapshotWindowCompleted(s.rowsCommitted))
        else if s.splits.nonEmpty && s.splits.forall(_.completed) then
          // A window whose splits are all completed is retired, and the next window starts from
          // the returned state.
          write(RetireSnapshotWindow).flatMap: retired =>
            // runWindow yields here unless the retired window already reached the plan's upper
            // bound, in which case it continues until completion.
            if oneWindow && retired.nextLower != retired.plan.upper then
              Future.successful(SnapshotWindowYielded(retired.rowsCommitted))
            else windows(retired, oneWindow)
        else if s.splits.nonEmpty then
          // Run the pending splits of the window; the first failure, if any, fails the window.
          org.apache.pekko.stream.scaladsl.Source(s.splits.filterNot(_.completed))
            .mapAsyncUnordered(s.plan.parallelism)(progress => runSplit(split = progress.split)
              .map(_ => Option.empty[Throwable])
              .recover { case NonFatal(error) => Some(error) })
            .runWith(Sink.seq).flatMap(_.flatten.headOption match
              case Some(error) => Future.failed(error)
              case None => state().flatMap(windows(_, oneWindow)))
        else
          // An empty window is filled; if no split can be found, enumeration is marked finished.
          fillWindow(s).flatMap: filled =>
            if filled.splits.isEmpty then write(FinishSnapshotEnumeration).flatMap(windows(_, oneWindow))
            else windows(filled, oneWindow)
    yield result

  private def fillWindow(s: SnapshotSplitState): Future[SnapshotSplitState] =
    // Continues from the last registered split's upper bound, or from nextLower when the window is
    // empty.
    val lower = s.splits.lastOption.map(_.split.upper).orElse(s.nextLower)
    // Filling stops at WindowSize, when the plan has no upper bound, or when lower has reached it.
    if s.splits.size >= SnapshotSplitState.WindowSize || s.plan.upper.isEmpty || lower == s.plan.upper then
      Future.successful(s)
    else
      active().flatMap: _ =>
        source.discoverSplit(
          sourceNode, s.plan, lower, s.nextIndex + s.splits.size)(blockingEc).flatMap:
          case None => Future.successful(s)
          // Each split is journaled before the next one is discovered.
          case Some(split) => write(RegisterSnapshotSplit(split)).flatMap(fillWindow)

  /**
   * Re-reads state on every call, so a retry sees the attempts and checkpoint recorded by the
   * previous try.
   */
  private def runSplit(split: SnapshotSplit): Future[Done] =
    for
      _ <- active()
      s <- state()
      p = s.splits.find(_.split.id == split.id).get
      // A split blocked earlier fails with its stored code.
      _ = if p.blocked.nonEmpty then fail(p.blocked.get)
      // The first call starts the split. Later calls increase attempts while it is below 3; at 3
      // the split is blocked and fails with BudgetExhausted.
      _ <- if p.completed then Future.successful(Done) else
        (if !p.started then write(StartSnapshotSplit(split.id))
         else if p.attempts < 3 then write(RetrySnapshotSplit(split.id, p.attempts + 1))
         else write(BlockSnapshotSplit(split.id, ExecutionFailure.BudgetExhausted))
           .map(_ => fail(ExecutionFailure.BudgetExhausted))).flatMap: begun =>
          // Uses the progress returned by the write, which holds the latest checkpoint and attempt
          // count.
          val current = begun.splits.find(_.split.id == split.id).get
          (try attempt(begun.plan, current)
           catch case NonFatal(error) => Future.failed(error)).recoverWith:
            case NonFatal(error) =>
              val failure = ExecutionFailure.from(error, "snapshot")
              // An unconfirmed release blocks all later work through active() and is reported once
              // to releaseUnconfirmed.
              if !failure.releaseConfirmed then
                unsafeRelease.set(true)
                releaseUnconfirmed(error)
              // When cancelled, the error passes through without blocking the split.
              if cancelled() then Future.failed(error)
              else if failure.releaseConfirmed && ExecutionFailure.Retryable(failure.code) then
                // A retryable failure with a confirmed release reruns after 200 ms and goes back
                // through the attempt budget.
                org.apache.pekko.pattern.after(200.millis, system.classicSystem.scheduler)(runSplit(split))
              else write(BlockSnapshotSplit(split.id, failure.code)).flatMap(_ => Future.failed(error))
    yield Done

  /**
   * Opens a session from the split's checkpoint and installs it, so outside code can reach it
   * while it runs.
   */
  private def attempt(plan: SnapshotSplitPlanState, progress: SnapshotSplitProgress): Future[Done] =
    val session = source.openSplit(
      sourceNode, executionId, plan, progress.split, progress.checkpoint,
      onLog, closeEc)(blockingEc)
    install(session)
    // Tracks the commit of the page admitted last, so the split only ends after it has settled.
    val pageLock = Object()
    // Guarded by pageLock because it is written in the stream and read when the stream ends.
    var admittedPage: Future[Done] = Future.successful(Done)
    // An input buffer of 1 and mapAsync(1) keep one batch in flight: it is committed to the sink
    // and its page checkpoint is journaled before the next batch is pulled.
    val running =
      session.source
        .withAttributes(Attributes.inputBuffer(1, 1))
        .mapAsync(1): batch =>
          val drained = Promise[Done]()
          pageLock.synchronized { admittedPage = drained.future }
          val committing = for
            _ <- active()
            result <- sink.commitBatch(
              sinkNode, workflowId, executionId, batch, batch.rows, onLog)(blockingEc)
            // AlreadyCommitted still yields a checkpoint, so a batch replayed after a retry
            // advances progress.
            checkpoint = result match
              case Committed(value) => value
              case AlreadyCommitted(value) => value
            _ <- write(CommitSnapshotPage(checkpoint, progress.attempts))
          yield Done
          // drained settles with the commit's outcome, so the stream fails if the commit fails.
          committing.onComplete(drained.tryComplete)
          drained.future
        .runWith(Sink.ignore)
    // Waits for the last admitted page; a page failure takes precedence over the stream result.
    // The session must then close within 10 seconds or the attempt fails with ReleaseUnknown. Only
    // after a confirmed close does a successful attempt mark the split completed.
    running.transformWith(streamOutcome => pageLock.synchronized(admittedPage).transformWith: pageOutcome =>
      val outcome = pageOutcome match
        case Failure(_) => pageOutcome
        case Success(_) => streamOutcome
      val closed = session.close().map: _ =>
        remove(session)
        Done
      // The session must confirm its release within the timeout.
      val timeout = Promise[Done]()
      val timer = system.scheduler.scheduleOnce(10.seconds, new Runnable:
        override def run(): Unit =
          timeout.tryFailure(CdcExecutionException(ExecutionFailure(
            ExecutionFailure.ReleaseUnknown, "snapshot-release", releaseConfirmed = false),
            IllegalStateException("snapshot resource release unconfirmed"))))
      closed.onComplete(timeout.tryComplete)
      timeout.future.transformWith: released =>
        timer.cancel()
        released match
          case Failure(error) => Future.failed(CdcExecutionException(ExecutionFailure(
            ExecutionFailure.ReleaseUnknown, "snapshot-release", releaseConfirmed = false), error))
          case Success(_) => outcome match
            case Failure(error) => Future.failed(error)
            case Success(_) => active()
              .flatMap(_ => write(CompleteSnapshotSplit(
                progress.split.id, progress.attempts)))
              .map(_ => Done))
