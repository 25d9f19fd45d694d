/*
 * Relays MySQL wire-protocol traffic between clients and an upstream server over loopback. It
 * reports selected statements and reply frames through observe, and in BEFORE_POINT mode it holds
 * back the first binary-log status query until release is called. An accept thread pairs each
 * client with a new upstream socket and starts two daemon threads, one for each direction. These
 * two threads share an authenticated flag and the text of the status query in flight. close stops
 * every loop, frees any held thread and closes each tracked socket.
 */
package cn.obrotro.magic.workflow.integration

import java.net.{ InetAddress, ServerSocket, Socket }
import java.nio.charset.StandardCharsets.UTF_8
import java.util.{ HexFormat, Locale }
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.{ AtomicBoolean, AtomicReference }

import scala.jdk.CollectionConverters.CollectionHasAsScala
import scala.util.control.NonFatal

import spray.json._

final private[integration] class CaptureStartupRecoverySqlProxy(host: String, upstream: Int,
    observe: (String, JsObject) => Unit, mode: String) extends AutoCloseable {
  require(host == "127.0.0.1" || host == "localhost")
  require(mode == "NONE" || mode == "BEFORE_POINT")
  /**
   * Port 0 picks a free ephemeral port, which is published through port, and the socket is bound
   * only to the loopback address.
   */
  private val server = new ServerSocket(0, 16, InetAddress.getLoopbackAddress)
  val port: Int = server.getLocalPort
  private val stopped = new AtomicBoolean(false)
  /**
   * Cleared by the first matching status query on any connection, so at most one query is held
   * over the proxy's whole life.
   */
  private val armed = new AtomicBoolean(mode != "NONE")
  /**
   * A held query waits on this latch; once release or close opens it, any later wait returns at
   * once.
   */
  private val latch = new CountDownLatch(1)
  /**
   * Holds the live client and upstream sockets so that close can break threads blocked in reads.
   */
  private val sockets = new ConcurrentLinkedQueue[Socket]
  private def spawn(label: String)(body: => Unit): Unit = {
    val t = new Thread((() => body): Runnable, label)
    t.setDaemon(true)
    t.start()
  }
  spawn("startup-sql-accept") {
    while (!stopped.get) {
      try {
        val client = server.accept()
        sockets.add(client)
        // If the upstream connection fails, the client is closed and the error is reported by the
        // outer catch.
        val upstreamSocket =
          try new Socket(host, upstream)
          catch { case NonFatal(e) => closeSocket(client); sockets.remove(client); throw e }
        client.setTcpNoDelay(true)
        upstreamSocket.setTcpNoDelay(true)
        sockets.add(upstreamSocket)
        val authenticated = new AtomicBoolean(false)
        // Set to the status statement while its replies flow back, and to an empty string
        // otherwise, so the reply thread knows which frames to report.
        val statusQuery = new AtomicReference("")
        spawn("startup-sql-client") {
          try {
            var first = true
            while (!stopped.get) {
              val p = MySQLCommitResponseProxy.readPacket(client.getInputStream)
              if (first) {
                require(p.length >= 8, "short handshake")
                // Reads the capability flags from the first four payload bytes, little-endian,
                // after the 4-byte header; the bytes 0D 02 0A 00 give 0x000A020D. A failed require
                // ends both sockets through the catch below.
                val caps = (0 until 4).foldLeft(0L) { (v, i) => v | (p(4 + i) & 0xffL) << 8 * i }
                // reject clients asking for SSL, compression or zstd compression
                require((caps & 0x04000820L) == 0L, "TLS/compression unsupported by fixture")
                first = false
              }
              // Sequence 0 with command byte 3 marks a text query; the statement starts at payload
              // offset 1.
              if (authenticated.get && p.length > 5 && p(3) == 0 && p(4) == 3) {
                val sql = new String(p.drop(5), UTF_8).trim.toUpperCase(Locale.ROOT)
                val status = sql == "SHOW MASTER STATUS" || sql == "SHOW BINARY LOG STATUS"
                statusQuery.set(if (status) sql else "")
                if (status || sql == "FLUSH TABLES WITH READ LOCK" || sql == "UNLOCK TABLES") observe(
                  "SDK_SQL",
                  JsObject("sql" -> JsString(sql)),
                )
                val hit = mode == "BEFORE_POINT" && status
                // compareAndSet lets only one thread win across connections, and its statement is
                // not forwarded until the latch opens.
                if (hit && armed.compareAndSet(true, false)) {
                  observe(
                    "SDK_CUTPOINT",
                    JsObject("window" -> JsString(mode), "sql" -> JsString(sql), "forwarded" -> JsBoolean(false)),
                  )
                  latch.await()
                  observe("SDK_CUTPOINT_RELEASED", JsObject("window" -> JsString(mode)))
                }
              }
              upstreamSocket.getOutputStream.write(p)
              upstreamSocket.getOutputStream.flush()
            }
          } catch {
            case NonFatal(_) =>
              closeSocket(client); closeSocket(upstreamSocket); sockets.remove(client); sockets.remove(upstreamSocket)
          }
        }
        spawn("startup-sql-server") {
          try {
            var greeting = true
            while (!stopped.get) {
              val p = MySQLCommitResponseProxy.readPacket(upstreamSocket.getInputStream)
              // The first upstream packet is the greeting and is skipped; the first OK packet
              // after it marks the login as done.
              if (greeting) greeting = false
              else if (!authenticated.get && MySQLCommitResponseProxy.isOk(p)) authenticated.set(true)
              val sql = statusQuery.get
              if (authenticated.get && sql.nonEmpty) observe(
                "SDK_POINT_REPLY_FRAME",
                JsObject(
                  "sql" -> JsString(sql),
                  "sequence" -> JsNumber(p(3) & 0xff),
                  "payloadHex" -> JsString(HexFormat.of.formatHex(p.drop(4))),
                ),
              )
              client.getOutputStream.write(p)
              client.getOutputStream.flush()
            }
          } catch {
            case NonFatal(_) =>
              closeSocket(client); closeSocket(upstreamSocket); sockets.remove(client); sockets.remove(upstreamSocket)
          }
        }
      } catch {
        // Once the proxy is stopped, errors from the closed server socket are expected and are not
        // reported.
        case NonFatal(e) => if (!stopped.get) observe("SDK_PROXY_ERROR", JsObject("error" -> JsString(e.getClass.getSimpleName)))
      }
    }
  }
  def release(): Unit = latch.countDown()
  /**
   * Releasing the latch stops a held client thread from waiting forever; closing the sockets then
   * ends any blocked reads.
   */
  override def close(): Unit = { stopped.set(true); server.close(); release(); sockets.asScala.foreach(closeSocket) }
  private def closeSocket(s: Socket): Unit = try s.close() catch { case NonFatal(_) => () }
}
