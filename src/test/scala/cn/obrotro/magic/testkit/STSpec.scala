package cn.obrotro.magic.testkit

import org.scalatest.{BeforeAndAfterAll, BeforeAndAfterEach, Suite}
import org.scalatest.matchers.should.Matchers

/** The matchers and lifecycle hooks every spec of the project mixes in. */
trait STSpec extends Matchers with BeforeAndAfterAll with BeforeAndAfterEach { this: Suite => }
