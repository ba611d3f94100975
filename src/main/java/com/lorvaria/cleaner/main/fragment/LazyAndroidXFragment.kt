package com.lorvaria.cleaner.main.fragment

import android.view.View
import androidx.fragment.app.Fragment

/**
 * A tab of HomeActivity, which shows and hides its tabs. Each time the tab is shown it gets
 * onFragmentShow, lazyLoad (when isLazyLoadable) and onLazyLoad; each time it is hidden or paused,
 * onFragmentHide.
 */
open class LazyAndroidXFragment : Fragment() {

    open fun isLazyLoadable(): Boolean {
        return true
    }

    open fun lazyLoad() {
    }

    open fun onLazyLoad() {
    }

    open fun onFragmentShow() {
    }

    open fun onFragmentHide() {
    }

    open fun getPageName(): String? {
        return javaClass.simpleName
    }

    /** Returns true when the tab handled the back press. */
    open fun onBackPressed(): Boolean {
        return false
    }

    open fun askPermissionResult(permission: Int) {
    }

    fun <T : View> findViewById(id: Int): T {
        return requireView().findViewById(id)
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) show()
    }

    override fun onPause() {
        super.onPause()
        if (!isHidden) onFragmentHide()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!isResumed) return
        if (hidden) onFragmentHide() else show()
    }

    private fun show() {
        onFragmentShow()
        if (isLazyLoadable()) lazyLoad()
        onLazyLoad()
    }
}
