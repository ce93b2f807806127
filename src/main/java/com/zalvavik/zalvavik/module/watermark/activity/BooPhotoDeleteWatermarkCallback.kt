/*
 * Handles the reply to deleting one saved watermark on WatermarkBooPhotoAppActivity, at the list
 * index given when the callback was built. Both outcomes first dismiss the progress spinner.
 * Success then updates the activity's list and views, and any non-empty server text, on success or
 * error, is shown in a validation dialog.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.text.TextUtils
import androidx.recyclerview.widget.RecyclerView
import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.view.CustomTextView
import android.view.View

class BooPhotoDeleteWatermarkCallback(val watermarkBooPhotoAppActivity: WatermarkBooPhotoAppActivity, val pos: Int) : ApiCallback<SavedWatermarkResponse>(watermarkBooPhotoAppActivity) {


    override fun onError(error: ErrorBase?) {
        watermarkBooPhotoAppActivity.dismissProgressBar()
        if (error != null && !TextUtils.isEmpty(error.msg)) {
            DialogUtils.showValidationDialog(watermarkBooPhotoAppActivity, error.msg)
        }
    }

    override fun onSuccess(t: SavedWatermarkResponse?) {
        watermarkBooPhotoAppActivity.dismissProgressBar()
        // pos is the index captured when the delete was sent; notifyDataSetChanged then redraws
        // every row.
        watermarkBooPhotoAppActivity.savedWatermarkList.removeAt(pos)
        watermarkBooPhotoAppActivity.adapterSavedWatermarks?.notifyDataSetChanged()
        // Once the last item is gone, the empty-list text shows and the list is hidden but keeps
        // its layout space (INVISIBLE, not GONE).
        if (watermarkBooPhotoAppActivity.savedWatermarkList.size == 0) {
            watermarkBooPhotoAppActivity.findViewById<View>(R.id.include_saved_watermarks).findViewById<CustomTextView>(R.id.tv_no_saved_watermarks).visibility = View.VISIBLE
            watermarkBooPhotoAppActivity.findViewById<View>(R.id.include_saved_watermarks).findViewById<RecyclerView>(R.id.rv_saved_watermarks).visibility = View.INVISIBLE
        }
        if (t != null && !TextUtils.isEmpty(t.message)) {
            DialogUtils.showValidationDialog(watermarkBooPhotoAppActivity, t.message)
        }
    }

}
