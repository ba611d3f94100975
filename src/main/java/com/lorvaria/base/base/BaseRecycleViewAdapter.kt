/*
 * Adapts a replaceable list to RecyclerView by forwarding the framework's create, bind and id
 * callbacks to the abstract hooks, while the row count follows whatever list setData last stored.
 */
package com.lorvaria.base.base

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView adapter over a list: subclasses create and bind the rows, and may give stable ids.
 */
abstract class BaseRecycleViewAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<T> = emptyList()

    val data: List<T>
        get() = items

    fun setData(list: List<T>) {
        // The list is stored as given and every row is redrawn, since no diff is computed;
        // subclasses should read rows through data so they match getItemCount.
        items = list
        notifyDataSetChanged()
    }

    abstract fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    abstract fun showItemView(holder: RecyclerView.ViewHolder, position: Int)

    /**
     * NO_ID is the default; RecyclerView only uses these ids once the adapter has called
     * setHasStableIds(true).
     */
    open fun getItemStableId(position: Int): Long {
        return RecyclerView.NO_ID
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return onCreateItemViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        showItemView(holder, position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return getItemStableId(position)
    }
}
