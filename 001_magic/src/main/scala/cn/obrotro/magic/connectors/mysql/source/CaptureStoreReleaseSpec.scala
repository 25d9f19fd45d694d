/*
 * Tests that a MySQLCaptureStore backed by an in-memory H2 database treats a connection whose
 * close throws as an unconfirmed release. The fixture wraps each real connection in a dynamic
 * proxy that closes it and then throws, and counts how many connections the store asks for. One
 * case checks that later queries are refused without opening another connection; the other checks
 * how a failing query and a failing close are reported together.
 */
package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.connectors.mysql.source.capture.MySQLCaptureStore
import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.engine.{CdcExecutionException, ExecutionFailure}
import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.sql.{Connection, DriverManager, SQLException}
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.scalatest.wordspec.AnyWordSpec

class CaptureStoreReleaseSpec extends AnyWordSpec with STSpec {

  "capture store close" should {
    "retain the resource reservation after a successful query with unconfirmed close" in {
      val (store, opens) = fixture(withTable = true)
      val error = intercept[Throwable] { store.schema("a") }

      ExecutionFailure.from(error, "subscribe").releaseConfirmed shouldBe false
      ExecutionFailure.from(error, "subscribe").code shouldBe ExecutionFailure.ReleaseUnknown

      store.releaseConfirmed() shouldBe false
      opens.get() shouldBe 1
      /**
       * Once release is unconfirmed, the store rejects the call before asking its factory for a
       * connection, so the count stays at 1.
       */
      val blocked = intercept[CdcExecutionException] { store.schema("a") }
      blocked.failure.releaseConfirmed shouldBe false
      opens.get() shouldBe 1
    }

    "preserve the primary query failure while prioritizing the unknown release" in {
      /**
       * Without the table the query itself fails, so both the query error and the close error are
       * raised.
       */
      val (store, _) = fixture(withTable = false)
      val error = intercept[CdcExecutionException] { store.schema("a") }

      error.failure.releaseConfirmed shouldBe false
      error.failure.stage shouldBe "capture-store-close"
      error.getCause.getMessage shouldBe "injected close confirmation lost"
      error.getSuppressed.length shouldBe 1
      error.getSuppressed.head shouldBe a[SQLException]
      store.releaseConfirmed() shouldBe false
    }
  }

  private def fixture(withTable: Boolean): (MySQLCaptureStore, AtomicInteger) = {
    // A random name gives each fixture its own database, and DB_CLOSE_DELAY=-1 keeps it alive
    // after the setup connection closes.
    val url = s"jdbc:h2:mem:release_${UUID.randomUUID().toString.replace('-', '_')};DB_CLOSE_DELAY=-1"
    val setup = DriverManager.getConnection(url)
    try {
      if (withTable) {
        val q = setup.createStatement()
        try q.execute(
          "CREATE TABLE pekko_capture_schemas(" +
            "capture_id VARCHAR, table_name VARCHAR, schema_id VARCHAR, definition CLOB)"
        )
        finally q.close()
      }
    } finally setup.close()

    val opens = new AtomicInteger()
    val store = new MySQLCaptureStore(
      () => {
        // Counts each connection the store requests, so the tests can tell whether a blocked call
        // opened one.
        opens.incrementAndGet()
        val actual = DriverManager.getConnection(url)
        Proxy
          .newProxyInstance(
            getClass.getClassLoader,
            Array(classOf[Connection]),
            new InvocationHandler {
              override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef =
                if (method.getName == "close") {
                  // The real connection is closed first, so only the confirmation of the close
                  // fails.
                  actual.close()
                  throw new SQLException("injected close confirmation lost")
                } else
                  // Reflection passes null args for no-argument methods, and unwrapping
                  // InvocationTargetException lets the store see the driver's own SQLException.
                  try method.invoke(actual, Option(args).getOrElse(Array.empty[AnyRef]): _*)
                  catch { case error: InvocationTargetException => throw error.getCause }
            }
          )
          .asInstanceOf[Connection]
      },
      "release",
      "lineage",
      1024L
    )
    store -> opens
  }
}
