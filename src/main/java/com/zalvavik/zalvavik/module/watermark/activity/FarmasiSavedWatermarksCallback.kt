/*
 * Receives the saved-watermark API result for the activity and merges it into the activity's
 * shared savedWatermarkList, using the activity's skip offset to tell a first load from a later
 * page. It then shows either the list or the empty-state text inside the include_saved_watermarks
 * layout, and rebinds the adapter when there are items.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.view.View
import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse
import com.zalvavik.zalvavik.view.CustomTextView
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList

class FarmasiSavedWatermarksCallback(val activity: WatermarkFarmasiAppActivity) : ApiCallback<SavedWatermarkResponse?>(activity) {

    override fun onSuccess(response: SavedWatermarkResponse?) {
        // A skip of 0 marks a first-page load, so the list is replaced rather than appended to,
        // while later pages keep earlier items.
        if (activity.skip == 0)
            activity.savedWatermarkList = ArrayList()
        if (response?.watermarkList != null && response.watermarkList.size > 0)
            activity.savedWatermarkList.addAll(response.watermarkList)
        // Checks the accumulated list, not just this response, so an empty later page still leaves
        // earlier items visible.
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
