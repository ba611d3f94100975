package com.lorvaria.cleaner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorvaria.cleaner.main.HomeActivity
import com.obraren.wifi_safe.WifiSpeedTestActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.Router
import unnamed.SpeedTestServer
import unnamed.SpeedTester

/**
 * The start: `mvn -B -ntp test -Dtest=AppStart`. Opens the app as a user would, lets the junk scan
 * run, switches to the tools tab, runs one speed test against the stand-in server on 127.0.0.1, and
 * saves each screen to target/start-*.png, printing its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val home = launchHome()
        idleUntil("junk scan") { home.text(R.id.group_clean_2_bottom_tip) == "一键清理" }
        home.overlay()?.performClick()
        save(home, "home")

        home.findViewById<View>(R.id.home_tab_tools).performClick()
        idleUntil("tools tab") { home.text(R.id.title) == "工具" }
        save(home, "tools")

        val server = SpeedTestServer()
        val port = server.start()
        RuntimeEnvironment.getApplication().getSharedPreferences(SpeedTester.PREFS, 0).edit()
            .putString(SpeedTester.KEY_SERVER, "http://127.0.0.1:$port").commit()
        Router.getInstance().build("/wifi/WifiSpeedTestActivity").navigation()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val speed = Robolectric.buildActivity(WifiSpeedTestActivity::class.java, intent).setup().get()
        speed.findViewById<View>(R.id.tv_start_speed).performClick()
        idleUntil("speed test") {
            speed.text(R.id.tv_start_speed) == "开始测速" && speed.text(R.id.tv_download_desc) != "--"
        }
        save(speed, "speed")
        server.stop()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    private fun HomeActivity.overlay() = (window.decorView as ViewGroup).let { decor ->
        (0 until decor.childCount).map { decor.getChildAt(it) }.firstOrNull { it is HomeActivity.HighlightOverlay }
    }

    private fun save(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name: " + texts(root).joinToString(" | "))
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
