/*
 * Runs a signed request/response protocol over a Unix domain socket between a supervisor-side
 * Client and a guardian-side Server. The Client wraps each JSON request in an HMAC-SHA256 envelope
 * keyed by a shared secret of at least 32 bytes. The Server checks that MAC, enforces controller
 * binding and rising sequence numbers, calls its handler and returns an Ed25519-signed response
 * that echoes the request and the guardian binding. The Client checks that signature against the
 * binding's public key before handing back the result. Each frame is one newline-terminated
 * compact JSON line, moved in non-blocking mode under polling deadlines.
 */
package cn.obrotro.magic.workflow.scheduling

import java.io.ByteArrayOutputStream
import java.net.{StandardProtocolFamily, UnixDomainSocketAddress}
import java.nio.ByteBuffer
import java.nio.channels.{ServerSocketChannel, SocketChannel}
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.spec.X509EncodedKeySpec
import java.security.{KeyFactory, MessageDigest, PrivateKey, Signature}
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import scala.util.control.NonFatal
import spray.json.*
import spray.json.DefaultJsonProtocol.*

/** Private signed control protocol between the supervisor and its fixed guardian. */
object SnapshotGuardianWire {
  implicit val bindingFormat: RootJsonFormat[GuardianBinding]       = jsonFormat4(GuardianBinding.apply)
  implicit val controlFormat: RootJsonFormat[SupervisorControl]     = jsonFormat3(SupervisorControl.apply)
  implicit val identityFormat: RootJsonFormat[SnapshotOwnerIdentity] =
    jsonFormat4(SnapshotOwnerIdentity.apply)
  implicit val receiptFormat: RootJsonFormat[SnapshotIsolationReceipt] =
    jsonFormat5(SnapshotIsolationReceipt.apply)

  /** Strict required-string read for both proof and JSON-RPC envelopes. */
  def text(v: JsObject, k: String): String = v.fields(k).convertTo[String]

  /** Sign exact compact payload bytes; verifiers parse only after signature validation. */
  def sign(value: JsObject, key: PrivateKey): JsObject = {
    // The compact text is signed and sent as a string, so verifiers check these exact bytes rather
    // than re-serialized JSON, whose field order could differ.
    val raw = value.compactPrint
    val s   = Signature.getInstance("Ed25519"); s.initSign(key)
    s.update(raw.getBytes(StandardCharsets.UTF_8))
    JsObject("payload" -> JsString(raw), "signature" -> JsString(Base64.getEncoder.encodeToString(s.sign())))
  }

  /**
   * Decodes the Base64 X.509 public key and verifies the signature over the payload string's UTF-8
   * bytes before parsing it. A bad signature fails the require, and a missing field throws from
   * fields.
   */
  def verified(value: JsObject, publicKey: String): JsObject = {
    val key = KeyFactory.getInstance("Ed25519").generatePublic(
      new X509EncodedKeySpec(Base64.getDecoder.decode(publicKey)))
    val s   = Signature.getInstance("Ed25519"); s.initVerify(key)
    s.update(text(value, "payload").getBytes(StandardCharsets.UTF_8))
    require(s.verify(Base64.getDecoder.decode(text(value, "signature"))), "guardian signature mismatch")
    text(value, "payload").parseJson.asJsObject
  }

  /** Complete proof verification, including the original child's exit. */
  def verifyReceipt(
      raw: String,
      binding: GuardianBinding,
      id: SnapshotOwnerIdentity,
      operation: String,
  ): SnapshotIsolationReceipt = {
    val v = verified(raw.parseJson.asJsObject, binding.publicKey)
    // Compares the whole binding record, so a proof signed with the right key but naming a
    // different binding is still rejected.
    require(v.fields("guardian").convertTo[GuardianBinding] == binding, "guardian proof identity mismatch")
    val r = v.fields("receipt").convertTo[SnapshotIsolationReceipt]
    // details is itself a JSON string, and its alive field must be exactly false; a missing alive
    // field throws instead of passing.
    require(
      r.identity == id && r.operationId == operation && r.provider == "managed-child-jvm" &&
        r.details.parseJson.asJsObject.fields("alive") == JsBoolean(false),
      "original child exit proof mismatch",
    )
    r
  }

  private def mac(raw: String, key: Array[Byte]): Array[Byte] = {
    val m = Mac.getInstance("HmacSHA256"); m.init(new SecretKeySpec(key, "HmacSHA256"))
    m.doFinal(raw.getBytes(StandardCharsets.UTF_8))
  }

  /**
   * One polling step for the loops below: fail once the deadline has passed, otherwise sleep 5 ms
   * and let the caller retry.
   */
  private def progress(deadline: Long): Unit = {
    require(System.nanoTime() < deadline, "guardian RPC deadline exceeded"); Thread.sleep(5)
  }
  /**
   * Collects bytes up to the first newline and returns them without it, within 15 seconds and
   * 1,048,576 bytes. For the bytes "abc\n" it returns "abc". Any bytes after the newline in the
   * same read are dropped, and end of stream fails.
   */
  private def read(c: SocketChannel): String = {
    c.configureBlocking(false); val end = System.nanoTime() + 15_000_000_000L
    val out = new ByteArrayOutputStream(); val b = ByteBuffer.allocate(4096)
    while (out.size() < 1_048_576) { b.clear(); val n = c.read(b); require(n >= 0, "guardian connection ended")
      if (n == 0) progress(end) else { b.flip(); while (b.hasRemaining) {
        val value = b.get()
        if (value == '\n'.toByte) return out.toString("UTF-8") else out.write(value)
      } } }
    throw new IllegalArgumentException("guardian frame too large")
  }
  /**
   * compactPrint escapes newlines inside strings, so the appended newline is the only one in the
   * frame and read can split on it.
   */
  private def write(c: SocketChannel, v: JsObject): Unit = {
    c.configureBlocking(false); val end = System.nanoTime() + 15_000_000_000L
    val b = ByteBuffer.wrap((v.compactPrint + "\n").getBytes(StandardCharsets.UTF_8))
    while (b.hasRemaining) if (c.write(b) == 0) progress(end)
  }

  /** One exact controller affiliation.  Each request carries an increasing sequence number. */
  final class Client(socket: Path, secret: Array[Byte], val control: SupervisorControl,
      audit: JsObject => Unit = _ => ()) {
    // The sequence is shared by all requests on this client; synchronized keeps increments and
    // exchanges in order, and addExact throws on overflow instead of wrapping.
    require(secret.length >= 32); private var sequence = 0L
    def request(method: String, args: JsObject = JsObject.empty): JsObject = synchronized {
      sequence = Math.addExact(sequence, 1L)
      val request = JsObject("control" -> control.toJson, "sequence" -> JsNumber(sequence),
        "method" -> JsString(method), "args" -> args)
      val raw = request.compactPrint
      val envelope = JsObject("payload" -> JsString(raw),
        "mac" -> JsString(Base64.getEncoder.encodeToString(mac(raw, secret))))
      val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
      try {
        channel.configureBlocking(false); channel.connect(UnixDomainSocketAddress.of(socket))
        // Connecting gets its own 5-second deadline, separate from the 15 seconds for each write
        // and read.
        val end = System.nanoTime() + 5_000_000_000L; while (!channel.finishConnect()) progress(end)
        write(channel, envelope); val response = read(channel).parseJson.asJsObject
        // Audit runs before verification, so rejected or forged responses are recorded as well.
        audit(JsObject("request" -> envelope, "response" -> response))
        val body = verified(response, control.guardian.publicKey)
        // The response must echo this exact request, including its sequence number, so a signed
        // answer to an earlier request does not match.
        require(body.fields("request") == request &&
          body.fields("guardian").convertTo[GuardianBinding] == control.guardian,
          "guardian response binding mismatch")
        require(body.fields("ok") == JsBoolean(true), "guardian rejected request")
        body.fields("result").asJsObject
      } finally channel.close()
    }
  }

  /** Guardian service holding its private key.  Every result is signed over the exact request. */
  final class Server(socket: Path, secret: Array[Byte], binding: GuardianBinding,
      key: PrivateKey,
      handle: (SupervisorControl, String, JsObject) => JsObject,
      audit: JsObject => Unit = _ => ()) extends AutoCloseable {
    require(secret.length >= 32)
    private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
    server.bind(UnixDomainSocketAddress.of(socket))
    /**
     * Read by the run loop and set by close.
     */
    @volatile private var open = true
    private var lastControl: Option[SupervisorControl] = None; private var lastSequence = 0L
    def run(): Unit =
      while (open) {
        val c = server.accept()
        try {
          // An accept that completes while close() runs still returns a connection; a closed
          // guardian answers nothing.
          if (!open) throw new IllegalStateException("guardian closed")
          // Malformed envelopes fail here, outside the inner try, so they are only logged and the
          // client gets no response.
          val envelope = read(c).parseJson.asJsObject; val raw = text(envelope, "payload")
          val request = raw.parseJson.asJsObject
          val result = try {
            require(MessageDigest.isEqual(mac(raw, secret),
              Base64.getDecoder.decode(text(envelope, "mac"))), "guardian authentication failed")
            val control = request.fields("control").convertTo[SupervisorControl]
            val seq = request.fields("sequence").convertTo[Long]
            require(control.guardian == binding && seq > 0, "guardian binding mismatch")
            // Example: after a BIND with epoch 3 at sequence 1, that same control may send 2, 3
            // and so on, but not 1 again. Any other control must first BIND with an epoch above 3,
            // and its sequence then starts fresh.
            if (lastControl.contains(control)) require(seq > lastSequence, "replayed request")
            else require(text(request, "method") == "BIND" && lastControl.forall(_.epoch < control.epoch),
              "controller binding required")
            val value = handle(control, text(request, "method"), request.fields("args").asJsObject)
            // State changes only after the handler succeeds, so a failed call neither binds a
            // controller nor uses up a sequence number.
            lastControl = Some(control); lastSequence = seq
            JsObject("ok" -> JsBoolean(true), "result" -> value)
          }
          catch { case NonFatal(e) => JsObject("ok" -> JsBoolean(false), "errorClass" -> JsString(e.getClass.getName)) }
          val response = sign(JsObject(result.fields ++ Map("request" -> request, "guardian" -> binding.toJson)), key)
          audit(JsObject("request" -> envelope, "response" -> response)); write(c, response)
        } catch {
          case NonFatal(e) =>
            org.slf4j.LoggerFactory.getLogger(getClass).warn("Guardian RPC failed ({})", e.getClass.getName)
        } finally c.close()
      }
    /**
     * Closing the channel makes a blocked accept throw, and since accept sits outside the try,
     * that exception ends run.
     */
    override def close(): Unit = { open = false; server.close() }
  }
}
