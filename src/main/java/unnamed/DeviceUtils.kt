/*
 * Reports how much of the device's memory is in use as a whole-number percent string.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context

object DeviceUtils {

    /**
     * The share of memory in use, e.g. "63%".
     */
    fun getUsedPercentValue(context: Context): String {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        if (info.totalMem <= 0) return "0%"
        // Multiplying before dividing keeps precision, and integer division rounds down: 8 GB
        // total with 3 GB free gives 500 / 8 = 62%.
        return "${(info.totalMem - info.availMem) * 100 / info.totalMem}%"
    }
}
