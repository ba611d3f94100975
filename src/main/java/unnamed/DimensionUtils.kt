/*
 * Converts dp to pixels with the system density, adding 0.5 so the result rounds to the nearest
 * pixel.
 */
package unnamed

import android.content.res.Resources

object DimensionUtils {

    fun dp2px(dp: Float): Int {
        return (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }

    fun dp2px(dp: Int): Int {
        return dp2px(dp.toFloat())
    }
}
