/*
 * Keeps one application context for code that has none of its own. init must run before any
 * getInstance call, which throws otherwise.
 */
package unnamed

import android.content.Context

/**
 * Holds the application context; the Application sets it when the process starts.
 */
class AppContextProvider private constructor(private val context: Context) {

    fun getContext(): Context {
        return context
    }

    companion object {
        @Volatile
        private var instance: AppContextProvider? = null

        @JvmStatic
        fun init(context: Context) {
            // The application context is stored rather than the one passed in, so an activity
            // handed in is not kept alive; a second init replaces the first.
            instance = AppContextProvider(context.applicationContext)
        }

        @JvmStatic
        fun getInstance(): AppContextProvider {
            return instance ?: throw IllegalStateException("AppContextProvider.init was not called")
        }
    }
}
