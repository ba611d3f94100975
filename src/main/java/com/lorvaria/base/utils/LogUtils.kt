package com.lorvaria.base.utils

import android.util.Log

object LogUtils {

    /**
     * Writes the parts, separated by spaces, as one debug line under the tag.
     */
    @JvmStatic
    fun log(tag: String, vararg msg: Any?) {
        Log.d(tag, msg.joinToString(" "))
    }
}
