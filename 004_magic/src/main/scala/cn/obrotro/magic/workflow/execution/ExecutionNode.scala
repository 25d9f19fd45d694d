/*
 * Holds one compiled workflow node and can rebuild it as a DSL Node for connectors.
 */
package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.workflow.model.WorkflowDSL.{Node, Position}
import spray.json.JsObject

final case class ExecutionNode(
  id: String,
  role: String,
  nodeType: String,
  label: String,
  config: JsObject
) {

  /**
   * The rebuilt node gets position (0, 0) because ExecutionNode keeps no layout.
   */
  private[workflow] def connectorNode: Node =
    Node(
      id = id,
      role = role,
      nodeType = nodeType,
      label = label,
      position = Position(0d, 0d),
      config = config
    )
}
