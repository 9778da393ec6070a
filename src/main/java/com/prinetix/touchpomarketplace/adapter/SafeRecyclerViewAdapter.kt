/*
 * Keeps items in a private list that setData replaces wholesale before a full refresh; getItem
 * returns null for positions outside the list instead of throwing.
 */
package com.prinetix.touchpomarketplace.adapter

import androidx.recyclerview.widget.RecyclerView

@Suppress("PropertyName")
abstract class SafeRecyclerViewAdapter<DATA, VH : RecyclerView.ViewHolder> :
    RecyclerView.Adapter<VH>() {
    private val _data = mutableListOf<DATA>()

    protected val data: List<DATA>
        get() = _data

    fun setData(data: List<DATA>) {
        _data.clear()
        _data.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItemCount() = _data.size

    protected fun getItem(position: Int): DATA? = _data.getOrNull(position)
}
