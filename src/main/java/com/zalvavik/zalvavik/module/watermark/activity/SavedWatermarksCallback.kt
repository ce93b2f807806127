/*
 * Merges one page of saved watermarks into WatermarkActivity's list, then chooses between showing
 * the list and showing the empty-state text. The activity's skip value, set to the loaded count by
 * the pagination listener, decides whether a page replaces the list or extends it.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse
import com.zalvavik.zalvavik.view.CustomTextView

class SavedWatermarksCallback(private val activity: WatermarkActivity) : ApiCallback<SavedWatermarkResponse>(activity) {

    override fun onSuccess(baseModel: SavedWatermarkResponse?) {
        // A skip of 0 marks the first page, so the list starts fresh instead of appending to
        // earlier results.
        if (activity.skip == 0) {
            activity.savedWatermarkList = ArrayList()
        }
        // A null response or a null or empty list adds nothing. When no earlier pages exist, that
        // leads to the empty-state branch below.
        if (baseModel?.watermarkList != null && baseModel.watermarkList.size > 0) {
            activity.savedWatermarkList.addAll(baseModel.watermarkList)
        }
        if (activity.savedWatermarkList.size > 0) {
            activity.findViewById<View>(R.id.include_saved_watermarks)
                    .findViewById<CustomTextView>(R.id.tv_no_saved_watermarks).visibility = View.GONE
            activity.findViewById<View>(R.id.include_saved_watermarks)
                    .findViewById<RecyclerView>(R.id.rv_saved_watermarks).visibility = View.VISIBLE
            // The activity's setAdapter is called after every page that leaves the list non-empty.
            activity.setAdapter()
        } else {
            activity.findViewById<View>(R.id.include_saved_watermarks)
                    .findViewById<CustomTextView>(R.id.tv_no_saved_watermarks).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.include_saved_watermarks)
                    .findViewById<RecyclerView>(R.id.rv_saved_watermarks).visibility = View.INVISIBLE
        }
    }

    override fun onError(error: ErrorBase?) {

    }

}
