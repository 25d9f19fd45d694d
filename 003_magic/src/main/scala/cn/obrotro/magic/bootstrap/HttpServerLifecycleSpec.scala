/*
 * Tests the HTTP server lifecycle: the configured shutdown grace is checked against the
 * coordinated-shutdown service-requests-done phase timeout, and a bound server stops taking
 * connections once coordinated shutdown starts but still finishes a request already in flight. The
 * second test holds a request open on a promise, starts shutdown, confirms a new connect fails,
 * then completes the promise and reads the raw response before waiting for shutdown to end.
 */
package cn.obrotro.magic.bootstrap

import cn.obrotro.magic.bootstrap.http.HttpServerLifecycle
import com.typesafe.config.ConfigFactory
import org.apache.pekko.Done
import org.apache.pekko.actor.CoordinatedShutdown
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.http.scaladsl.model.HttpEntity
import org.apache.pekko.http.scaladsl.model.HttpResponse
import org.apache.pekko.http.scaladsl.server.Directives._
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import scala.concurrent.Await
import scala.concurrent.Promise
import scala.concurrent.duration._

class HttpServerLifecycleSpec extends AnyWordSpec with Matchers {

  "HTTP lifecycle" should {

    "reject a drain deadline that cannot finish inside its shutdown phase" in {
      /**
       * A grace equal to the phase timeout leaves no slack, so shutdownGrace is expected to throw,
       * while the loaded default config yields 5 seconds.
       */
      val invalid = ConfigFactory
        .parseString(
          """
            |http.shutdown-grace = 10s
            |pekko.coordinated-shutdown.phases.service-requests-done.timeout = 10s
            |""".stripMargin
        )
        .withFallback(ConfigFactory.load())

      intercept[IllegalArgumentException] {
        HttpServerLifecycle.shutdownGrace(invalid)
      }

      HttpServerLifecycle.shutdownGrace(ConfigFactory.load()) shouldBe 5.seconds
    }

    "unbind new connections and drain an admitted request during coordinated shutdown" in {
      /**
       * Port 0 lets the OS choose a free port, which binding.localAddress then reports.
       */
      val system = ActorSystem[Any](
        Behaviors.empty[Any],
        "http-lifecycle",
        ConfigFactory
          .parseString(
            """
              |pekko.actor.provider = local
              |http.host = "127.0.0.1"
              |http.port = 0
              |http.shutdown-grace = 2s
              |""".stripMargin
          )
          .withFallback(ConfigFactory.load("application-test"))
      )
      implicit val executionContext = system.executionContext
      val started = Promise[Done]()
      val response = Promise[HttpResponse]()
      val socket = new Socket()

      try {
        val route = path("slow") {
          get {
            // trySuccess returns false instead of throwing if the route runs again after the
            // promise is complete.
            started.trySuccess(Done)
            complete(response.future)
          }
        }
        val binding = Await.result(HttpServerLifecycle.bind(system, route), 5.seconds)
        socket.connect(binding.localAddress, 1000)
        socket.setSoTimeout(3000)
        socket.getOutputStream.write(
          "GET /slow HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8)
        )
        socket.getOutputStream.flush()
        // Waiting until the route is entered ensures the request was admitted before shutdown
        // begins.
        Await.result(started.future, 3.seconds)

        val shutdown = CoordinatedShutdown(system).run(CoordinatedShutdown.UnknownReason)
        Await.result(binding.whenTerminationSignalIssued, 3.seconds)
        // Shutdown must still be pending, because the held response has not been sent yet.
        shutdown.isCompleted shouldBe false

        val fresh = new Socket()
        try {
          intercept[java.io.IOException] {
            // Either a refused connection or a 200 ms timeout surfaces as IOException, showing the
            // listener is gone.
            fresh.connect(new InetSocketAddress("127.0.0.1", binding.localAddress.getPort), 200)
          }
        } finally {
          fresh.close()
        }

        response.success(HttpResponse(entity = HttpEntity("drained")))
        val reader = new BufferedReader(
          new InputStreamReader(socket.getInputStream, StandardCharsets.UTF_8)
        )
        reader.readLine should include("200 OK")
        val headers = Iterator
          .continually(reader.readLine())
          .takeWhile(line => line != null && line.nonEmpty)
          .toVector
        // "drained" is 7 bytes in UTF-8, matching both Content-Length and the body array size.
        headers.exists(_.equalsIgnoreCase("Content-Length: 7")) shouldBe true
        val body = new Array[Char](7)
        var count = 0
        // read may return fewer characters than asked, so it loops; a -1 at end of stream trips
        // the assertion.
        while (count < body.length) {
          val read = reader.read(body, count, body.length - count)
          assert(read > 0, "response body was truncated")
          count += read
        }
        new String(body) shouldBe "drained"
        Await.result(shutdown, 5.seconds)
      } finally {
        // Releases a still-held route if the test failed early, so the system can terminate; it
        // does nothing once the promise is already complete.
        response.trySuccess(HttpResponse())
        socket.close()
        system.terminate()
        Await.ready(system.whenTerminated, 5.seconds)
      }
    }
  }
}
