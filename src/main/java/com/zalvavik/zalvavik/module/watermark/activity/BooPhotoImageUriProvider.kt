/*
 * Shows the image at a path handed back through ImageUriProvider as the watermark on
 * WatermarkBooPhotoAppActivity. When the file has at least 1 KB, the style frame, zoom view and
 * watermark image are shown, the upload and pro-remove state is reset, the watermark image becomes
 * the selected view and the saved-watermark flag is set. The style frame then gets a fixed size
 * and margins, and the file is decoded to a bitmap that Glide loads into the watermark image.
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

class BooPhotoImageUriProvider(val watermarkBooPhotoAppActivity: WatermarkBooPhotoAppActivity) : ImageUriProvider {

    override fun getImagePathWithUri(imagepath: Any?, uri: Uri?) {
        if(imagepath != null) {
            val file = File(imagepath.toString())
            // Integer division, so a file under 1024 bytes, or a missing one whose length() is 0,
            // gives 0; for example 900 bytes gives 0 and the whole update is skipped.
            val fileSizeInKB = file.length() / 1024
            if (fileSizeInKB > 0) {
                watermarkBooPhotoAppActivity.findViewById<CustomFrameLayout>(R.id.rl_style).visibility = View.VISIBLE
                watermarkBooPhotoAppActivity.findViewById<FrameLayout>(R.id.zoom_view).visibility = View.VISIBLE
                watermarkBooPhotoAppActivity.findViewById<ImageView>(R.id.iv_watermark).visibility = View.VISIBLE
                watermarkBooPhotoAppActivity.isUpload = false
                watermarkBooPhotoAppActivity.findViewById<ImageView>(R.id.iv_remove_pro).visibility = View.GONE
                watermarkBooPhotoAppActivity.findViewById<CustomTextView>(R.id.tv_remove_watermark).text = watermarkBooPhotoAppActivity.getString(R.string.remove_watermark)
                watermarkBooPhotoAppActivity.findViewById<ImageView>(R.id.iv_remove).setImageDrawable(watermarkBooPhotoAppActivity.wrappedDrawableRemove)
                watermarkBooPhotoAppActivity.selectedView = watermarkBooPhotoAppActivity.findViewById<ImageView>(R.id.iv_watermark)
                watermarkBooPhotoAppActivity.isSavedWatermark = true
                var height: Int = 400
                var width: Int = 1200
                var leftMargin: Int = -50
                var topMargin: Int = -50
                var bottomMargin: Int = -250
                var rightMargin: Int = -250
                // Sizes are raw pixels, not dp: a 1200 by 400 frame whose left and top margins of
                // -50 push it past the parent's top-left edge.
                var layoutParams = FrameLayout.LayoutParams(width, height)
                layoutParams.leftMargin = leftMargin
                layoutParams.topMargin = topMargin
                layoutParams.bottomMargin = bottomMargin
                layoutParams.rightMargin = rightMargin
                watermarkBooPhotoAppActivity.findViewById<CustomFrameLayout>(R.id.rl_style).layoutParams = layoutParams
                val bitmap = AppUtils.getBitmapFromFile(file)
                Glide.with(watermarkBooPhotoAppActivity).load(bitmap).apply(RequestOptions.placeholderOf(R.drawable.placeholder)).into(watermarkBooPhotoAppActivity.findViewById<ImageView>(R.id.iv_watermark))
            }
        }
    }

}
