/*
 * Serves workflow reads and trigger submissions for one node against the managed scheduling
 * runtime. `read` rebuilds a workflow's state from its latest stored snapshot plus the journal
 * events after it, then adds definition data and skipped triggers from the runtime store. At most
 * eight reads run at once, and each caller waits at most five seconds. `manual` starts a run only
 * when the stored table state is registered or completed. `scheduled` first calls `read` to find
 * the schedule's last accepted trigger time, then passes it as a watermark when submitting.
 */
package cn.obrotro.magic.workflow.actors

import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor._
import cn.obrotro.magic.workflow.events.WorkflowEvents
import cn.obrotro.magic.workflow.model.WorkflowDSL.workflowFormat
import cn.obrotro.magic.workflow.scheduling.TableSchedulingRuntime
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.persistence.jdbc.config.SnapshotConfig
import org.apache.pekko.persistence.jdbc.db.SlickExtension
import org.apache.pekko.persistence.jdbc.query.scaladsl.JdbcReadJournal
import org.apache.pekko.persistence.jdbc.snapshot.dao.SnapshotDao
import org.apache.pekko.persistence.query.PersistenceQuery
import org.apache.pekko.stream.{Materializer, SystemMaterializer}
import org.apache.pekko.pattern
import spray.json.DefaultJsonProtocol._
import spray.json._

import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal

/**
 * Shared per-node ingress to the managed workflow runtime through the local
 * snapshot-ownership API.
 * History reads are guarded, bounded and read-only.
 */
private[magic] final class ManagedSnapshotIngress(system: ActorSystem[?], runtime: TableSchedulingRuntime)(implicit
  ec: ExecutionContext
) {

  /**
   * Reads in flight: incremented when `read` is entered and decremented when its result completes,
   * or at once when the limit is exceeded.
   */
  private val readers                             = new AtomicInteger
  implicit private val materializer: Materializer = SystemMaterializer(system).materializer
  private lazy val journal = PersistenceQuery(system).readJournalFor[JdbcReadJournal]("jdbc-read-journal")

  /**
   * Builds the snapshot DAO reflectively from the class named in the configured snapshot-store
   * plugin, passing it the Slick database, profile, serialization and this class's executor and
   * materializer; `.get` throws if construction fails, and that surfaces as a failed future
   * because the first access happens inside `read`'s try.
   */
  private lazy val snapshots = {
    val classic      = system.toClassic.asInstanceOf[org.apache.pekko.actor.ExtendedActorSystem]
    val config       = system.settings.config.getConfig(system.settings.config.getString("pekko.persistence.snapshot-store.plugin"))
    val snapshotConf = new SnapshotConfig(config)
    val db           = SlickExtension(classic).database(config)
    classic.dynamicAccess
      .createInstanceFor[SnapshotDao](
        snapshotConf.pluginConfig.dao,
        scala.collection.immutable.Seq(
          classOf[slick.jdbc.JdbcBackend.JdbcDatabaseDef]   -> db.database,
          classOf[slick.jdbc.JdbcProfile]                   -> db.profile,
          classOf[SnapshotConfig]                           -> snapshotConf,
          classOf[org.apache.pekko.serialization.Serialization] -> org.apache.pekko.serialization.SerializationExtension(classic),
          classOf[ExecutionContext]                         -> ec,
          classOf[Materializer]                             -> materializer
        )
      )
      .get
  }

  def read(workflowId: String): Future[WorkflowState] =
    // A ninth concurrent caller sees 9, puts the counter back to 8 and fails without touching
    // storage.
    if (readers.incrementAndGet() > 8) {
      readers.decrementAndGet()
      Future.failed[WorkflowState](new RejectedExecutionException("managed history query capacity exhausted"))
    } else {
      val result =
        try
          snapshots.latestSnapshot(s"workflow-$workflowId").flatMap { selected =>
            // With no snapshot, replay starts from an empty state at sequence 0, so events are
            // read from sequence 1.
            val initial = selected.map { case (metadata, state) =>
              metadata.sequenceNr -> state.asInstanceOf[WorkflowState]
            }.getOrElse(0L -> WorkflowState())
            journal
              .currentEventsByPersistenceId(s"workflow-$workflowId", initial._1 + 1L, Long.MaxValue)
              .completionTimeout(5.seconds)
              .runFold(initial) { case ((sequence, state), envelope) =>
                // Sequence numbers must be contiguous: a snapshot at 40 followed by an event at 42
                // fails the fold rather than replaying onto a state with a gap.
                require(
                  envelope.sequenceNr == sequence + 1L,
                  "read-only history requires a retained Journal prefix"
                )
                envelope.sequenceNr -> WorkflowStateTransitions(
                  state,
                  envelope.event.asInstanceOf[WorkflowEvents.WorkflowEvent]
                )
              }
              .map(_._2)
          }
            .flatMap(replayed =>
              runtime.io {
                val definition = runtime.store.get(workflowId)
                // Definition data is used only when replay produced no workflow JSON; the status
                // then becomes "snapshot_" plus the table state, e.g. "snapshot_registered".
                val state = if (replayed.workflowJson.nonEmpty) replayed
                else
                  definition.fold(replayed)(t =>
                    replayed.copy(
                      workflowJson = Some(t.definition.workflowJson),
                      revision = t.definition.revision,
                      status = WorkflowStatus(s"snapshot_${t.state}")
                    )
                  )
                // Each skipped trigger becomes a terminal summary with id
                // "skipped-<scheduleId>-<scheduledAt>"; the list is empty when there is no
                // ownership store.
                val skipped = runtime.store.ownership.toVector
                  .flatMap(_.skippedTriggers(workflowId))
                  .map(t =>
                    StoredExecutionSummary(
                      s"skipped-${t.scheduleId}-${t.scheduledAt}",
                      t.recordedAt,
                      t.recordedAt,
                      terminal = true,
                      "skipped",
                      0L,
                      accepted = true
                    )
                  )
                // groupBy keeps insertion order within each group, so a replayed summary wins over
                // a skipped one with the same id; the result is sorted by start time, then id, and
                // only the newest MaxRecentExecutions are kept.
                state.copy(recentExecutions =
                  (state.recentExecutions ++ skipped)
                    .groupBy(_.executionId)
                    .values
                    .map(_.head)
                    .toVector
                    .sortBy(summary => (summary.startedAt, summary.executionId))
                    .takeRight(MaxRecentExecutions)
                )
              }
            )
        catch { case NonFatal(e) => Future.failed(e) }
      result.onComplete(_ => readers.decrementAndGet())(ExecutionContext.parasitic)
      // The five-second timer only ends the caller's wait; the underlying work keeps its reader
      // slot until it completes.
      Future.firstCompletedOf(
        Vector(
          result,
          pattern.after(5.seconds, system.toClassic.scheduler)(
            Future.failed(new RejectedExecutionException("managed history query timed out"))
          )
        )
      )
    }

  def manual(workflow: String, request: String): Future[Reply] =
    runtime.find(workflow).flatMap {
      case None =>
        Future.successful(NotInitialized(workflow))
      // Any other state means a run is in progress: the same request key reports a duplicate, and
      // a different key reports the running execution.
      case Some(t) if !Set("registered", "completed").contains(t.state) =>
        Future.successful(
          if (t.requestKey.contains(request)) DuplicateExecution(request, t.executionId.get)
          else AlreadyRunning(t.executionId.get)
        )
      case Some(t) =>
        // The stored JSON goes through `enrichString` before parsing and is submitted under the
        // stored revision.
        runtime
          .submit(
            enrichString(t.definition.workflowJson).parseJson.convertTo[cn.obrotro.magic.workflow.model.WorkflowDSL.Workflow],
            request,
            t.definition.revision
          )
          .map(saved => ExecutionAccepted(saved.executionId.get))
    }

  def scheduled(workflow: String, schedule: String, at: Long, trigger: String): Future[Reply] =
    read(workflow).flatMap { state =>
      // The watermark is None when this schedule has no accepted trigger in the replayed state.
      val watermark = state.lastAcceptedTriggerBySchedule.find(_.scheduleId == schedule).map(_.scheduledAt)
      runtime.io {
        runtime.store.ownership.get.submitScheduled(
          workflow,
          schedule,
          at,
          trigger,
          watermark,
          runtime.executionId(workflow, trigger)
        )
      }
        .map {
          case ("accepted", id)  => ExecutionAccepted(id)
          case ("duplicate", id) => DuplicateExecution(trigger, id)
          // Any status other than "accepted" or "duplicate" is reported as AlreadyRunning.
          case (_, id)           => AlreadyRunning(id)
        }
    }
}
