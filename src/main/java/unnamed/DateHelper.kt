package unnamed

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

object DateHelper {

    /**
     * Calendar days from [start] to [end] in the local time zone: 0 on the same day.
     */
    fun daysBetween(start: Date, end: Date): Int {
        return TimeUnit.MILLISECONDS.toDays(startOfDay(end) - startOfDay(start) + TimeUnit.HOURS.toMillis(12)).toInt()
    }

    private fun startOfDay(date: Date): Long {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }
}
