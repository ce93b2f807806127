/*
 * Handles the server's reply to deleting one saved watermark in WatermarkActivity. Both paths
 * first dismiss the progress bar. On success it removes the entry at the position given at
 * construction and refreshes the adapter, switches to the empty-state text when nothing is left,
 * and then shows any server message. On failure it shows any non-empty error text.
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

class DeleteWatermarkCallback(private val activity: WatermarkActivity, private val position: Int) : ApiCallback<SavedWatermarkResponse>(activity) {

    override fun onSuccess(baseModel: SavedWatermarkResponse?) {
        activity.dismissProgressBar()
        // This removes by the index captured when the callback was built, so it relies on the list
        // not having shifted since the delete request was sent.
        activity.savedWatermarkList.removeAt(position)
        activity.adapterSavedWatermarks?.notifyDataSetChanged()
        // Once the last entry is gone, the empty-state text is shown and the list is hidden with
        // INVISIBLE, which keeps its layout space.
        if (activity.savedWatermarkList.size == 0) {
            activity.findViewById<View>(R.id.include_saved_watermarks)
                    .findViewById<CustomTextView>(R.id.tv_no_saved_watermarks).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.include_saved_watermarks)
                    .findViewById<RecyclerView>(R.id.rv_saved_watermarks).visibility = View.INVISIBLE
        }
        if (baseModel != null) {
            if (!TextUtils.isEmpty(baseModel.message)) {
                DialogUtils.showValidationDialog(activity, baseModel.message)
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
