package cn.obrotro.magic.api.http.routes

import org.apache.pekko.http.scaladsl.model.{ StatusCode, StatusCodes }

import java.sql.SQLException
import java.util.concurrent.{ RejectedExecutionException, TimeoutException }

/** Status for a failure a route does not map itself. */
object HttpErrorMapping:
  // Overload, storage and timeouts pass, so the client may retry; anything else is a server fault.
  def status(e: Throwable): StatusCode = e match
    case _: RejectedExecutionException | _: SQLException | _: TimeoutException => StatusCodes.ServiceUnavailable
    case _ => StatusCodes.InternalServerError
