/*
 * Handles the server's reply to saving a watermark in WatermarkActivity. Both paths dismiss the
 * progress bar. On success a non-empty server message goes to the activity's dialog, and on
 * failure a non-empty error text appears in a validation dialog.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.text.TextUtils
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse
import com.zalvavik.zalvavik.utils.DialogUtils

class SaveWatermarkCallback(private val activity: WatermarkActivity) : ApiCallback<SavedWatermarkResponse>(activity) {

    override fun onSuccess(baseModel: SavedWatermarkResponse?) {
        activity.dismissProgressBar()
        if (baseModel != null) {
            if (!TextUtils.isEmpty(baseModel.message)) {
                val message = baseModel.message
               // The message is passed along with the fixed arguments 0 and 2.
               activity.showDeleteWatermarkDialog(0, 2, message)
            }
        }
    }

    override fun onError(error: ErrorBase?) {
        activity.dismissProgressBar()
        if (error != null) {
            if (!TextUtils.isEmpty(error.msg)) {
                DialogUtils.showValidationDialog(activity, error.msg)
            }
        }
    }

}
