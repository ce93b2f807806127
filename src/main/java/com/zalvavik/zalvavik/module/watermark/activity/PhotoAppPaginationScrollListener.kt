/*
 * When the endless scroll listener asks for more, it sets the activity's skip offset and requests
 * the next page of saved watermarks.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import androidx.recyclerview.widget.LinearLayoutManager
import com.zalvavik.zalvavik.utils.EndlessRecyclerViewScrollListener

internal class PhotoAppPaginationScrollListener(private val activity: WatermarkPhotoAppActivity, layoutManager: LinearLayoutManager?) : EndlessRecyclerViewScrollListener(layoutManager) {

    override fun onLoadMore(page: Int, totalItemsCount: Int) {
        // The offset equals the number of items already loaded, so with 20 loaded the next request
        // skips 20.
        activity.skip = activity.savedWatermarkList.size
        activity.getSavedWatermarksList()
    }
}
