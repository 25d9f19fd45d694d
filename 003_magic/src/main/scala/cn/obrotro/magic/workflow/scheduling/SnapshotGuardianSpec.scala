/*
 * Tests the launch-configuration checks and the signed guardian evidence used by snapshot HA
 * scheduling. The configuration cases cover three things: disabling the bootstrap while a
 * supervisor config is set, appending parameters to MySQL JDBC URLs, and requiring a worker
 * profile to match the controller's deployment id and database URL. The evidence cases sign JSON
 * with a fresh Ed25519 key pair and verify it against the Base64-encoded public key. They also
 * check that a verified receipt must match the expected worker identity and operation id.
 */
package cn.obrotro.magic.workflow.scheduling

import com.typesafe.config.ConfigFactory
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.*

import java.security.KeyPairGenerator
import java.util.Base64

class SnapshotGuardianSpec extends AnyWordSpec with Matchers {

  "production launch configuration" should {
    "refuse managed launch properties when the worker HA bootstrap is disabled" in {
      /**
       * HA is disabled here, yet a supervisor-config value is present, so prepare is expected to
       * throw IllegalArgumentException for this combination.
       */
      val c = ConfigFactory.parseString(
        "pekko.workflow.snapshot-ha.enabled=false\npekko.workflow.snapshot-ha.supervisor-config=\"must-not-be-read\""
      )
      intercept[IllegalArgumentException] { SnapshotOwnerBootstrap.prepare(c) }
    }

    "append control attributes to both legal MySQL URL forms without changing the database" in {
      SnapshotSupervisorSettings.appendParameters("jdbc:mysql://host:3306/db", "x=1") shouldBe
        "jdbc:mysql://host:3306/db?x=1"
      // When a query string already exists, the new parameter is joined with '&' instead of
      // opening a second '?'.
      SnapshotSupervisorSettings.appendParameters("jdbc:mysql://host:3306/db?a=2", "x=1") shouldBe
        "jdbc:mysql://host:3306/db?a=2&x=1"
      // A URL that already sets connectionAttributes is rejected rather than merged with the added
      // parameters.
      intercept[IllegalArgumentException] {
        SnapshotSupervisorSettings.appendParameters("jdbc:mysql://host/db?connectionAttributes=foreign", "x=1")
      }
    }

    "refuse a worker profile with another deployment or scheduling database" in {
      val controller = ConfigFactory.parseString("""pekko.workflow.snapshot-ha {enabled=true,deployment-id="d"}
        pekko.workflow.table-scheduling {enabled=true,jdbc {url="jdbc:mysql://host/db",username="u",password="p"}}""")
      /**
       * withFallback keeps every controller key except the one overridden, so each variant differs
       * from the controller in exactly one setting.
       */
      val otherDeployment =
        ConfigFactory.parseString("pekko.workflow.snapshot-ha.deployment-id=\"other\"").withFallback(controller)
      val otherDatabase = ConfigFactory
        .parseString("pekko.workflow.table-scheduling.jdbc.url=\"jdbc:mysql://host/other\"")
        .withFallback(controller)

      // Identical worker and controller profiles must pass without throwing.
      SnapshotSupervisorSettings.validateWorker(controller, controller)
      intercept[IllegalArgumentException] {
        SnapshotSupervisorSettings.validateWorker(otherDeployment, controller)
      }
      intercept[IllegalArgumentException] { SnapshotSupervisorSettings.validateWorker(otherDatabase, controller) }
    }
  }

  "guardian signed evidence" should {
    "reject a modified response or another guardian public key" in {
      val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
      val key = Base64.getEncoder.encodeToString(keys.getPublic.getEncoded)
      /**
       * The signed response carries a "payload" field, which the tamper check below replaces.
       */
      val response = SnapshotGuardianWire.sign(JsObject("operation" -> JsString("original")), keys.getPrivate)

      SnapshotGuardianWire.verified(response, key).fields("operation") shouldBe JsString("original")
      intercept[IllegalArgumentException] {
        // Swapping the payload for "{}" while keeping the original signature must fail
        // verification.
        SnapshotGuardianWire.verified(JsObject(response.fields.updated("payload", JsString("{}"))), key)
      }
      /**
       * A signature made with one key pair must not verify under another pair's public key.
       */
      val foreign = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
      intercept[IllegalArgumentException] {
        SnapshotGuardianWire.verified(
          response,
          Base64.getEncoder.encodeToString(foreign.getPublic.getEncoded)
        )
      }
    }

    "bind proof to the original worker and operation, not merely a provider string" in {
      val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
      val key = Base64.getEncoder.encodeToString(keys.getPublic.getEncoded)
      val g = GuardianBinding("d", "host", "g", key)
      val id = SnapshotOwnerIdentity("w", "d", 101L, "start")
      val receipt = SnapshotIsolationReceipt("op", id, "managed-child-jvm", 123L, "{\"alive\":false}")
      val signed = SnapshotGuardianWire.sign(
        JsObject(
          "guardian" -> g.toJson(SnapshotGuardianWire.bindingFormat),
          "receipt" -> receipt.toJson(SnapshotGuardianWire.receiptFormat)
        ),
        keys.getPrivate
      ).compactPrint
      SnapshotGuardianWire.verifyReceipt(signed, g, id, "op") shouldBe receipt
      intercept[IllegalArgumentException] {
        // The signature is still valid here; only startIdentity differs from the signed identity, so
        // rejection must come from comparing the receipt with the expected identity.
        SnapshotGuardianWire.verifyReceipt(signed, g, id.copy(startIdentity = "wrong"), "op")
      }
      // A valid signature and matching identity still fail when the expected operation id differs
      // from "op".
      intercept[IllegalArgumentException] {
        SnapshotGuardianWire.verifyReceipt(signed, g, id, "wrong")
      }
    }
  }
}
