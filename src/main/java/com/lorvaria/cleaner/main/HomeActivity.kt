package com.lorvaria.cleaner.main

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.lorvaria.cleaner.R
import com.lorvaria.cleaner.main.fragment.LazyAndroidXFragment
import com.lorvaria.cleaner.main.fragment.PenguinFragment
import com.lorvaria.cleaner.main.fragment.PenguinToolsFragment
import unnamed.AppConfigHolder
import unnamed.EventBusManager
import unnamed.NewUserGuideEvent

/**
 * The launcher page: the clean tab and the tools tab, switched by the bar at the bottom.
 */
class HomeActivity : AppCompatActivity() {
    private val tabs = arrayOf<LazyAndroidXFragment>(PenguinFragment.getInstance(), PenguinToolsFragment.newInstance())
    private var current = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The tabs are made anew with the activity, so no saved fragments are restored beside them.
        super.onCreate(null)
        setContentView(R.layout.activity_home)
        if (AppConfigHolder.isFirstLaunch) {
            EventBusManager.getDefault().postSticky(NewUserGuideEvent())
        }
        supportFragmentManager.beginTransaction()
            .add(R.id.home_container, tabs[0])
            .add(R.id.home_container, tabs[1])
            .hide(tabs[1])
            .commit()
        findViewById<View>(R.id.home_tab_clean).setOnClickListener { showTab(0) }
        findViewById<View>(R.id.home_tab_tools).setOnClickListener { showTab(1) }
    }

    private fun showTab(index: Int) {
        if (index == current) return
        supportFragmentManager.beginTransaction().hide(tabs[current]).show(tabs[index]).commit()
        current = index
    }

    /** The class name of the tab on screen, or null while none is visible. */
    fun getCurrentFragmentName(): String? {
        return tabs.firstOrNull { it.isVisible }?.javaClass?.name
    }

    /**
     * Dims the page except for [view]'s rect, the status bar too when [includeStatusBar]; a tap
     * removes the dim.
     */
    fun highlightView(view: View, includeStatusBar: Boolean) {
        val parent: ViewGroup = if (includeStatusBar) window.decorView as ViewGroup else findViewById(android.R.id.content)
        val viewLocation = IntArray(2)
        val parentLocation = IntArray(2)
        view.getLocationInWindow(viewLocation)
        parent.getLocationInWindow(parentLocation)
        val left = viewLocation[0] - parentLocation[0]
        val top = viewLocation[1] - parentLocation[1]
        val overlay = HighlightOverlay(this, Rect(left, top, left + view.width, top + view.height))
        overlay.setOnClickListener { parent.removeView(overlay) }
        parent.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** Rebuilds the clean tab. */
    fun refreshHome() {
        supportFragmentManager.beginTransaction().detach(tabs[0]).attach(tabs[0]).commit()
    }

    override fun onBackPressed() {
        if (!tabs[current].onBackPressed()) {
            super.onBackPressed()
        }
    }

    /** A dim layer with a clear [hole]. */
    @SuppressLint("ViewConstructor")
    class HighlightOverlay(context: Context, val hole: Rect) : View(context) {
        private val paint = Paint().apply { color = 0xB3000000.toInt() }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            canvas.drawRect(0f, 0f, w, hole.top.toFloat(), paint)
            canvas.drawRect(0f, hole.bottom.toFloat(), w, height.toFloat(), paint)
            canvas.drawRect(0f, hole.top.toFloat(), hole.left.toFloat(), hole.bottom.toFloat(), paint)
            canvas.drawRect(hole.right.toFloat(), hole.top.toFloat(), w, hole.bottom.toFloat(), paint)
        }
    }
}
