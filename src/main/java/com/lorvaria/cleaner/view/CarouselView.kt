package com.lorvaria.cleaner.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.lorvaria.cleaner.R
import unnamed.ScanStateListener

/**
 * The cleaned header: the header image with the phone's score. A tap asks for a new scan.
 */
class CarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private var scanStateListener: ScanStateListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_carousel, this, true)
        setOnClickListener { scanStateListener?.resetToIdle() }
    }

    fun setScore(score: String) {
        findViewById<TextView>(R.id.carouse_score).text = score
    }

    fun setScanStateListener(listener: ScanStateListener) {
        scanStateListener = listener
    }
}
