package unnamed

import android.os.SystemClock
import android.view.View

object ClickUtils {

    /**
     * Sets a click listener that drops a click coming within [interval] ms of the last one taken.
     */
    fun setOnSingleClickListener(view: View, listener: View.OnClickListener, interval: Long = 500) {
        var lastClick: Long? = null
        view.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            val last = lastClick
            if (last == null || now - last >= interval) {
                lastClick = now
                listener.onClick(it)
            }
        }
    }
}
