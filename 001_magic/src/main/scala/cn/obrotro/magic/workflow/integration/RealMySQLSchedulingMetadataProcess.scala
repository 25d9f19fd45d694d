/*
 * Loads or reuses 700,000 ready task rows in a MySQL schema, then checks that paging, claiming,
 * binding and releasing through TableSchedulingStore behave as required and that the ready-queue
 * query uses the pekko_table_ready index. The program takes three arguments in order: schema,
 * output directory and mode. In "load" mode it inserts the rows, then claims tasks and binds them
 * to "old-worker". In any other mode it expects rows left running under "old-worker" and requires
 * that "new-worker" cannot bind them. The nested observe helper adds memory samples to a shared
 * builder, the results go to "<mode>-result.json", and the pool is closed in a finally block.
 */
package cn.obrotro.magic.workflow.integration

import java.lang.management.ManagementFactory
import java.nio.file.Path

import scala.io.Source

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import spray.json.*

import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.given
import cn.obrotro.magic.workflow.model.WorkflowDSL.given
import cn.obrotro.magic.workflow.scheduling.{SchedulingLimits, TableGrant, TableSchedulingStore}

/** Loads a representative 700k-row metadata fixture and verifies bounded paging, claiming, recovery and MySQL index use. */
object RealMySQLSchedulingMetadataProcess {

  def main(args: Array[String]): Unit = {
    val settings = CdcJournalWindowSupport.Settings.environment()
    val schema = args(0)
    val dir = Path.of(args(1))
    val mode = args(2)
    val config = new HikariConfig()
    // The parameter is appended with "&", so settings.url must already carry a query string;
    // rewriteBatchedStatements lets the MySQL driver send each batch as multi-row inserts.
    config.setJdbcUrl(s"${settings.url(schema)}&rewriteBatchedStatements=true")
    config.setUsername(settings.user)
    config.setPassword(settings.password)
    config.setMaximumPoolSize(2)
    config.setMinimumIdle(0)
    val pool = new HikariDataSource(config)
    val store = TableSchedulingStore(
      pool,
      SchedulingLimits(6, 4, 16, 2, 128L * 1024, 128)
    )
    // The reference time for every "seconds" field, both in the progress samples and in the final
    // snapshot.
    val started = System.nanoTime()
    val memory = Vector.newBuilder[JsValue]

    // Forces a GC before reading the heap so heapUsedAfterGc shows retained memory, reads resident
    // size in KiB from ps, and counts live threads named with "pekko". Null thread infos, from
    // threads that ended between listing and lookup, are skipped.
    def observe(rows: Int): Unit = {
      System.gc()
      val heap = ManagementFactory.getMemoryMXBean.getHeapMemoryUsage
      val process = new ProcessBuilder("ps", "-o", "rss=", "-p", ProcessHandle.current.pid.toString).start()
      val processOutput = Source.fromInputStream(process.getInputStream)
      val processRss =
        // Output from ps that is not numeric throws NumberFormatException, which ends the run.
        try processOutput.mkString.trim.toLong
        finally processOutput.close()
      process.waitFor()
      val sample = JsObject(
        "rows" -> JsNumber(rows),
        "heapUsedAfterGc" -> JsNumber(heap.getUsed),
        "heapMax" -> JsNumber(heap.getMax),
        "rssKiB" -> JsNumber(processRss),
        "threads" -> JsNumber(ManagementFactory.getThreadMXBean.getThreadCount),
        "pekkoThreadsObserved" -> JsNumber(
          ManagementFactory.getThreadMXBean.getThreadInfo(ManagementFactory.getThreadMXBean.getAllThreadIds)
            .count(info => info != null && info.getThreadName.toLowerCase.contains("pekko"))
        ),
        "seconds" -> JsNumber((System.nanoTime() - started) / 1000000000.0)
      )
      memory += sample
      CdcJournalWindowSupport.emit("METADATA_PROGRESS", sample.fields.toSeq*)
    }

    try {
      if (mode == "load") {
        observe(rows = 0)
        // The serialized JSON carries the placeholder "META_TASK", and each inserted row replaces
        // it with its own workflow id.
        val template = TableSchedulingExperimentSupport.workflow(
          settings,
          schema,
          index = 1
        ).copy("META_TASK", "metadata-only").toJson.compactPrint
        val connection = pool.getConnection
        // With autocommit off, each 1000-row batch is committed as one transaction.
        connection.setAutoCommit(false)
        val insert = connection.prepareStatement(
          "INSERT INTO pekko_table_tasks (workflow_id,revision,workflow_json,source_instance,target_instance,parallelism,page_bytes,phase,execution_id,request_key,queue_order,not_before) VALUES (?,1,?,'mysql-local','mysql-local',2,4096,'ready',?,?,?,0)"
        )
        insert.setQueryTimeout(30)
        try {
          for row <- 1 to 700_000 do {
            // The id is zero-padded to seven digits so string order matches row order, for example
            // row 42 becomes metadata-0000042; the cursor comparisons below rely on this.
            val workflowId = f"metadata-$row%07d"
            insert.setString(1, workflowId)
            insert.setString(2, template.replace("META_TASK", workflowId))
            insert.setString(3, s"meta-e-$row")
            insert.setString(4, s"meta-r-$row")
            insert.setLong(5, row.toLong)
            insert.addBatch()
            // 700,000 divides evenly by 1000, so the last batch is flushed inside the loop and
            // nothing is left unexecuted.
            if row % 1000 == 0 then {
              insert.executeBatch()
              insert.clearBatch()
              connection.commit()
            }
            if Set(10000, 100000, 700000).contains(row) then observe(row)
          }
          val sequence = connection.createStatement()
          // Sets the admission queue sequence to the highest queue_order inserted.
          try sequence.executeUpdate("UPDATE pekko_table_admission_lock SET queue_sequence=700000 WHERE id=1")
          finally sequence.close()
          connection.commit()
        } finally {
          insert.close()
          connection.close()
        }
      }

      val count = CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
        CdcJournalWindowSupport.query(connection, "SELECT COUNT(*) AS n FROM pekko_table_tasks")
      }.elements.head.asJsObject.fields("n").convertTo[String].toInt
      // Both modes require exactly 700,000 rows, so a non-load run needs a schema that an earlier
      // load already filled.
      require(count == 700_000)

      // The cursors are: start, middle, one that leaves exactly 100 rows (0699901 to 0700000) and
      // the last id, whose page must be empty.
      val afters = Vector(None, Some("metadata-0350000"), Some("metadata-0699900"), Some("metadata-0700000"))
      val metadataPages = afters.map { after =>
        val begin = System.nanoTime()
        val page = store.listAfter(after, 100)
        // Each page must hold at most 100 rows, all strictly after the cursor.
        require(page.size <= 100 && page.forall(t => after.forall(t.workflowId > _)))
        JsObject(
          "after" -> after.map(JsString(_)).getOrElse(JsNull),
          "rows" -> JsNumber(page.size),
          "milliseconds" -> JsNumber((System.nanoTime() - begin) / 1000000.0)
        )
      }

      val claimedInitially =
        if mode == "load" then {
          val claimed = store.claim(128)
          // Two rounds of claim-and-bind must yield two grants each, and a third claim must yield
          // none; the four tasks' connection demands must add up to 16.
          require(claimed.size == 2)
          claimed.foreach(grant => require(store.bind(grant, "old-worker")))
          val second = store.claim(128)
          require(second.size == 2)
          second.foreach(grant => require(store.bind(grant, "old-worker")))
          require(store.claim(128).isEmpty)
          val running = claimed ++ second
          require(running.flatMap(_.task.definition.demand.connections.toSeq).map(_._2).sum == 16)
          // The first grant is released with false and the last two with true. The next claim must
          // then return two tasks whose ids sort after metadata-0000004.
          val failed = running.head
          require(store.release(failed, "ready", false))
          running.drop(2).foreach(grant => require(store.release(grant, "ready", true)))
          val planned = store.claim(128)
          require(planned.size == 2 && planned.forall(_.task.workflowId > "metadata-0000004"))
          // The second grant was bound and never released, so it stays with old-worker for the
          // later non-load run. Only the count of these grants is reported.
          running
        } else {
          val running = CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
            CdcJournalWindowSupport.query(
              connection,
              "SELECT workflow_id FROM pekko_table_tasks WHERE phase='running' AND owner_id='old-worker'"
            )
          }
          require(running.elements.nonEmpty)
          running.elements.foreach { row =>
            val tableId = row.asJsObject.fields("workflow_id").convertTo[String]
            val task = store.get(tableId).get
            // A fresh worker must fail to bind a grant id that is already held; task.grantId.get
            // throws if a running row has no grant.
            require(!store.bind(TableGrant(task, task.grantId.get), "new-worker"))
          }
          // In this mode, nothing must be claimable.
          require(store.claim(128).isEmpty)
          Vector.empty[TableGrant]
        }

      val explain = CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
        // ANALYZE refreshes index statistics so that EXPLAIN reflects the loaded data.
        CdcJournalWindowSupport.executeSql(connection, "ANALYZE TABLE pekko_table_tasks")
        CdcJournalWindowSupport.query(
          connection,
          "EXPLAIN SELECT workflow_id FROM pekko_table_tasks WHERE phase='ready' ORDER BY queue_order,workflow_id LIMIT 128"
        )
      }
      // Passes if any plan row names pekko_table_ready as its chosen key.
      require(explain.elements.exists(_.asJsObject.fields.get("key").contains(JsString("pekko_table_ready"))))
      observe(count)
      val phases = CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
        CdcJournalWindowSupport.query(connection, "SELECT phase,COUNT(*) AS n FROM pekko_table_tasks GROUP BY phase")
      }
      // The schema name is embedded as a SQL string literal, so quotes and backslashes are escaped.
      val quotedSchema = schema.replace("\\", "\\\\").replace("'", "''")
      val tableSizes = CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
        CdcJournalWindowSupport.query(
          connection,
          s"SELECT TABLE_ROWS,DATA_LENGTH,INDEX_LENGTH FROM information_schema.tables WHERE table_schema='$quotedSchema' AND table_name='pekko_table_tasks'"
        )
      }
      // "passed" is set to true without a check because any failed require throws before this
      // point.
      val snapshot = JsObject(
        "mode" -> JsString(mode),
        "rows" -> JsNumber(count),
        "passed" -> JsBoolean(true),
        "heap" -> JsArray(memory.result()),
        "metadataPages" -> JsArray(metadataPages),
        "explain" -> explain,
        "tableSizes" -> tableSizes,
        "phases" -> phases,
        "claimedInitially" -> JsNumber(claimedInitially.size),
        "seconds" -> JsNumber((System.nanoTime() - started) / 1000000000.0),
        "scope" -> JsString(
          "control-index JDBC experiment with representative serialized definitions; no physical 700000-table or CDC throughput claim"
        )
      )
      // The mode in the file name keeps load runs and other runs from overwriting each other's
      // results.
      CdcJournalWindowSupport.write(dir, s"$mode-result.json", snapshot)
    } finally pool.close()
  }
}
