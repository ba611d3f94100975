/*
 * Footer holder that, once at construction, writes into its title how many days
 * DateHelper.daysBetween counts from AppConfigHolder's first launch time to now. bind does not
 * refresh it, so the count stays as it was when the holder was created.
 */
package com.lorvaria.cleaner.main.fragment.penguinholder

import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.AppUtils
import com.lorvaria.cleaner.R
import java.util.Date
import unnamed.AppConfigHolder
import unnamed.DateHelper

class BottomHolder(itemView: View) : BaseHolder(itemView) {

    init {
        showSaveDays()
    }

    private fun showSaveDays() {
        val appName = AppUtils.getAppName()
        val saveTitleView =
            itemView.findViewById<TextView>(R.id.pg_bottom_save_title)
        if (saveTitleView != null) {
            val days =
                DateHelper.daysBetween(Date(AppConfigHolder.getFirstLaunchTime()), Date(System.currentTimeMillis()))
            saveTitleView.text = "- " + appName + "已为你守护" + days + "天" + " -"
        }
    }
}
