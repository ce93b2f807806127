/*
 * Handles the saved-watermarks response by building up the activity's savedWatermarkList page by
 * page, then showing either the list or an empty-state message. Errors are ignored, so the list
 * and views stay as they were.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse
import com.zalvavik.zalvavik.view.CustomTextView

internal class PhotoAppSavedWatermarksCallback(private val activity: WatermarkPhotoAppActivity) :
    ApiCallback<SavedWatermarkResponse>(activity) {

    override fun onSuccess(t: SavedWatermarkResponse?) {
        // A skip of 0 marks the first page, so the list is replaced rather than appended to, and
        // later pages add onto it.
        if (activity.skip == 0) {
            activity.savedWatermarkList = ArrayList()
        }
        if (t?.watermarkList != null && t.watermarkList!!.size > 0) {
            activity.savedWatermarkList.addAll(t.watermarkList!!)
        }
        // The check uses the accumulated list, so an empty later page still keeps the earlier
        // items on screen.
        if (activity.savedWatermarkList.size > 0) {
            activity.findViewById<View>(R.id.include_saved_watermarks).findViewById<CustomTextView>(R.id.tv_no_saved_watermarks).visibility = View.GONE
            activity.findViewById<View>(R.id.include_saved_watermarks).findViewById<RecyclerView>(R.id.rv_saved_watermarks).visibility = View.VISIBLE
            activity.setAdapter()
        } else {
            activity.findViewById<View>(R.id.include_saved_watermarks).findViewById<CustomTextView>(R.id.tv_no_saved_watermarks).visibility = View.VISIBLE
            activity.findViewById<View>(R.id.include_saved_watermarks).findViewById<RecyclerView>(R.id.rv_saved_watermarks).visibility = View.INVISIBLE
        }
    }

    override fun onError(errorBase: ErrorBase?) {

    }
}
