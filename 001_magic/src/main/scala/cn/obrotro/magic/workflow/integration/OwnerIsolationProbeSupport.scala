/*
 * Sets up a MySQL schema, runs a workflow in a separate JVM and watches the database to tell
 * whether that process's sessions and transactions are gone before its claimed table task may be
 * handed back. `provision` loads the schema scripts, adds edge-case source rows and installs a
 * lock-gated journal trigger; `workflow` points the table workflow at those tables. `start`,
 * `signal` and `process` launch, pause and inspect the child JVM. `observed` and `database`
 * attribute live sessions to an owner through connection attributes, and `verdict` condenses that
 * into a `ReleaseObservation`. `requeue` acts only when that observation allows it, and `capture`
 * dumps the resulting tables.
 */
package cn.obrotro.magic.workflow.integration

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Path
import java.sql.{ Connection, DriverManager }
import java.time.Instant

import scala.io.Source
import scala.util.control.NonFatal

import spray.json.*

import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.*
import cn.obrotro.magic.workflow.integration.TableSchedulingExperimentSupport as TSX
import cn.obrotro.magic.workflow.model.WorkflowDSL.Workflow

/** Owner fencing and database observer helpers for the owner-isolation probe. */
private[integration] object OwnerIsolationProbeSupport:
  /**
   * Proof gathered before a requeue; the three counts come from `verdict`, which uses -1 when the
   * observation lacks that array.
   */
  final case class ReleaseObservation(
      processDead:         Boolean,
      identityEstablished: Boolean,
      complete:            Boolean,
      sessions:            Int,
      transactions:        Int,
      unattributed:        Int):
    /**
     * Every condition must hold. For example, an observer failure gives complete=false and counts
     * of -1, so this returns false.
     */
    def permitsTestRequeue: Boolean =
      processDead && identityEstablished && complete && sessions == 0 && transactions == 0 && unattributed == 0

  /**
   * Tags the session with probe_owner and probe_role connection attributes so `database` can
   * attribute it through performance_schema; the regex checks keep the comma and colon attribute
   * syntax intact.
   */
  def connection(s: Settings, schema: String, owner: String, role: String): Connection =
    validateSchema(schema)
    require(owner.matches("[a-zA-Z0-9-]+") && role.matches("[a-z-]+"))
    DriverManager.getConnection(
      s"${s.url(schema)}&connectTimeout=5000&socketTimeout=5000&connectionAttributes=probe_owner:$owner,probe_role:$role",
      s.user,
      s.password
    )

  /**
   * Assumes a fresh schema because `CREATE TABLE` and `CREATE TRIGGER` have no IF NOT EXISTS
   * guard; a second run fails on the gate table.
   */
  def provision(s: Settings, schema: String, gate: String): Unit =
    initialize(s, schema)
    withConnection(s, schema) { c =>
      Vector(
        "db/mysql/pekko-snapshot-batch-evidence-schema.sql",
        "db/mysql/pekko-table-scheduling-schema.sql"
      ).foreach { name =>
        val in = getClass.getClassLoader.getResourceAsStream(name)
        val sql =
          try Source.fromInputStream(in).mkString
          finally in.close()
        // Statements are split on every semicolon, so the scripts must not contain semicolons
        // inside literals or routine bodies.
        sql.split(";").map(_.trim).filter(_.nonEmpty).foreach(executeSql(c, _))
      }
      executeSql(c, "DELETE FROM source_rows WHERE id > 8")
      executeSql(
        c,
        "INSERT INTO source_rows VALUES (-9,'负键\uD83D\uDE42',-123.4500,'','2026-10-23 00:00:00.000001',2)," +
          "(9007199254740993,'大键\uD83D\uDE42',99999999999999.9999,NULL,'2026-10-23 23:59:59.999999',3)"
      )
      // The gate starts disarmed, so the trigger does nothing until row 1 is set to armed=true.
      executeSql(c, "CREATE TABLE owner_probe_journal_gate (id INT PRIMARY KEY, armed BOOLEAN NOT NULL) ENGINE=InnoDB")
      executeSql(c, "INSERT INTO owner_probe_journal_gate VALUES (1,false)")
      // The gate is checked before it is spliced into the trigger body as the lock name.
      require(gate.matches("owner-probe-[a-f0-9]+"))
      // While armed, an insert for workflow-table-00 blocks in `GET_LOCK` until whichever session
      // holds the named lock releases it, or 90 seconds pass. It then frees the lock at once, so
      // holding the gate elsewhere stalls exactly that journal write.
      executeSql(
        c,
        s"""CREATE TRIGGER owner_probe_journal_wait BEFORE INSERT ON event_journal FOR EACH ROW
        BEGIN
          IF NEW.persistence_id='workflow-table-00' AND (SELECT armed FROM owner_probe_journal_gate WHERE id=1) THEN
            SET @owner_probe_wait = GET_LOCK('$gate',90);
            DO RELEASE_LOCK('$gate');
          END IF;
        END"""
      )
    }

  /**
   * Starts from the scheduling experiment's workflow at index 0 and merges table settings into
   * each node's config; because `++` is right-biased, these keys replace any existing ones.
   */
  def workflow(s: Settings, schema: String): Workflow =
    val w = TSX.workflow(s, schema, 0)
    w.copy(nodes = w.nodes.map { n =>
      val extra =
        if n.nodeType == "mysql.snapshot" then
          Map[String, JsValue](
            "table"            -> JsString("source_rows"),
            "splitParallelism" -> JsNumber(1),
            "splitRows"        -> JsNumber(4))
        else
          Map[String, JsValue](
            "table" -> JsString("target_rows"))
      n.copy(config = JsObject(n.config.fields ++ extra))
    })

  /**
   * Every session here is filtered to this schema and excludes the observer's own connection,
   * which is also tagged "observer".
   */
  def database(s: Settings, schema: String, owner: String, knownIds: Vector[Long]): JsObject =
    require(owner.matches("[a-zA-Z0-9-]+"))
    val started = Instant.now().toString
    val c       = connection(s, schema, "observer", "observer")
    try
      val sessions = query(
        c,
        s"""SELECT p.ID AS id,p.COMMAND AS command,p.STATE AS state,p.INFO AS info,
        a.ATTR_VALUE AS owner,r.ATTR_VALUE AS role
        FROM information_schema.processlist p
        LEFT JOIN performance_schema.session_connect_attrs a ON p.ID=a.PROCESSLIST_ID AND a.ATTR_NAME='probe_owner'
        LEFT JOIN performance_schema.session_connect_attrs r ON p.ID=r.PROCESSLIST_ID AND r.ATTR_NAME='probe_role'
        WHERE p.DB='$schema' AND p.ID<>CONNECTION_ID() ORDER BY p.ID"""
      )
      val tx = query(
        c,
        "SELECT trx_id,trx_state,trx_started,trx_mysql_thread_id,trx_query,trx_rows_locked,trx_rows_modified " +
          "FROM information_schema.innodb_trx ORDER BY trx_mysql_thread_id"
      )
      // Known ids are widened with every session currently tagged with this owner, so later calls
      // can pass them back in and still match sessions after tags are gone.
      val ids = knownIds.toSet ++ sessions.elements.map(_.asJsObject)
          .filter(_.fields("owner") == JsString(owner)).map(_.fields("id").convertTo[String].toLong)
      // Example for owner "a" with knownIds [41]: sessions 41 (untagged), 42 ("a") and 43 ("b")
      // give ids {41,42}, and oldSessions is 41 and 42.
      val oldSessions = sessions.elements.filter { r =>
        val f = r.asJsObject.fields
        f("owner") == JsString(owner) || ids(f("id").convertTo[String].toLong)
      }
      // Transactions are matched only by thread id against the widened id set.
      val oldTx = tx.elements.filter(r => ids(r.asJsObject.fields("trx_mysql_thread_id").convertTo[String].toLong))
      // The LEFT JOIN yields null when a session carries no probe_owner attribute; any such
      // session blocks `permitsTestRequeue`.
      val untagged = sessions.elements.filter(_.asJsObject.fields("owner") == JsNull)
      JsObject(
        "complete"        -> JsBoolean(true),
        "started"         -> JsString(started),
        "finished"        -> JsString(Instant.now().toString),
        "owner"           -> JsString(owner),
        "knownIds"        -> JsArray(ids.toVector.sorted.map(JsNumber(_))),
        "sessions"        -> sessions,
        "transactionsAll" -> tx,
        "oldSessions"     -> JsArray(oldSessions),
        "oldTransactions" -> JsArray(oldTx),
        "unattributed"    -> JsArray(untagged),
        "server" -> query(c, "SELECT @@server_uuid AS server_uuid,VERSION() AS version")
      )
    finally c.close()

  /**
   * Turns any non-fatal failure into an incomplete result, with the password masked in the
   * message, so a probe run records the error instead of aborting.
   */
  def observed(s: Settings, schema: String, owner: String, ids: Vector[Long]): JsObject =
    try database(s, schema, owner, ids)
    catch
      case NonFatal(e) => JsObject(
          "complete"   -> JsBoolean(false),
          "errorClass" -> JsString(e.getClass.getName),
          "error"      -> JsString(Option(e.getMessage).getOrElse("").replace(s.password, "<redacted>")))

  def verdict(dead: Boolean, established: Boolean, db: JsObject): ReleaseObservation =
    // Returns -1 when the key is missing or is not an array.
    def size(k: String) = db.fields.get(k).collect { case JsArray(v) => v.size }.getOrElse(-1)
    ReleaseObservation(dead, established, db.fields.get("complete").contains(JsBoolean(true)),
      size("oldSessions"), size("oldTransactions"), size("unattributed"))

  def process(child: Child): JsObject =
    // Captures `ps` output for the child's pid; `waitFor` in the finally block reaps `ps` even if
    // reading fails.
    val pb = new ProcessBuilder("/bin/ps", "-o", "pid=,ppid=,stat=,lstart=", "-p", child.pid.toString).start()
    val ps =
      try Source.fromInputStream(pb.getInputStream).mkString
      finally pb.waitFor()
    JsObject("pid" -> JsNumber(child.pid), "alive" -> JsBoolean(child.alive), "ps" -> JsString(ps), "at" -> JsString(Instant.now().toString))

  def signal(child: Child, name: String): Unit =
    // Only stop and continue are allowed, and only for a live child; a nonzero exit from `kill`
    // fails the call.
    require(Set("STOP", "CONT").contains(name) && child.alive)
    require(new ProcessBuilder("/bin/kill", s"-$name", child.pid.toString).start().waitFor() == 0)

  def start(s: Settings, schema: String, mode: String, scenario: String, gate: String, path: Path): Child =
    // Walks the class-loader chain and collects the file URLs of every URLClassLoader, so the
    // child sees jars that java.class.path alone may not list.
    val loaders = Iterator.iterate(Option(getClass.getClassLoader))(_.flatMap(l => Option(l.getParent)))
      .takeWhile(_.nonEmpty).flatten.collect { case u: URLClassLoader => u.getURLs.iterator }.flatten
      .filter(_.getProtocol == "file").map(u => Path.of(u.toURI).toString)
    // Order is kept and duplicates are dropped, with loader entries placed before the system class
    // path.
    val cp = (loaders ++ System.getProperty("java.class.path", "").split(File.pathSeparator))
      .filter(_.nonEmpty).toVector.distinct.mkString(File.pathSeparator)
    val pb = new ProcessBuilder(
      Path.of(System.getProperty("java.home"), "bin", "java").toString,
      "-Xmx512m",
      "-Duser.timezone=UTC",
      "-cp",
      cp,
      RealMySQLOwnerIsolationProcess.getClass.getName.stripSuffix("$"),
      schema,
      mode,
      scenario,
      gate
    )
    pb.redirectErrorStream(true)
    // Database credentials reach the child through its environment, not through its arguments.
    Map(
      "CDC_WINDOW_MYSQL_HOST"     -> s.host,
      "CDC_WINDOW_MYSQL_PORT"     -> s.port.toString,
      "CDC_WINDOW_MYSQL_USER"     -> s.user,
      "CDC_WINDOW_MYSQL_PASSWORD" -> s.password).foreach((k, v) => pb.environment().put(k, v))
    Child(pb.start(), path)

  /**
   * Each table is read on its own connection with a fixed ORDER BY, so captures from different
   * runs line up row for row.
   */
  def capture(s: Settings, schema: String): JsObject =
    JsObject(
      "T" ->
        withConnection(s, schema)(c => query(c, "SELECT * FROM pekko_sync_batch_ledger ORDER BY partition_id,batch_sequence")),
      "J" -> TSX.journal(s, schema),
      "D" -> JsString("N/A: static Split snapshot; no CDC engine or ACK"),
      "digests" ->
        withConnection(s, schema)(c => query(c, "SELECT * FROM pekko_snapshot_batch_evidence ORDER BY batch_id")),
      "control" ->
        withConnection(s, schema)(c => query(c, "SELECT * FROM pekko_table_tasks ORDER BY workflow_id")),
      "comparison" -> comparison(s, schema),
      "audit" ->
        withConnection(s, schema)(c => query(c, "SELECT * FROM target_audit ORDER BY audit_id")))

  def requeue(s: Settings, schema: String, owner: String, grant: String, proof: ReleaseObservation): Int =
    // Refuses unless the release proof is complete and every count is zero.
    require(proof.permitsTestRequeue, "test/operator requeue refused: isolation or database release is unconfirmed")
    withConnection(s, schema) { c =>
      // Autocommit is turned off so that the admission lock and the update commit or roll back
      // together.
      c.setAutoCommit(false)
      try
        // Locks the admission row FOR UPDATE so that this requeue runs one at a time with other
        // admissions until commit.
        query(c, "SELECT queue_sequence FROM pekko_table_admission_lock WHERE id=1 FOR UPDATE")
        // The update only applies while the task is still running under the same owner and grant,
        // so a grant that has moved on matches zero rows.
        val ps = c.prepareStatement(
          "UPDATE pekko_table_tasks SET phase='ready',grant_id=NULL,owner_id=NULL WHERE workflow_id='table-00' AND owner_id=? AND grant_id=? AND phase='running'"
        )
        ps.setString(1, owner)
        ps.setString(2, grant)
        val n =
          try ps.executeUpdate()
          finally ps.close()
        // A count other than 1 raises here; the catch below rolls back and rethrows, releasing the
        // admission lock.
        require(n == 1, "old grant changed; do not requeue")
        c.commit()
        n
      catch
        case NonFatal(e) =>
          c.rollback(); throw e
    }
