/*
 * Stores bootstrap windows, their row pages, sealed manifests and a hash-chained completion log in
 * four InnoDB tables keyed by bootstrap id, and charges every newly stored payload against a
 * per-bootstrap byte budget. initialize must run first: it creates the tables and registers the id
 * with its definition hash. Mutations then go through tx, which row-locks the storage row, so the
 * read-then-update of used_bytes in reserve is serialized across writers. A window is registered,
 * filled with contiguous RAW pages, sealed into FINAL pages plus a manifest, and then appended to
 * the completion chain. Rewriting identical content is accepted, while different content for an
 * existing key fails.
 */
package cn.obrotro.magic.workflow.bootstrap

import cn.obrotro.magic.cdc.MySQLCdcGroup
import spray.json._

import java.nio.charset.StandardCharsets.UTF_8
import java.sql.Connection

/** Durable bootstrap store with explicit per-bootstrap capacity accounting. */
final class BootstrapStore(open: () => Connection, val id: String, maxBytes: Long) {
  // The id pattern allows 1 to 128 letters, digits, underscores or hyphens, which fits the
  // VARCHAR(128) key columns.
  require(id.matches("[A-Za-z0-9_-]{1,128}") && maxBytes > 0)
  val jdbc = new BootstrapJdbc(open)

  private def hash(s: String): String = MySQLCdcGroup.hash(s)
  private def canonical(v: JsValue): String = MySQLCdcGroup.canonical(v)

  def initialize(definition: String, recovering: Boolean = false): Unit = jdbc.connection { c =>
    // The advisory lock name comes from the current database name, so every store in the same
    // database serializes table creation and registration. GET_LOCK waits up to 5 seconds and
    // returns 1 only when the lock is acquired.
    val lock = "bootstrap-register-" + hash(c.getCatalog).take(32)
    require(
      jdbc.query(c, "SELECT GET_LOCK(?,5) AS acquired", lock).head("acquired") == "1",
      "bootstrap registry admission timed out")
    try {
      Vector(
        "CREATE TABLE IF NOT EXISTS pekko_bootstrap_storage(bootstrap_id VARCHAR(128) PRIMARY KEY,definition_hash CHAR(64) NOT NULL,used_bytes BIGINT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS pekko_bootstrap_windows(bootstrap_id VARCHAR(128),window_id VARCHAR(128),spec_json LONGTEXT NOT NULL,spec_hash CHAR(64) NOT NULL,manifest_json LONGTEXT NULL,manifest_hash CHAR(64) NULL,PRIMARY KEY(bootstrap_id,window_id))",
        "CREATE TABLE IF NOT EXISTS pekko_bootstrap_done(bootstrap_id VARCHAR(128),ordinal BIGINT,window_id VARCHAR(128),parent_root CHAR(64) NOT NULL,root CHAR(64) NOT NULL,PRIMARY KEY(bootstrap_id,ordinal))",
        "CREATE TABLE IF NOT EXISTS pekko_bootstrap_pages(bootstrap_id VARCHAR(128),window_id VARCHAR(128),page_kind VARCHAR(16),page_index INT,payload LONGTEXT NOT NULL,digest CHAR(64) NOT NULL,PRIMARY KEY(bootstrap_id,window_id,page_kind,page_index))"
      ).foreach(s => jdbc.update(c, s + " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin"))
      // CREATE TABLE IF NOT EXISTS leaves existing tables unchanged, so the engine is checked
      // afterwards. All four tables must be InnoDB for the transactions and FOR UPDATE row locks
      // to work.
      require(
        jdbc.query(
          c,
          "SELECT COUNT(*) AS n FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name IN ('pekko_bootstrap_storage','pekko_bootstrap_windows','pekko_bootstrap_pages','pekko_bootstrap_done') AND engine='InnoDB'"
        ).head("n") == "4", "bootstrap state requires InnoDB")
      jdbc.transaction { c =>
        jdbc.query(c, "SELECT definition_hash FROM pekko_bootstrap_storage WHERE bootstrap_id=? FOR UPDATE", id).headOption match {
          // A repeat initialize of a registered id must use the same definition, compared by hash.
          case Some(r) => require(r("definition_hash") == hash(definition), "bootstrap definition changed")
          case None =>
            // Rows in other tables without a storage row mean the byte accounting is gone.
            // Inserting used_bytes 0 would silently reset capacity, so this is refused. A fresh
            // row is also refused whenever recovering is true.
            val orphan = Vector("pekko_bootstrap_windows", "pekko_bootstrap_pages", "pekko_bootstrap_done")
              .exists(t => jdbc.query(c, s"SELECT bootstrap_id FROM $t WHERE bootstrap_id=? LIMIT 1", id).nonEmpty)
            require(!recovering && !orphan, "bootstrap material registry missing; capacity reset forbidden")
            jdbc.update(c, "INSERT INTO pekko_bootstrap_storage VALUES(?,?,0)", id, hash(definition))
        }
      }
    } finally require(
      jdbc.query(c, "SELECT RELEASE_LOCK(?) AS released", lock).head("released") == "1",
      "bootstrap registry release unknown")
  }
  /** Run a bootstrap mutation under the same storage lock used by every writer. */
  private def tx[A](f: Connection => A): A = jdbc.transaction { c =>
    // head throws when the id was never initialized. The row lock is held until commit.
    jdbc.query(c, "SELECT bootstrap_id FROM pekko_bootstrap_storage WHERE bootstrap_id=? FOR UPDATE", id).head
    f(c)
  }
  private def reserve(c: Connection, payload: String): Unit = {
    // Each new payload costs its UTF-8 length plus 256 bytes. Example: with maxBytes 2000, a
    // 1000-byte payload raises used from 0 to 1256, and a second one fails because 2512 exceeds
    // 2000. The failure throws inside the transaction, so the insert never happens.
    val bytes = payload.getBytes(UTF_8).length.toLong + 256
    val used = jdbc.query(c, "SELECT used_bytes FROM pekko_bootstrap_storage WHERE bootstrap_id=?", id).head("used_bytes").toLong
    require(used + bytes <= maxBytes, "bootstrap spool capacity exhausted")
    jdbc.update(c, "UPDATE pekko_bootstrap_storage SET used_bytes=? WHERE bootstrap_id=?", used + bytes, id)
  }

  def register(window: String, spec: String): Unit = tx { c =>
    // The spec is canonicalized so that equal JSON written with different formatting compares
    // equal on re-registration.
    val value = canonical(spec.parseJson)
    jdbc.query(c, "SELECT spec_json,spec_hash FROM pekko_bootstrap_windows WHERE bootstrap_id=? AND window_id=?", id, window).headOption match {
      case Some(r) => require(r("spec_json") == value && r("spec_hash") == hash(value), "bootstrap window definition conflict")
      case None =>
        reserve(c, value)
        jdbc.update(c, "INSERT INTO pekko_bootstrap_windows(bootstrap_id,window_id,spec_json,spec_hash) VALUES(?,?,?,?)", id, window, value, hash(value))
    }
  }
  def spec(window: String): String = jdbc.connection { c =>
    val r = jdbc.query(c, "SELECT spec_json,spec_hash FROM pekko_bootstrap_windows WHERE bootstrap_id=? AND window_id=?", id, window).head
    // head throws for an unregistered window. The stored hash is recomputed to detect altered spec
    // text.
    require(hash(r("spec_json")) == r("spec_hash"), "bootstrap window corrupted"); r("spec_json")
  }
  /**
   * The page payload is the canonical JSON array of the rows, and the returned digest is its hash.
   * An existing page must match exactly and is not charged again.
   */
  private def save(c: Connection, window: String, kind: String, index: Int, rows: Vector[JsObject]): String = {
    val payload = canonical(JsArray(rows)); val digest = hash(payload)
    jdbc.query(c, "SELECT payload,digest FROM pekko_bootstrap_pages WHERE bootstrap_id=? AND window_id=? AND page_kind=? AND page_index=?", id, window, kind, index).headOption match {
      case Some(r) => require(r("payload") == payload && r("digest") == digest, "bootstrap page content conflict")
      case None =>
        reserve(c, payload)
        jdbc.update(c, "INSERT INTO pekko_bootstrap_pages VALUES(?,?,?,?,?,?)", id, window, kind, index, payload, digest)
    }
    digest
  }
  def rawPage(window: String, index: Int, rows: Vector[JsObject]): Unit = tx { c =>
    // head throws for an unregistered window. A non-null manifest_hash means the window is sealed
    // and takes no more RAW pages.
    require(jdbc.query(c, "SELECT manifest_hash FROM pekko_bootstrap_windows WHERE bootstrap_id=? AND window_id=?", id, window).head("manifest_hash") == null, "sealed source window cannot be reread")
    // Pages must arrive in order without gaps: index 3 is accepted only if RAW page 2 already
    // exists.
    require(index >= 0 && (index == 0 || jdbc.query(c, "SELECT page_index FROM pekko_bootstrap_pages WHERE bootstrap_id=? AND window_id=? AND page_kind='RAW' AND page_index=?", id, window, index - 1).nonEmpty), "non-contiguous bootstrap pages")
    save(c, window, "RAW", index, rows)
  }
  def pageCount(window: String, kind: String): Int = jdbc.connection { c =>
    jdbc.query(c, "SELECT COUNT(*) AS total FROM pekko_bootstrap_pages WHERE bootstrap_id=? AND window_id=? AND page_kind=?", id, window, kind).head("total").toInt
  }
  def page(window: String, kind: String, index: Int): Vector[JsObject] = jdbc.connection { c =>
    val r = jdbc.query(c, "SELECT payload,digest FROM pekko_bootstrap_pages WHERE bootstrap_id=? AND window_id=? AND page_kind=? AND page_index=?", id, window, kind, index).head
    require(hash(r("payload")) == r("digest"), "bootstrap page corrupted")
    // The payload is assumed to be a JSON array of objects, since save always writes one.
    r("payload").parseJson.asInstanceOf[JsArray].elements.map(_.asJsObject)
  }
  def manifest(window: String): Option[String] = jdbc.connection { c =>
    val r = jdbc.query(c, "SELECT manifest_json,manifest_hash FROM pekko_bootstrap_windows WHERE bootstrap_id=? AND window_id=?", id, window).head
    // A null manifest column means the window is not sealed yet and yields None.
    Option(r("manifest_json")).map { s => require(hash(s) == r("manifest_hash"), "bootstrap manifest corrupted"); s }
  }
  def seal(window: String, proof: String, rows: Vector[JsObject], pageRows: Int): String = {
    require(pageRows > 0)
    // Page hashes are computed before the transaction. Example: 250 rows with pageRows 100 give
    // pages of 100, 100 and 50 rows and three hashes. Zero rows give an empty pages list.
    val hashes = rows.grouped(pageRows).map(r => hash(canonical(JsArray(r)))).toVector
    val value = canonical(JsObject("version" -> JsNumber(1), "window" -> JsString(window), "spec" -> spec(window).parseJson,
      "proof" -> proof.parseJson, "pages" -> JsArray(hashes.map(JsString(_))), "rows" -> JsNumber(rows.size)))
    tx { c =>
      val old = jdbc.query(c, "SELECT manifest_json FROM pekko_bootstrap_windows WHERE bootstrap_id=? AND window_id=?", id, window).head("manifest_json")
      // A window that is already sealed accepts only the identical manifest.
      if (old != null) require(old == value, "bootstrap sealed output conflict")
      else {
        // FINAL pages are charged first, then the manifest itself, all in one transaction.
        rows.grouped(pageRows).zipWithIndex.foreach { case (p, i) => save(c, window, "FINAL", i, p) }
        reserve(c, value)
        jdbc.update(c, "UPDATE pekko_bootstrap_windows SET manifest_json=?,manifest_hash=? WHERE bootstrap_id=? AND window_id=?",
          value, hash(value), id, window)
      }; value
    }
  }
  def verifyFinal(window: String, index: Int, manifest: String): Vector[JsObject] = {
    // Checks that the caller's manifest is still the stored one before trusting its page list.
    require(this.manifest(window).contains(manifest), "bootstrap manifest reference changed")
    val value = page(window, "FINAL", index)
    // Recomputes the page hash and compares it with entry index of the manifest's pages array.
    require(manifest.parseJson.asJsObject.fields("pages").asInstanceOf[JsArray].elements(index) ==
      JsString(hash(canonical(JsArray(value)))), "bootstrap final page not sealed"); value
  }
  def complete(index: Long, window: String, parent: String): String = tx { c =>
    val m = jdbc.query(c, "SELECT manifest_hash FROM pekko_bootstrap_windows WHERE bootstrap_id=? AND window_id=?", id, window).head("manifest_hash")
    require(m != null, "unsealed completion")
    // Each root hashes the parent root, ordinal, window and manifest hash, so every root commits
    // to the whole chain before it.
    val root = hash(s"$parent|$index|$window|$m")
    jdbc.query(c, "SELECT * FROM pekko_bootstrap_done WHERE bootstrap_id=? AND ordinal=?", id, index).headOption match {
      case Some(r) => require(r("window_id") == window && r("parent_root") == parent && r("root") == root, "completed range conflict")
      case None =>
        // Because && binds tighter than ||, ordinal 0 requires an empty parent. Any other ordinal
        // requires the previous ordinal's root to equal parent.
        require(index == 0 && parent.isEmpty || jdbc.query(c, "SELECT root FROM pekko_bootstrap_done WHERE bootstrap_id=? AND ordinal=?", id, index - 1).headOption.exists(_("root") == parent), "broken completion chain")
        jdbc.update(c, "INSERT INTO pekko_bootstrap_done VALUES(?,?,?,?,?)", id, index, window, parent, root)
    }; root
  }
  def completed(after: Long, limit: Int): Vector[(Long, String, String, String)] = jdbc.connection { c =>
    // Returns entries with an ordinal above after, in ascending order, with limit bounded to 1 to
    // 1000.
    require(limit > 0 && limit <= 1000)
    jdbc.query(c, "SELECT * FROM pekko_bootstrap_done WHERE bootstrap_id=? AND ordinal>? ORDER BY ordinal LIMIT ?", id, after, limit)
      .map(r => (r("ordinal").toLong, r("window_id"), r("parent_root"), r("root")))
  }
  /**
   * Dumps every row for this id across the four tables, with each column rendered as a string and
   * SQL NULL as JsNull.
   */
  def evidence: JsObject = jdbc.connection { c =>
    def json(sql: String): JsArray = JsArray(jdbc.query(c, sql, id)
      .map(r => JsObject(r.map { case (k, v) => k -> Option(v).fold[JsValue](JsNull)(JsString(_)) })))
    JsObject("storage" -> json("SELECT * FROM pekko_bootstrap_storage WHERE bootstrap_id=?"),
      "windows" -> json("SELECT * FROM pekko_bootstrap_windows WHERE bootstrap_id=? ORDER BY window_id"),
      "completed" -> json("SELECT * FROM pekko_bootstrap_done WHERE bootstrap_id=? ORDER BY ordinal"),
      "pages" -> json("SELECT window_id,page_kind,page_index,payload,digest FROM pekko_bootstrap_pages WHERE bootstrap_id=? ORDER BY window_id,page_kind,page_index"))
  }
}
