/*
 * Reacts to a picked image path by showing the activity's watermark editing views and loading the
 * image into the watermark ImageView. It writes straight into the activity's fields (isUpload,
 * selectedView, isSavedWatermark) and views, so it has to run on the main thread once the layout
 * is set. A null path or a too-small file leaves everything unchanged, and the uri argument is not
 * read.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.CustomFrameLayout
import com.zalvavik.zalvavik.utils.ImageUriProvider
import com.zalvavik.zalvavik.view.CustomTextView
import java.io.File

class FarmasiImageUriProvider(private val activity: WatermarkFarmasiAppActivity) : ImageUriProvider {
    override fun getImagePathWithUri(imagepath: Any?, uri: Uri?) {
        if (imagepath != null) {
            val file = File(imagepath.toString())
            // only use files of at least 1 KB
            if (file.length() / 1024 > 0) {
                activity.findViewById<CustomFrameLayout>(R.id.rl_style).visibility = View.VISIBLE
                activity.findViewById<FrameLayout>(R.id.zoom_view).visibility = View.VISIBLE
                activity.findViewById<ImageView>(R.id.iv_watermark).visibility = View.VISIBLE
                activity.isUpload = false
                activity.findViewById<ImageView>(R.id.iv_remove_pro).visibility = View.GONE
                activity.findViewById<CustomTextView>(R.id.tv_remove_watermark).text = activity.getString(R.string.remove_watermark)
                activity.findViewById<ImageView>(R.id.iv_remove).setImageDrawable(activity.wrappedDrawableRemove)
                activity.selectedView = activity.findViewById<ImageView>(R.id.iv_watermark)
                activity.isSavedWatermark = true
                // The frame is a fixed 1200 by 400 pixels, and the negative margins let it reach
                // past the parent's edges.
                val frame = FrameLayout.LayoutParams(1200, 400)
                frame.leftMargin = -50
                frame.topMargin = -50
                frame.bottomMargin = -250
                frame.rightMargin = -250
                activity.findViewById<CustomFrameLayout>(R.id.rl_style).layoutParams = frame
                val bitmap = AppUtils.getBitmapFromFile(file)
                Glide.with(activity).load(bitmap).apply(RequestOptions.placeholderOf(R.drawable.placeholder)).into(activity.findViewById<ImageView>(R.id.iv_watermark))
            }
        }
    }

}
