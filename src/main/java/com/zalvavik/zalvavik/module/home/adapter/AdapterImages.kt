/*
 * Binds image models to staggered grid cells, preferring a thumbnail URL and falling back to the
 * full image, then marking restricted items with a pro icon. Each bind sets the image or clears
 * it, so a recycled cell never keeps another item's picture. Taps are passed to the given listener
 * with the bound position. Badge visibility is decided per bind from the stored user subscription
 * and the item's accessTo.
 */
package com.zalvavik.zalvavik.module.home.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvavik.zalvavik.module.home.model.ImageModel
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.utils.PreferenceKeeper

import java.util.ArrayList

class AdapterImages(
    val context: Context,
    val imagesList: ArrayList<ImageModel>,
    val itemClickListener: ItemClickListener
) : RecyclerView.Adapter<AdapterImages.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.inflater_images_staggered_grid, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Thumbnail wins when both URLs are set; an item with only an image URL loads that; with
        // neither, the cell is cleared.
        if (!TextUtils.isEmpty(imagesList[position].image_thumbnail)) {
            Glide.with(context).load(imagesList[position].image_thumbnail)
                .apply(RequestOptions().error(R.drawable.placeholder).placeholder(R.drawable.placeholder))
                .into(holder.ivImages)
        } else if (!TextUtils.isEmpty(imagesList[position].image)) {

            Glide.with(context).load(imagesList[position].image)
                .apply(RequestOptions().error(R.drawable.placeholder).placeholder(R.drawable.placeholder))
                .into(holder.ivImages)
        } else {
            Glide.with(context).clear(holder.ivImages)
        }
        // A userSubscription of 2 hides both the pro icon and its companion view. Otherwise the
        // pro icon shows only for an accessTo of 2.
        if(PreferenceKeeper.getInstance()?.userSubscription == 2){
            holder.ivPro.visibility = View.GONE
            holder.viewPro.visibility = View.GONE
        }else{
            if (imagesList[position].accessTo != null && imagesList[position].accessTo as Int == 2) {
                holder.ivPro.visibility = View.VISIBLE
            } else {
                holder.ivPro.visibility = View.GONE
            }
        }

        // The listener receives the image view and the position captured when this holder was
        // bound.
        holder.ivImages.setOnClickListener {
            itemClickListener.onItemClickListener(holder.ivImages, position)
        }

    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    /**
     * Looks up the three views once per inflated cell, so later binds reuse them without searching
     * the layout.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivImages: ImageView = view.findViewById(R.id.iv_images)
        val ivPro: ImageView = view.findViewById(R.id.iv_pro)
        val viewPro: View = view.findViewById(R.id.view_pro)
    }
}
