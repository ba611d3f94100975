package unnamed

object SpeedFormatUtils {

    /**
     * Formats a speed for display: [0] is the readable text ("1.50MB/s"), [1] its unit ("MB/s").
     * Negative speeds show as 0.
     */
    fun formatSpeed(bytesPerSecond: Long): Array<String> {
        val speed = bytesPerSecond.coerceAtLeast(0L).toDouble()
        val (value, unit, digits) = when {
            speed < 1024 -> Triple(speed, "B/s", 0)
            speed < 1024 * 1024 -> Triple(speed / 1024, "KB/s", 2)
            else -> Triple(speed / 1024 / 1024, "MB/s", 2)
        }
        return arrayOf(StringUtils.formatDouble(value, digits) + unit, unit)
    }
}
