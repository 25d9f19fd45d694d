/*
 * Sets up and checks a CDC test run against a disposable loopback MySQL schema. `initialize`
 * builds the schema from two classpath scripts, adds twin source and target tables with audit
 * triggers, and seeds the source rows. `tailMutations` then changes the source in one commit, and
 * `evidence` gathers the ledger, offsets, a snapshot comparison and the audit trail. `startChild`
 * starts `RealMySQLCdcJournalWindowProcess` in a second JVM with the same classpath and
 * credentials. The parent sends it newline commands on stdin, and the child answers with stdout
 * lines that `emit` prefixes with "WINDOW ". `Child` parses those lines into queues that
 * `awaitEvent` reads.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.workflow.checkpoint.SourceBatch
import java.io._
import java.net._
import java.nio.charset.StandardCharsets
import java.nio.file._
import java.security.MessageDigest
import java.sql._
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import scala.concurrent.duration._
import scala.io.Source
import scala.jdk.CollectionConverters.*
import spray.json.*

/**
 * Extending DefaultJsonProtocol brings in the reader that `convertTo[String]` needs in
 * `comparison`.
 */
private[integration] object CdcJournalWindowSupport extends DefaultJsonProtocol:
  case class Settings(host: String, port: Int, user: String, password: String):
    def url(schema: String): String =
      // With an empty schema the URL names no database, which `initialize` needs for CREATE
      // DATABASE. The session time zone is forced to UTC so DATETIME(6) values read back as they
      // were written.
      s"jdbc:mysql://$host:$port/$schema?useSSL=false&allowPublicKeyRetrieval=true&connectionTimeZone=UTC&forceConnectionTimeZoneToSession=true&characterEncoding=UTF-8"
  object Settings:
    def environment(): Settings =
      val host = sys.env.getOrElse("CDC_WINDOW_MYSQL_HOST", "127.0.0.1")
      // Any host other than loopback is rejected, even one set by the environment. The port and
      // password variables are required: a missing one throws NoSuchElementException, and a
      // non-numeric port throws NumberFormatException.
      require(Set("127.0.0.1", "localhost").contains(host), "this fixture accepts only disposable loopback MySQL")
      Settings(host, sys.env("CDC_WINDOW_MYSQL_PORT").toInt, sys.env.getOrElse("CDC_WINDOW_MYSQL_USER", "cdc_window"), sys.env("CDC_WINDOW_MYSQL_PASSWORD"))

  // Only disposable test schema names are accepted.
  def validateSchema(schema: String): Unit =
    // The schema is spliced into SQL in backticks, so only names like
    // pekko_test_cdc_window_0123456789ab pass. Upper-case hex or any other length fails the
    // require.
    require(schema.matches("pekko_test_cdc_window_[a-f0-9]{12}"))

  def withConnection[A](settings: Settings, schema: String)(body: Connection => A): A =
    // An empty schema skips validation and opens a server-level connection. The connection is
    // closed even when body throws.
    if schema.nonEmpty then validateSchema(schema)
    val connection = DriverManager.getConnection(settings.url(schema), settings.user, settings.password)
    try body(connection)
    finally connection.close()

  def executeSql(connection: Connection, sql: String): Unit =
    val statement = connection.createStatement()
    try statement.execute(sql)
    finally statement.close()

  def query(connection: Connection, sql: String): JsArray =
    val statement = connection.createStatement()
    val rows = statement.executeQuery(sql)
    try
      val metadata = rows.getMetaData
      val result = Vector.newBuilder[JsValue]
      while rows.next() do
        // Each column is read with getString whatever its SQL type, so DECIMAL 1.1200 arrives as
        // "1.1200" and SQL NULL as JsNull. Column labels, not names, become the keys.
        result += JsObject((1 to metadata.getColumnCount).map(index => metadata.getColumnLabel(index) -> Option(rows.getString(index)).map(JsString(_)).getOrElse(JsNull))*)
      JsArray(result.result())
    finally
      rows.close()
      statement.close()

  def initialize(settings: Settings, schema: String): Unit =
    validateSchema(schema)
    // CREATE DATABASE fails if the schema already exists, so each schema can be initialized only
    // once.
    withConnection(settings, "")(connection => executeSql(connection, s"CREATE DATABASE `$schema` CHARACTER SET utf8mb4 COLLATE utf8mb4_bin"))
    withConnection(settings, schema): connection =>
      Vector("db/mysql/pekko-persistence-schema.sql", "db/mysql/pekko-sync-ledger-schema.sql").foreach: resource =>
        val input = getClass.getClassLoader.getResourceAsStream(resource)
        require(input != null, resource)
        val sql = try Source.fromInputStream(input).mkString finally input.close()
        // Scripts are split on every semicolon, so they may use ";" only to end statements.
        // Fragments that are blank after trimming are skipped.
        sql.split(";").iterator.map(_.trim).filter(_.nonEmpty).foreach(executeSql(connection, _))
      // Both tables share one column list so `comparison` can match them field by field.
      val columns = "(id BIGINT PRIMARY KEY, label VARCHAR(128) NOT NULL, amount DECIMAL(18,4) NOT NULL, note VARCHAR(240) NULL, updated_at DATETIME(6) NOT NULL, revision INT NOT NULL) ENGINE=InnoDB"
      executeSql(connection, s"CREATE TABLE source_rows $columns")
      executeSql(connection, s"CREATE TABLE target_rows $columns")
      executeSql(connection, "CREATE TABLE target_audit (audit_id BIGINT AUTO_INCREMENT PRIMARY KEY, op VARCHAR(1), row_id BIGINT, old_revision INT, new_revision INT, old_label VARCHAR(128), new_label VARCHAR(128)) ENGINE=InnoDB")
      // The three triggers record every insert, update and delete on target_rows, with old and new
      // revision and label, in target_audit.
      executeSql(connection, "CREATE TRIGGER audit_insert AFTER INSERT ON target_rows FOR EACH ROW INSERT INTO target_audit (op,row_id,new_revision,new_label) VALUES ('I',NEW.id,NEW.revision,NEW.label)")
      executeSql(connection, "CREATE TRIGGER audit_update AFTER UPDATE ON target_rows FOR EACH ROW INSERT INTO target_audit (op,row_id,old_revision,new_revision,old_label,new_label) VALUES ('U',NEW.id,OLD.revision,NEW.revision,OLD.label,NEW.label)")
      executeSql(connection, "CREATE TRIGGER audit_delete AFTER DELETE ON target_rows FOR EACH ROW INSERT INTO target_audit (op,row_id,old_revision,old_label) VALUES ('D',OLD.id,OLD.revision,OLD.label)")
      (1 to 64).foreach: id =>
        // This seeds ids 1 to 64 at revision 0. Amount is the id with .1200, so id 7 gives 7.1200.
        // Even ids get a NULL note and odd ids a padded text note.
        executeSql(connection, s"INSERT INTO source_rows VALUES ($id,'初始-$id',${id}.1200,${if id % 2 == 0 then "NULL" else "'  中文🙂  '"},'2026-10-18 01:02:03.654321',0)")

  def tailMutations(settings: Settings, schema: String): Unit =
    withConnection(settings, schema): connection =>
      // All three changes land in one transaction, so they commit together. Row 1's note becomes
      // the empty string, which differs from NULL. Row 64 is removed and row 65 gets the largest
      // DECIMAL(18,4) value, leaving 64 rows.
      connection.setAutoCommit(false)
      executeSql(connection, "UPDATE source_rows SET revision=2,label='after-cut',amount=-123.4500,note='' WHERE id=1")
      executeSql(connection, "DELETE FROM source_rows WHERE id=64")
      executeSql(connection, "INSERT INTO source_rows VALUES (65,'新增🙂',99999999999999.9999,NULL,'2026-10-18 23:59:59.999999',2)")
      connection.commit()

  def offsetState(settings: Settings, schema: String, connector: String): JsArray =
    withConnection(settings, schema): connection =>
      // The table suffix is the SHA-256 of the connector name's UTF-8 bytes, as lowercase hex cut
      // to 32 characters, which is the first 16 bytes.
      val suffix = MessageDigest.getInstance("SHA-256").digest(connector.getBytes(StandardCharsets.UTF_8)).map(byte => f"${byte & 0xff}%02x").mkString.take(32)
      val table = s"debezium_offset_storage_$suffix"
      query(connection, s"SELECT offset_key,offset_val FROM `$table` ORDER BY offset_key")

  // Compares every field of the rows present on both sides, plus missing and extra keys.
  def comparison(settings: Settings, schema: String): JsObject =
    withConnection(settings, schema): connection =>
      // Both SELECTs run in one REPEATABLE READ transaction, so they read one consistent snapshot.
      connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ)
      connection.setAutoCommit(false)
      val source = query(connection, "SELECT * FROM source_rows ORDER BY id")
      val target = query(connection, "SELECT * FROM target_rows ORDER BY id")
      connection.commit()
      // Ids are string keys and sort lexically, so differences for "10" come before those for "2".
      def indexed(rows: JsArray): Map[String, JsObject] = rows.elements.map(_.asJsObject).map(row => row.fields("id").convertTo[String] -> row).toMap
      val left = indexed(source)
      val right = indexed(target)
      val differences = left.keySet.intersect(right.keySet).toVector.sorted.flatMap: id =>
        left(id).fields.toVector.sortBy(_._1).collect:
          // Only the source row's fields are walked, with the target's value looked up under the
          // same name. This relies on both tables having the same columns.
          case (field, value) if right(id).fields(field) != value =>
            JsObject("id" -> JsString(id), "field" -> JsString(field), "source" -> value, "target" -> right(id).fields(field))
      // Missing keys are ids only in the source, and extra keys are ids only in the target.
      val missing = (left.keySet -- right.keySet).toVector.sorted.map(JsString(_))
      val extra = (right.keySet -- left.keySet).toVector.sorted.map(JsString(_))
      JsObject(
        "source" -> source,
        "target" -> target,
        "sourceCount" -> JsNumber(source.elements.size),
        "targetCount" -> JsNumber(target.elements.size),
        "comparedFields" -> JsArray(Vector("id", "label", "amount", "note", "updated_at", "revision").map(JsString(_))),
        "missingKeys" -> JsArray(missing),
        "extraKeys" -> JsArray(extra),
        "fieldDifferences" -> JsArray(differences),
        "equal" -> JsBoolean(missing.isEmpty && extra.isEmpty && differences.isEmpty)
      )

  def evidence(settings: Settings, schema: String, connector: String, j: JsObject): JsObject =
    // Each part opens its own connection, so the ledger, offsets, comparison and audit are not one
    // shared snapshot. The given j is passed through unchanged.
    val ledger = withConnection(settings, schema)(connection => query(connection, "SELECT * FROM pekko_sync_batch_ledger ORDER BY batch_sequence"))
    JsObject("T" -> ledger, "J" -> j, "D" -> offsetState(settings, schema, connector), "comparison" -> comparison(settings, schema), "audit" -> withConnection(settings, schema)(connection => query(connection, "SELECT * FROM target_audit ORDER BY audit_id")))

  def journalCheckpoint(state: JsObject): JsObject =
    // Returns the checkpoint of the last journal entry whose checkpoint is not null. It throws if
    // no such entry exists or if "journal" is not an array.
    state.fields("journal").asInstanceOf[JsArray].elements.map(_.asJsObject)
      .filter(_.fields("checkpoint") != JsNull).last.fields("checkpoint").asJsObject

  def checkpointJson(checkpoint: cn.obrotro.magic.workflow.checkpoint.BatchCheckpoint): JsObject =
    // The cursor value is a JSON string, parsed here into structure, so invalid JSON throws.
    JsObject("sequence" -> JsNumber(checkpoint.batchSequence), "batchId" -> JsString(checkpoint.batchId), "cursor" -> checkpoint.cursor.value.parseJson, "sourceRows" -> JsNumber(checkpoint.sourceRowsScanned), "targetRows" -> JsNumber(checkpoint.targetRowsWritten))

  def batchJson(batch: SourceBatch): JsObject =
    JsObject("sequence" -> JsNumber(batch.batchSequence), "batchId" -> JsString(batch.batchId), "cursor" -> batch.cursor.value.parseJson, "rows" -> JsArray(batch.rows.map(_.parseJson)))

  /**
   * The lock keeps concurrent callers from interleaving lines. "kind" and "at" are applied last
   * and replace any caller fields with those names. The flush lets the parent's drain thread see
   * the line at once.
   */
  def emit(kind: String, fields: (String, JsValue)*): Unit = synchronized:
    println("WINDOW " + JsObject(fields.toMap.updated("kind", JsString(kind)).updated("at", JsString(Instant.now.toString))).compactPrint)
    System.out.flush()

  /**
   * Overwrites any existing file and ends it with a newline.
   */
  def write(directory: Path, name: String, value: JsValue): Unit = Files.writeString(directory.resolve(name), value.prettyPrint + "\n", StandardCharsets.UTF_8)

  def awaitCondition(description: String, timeout: FiniteDuration = 60.seconds)(condition: => Boolean): Unit =
    val deadline = timeout.fromNow
    var done = false
    // Polls every 100 ms until the condition holds. With a zero timeout the condition is never
    // evaluated and the require fails.
    while !done && deadline.hasTimeLeft() do
      done = condition
      if !done then Thread.sleep(100)
    require(done, s"condition timed out: $description")

  def startChild(settings: Settings, schema: String, connector: String, mode: String, minimum: Int, log: Path): Child =
    // Rebuild the classpath from the loader chain so the child JVM sees the same classes.
    val loaders = Iterator.iterate(Option(getClass.getClassLoader))(_.flatMap(loader => Option(loader.getParent)))
      .takeWhile(_.nonEmpty).flatten.collect { case urls: URLClassLoader => urls.getURLs.iterator }.flatten
      .filter(_.getProtocol == "file").map(url => Path.of(url.toURI).toString)
    // URL-loader entries come first, then java.class.path. Blanks are dropped, and `distinct`
    // keeps the first occurrence of each entry.
    val entries = (loaders ++ System.getProperty("java.class.path", "").split(java.io.File.pathSeparator).iterator)
      .filter(_.nonEmpty).toVector.distinct.mkString(java.io.File.pathSeparator)
    // The Scala object's class name ends in "$", and stripping it gives the class the JVM can
    // launch. Child arguments are mode, schema, connector and minimum, in that order.
    val builder = ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString, "-Xmx512m", "-Duser.timezone=UTC", "-cp", entries, RealMySQLCdcJournalWindowProcess.getClass.getName.stripSuffix("$"), mode, schema, connector, minimum.toString)
    // Stderr is merged so the drain thread logs both streams.
    builder.redirectErrorStream(true)
    // The child rebuilds its Settings from these variables through `Settings.environment`, which
    // applies the loopback check again.
    builder.environment.put("CDC_WINDOW_MYSQL_HOST", settings.host)
    builder.environment.put("CDC_WINDOW_MYSQL_PORT", settings.port.toString)
    builder.environment.put("CDC_WINDOW_MYSQL_USER", settings.user)
    builder.environment.put("CDC_WINDOW_MYSQL_PASSWORD", settings.password)
    new Child(builder.start(), log)

  final class Child(process: Process, log: Path):
    /**
     * `output` is consumed by `awaitEvent`, while `observed` keeps every event for `events`.
     */
    private val output = LinkedBlockingQueue[JsObject]()
    private val observed = ConcurrentLinkedQueue[JsObject]()
    private val input = BufferedWriter(OutputStreamWriter(process.getOutputStream, StandardCharsets.UTF_8))
    // Copies the child's output into the log and queues its WINDOW events.
    private val drain = Thread: () =>
      // The log is truncated on open. Each line is flushed so the log stays complete even if the
      // child is killed.
      val writer = Files.newBufferedWriter(log, StandardCharsets.UTF_8)
      val lines = Source.fromInputStream(process.getInputStream, "UTF-8")
      try
        lines.getLines().foreach: line =>
          writer.write(line); writer.newLine(); writer.flush()
          if line.startsWith("WINDOW ") then
            val event = line.stripPrefix("WINDOW ").parseJson.asJsObject
            observed.add(event); output.put(event)
      finally
        lines.close(); writer.close()
    // As a daemon the thread does not keep the parent JVM alive.
    drain.setDaemon(true)
    drain.start()
    def pid: Long = process.pid()
    def alive: Boolean = process.isAlive()
    def events: Vector[JsObject] = observed.iterator().asScala.toVector
    def send(command: String): Unit = { input.write(command); input.newLine(); input.flush() }
    /**
     * Events of other kinds that arrive before STATE are taken off `output` and dropped, though
     * `events` still lists them.
     */
    def state(): JsObject = { send("STATE"); awaitEvent("STATE") }
    def awaitEvent(kind: String): JsObject =
      val deadline = 60.seconds.fromNow
      var found = Option.empty[JsObject]
      while found.isEmpty && deadline.hasTimeLeft() do
        val event = output.poll(100, TimeUnit.MILLISECONDS)
        if event != null && event.fields("kind") == JsString(kind) then
          found = Some(event)
        else if !process.isAlive && !drain.isAlive && output.isEmpty then
          throw AssertionError(s"child exited before $kind: ${process.exitValue()}; see $log")
      found.getOrElse(throw AssertionError(s"missing child event $kind; see $log"))
    def exit(): Int =
      // Waits up to 30 seconds for a normal exit, then lets the drain thread finish logging the
      // remaining output.
      require(process.waitFor(30, TimeUnit.SECONDS), s"child failed to exit; see $log")
      drain.join(5000)
      process.exitValue()
    def kill(): Unit =
      // Forces termination only if the process is still running, then gives the drain thread up to
      // 5 seconds to finish.
      if process.isAlive then
        process.destroyForcibly()
        process.waitFor(20, TimeUnit.SECONDS)
      drain.join(5000)
