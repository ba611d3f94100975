/*
 * Runs the home cleaning tab: it fills a RecyclerView with section holders, starts a scan in the
 * header holder, fades the title bar as the list scrolls, and shows the settings or permission
 * icon to match the permission state. onCreate registers on the event bus and fetches the view
 * model through the host activity. onViewCreated then sets up the views, the adapter, the battery
 * receiver and the scan observer, in that order. Scan, unlock and guide events go to whichever
 * header holder type sits at position 0. Battery broadcasts are saved to prefs and posted to the
 * view model, and onDestroy undoes the bus, view model and receiver setup.
 */
package com.lorvaria.cleaner.main.fragment

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.lorvaria.base.utils.LogUtils
import com.lorvaria.cleaner.R
import com.lorvaria.cleaner.bean.PgHolderBean
import com.lorvaria.cleaner.main.HomeActivity
import com.lorvaria.cleaner.main.adapter.PenguinAdapter
import com.lorvaria.cleaner.main.data.HomeTopScanData
import com.lorvaria.cleaner.main.fragment.penguinholder.HeaderHolder
import com.lorvaria.cleaner.main.fragment.penguinholder.HeaderHolderAuditing
import com.lorvaria.cleaner.main.fragment.penguinholder.MurphyNewsHolder
import com.lorvaria.cleaner.main.home.style3.bean.UnLockEvent
import com.lorvaria.cleaner.main.model.PenguinViewModel
import com.lorvaria.cleaner.receiver.BatteryBroadcastReceiver
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AppConfigHolder
import unnamed.AppContextProvider
import unnamed.AutoPermissionEvent
import unnamed.AutoPermissionHelper
import unnamed.ClickUtils
import unnamed.CleanerPrefs
import unnamed.ColorUtils
import unnamed.DimensionUtils
import unnamed.EventBusManager
import unnamed.LottieLoader
import unnamed.NewUserGuideEvent
import unnamed.OnRefreshListener
import unnamed.PermissionChecker
import unnamed.PermissionHelper
import unnamed.PermissionStateUtils
import unnamed.RefreshLayout
import unnamed.Router
import unnamed.ScanCallback
import unnamed.ScanEvent
import unnamed.StatisticsHelper
import unnamed.ThreadUtils
import unnamed.TitleBarHelper
import unnamed.ViewModelUtils
import unnamed.hasAppPermission

/**
 * Passes itself to the adapter through setCallback, so the holders call back into the page-name,
 * highlight, scroll and refresh methods below.
 */
class PenguinFragment : LazyAndroidXFragment(), View.OnClickListener, ScanCallback,
    PermissionHelper.PermissionCallback {
    private var mViewModel: PenguinViewModel? = null
    /**
     * Running total of the scroll deltas from onScrolled; it is reset whenever the list reaches
     * its top, and updateTitleBar turns it into a title-bar alpha.
     */
    private var scrollOffset = 0
    /**
     * Set only by the new-user guide event; both guide call sites check it, so without that event
     * no guide is shown.
     */
    private var isNeedShowGuide = false
    /**
     * Written by onLazyLoad; isLazyLoadable returns false.
     */
    @Volatile
    private var mDelayLoad = false
    private val mAdapter = PenguinAdapter()
    /**
     * Sent to the adapter and used as scene_form on the permission route; the guide event replaces
     * it, and a sticky event delivered during onCreate does so before initAdapter reads it.
     */
    private var mEntrance = "首页入口"
    /**
     * Resolved from the cpt_80dp dimension, with dp2px(80f) passed as the fallback value.
     */
    private val defaultOffset = (ColorUtils.getDimension(
        R.dimen.cpt_80dp,
        DimensionUtils.dp2px(80f)
    )).toInt()
    /**
     * Starts true and is recomputed by updateSettingIcon; while it is false, scrolling and the
     * back button toggle the setting icon and its tip.
     */
    private var mHasPermission = true
    /**
     * Non-null once registered, which stops a second registration; reset to null after
     * unregistering.
     */
    private var batteryReceiver: BroadcastReceiver? = null

    override fun isLazyLoadable(): Boolean {
        return false
    }

    override fun onLazyLoad() {
        if (!mDelayLoad) {
            mDelayLoad = true
        }
    }

    override fun getCurrentPage(): String? {
        return (activity as? HomeActivity)?.getCurrentFragmentName()
    }

    /**
     * Null views are dropped, so when the holder at position 0 is not of the type asked for,
     * nothing is highlighted.
     */
    override fun highlightView(view: View?, includeStatusBar: Boolean) {
        view?.let {
            (activity as? HomeActivity)?.highlightView(it, includeStatusBar)
        }
    }

    /**
     * Moves the refresh layout by the action bar height when the navigation bar is visible, and
     * otherwise resets it to 0.
     */
    override fun adjustScrollOffset() {
        val homeActivity = activity as? HomeActivity
        val scroll = if (homeActivity != null && BarUtils.isNavBarVisible(homeActivity)) {
            BarUtils.getActionBarHeight()
        } else {
            0
        }
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.scrollY = scroll
    }

    override fun refreshHome() {
        (activity as? HomeActivity)?.refreshHome()
    }

    override fun askPermissionResult(permission: Int) {
    }

    companion object {
        const val tabTitle = "清理TAB"
        @JvmStatic
        fun getInstance(): PenguinFragment {
            return PenguinFragment()
        }
    }

    /**
     * Registering here rather than in onViewCreated means sticky events can arrive before any view
     * exists; their view lookups then find nothing. mViewModel stays null if no activity is
     * attached yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusManager.getDefault().register(this)
        activity?.let {
            mViewModel = ViewModelUtils.getViewModel(it, PenguinViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_pg, container, false)
    }

    /**
     * initView attaches the still-empty adapter first, and initAdapter then fills it, so the list
     * and its holders exist before the scan observer starts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initAdapter()
        registerBatteryReceiver()
        observeScanData()
    }

    /**
     * With app permission the list is just [HEADER]; without it, [HEADER, TOOLS, BOTTOM]. The 100
     * ms delay gives the RecyclerView time to lay out position 0; if it has not, getHolder returns
     * null and no scan or guide starts. The coroutine is tied to the fragment lifecycle.
     */
    private fun initAdapter() {
        mAdapter.setEntrance(mEntrance)
        mAdapter.setCallback(this)
        val homeList = ArrayList<PgHolderBean>()
        if (AppContextProvider.getInstance().getContext().hasAppPermission()) {
            homeList.add(PgHolderBean("HEADER"))
        } else {
            homeList.add(PgHolderBean("HEADER"))
            homeList.add(PgHolderBean("TOOLS"))
            homeList.add(PgHolderBean("BOTTOM"))
        }
        mAdapter.setData(childFragmentManager, homeList)
        lifecycleScope.launch {
            delay(100)
            (getHolder(0) as? HeaderHolder)?.startScan()
            (getHolder(0) as? HeaderHolderAuditing)?.startScan()
            if (isNeedShowGuide) {
                showGuideIfNeeded()
            }
        }
    }

    /**
     * Runs only when the guide flag is set, the guide has not yet been shown, and the host's
     * current page name contains "PenguinFragment". The pref is written before the delayed
     * highlight, so the guide is marked shown even if no holder is found 50 ms later.
     */
    fun showGuideIfNeeded() {
        if (!isNeedShowGuide) return
        if (CleanerPrefs.isGuideShown()) return
        val currentPage = getCurrentPage()
        if (currentPage == null || !currentPage.contains("PenguinFragment"))
            return
        CleanerPrefs.setGuideShown(true)
        ThreadUtils.postDelayed(Runnable {
            adjustScrollOffset()
            highlightView((getHolder(0) as? HeaderHolder)?.getCleanSpace(), true)
            highlightView((getHolder(0) as? HeaderHolderAuditing)?.getGroupCleanSpace(), true)
        }, 50)
    }

    private fun initView() {
        view?.findViewById<TextView?>(R.id.icpg_title)?.text = AppUtils.getAppName()
        view?.findViewById<SmartRefreshLayout?>(R.id.refreshLayout)?.let {
            // Refresh and load-more are both off, and the listener does nothing, so the layout
            // only provides the over-scroll container.
            it.setEnableRefresh(false)
            it.setEnableLoadMore(false)
            it.setOnRefreshListener(object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                }
            })
        }
        view?.findViewById<RecyclerView?>(R.id.content_recycler_view)?.let {
            it.adapter = mAdapter
            val layoutManager = LinearLayoutManager(it.context)
            layoutManager.orientation = RecyclerView.VERTICAL
            it.layoutManager = layoutManager
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // At the top the total restarts from 0 before dy is added; for example dy =
                    // -12 at the top gives -12, which updateTitleBar clamps to alpha 0.
                    if (!it.canScrollVertically(-1)) {
                        scrollOffset = 0
                    }
                    scrollOffset += dy
                    updateTitleBar(scrollOffset)
                    LogUtils.log("Alex", "onScrolled:", "mDy", scrollOffset)
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }
            })
            // Once the news list at the bottom is fully visible, it decides whether the parent may intercept touches
            it.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                // Always returns false, so this listener never takes the gesture itself. Its only
                // effect is to stop parents intercepting while the last item is a fully visible
                // MurphyNewsHolder and the touch falls inside it, and to let them intercept again
                // when the touch falls outside.
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    val layoutManager = it.layoutManager as? LinearLayoutManager
                    if (layoutManager == null) return false

                    // With an empty list this is -1, findViewByPosition returns null and nothing
                    // happens.
                    val lastIndex = layoutManager.itemCount - 1
                    val lastView = layoutManager.findViewByPosition(lastIndex)
                    if (lastView != null) {
                        val lastViewHolder = rv.getChildViewHolder(lastView)
                        if (lastViewHolder is MurphyNewsHolder) {
                            var intercept = (layoutManager.findLastCompletelyVisibleItemPosition()
                                    == lastIndex)
                            if (intercept) {
                                intercept = lastViewHolder.isTouchInside(e.rawX, e.rawY)
                                rv.requestDisallowInterceptTouchEvent(intercept)
                            }
                        }
                    }
                    return false
                }

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
                }

                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
                }

            })
        }
        // Hidden when the config asks for it. Clicks are throttled to one per 1000 ms; without app
        // permission they open the permission page tagged with mEntrance, otherwise the settings
        // page.
        view?.findViewById<LottieAnimationView?>(R.id.icpg_setting)?.let {
            it.visibility = if (AppConfigHolder.isHideSetting()) View.GONE else View.VISIBLE
            ClickUtils.setOnSingleClickListener(it, View.OnClickListener { _ ->
                if (!it.context.hasAppPermission()) {
                    Router.getInstance()
                        .build("/permission/AutoPermissionActivity")
                        .withString("scene_form", mEntrance)
                        .navigation()
                    StatisticsHelper.trackClick("清理TAB", "权限引导入口")
                } else {
                    Router.getInstance().build("/main/SettingActivity").navigation()
                }
            }, interval = 1000)
        }
        // Runs after the config check, so with app permission the icon is made visible even when
        // the config hides it.
        if(context.hasAppPermission()){
            view?.findViewById<LottieAnimationView?>(R.id.icpg_setting)?.visibility = View.VISIBLE
        }
        // Jumps back to the top and hides itself; without permission it shows the setting tip
        // again, which updateTitleBar had hidden.
        view?.findViewById<ImageView?>(R.id.icpg_back)?.let {
            it.setOnClickListener { _ ->
                view?.findViewById<RecyclerView?>(R.id.content_recycler_view)
                    ?.scrollToPosition(
                        0
                    )
                it.visibility = View.GONE
                if (!mHasPermission){
                    view?.findViewById<View?>(R.id.icpg_setting_tip)?.visibility = View.VISIBLE
                }
            }
        }
        updateSettingIcon()
    }

    /**
     * Returns null when the view is gone, the layout manager is not linear, or the position is not
     * currently laid out (for example scrolled off screen), which is why every caller uses a safe
     * cast.
     */
    private fun getHolder(position: Int) : RecyclerView.ViewHolder? {
        var holder : RecyclerView.ViewHolder? = null
        view?.findViewById<RecyclerView>(R.id.content_recycler_view)?.let {
            val layoutManager = it.layoutManager as? LinearLayoutManager
            val headerView = layoutManager?.findViewByPosition(position)
            if (headerView != null) {
                holder = it.getChildViewHolder(headerView)
            }
        }
        return holder
    }

    /**
     * Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed, not when
     * the fragment is.
     */
    private fun observeScanData() {
        mViewModel?.topScanData?.observe(viewLifecycleOwner, ScanStateObserver)
    }

    /**
     * A Kotlin object, so one instance is shared by every fragment; it cannot reach fragment
     * members and only reads the state value, checking it against 1 and 2.
     */
    private object ScanStateObserver : Observer<HomeTopScanData?> {
        override fun onChanged(data: HomeTopScanData?) {
            handleScanState(data)
        }

        private fun handleScanState(data: HomeTopScanData?) {
            val state = data?.state
            if (state?.equals(1) == true) {
            } else if (state?.equals(2) == true) {
            } else if (state != null) {
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
        }
    }

    /**
     * alpha = dy × 0.5 / dp2px(150) × 255, clamped to 0..255. At density 3, dp2px(150) = 450, so
     * dy = 360 gives 102, and dy = 706 gives 200, the point where the back button appears and,
     * without permission, the setting icon and tip hide.
     */
    private fun updateTitleBar(dy: Int) {
        val (titleTxtColor, drawColor) = TitleBarHelper.getColors(view?.findViewById<View>(R.id.pg_title_bar))
        var goodAlpha = (dy * 0.5f / DimensionUtils.dp2px(150) * 255).toInt()
        if (goodAlpha >= 255) goodAlpha = 255
        if (goodAlpha <= 0) goodAlpha = 0
        if (goodAlpha >= 200) {
            if (!mHasPermission){
                view?.findViewById<View>(R.id.icpg_setting_tip)?.visibility = View.GONE
                view?.findViewById<LottieAnimationView>(R.id.icpg_setting)?.visibility = View.GONE
            }
            view?.findViewById<ImageView>(R.id.icpg_back)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<ImageView>(R.id.icpg_back)?.visibility = View.GONE
            if (!mHasPermission){
                view?.findViewById<View>(R.id.icpg_setting_tip)?.visibility = View.VISIBLE
                view?.findViewById<LottieAnimationView>(R.id.icpg_setting)?.visibility = View.VISIBLE
            }
        }
        // Set last, so the bar background fades in step with the scroll.
        view?.findViewById<View>(R.id.pg_title_bar)?.background?.alpha = goodAlpha
    }

    private fun onOffsetChanged(offsetX: Float, offsetY: Float) {
    }

    /**
     * The receiver is registered in onViewCreated but released here, so it lives for the whole
     * fragment, not just its view.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusManager.getDefault().unregister(this)
        mViewModel?.release()
        unregisterBatteryReceiver()
    }

    /**
     * The three callbacks do the same work: save the level as a string and post it, so a broadcast
     * thread can update the LiveData. The maximum priority only affects ordered broadcasts, and
     * because ACTION_BATTERY_CHANGED is sticky, the current level arrives as soon as the receiver
     * is registered.
     */
    private fun registerBatteryReceiver() {
        if (batteryReceiver == null) {
            val batteryListener = object : BatteryBroadcastReceiver.Callback {
                override fun onChargingChanged(level: Int, isCharging: Boolean) {
                    CleanerPrefs.setBatteryLevel(level.toString())
                    mViewModel?.batteryData?.postValue(level.toString())
                }

                override fun onLevelChanged(level: Int) {
                    CleanerPrefs.setBatteryLevel(level.toString())
                    mViewModel?.batteryData?.postValue(level.toString())
                }

                override fun onLevelUpdated(level: Int) {
                    CleanerPrefs.setBatteryLevel(level.toString())
                    mViewModel?.batteryData?.postValue(level.toString())
                }

            }

            batteryReceiver =
                BatteryBroadcastReceiver(batteryListener).apply {
                    val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                    intentFilter.addAction(Intent.ACTION_BATTERY_LOW)
                    intentFilter.addAction(Intent.ACTION_BATTERY_OKAY)
                    intentFilter.addAction(Intent.ACTION_POWER_CONNECTED)
                    intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED)
                    intentFilter.priority = Int.MAX_VALUE
                    context?.registerReceiver(this, intentFilter)
                }
        }
    }

    /**
     * Does nothing when detached or never registered; clearing the field makes a repeat call a
     * no-op.
     */
    private fun unregisterBatteryReceiver() {
        context?.let {
            val receiver = batteryReceiver
            if (receiver != null) {
                it.unregisterReceiver(receiver)
                batteryReceiver = null
            }
        }
    }

    /**
     * Being sticky, this receives the last posted event during registration in onCreate, before
     * the view exists. The icon is refreshed first and the grant result reported afterwards, and
     * any exception thrown while checking or reporting is swallowed so the handler always
     * finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun updateAutoPermissionEvent(event: AutoPermissionEvent) {

        updateSettingIcon()
        try {
            val permissionId = event.getPermissionId()
            val hasGranted = PermissionStateUtils.getPermissionState(
                AppContextProvider.getInstance().getContext(),
                permissionId,
                6
            ) == PermissionStateUtils.GRANTED

            StatisticsHelper.trackEvent(
                "PermissionAuthority", "authority_type",
                AutoPermissionHelper.getPermissionTips(permissionId),
                "authority_state", if (hasGranted) "授权成功" else "授权失败",
                "authority_way", "自动授权"
            )
        } catch (e: Exception) {

        }
    }

    /**
     * Recomputes mHasPermission, then picks one of three states. If it holds, the icon, tip and
     * red dot are hidden. Otherwise, if the activity has app permission, the icon and tip show the
     * settings drawable. If neither holds, they show the limit drawable. The trailing block
     * repeats the middle case whenever the activity has app permission, so it runs after the first
     * branch too.
     */
    private fun updateSettingIcon() {
        mHasPermission = checkHasPermission()
        if (mHasPermission) {
            view?.findViewById<LottieAnimationView?>(R.id.icpg_setting)?.visibility =
                View.GONE
            view?.findViewById<View?>(R.id.icpg_setting_tip)?.visibility = View.GONE
            view?.findViewById<View?>(R.id.icpg_red_dot)?.visibility = View.GONE
            LottieLoader.load(
                AppContextProvider.getInstance().getContext(),
                view?.findViewById<LottieAnimationView?>(R.id.icpg_setting),
                R.drawable.icon_navbar_icon_setting
            )

        } else if (activity.hasAppPermission()) {
            view?.findViewById<LottieAnimationView?>(R.id.icpg_setting)?.visibility =
                View.VISIBLE
            view?.findViewById<View?>(R.id.icpg_setting_tip)?.visibility = View.VISIBLE
            LottieLoader.load(
                AppContextProvider.getInstance().getContext(),
                view?.findViewById<LottieAnimationView?>(R.id.icpg_setting),
                R.drawable.icon_navbar_icon_setting
            )
        } else {
            view?.findViewById<LottieAnimationView?>(R.id.icpg_setting)?.visibility =
                View.VISIBLE
            view?.findViewById<View?>(R.id.icpg_setting_tip)?.visibility = View.VISIBLE
            LottieLoader.load(
                AppContextProvider.getInstance().getContext(),
                view?.findViewById<LottieAnimationView?>(R.id.icpg_setting),
                R.drawable.icon_navbar_icon_navbar_limit
            )
        }

        if (activity.hasAppPermission()) {
            view?.findViewById<LottieAnimationView?>(R.id.icpg_setting)?.visibility =
                View.VISIBLE
            view?.findViewById<View?>(R.id.icpg_setting_tip)?.visibility = View.VISIBLE
            LottieLoader.load(
                AppContextProvider.getInstance().getContext(),
                view?.findViewById<LottieAnimationView?>(R.id.icpg_setting),
                R.drawable.icon_navbar_icon_setting
            )
        }


    }

    /**
     * Stores the all-granted result in the config as a side effect, and returns true if either the
     * app permission or every checked permission is present.
     */
    private fun checkHasPermission(): Boolean {
        val granted = PermissionChecker.isAllGranted()
        AppConfigHolder.setHasPermission(granted)
        return context.hasAppPermission() || granted
    }

    /**
     * Removing the sticky event means it is handled once and not replayed to later subscribers.
     * When this runs during onCreate the guide cannot show yet, and the retry comes from
     * initAdapter's delayed block.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun newUserJunkCleanGuide(event: NewUserGuideEvent) {
        EventBusManager.getDefault().removeStickyEvent(event)
        isNeedShowGuide = true
        showGuideIfNeeded()
        mEntrance = "新手引导"
        StatisticsHelper.trackEvent("FirstStart", "activity_state", "首页-遮罩引导")
    }

    /**
     * Forwarded 200 ms later; if position 0 is off screen by then, the event is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun cleanTaskEventCallBack(event: ScanEvent) {
        ThreadUtils.postDelayed(Runnable {
            (getHolder(0) as? HeaderHolder)?.onScanEvent(event)
            (getHolder(0) as? HeaderHolderAuditing)?.onScanEvent(event)
        }, 200)
    }

    /**
     * Forwarded right away; the two header types use different method names for the same event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun unlockEventCallBack(event: UnLockEvent) {
        (getHolder(0) as? HeaderHolder)?.onUnLockEvent(event)
        (getHolder(0) as? HeaderHolderAuditing)?.onUnlockEvent(event)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
