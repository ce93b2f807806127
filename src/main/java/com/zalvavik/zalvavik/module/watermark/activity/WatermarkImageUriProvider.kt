/*
 * Receives an image path for WatermarkActivity. If the file holds at least one kilobyte, it flags
 * the activity as using a saved watermark and shows the style frame, zoom view, watermark image
 * and remove row. It then resizes the frame and loads the decoded file into iv_watermark through
 * Glide.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.app.R
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.CustomFrameLayout
import com.zalvavik.zalvavik.utils.ImageUriProvider
import android.net.Uri
import java.io.File

class WatermarkImageUriProvider(private val activity: WatermarkActivity) : ImageUriProvider {

    override fun getImagePathWithUri(imagepath: Any?, uri: Uri?) {

        if (imagepath != null) {

            // The argument is read through toString, so either a String path or a File gives the
            // file.
            val imgFile = File(imagepath.toString())

            // Integer division by 1024: a file under 1024 bytes, or a missing one with length 0,
            // gives 0 and changes nothing.
            if (imgFile.length() / 1024 > 0) {

                activity.isSavedWatermark = true
                activity.findViewById<CustomFrameLayout>(R.id.rl_style).visibility = View.VISIBLE
                activity.findViewById<FrameLayout>(R.id.zoom_view).visibility = View.VISIBLE
                activity.findViewById<ImageView>(R.id.iv_watermark).visibility = View.VISIBLE
                activity.findViewById<LinearLayout>(R.id.ll_remove_watermark).visibility = View.VISIBLE

                // The frame gets a fixed 1200 by 400 pixel size and negative margins, which can
                // place it beyond its parent's bounds.
                val params = FrameLayout.LayoutParams(1200, 400)
                params.leftMargin = -50
                params.topMargin = -50
                params.bottomMargin = -250
                params.rightMargin = -250
                activity.findViewById<CustomFrameLayout>(R.id.rl_style).layoutParams = params

                val myBitmap = AppUtils.getBitmapFromFile(imgFile)

                Glide.with(activity)
                        .load(myBitmap)
                        .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                        .into(activity.findViewById<ImageView>(R.id.iv_watermark))
            }
        }
    }
}
