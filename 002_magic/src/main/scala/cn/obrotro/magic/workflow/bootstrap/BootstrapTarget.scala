/*
 * Prepares a MySQL table to receive an initial copy of rows, and records each write as a receipt
 * so that a repeated write does nothing. claim checks the table's shape against the codec, then
 * records which bootstrap id owns it in a claim row keyed by a hash of the table name. claim must
 * run first, because receipt throws when no claim row exists. applyPage and activate lock the
 * claim row FOR UPDATE before each receipt write, so writers for the same table wait on that row.
 * verifyPage, activation and evidence read the stored proofs back.
 */
package cn.obrotro.magic.workflow.bootstrap

import cn.obrotro.magic.cdc.MySQLCdcGroup
import spray.json._

import java.sql.Connection

final class BootstrapTarget(
    open: () => Connection,
    val table: String,
    codec: BootstrapRowCodec,
    val id: String
) {
  // The table name is put into SQL inside backticks, so only identifier characters are allowed:
  // "orders_1" passes and "a-b" throws.
  require(table.matches("[A-Za-z_][A-Za-z0-9_]*"))
  private val jdbc      = new BootstrapJdbc(open)
  private def canonical(v: JsValue): String = MySQLCdcGroup.canonical(v)
  private def hash(s: String): String       = MySQLCdcGroup.hash(s)
  /**
   * Primary key of the claim table, so each table name can belong to only one bootstrap id.
   */
  private val targetKey = hash(table)

  def claim(): Unit = {
    jdbc.connection { c =>
      Vector(
        "CREATE TABLE IF NOT EXISTS pekko_bootstrap_targets(target_key CHAR(64) PRIMARY KEY,bootstrap_id VARCHAR(128) NOT NULL,table_name VARCHAR(128) NOT NULL,schema_id CHAR(64) NOT NULL)",
        "CREATE TABLE IF NOT EXISTS pekko_bootstrap_receipts(bootstrap_id VARCHAR(128),operation_id VARCHAR(160),payload LONGTEXT NOT NULL,digest CHAR(64) NOT NULL,PRIMARY KEY(bootstrap_id,operation_id))"
      ).foreach(q => jdbc.update(c, q + " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin"))
      // Counts come back as strings, so both bookkeeping tables being InnoDB means the value "2".
      require(
        jdbc
          .query(
            c,
            "SELECT COUNT(*) AS n FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name IN ('pekko_bootstrap_targets','pekko_bootstrap_receipts') AND engine='InnoDB'"
          )
          .head("n") == "2",
        "bootstrap target receipts require InnoDB")
      require(
        jdbc
          .query(
            c,
            "SELECT engine FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name=?",
            table)
          .head("engine") == "InnoDB",
        "bootstrap target requires InnoDB")
      // With unique=true only unique indexes are listed, and any one not named PRIMARY fails the
      // claim. Rows with a null column name are skipped.
      val indexes = c.getMetaData.getIndexInfo(c.getCatalog, null, table, true, false)
      try
        while (indexes.next())
          if (indexes.getString("COLUMN_NAME") != null)
            require(indexes.getString("INDEX_NAME") == "PRIMARY",
                    "bootstrap v1 forbids secondary unique constraints")
      finally indexes.close()
      require(
        jdbc
          .query(
            c,
            "SELECT COUNT(*) AS n FROM information_schema.triggers WHERE event_object_schema=DATABASE() AND event_object_table=?",
            table)
          .head("n") == "0",
        "bootstrap v1 forbids target business triggers"
      )
      val keys = c.getMetaData.getImportedKeys(c.getCatalog, null, table)
      try require(!keys.next(), "bootstrap v1 forbids target foreign keys")
      finally keys.close()
      // The key must be exactly the codec's one column, so a composite primary key fails.
      val rs    = c.getMetaData.getPrimaryKeys(c.getCatalog, null, table)
      val names = Vector.newBuilder[String]
      try
        while (rs.next()) names += rs.getString("COLUMN_NAME")
      finally rs.close()
      require(names.result() == Vector(codec.primaryKey), "bootstrap target key mismatch")
      val m = c.getMetaData.getColumns(c.getCatalog, null, table, null)
      val cols = Vector.newBuilder[(String, Int)]
      try
        while (m.next())
          // getColumns takes a LIKE pattern in which "_" matches any character, so rows for
          // similar names such as "axb" for table "a_b" are dropped here.
          if (m.getString("TABLE_NAME") == table) cols += m.getString("COLUMN_NAME") -> m.getInt("DATA_TYPE")
      finally m.close()
      require(BootstrapRowCodec.sameColumns(cols.result(), codec.columns), "bootstrap target columns differ from source")
      codec.validateTable(c, table)
    }
    jdbc.transaction { c =>
      // Yields 1 only when this call created the claim. An existing row yields 0.
      val inserted = jdbc.update(c,
                                 "INSERT IGNORE INTO pekko_bootstrap_targets VALUES(?,?,?,?)",
                                 targetKey,
                                 id,
                                 table,
                                 codec.schemaId) == 1
      // Reread under lock. A claim held by another id, or made with another schema, throws.
      val r = jdbc.query(c, "SELECT * FROM pekko_bootstrap_targets WHERE target_key=? FOR UPDATE", targetKey).head
      require(r("bootstrap_id") == id && r("schema_id") == codec.schemaId,
              "target already belongs to another initialization")
      // The empty-table check runs only on the first claim, so claiming again after pages were
      // applied still succeeds.
      if (inserted)
        require(jdbc.query(c, s"SELECT COUNT(*) AS n FROM `$table`").head("n") == "0",
                "bootstrap requires an initially empty target")
    }
  }
  /**
   * Canonical form gives the same string for the same input, which lets replays be compared as
   * text. The manifest is stored as its hash, and the rows in full.
   */
  private def payload(window: String, index: Int, manifest: String, rows: Vector[JsObject]) =
    canonical(JsObject(
      "version" -> JsNumber(1),
      "schema" -> JsString(codec.schemaId),
      "table" -> JsString(table),
      "window" -> JsString(window),
      "page" -> JsNumber(index),
      "manifest" -> JsString(hash(manifest)),
      "rows" -> JsArray(rows)
    ))
  /**
   * Returns true after running effect and then inserting the receipt. Returns false, without
   * running effect, when a receipt with an identical proof exists. A differing proof throws.
   */
  private def receipt(c: Connection, operation: String, proof: String)(effect: => Unit): Boolean =
    jdbc.query(c, "SELECT bootstrap_id FROM pekko_bootstrap_targets WHERE target_key=? FOR UPDATE", targetKey).headOption match {
      case Some(r) =>
        require(r("bootstrap_id") == id, "target claim lost")
        jdbc.query(c,
                   "SELECT payload,digest FROM pekko_bootstrap_receipts WHERE bootstrap_id=? AND operation_id=?",
                   id,
                   operation).headOption match {
          case Some(r) =>
            require(r("payload") == proof && r("digest") == hash(proof), "bootstrap target receipt conflict"); false
          case None =>
            effect
            jdbc.update(c,
                        "INSERT INTO pekko_bootstrap_receipts VALUES(?,?,?,?)",
                        id,
                        operation,
                        proof,
                        hash(proof)); true
        }
      case None => throw new IllegalArgumentException("target not claimed")
    }
  /**
   * The operation id is window and index, for example "w1:3". Replaying the same page returns
   * false and writes nothing.
   */
  def applyPage(window: String, index: Int, manifest: String, rows: Vector[JsObject]): Boolean =
    jdbc.transaction { c =>
      val names = codec.columns.map(x => s"`${x._1}`")
      receipt(c, s"$window:$index", payload(window, index, manifest, rows)) {
        // Upsert: on a key clash every listed column is overwritten with the new value.
        val sql = s"INSERT INTO `$table` (${names.mkString(",")}) VALUES (${names.map(_ => "?").mkString(",")}) ON DUPLICATE KEY UPDATE ${names.map(n => s"$n=VALUES($n)").mkString(",")}"
        val q   = c.prepareStatement(sql)
        q.setQueryTimeout(30)
        try rows.foreach { row =>
          codec.bind(q, row); q.executeUpdate()
        } finally q.close()
      }
    }
  /**
   * Throws if the receipt for this page is absent or its payload or digest differs from the
   * recomputed proof.
   */
  def verifyPage(window: String, index: Int, manifest: String, rows: Vector[JsObject]): Unit =
    jdbc.connection { c =>
      val expected = payload(window, index, manifest, rows)
      val r = jdbc.query(c,
                         "SELECT payload,digest FROM pekko_bootstrap_receipts WHERE bootstrap_id=? AND operation_id=?",
                         id,
                         s"$window:$index").head
      require(r("payload") == expected && r("digest") == hash(expected),
              "bootstrap target proof missing/corrupted")
    }
  /**
   * Records only a receipt. Repeating it with the same proof does nothing, and a different proof
   * throws.
   */
  def activate(proof: String): Unit                         = jdbc.transaction(receipt(_, "ACTIVATE", proof)(()))
  def activation: Option[String]                            = jdbc.connection { c =>
    jdbc
      .query(c,
             "SELECT payload,digest FROM pekko_bootstrap_receipts WHERE bootstrap_id=? AND operation_id='ACTIVATE'",
             id)
      .headOption
      .map { r =>
        // The stored digest must match a fresh hash of the payload.
        require(hash(r("payload")) == r("digest")); r("payload")
      }
  }
  /**
   * The ledger evidence must equal the canonical JSON of identity, this table and the group. The
   * group's groupId selects the ledger row.
   */
  def verifyGroup(group: String, identity: String): Unit = jdbc.connection { c =>
    val g   = group.parseJson.asJsObject
    val gid = g.fields("groupId").asInstanceOf[JsString].value
    val r   = jdbc.query(c, "SELECT evidence FROM pekko_sync_cdc_group_ledger WHERE group_id=?", gid).head
    val s = canonical(
      JsObject("identity" -> identity.parseJson, "targetTable" -> JsString(table), "group" -> g))
    require(r("evidence") == s, "replay target group proof missing/conflicting")
  }
  /**
   * Every receipt of this bootstrap id, ordered by operation id, with all values as JSON strings.
   */
  def evidence: JsArray = jdbc.connection { c =>
    JsArray(
      jdbc
        .query(c, "SELECT * FROM pekko_bootstrap_receipts WHERE bootstrap_id=? ORDER BY operation_id", id)
        .map(r => JsObject(r.map { case (k, v) => k -> JsString(v) }))
    )
  }
}
