package unnamed

import androidx.core.content.ContextCompat

object ColorUtils {

    fun getColor(colorRes: Int): Int {
        return ContextCompat.getColor(AppContextProvider.getInstance().getContext(), colorRes)
    }

    /**
     * The dimension in pixels, or [defaultPx] when the resource is missing.
     */
    fun getDimension(dimenRes: Int, defaultPx: Int): Float {
        return try {
            AppContextProvider.getInstance().getContext().resources.getDimension(dimenRes)
        } catch (e: Exception) {
            defaultPx.toFloat()
        }
    }
}
