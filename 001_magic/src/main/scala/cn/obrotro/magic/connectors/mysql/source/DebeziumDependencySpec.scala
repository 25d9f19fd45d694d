/*
 * Tests that the CDC runtime's engine adapter turns a failed Debezium completion into a transient
 * failure with no message text leaked, and that the embedded engine, MySQL connector and JDBC
 * store classes load.
 */
package cn.obrotro.magic.connectors.mysql.source

import cn.obrotro.magic.testkit.STSpec
import cn.obrotro.magic.workflow.engine._
import io.debezium.engine.{DebeziumEngine, RecordChangeEvent}
import org.apache.kafka.connect.source.SourceRecord
import org.scalatest.wordspec.AnyWordSpec
import java.sql.SQLRecoverableException
import java.util.Properties
import scala.concurrent.Await
import scala.concurrent.duration.*

class DebeziumDependencySpec extends AnyWordSpec with STSpec {

  "the CDC runtime" should {
    "preserve safe transient classification through the real completion adapter" in {
      /**
       * The stub engine's run reports an unsuccessful completion whose cause chain holds a
       * recoverable SQL exception with state 08S01.
       */
      val access = new RealDebeziumEngineAccess(
        new Properties(),
        (consumer, callback) =>
          new DebeziumEngine[RecordChangeEvent[SourceRecord]]:
            override def run(): Unit =
              callback.handle(false, "secret", new IllegalStateException("secret", new SQLRecoverableException("secret", "08S01")))
            override def close(): Unit = ())
      val result = access.start(new DebeziumBatchConsumer:
        def handleBatch(records: Vector[SourceRecord], commit: CdcBatchCommitHandle): Unit = ())
      try {
        // Waits at most three seconds for the start future to fail; the cast fails the test if
        // another exception type arrives.
        val failure = Await.result(result.failed, 3.seconds).asInstanceOf[CdcExecutionException]
        failure.failure.code shouldBe ExecutionFailure.Transient
        // Every supplied message is "secret", so its absence shows the text was dropped.
        failure.toString should not include "secret"
        failure.getCause.getCause shouldBe null
      } finally access.close()
    }

    "load the embedded engine, MySQL connector, and JDBC stores" in {
      // Class.forName throws when a class is absent, so the test fails before the null check.
      Class.forName("io.debezium.engine.DebeziumEngine") should not be null
      Class.forName("io.debezium.connector.mysql.MySqlConnector") should not be null
      Class.forName("io.debezium.storage.jdbc.offset.JdbcOffsetBackingStore") should not be null
      Class.forName("io.debezium.storage.jdbc.history.JdbcSchemaHistory") should not be null
    }
  }
}
