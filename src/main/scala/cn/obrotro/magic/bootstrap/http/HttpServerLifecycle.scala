package cn.obrotro.magic.bootstrap.http

import com.typesafe.config.Config
import org.apache.pekko.Done
import org.apache.pekko.actor.CoordinatedShutdown
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.pattern

import scala.concurrent.Future
import scala.concurrent.duration.{ Duration, DurationInt, FiniteDuration }
import scala.jdk.DurationConverters.*

/** Binds the HTTP listener and drains it on coordinated shutdown. */
object HttpServerLifecycle:
  private val phaseTimeout = "pekko.coordinated-shutdown.phases.service-requests-done.timeout"

  /** The drain deadline, which must end strictly inside the service-requests-done phase. */
  def shutdownGrace(config: Config): FiniteDuration =
    val grace = config.getDuration("http.shutdown-grace").toScala
    // Pekko's reference config gives this phase no timeout of its own, so it runs on the default.
    val phase = config.getDuration(
      if config.hasPath(phaseTimeout) then phaseTimeout else "pekko.coordinated-shutdown.default-phase-timeout"
    ).toScala
    require(grace > Duration.Zero && grace < phase, s"http.shutdown-grace $grace must be positive and below $phaseTimeout $phase")
    grace

  /** Binds on http.host:http.port; coordinated shutdown unbinds, then gives admitted requests the grace. */
  def bind(system: ActorSystem[?], route: Route): Future[Http.ServerBinding] =
    val config = system.settings.config
    val grace = shutdownGrace(config)
    Http(system.classicSystem)
      .newServerAt(config.getString("http.host"), config.getInt("http.port"))
      .bind(Route.toFunction(route)(using system.classicSystem))
      .map { binding =>
        // Pekko HTTP counts a drained connection terminated once its HTTP layer is done, before the
        // TCP layer has written and closed it; a short wait keeps the ending system from aborting
        // that last response.
        CoordinatedShutdown(system).addTask(CoordinatedShutdown.PhaseServiceStop, "http-linger") { () =>
          pattern.after(250.millis)(Future.successful(Done))(using system.classicSystem)
        }
        binding.addToCoordinatedShutdown(grace)(using system)
      }(using system.executionContext)
