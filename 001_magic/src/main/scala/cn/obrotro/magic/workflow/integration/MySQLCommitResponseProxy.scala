/*
 * Relays MySQL protocol frames between a test client and a loopback MySQL server, and after arm()
 * intercepts the first COMMIT query on an authenticated connection to create a commit cutpoint. An
 * accept thread opens one upstream socket per client, then starts a client-to-server and a
 * server-to-client relay thread that share per-session flags. Mode C0 never forwards the COMMIT,
 * LATE_ modes hold it until resolveHeldTransaction(), and C1/C2 forward it but withhold the OK
 * reply until dropHeldResponse(). Every step is reported through observe, and close() releases all
 * waits and sockets.
 */
package cn.obrotro.magic.workflow.integration

import spray.json._

import java.io.{EOFException, InputStream}
import java.net.{InetAddress, ServerSocket, Socket}
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import java.util.concurrent.{ConcurrentLinkedQueue, CountDownLatch}
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * A minimal MySQL frame-boundary proxy for live commit-response cutpoints.
 * The database still authenticates the session; the proxy intercepts exactly
 * one armed COMMIT and keeps its response from reaching the client.
 */
private[integration] final class MySQLCommitResponseProxy(
  host: String,
  upstreamPort: Int,
  observe: (String, JsObject) => Unit
) extends AutoCloseable {
  // Construction fails with IllegalArgumentException unless host is a loopback name.
  require(Set("127.0.0.1", "localhost").contains(host))
  private case class Armed(mode: String, batch: JsObject)

  /**
   * Null means disarmed; the client relay takes it with getAndSet, so across all connections only
   * one COMMIT consumes an arming, after which arm() may be called again.
   */
  private val armed = new AtomicReference[Armed]()
  private val sockets = new ConcurrentLinkedQueue[Socket]()
  /**
   * Both latches are one-shot and shared by every session: once released, any later await returns
   * at once.
   */
  private val held = new CountDownLatch(1)
  private val resolve = new CountDownLatch(1)
  private val stopped = new AtomicBoolean(false)
  /**
   * Port 0 asks the OS for a free port, published as port for the client to connect to.
   */
  private val listener = new ServerSocket(0, 16, InetAddress.getLoopbackAddress)
  val port: Int = listener.getLocalPort

  def arm(mode: String, batch: JsObject): Unit = {
    // C1 and C2 match neither the C0 nor the LATE_ branch, so both take the
    // forward-then-withhold-OK path.
    require(Set("C0", "C1", "C2", "LATE_COMMIT", "LATE_ROLLBACK").contains(mode))
    require(armed.compareAndSet(null, Armed(mode, batch)), "proxy already armed")
  }

  def dropHeldResponse(): Unit = held.countDown()
  def resolveHeldTransaction(): Unit = resolve.countDown()

  private def spawn(name: String)(body: => Unit): Unit = {
    val thread = new Thread(() => body, name)
    thread.setDaemon(true)
    thread.start()
  }

  spawn("test-mysql-proxy-accept") {
    while (!stopped.get()) {
      try {
        val client = listener.accept()
        sockets.add(client)
        val server =
          try new Socket(host, upstreamPort)
          catch {
            case NonFatal(error) =>
              // A failed upstream connect closes the accepted client, and the rethrown error
              // becomes a PROXY_ERROR event while the loop keeps accepting.
              MySQLCommitResponseProxy.closeSocket(client); sockets.remove(client); throw error
          }
        sockets.add(server)
        client.setTcpNoDelay(true); server.setTcpNoDelay(true)
        // Returns right after spawning the two relay threads, so accept resumes at once.
        session(client, server)
      } catch { case NonFatal(error) => if (!stopped.get()) observe("PROXY_ERROR", JsObject("error" -> JsString(error.getClass.getSimpleName))) }
    }
  }

  private def session(client: Socket, server: Socket): Unit = {
    // Set by the server relay on the first OK after the greeting; until then handshake packets are
    // never treated as COMMIT.
    val authenticated = new AtomicBoolean(false)
    val intercepted = new AtomicReference[Armed]()
    // While true, relay error handlers leave the sockets alone because a deliberate cut owns them.
    val holding = new AtomicBoolean(false)
    val connectionId = new AtomicReference[JsValue](JsNull)

    def event(kind: String, a: Armed): Unit =
      observe(kind, JsObject("batch" -> a.batch, "mode" -> JsString(a.mode), "connectionId" -> connectionId.get))

    def closePair(): Unit = {
      MySQLCommitResponseProxy.closeSocket(client)
      MySQLCommitResponseProxy.closeSocket(server)
      sockets.remove(client)
      sockets.remove(server)
    }

    spawn("test-mysql-proxy-client") {
      try {
        var first = true
        while (!stopped.get()) {
          val packet = MySQLCommitResponseProxy.readPacket(client.getInputStream)
          // Do not offer TLS/compression downgrade in the throwaway live path.
          if (first) {
            require(packet.length >= 8, "short handshake")
            val capabilities =
              (0 until 4).foldLeft(0L)((v, i) => v | ((packet(4 + i) & 0xffL) << (8 * i)))
            require((capabilities & 0x4000820L) == 0,
              "test proxy rejects TLS/compression")
            first = false
          }
          val a = if (authenticated.get() && MySQLCommitResponseProxy.isCommit(packet)) armed.getAndSet(null) else null
          if (a != null) {
            intercepted.set(a)
            if (a.mode == "C0") {
              // Set before the upstream is closed so the server relay's resulting read failure is
              // not reported as an invalid cut.
              holding.set(true)
              // Do not forward COMMIT.  Close the upstream before signalling the
              // observer so the reserved connection cannot commit the batch.
              MySQLCommitResponseProxy.closeSocket(server)
              event("PROXY_COMMIT_NOT_FORWARDED", a)
              event("CUTPOINT", a)
              // Blocks until dropHeldResponse() or close().
              held.await()
              closePair()
              MySQLCommitResponseProxy.returnFromThread()
            }
            // The intercepted COMMIT stays in packet; after resolve it is either dropped with both
            // sockets or sent upstream, where the server relay sees its OK.
            if (a.mode.startsWith("LATE_")) {
              holding.set(true)
              event("PROXY_TX_HELD", a)
              event("CUTPOINT", a)
              // Close the client first.  A server cannot use this closed socket
              // for its final OK.
              MySQLCommitResponseProxy.closeSocket(client)
              resolve.await()
              if (a.mode == "LATE_ROLLBACK") {
                event("PROXY_LATE_ROLLBACK_DISCONNECTED", a)
                // Drop both connections without forwarding COMMIT.
                closePair()
                MySQLCommitResponseProxy.returnFromThread()
              }
              event("PROXY_LATE_RESOLVING", a)
              server.getOutputStream.write(packet); server.getOutputStream.flush()
              event("PROXY_LATE_SENT", a)
              MySQLCommitResponseProxy.returnFromThread()
            }
            // Only C1 and C2 reach here, because the branches above always end by throwing
            // ThreadFinished.
            event("PROXY_COMMIT_FORWARDED", a)
          }
          server.getOutputStream.write(packet); server.getOutputStream.flush()
        }
      } catch {
        case _: MySQLCommitResponseProxy.ThreadFinished =>
        case NonFatal(error) =>
          val a = intercepted.get()
          if (a != null && a.mode.startsWith("LATE_")) observe("PROXY_LATE_FORWARD_ERROR", JsObject("error" -> JsString(error.getClass.getName)))
          // A read failure, typically EOF when one side hangs up, tears down the pair so the other
          // relay thread ends too.
          if (!holding.get) closePair()
      }
    }

    spawn("test-mysql-proxy-server") {
      try {
        var greeting = true
        while (!stopped.get()) {
          val packet = MySQLCommitResponseProxy.readPacket(server.getInputStream)
          if (greeting) {
            // Protocol 10 greeting: protocol byte, NUL-terminated version,
            // then a little-endian four-byte connection identifier.
            val end = packet.indexOf(0, 5)
            // Without four bytes after the NUL the id stays JsNull in events.
            if (end >= 5 && end + 4 < packet.length) {
              val id = (1 to 4).foldLeft(0L)((v, i) => v | ((packet(end + i) & 0xffL) << (8 * (i - 1))))
              connectionId.set(JsNumber(id))
            }
            greeting = false
          } else if (!authenticated.get() && MySQLCommitResponseProxy.isOk(packet)) authenticated.set(true)

          val a = intercepted.get()
          if (a != null) {
            if (a.mode.startsWith("LATE_")) {
              // Keep response-shape metadata only, never row contents.
              observe("PROXY_LATE_REPLY_FRAME", JsObject("payloadTag" -> JsNumber(packet(4) & 0xff), "bytes" -> JsNumber(packet.length)))
            }
            // Any non-OK reply to the intercepted COMMIT throws here; with holding still false the
            // handler reports PROXY_INVALID_CUT.
            require(MySQLCommitResponseProxy.isOk(packet), "armed COMMIT did not receive OK; cut is invalid")
            // The database has committed.  Do not forward the response.
            holding.set(true)
            if (a.mode.startsWith("LATE_")) {
              event(if (a.mode == "LATE_COMMIT") "PROXY_LATE_COMMIT_OK" else "PROXY_LATE_ROLLBACK_OK", a)
              closePair()
              MySQLCommitResponseProxy.returnFromThread()
            }
            event("PROXY_COMMIT_OK_HELD", a)
            event("CUTPOINT", a)
            held.await()
            event("PROXY_COMMIT_OK_DROPPED", a)
            closePair()
            MySQLCommitResponseProxy.returnFromThread()
          }
          client.getOutputStream.write(packet); client.getOutputStream.flush()
        }
      } catch {
        case _: MySQLCommitResponseProxy.ThreadFinished =>
        case NonFatal(error) =>
          val a = intercepted.get()
          if (a != null && a.mode.startsWith("LATE_")) observe("PROXY_LATE_REPLY_ERROR", JsObject("error" -> JsString(error.getClass.getName)))
          if (intercepted.get() != null && !holding.get()) observe("PROXY_INVALID_CUT", JsObject("error" -> JsString(error.getClass.getSimpleName)))
          if (!holding.get()) closePair()
      }
    }
  }

  override def close(): Unit = {
    // stopped is set first so the errors caused by closing are not reported, and both latches are
    // released so waiting relay threads can finish.
    stopped.set(true); listener.close(); held.countDown(); resolve.countDown()
    sockets.asScala.foreach(MySQLCommitResponseProxy.closeSocket)
  }
}

private[integration] object MySQLCommitResponseProxy {
  /**
   * A RuntimeException also matches NonFatal, so the relay catch clauses list it first to end a
   * thread quietly.
   */
  private final class ThreadFinished extends RuntimeException
  private def returnFromThread(): Nothing = throw new ThreadFinished

  private def closeSocket(s: Socket): Unit = try s.close() catch { case NonFatal(_) => () }

  /**
   * Reads one frame: a three-byte little-endian payload length, a sequence byte, then the payload;
   * header 05 00 00 00 yields a 9-byte array.
   */
  def readPacket(in: InputStream): Array[Byte] = {
    def exact(n: Int): Array[Byte] = {
      val data = new Array[Byte](n); var offset = 0
      while (offset < n) {
        val read = in.read(data, offset, n - offset)
        // Loops over partial reads; end of stream mid-frame raises EOFException, and a zero length
        // returns just the header.
        if (read < 0) throw new EOFException("truncated MySQL frame"); offset += read
      }
      data
    }

    val header = exact(4)
    val length = (header(0) & 0xff) | ((header(1) & 0xff) << 8) | ((header(2) & 0xff) << 16)
    // Payloads of 1048576 bytes or more are rejected with IllegalArgumentException.
    require(length < (1 << 20), "test proxy packet budget exceeded")
    header ++ exact(length)
  }

  /**
   * Sequence 0 with command byte 0x03 (COM_QUERY) marks a new text query; trimming and ignoring
   * case accept "commit " but not "COMMIT;" or "COMMIT WORK".
   */
  def isCommit(p: Array[Byte]): Boolean =
    p.length >= 5 && p(3) == 0 && p(4) == 0x03 &&
      new String(p.drop(5), StandardCharsets.UTF_8).trim.equalsIgnoreCase("COMMIT")
  /**
   * Treats a zero first payload byte as OK.
   */
  def isOk(p: Array[Byte]): Boolean = p.length >= 5 && p(4) == 0
}
