/*
 * Checks WorkflowValidator's error codes against variants of the linear fixture. chain rebuilds a
 * workflow from nodes in the order given, joining neighbours with edges, and codes collects the
 * codes of a rejected workflow. The cases cover the pipeline's shape, node types the registry
 * lacks for a role, a transform after a CDC source, and a split source with no consistency
 * setting. The compiler case requires a checkpointed sink after a checkpointed source.
 */
package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.WorkflowFixtures
import cn.obrotro.magic.workflow.checkpoint.{BatchCheckpoint, SnapshotBoundary, SourceBatch}
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL.{Edge, Node, Workflow}
import cn.obrotro.magic.workflow.spi.CheckpointedNodeSource
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source
import org.scalatest.wordspec.AnyWordSpec
import spray.json.{JsNumber, JsObject, JsString}

import scala.concurrent.ExecutionContext

class WorkflowValidatorSpec extends AnyWordSpec with STSpec {

  private val linear = WorkflowFixtures.linearWorkflow
  private val List(source, transform, sink) = linear.nodes: @unchecked

  private def codes(workflow: Workflow, registry: NodeRegistry = NodeRegistry.builtins): Vector[String] =
    // left.toOption.get throws when validation succeeds, so codes suits only workflows expected to
    // fail.
    WorkflowValidator.validate(workflow, registry).left.toOption.get.map(_.code)

  private def chain(nodes: Node*): Workflow =
    // sliding(2) pairs each node with the next, so source, transform, sink gives edges
    // sourcetransform and transformsink.
    linear.copy(nodes = nodes.toList, edges = nodes.sliding(2).map(p => Edge(p(0).id + p(1).id, p(0).id, p(1).id)).toList)

  "WorkflowValidator" should {
    "accept only one source, transforms, one sink joined in a line" in {
      WorkflowValidator.validate(linear) shouldBe Right(WorkflowPipeline(source, Vector(transform), sink))
      codes(WorkflowFixtures.branchedWorkflow) should contain("branch_not_supported")
      // Sink before transform, a cycle back to the source, a node left out, no sink at all.
      codes(chain(source, sink, transform)) shouldBe Vector("pipeline_not_linear")
      // The extra edge from sink back to source closes a cycle.
      codes(linear.copy(edges = linear.edges :+ Edge("back", sink.id, source.id))) shouldBe Vector("pipeline_not_linear")
      // Keeping only edge-1 leaves the sink unconnected.
      codes(linear.copy(edges = linear.edges.take(1))) shouldBe Vector("pipeline_not_linear")
      codes(chain(source, transform)) shouldBe Vector("pipeline_not_linear")
    }

    "reject node types the registry does not hold for their role" in {
      // In the builtins console.log is not a source type, and mysql.query is neither a transform
      // nor a sink type.
      codes(chain(source.copy(nodeType = "console.log"), transform, sink)) shouldBe Vector("unknown_node_type")
      codes(chain(source, transform.copy(nodeType = "mysql.query"), sink)) shouldBe Vector("unknown_node_type")
      codes(chain(source, transform, sink.copy(nodeType = "mysql.query"))) shouldBe Vector("unknown_node_type")
    }

    "reject a transform after a CDC source" in {
      val log = source.copy(nodeType = "mysql.cdc.log")
      // mysql.cdc.log is registered here as a checkpointed source, so the type is known and only
      // the transform rule fails.
      codes(chain(log, transform, sink), NodeRegistry.builtins.withSource(checkpointed("mysql.cdc.log"))) shouldBe
        Vector("mysql_cdc_transform_not_supported")
    }

    "demand the quiescent-data contract from a split source" in {
      // Adding splitRows makes the source split, so validation asks for snapshotConsistency until
      // quiescent is added.
      val split = source.copy(config = JsObject(source.config.fields + ("splitRows" -> JsNumber(4))))
      codes(chain(split, transform, sink)) shouldBe Vector("snapshot_consistency_required")
      val quiescent = split.copy(config = JsObject(split.config.fields + ("snapshotConsistency" -> JsString("quiescent"))))
      WorkflowValidator.validate(chain(quiescent, transform, sink)).isRight shouldBe true
    }
  }

  "WorkflowPlanCompiler" should {
    "demand a checkpointed sink after a checkpointed source" in {
      val registry = NodeRegistry.builtins.withSource(checkpointed("mysql.query"))
      // With mysql.query registered as checkpointed, the console sink no longer suffices, and the
      // error names both node types.
      new WorkflowPlanCompiler(registry).compile(linear) shouldBe Left(CheckpointSinkRequired("mysql.query", "console.log"))
    }
  }

  /**
   * Both streams are empty because these specs only look at its node type and at its being
   * checkpointed.
   */
  private def checkpointed(kind: String): CheckpointedNodeSource = new CheckpointedNodeSource {
    override val nodeType: String = kind
    override def createSource(node: Node, log: String => Unit): Source[String, NotUsed] = Source.empty
    override def createBatches(node: Node, executionId: String, boundary: SnapshotBoundary,
        checkpoint: Option[BatchCheckpoint], log: String => Unit)(implicit ec: ExecutionContext): Source[SourceBatch, NotUsed] =
      Source.empty
  }
}
