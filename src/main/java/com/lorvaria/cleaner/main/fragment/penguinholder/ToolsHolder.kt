/*
 * Shows a vertical list of four fixed tool entries inside one row, each with an icon, a title, and
 * a tip and button text chosen by the entry's type. Construction runs in declaration order: the
 * tools list is filled, the adapter is created with it, then the view model is fetched and loaded,
 * the RecyclerView is wired and an observer on refreshEvent is added. That observer re-binds every
 * row, so each refresh rolls new random figures and reads the battery level again. Clicks navigate
 * through Router and are tracked under PenguinToolsFragment.tabName.
 */
package com.lorvaria.cleaner.main.fragment.penguinholder

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.lorvaria.base.base.BaseRecycleViewAdapter
import com.lorvaria.base.base.BaseViewHolder
import com.lorvaria.base.view.textview.MediumTextView
import com.lorvaria.cleaner.R
import com.lorvaria.cleaner.main.fragment.PenguinToolsFragment
import com.lorvaria.cleaner.main.model.PenguinViewModel
import java.math.BigDecimal
import kotlin.random.Random
import unnamed.CleanerPrefs
import unnamed.ClickUtils
import unnamed.Router
import unnamed.PenguinMenuItem
import unnamed.StatisticsHelper
import unnamed.ViewModelUtils

class ToolsHolder(itemView: View) : BaseHolder(itemView) {

    /**
     * Stays null if there is no context or ViewModelUtils returns null, in which case observeData
     * registers nothing.
     */
    private var viewModel: PenguinViewModel? = null

    private val tools: ArrayList<PenguinMenuItem> = ArrayList()

    /**
     * Must run before mAdapter's initializer, which hands this list to setData; Kotlin runs
     * property initializers and init blocks top to bottom.
     */
    init {
        tools.add(PenguinMenuItem(R.drawable.icon_enter_battery_normal2, "超级省电", 2,  "/boost/PowerSaveActivity", "lottie/icon_enter_battery/data.json"))
        tools.add(PenguinMenuItem(R.drawable.icon_enter_wifi_normal2, "WiFi加速", 15,  "/wifi/WifiDetectActivity", "lottie/icon_enter_wifi/data.json"))
        tools.add(PenguinMenuItem(R.drawable.icon_enter_wechat_normal2, "微信专清", 7,  "/boost/PgWhatCleanActivity", "lottie/icon_enter_wechat/data.json"))
        tools.add(PenguinMenuItem(R.drawable.icon_enter_temperaturet_normal2, "手机降温", 1,  "/boost/CPUSpeedCoolerActivity", "lottie/icon_enter_temperaturet/data.json"))
    }

    /**
     * Declared before the second init block so it is already set when setupRecycler assigns it to
     * the RecyclerView.
     */
    private val mAdapter: BaseRecycleViewAdapter<PenguinMenuItem> =
        object : BaseRecycleViewAdapter<PenguinMenuItem>() {
            // Ids equal positions, which holds because tools is only added to in init.
            override fun getItemStableId(position: Int): Long {
                return position.toLong()
            }

            override fun onCreateItemViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): RecyclerView.ViewHolder {
                return BaseViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_home_tools_recycle_pg, parent, false)
                )
            }

            override fun showItemView(
                holder: RecyclerView.ViewHolder,
                position: Int
            ) {
                // getOrNull returns null for an out-of-range position, so such a row is left
                // unbound instead of throwing.
                val item = data.getOrNull(position)
                if (item == null) {
                    return
                }
                val image =
                    holder.itemView.findViewById<LottieAnimationView>(R.id.item_iv)
                image.setImageResource(item.iconRes)
                val title = holder.itemView.findViewById<TextView>(R.id.item_title)
                title.text = item.title
                // Types other than 2, 15, 7 and 1 leave the tip and button holding whatever the
                // layout or a previous binding of this recycled view put there.
                if (item.type == 2) {
                    val tip = holder.itemView.findViewById<TextView>(R.id.item_tip)
                    tip.text = "电量" + CleanerPrefs.getBatteryLevel() + "%"
                    val btn = holder.itemView.findViewById<MediumTextView>(R.id.item_btn)
                    btn.text = "优化"
                } else if (item.type == 15) {
                    val tip = holder.itemView.findViewById<TextView>(R.id.item_tip)
                    tip.text = "可网络加速"
                    val btn = holder.itemView.findViewById<MediumTextView>(R.id.item_btn)
                    btn.text = "加速"
                } else if (item.type == 7) {
                    // nextDouble(20.0) lies in [0, 20); adding 1 and rounding half up to two
                    // places gives 1.00 up to 21.00, for example 3.2 becomes 4.20 MB.
                    val mb = Random.nextDouble(20.0)
                    val tip = holder.itemView.findViewById<TextView>(R.id.item_tip)
                    tip.text = "可清理" + BigDecimal(mb + 1).setScale(2, BigDecimal.ROUND_HALF_UP) + " MB"
                    val btn = holder.itemView.findViewById<MediumTextView>(R.id.item_btn)
                    btn.text = "清理"
                } else if (item.type == 1) {
                    // nextInt(10) is 0 to 9, so the tip shows 1 to 10 degrees; for example 4 shows
                    // 5.
                    val temp = Random.nextInt(10)
                    val tip = holder.itemView.findViewById<TextView>(R.id.item_tip)
                    tip.text = "可降低" + (temp + 1) + "℃"
                    val btn = holder.itemView.findViewById<MediumTextView>(R.id.item_btn)
                    btn.text = "降温"
                }
                // Set on every bind so the listener always closes over the item this row now
                // shows.
                ClickUtils.setOnSingleClickListener(holder.itemView, object :
                    View.OnClickListener {

                    override fun onClick(v: View) {
                        // Same routing as the fragment's bindItemClick: type 7 adds randomData,
                        // which is 0 when isWechatCleaned() is true and getRandomData() otherwise.
                        if (item.type == 7) {
                            val randomData : Int = if (CleanerPrefs.isWechatCleaned()) {
                                0
                            } else {
                                CleanerPrefs.getRandomData()
                            }
                            Router.getInstance().build(item.path)
                                .withString("scene_form", item.scene)
                                .withInt("randomData", randomData).navigation()
                        } else {
                            Router.getInstance().build(item.path)
                                .withString("scene_form", item.scene).navigation()
                        }

                        StatisticsHelper.trackClick(
                            PenguinToolsFragment.tabName,
                            item.title
                        )
                    }
                }, interval = 1000)


                var index : Int = 0
                for (toolItem in tools) {
                    if (toolItem.isSelected)
                        index++
                    else
                        break
                }

            }
        }.apply { setData(tools) }

    /**
     * bindViewModel must run before observeData, which reads viewModel; in the other order
     * viewModel is still null and no observer is added.
     */
    init {
        bindViewModel()
        setupRecycler()
        observeData()
    }

    private fun bindViewModel() {
        itemView.context?.let {
            val model = ViewModelUtils.getViewModel(it, PenguinViewModel::class.java)
            // loadData runs each time a holder is constructed, before the model is stored.
            model?.loadData()
            this.viewModel = model
        }
    }

    private fun observeData() {
        val owner = itemView.context?.let {
            ViewModelUtils.getLifecycleOwner(it)
        }
        // Without a lifecycle owner from the context, no observer is added and the rows are never
        // refreshed.
        owner?.let {
            viewModel?.refreshEvent?.observe(it, object :
                Observer<Int?> {

                // Any non-null value triggers a full rebind of all rows; null values are ignored.
                override fun onChanged(it: Int?) {
                    it?.let {
                        mAdapter.notifyDataSetChanged()
                    }
                }
            })
        }
    }

    /**
     * RecyclerView设置相关
     */
    private fun setupRecycler() {
        val context = itemView.context
        // Returning here also skips the final setData.
        if (context == null) return
        val recyclerView: RecyclerView? =
            itemView.findViewById(R.id.home_pg_tools_recycle)
        if (recyclerView != null) {
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = mAdapter
            val dividerItemDecoration =
                DividerItemDecoration(itemView.context, DividerItemDecoration.VERTICAL)
            val shape: Drawable? =
                ContextCompat.getDrawable(itemView.context, R.drawable.shape_diveder)
            // Without this shape the decoration keeps its default divider drawable.
            if (shape != null) {
                dividerItemDecoration.setDrawable(shape)
            }
            recyclerView.addItemDecoration(dividerItemDecoration)
        }
        // The adapter already got tools in its apply block; this passes the same list again.
        mAdapter.setData(tools)
    }

}
