package unnamed

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

object TitleBarHelper {

    /**
     * The title text colour and the bar's background colour.
     */
    fun getColors(titleBar: View?): Pair<Int, Int> {
        val drawColor = (titleBar?.background as? ColorDrawable)?.color ?: Color.WHITE
        return Pair(Color.WHITE, drawColor)
    }
}
