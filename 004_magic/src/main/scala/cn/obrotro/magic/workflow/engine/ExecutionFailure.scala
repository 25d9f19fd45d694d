package cn.obrotro.magic.workflow.engine

import cn.obrotro.magic.common.CborSerializable

import java.sql.SQLException
import scala.annotation.tailrec

final case class ExecutionFailure(code: String, stage: String, batchId: Option[String] = None, releaseConfirmed: Boolean = true)
    extends CborSerializable

object ExecutionFailure {

  val CommitUnknown: String   = "commit_outcome_unknown"
  val ProgressUnknown: String = "progress_outcome_unknown"
  val Transient: String       = "transient_infrastructure"
  val ProtocolConflict        = "protocol_conflict"
  val Unclassified            = "unclassified_failure"
  val ReleaseUnknown: String  = "local_release_unconfirmed"
  val BudgetExhausted: String = "automatic_recovery_exhausted"
  val Interrupted: String     = "execution_interrupted"

  val Retryable: Set[String] = Set(CommitUnknown, ProgressUnknown, Transient, Interrupted)

  def from(error: Throwable, stage: String): ExecutionFailure = {
    // Collects the error and its causes, at most 32 levels deep.
    @tailrec def chain(
        current: Throwable,
        remaining: Int,
        acc: Vector[Throwable]): Vector[Throwable] =
      if (current == null || remaining <= 0) acc
      else chain(current.getCause, remaining - 1, acc :+ current)

    val errors = chain(error, 32, Vector.empty)
    errors
      .collectFirst { case ex: CdcExecutionException => ex.failure }
      .getOrElse {
        // SQL state class "08", state "40001" and error codes 1205/1213 count as transient.
        val retryable = errors.exists {
          case sql: SQLException =>
            Option(sql.getSQLState).exists(s => s.startsWith("08") || s == "40001") ||
            Set(1205, 1213).contains(sql.getErrorCode)
          case _ => false
        }
        ExecutionFailure(if (retryable) Transient else Unclassified, stage)
      }
  }
}

final class CdcExecutionException(val failure: ExecutionFailure, cause: Throwable)
    extends IllegalStateException(
      Option(cause).flatMap(error => Option(error.getMessage)).getOrElse(failure.code),
      cause)
