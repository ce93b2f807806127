/*
 * Handles the reply to saving a watermark on WatermarkBooPhotoAppActivity. Both outcomes dismiss
 * the spinner. An error then shows its text, and a success passes its message to the activity's
 * showDeleteWatermarkDialog with the fixed arguments 0 and 2.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.text.TextUtils
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse
import com.zalvavik.zalvavik.utils.DialogUtils

class BooPhotoSaveWatermarkCallback(val watermarkBooPhotoAppActivity: WatermarkBooPhotoAppActivity) : ApiCallback<SavedWatermarkResponse>(watermarkBooPhotoAppActivity) {

    override fun onError(error: ErrorBase?) {
        watermarkBooPhotoAppActivity.dismissProgressBar()
        if (error != null && !TextUtils.isEmpty(error.msg)) {
            DialogUtils.showValidationDialog(watermarkBooPhotoAppActivity, error.msg)
        }
    }

    override fun onSuccess(t: SavedWatermarkResponse?) {
        watermarkBooPhotoAppActivity.dismissProgressBar()
        // An empty or missing message shows nothing, so the save then ends silently.
        if (t != null && !TextUtils.isEmpty(t.message)) {
            val message = t.message
            watermarkBooPhotoAppActivity.showDeleteWatermarkDialog(0,2,message)
        }
    }

}
