/*
 * Exercises how workflow execution bounds the lifetime of sources and their resources: isolated
 * node catalogs, the Debezium batch bridge's asynchronous reads, ordered resource close, and
 * engine cancellation. The probe source and probe sink hand promises back to each test. Each test
 * completes those promises itself to step the engine through open, sink commit, checkpoint,
 * acknowledgement and close, checking at each step what may not have happened yet. One local actor
 * system and its dispatcher serve every test and are shut down in afterAll.
 */
package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.connectors.mysql.source.{CdcBatchCommitHandle, DebeziumBatchBridge}
import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.WorkflowFixtures
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, BatchCommitResult, BatchId, Committed, SnapshotBoundary, SourceBatch, SourceCursor}
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL
import cn.obrotro.magic.workflow.spi.{BatchSourceSession, CheckpointedNodeSink, CheckpointedNodeSource, NodeSink, NodeSource, SourceResourceScope}
import com.typesafe.config.ConfigFactory
import org.apache.pekko.{Done, NotUsed}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.stream.scaladsl.{Keep, Sink, Source}
import org.apache.pekko.stream.{KillSwitches, Materializer}
import org.scalatest.wordspec.AnyWordSpec

import scala.concurrent.duration.*
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.{Await, ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters.*

/**
 * Each test builds its own engine, bridge, scope and promises, so only the actor system and its
 * execution context are shared between tests.
 */
class SessionBoundarySpec extends AnyWordSpec with STSpec:

  /**
   * Forces the local actor provider on top of the application-test settings, so the specs never
   * need cluster or remote configuration.
   */
  implicit private val system: ActorSystem[Nothing] = ActorSystem(
    Behaviors.empty,
    "session-boundaries",
    ConfigFactory.parseString("pekko.actor.provider=local")
      .withFallback(ConfigFactory.load("application-test")))
  implicit private val ec: ExecutionContext = system.executionContext

  "instance catalogs" should {
    "keep overrides and validator decisions isolated, with stable adapter identity" in {
      val original   = NodeRegistry.builtins
      val extra      = new ProbeSource:
        override val nodeType: String = "test.private"
      // withSource must return a new catalog: the next two assertions check that neither the
      // receiver nor a fresh builtins catalog gains the private type.
      val modified      = original.withSource(extra)
      modified.findSource(extra.nodeType).get should be theSameInstanceAs extra
      original.findSource(extra.nodeType) shouldBe None
      NodeRegistry.builtins.findSource(extra.nodeType) shouldBe None
      // Source nodes get the private type and every other node becomes console.log, so the
      // workflow can only validate against a catalog that holds the extra source.
      val nodes = WorkflowFixtures.mysqlCdcWorkflow.nodes.map { node =>
        if node.role == "source" then node.copy(nodeType = extra.nodeType)
        else node.copy(nodeType = "console.log")
      }
      val workflow      = WorkflowFixtures.mysqlCdcWorkflow.copy(nodes = nodes)
      WorkflowValidator.validate(workflow, original).isLeft shouldBe true
      // The last check expects each access to builtins to build its own mysql.cdc adapter, so
      // separate catalogs share no adapter instance.
      WorkflowValidator.validate(workflow, modified).isRight shouldBe true
      (original.findSource("mysql.cdc").get eq
        NodeRegistry.builtins.findSource("mysql.cdc").get) shouldBe false
    }
  }

  "asynchronous bridge reads" should {
    "wake a queued asynchronous read after the previous ACK completes" in {
      val bridge    = new DebeziumBatchBridge()
      val handle    = new CdcBatchCommitHandle:
        override def markProcessedAndFinished(): Unit = ()
      // publish runs in a Future because it does not return until its batch is acknowledged; the
      // test only awaits it after the ACK for "one".
      val first     = Future(bridge.publish("one", Vector("1"), "1", handle))
      val delivered = await(bridge.takeAsync())
      val second    = Promise[Done]()
      // A dedicated daemon thread is used so its stack can be inspected while it blocks, and so a
      // stuck publisher cannot keep the JVM alive.
      val publisher = Thread(
        () =>
          try
            bridge.publish("two", Vector("2"), "2", handle)
            second.success(Done): Unit
          catch case error: Throwable => second.tryFailure(error): Unit,
        "queued-publisher")
      publisher.setDaemon(true)
      publisher.start()
      // Spins for at most three seconds, yielding between stack checks, until the second publish
      // is parked behind the unacknowledged first batch.
      val deadline  = 3.seconds.fromNow
      // Wait until the publisher is blocked waiting for the previous batch to be acknowledged.
      while deadline.hasTimeLeft() &&
        !publisher.getStackTrace.exists(_.getMethodName == "awaitCompletion") do Thread.`yield`()
      publisher.getStackTrace.exists(_.getMethodName == "awaitCompletion") shouldBe true
      // The read is queued before the ACK, so the test proves a waiting takeAsync is woken once
      // the blocked publisher is released, not only a read made later.
      val next      = bridge.takeAsync()
      try
        // Acknowledging "one" lets the first publish return and unblocks the queued publisher,
        // whose batch "two" must then complete the pending read.
        bridge.acknowledge(delivered.deliveryToken, "one")
        val two     = await(next)
        two.batchId shouldBe "two"
        bridge.acknowledge(two.deliveryToken, "two")
        await(first)
        await(second.future)
      finally bridge.close()
    }

    "leave a single worker available with sixteen idle readers and release all waiters on close" in {
      // With a single thread, any takeAsync that held a thread while waiting would stop Future(42)
      // from ever running and fail the await.
      val executor = Executors.newSingleThreadExecutor()
      val worker   = ExecutionContext.fromExecutor(executor)
      val bridges  = Vector.fill(16)(new DebeziumBatchBridge())
      try
        val pending = await(Future(bridges.map(_.takeAsync()))(using worker))
        await(Future(42)(using worker)) shouldBe 42
        pending.forall(!_.isCompleted) shouldBe true
        // Closing each bridge must fail its pending read with a message containing "closed" rather
        // than leaving it waiting.
        bridges.foreach(_.close())
        pending.foreach(future => await(future.failed).getMessage should include("closed"))
      finally
        // Closes again so the bridges are released even when an assertion fails early; on the
        // normal path this is a second close.
        bridges.foreach(_.close())
        executor.shutdownNow()
    }
  }

  "resource ownership" should {
    "drain a resource read before starting physical close" in {
      val reading      = Promise[Done]()
      // The read promise stays open to model an in-flight read that the kill switch cannot finish.
      val read         = Promise[Option[SourceBatch]]()
      val closeStarted = Promise[Done]()
      val session      = BatchSourceSession.resource(
        () => Future.successful(()),
        _ =>
          reading.trySuccess(Done)
          read.future,
        _ =>
          closeStarted.trySuccess(Done)
          Future.successful(Done),
        true,
        true)
      // The kill switch stops the stream while the read is still pending, and Keep.both keeps the
      // switch and the completion future.
      val (kill, done) = session.source
        .viaMat(KillSwitches.single)(Keep.right)
        .toMat(Sink.ignore)(Keep.both)
        .run()(using Materializer.matFromSystem)
      // Waits until the read has really started, so the later close overlaps an unfinished read.
      await(reading.future)
      kill.shutdown()
      await(done)
      val closed = session.close()
      try
        // Physical close must not start, nor the close future complete, while the read is
        // unresolved.
        closeStarted.isCompleted shouldBe false
        closed.isCompleted shouldBe false
        read.success(None)
        await(closed) shouldBe Done
      finally
        // Resolves the read on failure paths as well, so no future is left pending after the test.
        read.trySuccess(None)
    }

    "wait for late acquisition, close once, and preserve a close failure" in {
      val scope     = new SourceResourceScope()
      val opened    = Promise[String]()
      val closeGate = Promise[Done]()
      val calls     = AtomicInteger(0)
      // Acquisition is registered with an open future that is not yet complete, so close is
      // requested before the resource exists.
      scope.acquire(() => opened.future, _ => { calls.incrementAndGet(); closeGate.future })
      val closing   = scope.close()
      closing.isCompleted shouldBe false
      opened.success("late")
      // The late value must trigger the close callback exactly once, and closing stays pending
      // until the close future settles.
      calls.get shouldBe 1
      closing.isCompleted shouldBe false
      val failure   = IllegalStateException("close failed")
      closeGate.failure(failure)
      await(closing.failed) shouldBe failure
      // A second close returns the same failure without calling the close callback again, as the
      // count of one shows.
      await(scope.close().failed) shouldBe failure
      calls.get shouldBe 1
      // Once closing has begun, a new acquisition is rejected with a message mentioning "closing".
      await(scope.acquire(
        () => Future.successful("forbidden"),
        _ => Future.successful(Done)).failed).getMessage should include("closing")
    }
  }

  "execution cancellation" should {
    "redact runtime secrets from asynchronous resource close failures" in {
      val secret = "stage-c-runtime-close-secret"
      val source = new ProbeSource
      // The first argument resolves every lookup to the secret, so the close failure message below
      // carries it and the run's failure must not.
      val engine = WorkflowExecutionEngine(
        _ => Some(secret),
        NodeRegistry.builtins.withSource(source).withSink(new ProbeSink))
      val context = runContext("secret-close")
      val running = engine.execute(WorkflowFixtures.mysqlCdcWorkflow, context, _ => ())
      await(source.opened.future)
      engine.cancel(context.executionId)
      await(source.closeStarted.future)
      source.closeGate.failure(IllegalStateException(s"close failed: $secret"))
      await(running.failed).getMessage should not include (secret)
      await(engine.cancelWithin(context.executionId, 100.millis)) shouldBe
        WorkflowExecutionEngine.CloseFailed
    }

    "avoid initializing a boundary returned after cancellation" in {
      // Discovery is held open so that cancellation arrives while the boundary is still being
      // discovered.
      val discovery = Promise[SnapshotBoundary]()
      val discoveryStarted = Promise[Done]()
      val initialized = AtomicInteger(0)
      val source      = new ProbeSource:
        override def discoverBoundary(
            node: WorkflowDSL.Node,
            checkpoint: Option[BatchCheckpoint],
            log: String => Unit)(implicit ec: ExecutionContext): Future[SnapshotBoundary] =
          discoveryStarted.success(Done)
          discovery.future
      val engine      = WorkflowExecutionEngine(
        _ => Some("test"),
        NodeRegistry.builtins.withSource(source).withSink(new ProbeSink))
      // With no boundary the engine must discover one; initializeBoundary counts any call so the
      // test can check it never happens.
      val context     = runContext("cancel-discovery").copy(
        boundary = None,
        initializeBoundary = _ =>
          initialized.incrementAndGet()
          Future.successful(Done))
      val running     = engine.execute(WorkflowFixtures.mysqlCdcWorkflow, context, _ => ())
      await(discoveryStarted.future)
      // Cancellation reports TimedOut because discovery has not returned within 100 milliseconds.
      await(engine.cancelWithin(context.executionId, 100.millis)) shouldBe
        WorkflowExecutionEngine.TimedOut
      // The boundary arrives after cancellation; the run must end unsuccessfully without
      // initializing it or opening the source.
      discovery.success(SnapshotBoundary("source-1", "p", Some("b")))
      await(running).success shouldBe false
      await(engine.cancel(context.executionId)) shouldBe Done
      initialized.get shouldBe 0
      source.opens.get shouldBe 0
    }

    "drain T then J then ACK before closing, and return a bounded observation while blocked" in {
      // T is the sink commit, J the checkpointCommitted callback, ACK the source acknowledgement
      // and close the session close, all logged to one shared queue.
      val source     = new ProbeSource
      val commit     = Promise[BatchCommitResult]()
      val j          = Promise[Done]()
      val tStarted   = Promise[Done]()
      val jStarted   = Promise[Done]()
      val events     = ConcurrentLinkedQueue[String]()
      source.events  = events
      // With emit set, the probe session delivers exactly one batch to the sink.
      source.emit    = true
      val sink       = new ProbeSink:
        override def commitBatch(
            node: WorkflowDSL.Node,
            workflowId: String,
            executionId: String,
            batch: SourceBatch,
            rows: Vector[String],
            log: String => Unit)(implicit ec: ExecutionContext): Future[BatchCommitResult] =
          events.add("T.begin")
          tStarted.success(Done)
          commit.future
      val engine     = WorkflowExecutionEngine(
        _ => Some("test"),
        NodeRegistry.builtins.withSource(source).withSink(sink))
      val context    = runContext("drain").copy(
        checkpointCommitted = _ =>
          events.add("J.begin")
          jStarted.success(Done)
          j.future.map { result =>
            events.add("J.done")
            result
          })
      val running    = engine.execute(WorkflowFixtures.mysqlCdcWorkflow, context, _ => ())
      try
        await(tStarted.future)
        // While T is pending, cancellation times out and the source close must not have started.
        await(engine.cancelWithin("drain", 100.millis)) shouldBe
          WorkflowExecutionEngine.TimedOut
        source.closeStarted.isCompleted shouldBe false
        // Rebuilds the emitted batch, whose id is derived from the execution id "drain" and the
        // fixed source, partition and offset.
        val batch = source.batch("drain")
        events.add("T.done")
        commit.success(Committed(BatchCheckpoint(
          batch.sourceNodeId,
          batch.partitionId,
          0L,
          batch.batchId,
          batch.cursor,
          1L,
          1L)))
        // While J is pending, cancellation still times out and neither ACK nor close has happened.
        await(jStarted.future)
        await(engine.cancelWithin("drain", 100.millis)) shouldBe
          WorkflowExecutionEngine.TimedOut
        events.asScala should not contain "ACK"
        source.closeStarted.isCompleted shouldBe false
        // Completing J lets the engine acknowledge the batch and then close the source.
        j.success(Done)
        await(source.closeStarted.future)
        // Even after close has begun, cancellation times out until closeGate releases the physical
        // close.
        await(engine.cancelWithin("drain", 100.millis)) shouldBe
          WorkflowExecutionEngine.TimedOut
        source.closeGate.success(Done)
        await(running)
        await(engine.cancel("drain")) shouldBe Done
        events.asScala.toVector shouldBe Vector(
          "T.begin", "T.done", "J.begin", "J.done", "ACK", "close")
      finally
        // Completes every gate on failure paths so the run cannot stay blocked after an assertion
        // fails.
        commit.tryFailure(IllegalStateException("cleanup"))
        j.trySuccess(Done)
        source.closeGate.trySuccess(Done)
    }

    "hold replacement materialization until physical release, including repeated cancellation" in {
      val source = new ProbeSource
      val engine = WorkflowExecutionEngine(
        _ => Some("test"),
        NodeRegistry.builtins.withSource(source).withSink(new ProbeSink))
      val context = runContext("replace")
      val old = engine.execute(WorkflowFixtures.mysqlCdcWorkflow, context, _ => ())
      await(source.opened.future)
      await(engine.cancelWithin("replace", 100.millis)) shouldBe
        WorkflowExecutionEngine.TimedOut
      // The replacement reuses the execution id while the old run is still closing.
      val replacement = engine.execute(WorkflowFixtures.mysqlCdcWorkflow, context, _ => ())
      try
        await(source.closeStarted.future)
        // Until closeGate completes, the replacement has not opened the source, yet both runs
        // count as active.
        source.opens.get shouldBe 1
        engine.activeReliableExecutionCount shouldBe 2
        // Releasing the old close lets the old run finish and the replacement open, shown by
        // secondOpened and two opens.
        source.closeGate.success(Done)
        await(old)
        await(source.secondOpened.future)
        source.opens.get shouldBe 2
        // closeGate is already complete, so cancelling the replacement finishes and leaves no
        // active reliable executions.
        await(engine.cancel("replace")) shouldBe Done
        await(replacement)
        engine.activeReliableExecutionCount shouldBe 0
      finally
        source.closeGate.trySuccess(Done)
        // Cancels the replacement on failure paths so it does not stay active.
        engine.cancel("replace")
    }

    "keep a failed close fenced instead of reporting release or launching a replacement" in {
      val source = new ProbeSource
      val engine = WorkflowExecutionEngine(
        _ => Some("test"),
        NodeRegistry.builtins.withSource(source).withSink(new ProbeSink))
      val context = runContext("failed-close")
      val running = engine.execute(WorkflowFixtures.mysqlCdcWorkflow, context, _ => ())
      await(source.opened.future)
      engine.cancel("failed-close")
      await(source.closeStarted.future)
      source.closeGate.failure(IllegalStateException("close failed"))
      // The run fails with the close error, and later cancellation reports CloseFailed rather than
      // release.
      await(running.failed).getMessage shouldBe "close failed"
      await(engine.cancelWithin("failed-close", 100.millis)) shouldBe
        WorkflowExecutionEngine.CloseFailed
      // While the failed close stays fenced, a replacement must neither complete nor open the
      // source.
      val replacement = engine.execute(WorkflowFixtures.mysqlCdcWorkflow, context, _ => ())
      await(engine.cancelWithin("failed-close", 100.millis)) shouldBe
        WorkflowExecutionEngine.CloseFailed
      replacement.isCompleted shouldBe false
      source.opens.get shouldBe 1
    }
  }

  /**
   * Waits up to ten seconds for the actor system to stop before the base class tears down.
   */
  override def afterAll(): Unit =
    system.terminate()
    Await.result(system.whenTerminated, 10.seconds)
    super.afterAll()

  /**
   * Bounds every wait in these tests to five seconds, so a missing completion fails the test
   * instead of hanging it.
   */
  private def await[A](f: Future[A]): A = Await.result(f, 5.seconds)

  /**
   * Supplies a ready boundary for source-1 and partition p, with callbacks that succeed at once;
   * tests swap boundary, initializeBoundary or checkpointCommitted with copy.
   */
  private def runContext(id: String): ReliableRunContext =
    ReliableRunContext(
      id,
      1L,
      Some(SnapshotBoundary("source-1", "p", Some("b"))),
      Vector.empty,
      _ => Future.successful(Done),
      _ => Future.successful(Done))

  /**
   * Exposes its open and close points as promises and counters; emit and events must be set before
   * execute, since sessions read them when reading and closing.
   */
  private class ProbeSource extends NodeSource, CheckpointedNodeSource:
    val nodeType = "mysql.cdc"
    var emit     = false
    var events   = ConcurrentLinkedQueue[String]()
    val opened      = Promise[Done]()
    val secondOpened = Promise[Done]()
    val closeStarted = Promise[Done]()
    val closeGate    = Promise[Done]()
    val opens   = AtomicInteger(0)

    /**
     * Uses a fixed source, partition, offset and cursor so a test can rebuild the same batch id
     * from an execution id.
     */
    def batch(id: String): SourceBatch =
      SourceBatch(
        "source-1",
        "p",
        0L,
        BatchId.sha256(id, "source-1", "p", 0L),
        SourceCursor("test", "0", "b"),
        Vector("row"))

    def createSource(n: WorkflowDSL.Node, log: String => Unit): Source[String, NotUsed] =
      Source.empty

    def createBatches(
        n: WorkflowDSL.Node,
        id: String,
        b: SnapshotBoundary,
        cp: Option[BatchCheckpoint],
        log: String => Unit)(implicit ec: ExecutionContext): Source[SourceBatch, NotUsed] =
      // The plain batch path uses an unmanaged session, while openBatches below asks for a managed
      // one.
      session(id, false).source

    override def openBatches(
        n: WorkflowDSL.Node,
        id: String,
        b: SnapshotBoundary,
        cp: Option[BatchCheckpoint],
        log: String => Unit,
        closeEc: ExecutionContext)(implicit ec: ExecutionContext): BatchSourceSession =
      session(id, true)

    // Emits at most one batch when enabled, then stays idle until the session is closed.
    private def session(id: String, managed: Boolean): BatchSourceSession =
      // sent is per session, so each session emits at most once; idle backs every later read and
      // is completed with None on close.
      var sent = false
      val idle = Promise[Option[SourceBatch]]()
      BatchSourceSession.resource(
        () =>
          if opens.incrementAndGet() == 1 then opened.trySuccess(Done)
          else secondOpened.trySuccess(Done)
          Future.successful(()),
        _ =>
          if emit && !sent then
            sent = true
            Future.successful(Some(batch(id)))
          else idle.future,
        _ =>
          events.add("close")
          idle.trySuccess(None)
          closeStarted.trySuccess(Done)
          closeGate.future,
        managed)

    override def acknowledgeCommittedBatch(
        n: WorkflowDSL.Node,
        b: SourceBatch,
        log: String => Unit)(implicit ec: ExecutionContext): Future[Done] =
      // Records ACK so the drain test can check it comes after J and before close.
      events.add("ACK")
      Future.successful(Done)

  /**
   * Its commitBatch fails by default so any batch reaching it surfaces as an error; the drain test
   * overrides it.
   */
  private class ProbeSink extends NodeSink, CheckpointedNodeSink:
    val nodeType = "mysql.cdc.apply"

    def createSink(n: WorkflowDSL.Node, log: String => Unit)
        (implicit ec: ExecutionContext): Sink[String, Future[Done]] =
      Sink.ignore

    def validateReady(n: WorkflowDSL.Node, log: String => Unit)
        (implicit ec: ExecutionContext): Future[Done] =
      // Reports the sink ready at once, so no test waits on readiness.
      Future.successful(Done)

    def commitBatch(
        n: WorkflowDSL.Node,
        w: String,
        e: String,
        b: SourceBatch,
        rows: Vector[String],
        log: String => Unit)(implicit ec: ExecutionContext): Future[BatchCommitResult] =
      Future.failed(AssertionError("unexpected batch"))
