/*
 * Builds a CDC task service for the actor system only when platform settings load; otherwise
 * service is None and no shutdown task is registered. A JDBC-backed task store feeds a polling
 * runtime, and a shutdown task stops that runtime and then waits until its owner state reads
 * STOPPED.
 */
package cn.obrotro.magic.workflow.cdc

import cn.obrotro.magic.connectors.mysql.source.MySQLCdcStateConfig
import org.apache.pekko.Done
import org.apache.pekko.actor.CoordinatedShutdown
import org.apache.pekko.actor.typed.{ActorSystem, Extension, ExtensionId}
import org.apache.pekko.pattern.after

import java.sql.DriverManager
import scala.concurrent.duration.DurationInt
import scala.concurrent.{ExecutionContext, Future}

final class CdcPlatformExtension(system: ActorSystem[_]) extends Extension:
  val service: Option[CdcTaskService] =
    CdcPlatformSettings.load(system.settings.config).map: settings =>
      val state = MySQLCdcStateConfig.load(system.settings.config)
      // The store receives a connection factory, so each call opens a new JDBC connection from the
      // state credentials.
      val store = CdcTaskStore(
        () => DriverManager.getConnection(state.jdbcUrl, state.username, state.password),
        settings.limits
      )
      val runtime = CdcPlatformRuntime(
        store,
        CdcBootstrapKernel(settings, system),
        settings.limits,
        polling = true,
        pollIntervalMillis = settings.pollIntervalMillis
      )
      // Stops the runtime before the actor system terminates. The stop's first result is seldom
      // the capture's release, which a later tick records as STOPPED, so the task waits for that.
      def stopped(): Future[Done] =
        // Rechecks every 250 ms with no limit of its own.
        if runtime.status.ownerState == "STOPPED" then Future.successful(Done)
        else after(250.millis)(stopped())(using system)
      // The parasitic context chains the wait onto whichever thread completes stopRuntime.
      CoordinatedShutdown(system).addTask(
        CoordinatedShutdown.PhaseBeforeActorSystemTerminate,
        "stop-cdc-platform"
      )(() => runtime.stopRuntime().flatMap(_ => stopped())(using ExecutionContext.parasitic))
      runtime

object CdcPlatformExtension extends ExtensionId[CdcPlatformExtension]:
  /**
   * Pekko calls this once per actor system.
   */
  override def createExtension(system: ActorSystem[_]): CdcPlatformExtension = new CdcPlatformExtension(system)
