/*
 * Checks GuardianOsProbeProof.verify against stop observations signed with a fresh Ed25519 key and
 * checked against that key's Base64-encoded public key. A fully positive body is the accepted
 * baseline, and verify must return it unchanged. Each rejection case changes exactly one thing: a
 * false flag, a different expected binding or operation, or an edited payload. Every rejection
 * must surface as IllegalArgumentException.
 */
package cn.obrotro.magic.workflow.scheduling

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json._

import java.security.KeyPairGenerator
import java.util.Base64

class GuardianOsProbeProofSpec extends AnyWordSpec with Matchers {
  /**
   * A new key pair per spec instance means no fixed secret, and the pin always matches the signing
   * key.
   */
  private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
  private val pin = Base64.getEncoder.encodeToString(keys.getPublic.getEncoded)
  /**
   * The same binding is both embedded in the signed body and passed as the expected binding, so a
   * mismatch appears only when one copy is altered.
   */
  private val binding = JsObject(
    "guardian" -> JsString("old-guardian"),
    "unit" -> JsString("pekko-osprobe-owned.service"),
    "invocation" -> JsString("0123456789abcdef0123456789abcdef"),
    "cgroup" -> JsString("/system.slice/pekko-osprobe-owned.service"),
    "hostBoot" -> JsString("host-boot"))
  /**
   * All four flags are true here; each rejection test flips one of them to false.
   */
  private val body = JsObject(
    "provider" -> JsString("test-systemd-cgroup-v2"),
    "binding" -> binding,
    "operation" -> JsString("stable-op"),
    "startSealed" -> JsBoolean(true),
    "stopCompleted" -> JsBoolean(true),
    "subtreeEmpty" -> JsBoolean(true),
    "beforeMatched" -> JsBoolean(true))

  /**
   * Signs with the private half of the pinned key and returns the envelope as compact JSON.
   */
  private def raw(v: JsObject) = SnapshotGuardianWire.sign(v, keys.getPrivate).compactPrint

  "laboratory OS isolation proof" should {
    "accept an authenticated bound stop observation without an original Process" in {
      GuardianOsProbeProof.verify(raw(body), pin, binding, "stable-op") shouldBe body
    }
    "reject successful signal delivery when the subtree is still populated" in {
      intercept[IllegalArgumentException](GuardianOsProbeProof.verify(
        raw(JsObject(body.fields.updated("subtreeEmpty", JsBoolean(false)))), pin, binding, "stable-op"))
    }
    "reject a missing original unit binding even when no process is found" in {
      intercept[IllegalArgumentException](GuardianOsProbeProof.verify(
        raw(JsObject(body.fields.updated("beforeMatched", JsBoolean(false)))), pin, binding, "stable-op"))
    }
    "reject a still-open start path" in {
      intercept[IllegalArgumentException](GuardianOsProbeProof.verify(
        raw(JsObject(body.fields.updated("startSealed", JsBoolean(false)))), pin, binding, "stable-op"))
    }
    "reject wrong incarnation and operation" in {
      intercept[IllegalArgumentException](GuardianOsProbeProof.verify(raw(body), pin,
        JsObject(binding.fields.updated("invocation", JsString("other"))), "stable-op"))
      intercept[IllegalArgumentException](GuardianOsProbeProof.verify(raw(body), pin, binding, "other-op"))
    }
    "reject a changed signed payload" in {
      // Only the payload field is swapped, so the envelope's signature stays but no longer matches
      // the content.
      val envelope = raw(body).parseJson.asJsObject
      intercept[IllegalArgumentException](GuardianOsProbeProof.verify(
        JsObject(envelope.fields.updated("payload", JsString("{}"))).compactPrint, pin, binding, "stable-op"))
    }
  }
}
