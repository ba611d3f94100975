/*
 * Builds the tools page: three fixed lists of menu entries, filled when the fragment is
 * constructed, become item views inside three FlexboxLayout containers when lazyLoad runs. Each
 * item shows a Lottie icon and its title. A click routes through Router to the entry's path with
 * its scene as an extra, then records the click under tabName. Within each container, items appear
 * in the order init adds them, and the remaining interface overrides are empty or return fixed
 * values.
 */
package com.lorvaria.cleaner.main.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.lorvaria.cleaner.R
import com.google.android.flexbox.FlexboxLayout
import unnamed.CleanerPrefs
import unnamed.ClickUtils
import unnamed.LottieLoader
import unnamed.Router
import unnamed.PenguinMenuItem
import unnamed.ScanCallback
import unnamed.StatisticsHelper
import unnamed.ViewEvents

class PenguinToolsFragment : LazyAndroidXFragment(),View.OnClickListener,
    ScanCallback,ViewEvents.Listener {

    // 第一部分里所有的项
    private val boostEntries: ArrayList<PenguinMenuItem> = ArrayList<PenguinMenuItem>()

    // 第二部分
    private val cleanEntries: ArrayList<PenguinMenuItem> = ArrayList<PenguinMenuItem>()
    // 第三部分网速测试
    private val speedEntries: ArrayList<PenguinMenuItem> = ArrayList<PenguinMenuItem>()

    /**
     * Entries are only ever added here, so every list already has items when populateEntrances
     * runs; the speed entry passes an empty last argument, unlike the others.
     */
    init {
        boostEntries.add(PenguinMenuItem(R.drawable.icon_enter_boost_normal3, "手机加速", 10,  "/boost/QuickenActivity", "lottie/icon_enter_boost/data.json"))
        boostEntries.add(PenguinMenuItem(R.drawable.icon_enter_wifi_normal3, "WiFi加速", 15,  "/wifi/WifiDetectActivity", "lottie/icon_enter_wifi/data.json"))
        boostEntries.add(PenguinMenuItem(R.drawable.icon_enter_battery_normal3, "超级省电", 2,  "/boost/PowerSaveActivity", "lottie/icon_enter_battery/data.json"))
        boostEntries.add(PenguinMenuItem(R.drawable.icon_enter_temperaturet_normal3, "手机降温", 1,  "/boost/CPUSpeedCoolerActivity", "lottie/icon_enter_temperaturet/data.json"))
        cleanEntries.add(PenguinMenuItem(R.drawable.icon_enter_wechat_normal3, "微信专清", 7,  "/boost/PgWhatCleanActivity", "lottie/icon_enter_wechat/data.json"))
        cleanEntries.add(PenguinMenuItem(R.drawable.icon_enter_junk_clean_normal3, "垃圾清理", 9,  "/boost/JunkCleanActivity", "lottie/icon_enter_junk_clean/data.json"))
        speedEntries.add(PenguinMenuItem(R.drawable.icon_enter_wifi_speed_normal3, "网速测试", 16, "/wifi/WifiSpeedTestActivity",""))
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; a section whose container id is missing from this layout is
        // skipped later rather than failing.
        return inflater.inflate(R.layout.fragment_penguin_tools_page, container, false)
    }

    /**
     * Item views are built here, not in onCreateView, so they are created only when lazyLoad is
     * invoked.
     */
    override fun lazyLoad() {
        populateEntrances()

    }

    /**
     * 配置标题栏和各部分入口
     */
    private fun populateEntrances() {
        // The title text and both header backgrounds are set again on every call, all with the
        // same parsed color.
        findViewById<TextView>(R.id.title).text = "工具"
        findViewById<View>(R.id.view).setBackgroundColor(Color.parseColor("#5A4E61"))
        findViewById<View>(R.id.rl_actionbar_title).setBackgroundColor(Color.parseColor("#5A4E61"))
        // A section is rebuilt only if its list has items and its container exists; removeAllViews
        // first means a repeated call replaces the entries instead of appending duplicates.
        if (!boostEntries.isNullOrEmpty() && getView()?.findViewById<FlexboxLayout>(R.id.flbl_entrance0) !=null) {
            getView()?.findViewById<FlexboxLayout>(R.id.flbl_entrance0)?.removeAllViews()
            // i counts positions within this section and restarts at 0 for each container.
            var i = 0
            for (item in boostEntries) {
                // The container is passed as parent so the item gets FlexboxLayout layout params,
                // but attachToRoot is false because addView below attaches it; attaching twice
                // would throw.
                val view = LayoutInflater.from(activity).inflate(
                    R.layout.tools_page_item_layout, getView()?.findViewById<FlexboxLayout>(R.id.flbl_entrance0),  false
                )
                val ivIcon = view.findViewById<LottieAnimationView>(R.id.iv_icon)
                val tvDesc = view.findViewById<TextView>(R.id.tv_info)
                // The icon is loaded from the entry's iconRes through LottieLoader, using the
                // fragment's context.
                LottieLoader.load(context,ivIcon,item.iconRes)
                tvDesc.setText(item.title)
                bindItemClick(item, view, i)
                getView()?.findViewById<FlexboxLayout>(R.id.flbl_entrance0)?.addView(view)
                i++
            }
        }
        // Same steps as the first section, for cleanEntries in flbl_entrance2.
        if (!cleanEntries.isNullOrEmpty() && getView()?.findViewById<FlexboxLayout>(R.id.flbl_entrance2) !=null) {
            getView()?.findViewById<FlexboxLayout>(R.id.flbl_entrance2)?.removeAllViews()
            var i = 0
            for (item in cleanEntries) {
                val view = LayoutInflater.from(activity).inflate(
                    R.layout.tools_page_item_layout, getView()?.findViewById<FlexboxLayout>(R.id.flbl_entrance2), false
                )
                val ivIcon = view.findViewById<LottieAnimationView>(R.id.iv_icon)
                val tvDesc = view.findViewById<TextView>(R.id.tv_info)
                LottieLoader.load(context,ivIcon,item.iconRes)
                tvDesc.setText(item.title)
                bindItemClick(item, view, i)
                getView()?.findViewById<FlexboxLayout>(R.id.flbl_entrance2)?.addView(view)
                i++
            }
        }
        // Same steps again, for the single speed entry in flbl_entrance3.
        if (!speedEntries.isNullOrEmpty() && getView()?.findViewById<FlexboxLayout>(R.id.flbl_entrance3) !=null) {
            getView()?.findViewById<FlexboxLayout>(R.id.flbl_entrance3)?.removeAllViews()
            var i = 0
            for (item in speedEntries) {
                val view = LayoutInflater.from(activity).inflate(
                    R.layout.tools_page_item_layout, getView()?.findViewById<FlexboxLayout>(R.id.flbl_entrance3), false
                )
                val ivIcon = view.findViewById<LottieAnimationView>(R.id.iv_icon)
                val tvDesc = view.findViewById<TextView>(R.id.tv_info)
                LottieLoader.load(context,ivIcon,item.iconRes)
                tvDesc.setText(item.title)
                bindItemClick(item, view, i)
                getView()?.findViewById<FlexboxLayout>(R.id.flbl_entrance3)?.addView(view)
                i++
            }
        }
    }
    /**
     * On click the route is item.path with scene_form set to item.scene; type 7 also carries
     * randomData, which is 0 when CleanerPrefs.isWechatCleaned() is true and
     * CleanerPrefs.getRandomData() otherwise. The click is tracked after navigation is requested,
     * and the listener goes through ClickUtils with interval 1000 instead of setOnClickListener.
     */
    private fun bindItemClick(item: PenguinMenuItem, itemView: View, index: Int) {
        ClickUtils.setOnSingleClickListener(itemView, object :
            View.OnClickListener {

            override fun onClick(v: View?) {
                if (item.type == 7) {
                    val randomData : Int = if (CleanerPrefs.isWechatCleaned()) {
                        0
                    } else {
                        CleanerPrefs.getRandomData()
                    }
                    Router.getInstance().build(item.path).withString("scene_form", item.scene).withInt("randomData", randomData).navigation()
                } else {
                    Router.getInstance().build(item.path).withString("scene_form", item.scene).navigation()
                }
                StatisticsHelper.trackClick(
                    tabName,
                    item.title
                )
            }
        }, interval = 1000)
    }

    companion object {

        @JvmStatic
        fun newInstance(): PenguinToolsFragment {
            return PenguinToolsFragment()
        }

        /**
         * Shared tab label for click statistics; ToolsHolder reports its clicks under this same
         * name, so clicks from both places land under one tab.
         */
        const val tabName = "清理TAB"
    }

    /**
     * Empty: no view here registers the fragment itself as listener, so item clicks go only
     * through bindItemClick.
     */
    override fun onClick(v: View?) {

    }

    override fun onViewEvent(v: View?, isDownLoadVersion: Boolean) {

    }

    override fun onFragmentShow() {
    }

    override fun askPermissionResult(permission: Int) {
    }

    override fun onFragmentHide() {
    }

    override fun getPageName(): String? {
        return "工具页"
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
