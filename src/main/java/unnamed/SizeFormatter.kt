package unnamed

import java.util.Locale

object SizeFormatter {
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    /**
     * Splits a byte count into a number and its unit: 1536 -> ["1.5", "KB"], 100 -> ["100", "B"].
     */
    fun formatFileSize(bytes: Long): Array<String> {
        if (bytes < 1024) return arrayOf(bytes.coerceAtLeast(0).toString(), units[0])
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return arrayOf(String.format(Locale.US, "%.1f", value), units[unit])
    }
}
