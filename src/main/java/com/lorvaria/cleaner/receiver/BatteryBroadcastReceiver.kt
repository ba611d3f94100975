package com.lorvaria.cleaner.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager

/**
 * Turns battery broadcasts into level callbacks: each battery change reports the level in percent,
 * plugging or unplugging the charger reports the charging state, a low or okay battery a change.
 */
class BatteryBroadcastReceiver(private val callback: Callback) : BroadcastReceiver() {
    private var level = -1

    interface Callback {
        fun onChargingChanged(level: Int, isCharging: Boolean)
        fun onLevelChanged(level: Int)
        fun onLevelUpdated(level: Int)
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BATTERY_CHANGED -> {
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (if (scale > 0) scale else 100)
                callback.onLevelUpdated(level)
            }
            Intent.ACTION_POWER_CONNECTED -> if (level >= 0) callback.onChargingChanged(level, true)
            Intent.ACTION_POWER_DISCONNECTED -> if (level >= 0) callback.onChargingChanged(level, false)
            Intent.ACTION_BATTERY_LOW, Intent.ACTION_BATTERY_OKAY -> if (level >= 0) callback.onLevelChanged(level)
        }
    }
}
