/*
 * Checks the home screen's tools tab under Robolectric: its entry labels and icons appear once
 * each, even after leaving the tab and coming back, and taps start the expected pages with the
 * expected extras and analytics log lines. An activity carrying "route" meta-data is registered
 * before launch so the WeChat-clean entry has a target. Started intents are then read from the
 * shadow application, and click events from the log written by the statistics stub.
 */
package com.lorvaria.cleaner

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lorvaria.cleaner.main.fragment.PenguinToolsFragment
import com.obraren.wifi_safe.WifiSpeedTestActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ToolsTabTest {

    @Test
    fun toolsTabShowsEntriesOnceAndRoutesTaps() {
        val app = RuntimeEnvironment.getApplication()
        val cleaner = app.getSharedPreferences("cleaner", 0)
        // Registered before launchHome, so this activity is already in the package manager when
        // the tools page builds its entries.
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = app.packageName
            name = "test.WechatPage"
            metaData = Bundle().apply { putString("route", "/boost/PgWhatCleanActivity") }
        })
        val home = launchHome()
        val page = home.supportFragmentManager.fragments.first { it is PenguinToolsFragment }.requireView()
        // Returns the direct children of a container in order; each child is one entry whose
        // tv_info label and iv_icon image are checked.
        fun section(id: Int) = page.findViewById<ViewGroup>(id).let { s -> (0 until s.childCount).map { s.getChildAt(it) } }
        fun showTools() {
            home.findViewById<View>(R.id.home_tab_tools).performClick()
            // Waits until the page is shown and titled "工具", since the tab switch may finish only
            // on a later looper turn.
            idleUntil("tools tab") { page.isShown && page.findViewById<TextView>(R.id.title).text == "工具" }
            val entries = listOf(R.id.flbl_entrance0, R.id.flbl_entrance2, R.id.flbl_entrance3).map(::section)
            assertEquals(
                listOf(listOf("手机加速", "WiFi加速", "超级省电", "手机降温"), listOf("微信专清", "垃圾清理"), listOf("网速测试")),
                entries.map { s -> s.map { it.findViewById<TextView>(R.id.tv_info).text.toString() } })
            assertTrue(entries.flatten().all { it.findViewById<ImageView>(R.id.iv_icon).drawable != null })
        }
        // The tab is shown twice with the clean tab in between, so the exact label lists also
        // prove that returning to the tab adds no entries a second time.
        showTools()
        home.findViewById<View>(R.id.home_tab_clean).performClick()
        idleUntil("clean tab") { !page.isShown }
        showTools()

        val wechat = section(R.id.flbl_entrance2)[0]
        wechat.performClick()
        var intent = shadowOf(app).nextStartedActivity
        assertEquals("微信专清", intent.getStringExtra("scene_form"))
        // The first tap passes the random_data value stored in the "cleaner" preferences, and that
        // value must be positive.
        assertEquals(cleaner.getInt("random_data", 0), intent.getIntExtra("randomData", 0))
        assertTrue(intent.getIntExtra("randomData", 0) > 0)
        // Once tool_used_7 is set and the looper clock moves a second, a second tap sends
        // randomData 0, so the extra follows the flag's value at tap time.
        cleaner.edit().putBoolean("tool_used_7", true).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        wechat.performClick()
        assertEquals(0, shadowOf(app).nextStartedActivity.getIntExtra("randomData", -1))

        section(R.id.flbl_entrance3)[0].performClick()
        intent = shadowOf(app).nextStartedActivity
        // The speed-test entry starts WifiSpeedTestActivity directly and carries no randomData
        // extra.
        assertEquals(WifiSpeedTestActivity::class.java.name, intent.component!!.className)
        assertEquals("网速测试", intent.getStringExtra("scene_form"))
        assertFalse(intent.hasExtra("randomData"))
        // Each tap logs "click 清理TAB <label>" through the statistics stub; the WeChat entry was
        // tapped twice, so two such lines are expected.
        val clicks = logs("StatisticsHelper")
        assertEquals(2, clicks.count { it == "click 清理TAB 微信专清" })
        assertTrue(clicks.contains("click 清理TAB 网速测试"))
    }
}
