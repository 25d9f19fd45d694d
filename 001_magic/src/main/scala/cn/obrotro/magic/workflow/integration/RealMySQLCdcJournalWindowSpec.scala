/*
 * Drives an end-to-end check against a real MySQL database of what happens when a child process
 * crashes after a sink batch is committed but before its offset is saved, once per scenario. Each
 * run creates its own schema, starts a child that reports its progress as events, and compares
 * source and target rows until the first snapshot and a streaming update agree. It then arms a cut
 * point, mutates rows, checks the T/J/D evidence at the cut and crashes the child. A second child
 * in recover mode must resume from the same journal checkpoint and replay the cut batch. Every
 * stage writes JSON evidence into a per-run directory, and failures also write whatever evidence
 * can still be read.
 */
package cn.obrotro.magic.workflow.integration

import scala.concurrent.duration.*
import scala.util.control.NonFatal

import spray.json.*

import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.{LongJsonFormat, StringJsonFormat}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

/** End-to-end reproduction of the Actor-Journal CDC commit window against a real MySQL instance.
  *
  * The Source runs in a child process whose Actor event journal is observed by this spec. Process exit at the exact
  * CutPoint stands in for a crash before the offset is flushed.
  */
class RealMySQLCdcJournalWindowSpec extends AnyWordSpec with Matchers {
  "the real Actor Journal CDC commit gap" should {
    // Each scenario gets its own test with its own schema, connector and evidence directory, so
    // the two runs share no database or offset state.
    Vector("exact-replay", "split-replay").foreach { scenario =>
      s"record T/J/D and full-row reconciliation for $scenario" taggedAs ExternalIntegration in {
        // The test is cancelled rather than failed unless the variable is exactly "1", so normal
        // builds skip it.
        if (!sys.env.get("RUN_MYSQL_CDC_JOURNAL_WINDOW").contains("1"))
          cancel("external_blocked: set RUN_MYSQL_CDC_JOURNAL_WINDOW=1 for this isolated reproduction")
        val settings  = CdcJournalWindowSupport.Settings.environment()
        // Twelve hex characters of a random UUID become the suffix for the schema, the connector
        // and the evidence directory.
        val suffix    = java.util.UUID.randomUUID().toString.replace("-", "").take(12)
        val schema    = s"pekko_test_cdc_window_$suffix"
        val connector = s"window_$suffix"
        val directory = java.nio.file.Path
          .of(sys.env.getOrElse("CDC_WINDOW_EVIDENCE_DIR", "target/cdc-journal-window"), s"$scenario-$suffix")
          .toAbsolutePath
        java.nio.file.Files.createDirectories(directory)
        // Both children start as null so the catch and finally blocks can tell which processes
        // were actually started before they inspect or kill them.
        var original  = null.asInstanceOf[CdcJournalWindowSupport.Child]
        var recovered = null.asInstanceOf[CdcJournalWindowSupport.Child]
        try {
          CdcJournalWindowSupport.initialize(settings, schema)
          CdcJournalWindowSupport.write(
            directory,
            "environment.json",
            JsObject(
              "schema"    -> JsString(schema),
              "connector" -> JsString(connector),
              "scenario"  -> JsString(scenario),
              "mysql" -> CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
                CdcJournalWindowSupport.query(
                  connection,
                  "SELECT VERSION() AS version, @@binlog_format AS format, @@binlog_row_image AS row_image, @@gtid_mode AS gtid_mode"
                )
              },
              "debezium" -> JsString("3.6.1.Final"),
              "pekko"    -> JsString("1.1.3"),
              "java"     -> JsString(System.getProperty("java.version"))
            )
          )

          // Exact-replay passes 1 and split-replay passes 2 as the fifth argument; the recovery
          // child later passes 9999.
          original = CdcJournalWindowSupport.startChild(
            settings,
            schema,
            connector,
            "fresh",
            if (scenario == "exact-replay") 1 else 2,
            directory.resolve("original.log")
          )
          original.awaitEvent("PROCESS_READY")
          // Waits up to 180 seconds for the initial snapshot to make source and target compare
          // equal before any streaming change is made.
          CdcJournalWindowSupport.awaitCondition(
            "initial snapshot full comparison",
            180.seconds
          )(
            CdcJournalWindowSupport.comparison(settings, schema).fields("equal") == JsBoolean(true)
          )
          CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
            CdcJournalWindowSupport.executeSql(
              connection,
              "UPDATE source_rows SET label='streaming-ready' WHERE id=64"
            )
          }
          // Streaming counts as reached only when the table comparison is equal and at least one
          // stored offset is not a snapshot offset.
          CdcJournalWindowSupport.awaitCondition(
            "streaming mutation and a durable non-snapshot offset"
          )(
            CdcJournalWindowSupport.comparison(settings, schema).fields("equal") == JsBoolean(true) &&
              CdcJournalWindowSupport.offsetState(settings, schema, connector).elements.exists { row =>
                val value =
                  row.asJsObject.fields("offset_val").convertTo[String].parseJson.asJsObject
                // The snapshot flag may be a JSON boolean or the string "false"; an offset with no
                // snapshot field at all also counts as non-snapshot, because forall on None is
                // true.
                value.fields.get("snapshot").forall(value =>
                  value == JsBoolean(false) || value == JsString("false")
                )
              }
          )
          // Baseline agreement needs three things: the newest ledger row by batch_sequence has the
          // journal checkpoint's batchId, the child has emitted ACK_RETURNED for that batchId, and
          // some stored offset_val parses to the checkpoint cursor's offset.
          CdcJournalWindowSupport.awaitCondition(
            "baseline T/J/D and source acknowledgement agree"
          ) {
            val state      = original.state()
            val checkpoint = CdcJournalWindowSupport.journalCheckpoint(state)
            CdcJournalWindowSupport
              .withConnection(settings, schema) { connection =>
                CdcJournalWindowSupport.query(
                  connection,
                  "SELECT batch_id FROM pekko_sync_batch_ledger ORDER BY batch_sequence DESC LIMIT 1"
                )
              }
              .elements
              .last
              .asJsObject
              .fields("batch_id") == checkpoint.fields("batchId") &&
            original.events.exists(event =>
              event.fields("kind") == JsString("ACK_RETURNED") &&
                event.fields.get("batchId").contains(checkpoint.fields("batchId"))
            ) &&
            CdcJournalWindowSupport
              .offsetState(settings, schema, connector)
              .elements
              .exists(row =>
                row.asJsObject.fields("offset_val").convertTo[String].parseJson ==
                  checkpoint.fields("cursor").asJsObject.fields("offset")
              )
          }
          val baselineJ = original.state()
          val baseline  = CdcJournalWindowSupport.evidence(settings, schema, connector, baselineJ)
          CdcJournalWindowSupport.write(directory, "baseline.json", baseline)
          baseline.fields("comparison").asJsObject.fields("equal") shouldBe JsBoolean(true)

          // The child must confirm ARMED before the update runs, so that the batch it produces
          // stops at the cut point.
          original.send("ARM")
          original.awaitEvent("ARMED")
          // Exact-replay updates only row 1, while split-replay updates every row in one
          // statement.
          val predicate =
            if (scenario == "exact-replay") " WHERE id=1"
            else ""
          CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
            CdcJournalWindowSupport.executeSql(
              connection,
              s"UPDATE source_rows SET revision=1, label=CONCAT('window-',id), amount=amount+0.0100, note=IF(MOD(id,2)=0,NULL,'窗口-🙂'), updated_at='2026-10-18 12:34:56.123456'$predicate"
            )
          }
          val cut      = original.awaitEvent("CUTPOINT")
          val cutBatch = cut.fields("batch").asJsObject
          // Every row in the cut batch must already show revision 1, which ties the batch to the
          // update above.
          cutBatch.fields("rows").asInstanceOf[JsArray].elements.foreach { row =>
            row.asJsObject.fields("after").asJsObject.fields("revision") shouldBe JsNumber(1)
          }
          val jAtCut  = original.state()
          val atCut   = CdcJournalWindowSupport.evidence(settings, schema, connector, jAtCut)
          CdcJournalWindowSupport.write(
            directory,
            "cutpoint.json",
            JsObject(atCut.fields + ("cutBatch" -> cutBatch))
          )
          // The last T row is the newest entry in the evidence's T array.
          val latestT = atCut.fields("T").asInstanceOf[JsArray].elements.last.asJsObject
          val n       = cutBatch.fields("sequence").convertTo[Long]
          // batch_sequence comes back as a string, hence the toLong. If the cut batch has sequence
          // 7, the last T row must read 7 while the journal checkpoint still reads 6; that
          // one-step gap is the commit window under test.
          latestT.fields("batch_sequence").convertTo[String].toLong shouldBe n
          CdcJournalWindowSupport.journalCheckpoint(jAtCut).fields("sequence") shouldBe JsNumber(n - 1L)
          // The newest entry in actorCheckpoints must be the checkpoint that journalCheckpoint
          // returns, so the journal holds nothing newer than sequence n-1.
          jAtCut.fields("actorCheckpoints").asInstanceOf[JsArray].elements.last shouldBe
            CdcJournalWindowSupport.journalCheckpoint(jAtCut)
          latestT.fields("batch_id") shouldBe cutBatch.fields("batchId")
          // No ACK_BEGIN for the cut batch may exist yet, which shows the acknowledgement path
          // never started before the crash.
          original.events.exists(event =>
            event.fields("kind") == JsString("ACK_BEGIN") &&
              event.fields.get("batchId").contains(cutBatch.fields("batchId"))
          ) shouldBe false

          val executionId = jAtCut.fields("executionId")
          // Split-replay runs tailMutations before the crash, while exact-replay runs it only
          // after the replayed batch is acknowledged.
          if (scenario == "split-replay")
            CdcJournalWindowSupport.tailMutations(settings, schema)
          CdcJournalWindowSupport.write(
            directory,
            "before-crash.json",
            CdcJournalWindowSupport.evidence(settings, schema, connector, original.state())
          )
          // The test requires exit status 86 from the crashed child, and the stored offsets read
          // afterwards must equal the D captured at the cut.
          original.send("CRASH")
          original.exit() shouldBe 86
          val dAfterCrash = CdcJournalWindowSupport.offsetState(settings, schema, connector)
          CdcJournalWindowSupport.write(directory, "after-crash-D.json", dAfterCrash)
          dAfterCrash shouldBe atCut.fields("D")

          // The recover-mode child reuses the same schema and connector, so it reads the journal
          // and offsets left by the crashed process.
          recovered = CdcJournalWindowSupport.startChild(
            settings,
            schema,
            connector,
            "recover",
            9999,
            directory.resolve("recovered.log")
          )
          // Recovery must keep the original executionId and resume from the checkpoint recorded at
          // the cut.
          val resumed = recovered.awaitEvent("READER_RESUME")
          resumed.fields("executionId") shouldBe executionId
          resumed.fields("checkpoint") shouldBe CdcJournalWindowSupport.journalCheckpoint(jAtCut)

          // The first batch after resuming must reuse the cut batch's batchId; the two scenarios
          // then differ in whether its contents match.
          val firstReplay = recovered.awaitEvent("SOURCE_BATCH").fields("batch").asJsObject
          firstReplay.fields("batchId") shouldBe cutBatch.fields("batchId")
          val oldRows    = cutBatch.fields("rows").asInstanceOf[JsArray].elements
          val replayRows = firstReplay.fields("rows").asInstanceOf[JsArray].elements
          val outcome    =
            // With one mutated row the replay is identical, including its cursor, and the sink
            // must report AlreadyCommitted.
            if (scenario == "exact-replay") {
              oldRows.size shouldBe 1
              replayRows shouldBe oldRows
              firstReplay.fields("cursor") shouldBe cutBatch.fields("cursor")
              recovered.awaitEvent("SINK_COMMITTED").fields("result") shouldBe JsString("AlreadyCommitted")
              recovered.awaitEvent("ACK_RETURNED")
              val afterReplay = CdcJournalWindowSupport.evidence(settings, schema, connector, recovered.state())
              CdcJournalWindowSupport.write(directory, "after-replay-before-new-data.json", afterReplay)
              // After the replay's acknowledgement the journal checkpoint reaches sequence n, and
              // the audit rows stay exactly as they were at the cut, so the replay wrote nothing
              // new.
              CdcJournalWindowSupport.journalCheckpoint(afterReplay.fields("J").asJsObject).fields("sequence") shouldBe
                JsNumber(n)
              afterReplay.fields("audit") shouldBe atCut.fields("audit")
              afterReplay.fields("comparison").asJsObject.fields("equal") shouldBe JsBoolean(true)
              // New mutations after recovery must still converge to full-field equality.
              CdcJournalWindowSupport.tailMutations(settings, schema)
              CdcJournalWindowSupport.awaitCondition(
                "post-recovery full field equality"
              )(
                CdcJournalWindowSupport.comparison(settings, schema).fields("equal") == JsBoolean(true)
              )
              "exact_batch_replayed_as_AlreadyCommitted_and_new_data_converged"
            } else {
              // Here the original batch had at least two rows but the replay carries only its
              // first row under the same batchId.
              oldRows.size should be >= 2
              replayRows.size shouldBe 1
              replayRows.head shouldBe oldRows.head
              // The sink must fail with an error mentioning a conflict, and the actor must then
              // persist a failed status.
              recovered.awaitEvent("SINK_FAILED").fields("error").convertTo[String] should include("conflict")
              CdcJournalWindowSupport.awaitCondition(
                "Actor persists failed execution"
              )(
                recovered.state().fields("status") == JsString("failed")
              )
              // The conflicting replay must leave target_audit exactly as it was at the cut, and
              // source and target must no longer compare equal.
              CdcJournalWindowSupport.withConnection(settings, schema) { connection =>
                CdcJournalWindowSupport.query(connection, "SELECT * FROM target_audit ORDER BY audit_id")
              } shouldBe atCut.fields("audit")
              CdcJournalWindowSupport.comparison(settings, schema).fields("equal") shouldBe JsBoolean(false)
              "same_batch_id_different_batch_contents_conflict_and_actor_failed"
            }
          val finalEvidence = CdcJournalWindowSupport.evidence(settings, schema, connector, recovered.state())
          // The record keeps both process ids next to both batches, showing the replay came from a
          // different process.
          val replayProof   = JsObject(
            "originalBatch"        -> cutBatch,
            "firstReplayedBatch"   -> firstReplay,
            "originalPid"          -> JsNumber(original.pid),
            "recoveredPid"         -> JsNumber(recovered.pid),
            "executionId"          -> executionId,
            "outcome"              -> JsString(outcome)
          )
          CdcJournalWindowSupport.write(directory, "replay.json", replayProof)
          CdcJournalWindowSupport.write(directory, "final.json", finalEvidence)
          println(
            s"CDC_JOURNAL_WINDOW_REPRODUCED scenario=$scenario evidence=$directory outcome=$outcome"
          )
        } catch {
          // Any failure, assertions included, is written to disk first, then the original error is
          // rethrown.
          case error: Throwable =>
            CdcJournalWindowSupport.write(
              directory,
              "harness-failure.json",
              JsObject("error" -> JsString(error.toString))
            )
            // Evidence is read from the recovered child if it is still alive, otherwise from the
            // original one; errors from this attempt are recorded but never replace the original
            // failure.
            try
              val observer = Option(recovered)
                .filter(_.alive)
                .orElse(Option(original).filter(_.alive))
              observer.foreach { child =>
                CdcJournalWindowSupport.write(
                  directory,
                  "failure-evidence.json",
                  CdcJournalWindowSupport.evidence(settings, schema, connector, child.state())
                )
              }
            catch
              case NonFatal(observation) =>
                CdcJournalWindowSupport.write(
                  directory,
                  "failure-observation-error.json",
                  JsString(observation.toString)
                )
            end try
            throw error
        } finally {
          // Both children are killed on every path, pass or fail, so no process outlives the test.
          if (original ne null) original.kill()
          if (recovered ne null) recovered.kill()
        }
      }
    }
  }
}
