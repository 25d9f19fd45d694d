/*
 * Drives TableSchedulingRuntime and TableSchedulingStore against a fresh in-memory H2 database in
 * MySQL mode, loaded from classpath schema scripts in each test. Each test builds its own pool and
 * runs the SQL. It then drives grants through a fixed order: enqueue or submit, claim, bind, then
 * release, defer or reject, awaiting every runtime future with a fixed timeout. The store's table
 * states ("ready", "held", "running", "blocked") are checked after each step. One test wraps JDBC
 * connections in a proxy that holds a commit open, to reproduce a release whose reply is late. The
 * last test adds a local Pekko ActorTestKit to check activation delivery, supervisor routing and
 * seat attachment.
 */
package cn.obrotro.magic.workflow.scheduling

import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicBoolean

import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.DurationInt
import scala.io.Source

import cn.obrotro.magic.workflow.WorkflowFixtures
import cn.obrotro.magic.workflow.actors.{EventSourcedWorkflowActor, WorkflowSupervisor}
import com.typesafe.config.ConfigFactory
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.cluster.sharding.typed.ShardingEnvelope
import org.scalatest.concurrent.Eventually
import org.scalatest.matchers.should.Matchers
import org.scalatest.time.{Seconds, Span}
import org.scalatest.wordspec.AnyWordSpec
import spray.json.{JsNumber, JsObject, JsString}

class TableSchedulingRuntimeSpec extends AnyWordSpec with Matchers with Eventually {

  /**
   * Gives the eventually blocks in the last test up to three seconds for the runtime to notice
   * that watched actors have stopped.
   */
  override implicit val patienceConfig: PatienceConfig = PatienceConfig(Span(3, Seconds))

  "durable snapshot ingress" should {
    "forget a rejected scheduled trigger without deleting its durable deduplication record" in {
      // The runtime returns Futures, so it needs an execution context; the global one is enough
      // here because no actor system is involved.
      given ExecutionContext = ExecutionContext.global
      val hikari = new HikariConfig()
      // A random UUID keeps every test on its own database. DB_CLOSE_DELAY=-1 keeps the in-memory
      // H2 database alive when the schema connection is closed, because H2 otherwise drops it with
      // its last connection.
      hikari.setJdbcUrl(
        s"jdbc:h2:mem:scheduled-rejection-${java.util.UUID.randomUUID()};MODE=MySQL;DB_CLOSE_DELAY=-1"
      )
      hikari.setUsername("sa")
      hikari.setMaximumPoolSize(4)
      val dataSource = new HikariDataSource(hikari)
      try {
        val connection = dataSource.getConnection
        try
          // Both scripts are loaded because the store below is built with ownership enabled and
          // needs the ownership tables as well.
          Vector(
            "db/h2/pekko-table-scheduling-schema.sql",
            "db/h2/pekko-snapshot-ownership-schema.sql"
          ).foreach { path =>
            val input = getClass.getClassLoader.getResourceAsStream(path)
            val sql   = try Source.fromInputStream(input).mkString finally input.close()
            // Splitting on semicolons assumes no statement contains one. Trimming and dropping
            // empty pieces discards the fragment after the final semicolon.
            sql.split(";").map(_.trim).filter(_.nonEmpty).foreach { statementText =>
              val statement = connection.createStatement()
              try statement.execute(statementText)
              finally statement.close()
            }
          }
        finally connection.close()
        val store = new TableSchedulingStore(
          dataSource,
          SchedulingLimits(2, 1, 8, 1, 1024 * 1024, 8),
          ownershipEnabled = true
        )
        // store.ownership is an Option, so the .get here relies on ownershipEnabled = true above.
        val ownership = store.ownership.get
        // The owner is registered under the same name, "owner", that the runtime is given below,
        // so the runtime's recovery acquires grants as this owner.
        ownership.registerOwner(SnapshotOwnerIdentity("owner", "managed-jvm", 101L, "start"))
        store.register(
          ScheduledTableDefinition(
            "scheduled",
            1L,
            "{}",
            TableResourceDemand("mysql", "mysql", 1, 1024)
          )
        )
        // The first submission of trigger cron-2000 is accepted and bound to execution id
        // "scheduled-execution".
        ownership.submitScheduled(
          "scheduled",
          "cron",
          2000L,
          "cron-2000",
          None,
          "scheduled-execution"
        ) shouldBe (("accepted", "scheduled-execution"))
        val runtime  = new TableSchedulingRuntime(store, "owner")
        // head throws if nothing is claimable, so this also asserts that the registered table
        // produced exactly one claimable grant.
        val claimed  = store.claim(1).head
        // acquireRecovery yields an Option; the .get fails the test if the runtime would not take
        // the claimed grant.
        val acquired = Await.result(runtime.acquireRecovery("scheduled", claimed.id), 3.seconds).get
        runtime.scheduledTrigger("scheduled-execution").get.triggerId shouldBe "cron-2000"
        // Rejecting clears the runtime's in-memory trigger and ownership and blocks the table. The
        // ownership record still holds cron-2000, so resubmitting that trigger under a new
        // execution id comes back as a duplicate.
        Await.result(runtime.reject(acquired), 3.seconds)
        runtime.scheduledTrigger("scheduled-execution") shouldBe None
        runtime.owns(acquired) shouldBe false
        store.get("scheduled").get.state shouldBe "blocked"
        ownership.scheduledTrigger("scheduled-execution").get.triggerId shouldBe "cron-2000"
        ownership.submitScheduled(
          "scheduled",
          "cron",
          2000L,
          "cron-2000",
          None,
          "another-execution"
        ) shouldBe (("duplicate", "cron-2000"))
        // Rejecting the same grant a second time must still complete, because Await.result
        // rethrows a failed Future.
        Await.result(runtime.reject(acquired), 3.seconds)
      } finally dataSource.close()
    }

    "defer a new window while the old SQL release reply is held" in {
      given ExecutionContext = ExecutionContext.global
      val hikari = new HikariConfig()
      hikari.setJdbcUrl(s"jdbc:h2:mem:release-race-${java.util.UUID.randomUUID()};MODE=MySQL;DB_CLOSE_DELAY=-1")
      hikari.setUsername("sa")
      hikari.setMaximumPoolSize(2)
      val source = new HikariDataSource(hikari)
      val schema = source.getConnection
      try {
        val input = getClass.getClassLoader.getResourceAsStream("db/h2/pekko-table-scheduling-schema.sql")
        val sql   = try Source.fromInputStream(input).mkString finally input.close()
        sql.split(";").map(_.trim).filter(_.nonEmpty).foreach { statementText =>
          val statement = schema.createStatement()
          try statement.execute(statementText)
          finally statement.close()
        }
      } finally schema.close()

      // The three values work together: armed picks out the next commit, committed signals that
      // the commit ran, and reply holds that commit's return to the caller until the test opens
      // it.
      val armed     = new AtomicBoolean(false)
      val committed = new CountDownLatch(1)
      val reply     = new CountDownLatch(1)
      // Holds the first armed commit until the test releases the reply gate.
      val blocking  = new HikariDataSource {
        override def getConnection: java.sql.Connection = {
          val actual  = source.getConnection
          // Each call is forwarded to the real pooled connection. InvocationTargetException is
          // unwrapped so that SQL errors reach the store as the driver threw them.
          val handler: java.lang.reflect.InvocationHandler = (_, method, args) => {
            val result =
              // Reflection passes null args for no-argument methods such as commit, so an empty
              // array is substituted.
              try method.invoke(actual, Option(args).getOrElse(Array.empty[Object])*)
              catch {
                case failure: java.lang.reflect.InvocationTargetException => throw failure.getCause
              }
            // The commit has already run when this check happens, so the database holds the
            // release while the caller still waits. compareAndSet makes sure only one commit per
            // arming is held.
            if (method.getName == "commit" && armed.compareAndSet(true, false)) {
              committed.countDown()
              // If the test never opens the gate, require fails the commit call after ten seconds
              // instead of hanging the pool thread.
              require(reply.await(10, TimeUnit.SECONDS), "test release reply gate timeout")
            }
            result
          }
          java.lang.reflect.Proxy
            .newProxyInstance(
              getClass.getClassLoader,
              Array(classOf[java.sql.Connection]),
              handler
            )
            .asInstanceOf[java.sql.Connection]
        }
      }

      // Only getConnection is overridden, so every connection the store uses goes through the
      // proxy.
      val store   = new TableSchedulingStore(
        blocking,
        SchedulingLimits(2, 2, 4, 2, 1024 * 1024, 8)
      )
      val runtime = new TableSchedulingRuntime(store, "node")
      val demand  = TableResourceDemand("same", "same", 2, 1024)
      val first   = ScheduledTableDefinition("window", 1L, "{}", demand)
      try {
        store.enqueue(first, "execution", "request")
        val old = store.claim(1).head
        Await.result(runtime.bind(old), 3.seconds) shouldBe true

        // The flag is set just before release, so only the release's commit is held and the
        // earlier bind commit is not.
        armed.set(true)
        val releasing = runtime.release("execution", "ready", confirmed = true)
        // Once this latch opens, the release is durable in SQL, which lets the next claim hand the
        // same table out under a fresh grant.
        committed.await(3, TimeUnit.SECONDS) shouldBe true
        val replacement = store.claim(1).head
        replacement.id should not be old.id

        // The runtime refuses to bind the replacement while its own release of the old grant has
        // not replied, and the table stays "held".
        Await.result(runtime.bind(replacement), 3.seconds) shouldBe false
        store.get("window").get.state shouldBe "held"
        // Opening the gate lets the held release finish; after that, binding the same replacement
        // succeeds.
        reply.countDown()
        Await.result(releasing, 3.seconds)
        Await.result(runtime.bind(replacement), 3.seconds) shouldBe true
        Await.result(runtime.release("execution", "completed", true), 3.seconds)

        val uncertain = ScheduledTableDefinition("uncertain", 1L, "{}", demand)
        store.enqueue(uncertain, "uncertain-execution", "uncertain-request")
        val prior = store.claim(1).head
        Await.result(runtime.bind(prior), 3.seconds) shouldBe true
        // This release goes straight to the store and bypasses the runtime, so the runtime still
        // believes prior is bound and refuses the successor.
        store.release(prior, "ready", releaseConfirmed = true) shouldBe true
        val successor = store.claim(1).head
        Await.result(runtime.bind(successor), 3.seconds) shouldBe false

        // A runtime release naming the successor's id settles the uncertainty: the store records
        // the successor as grantee, and the successor can now bind.
        Await.result(
          runtime.release("uncertain-execution", "ready", true, Some(successor.id)),
          3.seconds
        )
        store.get("uncertain").get.grantId shouldBe Some(successor.id)
        Await.result(runtime.bind(successor), 3.seconds) shouldBe true

        // A late duplicate of the old success is harmless after the current holder is bound.
        Await.result(
          runtime.release("uncertain-execution", "ready", true, Some(prior.id)),
          3.seconds
        )
        // The table stays "running" under the successor after the late release that names prior.
        store.get("uncertain").get.state shouldBe "running"
        runtime.owns(successor) shouldBe true
        Await.result(
          runtime.release("uncertain-execution", "completed", true, Some(successor.id)),
          3.seconds
        )
      } finally {
        // Opening the gate again in finally means a failed assertion does not leave the proxied
        // commit blocked for ten seconds.
        reply.countDown()
        source.close()
      }
    }

    "start a deferred table on this node once it is granted again" in {
      given ExecutionContext = ExecutionContext.global
      val hikari = new HikariConfig()
      hikari.setJdbcUrl(s"jdbc:h2:mem:deferred-${java.util.UUID.randomUUID()};MODE=MySQL;DB_CLOSE_DELAY=-1")
      hikari.setUsername("sa")
      val source = new HikariDataSource(hikari)
      try {
        val input = getClass.getClassLoader.getResourceAsStream("db/h2/pekko-table-scheduling-schema.sql")
        val sql   = try Source.fromInputStream(input).mkString finally input.close()
        val schema = source.getConnection
        try sql.split(";").map(_.trim).filter(_.nonEmpty).foreach(schema.createStatement().execute(_))
        finally schema.close()
        val store   = new TableSchedulingStore(source, SchedulingLimits(2, 1, 4, 2, 1024 * 1024, 8))
        val runtime = new TableSchedulingRuntime(store, "node")
        // Every table gets its own resource names, so only the per-node table count limits a
        // second bind.
        def table(id: String) = ScheduledTableDefinition(id, 1L, "{}", TableResourceDemand(id, id, 1, 1024))
        store.enqueue(table("first"), "first-execution", "request")
        Await.result(runtime.bind(store.claim(1).head), 3.seconds) shouldBe true
        store.enqueue(table("second"), "second-execution", "request")
        val deferred = store.claim(1).head
        // The node is at its table limit, so the grant stays held and the runtime keeps it.
        Await.result(runtime.bind(deferred), 3.seconds) shouldBe false
        // Deferring hands the held grant back so that the table can be claimed again later.
        Await.result(runtime.defer(deferred), 3.seconds)
        // Completing the first table frees the node's slot.
        Await.result(runtime.release("first-execution", "completed", confirmed = true), 3.seconds)
        // The table is claimed again under a new grant id, and this time it binds on the same
        // node.
        val again = store.claim(1).head
        again.id should not be deferred.id
        Await.result(runtime.bind(again), 3.seconds) shouldBe true
      } finally source.close()
    }

    "queue definitions without activating entities and canonicalize connection aliases" in {
      // A local provider keeps sharding and clustering out of the test; the remaining settings
      // come from application-test.
      val kit     = ActorTestKit(
        "table-ingress",
        ConfigFactory
          .parseString("pekko.actor.provider=local")
          .withFallback(ConfigFactory.load("application-test"))
      )
      val ec      = kit.system.executionContext
      given scala.concurrent.ExecutionContext = ec
      import kit.given
      val hikari  = new HikariConfig()
      hikari.setJdbcUrl(s"jdbc:h2:mem:ingress-${java.util.UUID.randomUUID()};MODE=MySQL")
      hikari.setUsername("sa")
      hikari.setMaximumPoolSize(2)
      val source  = new HikariDataSource(hikari)
      val schema  = source.getConnection
      try {
        val input = getClass.getClassLoader.getResourceAsStream("db/h2/pekko-table-scheduling-schema.sql")
        val sql   = try Source.fromInputStream(input).mkString finally input.close()
        sql
          .split(";")
          .map(_.trim)
          .filter(_.nonEmpty)
          .foreach(s => {
            val st = schema.createStatement()
            try st.execute(s)
            finally st.close()
          })
      } finally schema.close()
      val store   = new TableSchedulingStore(
        source,
        SchedulingLimits(2, 2, 4, 2, 1024 * 1024, 8)
      )
      // Both host:port spellings map to one canonical name, so demand from both endpoints is
      // counted against one instance.
      val runtime = new TableSchedulingRuntime(
        store,
        "node-one",
        aliases = Map("localhost:3306" -> "mysql-instance", "127.0.0.1:3306" -> "mysql-instance")
      )
      val base    = WorkflowFixtures.mysqlCdcWorkflow
      // The source node points at localhost and every other node at 127.0.0.1. Through the aliases
      // both resolve to mysql-instance, so the demand holds one key with 4 connections.
      val workflow = base.copy(
        id = "managed",
        nodes = base.nodes.map {
          case node if node.role == "source" =>
            node.copy(
              nodeType = "mysql.snapshot",
              config = JsObject(
                node.config.fields ++ Map(
                  "host"                -> JsString("localhost"),
                  "port"                -> JsNumber(3306),
                  "splitRows"           -> JsNumber(4),
                  "chunkSize"           -> JsNumber(2),
                  "maxPageBytes"        -> JsNumber(1024),
                  "snapshotConsistency" -> JsString("quiescent")
                )
              )
            )
          case node =>
            node.copy(
              nodeType = "mysql.write",
              config = JsObject(
                node.config.fields ++ Map(
                  "host"                -> JsString("127.0.0.1"),
                  "port"                -> JsNumber(3306),
                  "splitRows"           -> JsNumber(4),
                  "chunkSize"           -> JsNumber(2),
                  "maxPageBytes"        -> JsNumber(1024),
                  "snapshotConsistency" -> JsString("quiescent")
                )
              )
            )
        }
      )
      try {
        val first = Await.result(runtime.submit(workflow, "request-1"), 5.seconds)
        first.state shouldBe "ready"
        first.definition.demand.connections shouldBe Map("mysql-instance" -> 4)
        // Resubmitting with the same request id returns the existing execution rather than
        // queueing a second one.
        Await
          .result(runtime.submit(workflow, "request-1"), 5.seconds)
          .executionId shouldBe first.executionId
        // One grant is claimable and the listing shows one table, so the repeated submit above did
        // not add a second table.
        store.claim(1).size shouldBe 1
        Await.result(runtime.listAfter(None, 8), 5.seconds).size shouldBe 1
        Await.result(runtime.submit(workflow.copy(id = "second"), "request-2"), 5.seconds)
        val activationProbe   = kit.createTestProbe[ShardingEnvelope[EventSourcedWorkflowActor.Command]]()
        val dispatcher        = kit.spawn(
          BoundedTableDispatcher(runtime, activationProbe.ref, 100.millis)
        )
        // The dispatcher sends the same grant again on its 100 ms interval instead of moving on to
        // "second", which stays "ready".
        val activation        =
          activationProbe.receiveMessage(5.seconds).message
            .asInstanceOf[EventSourcedWorkflowActor.ActivateSnapshot]
        val duplicateDelivery =
          activationProbe.receiveMessage(5.seconds).message
            .asInstanceOf[EventSourcedWorkflowActor.ActivateSnapshot]
        duplicateDelivery.grant.id shouldBe activation.grant.id
        runtime.store.get("second").get.state shouldBe "ready"

        // The dispatcher is stopped so that it cannot send activations to the probe used for the
        // supervisor checks below.
        kit.stop(dispatcher)

        val coldActivationProbe = kit.createTestProbe[ShardingEnvelope[EventSourcedWorkflowActor.Command]]()
        val supervisor =
          kit.spawn(WorkflowSupervisor.withSharding(coldActivationProbe.ref, Some(runtime)))
        Await.result(runtime.register(workflow.copy(id = "third"), 1L), 5.seconds)
        val commandReply = kit.createTestProbe[EventSourcedWorkflowActor.Reply]()
        // With the runtime supplied, a manual run is accepted but only queued: no activation
        // reaches sharding and the table stays "ready".
        supervisor ! WorkflowSupervisor.ExecuteManual("third", "manual", commandReply.ref)
        commandReply.expectMessageType[EventSourcedWorkflowActor.ExecutionAccepted]
        coldActivationProbe.expectNoMessage(200.millis)
        runtime.store.get("third").get.state shouldBe "ready"

        // Runtime-owned workflows cannot be redefined out-of-band.
        supervisor ! WorkflowSupervisor.DefineWorkflow(
          workflow.copy("third", "out-of-band"),
          1L,
          commandReply.ref
        )
        // Definitions of runtime-owned workflows sent through the supervisor are rejected and send
        // nothing to sharding.
        commandReply.expectMessageType[EventSourcedWorkflowActor.DefinitionRejected]
        coldActivationProbe.expectNoMessage(100.millis)

        val watchedA = kit.spawn(Behaviors.ignore[Int])
        val watchedB = kit.spawn(Behaviors.ignore[Int])
        val other = kit.spawn(Behaviors.ignore[Int])
        // Two attachments succeed and a third is refused while both are live.
        runtime.attach("a", watchedA)(using kit.system) shouldBe true
        runtime.attach("b", watchedB)(using kit.system) shouldBe true
        runtime.attach("other", other)(using kit.system) shouldBe false
        kit.stop(watchedA)
        // The count drops only after the runtime sees the stop, which happens asynchronously, so
        // the check is retried.
        eventually {
          runtime.attachedCount shouldBe 1
        }
        // The dead seat is freed for another local claim.
        runtime.attach("other", other)(using kit.system) shouldBe true
        kit.stop(watchedB)
        kit.stop(other)
        eventually {
          runtime.attachedCount shouldBe 0
        }
        // A second store on the same database whose maxTablesPerNode differs from the store above
        // throws IllegalStateException on its first claim.
        intercept[IllegalStateException] {
          new TableSchedulingStore(
            source,
            store.limits.copy(maxTablesPerNode = 3)
          ).claim(1)
        }
      } finally {
        // The pool is closed before the actor system shuts down.
        source.close()
        kit.shutdownTestKit()
      }
    }
  }
}
