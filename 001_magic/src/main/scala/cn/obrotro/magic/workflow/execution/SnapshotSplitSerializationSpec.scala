/*
 * Checks that workflow snapshot state, scheduling events, an activation command and the listed
 * split updates survive a serialize and deserialize round trip through the actor system's
 * configured serializers. A local typed test kit supplies the serialization extension. Each sample
 * is serialized, then deserialized with the same serializer identifier and manifest, and compared
 * by equality. The kit is shut down in the finally block even when an assertion fails.
 */
package cn.obrotro.magic.workflow.execution

import cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.WorkflowState
import cn.obrotro.magic.workflow.events.WorkflowEvents.{SnapshotSchedulingChanged, SnapshotSplitsUpdated}
import cn.obrotro.magic.workflow.snapshot._
import cn.obrotro.magic.workflow.scheduling.{ScheduledTable, ScheduledTableDefinition, TableGrant, TableResourceDemand}
import com.typesafe.config.ConfigFactory
import org.apache.pekko.actor.testkit.typed.scaladsl.ActorTestKit
import org.apache.pekko.serialization.{SerializationExtension, Serializers}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

class SnapshotSplitSerializationSpec extends AnyWordSpec with Matchers {

  "snapshot split persistence" should {
    "round-trip a nonempty entity snapshot and polymorphic split events through actual CBOR" in {
      /**
       * The parsed string takes precedence over application-test through withFallback, so only the
       * actor provider is overridden.
       */
      val kit = ActorTestKit(
        "split-cbor",
        ConfigFactory.parseString("pekko.actor.provider=local").withFallback(ConfigFactory.load("application-test"))
      )
      try {
        val serialization = SerializationExtension(kit.system.classicSystem)
        val plan = SnapshotSplitPlanState("p", "s", "fingerprint", Some("9007199254740993"), 2, 4, 2, 4096)
        val split = SnapshotSplit("p:0", 0L, None, "10")
        // toOption.get throws if registration is rejected, which fails the test before any
        // serialization; on success the state holds one registered split and is not empty.
        val state = SnapshotSplitState.advance(Some(SnapshotSplitState(plan)), RegisterSnapshotSplit(split)).toOption.get
        val updates = Vector[SnapshotSplitUpdate](
          InitializeSnapshotSplits(plan),
          RegisterSnapshotSplit(split),
          StartSnapshotSplit(split.id),
          CompleteSnapshotSplit(split.id),
          RetrySnapshotSplit(split.id, 1),
          BlockSnapshotSplit(split.id, "protocol_conflict"),
          RetireSnapshotWindow,
          FinishSnapshotEnumeration
        )
        // Split updates are appended wrapped in SnapshotSplitsUpdated, so each update type is
        // serialized as a payload inside the event.
        val samples = Vector[AnyRef](
          WorkflowState(splitSnapshot = Some(state)),
          WorkflowState(
            splitSnapshot = Some(state),
            snapshotAdmission = Some(cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.SnapshotAdmissionState(
              "yielded",
              "grant"
            ))
          ),
          SnapshotSchedulingChanged("e", "yielded", "grant", 1L),
          cn.obrotro.magic.workflow.actors.EventSourcedWorkflowActor.ActivateSnapshot(TableGrant(
            ScheduledTable(
              ScheduledTableDefinition("w", 1L, "{}", TableResourceDemand("source", "target", 2, 4096)),
              "held",
              Some("e"),
              Some("request"),
              1L,
              0L,
              Some("grant"),
              None
            ),
            "grant"
          ))
        ) ++ updates.map(SnapshotSplitsUpdated("e", _, 1L))
        samples.foreach { value =>
          val serializer = serialization.findSerializerFor(value)
          val bytes = serialization.serialize(value).get
          // Equality after decoding is the check, so a dropped or defaulted field makes the
          // assertion fail.
          serialization.deserialize(bytes, serializer.identifier, Serializers.manifestFor(serializer, value)).get shouldBe value
        }
      } finally kit.shutdownTestKit()
    }
  }
}
