/*
 * Shows a list of BaseJiaoyouEntity entries in a RecyclerView as one item_base_info row per entry,
 * with each row's label showing the entry's text. The list is held by reference, and setData swaps
 * it and redraws every row.
 */
package com.zalradex.forum.activity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalradex.forum.R
import com.zalradex.forum.entity.home.BaseJiaoyouEntity

class DatingHomeBaseInfoAdapter(context: Context, data: List<BaseJiaoyouEntity>?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val context: Context = context
    private var items: List<BaseJiaoyouEntity>? = data

    override fun getItemCount(): Int {
        // A null list counts as empty, so no rows are shown.
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MyHolder).textView.text = items?.get(position)?.text
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Passing false for attachToRoot lets RecyclerView attach the row itself.
        val itemview = LayoutInflater.from(context).inflate(R.layout.item_base_info, parent, false)
        return MyHolder(itemview)
    }

    fun setData(datas: List<BaseJiaoyouEntity>?) {
        items = datas
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textView: TextView = itemView.findViewById(R.id.tv_dating_baseinfo)
    }
}
