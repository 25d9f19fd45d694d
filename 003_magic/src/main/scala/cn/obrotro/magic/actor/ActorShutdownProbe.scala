/*
 * Runs a command-line probe that spawns a pool of 100 supervised MyActor routees through an
 * ActorTestKit, floods it with messages and then times actor-system shutdown. Each phase is
 * recorded as one JSON line, appended to the output file and echoed to stdout: START,
 * BEFORE_TERMINATE, TEN_SECOND_BOUNDARY, TIMEOUT_STACKS when the first wait fails, and FINAL. In
 * "shared" mode all replies go to one probe, and in "per-message" mode each message gets a new
 * probe.
 */
package cn.obrotro.magic.actor

import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.actor.typed.SupervisorStrategy
import org.apache.pekko.actor.typed.scaladsl.{ Behaviors, Routers }
import spray.json.DefaultJsonProtocol._
import spray.json._

import java.lang.management.ManagementFactory
import java.nio.file.{ Files, Path, StandardOpenOption }
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.Try

object ActorShutdownProbe {
  def main(args: Array[String]): Unit = {
    // Arguments are mode, message count and output path, in that order; any failed require aborts
    // with IllegalArgumentException before the test kit starts.
    require(args.length == 3)
    val mode = args(0)
    require(Set("per-message", "shared").contains(mode))
    val messages = args(1).toInt
    require(messages > 0 && messages <= 1000000)
    val output = Path.of(args(2))
    require(!Files.exists(output), "preserve previous diagnostics")

    val kit = ActorTestKit("ActorShutdownProbe")
    val config = kit.system.settings.config

    // The file is opened in append mode for each record, so a run's records accumulate line by
    // line in the new file.
    def emit(value: JsObject): Unit = {
      Files.writeString(output, value.compactPrint + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
      println(value.compactPrint)
    }

    // Reports heap usage and the cumulative count and time of every garbage collector since JVM
    // start, not per-phase deltas.
    def memory(): JsObject = {
      val heap = ManagementFactory.getMemoryMXBean.getHeapMemoryUsage
      JsObject(
        "heapUsed"      -> JsNumber(heap.getUsed),
        "heapCommitted" -> JsNumber(heap.getCommitted),
        "gc" -> JsArray(ManagementFactory.getGarbageCollectorMXBeans.asScala.map(g =>
          JsObject(
            "name"   -> JsString(g.getName),
            "count"  -> JsNumber(g.getCollectionCount),
            "millis" -> JsNumber(g.getCollectionTime)
          )
        ).toVector)
      )
    }

    emit(JsObject(
      "phase" -> JsString("START"),
      "mode" -> JsString(mode),
      "messages" -> JsNumber(messages),
      "pid" -> JsNumber(ProcessHandle.current().pid()),
      "java" -> JsString(System.getProperty("java.version")),
      "maxHeap" -> JsNumber(Runtime.getRuntime.maxMemory()),
      "provider" -> JsString(config.getString("pekko.actor.provider")),
      "shutdownDefault" -> JsString(config.getString("pekko.actor.testkit.typed.system-shutdown-default"))
    ))

    val router = kit.spawn(Routers.pool(poolSize = 100)(
      Behaviors.supervise(MyActor()).onFailure[Exception](SupervisorStrategy.restart)
    ), "million-actors-pool")
    // getOrElse evaluates its argument only for None, so shared mode never builds extra probes.
    val shared = if (mode == "shared") Some(kit.createTestProbe[String]()) else None
    val started = System.nanoTime()
    (1 to messages).grouped(10000).foreach { batch =>
      batch.foreach { i =>
        router ! MyActor.ProcessMessage(s"msg-$i", shared.getOrElse(kit.createTestProbe[String]()).ref)
      }
      Thread.sleep(100)
    }
    val sample = kit.createTestProbe[String]()
    router ! MyActor.ProcessMessage("test-msg", sample.ref)
    // Confirms the pool still replies after the flood; a missing or mismatched reply within 10
    // seconds ends main here.
    require(sample.expectMessageType[String](10.seconds).startsWith("Processed: test-msg"))

    emit(JsObject(
      "phase" -> JsString("BEFORE_TERMINATE"),
      "createdReplyProbes" -> JsNumber(if (mode == "per-message") messages else 1),
      "routerPoolSize" -> JsNumber(100),
      "sampleProbes" -> JsNumber(1),
      "workloadMillis" -> JsNumber((System.nanoTime() - started) / 1000000),
      "memory" -> memory()
    ))

    val terminating = System.nanoTime()
    kit.system.terminate()
    // Try turns the await timeout into false instead of an exception.
    val withinTen = Try(Await.result(kit.system.whenTerminated, 10.seconds)).isSuccess
    emit(JsObject(
      "phase" -> JsString("TEN_SECOND_BOUNDARY"),
      "terminatedWithin10s" -> JsBoolean(withinTen),
      "elapsedMillis" -> JsNumber((System.nanoTime() - terminating) / 1000000),
      "memory" -> memory()
    ))
    if (!withinTen) {
      // Threads are sorted by name, and each keeps at most its top 16 frames.
      val stacks = Thread.getAllStackTraces.asScala.toVector.sortBy(_._1.getName).map {
        case (thread, frames) =>
          JsObject(
            "thread" -> JsString(thread.getName),
            "state" -> JsString(thread.getState.toString),
            "frames" -> JsArray(frames.take(16).map(frame => JsString(frame.toString)).toVector)
          )
      }
      emit(JsObject("phase" -> JsString("TIMEOUT_STACKS"), "threads" -> JsArray(stacks)))
    }
    // Short-circuits when already terminated; otherwise waits up to 110 more seconds, about 120 in
    // all.
    val ended = withinTen || Try(Await.result(kit.system.whenTerminated, 110.seconds)).isSuccess
    emit(JsObject(
      "phase" -> JsString("FINAL"),
      "terminated" -> JsBoolean(ended),
      "elapsedMillis" -> JsNumber((System.nanoTime() - terminating) / 1000000),
      "memory" -> memory()
    ))
    // Exit status 2 marks a system that never finished terminating.
    if (!ended) System.exit(2)
  }
}
