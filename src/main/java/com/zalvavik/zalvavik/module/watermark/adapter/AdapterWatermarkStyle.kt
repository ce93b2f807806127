/*
 * Shows built-in watermark styles, given as drawable resource ids, in RecyclerView tiles that
 * reuse the saved-watermark layout with its close icon hidden. Each bind loads the image, sends
 * the tile's tap to the shared ItemClickListener with its position, and sets the pro badge from
 * the stored subscription value and the build flavor. Every branch sets the badge visibility,
 * which recycled holders need because one may still show the badge from an earlier row.
 */
package com.zalvavik.zalvavik.module.watermark.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.app.BuildConfig
import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.utils.PreferenceKeeper

import java.util.ArrayList

class AdapterWatermarkStyle(
    val context: Context,
    val imagesList: ArrayList<Int>,
    val itemClickListener: ItemClickListener

) :
    RecyclerView.Adapter<AdapterWatermarkStyle.CustomViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.inflater_style_item, parent, false)
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

        Glide.with(context)
            .load(imagesList[position])
            .apply(
                RequestOptions()
                    .error(R.drawable.placeholder)
                    .placeholder(R.drawable.placeholder)
            )
            .into(holder.ivImages)

        // Hidden on every bind because the shared layout carries a close icon that this list has
        // no use for.
        holder.ivClose.visibility=View.GONE
        holder.ivImages.setOnClickListener {

            itemClickListener.onItemClickListener(holder.ivImages, position)
        }

        // Pro badge on every style but the first, for free-plan users of these flavors only
        PreferenceKeeper.getInstance()?.let {

            // A stored value of 1 in a matching flavor hides the badge at position 0 and shows it
            // from position 1 up, while any other value hides it in every row.
            if(it.userSubscription==1) {

                // contains is a case-sensitive substring test, so any flavor name that includes
                // either fragment matches.
                if(BuildConfig.FLAVOR.contains("Farmasi") || BuildConfig.FLAVOR.contains("BooPhoto")) {
                    holder.ivPro.visibility =
                        if (position > 0) View.VISIBLE else View.GONE

                }
                else{
                    holder.ivPro.visibility =View.GONE
                }

            }else{
                holder.ivPro.visibility =View.GONE
            }
        } ?: run {
            // Without a preference store the badge stays hidden, the same as for a pro user.
            holder.ivPro.visibility =View.GONE
        }
    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    class CustomViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        val ivImages: ImageView = view.findViewById(R.id.iv_style)
        val ivClose: ImageView = view.findViewById(R.id.iv_close)
        val ivPro: ImageView = view.findViewById(R.id.iv_pro)

    }


}
