package cn.obrotro.magic.tags

/** Marks a test that needs a live database; it cancels itself unless its RUN_* variable is "1". */
object ExternalIntegration extends org.scalatest.Tag("cn.obrotro.magic.tags.ExternalIntegration")
