/*
 * Shows the clean tab's rows, each chosen by its type string: the string's index in TYPES becomes
 * the view type, and that index picks the layout and holder in onCreateViewHolder. setData must be
 * called before the list shows any rows. entrance and the callback are pushed into a holder on
 * each bind, so values set after binding reach a row only when it is bound again.
 */
package com.lorvaria.cleaner.main.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvaria.cleaner.R
import com.lorvaria.cleaner.bean.PgHolderBean
import com.lorvaria.cleaner.main.fragment.penguinholder.BaseHolder
import com.lorvaria.cleaner.main.fragment.penguinholder.BottomHolder
import com.lorvaria.cleaner.main.fragment.penguinholder.HeaderHolder
import com.lorvaria.cleaner.main.fragment.penguinholder.HeaderHolderAuditing
import com.lorvaria.cleaner.main.fragment.penguinholder.ToolsHolder
import unnamed.ChannelUtils
import unnamed.ScanCallback

/**
 * The clean tab's rows: the header (the audit-mode one in audit mode), the tools and the bottom row.
 */
class PenguinAdapter : RecyclerView.Adapter<BaseHolder>() {
    private var entrance = ""
    private var callback: ScanCallback? = null
    private var rows: List<PgHolderBean> = emptyList()
    private var fragmentManager: FragmentManager? = null

    fun setEntrance(entrance: String) {
        this.entrance = entrance
    }

    fun setCallback(callback: ScanCallback) {
        this.callback = callback
    }

    fun setData(fragmentManager: FragmentManager, list: List<PgHolderBean>) {
        this.fragmentManager = fragmentManager
        rows = list
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // The view type is the position in TYPES, so HEADER maps to 0, TOOLS to 1 and BOTTOM to 2.
        return TYPES.indexOf(rows[position].type)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (TYPES[viewType]) {
            "HEADER" -> {
                val view = inflater.inflate(R.layout.item_home_pg_header, parent, false)
                // Audit mode is read only when a header holder is created, so both header kinds
                // share one layout, and a change of the setting reaches only headers created after
                // it.
                if (ChannelUtils.isAuditMode(parent.context)) HeaderHolderAuditing(view) else HeaderHolder(view)
            }
            "TOOLS" -> ToolsHolder(inflater.inflate(R.layout.item_home_pg_tools, parent, false))
            else -> BottomHolder(inflater.inflate(R.layout.item_home_pg_bottom, parent, false))
        }
    }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        // Runs on every bind because RecyclerView reuses holders; a reused holder would otherwise
        // keep the last row's data.
        holder.bind(rows[position], entrance)
        // Only the two header kinds take the callback; tools and bottom holders get none.
        when (holder) {
            is HeaderHolder -> holder.listener = callback
            is HeaderHolderAuditing -> holder.callback = callback
        }
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    companion object {
        private val TYPES = listOf("HEADER", "TOOLS", "BOTTOM")
    }
}
