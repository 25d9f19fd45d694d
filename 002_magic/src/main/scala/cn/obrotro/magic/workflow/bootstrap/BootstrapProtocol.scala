/*
 * Holds the phase-transition rules for a bootstrap workflow, a bounded in-memory fold that merges
 * snapshot rows with change events by numeric primary key, and the serializable progress record.
 * The fold keeps rows in a key-sorted map and tracks the total UTF-8 size of each row's canonical
 * form. Snapshot rows must lie inside the window, while events on keys outside it are ignored. The
 * result returns rows in ascending key order.
 */
package cn.obrotro.magic.workflow.bootstrap

import java.nio.charset.StandardCharsets.UTF_8

import scala.collection.mutable

import spray.json._

import cn.obrotro.magic.cdc.MySQLCdcGroup.canonical
import cn.obrotro.magic.common.CborSerializable

object BootstrapPhases {
  private val edges: Map[String, Set[String]] = Map(
    "QUEUED" -> Set("SCANNING"), "SCANNING" -> Set("REPLAYING"),
    "REPLAYING" -> Set("ACTIVATING"), "ACTIVATING" -> Set("STREAMING"),
    "STREAMING" -> Set.empty, "CANCELING" -> Set("CANCELED"),
    "CANCELED" -> Set.empty, "PAUSED" -> Set.empty)

  // Staying in place is always allowed; pausing and canceling are reachable from any live phase.
  def allowed(from: String, to: String): Boolean =
    // An unknown source phase is always rejected. For example, SCANNING to STREAMING fails because
    // its only edge is REPLAYING, and PAUSED to CANCELING fails.
    edges.contains(from) && (from == to ||
      (from != "CANCELED" && to == "PAUSED") ||
      (from != "CANCELED" && from != "PAUSED" && to == "CANCELING") ||
      edges(from).contains(to))
}

// Folds snapshot rows and change events inside the key window (lower, upper] under a byte budget.
final class BootstrapFold(
    lower: Option[String], upper: String, maxBytes: Long, primaryKey: String = "id") {
  /**
   * Keys are compared numerically, so a JsString "10" and a JsNumber 10 share one entry.
   */
  private val rows = mutable.TreeMap.empty[BigDecimal, JsObject]
  private var bytes = 0L

  private def key(row: JsObject): BigDecimal = row.fields(primaryKey) match {
    case JsNumber(v) => v
    case JsString(v) => BigDecimal(v)
    case _ => throw new IllegalArgumentException("invalid bootstrap key")
  }

  private def within(k: BigDecimal): Boolean =
    // The lower bound is exclusive and the upper bound is inclusive: with lower "5" and upper "9",
    // key 5 is outside and key 9 is inside.
    lower.forall(k > BigDecimal(_)) && k <= BigDecimal(upper)

  /**
   * The old row's size is released before the check, so with budget 100 and 90 bytes used,
   * replacing a 30-byte row with a 35-byte one fits (60 + 35).
   */
  private def replace(k: BigDecimal, value: Option[JsObject]): Unit = {
    rows.remove(k).foreach { previous =>
      bytes -= canonical(previous).getBytes(UTF_8).length
    }
    value.foreach { next =>
      val nextBytes = canonical(next).getBytes(UTF_8).length
      require(bytes + nextBytes <= maxBytes, "bootstrap window byte budget exhausted")
      rows(k) = next
      bytes += nextBytes
    }
  }

  def snapshot(values: Vector[JsObject]): Unit = values.foreach { value =>
    val value_key = key(value)
    require(within(value_key), "snapshot outside window")
    replace(value_key, Some(value))
  }

  def event(op: String, k: JsObject, after: Option[JsObject]): Unit = {
    val value_key = key(k)
    // A "u" or "c" event must carry the after image, whose key must match k.
    if (within(value_key)) op match {
      case "d" => replace(value_key, None)
      case "u" | "c" =>
        val next = after.getOrElse(throw new IllegalArgumentException("missing full row image"))
        require(key(next) == value_key)
        replace(value_key, Some(next))
      case _ => throw new IllegalArgumentException("unsupported bootstrap event")
    }
  }

  def result: Vector[JsObject] = rows.values.toVector
}

final case class BootstrapProgress(
    revision: Long = 0L, phase: String = "QUEUED", definition: String = "",
    executionId: String = "", upper: Option[String] = None, planned: Boolean = false,
    nextLower: Option[String] = None, index: Long = 0L, attempt: Int = 0,
    window: Option[String] = None, manifest: Option[String] = None, appliedPage: Int = 0,
    fence: Option[String] = None, deltaAfter: Long = 0L, batchSequence: Long = 0L,
    completionRoot: String = "", recoveryAttempts: Int = 0,
    cancelRequested: Boolean = false, failure: Option[String] = None)
  extends CborSerializable
