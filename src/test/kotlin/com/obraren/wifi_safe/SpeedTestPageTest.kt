/*
 * Drives the Wi-Fi speed test page under Robolectric against a local HTTP server that each test
 * starts and @After stops. Each test writes the server address into SpeedTester's preferences
 * before the activity is built, then taps the start button. It then runs the main looper with real
 * sleeps, so background transfers can post their results. The cases cover a full run, stopping
 * with a second tap after the view is rebuilt, a closed port, and the number formatting helpers.
 */
package com.obraren.wifi_safe

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.obraren.wifi_safe.view.SpeedMeterView
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.SpeedFormatUtils
import unnamed.SpeedTestServer
import unnamed.SpeedTester
import unnamed.StringUtils

/** The speed test page against the stub SpeedTestServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SpeedTestPageTest {

    /**
     * The current test's server; it stays null when a test points at a closed port instead, and
     * stopServer then does nothing.
     */
    private var server: SpeedTestServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun startServer(bytesPerSecond: Long = 0L): String =
            "http://127.0.0.1:" + SpeedTestServer(bytesPerSecond = bytesPerSecond).also { server = it }.start()

    /** Points the setting at [url] and opens the page. */
    private fun launch(url: String): Activity {
        // commit writes synchronously, so the address is stored before the activity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences(SpeedTester.PREFS, Context.MODE_PRIVATE)
                .edit().putString(SpeedTester.KEY_SERVER, url).commit()
        return Robolectric.buildActivity(WifiSpeedTestActivity::class.java).setup().get()
    }

    /** Runs the main looper while real time passes, until [done] or [ms] have passed; returns done(). */
    private fun runLooper(ms: Long, done: () -> Boolean = { false }): Boolean {
        // Uses idle(), which does not advance the looper clock; only real time passes, and a
        // timeout returns false instead of failing.
        val deadline = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return done()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.texts() = listOf(text(R.id.tv_delay_desc), text(R.id.tv_download_desc), text(R.id.tv_upload_desc))

    private fun Activity.meter() = findViewById<SpeedMeterView>(R.id.view_speed_meter).fraction

    @Test
    fun fullTestShowsSpeedsThenToastThenResultTip() {
        val page = launch(startServer())
        page.findViewById<View>(R.id.tv_start_speed).performClick()
        assertEquals("中止测速", page.text(R.id.tv_start_speed))

        // The toast marks the end of the run; the wait is capped at 10 s of real time.
        assertTrue(runLooper(10_000) { ShadowToast.getLatestToast() != null })
        assertNotEquals("--", page.text(R.id.tv_delay_desc))
        // The download and upload texts must look like "1.50MB/s" and must not be "0B/s"; the
        // delay must have left its "--" placeholder.
        assertTrue(page.texts().drop(1).all { it.matches(Regex("[0-9.]+[KM]?B/s")) && it != "0B/s" })
        assertTrue(page.meter() > 0f)
        assertEquals("开始测速", page.text(R.id.tv_start_speed))
        assertEquals("测速完成", (ShadowToast.getLatestToast().view as TextView).text.toString())

        val tip = page.findViewById<TextView>(R.id.tv_result_tip)
        assertEquals(View.GONE, tip.visibility)
        // runLooper never moved the looper clock, so the tip is still hidden; it shows only after
        // the clock moves 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, tip.visibility)
        assertEquals("您的网速领先全国75%的用户", tip.text.toString())
    }

    @Test
    fun secondTapStopsTheTest() {
        // Throttled to 1 shl 20 bytes per second, so transfers are slow enough that the test is
        // still running at the second tap.
        val page = launch(startServer(bytesPerSecond = 1L shl 20)) as FragmentActivity
        // The page's view is made again, as on a return from the back stack; its new button works.
        val fragment = page.supportFragmentManager.findFragmentById(R.id.speed_container)!!
        // Detaching and attaching with commitNow rebuilds the fragment's view; the button is
        // looked up afterward, so the new view is the one clicked.
        page.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        page.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        val button = page.findViewById<View>(R.id.tv_start_speed)
        button.performClick()
        assertTrue(runLooper(5_000) { page.text(R.id.tv_download_desc) != "--" })
        assertEquals("中止测速", page.text(R.id.tv_start_speed))
        assertTrue(page.meter() > 0f)

        button.performClick()
        // Stopping resets the label and the meter at once; the texts are then watched for a
        // further second to show that no late result changes them, and that no completion toast
        // appears.
        assertEquals("开始测速", page.text(R.id.tv_start_speed))
        assertEquals(0f, page.meter(), 0f)
        val shown = page.texts()
        runLooper(1_000)
        assertEquals(shown, page.texts())
        assertEquals(0f, page.meter(), 0f)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun closedPortShowsNoNetworkToastAndResets() {
        // Binds a free loopback port and closes it through use, so connections to it are refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val page = launch("http://127.0.0.1:$port")
        page.findViewById<View>(R.id.tv_start_speed).performClick()
        // The run counts as over once the label returns to "开始测速"; the no-network toast, the three
        // placeholders and the zero meter show a full reset.
        assertTrue(runLooper(10_000) { page.text(R.id.tv_start_speed) == "开始测速" })
        assertEquals("当前无网络，请检查网络后再试试", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("--", "--", "--"), page.texts())
        assertEquals(0f, page.meter(), 0f)
    }

    @Test
    fun formatsSpeedsAndRoundsHalfUp() {
        // Rounds half up: 2.675 gives "2.68" even though the nearest double lies slightly below
        // 2.675, and 12.3 with 0 decimals gives "12".
        assertEquals("12", StringUtils.formatDouble(12.3, 0))
        assertEquals("2.68", StringUtils.formatDouble(2.675, 2))
        assertEquals("0.50", StringUtils.formatDouble(0.5, 2))
        // formatSpeed returns {text, unit}. A negative speed shows as 0B/s, speeds below 1024 stay
        // in bytes, 1024 switches to KB with two decimals, and 3 shl 19 = 1,572,864 bytes is 1.5
        // MB.
        assertArrayEquals(arrayOf("0B/s", "B/s"), SpeedFormatUtils.formatSpeed(-1L))
        assertArrayEquals(arrayOf("1023B/s", "B/s"), SpeedFormatUtils.formatSpeed(1023L))
        assertArrayEquals(arrayOf("1.00KB/s", "KB/s"), SpeedFormatUtils.formatSpeed(1024L))
        assertArrayEquals(arrayOf("1.50MB/s", "MB/s"), SpeedFormatUtils.formatSpeed(3L shl 19))
    }
}
