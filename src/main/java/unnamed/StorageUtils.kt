package unnamed

import android.content.Context
import android.os.StatFs

object StorageUtils {

    /**
     * The share of internal storage in use, e.g. "45%".
     */
    fun queryUsedStorage(context: Context): String {
        val stat = StatFs(context.filesDir.absolutePath)
        if (stat.totalBytes <= 0) return "0%"
        return "${(stat.totalBytes - stat.availableBytes) * 100 / stat.totalBytes}%"
    }
}
