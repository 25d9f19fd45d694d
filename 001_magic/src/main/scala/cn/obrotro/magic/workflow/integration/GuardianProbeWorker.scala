/*
 * Runs a worker that feeds a snapshot-takeover process's standard input from a command file and
 * halts the JVM on a "STOP_TEST" line. The replacement stdin tails that file, polling every 10 ms
 * until a deadline five minutes from start. If the pre-bootstrap flag is "true", it first emits a
 * marker and waits for a bootstrap marker file. It then runs the takeover with fixed arguments.
 */
package cn.obrotro.magic.workflow.integration

import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.file.{Files, Path}
import cn.obrotro.magic.workflow.integration.CdcJournalWindowSupport.emit

import java.nio.charset.StandardCharsets

object GuardianProbeWorker {
  def main(args: Array[String]): Unit = {
    // Reports the halt and stops the JVM at once, skipping shutdown hooks
    def selfHalt(): Unit = {
      emit("TEST_CLEANUP_SELF_HALT")
      Runtime.getRuntime.halt(0)
    }

    require(args.length == 4, "schema boot directory pre-bootstrap required")
    val Array(schema, boot, directory, preBootstrap) = args
    val dir                                           = Path.of(directory)
    val command                                       = dir.resolve(s"$boot.commands")
    val in                                            = new RandomAccessFile(command.toFile, "r")
    // The 300-second deadline is shared by the stdin reader and the bootstrap wait.
    val end                                           = System.nanoTime + 300_000_000_000L
    // Feeds stdin from the command file, one byte per read, until the lifetime runs out
    System.setIn(new InputStream {
      private var pending = Array.emptyByteArray
      private var index   = 0
      // Returns at most one byte per call.
      override def read(bytes: Array[Byte], offset: Int, length: Int): Int =
        if (length == 0) 0
        else {
          val value = read()
          if (value < 0) -1
          else {
            bytes(offset) = value.toByte
            1
          }
        }

      override def read(): Int = {
        if (index < pending.length) {
          val value = pending(index) & 0xff
          index += 1
          value
        } else {
          while (System.nanoTime() < end) {
            // readLine gives null at end of file, so the loop keeps polling for appended lines.
            val line = in.readLine()
            if (line != null) {
              if (line == "STOP_TEST") {
                selfHalt()
                return -1
              }
              // Each line is turned into bytes with its newline restored. Index 1 marks the first
              // byte as already returned.
              pending = s"$line\n".getBytes(StandardCharsets.ISO_8859_1)
              index = 1
              return pending(0) & 0xff
            }
            Thread.sleep(10L)
          }
          throw new IllegalStateException("test worker lifetime exceeded")
        }
      }
    })
    if (preBootstrap == "true") {
      emit("BEFORE_BOOTSTRAP")
      while (!Files.exists(dir.resolve(s"$boot.bootstrap")) && System.nanoTime() < end) {
        // Rereads the whole file each poll, so an earlier stop command still halts.
        if (Files.readString(command).contains("STOP_TEST")) selfHalt()
        Thread.sleep(10L)
      }
      // Fails only when the wait ended by timeout instead of the marker appearing.
      require(System.nanoTime() < end, "bootstrap test gate expired")
    }
    try {
      RealMySQLSnapshotTakeoverProcess.main(Array(schema, boot, "fresh", "KILL_READ", "unused-gate", "self"))
    } finally in.close()
  }
}
