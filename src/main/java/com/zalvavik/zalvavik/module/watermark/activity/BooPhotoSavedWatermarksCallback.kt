/*
 * Handles the saved-watermarks reply for WatermarkBooPhotoAppActivity by building a paged list in
 * its savedWatermarkList. A skip of 0 starts the list afresh and later pages are appended; then
 * either the RecyclerView is shown and the adapter set, or the no-saved-watermarks label is shown.
 * An error leaves the list and views unchanged.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse
import com.zalvavik.zalvavik.view.CustomTextView

class BooPhotoSavedWatermarksCallback(val watermarkBooPhotoAppActivity: WatermarkBooPhotoAppActivity) : ApiCallback<SavedWatermarkResponse>(watermarkBooPhotoAppActivity) {

    override fun onError(error: ErrorBase?) {
    }

    override fun onSuccess(t: SavedWatermarkResponse?) {
        // A skip of 0 means the first page was loaded, so the list starts over
        if (watermarkBooPhotoAppActivity.skip == 0)
            watermarkBooPhotoAppActivity.savedWatermarkList = ArrayList()
        // A null reply or empty page adds nothing, so a first page with no items leaves the list
        // empty and shows the label.
        if (t?.watermarkList != null && t.watermarkList.size > 0)
            watermarkBooPhotoAppActivity.savedWatermarkList.addAll(t.watermarkList)

        // Tests the whole accumulated list, so an empty later page keeps earlier items on screen.
        if (watermarkBooPhotoAppActivity.savedWatermarkList.size > 0) {
            watermarkBooPhotoAppActivity.findViewById<View>(R.id.include_saved_watermarks).findViewById<CustomTextView>(R.id.tv_no_saved_watermarks).visibility = View.GONE
            watermarkBooPhotoAppActivity.findViewById<View>(R.id.include_saved_watermarks).findViewById<RecyclerView>(R.id.rv_saved_watermarks).visibility = View.VISIBLE
            watermarkBooPhotoAppActivity.setAdapter()
        } else {
            watermarkBooPhotoAppActivity.findViewById<View>(R.id.include_saved_watermarks).findViewById<CustomTextView>(R.id.tv_no_saved_watermarks).visibility = View.VISIBLE
            watermarkBooPhotoAppActivity.findViewById<View>(R.id.include_saved_watermarks).findViewById<RecyclerView>(R.id.rv_saved_watermarks).visibility = View.INVISIBLE
        }
    }
}
