/*
 * Provisions a fresh MySQL schema, then starts two child JVMs one after the other, in "load" mode
 * and then in "inspect" mode, against the same schema and output directory. Each child gets the
 * parent's test classpath, a 256 MB heap cap and the MySQL settings through environment variables.
 * Each child writes a log and a "<mode>-result.json" file, which the parent checks before it
 * writes a summary result.json.
 */
package cn.obrotro.magic.workflow.integration

import cn.obrotro.magic.tags.ExternalIntegration
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.LongJsonFormat
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import spray.json.*

import java.io.File
import java.nio.file.{Files, Path}
import java.util.UUID
import java.util.concurrent.TimeUnit

class RealMySQLSchedulingMetadataSpec extends AnyWordSpec with Matchers {

  "the durable scheduling index" should {
    "retain bounded control-plane behavior for700000 records and a cold JVM restart" taggedAs ExternalIntegration in {
      // The test runs only when this variable is exactly "1"; in every other case it is cancelled,
      // not failed.
      if (!sys.env.get("RUN_MYSQL_TABLE_SCHEDULING").contains("1")) {
        cancel("external_blocked: explicit isolated MySQL required")
      }
      val settings = CdcJournalWindowSupport.Settings.environment()
      /**
       * Twelve hex characters from a random UUID give each run its own schema and directory.
       */
      val suffix = UUID.randomUUID().toString.replace("-", "").take(12)
      val schema = s"pekko_test_cdc_window_$suffix"
      val dir = Path.of("target", "table-scheduling-metadata", suffix).toAbsolutePath
      Files.createDirectories(dir)
      TableSchedulingExperimentSupport.provision(settings, schema)
      CdcJournalWindowSupport.write(
        dir,
        "environment.json",
        JsObject(
          "schema" -> JsString(schema),
          "rows" -> JsNumber(700000),
          "java" -> JsString(System.getProperty("java.version"))
        )
      )

      // Child JVMs need the full test classpath, including URLs from every URLClassLoader in the chain.
      val classpath = {
        // Walks up from this class's loader until getParent returns null and keeps the file URLs
        // of each URLClassLoader. These are then merged with java.class.path, and empty and
        // duplicate entries are removed.
        val loaders = Iterator
          .iterate(Option(getClass.getClassLoader))(_.flatMap(loader => Option(loader.getParent)))
          .takeWhile(_.nonEmpty)
          .flatten
          .collect { case urlLoader: java.net.URLClassLoader => urlLoader.getURLs.iterator }
          .flatten
          .filter(_.getProtocol == "file")
          .map(url => Path.of(url.toURI).toString)
        (loaders ++ System.getProperty("java.class.path", "").split(File.pathSeparator))
          .filter(_.nonEmpty)
          .toVector
          .distinct
          .mkString(File.pathSeparator)
      }

      // "inspect" starts in a new JVM only after "load" has exited.
      Vector("load", "inspect").foreach { mode =>
        val builder = new ProcessBuilder(
          Path.of(System.getProperty("java.home"), "bin", "java").toString,
          "-Xmx256m",
          "-Duser.timezone=UTC",
          "-cp",
          classpath,
          RealMySQLSchedulingMetadataProcess.getClass.getName.stripSuffix("$"),
          schema,
          dir.toString,
          mode
        )
        // Both output streams go into one file, <mode>.log.
        builder.redirectErrorStream(true)
        builder.redirectOutput(dir.resolve(s"$mode.log").toFile)
        builder.environment().put("CDC_WINDOW_MYSQL_HOST", settings.host)
        builder.environment().put("CDC_WINDOW_MYSQL_PORT", settings.port.toString)
        builder.environment().put("CDC_WINDOW_MYSQL_USER", settings.user)
        builder.environment().put("CDC_WINDOW_MYSQL_PASSWORD", settings.password)
        val process = builder.start()
        try {
          // waitFor returns false on timeout, so the assertion fails and the finally block kills
          // the child.
          process.waitFor(900, TimeUnit.SECONDS) shouldBe true
          process.exitValue() shouldBe 0
        } finally if (process.isAlive) process.destroyForcibly()
        val result = Files.readString(dir.resolve(s"$mode-result.json")).parseJson.asJsObject
        result.fields("rows") shouldBe JsNumber(700000)
        result.fields("passed") shouldBe JsBoolean(true)
        // Every heap sample must show post-GC usage at or below heapMax.
        result.fields("heap").asInstanceOf[JsArray].elements.foreach { value =>
          value.asJsObject.fields("heapUsedAfterGc").convertTo[Long] should be <=
            value.asJsObject.fields("heapMax").convertTo[Long]
        }
      }

      // The test reaches this point only if both modes passed every check.
      CdcJournalWindowSupport.write(
        dir,
        "result.json",
        JsObject(
          "passed" -> JsBoolean(true),
          "schema" -> JsString(schema),
          "rows" -> JsNumber(700000),
          "classification" -> JsString("metadata_only_bounded_and_restart_preserved")
        )
      )
    }
  }
}
