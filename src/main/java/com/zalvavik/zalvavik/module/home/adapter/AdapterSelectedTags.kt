/*
 * Shows each string of tagList as one row inflated from inflater_selected_tags and reports taps on
 * a row to the given ItemClickListener with that row's position. RecyclerView gets the row count
 * from getItemCount, builds holders with onCreateViewHolder and fills them with onBindViewHolder.
 * Binding reads tagList by index each time, so the adapter and the list share state.
 */
package com.zalvavik.zalvavik.module.home.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.app.R
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.view.CustomTextView

import java.util.ArrayList

class AdapterSelectedTags(
    val context: Context,
    val tagList: ArrayList<String>,
    val itemClickListener: ItemClickListener
) :
    RecyclerView.Adapter<AdapterSelectedTags.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(context).inflate(R.layout.inflater_selected_tags, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An empty or null tag clears the text a recycled holder showed before.
        if (!TextUtils.isEmpty(tagList[position])) {
            holder.tvTag?.text = tagList[position]
        } else {
            holder.tvTag?.text = ""
        }

        // Each bind replaces the earlier listener, so a recycled holder reports the position it
        // was last bound to.
        holder.rlTop.setOnClickListener {
            itemClickListener.onItemClickListener(holder.rlTop, position)
        }
    }

    override fun getItemCount(): Int {
        return tagList.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * This is nullable, so the safe calls in onBindViewHolder skip the text when the layout
         * has no tv_tag_name.
         */
        val tvTag: CustomTextView?
        val rlTop: RelativeLayout

        init {
            tvTag = view.findViewById(R.id.tv_tag_name)
            rlTop = view.findViewById(R.id.rl_top)

        }
    }
}
