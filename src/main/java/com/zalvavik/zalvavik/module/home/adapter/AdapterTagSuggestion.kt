/*
 * Lists tag suggestions, one row per TagModel in tagList, showing its tag field and passing taps
 * on llMain to the ItemClickListener with the bound position. onCreateViewHolder inflates
 * inflater_tag_suggestion, and onBindViewHolder fills a holder from tagList by index. getItemCount
 * returns tagList.size, so later reads of tagList see any change made to it.
 */
package com.zalvavik.zalvavik.module.home.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.app.R
import com.zalvavik.zalvavik.module.home.model.TagModel
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.view.CustomTextView

import java.util.ArrayList

class AdapterTagSuggestion(
    val context: Context,
    val tagList: ArrayList<TagModel>,
    val itemClickListener: ItemClickListener
) :
    RecyclerView.Adapter<AdapterTagSuggestion.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(context).inflate(R.layout.inflater_tag_suggestion, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A blank tag clears tvTag, so a reused row does not show an earlier tag.
        if (!TextUtils.isEmpty(tagList[position].tag)) {
            holder.tvTag?.text = tagList[position].tag
        } else {
            holder.tvTag?.text = ""
        }

        // The lambda captures position at bind time, and rebinding swaps it, so the listener gets
        // the index last bound to this holder.
        holder.llMain.setOnClickListener {
            itemClickListener.onItemClickListener(holder.llMain, position)
        }
    }

    override fun getItemCount(): Int {
        return tagList.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * This is nullable, so binding skips the text if the layout has no tv_tag.
         */
        val tvTag: CustomTextView?
        val llMain: LinearLayout

        init {
            tvTag = view.findViewById(R.id.tv_tag)
            llMain = view.findViewById(R.id.ll_main)

        }
    }
}
