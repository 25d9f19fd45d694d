package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.workflow.scheduling.{SnapshotGuardianWire, SnapshotIsolationReceipt, SnapshotOwnerIdentity}
import spray.json.*
import spray.json.DefaultJsonProtocol.*

import java.io.ByteArrayOutputStream
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, StandardOpenOption}
import java.security.spec.X509EncodedKeySpec
import java.security.{KeyFactory, MessageDigest, PrivateKey, PublicKey, Signature}
import java.util.{Base64, UUID}
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Laboratory copy of SnapshotGuardianWire: responses are Ed25519-signed and bound to the request's nonce and
  * the guardian's id; requests carry an HmacSHA256 tag; one newline-terminated frame each way per connection. */
object GuardianProbeWire {
  implicit val identityFormat: RootJsonFormat[SnapshotOwnerIdentity]   = SnapshotGuardianWire.identityFormat
  implicit val receiptFormat: RootJsonFormat[SnapshotIsolationReceipt] = SnapshotGuardianWire.receiptFormat

  def text(v: JsObject, key: String): String = v.fields(key).convertTo[String]

  def number(v: JsObject, key: String): Long = v.fields(key).convertTo[Long]

  def jsonFile(p: Path): JsObject = Files.readString(p).parseJson.asJsObject

  def append(p: Path, value: JsValue): Unit =
    Files.writeString(p, value.compactPrint + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)

  /** The signature covers the exact compact payload string. */
  def sign(value: JsObject, key: PrivateKey): JsObject = {
    val raw = value.compactPrint
    val s   = Signature.getInstance("Ed25519")
    s.initSign(key)
    s.update(raw.getBytes(UTF_8))
    JsObject("payload" -> JsString(raw), "signature" -> JsString(Base64.getEncoder.encodeToString(s.sign())))
  }

  /** The payload is parsed only after its signature checks, then it must name this nonce and guardian. */
  def verified(value: JsObject, key: PublicKey, nonce: String, guardian: String): JsObject = {
    val raw = text(value, "payload")
    val s   = Signature.getInstance("Ed25519")
    s.initVerify(key)
    s.update(raw.getBytes(UTF_8))
    require(s.verify(Base64.getDecoder.decode(text(value, "signature"))), "guardian signature mismatch")
    val body = raw.parseJson.asJsObject
    require(
      body.fields.get("nonce").contains(JsString(nonce)) && body.fields.get("guardian").contains(JsString(guardian)),
      "guardian response binding mismatch")
    body
  }

  private def tag(key: Array[Byte], message: String): Array[Byte] = {
    val m = Mac.getInstance("HmacSHA256")
    m.init(new SecretKeySpec(key, "HmacSHA256"))
    m.doFinal(message.getBytes(UTF_8))
  }

  def hmac(key: Array[Byte], message: String): String = Base64.getEncoder.encodeToString(tag(key, message))

  /** Constant-time comparison; a tag that is not Base64 is simply wrong. */
  def authenticated(message: String, mac: String, key: Array[Byte]): Boolean =
    try MessageDigest.isEqual(tag(key, message), Base64.getDecoder.decode(mac))
    catch { case _: IllegalArgumentException => false }

  private def progress(deadline: Long): Unit = {
    require(System.nanoTime() < deadline, "guardian probe RPC deadline exceeded")
    Thread.sleep(5)
  }

  /** One frame: the bytes up to the first newline, at most 1 MiB, within 15 seconds. */
  def read(c: SocketChannel): String = {
    c.configureBlocking(false)
    val end = System.nanoTime() + 15_000_000_000L
    val out = new ByteArrayOutputStream()
    val b   = ByteBuffer.allocate(4096)
    while (out.size() < 1_048_576) {
      b.clear()
      val n = c.read(b)
      require(n >= 0, "guardian probe connection ended")
      if (n == 0) progress(end)
      else {
        b.flip()
        while (b.hasRemaining) {
          val value = b.get()
          if (value == '\n'.toByte) return out.toString(UTF_8) else out.write(value)
        }
      }
    }
    throw new IllegalArgumentException("guardian probe frame too large")
  }

  // An extension rather than a member: callers wildcard-import both this object and CdcJournalWindowSupport,
  // whose write(directory, name, value) a member of the same name would make ambiguous.
  given wireOps: AnyRef with
    extension (w: GuardianProbeWire.type)
      def write(c: SocketChannel, v: JsObject): Unit = {
        c.configureBlocking(false)
        val end = System.nanoTime() + 15_000_000_000L
        val b   = ByteBuffer.wrap((v.compactPrint + "\n").getBytes(UTF_8))
        while (b.hasRemaining) if (c.write(b) == 0) progress(end)
      }

  /** A controller's client, pinned to the guardian and key that anchor/pin.json names when it is built. */
  final class Client(anchor: Path, wireLog: Path, controller: String, epoch: Long) {
    private val pin       = jsonFile(anchor.resolve("pin.json"))
    val guardian: String  = text(pin, "guardian")
    private val publicKey = KeyFactory
      .getInstance("Ed25519")
      .generatePublic(new X509EncodedKeySpec(Base64.getDecoder.decode(text(pin, "publicKey"))))
    private val secret    = Files.readAllBytes(anchor.resolve("auth.key"))

    /** Sends a fresh-nonce request and returns its result; a refusal is an IllegalArgumentException. */
    def request(method: String, args: JsObject = JsObject.empty, authenticator: Option[String] = None): JsObject = {
      val nonce = UUID.randomUUID().toString
      val raw = JsObject(
        "nonce"      -> JsString(nonce),
        "method"     -> JsString(method),
        "epoch"      -> JsNumber(epoch),
        "controller" -> JsString(controller),
        "args"       -> args
      ).compactPrint
      val body = exchange(JsObject("payload" -> JsString(raw), "mac" -> JsString(authenticator.getOrElse(hmac(secret, raw)))), nonce)
      require(body.fields("ok") == JsBoolean(true), s"guardian rejected $method")
      body.fields("result").asJsObject
    }

    /** Sends an envelope as it stands and returns the verified response, refused or not. */
    def replay(envelope: JsObject): JsObject =
      exchange(envelope, text(text(envelope, "payload").parseJson.asJsObject, "nonce"))

    private def exchange(envelope: JsObject, nonce: String): JsObject = {
      val c = SocketChannel.open(UnixDomainSocketAddress.of(anchor.resolve("rpc.sock")))
      try {
        GuardianProbeWire.write(c, envelope)
        val response = read(c).parseJson.asJsObject
        append(wireLog, JsObject("request" -> envelope, "response" -> response))
        verified(response, publicKey, nonce, guardian)
      } finally c.close()
    }
  }
}
