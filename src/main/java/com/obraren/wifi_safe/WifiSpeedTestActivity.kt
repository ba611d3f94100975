/*
 * Hosts the speed test screen by putting a SpeedTestFragment into its container.
 */
package com.obraren.wifi_safe

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.obraren.wifi_safe.fragment.SpeedTestFragment

/**
 * The speed test page (route "/wifi/WifiSpeedTestActivity"): hosts SpeedTestFragment.
 */
class WifiSpeedTestActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_speed_test)
        // Only on a fresh start: after recreation the fragment manager restores the earlier
        // fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.speed_container, SpeedTestFragment())
                    .commit()
        }
    }
}
