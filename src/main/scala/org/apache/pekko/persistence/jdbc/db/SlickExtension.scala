package org.apache.pekko.persistence.jdbc.db

import org.apache.pekko.actor.{ExtendedActorSystem, ExtensionId, ExtensionIdProvider}

/**
 * Replaces the class of the same name in pekko-persistence-jdbc, which is published for Scala 2.13
 * only: its constructor calls `ExtensionId.$init$`, a method the Scala 3 build of pekko-actor does
 * not have. Compiled here, it comes before the library's copy on the classpath.
 */
object SlickExtension extends ExtensionId[SlickExtensionImpl] with ExtensionIdProvider {
  override def lookup: SlickExtension.type = SlickExtension
  override def createExtension(system: ExtendedActorSystem): SlickExtensionImpl = new SlickExtensionImpl(system)
}
