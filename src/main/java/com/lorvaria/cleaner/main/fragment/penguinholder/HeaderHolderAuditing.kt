/*
 * Builds the top header of a home list: an audit-mode strip of storage, memory and battery
 * readings, a grid of feature shortcuts that route to screens, and a head animation whose layout
 * follows a scan state. The init block picks the tool and menu entries by ChannelUtils.isAuditMode
 * and binds the menu to the adapter. It then runs initViewModel, setupViews and observeViewModel
 * in that order, because the observers need the view model and the views need the adapter. The
 * topScanData observer switches the header between states 1, 2 and 3 and keeps the last snapshot
 * in scanData, which onClick reads to choose between opening the report and rescanning.
 * onScanEvent, onUnlockEvent and resetToIdle (the ScanStateListener hook called by CarouselView)
 * are the outside entry points, and they share scanning, scanData and the adapter with the
 * observer.
 */
package com.lorvaria.cleaner.main.fragment.penguinholder

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Space
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.StringUtils
import com.lorvaria.base.base.BaseRecycleViewAdapter
import com.lorvaria.base.base.BaseViewHolder
import com.lorvaria.cleaner.R
import com.lorvaria.cleaner.main.data.HomeTopScanData
import com.lorvaria.cleaner.main.home.style3.bean.UnLockEvent
import com.lorvaria.cleaner.main.model.PenguinViewModel
import com.lorvaria.cleaner.main.model.bean.ToolsRecycleItemBean
import com.lorvaria.cleaner.view.CarouselView
import com.google.android.flexbox.FlexboxLayout

import unnamed.AppConfigHolder
import unnamed.AppContextProvider
import unnamed.ChannelUtils
import unnamed.ClickUtils
import unnamed.CleanerPrefs
import unnamed.ColorUtils
import unnamed.DeviceUtils
import unnamed.DimensionUtils
import unnamed.LottieLoader
import unnamed.PenguinMenuItem
import unnamed.ReportNavigator
import unnamed.Router
import unnamed.ScanCallback
import unnamed.ScanEvent
import unnamed.ScanStateListener
import unnamed.SizeFormatter
import unnamed.StatisticsHelper
import unnamed.StorageUtils
import unnamed.ViewModelUtils

/**
 * 顶部布局
 */
class HeaderHolderAuditing(itemView: View) :
    BaseHolder(itemView), View.OnClickListener, ScanStateListener {

    /**
     * Keeps the scanning animation from being reloaded on every state-1 update. startScan and the
     * first state-1 update set it, and states 2 and 3 clear it.
     */
    private var scanning = false
    /**
     * Stays null when itemView.context is null at construction. Every use is null-safe, so without
     * it the tips stay empty and no scan data arrives.
     */
    private var viewModel: PenguinViewModel? = null
    /**
     * Holds the last snapshot delivered by topScanData. The observer compares it with the next
     * snapshot to detect a state change, onClick reads its state, and onScanEvent writes state 3
     * into it in place.
     */
    private var scanData: HomeTopScanData? = null

    /**
     * Gets onScanFinished only on a change into state 2 while the carousel is hidden. It is not
     * called on the first snapshot or in state 3.
     */
    var callback: ScanCallback? = null
    /**
     * The readings are taken once, at construction, and the tool strip is built from them only
     * once in setupViews, so they are not refreshed later.
     */
    private val toolItems: ArrayList<ToolsRecycleItemBean>
    private val menuItems: ArrayList<PenguinMenuItem>
    private val adapter: BaseRecycleViewAdapter<PenguinMenuItem>

    /**
     * The order of steps matters: the lists and the adapter must exist before setupViews attaches
     * the adapter, and initViewModel must run before observeViewModel subscribes.
     */
    init {
        toolItems = ArrayList()
        toolItems.add(
            ToolsRecycleItemBean(
                R.drawable.icon_enter_cunchu_tools,
                StorageUtils.queryUsedStorage(itemView.context),
                "存储已用"
            )
        )
        toolItems.add(
            ToolsRecycleItemBean(
                R.drawable.icon_enter_neicun_tools,
                DeviceUtils.getUsedPercentValue(itemView.context),
                "内存已用"
            )
        )
        toolItems.add(
            ToolsRecycleItemBean(
                R.drawable.icon_enter_power_tools,
                "${CleanerPrefs.getBatteryLevel()}%", "当前电量"
            )
        )

        // Audit mode gets three entries (types 7, 10 and 15) and the other mode gets two (types 10
        // and 9). setupViews matches this with a grid of 3 or 2 columns.
        menuItems = ArrayList()
        if (ChannelUtils.isAuditMode(AppContextProvider.getInstance().getContext())) {
            menuItems.add(
                PenguinMenuItem(
                    R.drawable.icon_enter_wechat_normal3,
                    "微信专清",
                    7,
                    "/boost/PgWhatCleanActivity",
                    "lottie/icon_enter_wechat/data.json"
                )
            )
            menuItems.add(
                PenguinMenuItem(
                    R.drawable.icon_enter_boost_normal3,
                    "手机加速",
                    10,
                    "/boost/QuickenActivity",
                    "lottie/icon_enter_boost/data.json"
                )
            )
            menuItems.add(
                PenguinMenuItem(
                    R.drawable.icon_enter_wifi_normal3,
                    "WiFi加速",
                    15,
                    "/wifi/WifiDetectActivity",
                    "lottie/icon_enter_wifi/data.json"
                )
            )
        } else {
            menuItems.add(
                PenguinMenuItem(
                    R.drawable.icon_enter_boost_normal2,
                    "手机加速",
                    10,
                    "/boost/QuickenActivity",
                    "lottie/icon_enter_boost/data.json"
                )
            )
            menuItems.add(
                PenguinMenuItem(
                    R.drawable.icon_enter_junk_clean_normal2,
                    "垃圾清理",
                    9,
                    "/boost/JunkCleanActivity",
                    "lottie/icon_enter_junk_clean/data.json"
                )
            )
        }
        adapter = object : BaseRecycleViewAdapter<PenguinMenuItem>() {

            override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return BaseViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_home_recycle_pg2, parent, false)
                )
            }

            override fun showItemView(holder: RecyclerView.ViewHolder, position: Int) {
                // getOrNull leaves the cell unbound for an out-of-range position instead of
                // throwing.
                val item = data.getOrNull(position)
                if (item != null) {
                    holder.itemView.findViewById<LottieAnimationView>(R.id.item_iv)
                        .setImageResource(item.iconRes)
                    holder.itemView.findViewById<TextView>(R.id.item_title).text =
                        item.title
                    // The tip text comes from the view model for the item's type and is null when
                    // there is no view model.
                    holder.itemView.findViewById<TextView>(R.id.item_tip).text =
                        viewModel?.getTipText(item.type)
                    // The listener is registered through ClickUtils with an interval of 1000, in
                    // the same way as the head and button listeners in setupViews.
                    ClickUtils.setOnSingleClickListener(holder.itemView, View.OnClickListener {
                        // Only the type-7 entry also passes randomData: 0 when isWechatCleaned is
                        // true, and otherwise the stored random value. Both branches pass
                        // scene_form from the item.
                        if (item.type == 7) {
                            val randomData =
                                if (CleanerPrefs.isWechatCleaned()) 0 else CleanerPrefs.getRandomData()
                            Router
                                .getInstance()
                                .build(item.path)
                                .withString("scene_form", item.scene)
                                .withInt("randomData", randomData)
                                .navigation()
                        } else {
                            Router
                                .getInstance()
                                .build(item.path)
                                .withString("scene_form", item.scene).navigation()
                        }
                        // Every grid click is tracked under the same category, with the item's
                        // title as the label.
                        StatisticsHelper.trackClick("清理TAB", item.title)
                    }, interval = 1000)
                    if (item.isMarked) {
                        ChannelUtils.isAuditMode(AppContextProvider.getInstance().getContext())
                    }
                    // tipIndex is the first menu item that is still locked. For example, if item 0
                    // is unlocked and item 1 is not, tipIndex is 1 and only position 1 gets the
                    // animated icon and the orange tip. If every item is unlocked, it stays -1 and
                    // no cell is highlighted.
                    var tipIndex = -1
                    for (i in 0 until menuItems.size) {
                        if (!menuItems.get(i).isUnlocked) {
                            tipIndex = i
                            break
                        }
                    }
                    // In audit mode every cell loads its static iconRes with a grey tip, whatever
                    // tipIndex is.
                    if (ChannelUtils.isAuditMode(AppContextProvider.getInstance().getContext())) {
                        LottieLoader.load(
                            AppContextProvider.getInstance().getContext(),
                            holder.itemView.findViewById<LottieAnimationView>(R.id.item_iv),
                            item.iconRes
                        )
                        holder.itemView.findViewById<TextView>(R.id.item_tip)
                            .setTextColor(ColorUtils.getColor(R.color.color_666666))
                    } else if (tipIndex == position) {
                        LottieLoader.load(
                            AppContextProvider.getInstance().getContext(),
                            holder.itemView.findViewById<LottieAnimationView>(R.id.item_iv),
                            item.lottiePath
                        )
                        holder.itemView.findViewById<TextView>(R.id.item_tip)
                            .setTextColor(ColorUtils.getColor(R.color.color_f79c04))
                    } else {
                        LottieLoader.load(
                            AppContextProvider.getInstance().getContext(),
                            holder.itemView.findViewById<LottieAnimationView>(R.id.item_iv),
                            item.iconRes
                        )
                        holder.itemView.findViewById<TextView>(R.id.item_tip)
                            .setTextColor(ColorUtils.getColor(R.color.color_666666))
                    }
                }
            }

            // The stable id is the position, so ids follow slots, not items.
            override fun getItemStableId(position: Int): Long {
                return position.toLong()
            }

        }
        // menuItems is handed to the adapter here. Later changes to menu state only call
        // notifyDataSetChanged to rebind the cells.
        adapter.setData(menuItems)

        initViewModel()
        setupViews()
        observeViewModel()
    }

    /**
     * All observers are tied to the lifecycle owner found for the context. If none is found,
     * nothing is observed and the header keeps its initial layout.
     */
    private fun observeViewModel() {
        val context = itemView.context
        if (context != null) {
            ViewModelUtils.getLifecycleOwner(context)?.apply {
                // Any non-null refresh value rebinds the grid so the tips are fetched again.
                viewModel?.refreshEvent?.observe(this, Observer<Int?> {
                    if (it != null) {
                        adapter.notifyDataSetChanged()
                    }
                })
                // Writes the battery tip to prefs unless that tip is fixed, then rebinds the grid.
                // For example, a value of "85" gives "电量85%".
                viewModel?.batteryData?.observe(this, Observer<String?> {
                    if (!CleanerPrefs.isBatteryTipFixed()) {
                        CleanerPrefs.setBatteryTip("电量${it}%")
                        adapter.notifyDataSetChanged()
                    }
                })
                // This is the header's state machine. Each snapshot is handled by a branch for
                // state 1, 2 or 3, and other states only update scanData.
                viewModel?.topScanData?.observe(this, Observer<HomeTopScanData> { data ->
                    val view = itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)
                    if (view != null) {
                        // changeState becomes true only when an earlier snapshot exists and its
                        // state differs from the new one. The first delivery therefore never fires
                        // the state-2 block below.
                        var changeState = false
                        if (scanData != null) {
                            changeState = if (scanData == null) {
                                true
                            } else scanData!!.state != data.state
                        }
                        scanData = data
                        when (data?.state) {
                            // State 1 shows the scanning tip with the current app name, shows
                            // group_clean_1, turns the button into a grey bar and makes the head
                            // not clickable.
                            1 -> {
                                itemView.findViewById<TextView>(R.id.pg_home_scanning_tip)?.text =
                                    "正在扫描${data.currentAppName}"
                                view.isClickable = false
                                itemView.findViewById<Group>(R.id.group_clean_1)?.visibility =
                                    View.VISIBLE
                                itemView.findViewById<Group>(R.id.group_clean_2)?.visibility =
                                    View.GONE
                                itemView.findViewById<Group>(R.id.group_clean_3)?.visibility =
                                    View.GONE
                                itemView.findViewById<CarouselView>(R.id.carouse_view)?.visibility =
                                    View.GONE
                                itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.visibility =
                                    View.VISIBLE
                                itemView.findViewById<TextView>(R.id.group_clean_2_bottom_tip)
                                    ?.apply {
                                        setBackgroundResource(R.drawable.corners_24_solid_ff929292)
                                        layoutParams = FrameLayout.LayoutParams(
                                            DimensionUtils.dp2px(140),
                                            DimensionUtils.dp2px(48)
                                        )
                                        setPadding(0, 0, 0, 0)
                                        text = "正在体检"
                                    }
                                // Repeated state-1 updates, each with a new app name, only change
                                // the text. The animation loads once, until state 2 or 3 clears
                                // the flag.
                                if (!scanning) {
                                    LottieLoader.load(
                                        itemView.context,
                                        view,
                                        "lottie/scan_ing/data.json"
                                    )
                                    scanning = true
                                }
                            }
                            2 -> {
                                scanning = false
                                // The two parts of the formatted size are indexed as [0] for the
                                // number title and [1] for the unit tip. Part [0] is also saved as
                                // the junk size.
                                val sizeParts =
                                    SizeFormatter.formatFileSize(data.fileSize)
                                itemView.findViewById<TextView>(R.id.group_clean_2_mb_title)
                                    ?.text = sizeParts[0]
                                itemView.findViewById<TextView>(R.id.group_clean_2_mb_tip)
                                    ?.text = sizeParts[1]
                                // The cleaned flag is reset before the tip is built. The tip uses
                                // the stored size, for example "120Mb 未清理", or a random 28 to 39
                                // when the stored size is empty.
                                CleanerPrefs.setJunkCleaned(false)
                                CleanerPrefs.setJunkSize(sizeParts[0])
                                CleanerPrefs.setJunkTip(
                                    if (CleanerPrefs.isJunkCleaned())
                                        "已清理垃圾"
                                    else {
                                        if (StringUtils.isEmpty(CleanerPrefs.getJunkSize())) {
                                            "${(28..39).random()}Mb 未清理"
                                        } else {
                                            "${CleanerPrefs.getJunkSize()}Mb 未清理"
                                        }
                                    }
                                )
                                // In states 2 and 3 the head is clickable again, so a tap reaches
                                // onClick.
                                view.isClickable = true
                                // group_clean_2 is not shown in this branch. It appears only in
                                // the changeState block below.
                                itemView.findViewById<Group>(R.id.group_clean_1)?.visibility =
                                    View.GONE
                                itemView.findViewById<Group>(R.id.group_clean_3)?.visibility =
                                    View.GONE
                                itemView.findViewById<CarouselView>(R.id.carouse_view)?.visibility =
                                    View.GONE
                                itemView.findViewById<CarouselView>(R.id.carouse_view).findViewById<LottieAnimationView>(
                                    R.id.carouse_pg_top_iv
                                )?.apply {
                                    setImageResource(R.drawable.pg_home_head_img_red)
                                    LottieLoader.load(itemView.context,
                                            this,
                                            "lottie/scan_finish/data.json")
                                }
                                itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)
                                    ?.apply {
                                        setImageResource(R.drawable.pg_home_head_img_red)
                                        visibility = View.VISIBLE
                                    }
                                // Rebinds the grid after the junk prefs change.
                                adapter.notifyDataSetChanged()
                                itemView.findViewById<TextView>(R.id.group_clean_2_bottom_tip)
                                    ?.apply {
                                        setBackgroundResource(R.drawable.bg_clean_to_button)
                                        layoutParams = FrameLayout.LayoutParams(
                                            DimensionUtils.dp2px(140),
                                            DimensionUtils.dp2px(48)
                                        )
                                        setPadding(DimensionUtils.dp2px(20), 0, 0, 0)
                                        text = "一键清理"
                                    }
                            }
                            // State 3 hides the head and every group, shows the carousel with the
                            // end animation, and turns the button into a wide centred grey bar.
                            3 -> {
                                scanning = false
                                view.isClickable = true
                                itemView.findViewById<Group>(R.id.group_clean_1)?.visibility =
                                    View.GONE
                                itemView.findViewById<Group>(R.id.group_clean_2)?.visibility =
                                    View.GONE
                                itemView.findViewById<Group>(R.id.group_clean_3)?.visibility =
                                    View.GONE
                                itemView.findViewById<CarouselView>(R.id.carouse_view)?.visibility =
                                    View.VISIBLE
                                itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)
                                    ?.apply {
                                        setImageResource(R.drawable.pg_home_head_img)
                                        visibility = View.GONE
                                    }
                                itemView.findViewById<CarouselView>(R.id.carouse_view).findViewById<LottieAnimationView>(
                                    R.id.carouse_pg_top_iv
                                )?.apply {
                                    setImageResource(R.drawable.pg_home_head_img)
                                    LottieLoader.load(itemView.context,
                                            this,
                                            "lottie/scan_end/data.json")
                                }
                                itemView.findViewById<TextView>(R.id.group_clean_2_bottom_tip)
                                    ?.apply {
                                        setBackgroundResource(R.drawable.corners_24_solid_ff929292)
                                        val params = FrameLayout.LayoutParams(
                                            DimensionUtils.dp2px(256),
                                            DimensionUtils.dp2px(48)
                                        )
                                        params.gravity = Gravity.CENTER
                                        layoutParams = params
                                        setPadding(0, 0, 0, 0)
                                        text = "每天清理一次手机更畅快"
                                    }
                                // Forced to false so that arriving at state 3 never reaches the
                                // state-2 block below.
                                changeState = false
                            }
                        }
                        // For example, when the previous state was 1, the new state is 2 and the
                        // carousel is gone, group_clean_2 is shown and the callback fires. If the
                        // first snapshot is already state 2, group_clean_2 stays hidden.
                        if (changeState) {
                            if (data?.state == 2 &&
                                itemView.findViewById<CarouselView>(R.id.carouse_view)
                                    ?.visibility == View.GONE
                            ) {
                                itemView.findViewById<Group>(R.id.group_clean_2)?.visibility =
                                    View.VISIBLE
                                callback?.onScanFinished()
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Shrinks the head to zero on both axes over 500, runs onScaledOut, then grows it back over
     * 500 and runs onScaledIn. It does nothing if the head view is missing.
     */
    private fun playScaleAnimation(
        onScaledOut: (() -> Unit)? = null,
        onScaledIn: (() -> Unit)? = null
    ) {
        val view =
            itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv) ?: return
        val scaleXOut = ObjectAnimator.ofFloat(
            view,
            "scaleX",
            1f,
            0f
        ).apply {
            duration = 500
        }
        val scaleYOut = ObjectAnimator.ofFloat(
            view,
            "scaleY",
            1f,
            0f
        ).apply {
            duration = 500
        }
        val scaleXIn = ObjectAnimator.ofFloat(
            view,
            "scaleX",
            0f,
            1f
        ).apply {
            duration = 500
        }
        val scaleYIn = ObjectAnimator.ofFloat(
            view,
            "scaleY",
            0f,
            1f
        ).apply {
            duration = 500
        }
        // The grow set is built first but not started. ScaleOutEndListener starts it when the
        // shrink set ends.
        val scaleInSet = AnimatorSet().apply {
            playTogether(scaleXIn, scaleYIn)
            addListener(ScaleInEndListener(
                scaleXIn,
                scaleYIn,
                onScaledIn
            ))
        }
        AnimatorSet().apply {
            playTogether(scaleXOut, scaleYOut)
            addListener(
                ScaleOutEndListener(
                    scaleXOut,
                    scaleYOut,
                    onScaledOut,
                    scaleInSet
                )
            )
        }.start()
    }

    /**
     * In audit mode, fills the flexbox with one inflated cell per tool item. removeAllViews comes
     * first so that another call does not add duplicates.
     */
    private fun setupViews() {
        if (ChannelUtils.isAuditMode(AppContextProvider.getInstance().getContext())) {
            if (itemView.findViewById<FlexboxLayout>(R.id.flbl_entrance0) != null) {
                itemView.findViewById<FlexboxLayout>(R.id.flbl_entrance0).apply {
                    removeAllViews()
                    for (toolsRecycleItemBean in toolItems) {
                        val item = LayoutInflater.from(itemView.context)
                            .inflate(
                                R.layout.tools_header_page_item_layout,
                                itemView.findViewById<FlexboxLayout>(R.id.flbl_entrance0),
                                false
                            )
                        val icon = item.findViewById<LottieAnimationView>(R.id.iv_icon)
                        val tvValue = item.findViewById<TextView>(R.id.tv_value)
                        val tvTitle = item.findViewById<TextView>(R.id.tv_title)
                        // The cell icon is loaded from the item's drawable resource through
                        // LottieLoader.
                        LottieLoader.load(itemView.context,
                                icon,
                                toolsRecycleItemBean.icon)
                        tvTitle.text = toolsRecycleItemBean.title
                        tvValue.text = toolsRecycleItemBean.value
                        itemView.findViewById<FlexboxLayout>(R.id.flbl_entrance0).addView(item)
                    }
                }
            }
        }
        // Without a context, the grid, the click listeners and the carousel listener are all left
        // unset.
        itemView.context ?: return
        // The span count matches the menu size chosen in init: 3 columns for the audit list and 2
        // otherwise.
        if (ChannelUtils.isAuditMode(AppContextProvider.getInstance().getContext())) {
            itemView.findViewById<RecyclerView>(R.id.home_pg_recycle)?.apply {
                adapter = this@HeaderHolderAuditing.adapter
                layoutManager = StaggeredGridLayoutManager(
                    3, StaggeredGridLayoutManager.VERTICAL
                )
            }
        } else {
            itemView.findViewById<RecyclerView>(R.id.home_pg_recycle)?.apply {
                adapter = this@HeaderHolderAuditing.adapter
                layoutManager = StaggeredGridLayoutManager(
                    2, StaggeredGridLayoutManager.VERTICAL
                )
            }
        }
        // The head and the button share one onClick, which tells them apart by view id.
        itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.apply {
            ClickUtils.setOnSingleClickListener(this, this@HeaderHolderAuditing, interval = 1000)
        }
        itemView.findViewById<FrameLayout>(R.id.group_clean_2_fl_btn)?.apply {
            ClickUtils.setOnSingleClickListener(this, this@HeaderHolderAuditing, interval = 1000)
        }
        // The carousel reports back through ScanStateListener, which ends in resetToIdle.
        itemView.findViewById<CarouselView>(R.id.carouse_view)?.apply {
            setScanStateListener(this@HeaderHolderAuditing)
        }
    }

    /**
     * Gets the view model scoped to the context and asks it to load data. That load is what feeds
     * the LiveData observed later in init.
     */
    private fun initViewModel() {
        val context = itemView.context
        if (context != null) {
            viewModel = ViewModelUtils.getViewModel(
                context, PenguinViewModel::class.java
            )
        }
        viewModel?.loadData()
    }

    /**
     * Sets scanning before the view model emits state 1, so the observer's state-1 branch does not
     * load the same animation again.
     */
    fun startScan() {
        val view = itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)
        if (view != null) {
            LottieLoader.load(view.context,
                    view,
                    "lottie/scan_ing/data.json")
        }
        scanning = true
        viewModel?.startScan()
    }

    override fun onClick(v: View?) {
        val context = itemView.context
        if (context != null) {
            when (v?.id) {
                R.id.group_clean_2_fl_btn, R.id.home_pg_top_iv -> {
                    // Only state 2 opens the report. Any other state, including no snapshot yet,
                    // starts a new scan.
                    if (scanData?.state == 2) {
                        ReportNavigator.navigate(
                            context,
                            label
                        )
                    } else {
                        startScan()
                        LottieLoader.load(
                            itemView.context,
                            itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv),
                            "lottie/scan_ing/data.json"
                        )
                    }
                    // Both paths are tracked under the same category and label.
                    StatisticsHelper.trackClick("清理TAB", "垃圾清理")
                }
            }
        }
    }

    /**
     * A type-9 event switches the header straight to the score carousel and posts a new snapshot.
     * Every event, whatever its type, is then passed to the view model and the grid is rebound.
     */
    fun onScanEvent(event: ScanEvent) {
        if (event.type == 9) {
            // Writing into the current snapshot makes onClick see state 3 at once, before the
            // posted snapshot reaches the observer.
            scanData?.state = 3
            itemView.findViewById<Group>(R.id.group_clean_1)?.visibility = View.GONE
            itemView.findViewById<Group>(R.id.group_clean_2)?.visibility = View.GONE
            itemView.findViewById<Group>(R.id.group_clean_3)?.visibility = View.GONE
            itemView.findViewById<CarouselView>(R.id.carouse_view)?.visibility = View.GONE
            itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.apply {
                setImageResource(R.drawable.pg_home_head_img)
                visibility = View.VISIBLE
            }

            // Falls back to "90" when there is no view model or its score is null.
            val score = viewModel?.score ?: "90"
            itemView.findViewById<TextView>(R.id.g3_score)?.text = score
            itemView.findViewById<Group>(R.id.group_clean_3)?.visibility = View.GONE
            itemView.findViewById<Group>(R.id.group_clean_2)?.visibility = View.GONE
            itemView.findViewById<Group>(R.id.group_clean_1)?.visibility = View.GONE
            itemView.findViewById<CarouselView>(R.id.carouse_view)?.apply {
                visibility = View.VISIBLE
                setScore(score)
            }
            itemView.findViewById<CarouselView>(R.id.carouse_view).findViewById<LottieAnimationView>(
                R.id.carouse_pg_top_iv
            )?.apply {
                setImageResource(R.drawable.pg_home_head_img)
                LottieLoader.load(itemView.context,
                        this,
                        "lottie/scan_end/data.json")
            }
            itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.apply {
                visibility = View.GONE
            }
            // postValue defers delivery, so the topScanData observer handles this snapshot later
            // on the main thread.
            viewModel?.topScanData?.postValue(
                HomeTopScanData(0, 3, "", "")
            )
        }
        viewModel?.handleEvent(event.type)
        adapter.notifyDataSetChanged()
    }

    /**
     * Only type-11 events act. The first menu item of type 11 takes its unlocked flag from
     * AppConfigHolder, and the rebind recomputes tipIndex so the highlight can move. If no item
     * matches, only the rebind happens.
     */
    fun onUnlockEvent(event: UnLockEvent) {
        if (event.type == 11) {
            menuItems.firstOrNull { item -> item.type == 11 }
                ?.apply {
                    isUnlocked = AppConfigHolder.isFeatureUnlocked()
                }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Returns null when the layout has no group_clean_space.
     */
    fun getGroupCleanSpace(): View? {
        return itemView.findViewById<Space>(R.id.group_clean_space)
    }

    /**
     * Called by CarouselView through the listener set in setupViews. It shows the head, hides the
     * carousel and starts a fresh scan, and that scan drives the header back through state 1.
     */
    override fun resetToIdle() {
        itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.apply {
            visibility = View.VISIBLE
        }
        itemView.findViewById<CarouselView>(R.id.carouse_view)?.apply {
            visibility = View.GONE
        }
        startScan()
    }

}
