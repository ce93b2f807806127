/*
 * Binds a list of saved watermark results into RecyclerView tiles, each showing a thumbnail and a
 * close icon. Both taps go to the one ItemClickListener with the tapped view and the row position,
 * so the listener tells selecting from removing by which view it receives. The list is held by
 * reference, so edits to it appear only once the owner notifies the adapter.
 */
package com.zalvavik.zalvavik.module.watermark.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResult
import com.zalvavik.zalvavik.utils.ItemClickListener

import java.util.ArrayList

class AdapterSavedWatermarks(
    val context: Context,
    val savedWatermarkList: ArrayList<SavedWatermarkResult>,
    val itemClickListener: ItemClickListener

) :
    RecyclerView.Adapter<AdapterSavedWatermarks.CustomViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // attachToRoot false leaves adding the row to RecyclerView, while the parent still
        // supplies its layout params.
        val view =
            LayoutInflater.from(context).inflate(R.layout.inflater_style_item, parent, false)
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

        // The same placeholder shows while loading and when loading fails, and loading into a
        // recycled view replaces that view's earlier request.
        Glide.with(context)
            .load(savedWatermarkList[position].imageThumbnail)
            .apply(
                RequestOptions()
                    .error(R.drawable.placeholder)
                    .placeholder(R.drawable.placeholder)
            )
            .into(holder.ivImages)


        holder.ivImages.setOnClickListener {

            itemClickListener.onItemClickListener(holder.ivImages, position)
        }

        holder.ivClose.setOnClickListener {

            itemClickListener.onItemClickListener(holder.ivClose, position)
        }

    }

    override fun getItemCount(): Int {
        return savedWatermarkList.size
    }

    class CustomViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        val ivImages: ImageView = view.findViewById(R.id.iv_style)
        val ivClose: ImageView = view.findViewById(R.id.iv_close)

    }


}
