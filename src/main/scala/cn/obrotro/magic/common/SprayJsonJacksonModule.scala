package cn.obrotro.magic.common

import com.fasterxml.jackson.core.{ JsonGenerator, JsonParser }
import com.fasterxml.jackson.databind.{ DeserializationContext, JsonDeserializer, JsonSerializer, SerializerProvider }
import com.fasterxml.jackson.databind.module.SimpleModule
import spray.json.*

/**
 * Lets Jackson carry spray-json values (a node's `config`) in CborSerializable messages, as their
 * JSON text: a command sent to a workflow whose shard lives on another node holds its definition.
 * Registered in application.conf under pekko.serialization.jackson.jackson-modules.
 */
final class SprayJsonJacksonModule extends SimpleModule("SprayJsonJacksonModule"):
  private final class Reader[A <: JsValue](convert: JsValue => A) extends JsonDeserializer[A]:
    override def deserialize(parser: JsonParser, context: DeserializationContext): A = convert(parser.getValueAsString.parseJson)

  addSerializer(classOf[JsValue], new JsonSerializer[JsValue]:
    override def serialize(value: JsValue, generator: JsonGenerator, provider: SerializerProvider): Unit =
      generator.writeString(value.compactPrint))
  addDeserializer(classOf[JsValue], Reader(identity))
  addDeserializer(classOf[JsObject], Reader(_.asJsObject))
