package cn.obrotro.magic.workflow.execution

/** What a plan runs: the kind of task (e.g. "mysql-cdc") and the workflow's name. */
final case class ExecutionTask(kind: String, name: String)
