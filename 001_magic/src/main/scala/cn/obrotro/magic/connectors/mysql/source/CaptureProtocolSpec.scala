/*
 * Checks how CapturePoint orders positions with `after`, using the file name first, then the
 * offset, then the third constructor argument, with equal points not counting as after each other.
 * It also checks that comparing points with different file prefixes throws, and that a point
 * survives a round trip through `json` and `parse`.
 */
package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.connectors.mysql.source.capture.CapturePoint
import cn.obrotro.magic.testkit.STSpec
import org.scalatest.wordspec.AnyWordSpec

class CaptureProtocolSpec extends AnyWordSpec with STSpec {
  "capture positions" should {
    "order binlog rotation numerically and retain row identity" in {
      (new CapturePoint("mysql-bin.000010", 4L, 0) after
        new CapturePoint("mysql-bin.000009", 900L, 2)) shouldBe true
      (new CapturePoint("mysql-bin.000010", 4L, 1) after
        new CapturePoint("mysql-bin.000010", 4L, 0)) shouldBe true
      (new CapturePoint("mysql-bin.000010", 4L, 0) after
        new CapturePoint("mysql-bin.000010", 4L, 0)) shouldBe false
    }

    "reject incomparable namespaces rather than guessing a resume order" in {
      // Mismatched prefixes must fail loudly instead of returning either boolean.
      intercept[IllegalArgumentException] {
        new CapturePoint("other.000001", 4L, 0) after new CapturePoint("mysql-bin.000001", 4L, 0)
      }
    }

    "round trip a durable B without runtime callback identity" in {
      val b = new CapturePoint("mysql-bin.000001", 234L, 2)
      // `shouldBe` uses equality here, so `parse` has to restore all three fields.
      CapturePoint.parse(b.json) shouldBe b
    }
  }
}
