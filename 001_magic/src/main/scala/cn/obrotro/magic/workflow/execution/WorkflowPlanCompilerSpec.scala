/*
 * Tests how workflow definitions compile into execution plans: which plan kind each node-type
 * pairing yields, which metadata is dropped, and which combinations are rejected. Each test builds
 * a WorkflowPlanCompiler over the builtin registry, sometimes with row-only adapters that throw
 * when opened, so a passing test also shows that compiling never starts a connector. compile
 * returns an Either, read here with toOption for a plan or left.toOption for an error.
 */
package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.WorkflowFixtures
import cn.obrotro.magic.workflow.execution.registry.NodeRegistry
import cn.obrotro.magic.workflow.model.WorkflowDSL
import cn.obrotro.magic.workflow.spi.{NodeSink, NodeSource}
import org.apache.pekko.{Done, NotUsed}
import org.apache.pekko.stream.scaladsl.{Sink, Source}
import org.scalatest.wordspec.AnyWordSpec
import spray.json.{JsObject, JsString}

import scala.concurrent.Future

class WorkflowPlanCompilerSpec extends AnyWordSpec with STSpec {

  /**
   * Builtin registry used by every test; some tests derive variants with withSource or withSink.
   */
  private val registry = NodeRegistry.builtins

  "WorkflowPlanCompiler" should {
    "compile CDC as a distinct checkpointed plan without starting its connectors" in {
      val plan = new WorkflowPlanCompiler(registry).compile(WorkflowFixtures.mysqlCdcWorkflow).toOption.get

      (plan shouldBe a[MySqlCdcPlan])
      plan.resumable shouldBe true
      plan.pipeline.transforms shouldBe empty
      plan.task shouldBe ExecutionTask("mysql-cdc", "mysql-cdc")
      // The compiled source config names an environment variable for the password and holds no
      // password key itself.
      plan.pipeline.source.config.fields("passwordEnv") shouldBe JsString("MYSQL_CDC_PASSWORD")
      plan.pipeline.source.config.fields.keySet should not contain "password"
    }

    "remove presentation and historical metadata from the runtime description" in {
      val workflow = WorkflowFixtures.linearWorkflow
      val changed = workflow.copy(
        description = "changed",
        author = "changed",
        tags = List("changed"),
        nodes = workflow.nodes.map(
          _.copy(position = WorkflowDSL.Position(987, 654), style = Some(JsObject("color" -> JsString("red"))))),
        edges = workflow.edges.map(_.copy(hidden = Some(true), config = Some(JsObject("width" -> JsString("wide"))))),
        metadata = workflow.metadata.copy(history = Some(List(
          WorkflowDSL.ExecutionRecord("old", "then", None, "failed", error = None)))))
      val compiler = new WorkflowPlanCompiler(registry)
      val original = compiler.compile(workflow).toOption.get
      val updated = compiler.compile(changed).toOption.get

      (original shouldBe a[RowStreamPlan])
      // Plans compare equal even though description, author, tags, node positions and styles, edge
      // hidden and config flags, and execution history all changed, so none of these reach the
      // runtime plan.
      updated shouldBe original
      val connector = updated.pipeline.source.connectorNode
      // Position is reset to (0, 0) rather than keeping the fixture's or the changed (987, 654)
      // value.
      connector.position shouldBe WorkflowDSL.Position(0, 0)
      connector.style shouldBe None
      connector.config shouldBe workflow.nodes.head.config
    }

    "classify a checkpointed auxiliary task separately from CDC" in {
      val workflow = WorkflowFixtures.mysqlCdcWorkflow.copy(
        nodes = WorkflowFixtures.mysqlCdcWorkflow.nodes.map(node =>
          if (node.role == "source") node.copy(nodeType = "mysql.snapshot") else node.copy(nodeType = "mysql.write")))
      val plan =
        new WorkflowPlanCompiler(registry).compile(workflow).toOption.get

      (plan shouldBe a[CheckpointedLinearPlan])
      plan.resumable shouldBe true
    }

    "bind the current registry instances instead of inferring capabilities from builtin names" in {
      val source = legacySource("mysql.cdc")
      val sink = legacySink("mysql.cdc.apply")
      // Row-only adapters registered under the CDC type names replace the builtins, so the plan
      // falls back to a non-resumable row stream holding exactly these instances.
      val compiler = new WorkflowPlanCompiler(registry.withSource(source).withSink(sink))
      val plan = compiler.compile(WorkflowFixtures.mysqlCdcWorkflow).toOption.get.asInstanceOf[RowStreamPlan]
      plan.resumable shouldBe false
      plan.source should be theSameInstanceAs source
      plan.sink should be theSameInstanceAs sink
      // The unmodified registry still yields a CDC plan for the same workflow.
      new WorkflowPlanCompiler(registry).compile(WorkflowFixtures.mysqlCdcWorkflow).toOption.get shouldBe a[MySqlCdcPlan]
    }

    "reject a checkpoint source with a row-only sink without opening either adapter" in {
      val compiler = new WorkflowPlanCompiler(registry.withSink(legacySink("mysql.cdc.apply")))

      // The builtin checkpoint source paired with a row-only sink fails with
      // CheckpointSinkRequired instead of downgrading to a row plan.
      compiler.compile(WorkflowFixtures.mysqlCdcWorkflow).left.toOption.get shouldBe a[CheckpointSinkRequired]
    }

    "keep a row source paired with a checkpoint sink on the existing row path" in {
      val compiler = new WorkflowPlanCompiler(registry.withSource(legacySource("mysql.cdc")))

      // The reverse pairing, a row source with the builtin checkpoint sink, compiles to a
      // non-resumable row plan.
      val plan = compiler.compile(WorkflowFixtures.mysqlCdcWorkflow).toOption.get
      plan shouldBe a[RowStreamPlan]
      plan.resumable shouldBe false
    }

    "retain structural validation errors before resolving a runtime plan" in {
      val compiler = new WorkflowPlanCompiler(registry)

      // The structural branch check's error code is kept in the InvalidWorkflowPlan result.
      val errors = compiler.compile(WorkflowFixtures.branchedWorkflow).left.toOption.get.asInstanceOf[InvalidWorkflowPlan]
      errors.errors.map(_.code) should contain("branch_not_supported")
    }

    "reject CDC transforms even when the graph is a valid linear pipeline" in {
      val cdcWorkflow = WorkflowFixtures.mysqlCdcWorkflow
      val transform = WorkflowFixtures.linearWorkflow.nodes.find(_.role == "transform").get
      // Places the linear fixture's transform between the CDC source and sink, joined by edges a
      // and b, so the graph stays linear.
      val workflow = cdcWorkflow.copy(
        nodes = List(cdcWorkflow.nodes.head, transform, cdcWorkflow.nodes.last),
        edges =
          List(WorkflowDSL.Edge("a", cdcWorkflow.nodes.head.id, transform.id),
               WorkflowDSL.Edge("b", transform.id, cdcWorkflow.nodes.last.id)))

      val errors = new WorkflowPlanCompiler(registry).compile(workflow).left.toOption.get.asInstanceOf[InvalidWorkflowPlan]
      errors.errors.map(_.code) should contain("mysql_cdc_transform_not_supported")
    }
  }

  // Row-only adapters; compiling must never open them.
  private def legacySource(kind: String): NodeSource = new NodeSource {
    override val nodeType: String = kind
    override def createSource(node: WorkflowDSL.Node, onLog: String => Unit): Source[String, NotUsed] =
      // Throwing makes any attempt to open the source during compilation fail the test.
      throw new AssertionError("compilation must not open a source")
  }

  private def legacySink(kind: String): NodeSink = new NodeSink {
    override val nodeType: String = kind
    override def createSink(node: WorkflowDSL.Node, onLog: String => Unit)(
        implicit ec: scala.concurrent.ExecutionContext): Sink[String, Future[Done]] =
      // Same guard for sinks.
      throw new AssertionError("compilation must not open a sink")
  }
}
