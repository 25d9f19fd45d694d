package cn.obrotro.magic.workflow.scheduler

import cn.obrotro.magic.common.CborSerializable

import java.time.temporal.ChronoUnit
import java.time.{ LocalDateTime, ZoneOffset }
import scala.annotation.tailrec

/** Fire times of cron schedules, in UTC so that every node computes the same instants. */
object ScheduleCalculator:
  /**
   * A Quartz-style cron expression of six fields: seconds, minutes, hours, day of month, month
   * (1-12) and day of week (1-7, Sunday = 1). A field is `*` or `?` (any), or a comma list of
   * values and ranges `a-b`, each optionally stepped by `/n` (`a/n` runs from a to the maximum).
   */
  final case class CronSchedule(expression: String) extends CborSerializable

  private val bounds = Vector((0, 59), (0, 59), (0, 23), (1, 31), (1, 12), (1, 7))

  private def parse(expression: String): Vector[Set[Int]] =
    val fields = expression.trim.split("\\s+").toVector
    require(fields.size == 6, s"cron expression needs six fields: $expression")
    fields.zip(bounds).map { case (field, (low, high)) =>
      field.split(',').toSet.flatMap { part =>
        val (range, step) = part.split('/') match
          case Array(r) => (r, 1)
          case Array(r, s) => (r, s.toInt)
          case _ => throw new IllegalArgumentException(s"bad cron field: $field")
        val (from, to) = range match
          case "*" | "?" => (low, high)
          case r if r.contains('-') => val Array(a, b) = r.split('-'); (a.toInt, b.toInt)
          case r => (r.toInt, if step > 1 then high else r.toInt)
        require(low <= from && from <= to && to <= high && step > 0, s"bad cron field: $field")
        from to to by step
      }
    }

  /** The first fire time, in epoch millis, strictly after `after`; None if none comes within five years. */
  def next(schedule: CronSchedule, after: Long): Option[Long] =
    val Vector(seconds, minutes, hours, days, months, weekdays) = parse(schedule.expression)
    val start = LocalDateTime.ofEpochSecond(Math.floorDiv(after, 1000L) + 1, 0, ZoneOffset.UTC)
    val limit = start.plusYears(5)
    @tailrec def from(t: LocalDateTime): Option[Long] =
      if !t.isBefore(limit) then None
      else if !months(t.getMonthValue) then from(t.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1).plusMonths(1))
      else if !days(t.getDayOfMonth) || !weekdays(t.getDayOfWeek.getValue % 7 + 1) then from(t.truncatedTo(ChronoUnit.DAYS).plusDays(1))
      else if !hours(t.getHour) then from(t.truncatedTo(ChronoUnit.HOURS).plusHours(1))
      else if !minutes(t.getMinute) then from(t.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1))
      else if !seconds(t.getSecond) then from(t.plusSeconds(1))
      else Some(t.toEpochSecond(ZoneOffset.UTC) * 1000L)
    from(start)
