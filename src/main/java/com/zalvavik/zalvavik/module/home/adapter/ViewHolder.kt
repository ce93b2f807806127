/*
 * Holds the category views of one list row, looked up by id once when the holder is built, so that
 * binding does not search the view tree again.
 */
package com.zalvavik.zalvavik.module.home.adapter

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.app.R
import com.zalvavik.zalvavik.view.CustomTextView
import com.makeramen.roundedimageview.RoundedImageView

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * All four fields are nullable, so a layout without one of these ids leaves that field null.
     */
    val ivCategory: RoundedImageView?
    val tvCategory: CustomTextView?
    val rlMain: RelativeLayout?
    val ivPro: ImageView?

    init {
        ivCategory = view.findViewById(R.id.iv_category)
        tvCategory = view.findViewById(R.id.tv_category)
        rlMain = view.findViewById(R.id.rl_main)
        ivPro = view.findViewById(R.id.iv_pro)
    }

}
