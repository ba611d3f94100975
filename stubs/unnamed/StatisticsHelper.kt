// Stand-in for the analytics SDK: writes each event to the log (tag "StatisticsHelper") and sends nothing.
package unnamed

import com.lorvaria.base.utils.LogUtils

object StatisticsHelper {
    private const val TAG = "StatisticsHelper"

    fun trackClick(page: String, name: String) {
        LogUtils.log(TAG, "click", page, name)
    }

    fun trackEvent(event: String, vararg properties: String) {
        LogUtils.log(TAG, event, *properties)
    }
}
