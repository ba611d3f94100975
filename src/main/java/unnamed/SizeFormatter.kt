package unnamed

import java.util.Locale

object SizeFormatter {

    /**
     * Splits a byte count into its size in MB, with one decimal, and the unit: the header shows
     * both and stores the number as the junk size in MB. 1572864 -> ["1.5", "MB"].
     */
    fun formatFileSize(bytes: Long): Array<String> {
        return arrayOf(String.format(Locale.US, "%.1f", bytes.coerceAtLeast(0) / 1048576.0), "MB")
    }
}
