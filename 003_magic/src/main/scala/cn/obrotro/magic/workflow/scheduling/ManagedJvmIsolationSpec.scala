/*
 * Tests that ManagedJvmIsolation confirms only children it launched, returning a receipt once the
 * exact child has exited, and caps live workers. Each test starts a real /bin/cat child and kills
 * it in a finally block, so a failed assertion leaves no process running.
 */
package cn.obrotro.magic.workflow.scheduling

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

class ManagedJvmIsolationSpec extends AnyWordSpec with Matchers {

  "managed child isolation" should {
    "refuse an unowned identity and produce a receipt only after its exact child has exited" in {
      val manager = new ManagedJvmIsolation("test-domain", maxWorkers = 1)
      val child   = manager.launch("boot-one", new ProcessBuilder("/bin/cat"))
      try {
        // A live child yields no receipt when confirm is not allowed to terminate it.
        manager.confirm(child.identity, "operation", terminate = false) shouldBe None
        // Changing only startIdentity is enough for confirm to refuse and leave the child running.
        manager.confirm(child.identity.copy(startIdentity = "wrong"), "operation", terminate = true) shouldBe None
        child.process.isAlive shouldBe true

        val receipt = manager.confirm(child.identity, "operation", terminate = true).get
        child.process.isAlive shouldBe false
        receipt.identity shouldBe child.identity
        receipt.operationId shouldBe "operation"
        // a repeated confirmation of the same identity returns the receipt again
        manager.confirm(child.identity, "operation", terminate = false).get.identity shouldBe child.identity
      } finally if (child.process.isAlive) child.process.destroyForcibly().waitFor()
    }

    "bound managed workers and never adopt an arbitrary PID" in {
      val manager = new ManagedJvmIsolation("test-domain", maxWorkers = 1)
      val child   = manager.launch("boot-one", new ProcessBuilder("/bin/cat"))
      try {
        // With maxWorkers = 1 and one child still alive, a second launch throws.
        intercept[IllegalStateException](manager.launch("boot-two", new ProcessBuilder("/bin/cat")))
        // This identity carries the test JVM's own pid but was never launched by this manager, so
        // confirm returns None.
        manager.confirm(
          SnapshotOwnerIdentity("foreign", "test-domain", ProcessHandle.current.pid, "anything"),
          "operation",
          terminate = true
        ) shouldBe None
      } finally child.process.destroyForcibly().waitFor()
    }
  }
}
