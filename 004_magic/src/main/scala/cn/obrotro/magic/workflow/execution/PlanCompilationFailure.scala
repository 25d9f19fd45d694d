package cn.obrotro.magic.workflow.execution

/**
 * Sealed, so every failure case must be declared in this file, which keeps matches on it
 * exhaustive.
 */
sealed trait PlanCompilationFailure
