/*
 * Checks that Pekko serialization still decodes a stored set of payloads and re-encodes each one
 * to identical bytes. A JSON fixture lists samples with base64 bytes, a serializer id, a manifest
 * and the expected class name, and each sample is run through a local test system's serialization
 * extension.
 */
package cn.obrotro.magic.compatibility

import java.util.Base64

import scala.io.Source

import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.serialization.SerializationExtension
import org.scalatest.DoNotDiscover
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json._
import spray.json.DefaultJsonProtocol._

/**
 * ScalaTest discovery skips this suite, so it runs only when named or nested explicitly.
 */
@DoNotDiscover
class LegacySerializationCompatibilitySpec extends AnyWordSpec with Matchers {

  "the layout refactor" should {
    "read pre-refactor workflow and scheduler state/events with the original manifests" in {
      /**
       * The local provider needs no remoting settings, while the fallback keeps the loaded
       * serializer bindings that the samples depend on.
       */
      val testKit = ActorTestKit(
        "legacy-layout-reader",
        ConfigFactory.parseString("pekko.actor.provider=local").withFallback(ConfigFactory.load()))
      try {
        val source = Source.fromResource("compatibility/bf249b1-cbor.json")
        val fixture =
          try source.mkString.parseJson.asJsObject
          finally source.close()
        val serialization = SerializationExtension(testKit.system.classicSystem)
        val samples = fixture.fields("samples").asInstanceOf[JsArray].elements

        // A fixed count makes a truncated or edited fixture fail instead of passing with fewer
        // checks.
        samples.size shouldBe 18
        samples.foreach { element =>
          val sample = element.asJsObject.fields
          def text(name: String): String = sample(name).convertTo[String]
          val payload = Base64.getDecoder.decode(text("payloadBase64"))

          // Calling get rethrows any decoding failure, which fails the test for that sample.
          val restored = serialization
            .deserialize(payload, sample("serializerId").convertTo[Int], text("manifest"))
            .get

          restored.getClass.getName shouldBe text("className")
          // re-serializing must reproduce the stored bytes exactly
          serialization.serialize(restored).get.toVector shouldBe payload.toVector
        }
      } finally
        // Runs even when an assertion throws, so the actor system never outlives the test.
        testKit.shutdownTestKit()
    }
  }
}
