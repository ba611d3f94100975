package com.lorvaria.cleaner.main.model

import android.content.pm.ApplicationInfo
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvaria.cleaner.main.data.HomeTopScanData
import java.io.File
import kotlin.concurrent.thread
import unnamed.AppContextProvider
import unnamed.CleanerPrefs
import unnamed.DeviceUtils

/**
 * The clean tab's state, shared by the fragment and its holders within one activity: the junk scan
 * over the installed apps, the battery level, the menu tips and the phone's score.
 */
class PenguinViewModel : ViewModel() {
    /** The type of the last tool page used; observers rebind their tips. */
    val refreshEvent = MutableLiveData<Int>()
    val batteryData = MutableLiveData<String>()
    val topScanData = MutableLiveData<HomeTopScanData>()

    private val context = AppContextProvider.getInstance().getContext()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var apps: List<ApplicationInfo> = emptyList()

    @Volatile
    private var scanThread: Thread? = null

    /** 70, plus 5 for each tool page used. */
    val score: String
        get() = (70 + 5 * TOOL_TYPES.count { CleanerPrefs.isToolUsed(it) }).toString()

    fun loadData() {
        apps = context.packageManager.getInstalledApplications(0)
    }

    /**
     * Scans on a background thread: state 1 for each app, adding up the files in its cache folder on
     * external storage, then this app's own cache folder, then state 2 with the total. Every state
     * reaches the observers; a newer scan or release() ends this one.
     */
    fun startScan() {
        val scanApps = apps
        val scan = thread(start = false, name = "junk-scan") {
            val me = Thread.currentThread()
            val pm = context.packageManager
            val external = Environment.getExternalStorageDirectory()
            var total = 0L
            for (app in scanApps) {
                if (scanThread != me) return@thread
                post(HomeTopScanData(total, 1, app.loadLabel(pm).toString(), app.packageName), me)
                total += sizeOf(File(external, "Android/data/${app.packageName}/cache"))
            }
            total += sizeOf(context.cacheDir)
            post(HomeTopScanData(total, 2, "", ""), me)
        }
        scanThread = scan
        scan.start()
    }

    private fun post(data: HomeTopScanData, scan: Thread) {
        mainHandler.post {
            if (scanThread == scan) topScanData.value = data
        }
    }

    private fun sizeOf(dir: File): Long {
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    /** Stops a running scan. */
    fun release() {
        scanThread = null
    }

    fun getTipText(type: Int): String? {
        return when (type) {
            9 -> if (CleanerPrefs.isJunkCleaned()) "已清理垃圾" else CleanerPrefs.getJunkTip() ?: "待扫描"
            10 -> if (CleanerPrefs.isToolUsed(10)) "已加速" else "内存已用" + DeviceUtils.getUsedPercentValue(context)
            7 -> if (CleanerPrefs.isWechatCleaned()) "已清理" else "可清理${CleanerPrefs.getRandomData()}MB"
            15 -> if (CleanerPrefs.isToolUsed(15)) "已加速" else "可网络加速"
            2 -> CleanerPrefs.getBatteryTip() ?: "电量${CleanerPrefs.getBatteryLevel()}%"
            1 -> if (CleanerPrefs.isToolUsed(1)) "已降温" else "可降温"
            else -> null
        }
    }

    /** Records that the page of [type] was used (9: the junk is cleaned) and refreshes the tips. */
    fun handleEvent(type: Int) {
        CleanerPrefs.setToolUsed(type)
        if (type == 9) {
            CleanerPrefs.setJunkCleaned(true)
        }
        refreshEvent.value = type
    }

    override fun onCleared() {
        release()
    }

    companion object {
        private val TOOL_TYPES = intArrayOf(10, 9, 7, 15, 2, 1)
    }
}
