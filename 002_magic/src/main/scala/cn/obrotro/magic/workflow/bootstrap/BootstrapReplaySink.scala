/*
 * Commits one replay batch through a MySQL CDC apply sink whose connection opening is overridden.
 * The real connection is wrapped in a dynamic proxy that records whether close ran and whether it
 * failed. When the delegate's future completes, an opened connection without a confirmed clean
 * close turns the result into a ReleaseUnknown failure, even after a successful commit. The
 * tracking flags are created fresh for each `commitBatch` call.
 */
package cn.obrotro.magic.workflow.bootstrap

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.sql.{Connection, DriverManager}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Failure

import cn.obrotro.magic.connectors.mysql.sink.{MySQLCdcApplyConfig, MySQLCdcApplySinkNode}
import cn.obrotro.magic.workflow.checkpoint.{BatchCommitResult, SourceBatch}
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}
import cn.obrotro.magic.workflow.model.WorkflowDSL.Node

final class BootstrapReplaySink(
    open: MySQLCdcApplyConfig => Connection = BootstrapReplaySink.open
) {
  def commitBatch(
      node: Node,
      workflow: String,
      execution: String,
      batch: SourceBatch,
      rows: Vector[String],
      log: String => Unit
  )(implicit ec: ExecutionContext): Future[BatchCommitResult] = {
    // Shared between the proxy handler and the final transform, which can run on different
    // threads, hence atomics.
    val opened        = new AtomicBoolean(false)
    val released      = new AtomicBoolean(false)
    val closeError    = new AtomicReference[Throwable](null)
    val delegate = new MySQLCdcApplySinkNode {
      override protected def openConnection(config: MySQLCdcApplyConfig): Connection = {
        val c = BootstrapReplaySink.this.open(config)
        // Set only after `open` succeeds, so a failed open never triggers the close check.
        opened.set(true)
        // Proxy records whether close() was called and whether it failed.
        Proxy.newProxyInstance(classOf[Connection].getClassLoader, Array(classOf[Connection]), new InvocationHandler {
          override def invoke(proxy: AnyRef, m: Method, args: Array[AnyRef]): AnyRef =
            try {
              // Reflection passes null args for zero-argument methods such as close().
              val result = m.invoke(c, Option(args).getOrElse(Array.empty[AnyRef]): _*)
              if (m.getName == "close") released.set(true)
              result
            } catch {
              case e: InvocationTargetException =>
                // compareAndSet keeps only the first close failure.
                if (m.getName == "close") closeError.compareAndSet(null, e.getCause)
                // Unwraps the reflective wrapper so callers see the driver's own exception.
                throw e.getCause
            }
        }).asInstanceOf[Connection]
      }
    }
    delegate
      .commitBatch(node, workflow, execution, batch, rows, log)
      .transform {
        // For example, the commit succeeded but close threw: the result becomes a failure caused
        // by that close error. If close was never called, an IllegalStateException is the cause.
        case result if opened.get() && (!released.get() || closeError.get() != null) =>
          Failure(
            CdcExecutionException(
              ExecutionFailure(
                ExecutionFailure.ReleaseUnknown,
                "bootstrap-replay-close",
                Some(batch.batchId),
                false
              ),
              Option(closeError.get()).getOrElse(
                new IllegalStateException("replay connection close not confirmed")
              )
            )
          )
        case result => result
      }(ExecutionContext.parasitic)
  }
}

object BootstrapReplaySink {
  private def open(config: MySQLCdcApplyConfig): Connection =
    // Forces the session time zone to UTC, with a 5000 ms connect timeout and a 30000 ms socket
    // timeout.
    DriverManager.getConnection(
      s"jdbc:mysql://${config.host}:${config.port}/${config.database}?connectionTimeZone=UTC&forceConnectionTimeZoneToSession=true&connectTimeout=5000&socketTimeout=30000",
      config.username,
      config.password
    )
}
