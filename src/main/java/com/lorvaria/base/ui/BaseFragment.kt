package com.lorvaria.base.ui

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    /**
     * Whether the hosting page may be closed by a swipe from the edge.
     */
    open val isSwipeBackEnabled: Boolean
        get() = true
}
