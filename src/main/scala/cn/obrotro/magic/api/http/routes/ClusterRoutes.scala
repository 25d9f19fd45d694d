/*
 * Serves three read-only GET endpoints under api/v1/cluster: the member list with sharding totals,
 * a per-shard listing, and the node holding a workflow entity. shards() asks each local shard
 * region for cluster-wide stats and merges them, and location() asks every Up member's region
 * through an actor selection. Both resolve to None on any gap, which the routes render as JSON
 * null with availability "unavailable". Both share the cluster handle, the gather window and the
 * ask timeout.
 */
package cn.obrotro.magic.api.http.routes

import org.apache.pekko.actor.RootActorPath
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.cluster.MemberStatus
import org.apache.pekko.cluster.sharding.{ ClusterSharding, ShardRegion }
import org.apache.pekko.cluster.typed.Cluster
import org.apache.pekko.http.scaladsl.marshallers.sprayjson.SprayJsonSupport.*
import org.apache.pekko.http.scaladsl.server.{ Directives, Route }
import org.apache.pekko.pattern.ask
import org.apache.pekko.util.Timeout
import spray.json.*

import scala.concurrent.duration.DurationInt
import scala.concurrent.{ ExecutionContext, Future }

/**
 * Cluster members and the shard distribution of every sharded entity type. A count or owner that
 * cannot be measured is null with availability "unavailable", never a made-up number.
 */
final class ClusterRoutes()(implicit system: ActorSystem[?], ec: ExecutionContext) extends Directives:
  private val cluster = Cluster(system)
  private val gather = 2.seconds
  /**
   * The ask outlives the gather window by one second, here 3s against 2s, so a region's own
   * collection can finish and report failed regions before the ask itself times out.
   */
  private given Timeout = Timeout(gather + 1.second)

  /**
   * One row per shard, holding the entity type, the address of the region that owns it, the shard
   * id and the entity count that region reported.
   */
  private final case class Shard(typeName: String, node: String, shardId: String, entities: Int)

  // Some(shards) only when this node is Up, some entity type is sharded and every region answered
  // for every shard; an unjoined node answers at once without asking.
  private def shards(): Future[Option[Seq[Shard]]] =
    val sharding = ClusterSharding(system.classicSystem)
    val types = sharding.shardTypeNames.toSeq
    if cluster.selfMember.status != MemberStatus.Up || types.isEmpty then Future.successful(None)
    else
      // Each type yields Some(rows) or None, and rows are kept only when every type gave Some.
      // With types A and B, if A reports 3 shards and B has a failed region, the answer is None
      // rather than A's 3 rows. recover makes an ask timeout or a reply of another type None as
      // well.
      Future.sequence(types.map { typeName =>
        (sharding.shardRegion(typeName) ? ShardRegion.GetClusterShardingStats(gather))
          .mapTo[ShardRegion.ClusterShardingStats]
          .map { stats =>
            // A region listed in failed did not answer within the gather window, so its shards
            // would be missing and the counts would be too low.
            if stats.regions.values.exists(_.failed.nonEmpty) then None
            else Some(stats.regions.toSeq.flatMap { (address, region) =>
              // region.stats maps shard id to entity count; a region at X holding "1"->4 and
              // "2"->0 gives two rows with 4 entities in all.
              region.stats.map((shardId, entities) => Shard(typeName, address.toString, shardId, entities))
            })
          }
      }).map(perType => Option.when(perType.forall(_.isDefined))(perType.flatten.flatten)).recover { case _ => None }

  private def availability(known: Boolean) = JsString(if known then "available" else "unavailable")

  // A workflow's node is the Up member whose region holds the entity; every Up member's region is
  // asked, and one that does not answer names no node.
  private def location(id: String): Future[Option[String]] =
    val sharding = ClusterSharding(system.classicSystem)
    if cluster.selfMember.status != MemberStatus.Up then Future.successful(None)
    else
      // Only Up members are asked; the regions of Joining or Leaving members are not consulted.
      val members = cluster.state.members.toSeq.filter(_.status == MemberStatus.Up)
      // One ask per pair of type and member, so 2 types and 3 Up members make 6. Each path reuses
      // the local region's path elements under the member's root address. The per-ask recover
      // makes an unanswering member count as "not here" instead of failing the lookup. headOption
      // takes the first match in member order, and gives None when no region reports the id among
      // its active entities.
      Future.sequence(for typeName <- sharding.shardTypeNames.toSeq; member <- members yield
        val region = RootActorPath(member.address) / sharding.shardRegion(typeName).path.elements
        (system.classicSystem.actorSelection(region) ? ShardRegion.GetShardRegionState).mapTo[ShardRegion.CurrentShardRegionState]
          .map(state => Option.when(state.shards.exists(_.entityIds.contains(id)))(member.address.toString))
          .recover { case _ => None }
      ).map(_.flatten.headOption)

  /**
   * Both stats and shards call shards() afresh on every request. The member list is read from
   * local cluster state and is filled even when sharding is unavailable.
   */
  val routes: Route = pathPrefix("api" / "v1" / "cluster") {
    get {
      concat(
        path("stats") {
          complete(shards().map { known =>
            JsObject(
              "members" -> JsArray(cluster.state.members.toVector.map { member =>
                JsObject(
                  "address" -> JsString(member.address.toString), "status" -> JsString(member.status.toString),
                  "roles" -> JsArray(member.roles.toVector.sorted.map(JsString(_))))
              }),
              "sharding" -> JsObject(
                "activeShards" -> known.fold(JsNull)(s => JsNumber(s.size)),
                "totalEntities" -> known.fold(JsNull)(s => JsNumber(s.map(_.entities).sum)),
                "availability" -> availability(known.isDefined)))
          })
        },
        path("shards") {
          complete(shards().map { known =>
            JsObject(
              "availability" -> availability(known.isDefined),
              "shards" -> known.fold(JsNull)(s => JsArray(s.toVector.map { shard =>
                JsObject(
                  "typeName" -> JsString(shard.typeName), "shardId" -> JsString(shard.shardId),
                  "nodeAddress" -> JsString(shard.node), "entities" -> JsNumber(shard.entities))
              })))
          })
        },
        path("workflow" / Segment / "location") { id =>
          // A null nodeAddress stands both for a lookup that failed and for an id that no region
          // holds.
          complete(location(id).map { node =>
            JsObject("nodeAddress" -> node.fold(JsNull)(JsString(_)), "availability" -> availability(node.isDefined))
          })
        })
    }
  }
