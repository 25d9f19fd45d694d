package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.workflow.model.WorkflowDSL.Node
import cn.obrotro.magic.workflow.spi.NodeSource
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source
import spray.json.{JsNull, JsObject, JsString, JsValue}

import java.sql.{Connection, DriverManager, ResultSet}
import scala.util.control.NonFatal

/**
 * `mysql.query`: a plain row source that runs the node's `query` once and emits each result row
 * as a JSON object of column label to text. The password is `password` or the environment
 * variable named by `passwordEnv`.
 */
final class MySQLQuerySourceNode extends NodeSource:
  override val nodeType: String = "mysql.query"

  override def createSource(node: Node, log: String => Unit): Source[String, NotUsed] =
    val config = node.config.fields
    def text(key: String): Option[String] = config.get(key).collect { case JsString(value) => value }
    def open(): (Connection, ResultSet) =
      val password = text("password").orElse(text("passwordEnv").flatMap(sys.env.get)).orNull
      val connection = DriverManager.getConnection(
        s"jdbc:mysql://${text("host").get}:${config.getOrElse("port", 3306)}/${text("database").get}",
        text("username").get,
        password
      )
      try (connection, connection.createStatement().executeQuery(text("query").get))
      catch
        case NonFatal(error) =>
          connection.close()
          throw error
    def row(rows: ResultSet): String =
      val meta = rows.getMetaData
      JsObject((1 to meta.getColumnCount).map { i =>
        meta.getColumnLabel(i) -> Option(rows.getString(i)).fold[JsValue](JsNull)(JsString(_))
      }.toMap).compactPrint
    Source.unfoldResource[String, (Connection, ResultSet)](
      open,
      (_, rows) => Option.when(rows.next())(row(rows)),
      (connection, _) => connection.close()
    )
