/*
 * Handles the reply to deleting one saved watermark on WatermarkPhotoAppActivity. Both outcomes
 * dismiss the spinner first. Success then drops the entry at pos from the activity's list, redraws
 * the adapter, shows the empty state when nothing is left, and shows any server message.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.view.CustomTextView

internal class PhotoAppDeleteWatermarkCallback(private val activity: WatermarkPhotoAppActivity, private val pos: Int) : ApiCallback<SavedWatermarkResponse>(activity) {

    override fun onSuccess(data: SavedWatermarkResponse?) {
        activity.dismissProgressBar()
        // Removal happens only on this success path, so a failed delete leaves the list as it was.
        activity.savedWatermarkList.removeAt(pos)
        activity.adapterSavedWatermarks?.notifyDataSetChanged()
        if (activity.savedWatermarkList.size == 0) {
            activity.findViewById<View>(R.id.include_saved_watermarks).findViewById<CustomTextView>(R.id.tv_no_saved_watermarks).visibility = View.VISIBLE
            // INVISIBLE hides the list but keeps its layout space.
            activity.findViewById<View>(R.id.include_saved_watermarks).findViewById<RecyclerView>(R.id.rv_saved_watermarks).visibility = View.INVISIBLE
        }

        if (data != null && !TextUtils.isEmpty(data.message)) {
            DialogUtils.showValidationDialog(activity, data.message)
        }
    }

    override fun onError(error: ErrorBase?) {
        activity.dismissProgressBar()
        if (error != null && !TextUtils.isEmpty(error.msg)) {
            DialogUtils.showValidationDialog(activity, error.msg)
        }
    }

}
