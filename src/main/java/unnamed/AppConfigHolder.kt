package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * App-wide configuration kept in SharedPreferences.
 */
object AppConfigHolder {
    private const val KEY_FIRST_LAUNCH_TIME = "first_launch_time"
    const val KEY_FEATURE_UNLOCKED = "feature_unlocked"
    const val KEY_HIDE_SETTING = "hide_setting"
    private const val KEY_HAS_PERMISSION = "has_permission"

    /** True in the process that stored the first-launch time, i.e. on the app's first launch. */
    var isFirstLaunch = false
        private set

    fun prefs(): SharedPreferences =
        AppContextProvider.getInstance().getContext().getSharedPreferences("app_config", Context.MODE_PRIVATE)

    /** Stores the first-launch time once; later launches keep the first value. */
    fun storeFirstLaunchTime() {
        isFirstLaunch = !prefs().contains(KEY_FIRST_LAUNCH_TIME)
        if (isFirstLaunch) {
            prefs().edit().putLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis()).apply()
        }
    }

    fun getFirstLaunchTime(): Long = prefs().getLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis())

    fun isFeatureUnlocked(): Boolean = prefs().getBoolean(KEY_FEATURE_UNLOCKED, false)

    fun isHideSetting(): Boolean = prefs().getBoolean(KEY_HIDE_SETTING, false)

    fun setHasPermission(granted: Boolean) {
        prefs().edit().putBoolean(KEY_HAS_PERMISSION, granted).apply()
    }
}
