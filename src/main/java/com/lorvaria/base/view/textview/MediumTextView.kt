/*
 * Gives a text view the weight-500 form of the typeface it already has, set once when the view is
 * made.
 */
package com.lorvaria.base.view.textview

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView drawn in medium (500) weight.
 */
class MediumTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    init {
        // The weighted Typeface.create overload needs API 28; false keeps the face upright.
        typeface = Typeface.create(typeface, 500, false)
    }
}
