package com.lorvaria.cleaner.main.fragment.penguinholder

import android.view.View

/** The news row that may close the home list. */
class MurphyNewsHolder(itemView: View) : BaseHolder(itemView) {

    /** Whether a touch at the screen point lies inside this row. */
    fun isTouchInside(rawX: Float, rawY: Float): Boolean {
        val location = IntArray(2)
        itemView.getLocationOnScreen(location)
        return rawX >= location[0] && rawX < location[0] + itemView.width &&
                rawY >= location[1] && rawY < location[1] + itemView.height
    }
}
