/*
 * Handles the reply to deleting the saved watermark at a given index on
 * WatermarkFarmasiAppActivity. Success dismisses the spinner, removes that entry from the
 * activity's list, refreshes the adapter and shows any server message. An error dismisses the
 * spinner and shows its text if there is any.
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

class FarmasiDeleteWatermarkCallback(private val activity: WatermarkFarmasiAppActivity, val position: Int): ApiCallback<SavedWatermarkResponse>(activity){
    override fun onSuccess(response: SavedWatermarkResponse?) {
        activity.dismissProgressBar()
        // position is fixed when the callback is built, so it names the row as the list stood when
        // the delete was sent.
        activity.savedWatermarkList.removeAt(position)
        if (activity.adapterSavedWatermarks != null)
            activity.adapterSavedWatermarks!!.notifyDataSetChanged()
        // An emptied list swaps in the no-saved-watermarks text and hides the list.
        if (activity.savedWatermarkList.size == 0) {
            activity.findViewById<View>(R.id.include_saved_watermarks).findViewById<CustomTextView>(R.id.tv_no_saved_watermarks).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.include_saved_watermarks).findViewById<RecyclerView>(R.id.rv_saved_watermarks).visibility = View.INVISIBLE
        }

        if (response != null)
            if (!TextUtils.isEmpty(response.message))
                DialogUtils.showValidationDialog(activity, response.message)

    }

    override fun onError(errorBase: ErrorBase?) {
        activity.dismissProgressBar()
        if (errorBase != null) {
            if (!TextUtils.isEmpty(errorBase.msg))
                DialogUtils.showValidationDialog(activity, errorBase.msg)
        }

    }

}
