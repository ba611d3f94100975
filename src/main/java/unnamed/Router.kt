/*
 * Turns a route into a started activity: build() wraps the path in a Postcard, withString and
 * withInt gather extras into that Postcard's Bundle, and navigation() finds the declaring activity
 * and starts it with those extras.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.lorvaria.base.utils.LogUtils

/**
 * Opens pages by route. The manifest is the registry: an activity declares its route in a
 * meta-data named "route". A route no activity of this app declares is logged and opens nothing.
 */
class Router private constructor() {

    fun build(path: String): Postcard {
        return Postcard(path)
    }

    class Postcard(private val path: String) {
        private val extras = Bundle()

        fun withString(key: String, value: String?): Postcard {
            extras.putString(key, value)
            return this
        }

        fun withInt(key: String, value: Int): Postcard {
            extras.putInt(key, value)
            return this
        }

        fun navigation(context: Context = AppContextProvider.getInstance().getContext()) {
            val activities = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_ACTIVITIES or PackageManager.GET_META_DATA
            ).activities
            // The first activity whose route matches wins; activities without meta-data are
            // skipped.
            val page = activities?.firstOrNull { it.metaData?.getString("route") == path }
            if (page == null) {
                LogUtils.log("Router", "no page for", path)
                return
            }
            val intent = Intent().setClassName(context, page.name).putExtras(extras)
            // Starting an activity from a context that isn't an activity needs
            // FLAG_ACTIVITY_NEW_TASK; the default application context is such a case.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    companion object {
        /**
         * One Router is made with the class and shared by every caller.
         */
        private val instance = Router()

        @JvmStatic
        fun getInstance(): Router {
            return instance
        }
    }
}
