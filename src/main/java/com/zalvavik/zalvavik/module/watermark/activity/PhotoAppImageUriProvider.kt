/*
 * Receives a chosen image path for WatermarkPhotoAppActivity. When the file holds at least one
 * kilobyte, it shows the watermark editing views, marks the activity as using a saved watermark,
 * makes iv_watermark the selected view and loads the decoded bitmap into it through Glide.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.CustomFrameLayout
import com.zalvavik.zalvavik.utils.ImageUriProvider
import java.io.File

internal class PhotoAppImageUriProvider(private val activity: WatermarkPhotoAppActivity) : ImageUriProvider {

    override fun getImagePathWithUri(any: Any?, uri: Uri?) {
        if (any != null) {
            val uploadFile = File(any.toString())
            // Whole kilobytes by integer division: 1023 bytes gives 0 and the image is ignored,
            // while 2048 gives 2. A missing file has length 0, so it is ignored too.
            val size = uploadFile.length() / 1024
            if (size > 0) {
                activity.isSavedWatermark = true

                activity.findViewById<CustomFrameLayout>(R.id.rl_style).visibility = View.VISIBLE
                activity.findViewById<FrameLayout>(R.id.zoom_view).visibility = View.VISIBLE
                activity.findViewById<ImageView>(R.id.iv_watermark).visibility = View.VISIBLE
                activity.findViewById<LinearLayout>(R.id.ll_remove_watermark).visibility = View.VISIBLE
                activity.selectedView = activity.findViewById<ImageView>(R.id.iv_watermark)

                // The style frame is resized to 1200 by 400 pixels with negative margins, so it
                // may extend past its parent's edges.
                val params = FrameLayout.LayoutParams(1200, 400)
                params.leftMargin = -50
                params.topMargin = -50
                params.bottomMargin = -250
                params.rightMargin = -250
                activity.findViewById<CustomFrameLayout>(R.id.rl_style).layoutParams = params

                // The file is decoded by AppUtils first; Glide shows the placeholder until the
                // bitmap is set.
                val bitmap = AppUtils.getBitmapFromFile(uploadFile)

                Glide.with(activity)
                        .load(bitmap)
                        .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                        .into(activity.findViewById<ImageView>(R.id.iv_watermark))
            }
        }
    }
}
