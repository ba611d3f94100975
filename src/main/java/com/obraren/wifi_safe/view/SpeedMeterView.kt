/*
 * Draws a gauge as two arcs on one centred square oval: a faint full track, and a coloured arc
 * whose sweep is fraction times the track's. updateView stores the clamped fraction and asks for a
 * redraw, and reset draws the empty gauge.
 */
package com.obraren.wifi_safe.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The speed gauge: a 270° track open at the bottom and a progress arc over it whose sweep follows
 * the fraction given to updateView.
 */
class SpeedMeterView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var fraction = 0f
        private set

    /**
     * The stroke is 12dp in pixels; the oval is inset by half a stroke on each side so the
     * round-capped arc stays inside the view.
     */
    private val stroke = 12 * resources.displayMetrics.density
    private val trackPaint = arcPaint(0x33FFFFFF)
    private val progressPaint = arcPaint(Color.parseColor("#FF01A8FF"))
    private val oval = RectF()

    private fun arcPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
        this.color = color
    }

    fun updateView(fraction: Float) {
        // NaN becomes 0 and other values are clamped, e.g. 1.4 draws a full arc and -0.2 draws
        // only the track.
        this.fraction = if (fraction.isNaN()) 0f else fraction.coerceIn(0f, 1f)
        invalidate()
    }

    fun reset() {
        updateView(0f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The side of the largest square inside the padding, centred in the space left over: a
        // 300x200 view with no padding gives size 200 and a left offset of 50.
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2f + stroke / 2
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2f + stroke / 2
        oval.set(left, top, left + size - stroke, top + size - stroke)
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, trackPaint)
        if (fraction > 0f) canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * fraction, false, progressPaint)
    }

    companion object {
        /**
         * Angles run clockwise from three o'clock, so starting at 135° and sweeping 270° leaves
         * the 90° gap centred at the bottom.
         */
        private const val START_ANGLE = 135f
        private const val SWEEP_ANGLE = 270f
    }
}
