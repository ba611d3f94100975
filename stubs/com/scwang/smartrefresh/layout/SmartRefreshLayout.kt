// Stand-in for the pull-to-refresh library's SmartRefreshLayout (not served by a registry): a plain
// FrameLayout that keeps the refresh switches and listener and never starts a refresh by itself.
package com.scwang.smartrefresh.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import unnamed.OnRefreshListener
import unnamed.RefreshLayout

class SmartRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), RefreshLayout {
    private var refreshEnabled = true
    private var loadMoreEnabled = true
    private var listener: OnRefreshListener? = null

    fun setEnableRefresh(enabled: Boolean): RefreshLayout {
        refreshEnabled = enabled
        return this
    }

    fun setEnableLoadMore(enabled: Boolean): RefreshLayout {
        loadMoreEnabled = enabled
        return this
    }

    fun setOnRefreshListener(listener: OnRefreshListener): RefreshLayout {
        this.listener = listener
        return this
    }
}
