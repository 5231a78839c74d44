package app.work

/** A subscription billing period: count units, unit 0 = month, 1 = week, 2 = year, 3 = day. */
open class PeriodValue(val count: Int, val unit: Int) {
    override fun toString(): String = "$count " + when (unit) {
        0 -> "month"
        1 -> "week"
        2 -> "year"
        else -> "day"
    }
}

/** A billing period counted in days (ISO "P<n>D"). */
class DayPeriod(count: Int) : PeriodValue(count, 3)
