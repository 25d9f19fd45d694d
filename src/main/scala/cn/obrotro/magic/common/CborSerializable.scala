package cn.obrotro.magic.common

/** Marks messages, events and state that Pekko serializes with Jackson CBOR (see application.conf). */
trait CborSerializable
