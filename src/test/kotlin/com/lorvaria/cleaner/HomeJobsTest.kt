package com.lorvaria.cleaner

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvaria.cleaner.main.HomeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.AutoPermissionEvent
import unnamed.AutoPermissionHelper
import unnamed.EventBusManager

private val app get() = RuntimeEnvironment.getApplication()
private fun prefs(name: String) = app.getSharedPreferences(name, 0)
private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
private fun View.children() = (0 until (this as ViewGroup).childCount).map { getChildAt(it) }
private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

/** Declares a stand-in page for [route], so the Router starts it and its extras can be read. */
private fun declarePage(route: String) = shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
    packageName = app.packageName
    name = "test.Page"
    metaData = Bundle().apply { putString("route", route) }
})

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    private fun overlays(home: HomeActivity) = home.window.decorView.children().filterIsInstance<HomeActivity.HighlightOverlay>()

    private fun drawableRes(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun batteryLevelIsStoredAndShownUnlessTipFixed() {
        fun battery(level: Int) = Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
        @Suppress("DEPRECATION") app.sendStickyBroadcast(battery(57))
        val home = launchHome()
        idleUntil("header tip") { prefs("cleaner").getString("battery_tip", null) == "电量57%" }
        assertEquals("电量57%", home.findViewById<View>(R.id.home_pg_tools_recycle).children()[0].text(R.id.item_tip))
        prefs("cleaner").edit().putBoolean("battery_tip_fixed", true).commit()
        app.sendBroadcast(battery(30))
        idleUntil("level") { prefs("cleaner").getString("battery_level", null) == "30" }
        idleFor(50)
        assertEquals("电量57%", prefs("cleaner").getString("battery_tip", null))
    }

    @Test
    fun settingsIconFollowsPermissionAndRoutes() {
        val home = launchHome()
        val icon = home.findViewById<ImageView>(R.id.icpg_setting)
        assertEquals(View.VISIBLE, icon.visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.icpg_setting_tip).visibility)
        assertEquals(R.drawable.icon_navbar_icon_navbar_limit, drawableRes(icon))
        icon.performClick()
        assertTrue(logs("Router").contains("no page for /permission/AutoPermissionActivity"))
        assertTrue(logs("StatisticsHelper").contains("click 清理TAB 权限引导入口"))
        assertNull(shadowOf(app).nextStartedActivity)
        val event = "PermissionAuthority authority_type 存储权限 authority_state %s authority_way 自动授权"
        EventBusManager.getDefault().postSticky(AutoPermissionEvent(AutoPermissionHelper.STORAGE))
        assertTrue(logs("StatisticsHelper").contains(event.format("授权失败")))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        EventBusManager.getDefault().postSticky(AutoPermissionEvent(AutoPermissionHelper.STORAGE))
        assertTrue(logs("StatisticsHelper").contains(event.format("授权成功")))
        assertEquals(R.drawable.icon_navbar_icon_setting, drawableRes(icon))
        assertEquals(View.VISIBLE, icon.visibility)
        idleFor(1000)
        icon.performClick()
        assertTrue(logs("Router").contains("no page for /main/SettingActivity"))
    }

    @Test
    fun firstLaunchGuideHighlightsCleanSpaceOnce() {
        val home = launchHome()
        idleUntil("guide") { overlays(home).isNotEmpty() }
        val space = home.findViewById<View>(R.id.group_clean_space)
        val at = IntArray(2).also { space.getLocationInWindow(it) }
        assertTrue(space.width > 0)
        assertEquals(Rect(at[0], at[1], at[0] + space.width, at[1] + space.height), overlays(home).single().hole)
        overlays(home).single().performClick()
        assertTrue(overlays(home).isEmpty())
        val again = launchHome()
        idleFor(1000)
        assertTrue(overlays(home).isEmpty() && overlays(again).isEmpty())
    }

    @Test
    fun scrollingFadesInTitleBarAndBackReturnsToTop() {
        val home = launchHome()
        val list = home.findViewById<RecyclerView>(R.id.content_recycler_view)
        val bar = home.findViewById<View>(R.id.pg_title_bar).background
        val back = home.findViewById<View>(R.id.icpg_back)
        idleUntil("list") { list.childCount > 0 }
        assertEquals(0, bar.alpha)
        list.scrollBy(0, 5000)
        assertTrue("alpha ${bar.alpha}", bar.alpha >= 200)
        assertEquals(View.VISIBLE, back.visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.icpg_setting).visibility)
        back.performClick()
        idleUntil("top") { !list.canScrollVertically(-1) }
        assertEquals(View.GONE, back.visibility)
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun bottomRowCountsDaysSinceFirstLaunch() {
        prefs("app_config").edit().putLong("first_launch_time", System.currentTimeMillis() - 3 * 86_400_000L).commit()
        val home = launchHome()
        idleUntil("bottom") { home.findViewById<View>(R.id.pg_bottom_save_title) != null }
        assertEquals("- 企鹅清理已为你守护3天 -", home.window.decorView.text(R.id.pg_bottom_save_title))
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp")
    fun toolsRowShowsFourEntriesAndRoutesTap() {
        declarePage("/boost/PgWhatCleanActivity")
        val home = launchHome()
        val rows = home.findViewById<View>(R.id.home_pg_tools_recycle).children()
        assertEquals(listOf("超级省电", "WiFi加速", "微信专清", "手机降温"), rows.map { it.text(R.id.item_title) })
        assertEquals(listOf("优化", "加速", "清理", "降温"), rows.map { it.text(R.id.item_btn) })
        val tips = rows.map { it.text(R.id.item_tip)!! }
        assertEquals(listOf("电量100%", "可网络加速"), tips.take(2))
        assertTrue(tips[2], tips[2].matches(Regex("可清理\\d+\\.\\d\\d MB")))
        assertTrue(tips[3], tips[3].matches(Regex("可降低([1-9]|10)℃")))
        rows[2].performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("微信专清", intent.getStringExtra("scene_form"))
        assertEquals(prefs("cleaner").getInt("random_data", 0), intent.getIntExtra("randomData", 0))
        assertTrue(intent.getIntExtra("randomData", 0) > 0)
        assertTrue(logs("StatisticsHelper").contains("click 清理TAB 微信专清"))
    }
}
