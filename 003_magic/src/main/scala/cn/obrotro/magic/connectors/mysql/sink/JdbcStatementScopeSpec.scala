/*
 * Checks that JdbcStatementScope reuses one prepared statement per SQL text and, on close, tries
 * to close every statement even when closes fail. The connection and statements are dynamic
 * proxies, and each statement's close records its SQL and then throws.
 */
package cn.obrotro.magic.connectors.mysql.sink

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.sql.{Connection, PreparedStatement, SQLException}
import scala.collection.mutable

class JdbcStatementScopeSpec extends AnyWordSpec with Matchers {
  "a transaction statement scope" should {
    "close every statement even when more than one close fails" in {
      /**
       * Keeps the SQL of each attempted close in call order, so the test can check both the order
       * and the count.
       */
      val attempts = mutable.ArrayBuffer.empty[String]
      def statement(sql: String): PreparedStatement =
        Proxy
          .newProxyInstance(
            getClass.getClassLoader,
            Array(classOf[PreparedStatement]),
            new InvocationHandler {
              override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef =
                method.getName match {
                  case "close" =>
                    attempts += sql
                    // The message carries the SQL, so the test can tell which failure was rethrown
                    // and which was suppressed.
                    throw new SQLException(sql)
                  case _ => throw new UnsupportedOperationException(method.getName)
                }
            }
          )
          .asInstanceOf[PreparedStatement]

      val connection = Proxy
        .newProxyInstance(
          getClass.getClassLoader,
          Array(classOf[Connection]),
          new InvocationHandler {
            override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef =
              method.getName match {
                case "prepareStatement" => statement(args(0).toString)
                case _ => throw new UnsupportedOperationException(method.getName)
              }
          }
        )
        .asInstanceOf[Connection]

      val scope = new JdbcStatementScope(connection)
      val first = scope.prepare("first")
      // Preparing the same SQL again returns the cached statement, so only two statements exist to
      // close.
      scope.prepare("first") should be theSameInstanceAs first
      scope.prepare("second")

      val failure = intercept[SQLException](scope.close())

      // Closes run newest first. The first failure ("second") is thrown and the later one is
      // attached to it as suppressed.
      attempts.toVector shouldBe Vector("second", "first")
      failure.getMessage shouldBe "second"
      failure.getSuppressed.map(_.getMessage).toVector shouldBe Vector("first")

      // A repeated close must neither throw nor try again, so the count stays at 2.
      scope.close()
      attempts.size shouldBe 2
    }
  }
}
