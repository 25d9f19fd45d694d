/*
 * Unit tests for bootstrap logic: one group feeds a BootstrapFold snapshot rows and keyed change
 * events, then checks its projected result and a rejection under a tiny byte limit; the other
 * checks chosen BootstrapPhases transitions.
 */
package cn.obrotro.magic.workflow.bootstrap

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.{JsNumber, JsObject, JsString}

class BootstrapProtocolSpec extends AnyWordSpec with Matchers:

  "bootstrap fold" should {
    "project old and new PK members independently without claiming source group identity" in {
      val f = new BootstrapFold(Some("0"), "100", 10000L)
      f.snapshot(Vector(JsObject("id" -> JsNumber(50), "v" -> JsString("old"))))
      f.event("d", JsObject("id" -> JsNumber(50)), None)
      f.event("c", JsObject("id" -> JsNumber(150)), Some(JsObject("id" -> JsNumber(150), "v" -> JsString("moved"))))
      // Expected empty here: row 50 was deleted and the inserted row 150 is not projected.
      f.result shouldBe empty
      f.event("c", JsObject("id" -> JsNumber(30)), Some(JsObject("id" -> JsNumber(30), "v" -> JsString("new"))))
      // The later insert of row 30 is the only row expected in the result.
      f.result shouldBe Vector(JsObject("id" -> JsNumber(30), "v" -> JsString("new")))
    }

    "bound retained logical bytes and reject incomplete row images" in {
      // With a limit of 4L, even a one-field snapshot row is expected to throw.
      intercept[IllegalArgumentException] {
        new BootstrapFold(None, "100", 4L).snapshot(Vector(JsObject("id" -> JsNumber(1))))
      }
    }
  }

  "bootstrap phases" should {
    "separate unfinished views, sealed inputs, replay and activation" in {
      // STREAMING is reachable from ACTIVATING but not from SCANNING or CANCELING.
      BootstrapPhases.allowed("QUEUED", "SCANNING") shouldBe true
      BootstrapPhases.allowed("SCANNING", "STREAMING") shouldBe false
      BootstrapPhases.allowed("ACTIVATING", "STREAMING") shouldBe true
      BootstrapPhases.allowed("CANCELING", "STREAMING") shouldBe false
      BootstrapPhases.allowed("CANCELED", "SCANNING") shouldBe false
    }
  }
