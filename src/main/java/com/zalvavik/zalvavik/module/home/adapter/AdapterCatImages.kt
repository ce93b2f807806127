/*
 * Binds a list of image models to grid cells, loading each image URL with Glide behind a
 * placeholder and reporting taps to a listener. The caller supplies the list and listener, and the
 * adapter only reads them. Its item count follows the list size, so the list must already hold any
 * added items before the caller notifies the adapter.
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

import java.util.ArrayList

class AdapterCatImages(val context: Context, val imagesList: ArrayList<ImageModel>, val itemClickListener: ItemClickListener): RecyclerView.Adapter<AdapterCatImages.CustomViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterCatImages.CustomViewHolder {
        // The row is inflated against the parent without attaching it, as RecyclerView attaches it
        // itself.
        val view = LayoutInflater.from(context).inflate(R.layout.inflater_images_staggered_grid, parent, false)
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: AdapterCatImages.CustomViewHolder, position: Int) {

        // An empty URL clears the recycled view's previous image.
        if (!TextUtils.isEmpty(imagesList[position].image)) {
            // The placeholder shows while the image loads and also stands in if the load fails.
            Glide.with(context).load(imagesList[position].image)
                .apply(RequestOptions().error(R.drawable.placeholder).placeholder(R.drawable.placeholder))
                .into(holder.ivImages)
        } else {
            Glide.with(context).clear(holder.ivImages)
        }

        // The listener is set again on every bind, so the position it reports is the one this
        // holder was last bound to.
        holder.ivImages.setOnClickListener{
            itemClickListener.onItemClickListener(holder.ivImages,position)
        }

    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    class CustomViewHolder(view: View): RecyclerView.ViewHolder(view){
        val ivImages: ImageView = view.findViewById(R.id.iv_images)
    }
}
