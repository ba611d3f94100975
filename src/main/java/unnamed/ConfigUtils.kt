package unnamed

import android.content.Context

object ConfigUtils {

    /**
     * Records when a marked menu entry was last shown.
     */
    fun markItem(context: Context) {
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
            .putLong("item_marked_time", System.currentTimeMillis()).apply()
    }
}
