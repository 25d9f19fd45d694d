/*
 * Checks how BootstrapJdbc classifies a connection release whose close reports failure even though
 * the connection was really closed. The fixture wraps a fresh in-memory H2 connection in a proxy
 * whose close throws, and counts how often the factory opens one. One test checks that a later
 * call stays unconfirmed without opening again; the other checks that a body's own exception is
 * kept.
 */
package cn.obrotro.magic.workflow.bootstrap

import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.engine.ExecutionFailure
import org.scalatest.wordspec.AnyWordSpec

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.sql.{Connection, DriverManager, SQLException}
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

class BootstrapJdbcReleaseSpec extends AnyWordSpec with STSpec:

  "bootstrap JDBC release" should:
    "retain unknown classification on subsequent use without opening another connection" in:
      val (jdbc, opens) = fixture()
      val first         = intercept[cn.obrotro.magic.workflow.engine.CdcExecutionException]:
        jdbc.connection(_ => ())
      first.failure.releaseConfirmed shouldBe false

      /**
       * Caught as any Throwable, so only its classification through ExecutionFailure.from is
       * pinned, not its type.
       */
      val blocked = intercept[Throwable](jdbc.connection(_ => ()))
      ExecutionFailure.from(blocked, "bootstrap").releaseConfirmed shouldBe false
      // One open across both calls shows the blocked call fails before reaching the factory.
      opens.get() shouldBe 1

    "keep a primary failure reachable when closing is also unknown" in:
      val (jdbc, _) = fixture()
      val error     = intercept[cn.obrotro.magic.workflow.engine.CdcExecutionException]:
        jdbc.connection(_ => throw IllegalStateException("primary"))
      // The close failure is the thrown error, so the body's exception is expected among its
      // suppressed ones.
      error.getSuppressed.map(_.getMessage).toVector should contain("primary")

  private def fixture(): (BootstrapJdbc, AtomicInteger) =
    val opens = AtomicInteger()
    // A random database name per open keeps fixtures from sharing in-memory state.
    val jdbc  = BootstrapJdbc(() =>
      opens.incrementAndGet()
      val actual = DriverManager.getConnection(
        s"jdbc:h2:mem:bootstrap_close_${UUID.randomUUID().toString.replace('-', '_')}"
      )
      // The proxy really closes the connection but reports the close as failed.
      Proxy
        .newProxyInstance(
          getClass.getClassLoader,
          Array(classOf[Connection]),
          new InvocationHandler:
            override def invoke(proxy: Any, method: Method, arguments: Array[Object]): AnyRef =
              if method.getName == "close" then
                actual.close()
                throw SQLException("close confirmation lost")
              try method.invoke(actual, Option(arguments).getOrElse(Array.empty[AnyRef])*)
              catch case error: InvocationTargetException => throw error.getCause
        )
        .asInstanceOf[Connection]
    )
    (jdbc, opens)
