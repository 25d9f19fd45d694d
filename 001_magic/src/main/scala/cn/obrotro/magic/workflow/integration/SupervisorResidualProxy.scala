/*
 * Relays TCP from a loopback listening port to host:targetPort, using one copy thread per
 * direction for each accepted pair. Pairs accepted while retaining is true are held: when a
 * direction ends, their sockets stay open until releaseHeld closes them. At most 64 pairs are
 * tracked. close stops accepting and closes every tracked socket.
 */
package cn.obrotro.magic.workflow.integration

import java.net.{ InetAddress, InetSocketAddress, ServerSocket, Socket }
import java.util.concurrent.atomic.AtomicBoolean

import scala.util.control.NonFatal

import spray.json.JsString

private[integration] final class SupervisorResidualProxy(host: String, targetPort: Int) extends AutoCloseable {
  /**
   * Uses an ephemeral port, a backlog of 32 and loopback only.
   */
  private val server = new ServerSocket(0, 32, InetAddress.getLoopbackAddress)
  val port: Int = server.getLocalPort
  private val retaining = new AtomicBoolean(true)
  private val running = new AtomicBoolean(true)
  private val channels = scala.collection.mutable.ArrayBuffer.empty[(Socket, Socket, Boolean)]
  private val accept = new Thread(
    { () =>
      // A failure in one iteration is caught below and the loop accepts again. After close, accept
      // throws while running is false, so the loop ends without reporting.
      while (running.get()) try {
        val client = server.accept()
        client.setTcpNoDelay(true)
        val upstream = new Socket()
        try {
          // The connect timeout is 5000 ms. On failure both sockets are closed and the exception
          // is reported as RESIDUAL_RELAY_ERROR.
          upstream.connect(new InetSocketAddress(host, targetPort), 5000)
          upstream.setTcpNoDelay(true)
        } catch {
          case NonFatal(e) => quietly(client); quietly(upstream); throw e
        }
        // Held status is fixed at accept time, so a pair accepted after releaseHeld is never held.
        val held = retaining.get()
        val admitted = channels.synchronized {
          // Entries leave the list only in releaseHeld (held pairs) or close, so the cap counts
          // pairs whose streams have already ended.
          if (channels.size >= 64) false
          else { channels += ((client, upstream, held)); true }
        }
        if (!admitted) {
          quietly(client); quietly(upstream)
          throw new IllegalStateException("bounded residual relay exhausted")
        }
        Vector((client, upstream), (upstream, client)).foreach { case (in, out) =>
          val t = new Thread(() => copy(in, out, held), "test-residual-relay")
          t.setDaemon(true); t.start()
        }
      } catch {
        case NonFatal(e) =>
          if (running.get())
            CdcJournalWindowSupport.emit("RESIDUAL_RELAY_ERROR", "errorClass" -> JsString(e.getClass.getName))
      }
    },
    "test-residual-accept"
  )
  accept.setDaemon(true)
  accept.start()

  private def quietly(s: Socket): Unit = try s.close() catch { case NonFatal(_) => () }

  /**
   * Copies until end of stream or until running is false, checked after each read returns. A held
   * pair keeps its sockets open while retaining is still true.
   */
  private def copy(input: Socket, output: Socket, held: Boolean): Unit = {
    val bytes = new Array[Byte](8192)
    try {
      val in = input.getInputStream
      val out = output.getOutputStream
      var count = in.read(bytes)
      while (count >= 0 && running.get()) {
        if (count > 0) {
          out.write(bytes, 0, count)
          out.flush()
        }
        count = in.read(bytes)
      }
    } catch {
      case NonFatal(_) => ()
    } finally if (!held || !retaining.get()) { quietly(input); quietly(output) }
  }

  /**
   * Clearing retaining first makes copy threads that end afterwards close their own sockets.
   */
  def releaseHeld(): Unit = {
    retaining.set(false)
    channels.synchronized {
      channels.filter(_._3).foreach { case (a, b, _) => quietly(a); quietly(b) }
      channels.filterInPlace(!_._3)
    }
  }

  /**
   * Closing the server unblocks accept, closing sockets unblocks copy reads, and the join waits up
   * to 2 s.
   */
  override def close(): Unit = {
    running.set(false)
    server.close()
    channels.synchronized {
      channels.foreach { case (a, b, _) => quietly(a); quietly(b) }
      channels.clear()
    }
    accept.join(2000)
  }
}
