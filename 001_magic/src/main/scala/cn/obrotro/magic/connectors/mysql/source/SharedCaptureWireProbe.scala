/*
 * A manual probe, run only when RUN_SHARED_CAPTURE_WIRE is "1", that starts a real Debezium engine
 * on one MySQL schema without a data snapshot and with schema changes and transaction metadata
 * enabled. Each record's value schema, source offset and value is appended as a line to
 * target/shared-wire.jsonl. After a fixed wait it inserts a control row, inserts a row, changes
 * that row's key, then waits again and closes the engine.
 */
package cn.obrotro.magic.connectors.mysql.source

import java.nio.file.{Files, Path, StandardOpenOption}; import java.sql.DriverManager

object SharedCaptureWireProbe {
  def main(args: Array[String]): Unit = {
    // require throws when the variable is absent or has another value, so ordinary runs stop here.
    require(sys.env.get("RUN_SHARED_CAPTURE_WIRE").contains("1"))
    val u = sys.env("CAPTURE_TEST_URL"); val user = sys.env("CDC_WINDOW_MYSQL_USER"); val p = sys.env("CDC_WINDOW_MYSQL_PASSWORD")
    val schema = "pekko_test_shared_wire"
    val c = MySQLCdcStateConfig(sys.env("CAPTURE_STATE_URL"), user, p, "wire_offsets", "wire_history", 0)
    val src = MySQLCdcSourceConfig("shared_wire", "127.0.0.1", 13365, schema, "rows", user, p, 310001, 1, 100)
    val props = MySQLCdcSourceNode.connectorProperties(src, c)
    props.setProperty("snapshot.mode", "no_data")
    // The escaped dot makes the pattern match every table in the schema.
    props.setProperty("table.include.list", s"$schema\\..*")
    props.setProperty("include.schema.changes", "true")
    props.setProperty("provide.transaction.metadata", "true")
    val out = Path.of("target/shared-wire.jsonl"); Files.createDirectories(out.getParent)
    val e = DebeziumEngineFactory.real.create(props)
    e.start(new DebeziumBatchConsumer {
      override def handleBatch(rs: Vector[org.apache.kafka.connect.source.SourceRecord], h: CdcBatchCommitHandle): Unit = {
        // The file is opened in append mode for each record, so output from earlier runs stays in
        // it.
        rs.foreach(r => Files.writeString(out, s"schema=${r.valueSchema()} offset=${r.sourceOffset()} value=${r.value()}\n",
          StandardOpenOption.CREATE, StandardOpenOption.APPEND))
        // Marks the batch handled only after all of its records are written.
        h.markProcessedAndFinished()
      }
    })
    try {
      // These are fixed pauses with no readiness check: the first gives the engine time to start,
      // the second gives it time to deliver the changes.
      Thread.sleep(5000)
      val cn = DriverManager.getConnection(u, user, p)
      try {
        val q = cn.createStatement()
        try {
          q.executeUpdate("INSERT INTO pekko_capture_control VALUES ('wire-2','SUBSCRIBE','rows','g1')")
          q.executeUpdate("INSERT INTO `rows` VALUES (1,'first')")
          q.executeUpdate("UPDATE `rows` SET id=2 WHERE id=1")
        } finally q.close()
      } finally cn.close()
      Thread.sleep(5000)
    } finally e.close()
  }
}
