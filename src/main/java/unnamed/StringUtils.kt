/*
 * Formats doubles as fixed-decimal text; valueOf uses the double's shortest decimal form, so
 * 12.345 rounds up.
 */
package unnamed

import java.math.BigDecimal
import java.math.RoundingMode

object StringUtils {

    /** Rounds half up to [digits] decimals: formatDouble(12.345, 2) = "12.35", formatDouble(12.3, 0) = "12". */
    fun formatDouble(value: Double, digits: Int): String {
        // BigDecimal can't hold NaN or infinity, so these come back as "NaN" or "Infinity".
        if (value.isNaN() || value.isInfinite()) return value.toString()
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).toPlainString()
    }
}
