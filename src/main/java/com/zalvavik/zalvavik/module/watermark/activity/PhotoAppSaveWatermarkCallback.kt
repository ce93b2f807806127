/*
 * Handles the reply to saving a watermark on WatermarkPhotoAppActivity. The spinner is dismissed
 * either way. A success message opens the activity's showDeleteWatermarkDialog with the fixed
 * arguments 0 and 2, and an error's text opens a validation dialog.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.text.TextUtils
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse
import com.zalvavik.zalvavik.utils.DialogUtils

internal class PhotoAppSaveWatermarkCallback(private val activity: WatermarkPhotoAppActivity) : ApiCallback<SavedWatermarkResponse>(activity) {

    override fun onSuccess(t: SavedWatermarkResponse?) {
        activity.dismissProgressBar()
        if (t != null && !TextUtils.isEmpty(t.message)) {
            activity.showDeleteWatermarkDialog(0,2,t.message)

        }
    }

    override fun onError(errorBase: ErrorBase?) {
        activity.dismissProgressBar()
        if (errorBase != null && !TextUtils.isEmpty(errorBase.msg)) {
            DialogUtils.showValidationDialog(activity, errorBase.msg)
        }
    }
}
