// Stand-in for the pull-to-refresh library's RefreshLayout and OnRefreshListener types.
package unnamed

interface RefreshLayout

interface OnRefreshListener {
    fun onRefresh(refreshLayout: RefreshLayout)
}
