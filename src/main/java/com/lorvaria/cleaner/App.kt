/*
 * Sets up the process on start: the context holder comes first, since the first-launch check reads
 * preferences through it.
 */
package com.lorvaria.cleaner

import android.app.Application
import unnamed.AppConfigHolder
import unnamed.AppContextProvider

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        AppContextProvider.init(this)
        AppConfigHolder.storeFirstLaunchTime()
    }
}
