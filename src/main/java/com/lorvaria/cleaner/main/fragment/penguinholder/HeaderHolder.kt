/*
 * Drives the home header. It observes PenguinViewModel LiveData and, by the state of each
 * topScanData value, switches three view groups, a CarouselView and the top Lottie image between a
 * scanning (1), finished (2) and cleaned (3) look. It also lists menu items in a two-column
 * staggered grid. The init block wires things in a fixed order: data into the adapter, view model
 * lookup, views and click listeners, then the observers, which need the view model. scanData keeps
 * the last emitted value, and onClick reads it to open the report when the scan is finished or to
 * start a scan otherwise, while onScanEvent, onUnLockEvent and resetToIdle push outside changes
 * into the same views.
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
import com.lorvaria.cleaner.view.CarouselView
import unnamed.AppConfigHolder
import unnamed.AppContextProvider
import unnamed.CleanerPrefs
import unnamed.ClickUtils
import unnamed.ColorUtils
import unnamed.ConfigUtils
import unnamed.DimensionUtils
import unnamed.LottieLoader
import unnamed.PenguinMenuItem
import unnamed.Router
import unnamed.ReportNavigator
import unnamed.ScanCallback
import unnamed.ScanEvent
import unnamed.ScanStateListener
import unnamed.SizeFormatter
import unnamed.StatisticsHelper
import unnamed.ViewModelUtils

/**
 * Home header holder. It switches the scan area between its scanning, finished and cleaned layouts
 * as topScanData emits, and shows the menu items in a two-column grid.
 */
class HeaderHolder(itemView: View) : BaseHolder(itemView),
    View.OnClickListener, ScanStateListener {
    /**
     * The adapter gets this list in init. showItemView looks up the first entry here whose
     * isUnlocked is false, and onUnLockEvent edits entries here, so the highlight follows the
     * order and flags of this list.
     */
    private val items = arrayListOf<PenguinMenuItem>(
        PenguinMenuItem(
            R.drawable.icon_enter_boost_normal2,
            "手机加速",
            10,
            "/boost/QuickenActivity",
            "lottie/icon_enter_boost/data.json"
        ),
        PenguinMenuItem(
            R.drawable.icon_enter_junk_clean_normal2,
            "垃圾清理",
            9,
            "/boost/JunkCleanActivity",
            "lottie/icon_enter_junk_clean/data.json"
        )
    )
    /**
     * Stays null when initViewModel finds no view model for the context. Every use goes through a
     * safe call, so the header then registers no observers and shows no scan data.
     */
    private var viewModel: PenguinViewModel? = null
    /**
     * True from the moment the scanning animation is loaded, by startScan or by the first state 1
     * value, until a state 2 or 3 value arrives. This keeps repeated state 1 values from reloading
     * the animation.
     */
    private var scanning = false

    /**
     * The last value received from topScanData. It is used to detect state changes, and onClick
     * uses it to choose between opening the report and starting a scan.
     */
    private var scanData: HomeTopScanData? = null
    /**
     * Gets onScanFinished only when the state changes into 2 while the carousel is hidden, not on
     * every state 2 value.
     */
    var listener: ScanCallback? = null

    /**
     * Subscribes through the lifecycle owner found for the item view's context, so the observers
     * live as long as that owner. With no owner or no view model, nothing is observed, and because
     * it reads viewModel it must run after initViewModel.
     */
    private fun observeViewModel() {
        itemView.context?.let {
            ViewModelUtils.getLifecycleOwner(it)?.let { owner ->
                viewModel?.refreshEvent?.observe(owner, Observer {
                    // Any non-null refresh value rebinds the whole menu so the item tips are read
                    // again.
                    if (it != null) {
                        adapter.notifyDataSetChanged()
                    }
                })
                viewModel?.batteryData?.observe(owner, Observer {
                    // Once the battery tip is marked fixed, level updates no longer overwrite it;
                    // otherwise a level of 80 is stored as a tip ending in 80%.
                    if (!CleanerPrefs.isBatteryTipFixed()) {
                        CleanerPrefs.setBatteryTip("电量${it}%")
                        adapter.notifyDataSetChanged()
                    }

                })
                viewModel?.topScanData?.observe(owner, Observer {
                    // Nothing happens when the top image is missing. isStateChanged is taken
                    // before scanData is overwritten and is false on the first value: null then 2
                    // gives false, while 1 then 2 gives true.
                    itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.let { iv ->
                        val isStateChanged = if (scanData == null) false else (it.state != scanData!!.state)
                        scanData = it
                        // A state other than 1, 2 or 3 matches no branch, so such a value only
                        // replaces scanData.
                        when (it?.state) {
                            1 -> {
                                itemView.findViewById<TextView>(R.id.pg_home_scanning_tip)?.text = "正在扫描${it.currentAppName}"
                                // The header image stops taking clicks during a scan, and the
                                // state 2 and 3 branches make it clickable again.
                                iv.isClickable = false
                                //扫描中
                                itemView.findViewById<Group>(R.id.group_clean_1)?.visibility = View.VISIBLE
                                itemView.findViewById<Group>(R.id.group_clean_2)?.visibility = View.GONE
                                itemView.findViewById<Group>(R.id.group_clean_3)?.visibility = View.GONE
                                itemView.findViewById<CarouselView>(R.id.carouse_view)?.visibility = View.GONE
                                itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.visibility = View.VISIBLE
                                // Every branch sets the tip's size, background and padding itself.
                                // State 3 widens it to 256 dp and centres it, so a later state 1
                                // or 2 value has to restore the 140 by 48 dp button.
                                itemView.findViewById<TextView>(R.id.group_clean_2_bottom_tip)?.let { tip ->
                                    tip.setBackgroundResource(R.drawable.corners_24_solid_ff929292)
                                    tip.layoutParams = FrameLayout.LayoutParams(
                                        DimensionUtils.dp2px(140),
                                        DimensionUtils.dp2px(48)
                                    )
                                    tip.setPadding(0, 0, 0, 0)
                                    tip.text = "正在体检"
                                }


                                if (!scanning) {
                                    LottieLoader.load(
                                        itemView.context,
                                        iv,
                                        "lottie/scan_ing/data.json"
                                    )
                                    scanning = true
                                }
                            }
                            2 -> {
                                scanning = false
                                //扫描完成

                                val sizeParts = SizeFormatter.formatFileSize(it.fileSize)
                                // formatFileSize must return at least two parts. The part at index
                                // 0 goes to the size title and the part at index 1 to the unit
                                // text, and neither is read behind a size check.
                                val mb = sizeParts[0]
                                val unit = sizeParts[1]

                                itemView.findViewById<TextView>(R.id.group_clean_2_mb_title)?.text = mb
                                itemView.findViewById<TextView>(R.id.group_clean_2_mb_tip)?.text = unit

                                // The tip expression below reads the cleaned flag and the junk
                                // size written just before it. If the stored size reads empty, it
                                // falls back to a random whole number from 28 to 39; a stored size
                                // of 12.5 gives a tip starting with 12.5Mb.
                                CleanerPrefs.setJunkCleaned(false)
                                CleanerPrefs.setJunkSize(mb)
                                CleanerPrefs.setJunkTip(  if(CleanerPrefs.isJunkCleaned()){
                                    "已清理垃圾"
                                }else{
                                    if(StringUtils.isEmpty(CleanerPrefs.getJunkSize()))
                                        "${(28..39).random()}Mb 未清理"
                                    else "${CleanerPrefs.getJunkSize()}Mb 未清理"
                                })
                                iv.isClickable = true


                                // group_clean_2 is left as it was here. Only the check after the
                                // when makes it visible, and only on a change into state 2.
                                itemView.findViewById<Group>(R.id.group_clean_1)?.visibility = View.GONE
                                itemView.findViewById<Group>(R.id.group_clean_3)?.visibility = View.GONE
                                itemView.findViewById<CarouselView>(R.id.carouse_view)?.visibility = View.GONE

                                // The carousel's own image gets the finish animation even though
                                // the carousel stays hidden in this state.
                                itemView.findViewById<CarouselView>(R.id.carouse_view)
                                    .findViewById<LottieAnimationView>(R.id.carouse_pg_top_iv)?.let { car ->
                                        car.setImageResource(R.drawable.pg_home_head_img_red)
                                        LottieLoader.load(
                                            itemView.context,
                                            car,
                                            "lottie/scan_finish/data.json"
                                        )
                                    }

                                itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.apply {
                                    setImageResource(R.drawable.pg_home_head_img_red)
                                    visibility = View.VISIBLE
                                }

                                // Rebinds the menu after the junk prefs change, so each item's tip
                                // text is fetched again.
                                adapter.notifyDataSetChanged()

                                itemView.findViewById<TextView>(R.id.group_clean_2_bottom_tip)?.let { tip ->
                                    tip.setBackgroundResource(R.drawable.bg_clean_to_button)
                                    tip.layoutParams = FrameLayout.LayoutParams(
                                        DimensionUtils.dp2px(140),
                                        DimensionUtils.dp2px(48)
                                    )
                                    // In the finished state the button gets 20 dp of left padding,
                                    // while the other two states use none.
                                    tip.setPadding(DimensionUtils.dp2px(20), 0, 0, 0)
                                    tip.text = "一键清理"
                                }
                            }
                            3 -> {
                                scanning = false
                                //清理过
                                iv.isClickable = true
                                // In the cleaned state, all three groups and the header image are
                                // hidden, and the carousel, carrying the end animation, is the
                                // only part shown.
                                itemView.findViewById<Group>(R.id.group_clean_1)?.visibility = View.GONE
                                itemView.findViewById<Group>(R.id.group_clean_2)?.visibility = View.GONE
                                itemView.findViewById<Group>(R.id.group_clean_3)?.visibility = View.GONE
                                itemView.findViewById<CarouselView>(R.id.carouse_view)?.visibility = View.VISIBLE
                                itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.apply {
                                    setImageResource(R.drawable.pg_home_head_img)
                                    visibility = View.GONE
                                }
                                itemView.findViewById<CarouselView>(R.id.carouse_view)
                                    .findViewById<LottieAnimationView>(R.id.carouse_pg_top_iv)?.let { car ->
                                        car.setImageResource(R.drawable.pg_home_head_img)
                                        LottieLoader.load(
                                            itemView.context,
                                            car,
                                            "lottie/scan_end/data.json"
                                        )
                                    }
                                itemView.findViewById<TextView>(R.id.group_clean_2_bottom_tip)?.let { tip ->
                                    tip.setBackgroundResource(R.drawable.corners_24_solid_ff929292)
                                    tip.layoutParams =
                                        FrameLayout.LayoutParams(
                                            DimensionUtils.dp2px(
                                                256
                                            ), DimensionUtils.dp2px(48)
                                        ).apply {
                                            gravity =
                                                Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                                        }
                                    tip.setPadding(0, 0, 0, 0)
                                    tip.text = "每天清理一次手机更畅快"
                                }

                            }
                        }
                        // All three conditions must hold at once. With the carousel hidden, values
                        // 1 then 2 show group_clean_2 and call onScanFinished, while a first value
                        // of 2, or two 2 values in a row, do neither.
                        if (isStateChanged && (it?.state == 2) && itemView.findViewById<CarouselView>(R.id.carouse_view)?.visibility == View.GONE) {
                            itemView.findViewById<Group>(R.id.group_clean_2)?.visibility = View.VISIBLE
                            listener?.onScanFinished()
                        }

                    }
                })
            }
        }
    }

    /**
     * Shrinks the top image to zero on both axes in 500 ms. ScaleDownListener then runs shrinkEnd
     * and starts growSet, which scales the image back to 1 in another 500 ms and then runs
     * growEnd, about one second in total.
     */
    private fun playScaleAnimation(
        shrinkEnd: (() -> Unit)? = null,
        growEnd: (() -> Unit)? = null
    ) {
        itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.let {
            val scaleXShrink = ObjectAnimator.ofFloat(it, "scaleX", 1f, 0f).apply {
                duration = 500
            }
            val scaleYShrink = ObjectAnimator.ofFloat(it, "scaleY", 1f, 0f).apply {
                duration = 500
            }
            val scaleXUp = ObjectAnimator.ofFloat(it, "scaleX", 0f, 1f).apply {
                duration = 500
            }
            val scaleYUp = ObjectAnimator.ofFloat(it, "scaleY", 0f, 1f).apply {
                duration = 500
            }

            // The grow set is built first because the shrink set's listener needs it to start the
            // second half.
            val growSet = AnimatorSet().apply {
                playTogether(scaleXUp, scaleYUp)
                addListener(ScaleUpListener(scaleXUp, scaleYUp, growEnd))
            }

            AnimatorSet().apply {
                playTogether(scaleXShrink, scaleYShrink)
                addListener(ScaleDownListener(scaleXShrink, scaleYShrink, shrinkEnd, growSet))
            }.start()
        }
    }

    private val adapter by lazy {
        object : BaseRecycleViewAdapter<PenguinMenuItem>() {
            override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view =
                    LayoutInflater.from(parent.context)
                        ?.inflate(R.layout.item_home_recycle_pg2, parent, false)
                return BaseViewHolder(view!!)
            }

            /**
             * Runs on each rebind of a position. It sets the texts and icon, installs a click
             * listener that routes to the item's path, calls markItem for marked items and applies
             * the highlight.
             */
            override fun showItemView(holder: RecyclerView.ViewHolder, position: Int) {
                // A position outside the data leaves the holder unbound instead of throwing.
                val item = data.getOrNull(position) ?: return

                with(holder.itemView) {
                    findViewById<LottieAnimationView>(R.id.item_iv).setImageResource(item.iconRes)
                    findViewById<TextView>(R.id.item_title).text = item.title
                    // With no view model the tip is set to null, which a TextView shows as empty.
                    findViewById<TextView>(R.id.item_tip).text = viewModel?.getTipText(item.type)
                }


                val click = object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Type 7 also passes randomData, which is 0 once isWechatCleaned returns
                        // true and the stored random value otherwise. Every type passes the item's
                        // scene as scene_form.
                        if (item.type == 7){
                            val randomNum = if (CleanerPrefs.isWechatCleaned()) 0 else CleanerPrefs.getRandomData()
                            Router.getInstance().build(item.path)
                                .withString("scene_form", item.scene)
                                .withInt("randomData",
                                    randomNum)
                                .navigation()
                        }else{
                            Router.getInstance().build(item.path)
                                .withString("scene_form", item.scene)
                                .navigation()
                        }

                        StatisticsHelper.trackClick( "清理TAB", item.title)
                    }
                }
                ClickUtils.setOnSingleClickListener(holder.itemView, click, interval = 1000)
                // markItem runs on every bind of a marked item, and binds repeat on each
                // notifyDataSetChanged.
                if (item.isMarked){
                    ConfigUtils.markItem(AppContextProvider.getInstance().getContext())
                }

                // indexOfFirst gives -1 when every item is unlocked, and no position equals -1, so
                // every item then gets its static icon and grey tip. If only the second of two
                // items is locked, position 1 plays its Lottie file with the orange tip.
                with(holder.itemView) {
                    //第一个未解锁的条目高亮显示
                    if (items.indexOfFirst { !it.isUnlocked } == position) {
                        LottieLoader.load(
                            AppContextProvider.getInstance().getContext(),
                            holder.itemView.findViewById<LottieAnimationView>(R.id.item_iv),
                            item.lottiePath
                        )
                        findViewById<TextView>(R.id.item_tip).setTextColor(ColorUtils.getColor(R.color.color_f79c04))
                    } else {
                        LottieLoader.load(
                            AppContextProvider.getInstance().getContext(),
                            holder.itemView.findViewById<LottieAnimationView>(R.id.item_iv),
                            item.iconRes
                        )
                        findViewById<TextView>(R.id.item_tip).setTextColor(ColorUtils.getColor(R.color.color_666666))
                    }
                }
            }

            override fun getItemStableId(position: Int): Long {
                return position.toLong()
            }
        }
    }


    /**
     * Kotlin runs property initializers and init blocks from top to bottom, so this block must
     * stay below items and the adapter's lazy delegate, which would not exist yet otherwise.
     */
    init {
        adapter.setData(items)
        initViewModel()
        setupViews()
        observeViewModel()
    }

    /**
     * Sets a two-column vertical staggered grid for the menu and click handling with a 1000 ms
     * interval. It also registers this holder as the carousel's ScanStateListener.
     */
    private fun setupViews() {
        itemView.context?.let {
            itemView.findViewById<RecyclerView>(R.id.home_pg_recycle)?.adapter = adapter
            itemView.findViewById<RecyclerView>(R.id.home_pg_recycle)?.layoutManager =
                StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.let {
                // The header image and the clean button share onClick, and a tap on either does the
                // same.
                ClickUtils.setOnSingleClickListener(it, this, interval = 1000)
            }

            itemView.findViewById<FrameLayout>(R.id.group_clean_2_fl_btn)?.let { clickView ->
                ClickUtils.setOnSingleClickListener(clickView, this, interval = 1000)
            }

            itemView.findViewById<CarouselView>(R.id.carouse_view)?.setScanStateListener(this)
        }

    }




    /**
     * loadData runs each time a holder is built, on whatever view model getViewModel returns for
     * this context.
     */
    private fun initViewModel() {
        itemView.context?.let {
            viewModel = ViewModelUtils.getViewModel(it, PenguinViewModel::class.java)?.apply {
                loadData()
            }
        }


    }

    /**
     * With the last state at 2 the report opens. Any other state, or no data yet, starts a new
     * scan; for example, after a type 9 scan event the stored state is 3, so the next tap scans.
     */
    override fun onClick(v: View?) {
        itemView.context?.let { context ->
            when (v?.id) {
                R.id.group_clean_2_fl_btn, R.id.home_pg_top_iv -> {
                    if (scanData != null && scanData?.state == 2) {
                        ReportNavigator.navigate(context,label)
                    } else {
                        startScan()
                        LottieLoader.load(
                            itemView.context,
                            itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv),
                            "lottie/scan_ing/data.json"
                        )
                    }
                    StatisticsHelper.trackClick( "清理TAB", "垃圾清理")
                }
            }
        }
    }

    /**
     * Type 9 forces the cleaned look at once instead of waiting for a new value. handleEvent and
     * the menu rebind run for every event type.
     */
    fun onScanEvent(event: ScanEvent){
        if(event.type==9){
        // Setting the stored state to 3 first means a tap now starts a scan instead of opening the
        // report.
        scanData?.state=3
            itemView.findViewById<Group>(R.id.group_clean_1)?.visibility = View.GONE
            itemView.findViewById<Group>(R.id.group_clean_2)?.visibility = View.GONE
            itemView.findViewById<Group>(R.id.group_clean_3)?.visibility = View.GONE
            itemView.findViewById<CarouselView>(R.id.carouse_view)?.visibility = View.GONE
            itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.apply {
                setImageResource(R.drawable.pg_home_head_img)
                visibility = View.VISIBLE
            }
            // Falls back to the text 90 when there is no view model or no score.
            val score =  viewModel?.score ?: "90"
            itemView.findViewById<TextView>(R.id.g3_score)?.text = score
            itemView.findViewById<Group>(R.id.group_clean_3)?.visibility = View.GONE
            itemView.findViewById<Group>(R.id.group_clean_2)?.visibility = View.GONE
            itemView.findViewById<Group>(R.id.group_clean_1)?.visibility = View.GONE
            itemView.findViewById<CarouselView>(R.id.carouse_view)?.apply {
                visibility = View.VISIBLE
                setScore(score)
            }

            itemView.findViewById<CarouselView>(R.id.carouse_view)
                .findViewById<LottieAnimationView>(R.id.carouse_pg_top_iv)?.let { car ->
                    car.setImageResource(R.drawable.pg_home_head_img)
                    LottieLoader.load(
                        itemView.context,
                        car,
                        "lottie/scan_end/data.json"
                    )
                }
            itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.visibility =View.GONE
            // The posted value reaches the observer later on the main thread and runs the state 3
            // branch again.
            viewModel?.topScanData?.postValue(HomeTopScanData(0L, 3, "", ""))
        }
        viewModel?.handleEvent(event.type)
        adapter.notifyDataSetChanged()
    }

    /**
     * Only type 11 is handled: the first item of type 11 takes the current unlock flag, and if
     * there is no such item only a rebind happens.
     */
    fun onUnLockEvent(event: UnLockEvent){
        if(event.type==11){
            items.firstOrNull { it.type==11 }?.isUnlocked = AppConfigHolder.isFeatureUnlocked()
            adapter.notifyDataSetChanged()
        }
    }


    /**
     * Setting scanning here keeps the first state 1 value from loading the same animation again.
     */
    fun startScan(){
        itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.let {
            LottieLoader.load(it.context, it, "lottie/scan_ing/data.json")
        }
        scanning=true
        viewModel?.startScan()
    }

    /**
     * Returns the spacer in the clean area, or null when the layout has none.
     */
    fun getCleanSpace(): View?{
        return itemView.findViewById<Space>(R.id.group_clean_space)
    }

    /**
     * Shows the header image again, hides the carousel and starts a fresh scan.
     */
    override fun resetToIdle() {
        itemView.findViewById<LottieAnimationView>(R.id.home_pg_top_iv)?.visibility = View.VISIBLE
        itemView.findViewById<CarouselView>(R.id.carouse_view)?.visibility = View.GONE
        startScan()
    }
}
