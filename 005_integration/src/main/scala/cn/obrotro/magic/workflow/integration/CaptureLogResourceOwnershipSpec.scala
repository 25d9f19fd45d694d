/*
 * Runs a Debezium-backed capture against two MySQL servers, holds its write transaction open
 * mid-commit through a proxy, and records evidence that the transaction's connection stays under
 * the dedicated state account. Closing the kernel while the transaction is held must report the
 * capture as not reusable and must not release the platform owner. The held transaction is then
 * rolled back, and the same close operation must later report reusable. Small helpers query
 * PROCESSLIST, INNODB_TRX, user locks and kernel release evidence into spray-json values, which
 * the single test writes as JSON files at each stage. A proxy callback and an engine wrapper share
 * a queue, a latch and atomic flags with the test thread.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.connectors.mysql.source.capture.{CaptureReleaseEvidence, MySQLCaptureStore}
import cn.obrotro.magic.connectors.mysql.source.{DebeziumEngineFactory, MySQLCdcSourceConfig, MySQLCdcSourceNode, MySQLCdcStateConfig}
import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.cdc.{CdcBootstrapKernel, CdcCaptureSettings, CdcPlatformLimits, CdcPlatformSettings, CdcTaskStore}
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport._
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json._

import java.nio.file.{Files, Path}
import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import java.util.concurrent.{ConcurrentLinkedQueue, CountDownLatch, TimeUnit}
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

class CaptureLogResourceOwnershipSpec extends AnyWordSpec with Matchers {

  /**
   * Returns the query result as a JSON array whose first element carries server_uuid, port and
   * datadir; the test reads `uuid` from that first row, so an empty result would fail with an
   * exception.
   */
  private def identityOf(s: CdcJournalWindowSupport.Settings) =
    CdcJournalWindowSupport.withConnection(s, "")(
      query(_, "SELECT @@server_uuid AS uuid,@@port AS port,@@datadir AS datadir")
    )

  /**
   * Creates a per-run account with the shared test password and full privileges on the test schema
   * only; when `source` is true it also gets the global read and replication grants, without which
   * the account could not read the binlog. Creating an existing user fails, which the random
   * suffix guards against.
   */
  private def account(
      s: CdcJournalWindowSupport.Settings,
      user: String,
      source: Boolean,
      schema: String
  ): Unit = CdcJournalWindowSupport.withConnection(s, "") { c =>
    // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
    // again: `a'b\` becomes `a\'b\\`.
    val secret = s.password.replace("\\", "\\\\").replace("'", "\\'")
    CdcJournalWindowSupport.executeSql(c, s"CREATE USER '$user'@'%' IDENTIFIED BY '$secret'")
    CdcJournalWindowSupport.executeSql(c, s"GRANT ALL PRIVILEGES ON `$schema`.* TO '$user'@'%'")
    if (source) {
      CdcJournalWindowSupport.executeSql(
        c,
        s"GRANT SELECT,RELOAD,SHOW DATABASES,REPLICATION SLAVE,REPLICATION CLIENT ON *.* TO '$user'@'%'"
      )
    }
  }

  /**
   * Shared sink for proxy, kernel and engine-wrapper events: every event is queued with its kind
   * added. Only `PROXY_TX_HELD` also publishes the backend connection id, or None when it is not a
   * JSON number, and then opens the latch. A missing `connectionId` field throws here.
   */
  private def observe(
      kind: String,
      value: JsObject,
      events: ConcurrentLinkedQueue[JsObject],
      heldId: AtomicReference[Option[Long]],
      held: CountDownLatch
  ): Unit = {
    events.add(JsObject(value.fields + ("kind" -> JsString(kind))))
    if (kind == "PROXY_TX_HELD") {
      heldId.set(value.fields("connectionId") match {
        case JsNumber(v) => Some(v.toLong)
        case _           => None
      })
      held.countDown()
    }
  }

  /**
   * Serialises one release-evidence record field by field; an absent reason code becomes JSON null
   * rather than being dropped, so every record has the same keys.
   */
  private def release(e: CaptureReleaseEvidence) = JsObject(
    "attempt"       -> JsString(e.runtimeAttemptId),
    "operation"     -> JsString(e.operationId),
    "local"         -> JsString(e.localTermination),
    "server"        -> JsString(e.serverRelease),
    "ownerReleased" -> JsBoolean(e.ownerReleased),
    "reusable"      -> JsBoolean(e.reusable),
    "reason"        -> e.reasonCode.map(JsString(_)).getOrElse(JsNull),
    "observedAt"    -> JsNumber(e.observedAt)
  )

  /**
   * One entry per capture in the kernel's release evidence, each paired with its capture id.
   */
  private def releases(kernel: CdcBootstrapKernel) = JsArray(kernel.captureReleaseEvidence.map {
    case (capture, e) => JsObject("captureId" -> JsString(capture), "evidence" -> release(e))
  })

  /**
   * Lists the open InnoDB transaction of one server connection together with that connection's
   * user and command. The inner join means the result is empty once the transaction ends or the
   * connection is gone, and the wait loops test for exactly that.
   */
  private def heldRows(state: CdcJournalWindowSupport.Settings, schema: String, connection: Long) =
    CdcJournalWindowSupport.withConnection(state, schema)(
      query(
        _,
        s"SELECT t.trx_id,t.trx_state,t.trx_mysql_thread_id,p.USER,p.COMMAND FROM information_schema.INNODB_TRX t JOIN information_schema.PROCESSLIST p ON p.ID=t.trx_mysql_thread_id WHERE t.trx_mysql_thread_id=$connection"
      )
    )

  /**
   * Captures one point-in-time view of both servers and the platform for the evidence files. Each
   * query opens its own connection, and the PROCESSLIST filters drop that connection so it does
   * not show up as a session. `captureOwner` reports which connection, if any, holds the capture's
   * named user lock. The offset table name comes from the connector state configuration.
   */
  private def stateSnapshot(
      sdk: MySQLCdcStateConfig,
      id: String,
      source: CdcJournalWindowSupport.Settings,
      schema: String,
      state: CdcJournalWindowSupport.Settings,
      platform: CdcTaskStore,
      inspector: MySQLCaptureStore,
      kernel: CdcBootstrapKernel
  ) = {
    val offset = MySQLCdcSourceNode.connectorStateTables(sdk, id)._1
    JsObject(
      "sourceSessions" -> CdcJournalWindowSupport.withConnection(source, schema)(
        query(_, "SELECT ID,USER,HOST,DB,COMMAND FROM information_schema.PROCESSLIST WHERE ID<>CONNECTION_ID()")
      ),
      "stateSessions" -> CdcJournalWindowSupport.withConnection(state, schema)(
        query(_, "SELECT ID,USER,HOST,DB,COMMAND FROM information_schema.PROCESSLIST WHERE ID<>CONNECTION_ID()")
      ),
      "stateTransactions" -> CdcJournalWindowSupport.withConnection(state, schema)(
        query(
          _,
          "SELECT t.trx_id,t.trx_state,t.trx_mysql_thread_id,p.USER FROM information_schema.INNODB_TRX t LEFT JOIN information_schema.PROCESSLIST p ON p.ID=t.trx_mysql_thread_id"
        )
      ),
      "captureOwner" -> CdcJournalWindowSupport.withConnection(state, schema)(
        query(_, s"SELECT IS_USED_LOCK('pekko_capture_$id') AS connection_id")
      ),
      "platformOwner"             -> JsString(platform.ownerStatus),
      "activeOrUnknownTaskGrants" -> JsNumber(platform.grants.size),
      "L"                         -> inspector.evidence,
      "D" -> CdcJournalWindowSupport.withConnection(state, schema)(
        query(_, s"SELECT offset_key,offset_val FROM `$offset`")
      ),
      "J" -> CdcJournalWindowSupport.withConnection(state, schema)(
        query(_, "SELECT persistence_id,sequence_number,event_ser_manifest FROM event_journal ORDER BY ordering")
      ),
      "targetRows" -> CdcJournalWindowSupport.withConnection(state, schema)(
        query(_, "SELECT * FROM target_rows ORDER BY id")
      ),
      "release" -> releases(kernel)
    )
  }

  // Reaches the kernel's private capture reader through reflection.
  private def reader(kernel: CdcBootstrapKernel, id: String) = {
    // Matches the field by name suffix and calls `.get`, so renaming the field fails with
    // NoSuchElementException; the map lookup likewise throws if the capture id is absent.
    val field = kernel.getClass.getDeclaredFields.find(_.getName.endsWith("capturesById")).get
    field.setAccessible(true)
    val capture = field.get(kernel).asInstanceOf[scala.collection.mutable.Map[String, Object]](id)
    val getter  = capture.getClass.getDeclaredMethods.find(_.getName == "reader").get
    getter.setAccessible(true)
    getter.invoke(capture).asInstanceOf[cn.obrotro.magic.connectors.mysql.source.capture.SharedMySQLCapture]
  }

  "the production Kernel's capture L connections" should {
    "remain in the observed account domain while a real append transaction outlives the Reader" taggedAs ExternalIntegration in {
      // Cancelled rather than failed unless the matrix is explicitly enabled, and it then requires
      // a non-empty exclusive lease, because it creates accounts and holds transactions on shared
      // servers.
      if (!sys.env.get("RUN_CAPTURE_ADMISSION_MATRIX").contains("1")) cancel("exclusive dual-MySQL slot required")
      require(sys.env.get("CDC_LAB_EXCLUSIVE_LEASE").exists(_.nonEmpty))
      val source = CdcJournalWindowSupport.Settings.environment()
      // The state server shares host and credentials with the source and differs only by port.
      val state  = source.copy(port = sys.env("CAPTURE_STATE_PORT").toInt)
      // Refuses to run when either port is in this fixed set.
      require(!Set(3306, 13365, 13366)(source.port) && !Set(3306, 13365, 13366)(state.port))
      val sourceIdentity = identityOf(source)
      val stateIdentity  = identityOf(state)
      // Both servers' UUIDs must equal the expected values from the environment, so the run cannot
      // hit the wrong instance. The source UUID is also passed to the capture as its lineage.
      val lineage = sourceIdentity.elements.head.asJsObject.fields("uuid").convertTo[String]
      val stateLineage =
        stateIdentity.elements.head.asJsObject.fields("uuid").convertTo[String]
      require(
        lineage == sys.env("CAPTURE_EXPECT_SOURCE_UUID") &&
          stateLineage == sys.env("CAPTURE_EXPECT_STATE_UUID")
      )

      // A 12-character random suffix keeps the schema, capture id and account names of concurrent
      // or repeated runs apart.
      val suffix     = UUID.randomUUID().toString.replace("-", "").take(12)
      val schema     = s"pekko_test_cdc_window_$suffix"
      val id         = s"l_owner_$suffix"
      val sourceUser = s"ls_$suffix"
      val sdkUser    = s"ld_$suffix"
      // Evidence files go under a directory named after the capture id.
      val out        = Path.of(sys.env("CAPTURE_ADMISSION_EVIDENCE")).resolve(id); Files.createDirectories(out)
      CdcJournalWindowSupport.initialize(source, schema)
      CdcJournalWindowSupport.initialize(state, schema)
      CdcJournalWindowSupport.withConnection(source, schema) { c =>
        // Table `a` is copied from `source_rows` up to id 4; the later UPDATE of id 1 is the one
        // source change that arms the proxy.
        CdcJournalWindowSupport.executeSql(c, "CREATE TABLE a LIKE source_rows")
        CdcJournalWindowSupport.executeSql(c, "INSERT INTO a SELECT * FROM source_rows WHERE id<=4")
      }
      account(source, sourceUser, source = true, schema = schema)
      account(state, sdkUser, source = false, schema = schema)

      // The queue, latch and holder are written from proxy, kernel and engine threads and read by
      // the test thread, so they are concurrent types.
      val events           = new ConcurrentLinkedQueue[JsObject]()
      val held             = new CountDownLatch(1)
      val heldId           = new AtomicReference[Option[Long]](None)
      val proxy            = new MySQLCommitResponseProxy(
        state.host,
        state.port,
        (kind, value) => observe(kind, value, events, heldId, held)
      )
      // `armOnRow` lets ordinary snapshot and startup batches pass unarmed until the test is
      // ready. `armed` makes sure only the first matching batch arms the proxy.
      val armOnRow         = new AtomicBoolean(false)
      val armed            = new AtomicBoolean(false)
      // Wraps the real Debezium engine so that each batch can be inspected before it is handed to
      // the kernel's consumer. Closing and termination status pass straight through to the real
      // engine.
      val factory: DebeziumEngineFactory = (properties: java.util.Properties) => {
        val original = DebeziumEngineFactory.real.create(properties)
        new cn.obrotro.magic.connectors.mysql.source.DebeziumEngineAccess {
          override def start(consumer: cn.obrotro.magic.connectors.mysql.source.DebeziumBatchConsumer) =
            original.start(new cn.obrotro.magic.connectors.mysql.source.DebeziumBatchConsumer {
              override def handleBatch(
                  records: Vector[org.apache.kafka.connect.source.SourceRecord],
                  commit: cn.obrotro.magic.connectors.mysql.source.CdcBatchCommitHandle
              ): Unit = {
                // A batch matches when any record is a Struct with an `op` field equal to `u` and
                // its topic is `<captureId>.<schema>.a`, which is the update made to row 1 below.
                val update = records.exists { r =>
                  r.value match {
                    case value: org.apache.kafka.connect.data.Struct
                        if value.schema.field("op") != null =>
                      value.getString("op") == "u" && r.topic == s"$id.$schema.a"
                    case _ => false
                  }
                }
                // The proxy is armed before the batch reaches the consumer, so the commit that
                // this batch triggers is the one the proxy holds.
                if (armOnRow.get() && update && armed.compareAndSet(false, true)) {
                  observe(
                    "L_ARMED_ON_REAL_ROW",
                    JsObject(
                      "records"       -> JsNumber(records.size),
                      "rawOffsetText" -> JsString(records.last.sourceOffset.toString)
                    ),
                    events,
                    heldId,
                    held
                  )
                  proxy.arm(
                    "LATE_ROLLBACK",
                    JsObject("stage" -> JsString("CAPTURE_L_GROUP_COMMIT"), "captureId" -> JsString(id))
                  )
                }
                // Every batch is forwarded unchanged, armed or not.
                consumer.handleBatch(records, commit)
              }
            })
          override def close(): Unit                   = original.close()
          override def localTerminationConfirmed: Boolean = original.localTerminationConfirmed
        }
      }

      // Control connections go through the proxy port under the state admin account. The SDK state
      // configuration below connects straight to the state port under the per-run account.
      val control = cn.obrotro.magic.connectors.mysql.source.MySQLCdcStateConfig(
        state.copy(port = proxy.port).url(schema),
        state.user,
        state.password,
        "capture_offsets",
        "capture_history",
        0
      )
      // The positional copy replaces the URL and user, dropping the proxy port and switching to
      // the SDK account.
      val sdk = control.copy(state.url(schema), sdkUser)
      // The value built from the id's hash has its sign bit masked off and 100000 added, so it is
      // at least 100000; a hash of -1 gives 2147483647 + 100000 = 2147583647.
      val sourceConfig = MySQLCdcSourceConfig(
        id,
        source.host,
        source.port,
        schema,
        "pekko_capture_control",
        sourceUser,
        source.password,
        (id.hashCode.toLong & 0x7fffffffL) + 100000L,
        128,
        100
      )
      val settings = CdcPlatformSettings(
        Vector(
          CdcCaptureSettings(
            id,
            sourceConfig,
            sdk,
            control,
            lineage,
            stateLineage,
            sourceObserverUsername = Some(source.user),
            sourceObserverPassword = Some(source.password)
          )
        ),
        CdcPlatformLimits(1, 1)
      )
      val config = ConfigFactory
        .parseString(
          "pekko.actor.provider=local\npekko.loglevel=WARNING\npekko.stdout-loglevel=WARNING"
        )
        .withFallback(ConfigFactory.load("application-test"))
      val kit            = ActorTestKit(s"capture-log-owner-$suffix", config)
      val kernel         = new CdcBootstrapKernel(
        settings,
        kit.system,
        observe = (kind, value) => observe(kind, value, events, heldId, held),
        engineFactory = factory
      )
      // A separate task store on the state server lets the test take and release the platform
      // owner itself. `beginOwner` must succeed before the kernel runs.
      val platform       = new CdcTaskStore(
        () => DriverManager.getConnection(state.url(schema), state.user, state.password),
        settings.limits
      )
      platform.initialize()
      val owner          = s"probe_$suffix"
      platform.beginOwner(owner, System.currentTimeMillis()) shouldBe true
      // Read-only inspector over the capture's stored evidence and subscriptions.
      val inspector      = new MySQLCaptureStore(
        () => DriverManager.getConnection(state.url(schema), state.user, state.password),
        id,
        lineage,
        128L * 1024 * 1024
      )
      // These flags tell the finally block which cleanup steps still remain.
      var resolved       = false
      var finalReusable  = false
      try {
        kernel.start()
        // Waits up to 90 seconds for the kernel to admit the capture.
        awaitCondition("production admission", 90.seconds)(kernel.captures.head.readiness == "ADMISSION_READY")
        val actual = reader(kernel, id)
        // Subscribes a probe through the kernel's own reader, then waits until the stored
        // subscription has a non-empty `b`.
        actual.subscribe("l_probe", "a", "g1")
        awaitCondition("B bound")(inspector.subscription("l_probe").exists(_.b.nonEmpty))
        CdcJournalWindowSupport.write(
          out,
          "environment.json",
          JsObject(
            "source"          -> sourceIdentity,
            "state"           -> stateIdentity,
            "schema"          -> JsString(schema),
            "captureId"       -> JsString(id),
            "sourceAccount"   -> JsString(sourceUser),
            "sdkStateAccount" -> JsString(sdkUser),
            "controlAccount"  -> JsString(state.user),
            "controlUrlPort"  -> JsNumber(proxy.port),
            "sdkStatePort"    -> JsNumber(state.port),
            "scope" -> JsString(
              "Kernel Reader/L ownership; no task execution, target reconciliation or Journal application"
            )
          )
        )
        CdcJournalWindowSupport.write(
          out,
          "before.json",
          stateSnapshot(sdk, id, source, schema, state, platform, inspector, kernel)
        )
        // The flag is set only after the `before` snapshot, so the arming batch comes from this
        // UPDATE.
        armOnRow.set(true)
        CdcJournalWindowSupport.withConnection(source, schema) { c =>
          CdcJournalWindowSupport.executeSql(
            c,
            "UPDATE a SET label='held-L-owner',revision=revision+1 WHERE id=1"
          )
        }
        // Fails if the proxy does not report a held transaction within 20 seconds.
        held.await(20, TimeUnit.SECONDS) shouldBe true
        val connection = heldId.get.getOrElse(fail("real proxy did not record its backend connection"))
        // The proxy event alone is not enough: the wait lasts until InnoDB shows an open
        // transaction on that backend connection.
        awaitCondition("real held append transaction") {
          heldRows(state, schema, connection).elements.nonEmpty
        }
        // The account that owns the held transaction, checked at the end against the SDK account.
        val accountName = heldRows(state, schema, connection).elements.head.asJsObject
          .fields("USER")
          .convertTo[String]
        CdcJournalWindowSupport.write(
          out,
          "L-transaction-held.json",
          JsObject(
            "state"                       ->
              stateSnapshot(sdk, id, source, schema, state, platform, inspector, kernel),
            "connectionId"                 -> JsNumber(connection),
            "actualAccount"                -> JsString(accountName),
            "expectedAccount"              -> JsString(sdkUser),
            "accountWithinObservedDomain"  -> JsBoolean(accountName == sdkUser),
            "events"                       -> JsArray(events.iterator.asScala.toVector)
          )
        )

        // The first close is issued while the transaction is still held. The loop below keeps
        // calling it and collects a snapshot on each poll.
        kernel.closeAndVerify()
        val samples = Vector.newBuilder[JsObject]
        awaitCondition(
          "local Reader and all SDK peers ended while L remains held",
          180.seconds
        ) {
          kernel.closeAndVerify()
          val snapshot = stateSnapshot(sdk, id, source, schema, state, platform, inspector, kernel)
          samples += snapshot
          // Passes when no source session belongs to the capture's source account, every
          // SDK-account state session is either the held connection or the lock owner, the held
          // transaction is still open, and the first release record shows local termination
          // CONFIRMED.
          val sourceQuiet =
            snapshot.fields("sourceSessions").asInstanceOf[JsArray].elements.forall { s =>
              s.asJsObject.fields("USER") != JsString(sourceUser)
            }
          val ownerId = snapshot.fields("captureOwner").asInstanceOf[JsArray].elements.head
            .asJsObject
            .fields("connection_id")
          // Both ids are compared as JSON values against each session's `ID`.
          val excluded = Set[JsValue](JsString(connection.toString), ownerId)
          val stateQuiet =
            snapshot.fields("stateSessions").asInstanceOf[JsArray].elements.forall { s =>
              val f = s.asJsObject.fields
              f("USER") != JsString(sdkUser) || excluded(f("ID"))
            }
          heldRows(state, schema, connection).elements.nonEmpty && sourceQuiet &&
          stateQuiet &&
          kernel.captureReleaseEvidence.headOption.exists(_._2.localTermination == "CONFIRMED")
        }
        // With the old transaction still open, the close must report not reusable, and ending the
        // owner with that result must not release it.
        val reusableBeforeResolve         = kernel.closeAndVerify()
        val ownerReleasedBeforeResolve    =
          platform.endOwner(owner, reusableBeforeResolve, System.currentTimeMillis())
        CdcJournalWindowSupport.write(
          out,
          "local-ended-L-still-held.json",
          JsObject(
            "state"                             ->
              stateSnapshot(sdk, id, source, schema, state, platform, inspector, kernel),
            "connectionId"                      -> JsNumber(connection),
            "reusableBeforeResolve"             -> JsBoolean(reusableBeforeResolve),
            "platformOwnerReleasedBeforeResolve" -> JsBoolean(ownerReleasedBeforeResolve),
            "heldTransaction"                   -> heldRows(state, schema, connection),
            "samples"                           -> JsArray(samples.result())
          )
        )
        // Rolls back the held transaction; `resolved` keeps the finally block from resolving it a
        // second time.
        proxy.resolveHeldTransaction()
        resolved = true
        awaitCondition("actual old L transaction rollback") {
          heldRows(state, schema, connection).elements.isEmpty
        }
        // The same close operation is polled until it reports reusable, now that the old
        // transaction has ended.
        awaitCondition("same close operation reusable after old transaction ends", 180.seconds) {
          finalReusable = kernel.closeAndVerify()
          finalReusable
        }
        platform.endOwner(owner, finalReusable, System.currentTimeMillis()) shouldBe true
        val finalState = stateSnapshot(sdk, id, source, schema, state, platform, inspector, kernel)
        // The verdict is written before the assertions, so the evidence is kept even when an
        // assertion then fails.
        CdcJournalWindowSupport.write(
          out,
          "result.json",
          JsObject(
            "status" -> JsString(
              if (accountName == sdkUser && !reusableBeforeResolve && !ownerReleasedBeforeResolve) "PASS"
              else "FAIL"
            ),
            "actualLAccount"              -> JsString(accountName),
            "expectedLAccount"            -> JsString(sdkUser),
            "reusableBeforeResolve"       -> JsBoolean(reusableBeforeResolve),
            "ownerReleasedBeforeResolve"  -> JsBoolean(ownerReleasedBeforeResolve),
            "final"                       -> finalState,
            "events"                      -> JsArray(events.iterator.asScala.toVector),
            "scope" -> JsString("L resource ownership only; no target/Actor Journal recovery guarantee")
          )
        )
        accountName shouldBe sdkUser
        reusableBeforeResolve shouldBe false
        ownerReleasedBeforeResolve shouldBe false
        // No task grants, journal events or target rows may remain, because this run executes no
        // tasks.
        finalState.fields("activeOrUnknownTaskGrants") shouldBe JsNumber(0)
        finalState.fields("J").asInstanceOf[JsArray].elements shouldBe empty
        finalState.fields("targetRows").asInstanceOf[JsArray].elements shouldBe empty
      } finally {
        // Runs even after an early failure, so that a held transaction does not stay open on the
        // state server.
        if (!resolved) proxy.resolveHeldTransaction()
        if (!finalReusable) {
          try {
            // Retries close every 250 ms for up to 180 seconds and swallows every Throwable, so
            // the proxy and actor system are always shut down.
            val deadline = 180.seconds.fromNow
            while (!kernel.closeAndVerify() && deadline.hasTimeLeft()) Thread.sleep(250)
          } catch { case _: Throwable => () }
        }
        proxy.close()
        kit.shutdownTestKit()
      }
    }
  }
}
