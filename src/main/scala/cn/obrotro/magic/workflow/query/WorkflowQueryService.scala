package cn.obrotro.magic.workflow.query

import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.WorkflowSummary
import cn.obrotro.magic.workflow.actors.WorkflowSupervisor
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.{ ActorRef, ActorSystem }
import org.apache.pekko.persistence.jdbc.query.scaladsl.JdbcReadJournal
import org.apache.pekko.persistence.query.PersistenceQuery
import org.apache.pekko.stream.scaladsl.{ Sink, Source }
import org.apache.pekko.util.Timeout

import java.util.concurrent.RejectedExecutionException
import scala.concurrent.{ ExecutionContext, Future }
import scala.jdk.DurationConverters.*
import scala.util.control.NonFatal

/** One page of the workflow list; pages count from 0. */
final case class WorkflowPage(items: Vector[WorkflowSummary], page: Int, pageSize: Int)

/**
 * The workflow list: the `workflow-*` persistence ids of the read journal, one page of them, each
 * with the summary the supervisor answers. Bounded by `pekko.workflow.query`: a list runs up to
 * `summary-parallelism` asks and must end within `timeout`; lists share a budget of
 * `max-concurrent-lists` times that many asks, and an ask that outlives its list keeps its share
 * until it ends (up to `summary-timeout`). `maxInFlightLists` caps the page size.
 */
class WorkflowQueryService(
    system: ActorSystem[?],
    supervisor: ActorRef[WorkflowSupervisor.Command],
    maxInFlightLists: Int = 100
)(implicit ec: ExecutionContext):
  private val config      = system.settings.config.getConfig("pekko.workflow.query")
  private val parallelism = config.getInt("summary-parallelism")
  private val timeout     = config.getDuration("timeout").toScala
  private given Timeout        = Timeout(config.getDuration("summary-timeout").toScala)
  private given ActorSystem[?] = system

  /** A list's asks still outstanding, and whether the list has ended (guarded by the service). */
  private final class Running(var asks: Int = 0, var ended: Boolean = false)
  // Guarded by `this`: ask slots held neither by a running list nor by an outstanding ask, and
  // the asks outstanding.
  private var free = config.getInt("max-concurrent-lists") * parallelism
  private var asks = 0

  def inFlightSummaries: Int = synchronized(asks)

  def persistenceIds: Source[String, NotUsed] =
    PersistenceQuery(system).readJournalFor[JdbcReadJournal]("jdbc-read-journal").currentPersistenceIds()

  def list(page: Int, pageSize: Int): Future[WorkflowPage] =
    val index = page.max(0)
    val size  = pageSize.max(1).min(maxInFlightLists)
    val admitted = synchronized {
      val room = free >= parallelism
      if room then free -= parallelism
      room
    }
    if !admitted then Future.failed(new RejectedExecutionException("workflow list capacity exhausted"))
    else
      val running = Running()
      val items =
        try
          persistenceIds
            .collect { case id if id.startsWith("workflow-") => id.stripPrefix("workflow-") }
            .drop(index.toLong * size)
            .take(size)
            .mapAsync(parallelism)(summary(running, _))
            .completionTimeout(timeout)
            .runWith(Sink.seq)
        catch case NonFatal(e) => Future.failed(e)
      // The list gives back the slots its outstanding asks do not hold; they give back theirs. The
      // give-back runs as the list ends, so a caller that sees the end finds the slots free.
      items.onComplete(_ => synchronized { running.ended = true; free += parallelism - running.asks })(
        ExecutionContext.parasitic)
      items.map(found => WorkflowPage(found.toVector, index, size))

  private def summary(list: Running, workflowId: String): Future[WorkflowSummary] =
    synchronized { asks += 1; list.asks += 1 }
    val reply = supervisor.ask[WorkflowSummary](WorkflowSupervisor.GetWorkflowSummary(workflowId, _))
    reply.onComplete { _ =>
      synchronized {
        asks -= 1
        list.asks -= 1
        if list.ended then free += 1
      }
    }
    reply
