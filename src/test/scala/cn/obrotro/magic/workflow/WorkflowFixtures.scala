/*
 * Holds the workflows the specs start from, built by three helpers. mysql gives a connection
 * config that names a variable for the password rather than holding one. node places every node at
 * (0, 0), and workflow fills every field except id, nodes and edges with fixed test values.
 * branchedWorkflow keeps only linearWorkflow's first node and feeds two console sinks from it.
 */
package cn.obrotro.magic.workflow

import cn.obrotro.magic.workflow.model.WorkflowDSL.{Edge, Node, Position, Workflow, WorkflowMetadata}
import spray.json.{JsNumber, JsObject, JsString}

/** Workflows the specs start from; nodes are told apart by `role`, connectors by `nodeType`. */
object WorkflowFixtures:

  /**
   * Only table and user change per node, so both nodes of mysqlCdcWorkflow use one database,
   * copying orders into orders_copy.
   */
  private def mysql(table: String, user: String) = JsObject(
    "host" -> JsString("localhost"),
    "port" -> JsNumber(3306),
    "database" -> JsString("app"),
    "table" -> JsString(table),
    "username" -> JsString(user),
    "passwordEnv" -> JsString("MYSQL_CDC_PASSWORD")
  )

  private def node(id: String, role: String, nodeType: String, config: JsObject) =
    Node(id, role, nodeType, id, Position(0, 0), config)

  /**
   * The id is also used as the name, so a copy that changes id should change name too, as
   * branchedWorkflow does.
   */
  private def workflow(id: String, nodes: List[Node], edges: List[Edge]) =
    Workflow(id, id, "", "1", "test", Nil, nodes, edges, WorkflowMetadata("test", "test"))

  /** MySQL CDC from `source-1` into `sink-1`. */
  val mysqlCdcWorkflow: Workflow = workflow(
    "mysql-cdc",
    List(node("source-1", "source", "mysql.cdc", mysql("orders", "cdc")), node("sink-1", "sink", "mysql.cdc.apply", mysql("orders_copy", "writer"))),
    List(Edge("edge-1", "source-1", "sink-1"))
  )

  /** Rows read by a query, mapped, and logged. */
  val linearWorkflow: Workflow = workflow(
    "linear",
    List(
      node("source", "source", "mysql.query", JsObject(mysql("orders", "reader").fields + ("query" -> JsString("SELECT id FROM orders")))),
      node("transform", "transform", "sql.transform", JsObject("expression" -> JsString("SELECT id"))),
      node("sink", "sink", "console.log", JsObject())
    ),
    List(Edge("edge-1", "source", "transform"), Edge("edge-2", "transform", "sink"))
  )

  /** One source feeding two sinks, which no plan accepts. */
  val branchedWorkflow: Workflow = linearWorkflow.copy(
    id = "branched",
    name = "branched",
    nodes = linearWorkflow.nodes.head :: List("left", "right").map(id => node(id, "sink", "console.log", JsObject())),
    edges = List(Edge("edge-1", "source", "left"), Edge("edge-2", "source", "right"))
  )
