/*
 * Reads and writes the cleaner's flags and texts in the "cleaner" preferences file through the
 * application context, so AppContextProvider.init must have run first. Every write goes through
 * apply, so reads in this process see it at once while it reaches disk later. Absent keys fall
 * back to defaults: "100" for the battery level, false for flags, and null for tips and the junk
 * size.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import kotlin.random.Random

/**
 * The cleaner's stored state: battery level and tip, junk size and tip, guide and tool-use flags.
 */
object CleanerPrefs {
    private const val KEY_BATTERY_LEVEL = "battery_level"
    private const val KEY_BATTERY_TIP = "battery_tip"
    const val KEY_BATTERY_TIP_FIXED = "battery_tip_fixed"
    private const val KEY_JUNK_SIZE = "junk_size"
    private const val KEY_JUNK_TIP = "junk_tip"
    private const val KEY_JUNK_CLEANED = "junk_cleaned"
    private const val KEY_GUIDE_SHOWN = "guide_shown"
    private const val KEY_RANDOM_DATA = "random_data"
    /**
     * A prefix: each tool type gets its own key, e.g. type 9 reads and writes "tool_used_9".
     */
    private const val KEY_TOOL_USED = "tool_used_"

    private fun prefs(): SharedPreferences =
        AppContextProvider.getInstance().getContext().getSharedPreferences("cleaner", Context.MODE_PRIVATE)

    private fun putString(key: String, value: String?) = prefs().edit().putString(key, value).apply()

    private fun putBoolean(key: String, value: Boolean) = prefs().edit().putBoolean(key, value).apply()

    fun getBatteryLevel(): String = prefs().getString(KEY_BATTERY_LEVEL, null) ?: "100"

    fun setBatteryLevel(level: String) = putString(KEY_BATTERY_LEVEL, level)

    fun getBatteryTip(): String? = prefs().getString(KEY_BATTERY_TIP, null)

    fun setBatteryTip(tip: String) = putString(KEY_BATTERY_TIP, tip)

    fun isBatteryTipFixed(): Boolean = prefs().getBoolean(KEY_BATTERY_TIP_FIXED, false)

    fun getJunkSize(): String? = prefs().getString(KEY_JUNK_SIZE, null)

    /**
     * Passing null to putString removes the key, so getJunkSize then returns null again.
     */
    fun setJunkSize(size: String?) = putString(KEY_JUNK_SIZE, size)

    fun getJunkTip(): String? = prefs().getString(KEY_JUNK_TIP, null)

    fun setJunkTip(tip: String) = putString(KEY_JUNK_TIP, tip)

    fun isJunkCleaned(): Boolean = prefs().getBoolean(KEY_JUNK_CLEANED, false)

    fun setJunkCleaned(cleaned: Boolean) = putBoolean(KEY_JUNK_CLEANED, cleaned)

    fun isGuideShown(): Boolean = prefs().getBoolean(KEY_GUIDE_SHOWN, false)

    fun setGuideShown(shown: Boolean) = putBoolean(KEY_GUIDE_SHOWN, shown)

    /** Whether the page of this tool type was used (see PenguinViewModel.handleEvent). */
    fun isToolUsed(type: Int): Boolean = prefs().getBoolean(KEY_TOOL_USED + type, false)

    /**
     * This only marks a tool as used; it never writes false.
     */
    fun setToolUsed(type: Int) = putBoolean(KEY_TOOL_USED + type, true)

    /**
     * The wechat clean counts as done once tool type 7 has been used.
     */
    fun isWechatCleaned(): Boolean = isToolUsed(7)

    /** The wechat junk figure (MB) handed to the wechat clean page: drawn once, then kept. */
    fun getRandomData(): Int {
        // The default of 0 marks "not drawn yet", since a drawn value is never below 20.
        val stored = prefs().getInt(KEY_RANDOM_DATA, 0)
        if (stored > 0) return stored
        // The upper bound of nextInt is exclusive, so the figure lies between 20 and 80 MB.
        val drawn = Random.nextInt(20, 81)
        prefs().edit().putInt(KEY_RANDOM_DATA, drawn).apply()
        return drawn
    }
}
