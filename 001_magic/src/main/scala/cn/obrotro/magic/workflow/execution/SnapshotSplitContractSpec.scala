/*
 * Checks that compiling a workflow fails when its source opts into split snapshots through a
 * splitRows setting but the test adds no setting that states a quiescent-data contract.
 */
package cn.obrotro.magic.workflow.execution

import org.scalatest.wordspec.AnyWordSpec

import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.WorkflowFixtures
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry

import spray.json.{ JsNumber, JsObject }

class SnapshotSplitContractSpec extends AnyWordSpec with STSpec {

  "split snapshots" should {
    "reject an opt-in split source without an explicit quiescent-data contract" in {
      val original = WorkflowFixtures.mysqlCdcWorkflow
      // Turn the source into a split snapshot source and every other node into a writer.
      val workflow = original.copy(
        nodes = original.nodes.map {
          case n if n.role == "source" =>
            // Adding to the existing fields keeps the source's other settings, and any earlier
            // splitRows key is replaced with 4.
            n.copy(nodeType = "mysql.snapshot", config = JsObject(n.config.fields + ("splitRows" -> JsNumber(4))))
          case n => n.copy(nodeType = "mysql.write")
        })

      // compile returns an Either, and a Left result counts as the rejection this test expects.
      new WorkflowPlanCompiler(NodeRegistry.builtins).compile(workflow).isLeft shouldBe true
    }
  }
}
