/*
 * Tests three shared helpers under Robolectric: the single-click guard, the megabyte size
 * formatter and the calendar-day difference.
 */
package unnamed

import android.os.Looper
import android.view.View
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedRulesTest {

    @Test
    fun singleClickDropsClicksWithinTheInterval() {
        var taken = 0
        val view = View(RuntimeEnvironment.getApplication())
        ClickUtils.setOnSingleClickListener(view, View.OnClickListener { taken++ }, interval = 1000)
        fun clickAfter(ms: Long): Int {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            view.performClick()
            return taken
        }
        // With gaps of 0, 0, 999, 1 and 500 ms, the first click counts and the clicks at 0 and 999
        // ms after it are dropped. The click at 1000 ms counts, and the one 500 ms later is
        // dropped, so the interval runs from the last accepted click.
        assertEquals(listOf(1, 1, 1, 2, 2), listOf(0L, 0L, 999L, 1L, 500L).map(::clickAfter))
    }

    @Test
    fun sizeFormatterGivesMegabytesWithOneDecimal() {
        // 51,199 bytes is under 0.05 MB and shows 0.0; 1,048,575 is one byte short of 1 MB and
        // rounds to 1.0; 3 shl 30 stays in megabytes as 3072.0; a negative size shows 0.0.
        val sizes = listOf(-5L, 0L, 51_199L, 1_048_575L, 1_572_864L, 3L shl 30)
        assertEquals(
            listOf("0.0 MB", "0.0 MB", "0.0 MB", "1.0 MB", "1.5 MB", "3072.0 MB"),
            sizes.map { SizeFormatter.formatFileSize(it).joinToString(" ") })
    }

    @Test
    fun daysBetweenCountsCalendarDays() {
        val zone = TimeZone.getDefault()
        // The zone is restored in finally, so other tests keep it; the format created after this
        // line parses in New York time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
            fun days(from: String, to: String) = DateHelper.daysBetween(format.parse(from)!!, format.parse(to)!!)
            // Counts calendar dates, not 24-hour spans: nearly a full day on one date gives 0, and
            // two minutes across midnight gives 1.
            assertEquals(0, days("2024-05-02 00:01", "2024-05-02 23:59"))
            assertEquals(1, days("2024-05-02 23:59", "2024-05-03 00:01"))
            // Over the 23-hour spring-forward day and the 25-hour fall-back day.
            assertEquals(2, days("2024-03-09 12:00", "2024-03-11 00:30"))
            // 24 h 40 min pass across the 25-hour day, yet the count is 1; the case above spans
            // 35.5 h and gives 2.
            assertEquals(1, days("2024-11-03 00:30", "2024-11-04 00:10"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
