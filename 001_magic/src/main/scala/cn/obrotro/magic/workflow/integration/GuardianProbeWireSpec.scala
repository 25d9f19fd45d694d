/*
 * Checks two trust boundaries of guardian probes. A signed response is accepted only when its
 * signature, public key, nonce and guardian all match, and an HMAC tag fails for any other
 * message. A child process started by one `ManagedJvmIsolation` cannot be confirmed by a fresh
 * manager with the same arguments. The second test starts a real `/bin/cat` process, so it must
 * kill that process in `finally`.
 */
package cn.obrotro.magic.workflow.integration

import java.security.KeyPairGenerator

import spray.json.{JsBoolean, JsObject}

import cn.obrotro.magic.workflow.scheduling.*
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

class GuardianProbeWireSpec extends AnyWordSpec with Matchers {
  import GuardianProbeWire.*

  "guardian probe trust boundary" should {
    "reject altered signatures and responses bound to another key, nonce or guardian" in {
      val key       = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
      val response = sign(
        JsObject(
          "nonce"    -> spray.json.JsString("nonce-1"),
          "guardian" -> spray.json.JsString("guardian-1"),
          "ok"       -> JsBoolean(true)
        ),
        key.getPrivate
      )
      // Only the call where key, nonce and guardian all match returns the fields; each mismatched
      // call below must throw.
      verified(response, key.getPublic, "nonce-1", "guardian-1").fields("ok") shouldBe JsBoolean(true)
      intercept[IllegalArgumentException](verified(response, key.getPublic, "nonce-2", "guardian-1"))
      intercept[IllegalArgumentException](verified(response, key.getPublic, "nonce-1", "guardian-2"))
      val other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
      intercept[IllegalArgumentException](verified(response, other.getPublic, "nonce-1", "guardian-1"))
      // Keeps the original signature but rewrites the signed "payload" text from true to false, so
      // verification must detect the change.
      val changed = JsObject(
        response.fields.updated(
          "payload",
          spray.json.JsString(text(response, "payload").replace("true", "false"))
        )
      )
      intercept[IllegalArgumentException](verified(changed, key.getPublic, "nonce-1", "guardian-1"))
      // The same key and message give a matching tag, while a different message with the same tag
      // fails.
      authenticated("request", hmac(Array(1, 2, 3), "request"), Array(1, 2, 3)) shouldBe true
      authenticated("altered", hmac(Array(1, 2, 3), "request"), Array(1, 2, 3)) shouldBe false
    }

    "characterize that a fresh production manager cannot adopt the prior manager's live child" in {
      val original = new ManagedJvmIsolation("probe", 1)
      // `/bin/cat` waits on its open stdin pipe, so the child stays alive until it is destroyed.
      val child    = original.launch("before-supervisor-death", new ProcessBuilder("/bin/cat"))
      try {
        val replacement = new ManagedJvmIsolation("probe", 1)
        // The new manager returns None and leaves the child running, while the original manager
        // can still confirm it.
        replacement.confirm(child.identity, "recovery-operation", true) shouldBe None
        child.process.isAlive shouldBe true
        original.confirm(child.identity, "cleanup", true).get.identity shouldBe child.identity
      } finally if (child.process.isAlive) {
        child.process.destroyForcibly().waitFor()
        ()
      }
    }
  }
}
