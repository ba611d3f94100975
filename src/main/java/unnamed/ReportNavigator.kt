package unnamed

import android.content.Context

object ReportNavigator {
    const val REPORT_PATH = "/boost/JunkCleanReportActivity"

    /**
     * Opens the junk-clean report, telling it where the user came from.
     */
    fun navigate(context: Context, label: String) {
        Router.getInstance().build(REPORT_PATH).withString("scene_form", label).navigation(context)
    }
}
