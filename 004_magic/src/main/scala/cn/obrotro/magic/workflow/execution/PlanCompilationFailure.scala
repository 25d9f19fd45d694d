package cn.obrotro.magic.workflow.execution

/**
 * Sealed, so every failure case must be declared in this file, which keeps matches on it
 * exhaustive.
 */
sealed trait PlanCompilationFailure

/** One reason a workflow cannot run, e.g. "branch_not_supported". */
final case class WorkflowValidationError(code: String)

/** The workflow failed validation. */
final case class InvalidWorkflowPlan(errors: Vector[WorkflowValidationError]) extends PlanCompilationFailure

/** A checkpointed source met a sink that cannot commit batches. */
final case class CheckpointSinkRequired(sourceType: String, sinkType: String) extends PlanCompilationFailure
