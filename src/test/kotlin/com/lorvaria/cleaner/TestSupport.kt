package com.lorvaria.cleaner

import android.os.Looper
import com.airbnb.lottie.LottieTask
import com.lorvaria.cleaner.main.HomeActivity
import java.time.Duration
import java.util.concurrent.Executor
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts HomeActivity as the launcher does, with Lottie parsing on the calling thread and a new
 * default EventBus, so that pages of earlier tests, never destroyed, receive no events.
 */
fun launchHome(): HomeActivity {
    EventBus::class.java.getDeclaredField("defaultInstance").run { isAccessible = true; set(null, null) }
    LottieTask.EXECUTOR = Executor { it.run() }
    return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
}

/** Runs the main looper, letting its clock and real time pass, until [done] or 10 s. */
fun idleUntil(what: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** The messages logged under [tag]. */
fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }
