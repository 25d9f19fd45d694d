/*
 * Starts a test worker process from seven arguments, then hands off to
 * SupervisorRecoveryExecution.main. Everything it does is driven by a command file named after the
 * boot argument and bounded by one 300-second deadline. A daemon thread halts the JVM as soon as
 * that file contains STOP_TEST. Standard input is replaced with a stream that tails the same file
 * line by line. When preBootstrap is "true", the worker waits for a bootstrap file before
 * delegating.
 */
package cn.obrotro.magic.workflow.integration

import java.nio.file.{ Files, Path }

object SupervisorRecoveryWorker {

  def main(args: Array[String]): Unit = {
    require(args.length == 7, "schema boot directory scenario mode gate pre-bootstrap required")
    // The require above guarantees exactly seven elements, so @unchecked only silences the pattern
    // warning.
    val Array(schema, boot, directory, scenario, mode, gate, preBootstrap) = args: @unchecked

    // Reports the cleanup and stops the JVM without running shutdown hooks.
    def selfHalt(): Unit = {
      CdcJournalWindowSupport.emit("TEST_CLEANUP_SELF_HALT")
      Runtime.getRuntime.halt(0)
    }

    val dir = Path.of(directory)
    val command = dir.resolve(s"$boot.commands")
    // A RandomAccessFile keeps its file pointer, so each readLine resumes after the lines already
    // consumed and picks up lines appended later.
    val in = new java.io.RandomAccessFile(command.toFile, "r")
    val cleanup = new Thread(
      { () =>
        while (true) {
          // The whole file is re-read every 50 ms, so a STOP_TEST anywhere in it halts with status
          // 0 even while nothing is reading stdin.
          if (Files.readString(command).contains("STOP_TEST")) Runtime.getRuntime.halt(0)
          Thread.sleep(50)
        }
      },
      "test-only-worker-cleanup"
    )
    cleanup.setDaemon(true)
    cleanup.start()
    // 300,000,000,000 ns is 300 s, a deadline shared by the stdin reader and the bootstrap wait.
    val end = System.nanoTime() + 300000000000L
    // Feeds stdin from the command file, one byte per read, until the lifetime ends.
    System.setIn(new java.io.InputStream {
      private var pending = Array.emptyByteArray
      private var index = 0
      // Returning at most one byte per call means a buffering caller gets each byte without this
      // stream waiting for a further line.
      override def read(bytes: Array[Byte], offset: Int, length: Int): Int = {
        if (length == 0) 0
        else {
          val value = read()
          if (value < 0) -1
          else {
            bytes(offset) = value.toByte
            1
          }
        }
      }
      override def read(): Int = {
        // Masking with 0xff keeps bytes in 0..255, so -1 stays reserved for end of stream.
        if (index < pending.length) {
          val v = pending(index) & 0xff
          index += 1
          v
        } else {
          while (System.nanoTime() < end) {
            val line = in.readLine()
            if (line != null) {
              if (line == "STOP_TEST") { selfHalt(); return -1 }
              // readLine strips the newline, so it is added back. For the line "GO", pending is
              // 71, 79, 10: byte 71 is returned here and index 1 serves 79 next.
              pending = s"$line\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)
              index = 1
              return pending(0) & 0xff
            }
            Thread.sleep(10)
          }
          // Past the deadline the stream throws instead of reporting end of input.
          throw new IllegalStateException("test worker lifetime exceeded")
        }
      }
    })
    if (preBootstrap == "true") {
      CdcJournalWindowSupport.emit("BEFORE_BOOTSTRAP")
      // Waits for the boot's .bootstrap file while still honouring STOP_TEST.
      while (!Files.exists(dir.resolve(s"$boot.bootstrap")) && System.nanoTime() < end) {
        if (Files.readString(command).contains("STOP_TEST")) selfHalt()
        Thread.sleep(10)
      }
      // Fails if the loop ended because the deadline passed rather than because the file appeared.
      require(System.nanoTime() < end, "bootstrap test gate expired")
    }
    // The PERMIT_REPLY_LOST scenario installs its driver and is passed on as KILL_READ.
    if (scenario == "PERMIT_REPLY_LOST") SupervisorPermitReplyLossDriver.install(dir, boot)
    try {
      SupervisorRecoveryExecution.main(Array(
        schema, boot, mode,
        if (scenario == "PERMIT_REPLY_LOST") "KILL_READ" else scenario, gate, "self"
      ))
    } finally in.close()
  }
}
