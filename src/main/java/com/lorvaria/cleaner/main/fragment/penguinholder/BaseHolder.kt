/*
 * Base list holder that keeps the label from its last bind, storing an empty string for null.
 */
package com.lorvaria.cleaner.main.fragment.penguinholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var label: String = ""

    open fun bind(data: Any?, label: String?) {
        this.label = label ?: ""
    }
}
