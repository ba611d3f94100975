package unnamed

import android.content.Context

object ChannelUtils {
    const val KEY_AUDIT_MODE = "audit_mode"

    /**
     * Audit mode is a channel setting: the store-review build shows the reduced header.
     */
    fun isAuditMode(context: Context): Boolean {
        return context.getSharedPreferences("channel", Context.MODE_PRIVATE).getBoolean(KEY_AUDIT_MODE, false)
    }
}
