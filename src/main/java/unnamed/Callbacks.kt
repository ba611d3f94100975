package unnamed

import android.view.View

/**
 * What the home list asks of the page that hosts it. Each member has a default, so a page
 * overrides only what it serves.
 */
interface ScanCallback {
    fun onScanFinished() {}

    fun getCurrentPage(): String? = null

    fun highlightView(view: View?, includeStatusBar: Boolean) {}

    fun adjustScrollOffset() {}

    fun refreshHome() {}
}

/** Told by the carousel when the user asks for a new scan. */
interface ScanStateListener {
    fun resetToIdle()
}

class ViewEvents {
    interface Listener {
        fun onViewEvent(v: View?, isDownLoadVersion: Boolean)
    }
}
