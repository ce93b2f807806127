/*
 * Fills category rows with a name, a Glide-loaded image and a pro badge, and passes row taps to
 * the given listener. The list is shared with the caller and read on every bind. Each bind
 * overwrites text, image and badge state so that recycled holders show nothing from their previous
 * row. The badge depends on both the stored user subscription and the category's accessTo value.
 */
package com.zalvavik.zalvavik.module.home.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvavik.zalvavik.module.home.model.ImageModel
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.utils.PreferenceKeeper

import java.util.ArrayList

class AdapterHomeCats(val context: Context, val categoryList: ArrayList<ImageModel>, val itemClickListener: ItemClickListener) : RecyclerView.Adapter<ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.inflater_new_releases_item, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An empty name clears the recycled holder's old text.
        if (!TextUtils.isEmpty(categoryList[position].name)) {
            holder.tvCategory?.text = categoryList[position].name
        } else {
            holder.tvCategory?.text = ""
        }

        if (!TextUtils.isEmpty(categoryList[position].image)) {
            // Same placeholder is used while loading and on error; the image view must exist in
            // the holder because it is unwrapped with !!.
            Glide.with(context).load(categoryList[position].image)
                .apply(
                    RequestOptions().error(R.drawable.placeholder)
                        .placeholder(R.drawable.placeholder)
                )
                .into(holder.ivCategory!!)
        } else {
            Glide.with(context).clear(holder.ivCategory!!)
        }

        // The tap reports the rl_main view itself, which is the id ViewAllCategoriesActivity
        // checks before opening a category.
        holder.rlMain?.setOnClickListener {
            itemClickListener.onItemClickListener(holder.rlMain,position)
        }
        // With a userSubscription of 2 the badge is hidden on every row. Otherwise a category
        // shows it only when accessTo equals 2, so an accessTo of 1 or null hides it.
        if(PreferenceKeeper.getInstance()?.userSubscription == 2){
            holder.ivPro?.visibility = View.GONE
        }else{
            if (categoryList[position].accessTo != null && categoryList[position].accessTo as Int == 2) {
                holder.ivPro?.visibility = View.VISIBLE
            } else {
                holder.ivPro?.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return categoryList.size
    }
}
