/*
 * Handles the reply to saving a watermark on WatermarkFarmasiAppActivity. The spinner is dismissed
 * either way. A server message goes to the activity's showDeleteWatermarkDialog with 0 and 2, and
 * an error's text goes to a validation dialog.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.text.TextUtils
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse
import com.zalvavik.zalvavik.utils.DialogUtils

class FarmasiSaveWatermarkCallback(val activity: WatermarkFarmasiAppActivity) : ApiCallback<SavedWatermarkResponse?>(activity) {
    override fun onSuccess(response: SavedWatermarkResponse?) {
        activity.dismissProgressBar()
        if (response != null) {
            if (!TextUtils.isEmpty(response.message))
                // The !! holds because isEmpty has just ruled out a null message.
                activity.showDeleteWatermarkDialog(0, 2, response.message!!)
        }

    }

    override fun onError(errorBase: ErrorBase?) {
        activity.dismissProgressBar()
        if (errorBase != null) {
            if (!TextUtils.isEmpty(errorBase.msg))
                DialogUtils.showValidationDialog(activity, errorBase.msg)
        }


    }

}
