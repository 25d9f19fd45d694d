/*
 * Runs one table-scheduled snapshot workflow through `EventSourcedWorkflowActor` for each of five
 * boundary names. Each case gets its own H2 database, loads the scheduling schema through a Hikari
 * pool and wires fixture source and sink nodes into a `GatedEngine` whose scheduling runtime is
 * the `TableSchedulingRuntime` under test. The fixtures and the test body share atomic counters
 * and promises: the fixtures bump or complete them from stream and release callbacks, and the test
 * asserts on them or completes them to let held futures go on. Every case first proves that
 * running without a grant is refused, then queues through `runtime.submit`, claims grants and
 * activates actors, checking store states per boundary.
 */
package cn.obrotro.magic.workflow.scheduling

import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor
import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor._
import cn.obrotro.magic.workflow.checkpoint._
import cn.obrotro.magic.workflow.execution._
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL._
import cn.obrotro.magic.workflow.snapshot._
import cn.obrotro.magic.workflow.spi._
import com.typesafe.config.ConfigFactory
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.apache.pekko.Done
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.scalatest.concurrent.Eventually
import org.scalatest.matchers.should.Matchers
import org.scalatest.time.{Seconds, Span}
import org.scalatest.wordspec.AnyWordSpec
import spray.json._

import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}
import scala.concurrent._
import scala.concurrent.duration._

class TableSchedulingActorSpec extends AnyWordSpec with Matchers with Eventually {

  /**
   * The cases wait on actor termination, store transitions and several grants, so `eventually`
   * gets 15 seconds instead of its short default.
   */
  override implicit val patienceConfig: PatienceConfig = PatienceConfig(timeout = Span(15, Seconds))

         "the managed Actor entry" should {
           // Each name yields its own test. The same string is also compared inside the fixtures
           // and `GatedEngine`, so renaming one entry changes which gating and failure paths run.
           Vector(
             "revision",
             "confirmed-failure",
             "legacy-pause",
             "stale-disposition",
             "stop-disposition"
           ).foreach { boundary =>
             s"require grants, retain window identities and release local capacity at $boundary" in {
               // A random UUID keeps every case in a separate in-memory database.
               // `DB_CLOSE_DELAY=-1` keeps it alive between connections, and `INIT` runs the
               // persistence schema on each connect.
               val url      = s"jdbc:h2:mem:actor-admission-${UUID.randomUUID()};MODE=MySQL;DB_CLOSE_DELAY=-1;" +
                 "INIT=RUNSCRIPT FROM 'classpath:db/h2/pekko-persistence-schema.sql'"
               // The journal's slick URL is pointed at the same H2 database the Hikari pool uses,
               // so actor events and scheduling tables share one store.
               val cfg = ConfigFactory
                 .parseString(
                   s"""pekko.actor.provider=local
        pekko-persistence-jdbc.shared-databases.slick.db.url="$url"
        pekko-persistence-jdbc.shared-databases.slick.db.user="sa"
        pekko-persistence-jdbc.shared-databases.slick.db.password=""
        """
                 )
                 .withFallback(ConfigFactory.load("application-test"))
               val kit = ActorTestKit("admission-actor", cfg)
               import kit.system
               implicit val ec: ExecutionContext = system.executionContext
               // This pool serves both the schema load below and `TableSchedulingStore`.
               val hc = new HikariConfig()
               hc.setJdbcUrl(url)
               hc.setUsername("sa")
               hc.setMaximumPoolSize(2)
               val ds         = new HikariDataSource(hc)
               val connection = ds.getConnection()
               try {
                 val script = {
                   val in = getClass.getClassLoader.getResourceAsStream("db/h2/pekko-table-scheduling-schema.sql")
                   try scala.io.Source.fromInputStream(in).mkString
                   finally in.close()
                 }
                 // The script is split on every `;`, so it must have no semicolons inside
                 // statements. Fragments that are blank after trimming, such as the one after the
                 // final `;`, are skipped.
                 script.split(";").map(_.trim).filter(_.nonEmpty).foreach { q =>
                   val s = connection.createStatement()
                   try s.execute(q)
                   finally s.close()
                 }
               } finally connection.close()
               // The fifth limit is `64 << 20`, which is 67108864. The runtime registers itself
               // under the node name "node".
               val runtime = new TableSchedulingRuntime(
                 new TableSchedulingStore(ds, SchedulingLimits(2, 2, 8, 2, 64 << 20, 8)),
                 "node"
               )
               // `opens` counts `openSplit` calls and `commits` counts `commitBatch` calls. The
               // promises let the test hold or observe specific release and read points.
               val opens                  = new AtomicInteger()
               val commits                = new AtomicInteger()
               val failSource             = new AtomicBoolean(false)
               val releaseCalls           = new AtomicInteger()
               val oldReleased            = Promise[Done]()
               val oldReply               = Promise[Done]()
               val retryObserved          = Promise[Done]()
               val readOpened             = Promise[Done]()
               val readGate               = Promise[Done]()
               val source: NodeSource = new NodeSource with CheckpointedNodeSource with SnapshotSplitSource {
                 def nodeType: String = "mysql.snapshot"
                 def createSource(n: Node, l: String => Unit) = Source.empty
                 def createBatches(
                     n: Node,
                     e: String,
                     b: SnapshotBoundary,
                     r: Option[BatchCheckpoint],
                     l: String => Unit
                 )(implicit x: ExecutionContext) = Source.empty
                 // The boundary always reports "old" with an upper value of "20". The assertions
                 // below expect 16 splits from the first grant and 20 in total.
                 override def discoverBoundary(n: Node, r: Option[BatchCheckpoint], l: String => Unit)(implicit x: ExecutionContext) =
                   Future.successful(SnapshotBoundary(n.id, "old", Some("20")))
                 // A split is always returned. Its id is the plan id and index, and its upper
                 // bound is index + 1, so index 3 gives upper "4".
                 def discoverSplit(
                     n: Node,
                     p: SnapshotSplitPlanState,
                     lower: Option[String],
                     i: Long
                 )(implicit x: ExecutionContext) = Future.successful(Some(SnapshotSplit(s"${p.id}:$i", i, lower, s"${i + 1}")))
                 def openSplit(
                     n: Node,
                     e: String,
                     p: SnapshotSplitPlanState,
                     s: SnapshotSplit,
                     c: Option[BatchCheckpoint],
                     l: String => Unit,
                     ce: ExecutionContext
                 )(implicit x: ExecutionContext) = {
                   opens.incrementAndGet()
                   // Each split emits exactly one batch of one row at sequence 0. The batch id is
                   // hashed from execution, node, split and sequence, and the cursor sits at the
                   // split's upper bound.
                   val b = SourceBatch(
                     n.id,
                     s.id,
                     0L,
                     BatchId.sha256(e, n.id, s.id, 0L),
                     SourceCursor(SnapshotSplitState.CursorKind, s.upper, s.upper),
                     Vector("row")
                   )
                   // With "stop-disposition" every split's read is held. With "stale-disposition"
                   // only indexes 16 and up are held, which are the splits left for the second
                   // grant.
                   val gated =
                     boundary == "stop-disposition" || (boundary == "stale-disposition" && s.index >= 16L)
                   // `trySuccess` is used because many splits can reach this line while the
                   // promise completes only once.
                   if (gated) readOpened.trySuccess(Done)
                   // `failSource` takes precedence over gating, so a failing case never waits on
                   // `readGate`.
                   new BatchSourceSession(
                     if (failSource.get)
                       Source.failed(new IllegalArgumentException("non-retryable fixture source"))
                     else if (gated)
                       Source.future(readGate.future.map(_ => b)(x))
                     else Source.single(b),
                     () => Future.successful(Done)
                   )
                 }
               }
               // Every batch commits and is counted, and the checkpoint copies the batch's node,
               // partition, sequence, id and cursor.
               val sink: NodeSink = new NodeSink with SnapshotSplitSink {
                 def nodeType: String = "mysql.write"
                 def createSink(n: Node, l: String => Unit)(implicit x: ExecutionContext) = Sink.ignore
                 def validateReady(n: Node, l: String => Unit)(implicit x: ExecutionContext) = Future.successful(Done)
                 def validateSnapshotReady(n: Node, x: ExecutionContext)            = Future.successful(Done)
                 def commitBatch(
                     n: Node,
                     w: String,
                     e: String,
                     b: SourceBatch,
                     rows: Vector[String],
                     l: String => Unit
                 )(implicit x: ExecutionContext) = {
                   commits.incrementAndGet()
                   Future.successful(
                     Committed(
                       BatchCheckpoint(b.sourceNodeId, b.partitionId, b.batchSequence, b.batchId, b.cursor, 1, 1)
                     )
                   )
                 }
               }
               // The fixtures are added on top of the builtins under the node types that the
               // workflow's nodes use.
               val registry = NodeRegistry.builtins.withSource(source).withSink(sink)
               // Forces table scheduling onto `runtime` and intercepts release. With
               // "stale-disposition" or "stop-disposition", a "ready" disposition that releases
               // capacity fails on call 1 with an `SQLException`. On call 2 under
               // "stale-disposition", the real release runs, then `oldReleased` is signalled and
               // the reply is held until `oldReply` completes. Later calls pass through and signal
               // `retryObserved`. Every other case delegates unchanged.
               class GatedEngine
                   extends WorkflowExecutionEngine(key => sys.env.get(key), registry = registry)(system, ec) {
                 override def tableScheduling = Some(runtime)
                 override private[workflow] def finishScheduledSnapshot(
                     id: String,
                     disposition: String,
                     released: Boolean,
                     grantId: Option[String]
                 ) =
                   // `Set(...)(boundary)` is set membership, not element lookup.
                   if (Set("stale-disposition", "stop-disposition")(boundary) && disposition == "ready" && released)
                     releaseCalls.incrementAndGet() match {
                       case 1 =>
                         Future.failed(new SQLException("fixed control-plane release failure"))
                       case 2 if boundary == "stale-disposition" =>
                         super
                           .finishScheduledSnapshot(id, disposition, released, grantId)
                           .flatMap(_ => { oldReleased.trySuccess(Done); oldReply.future })
                       case _ =>
                         super
                           .finishScheduledSnapshot(id, disposition, released, grantId)
                           .andThen { case _ => retryObserved.trySuccess(Done) }
                     }
                   else super.finishScheduledSnapshot(id, disposition, released, grantId)
               }
               val engine = new GatedEngine
               // The sink is a copy of the source, so both nodes carry this same configuration.
               val config = JsObject(
                 "host"              -> JsString("mysql"),
                 "port"              -> JsNumber(3306),
                 "splitRows"         -> JsNumber(1),
                 "chunkSize"         -> JsNumber(1),
                 "maxPageBytes"      -> JsNumber(1024),
                 "snapshotConsistency" -> JsString("quiescent")
               )
               val s = Node("s", "source", "mysql.snapshot", "s", Position(0.0, 0.0), config)
               val t = s.copy(id = "t", role = "sink", nodeType = "mysql.write")
               // Two nodes joined by one edge from "s" to "t".
               val workflow = Workflow(
                 "managed",
                 "managed",
                 "",
                 "1",
                 "test",
                 Nil,
                 List(s, t),
                 List(Edge("e", "s", "t")),
                 WorkflowMetadata("now", "now", None, None)
               )
               try {
                 // Executing directly on the engine, with no grant from the runtime, must fail
                 // with `IllegalStateException` before any split opens. The cancel afterwards
                 // clears that attempt.
                 val refused = engine.execute(
                   workflow,
                   ReliableRunContext(
                     "without-grant",
                     1L,
                     None,
                     Vector.empty,
                     _ => Future.successful(Done),
                     _ => Future.successful(Done)
                   ),
                   _ => ()
                 )
                 intercept[IllegalStateException](Await.result(refused, 5.seconds))
                 Await.result(engine.cancel("without-grant"), 5.seconds) shouldBe Done
                 opens.get() shouldBe 0
                 // Submitting only queues work, so `opens` stays 0 until an actor activates a
                 // claimed grant.
                 val queued = Await.result(runtime.submit(workflow, "run"), 5.seconds)
                 opens.get() shouldBe 0
                 val first = runtime.store.claim(1).head
                 val actor = kit.spawn(EventSourcedWorkflowActor("managed", engine, ec))
                 actor ! ActivateSnapshot(first)
                 if (boundary == "stale-disposition") {
                   // Waits until the first "ready" release has failed.
                   eventually(releaseCalls.get() shouldBe 1)
                   // Redelivering the same grant must be idempotent.
                   actor ! ActivateSnapshot(first)
                   // The second release has really freed the old grant while its reply is still
                   // held, so the next claim yields a new grant id.
                   Await.result(oldReleased.future, 5.seconds)
                   val next = runtime.store.claim(1).head
                   next.id should not be first.id
                   // The new grant starts while the old reply is pending. Its reads stall at index
                   // 16, and its own release retry fires. The store must then show "running" under
                   // the new grant, proving that the late old reply does not displace the new
                   // owner.
                   actor ! ActivateSnapshot(next)
                   Await.result(readOpened.future, 5.seconds)
                   Await.result(retryObserved.future, 5.seconds)
                   runtime.store.get("managed").get.state shouldBe "running"
                   runtime.store.get("managed").get.grantId shouldBe Some(next.id)
                   runtime.owns(next) shouldBe true
                   // Releasing the old reply and then the read gate lets the second grant finish
                   // the remaining splits.
                   oldReply.success(Done)
                   readGate.success(Done)
                   eventually(
                     runtime.store.get("managed").get.state shouldBe "completed"
                   )
                   kit.createTestProbe().expectTerminated(actor, 5.seconds)
                 } else if (boundary == "stop-disposition") {
                   // Both reads the test waits for are held at the gate, with two opens, before
                   // `Stop` arrives.
                   Await.result(readOpened.future, 5.seconds)
                   eventually(opens.get() shouldBe 2)
                   actor ! Stop
                   val stopping = kit.createTestProbe[WorkflowSummary]()
                   actor ! GetSummary(stopping.ref)
                   // While reads are held the actor reports "stopping" instead of terminating.
                   stopping.receiveMessage(3.seconds).status.value shouldBe "stopping"
                   readGate.success(Done)
                   kit.createTestProbe().expectTerminated(actor, 5.seconds)
                   // After the gate opens the grant goes back to "ready", local capacity is
                   // released, no further split opens, and none of the held batches is committed.
                   runtime.store.get("managed").get.state shouldBe "ready"
                   eventually(runtime.attachedCount shouldBe 0)
                   opens.get() shouldBe 2
                   commits.get() shouldBe 0
                 } else {
                   // For the remaining boundaries the first grant stops after 16 splits and hands
                   // the workflow back as "ready".
                   eventually(
                     runtime.store.get("managed").get.state shouldBe "ready"
                   )
                   kit.createTestProbe().expectTerminated(actor, 10.seconds)
                   opens.get() shouldBe 16
                   commits.get() shouldBe 16
                   // The second grant resumes the same execution id, so a fresh actor recovers and
                   // commits only the last 4 splits, bringing the totals to 20.
                   val second = runtime.store.claim(1).head
                   second.task.executionId shouldBe queued.executionId
                   val recovered = kit.spawn(EventSourcedWorkflowActor("managed", engine, ec))
                   recovered ! ActivateSnapshot(second)
                   eventually(
                     runtime.store.get("managed").get.state shouldBe "completed"
                   )
                   opens.get() shouldBe 20
                   commits.get() shouldBe 20
                   kit.createTestProbe().expectTerminated(recovered, 5.seconds)
                   // A read-only actor's summary must list the queued execution exactly once,
                   // though it ran across two grants.
                   val reader  = kit.spawn(EventSourcedWorkflowActor("managed", engine, ec))
                   val replies = kit.createTestProbe[WorkflowSummary]()
                   reader ! GetSummary(replies.ref)
                   replies
                     .receiveMessage(5.seconds)
                     .recentExecutions
                     .map(_.executionId) shouldBe Vector(queued.executionId.get)
                   kit.createTestProbe().expectTerminated(reader, 5.seconds)
                   if (boundary == "revision") {
                     // A new checksum submitted at revision 2 runs another 20 splits over two
                     // grants, giving 40 in total.
                     val revised = workflow.copy(checksum = "revision-two")
                     Await.result(runtime.submit(revised, "revision-run", 2L), 5.seconds)
                     val owner2 = kit.spawn(EventSourcedWorkflowActor("managed", engine, ec))
                     owner2 ! ActivateSnapshot(runtime.store.claim(1).head)
                     eventually(
                       runtime.store.get("managed").get.state shouldBe "ready"
                     )
                     kit.createTestProbe().expectTerminated(owner2, 5.seconds)
                     val owner3 = kit.spawn(EventSourcedWorkflowActor("managed", engine, ec))
                     owner3 ! ActivateSnapshot(runtime.store.claim(1).head)
                     eventually(
                       runtime.store.get("managed").get.state shouldBe "completed"
                     )
                     kit.createTestProbe().expectTerminated(owner3, 5.seconds)
                     opens.get() shouldBe 40
                     commits.get() shouldBe 40
                     val definitionActor = kit.spawn(EventSourcedWorkflowActor("managed", engine, ec))
                     val changes         = kit.createTestProbe[Any]()
                     // Defining the workflow directly on an actor with yet another checksum at
                     // revision 2 is rejected.
                     definitionActor ! DefineWorkflow(
                       revised.copy(checksum = "legacy-out-of-band"),
                       2L,
                       changes.ref
                     )
                     changes.expectMessageType[DefinitionRejected]
                     kit.stop(definitionActor)
                   } else if (boundary == "confirmed-failure") {
                     // Three workflows with a failing source each end "blocked", and their
                     // attachments are cleared after every one.
                     failSource.set(true)
                     for (i <- 1 to 3) {
                       val failedId = s"failed-$i"
                       Await.result(runtime.submit(workflow.copy(id = failedId), s"failure-$i"), 5.seconds)
                       val failed = kit.spawn(EventSourcedWorkflowActor(failedId, engine, ec))
                       failed ! ActivateSnapshot(runtime.store.claim(1).head)
                       eventually(
                         runtime.store.get(failedId).get.state shouldBe "blocked"
                       )
                       kit.createTestProbe().expectTerminated(failed, 2.seconds)
                       eventually(runtime.attachedCount shouldBe 0)
                     }
                     // A healthy workflow must still finish over two grants after the failures,
                     // showing they left no capacity held.
                     failSource.set(false)
                     val healthy = workflow.copy(id = "healthy-after-failures")
                     Await.result(runtime.submit(healthy, "healthy"), 5.seconds)
                     val healthy1 = kit.spawn(EventSourcedWorkflowActor(healthy.id, engine, ec))
                     healthy1 ! ActivateSnapshot(runtime.store.claim(1).head)
                     eventually(
                       runtime.store.get(healthy.id).get.state shouldBe "ready"
                     )
                     kit.createTestProbe().expectTerminated(healthy1, 5.seconds)
                     val healthy2 = kit.spawn(EventSourcedWorkflowActor(healthy.id, engine, ec))
                     healthy2 ! ActivateSnapshot(runtime.store.claim(1).head)
                     eventually(
                       runtime.store.get(healthy.id).get.state shouldBe "completed"
                     )
                     kit.createTestProbe().expectTerminated(healthy2, 5.seconds)
                   } else {
                     failSource.set(true)
                     // Without table scheduling, the same failing source makes a manual run pause
                     // as "snapshot_blocked" with its current execution kept.
                     val legacyEngine =
                       new WorkflowExecutionEngine(key => sys.env.get(key), registry = registry)(system, ec) {
                         override def tableScheduling = None
                       }
                     val legacy = kit.spawn(EventSourcedWorkflowActor("legacy-pause", legacyEngine, ec))
                     val reply  = kit.createTestProbe[Any]()
                     legacy ! DefineWorkflow(workflow.copy(id = "legacy-pause"), 0L, reply.ref)
                     reply.expectMessageType[Defined]
                     legacy ! ExecuteManual("pause", reply.ref)
                     reply.expectMessageType[ExecutionAccepted]
                     val summary = kit.createTestProbe[WorkflowSummary]()
                     eventually {
                       legacy ! GetSummary(summary.ref)
                       val paused = summary.receiveMessage(1.second)
                       paused.status.value shouldBe "snapshot_blocked"
                       paused.currentExecution should not be empty
                     }
                     kit.stop(legacy)
                   }
                 }
               } finally {
                 // Completing the promises lets any still-held release reply or read finish before
                 // the database and actor system shut down. `trySuccess` does nothing if a branch
                 // already completed them.
                 oldReply.trySuccess(Done)
                 readGate.trySuccess(Done)
                 ds.close()
                 kit.shutdownTestKit()
               }
             }
           }
         }
}
