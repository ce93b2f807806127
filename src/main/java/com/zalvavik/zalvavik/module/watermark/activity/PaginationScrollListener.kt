/*
 * Drives endless scrolling of the saved watermark list: when more is requested, the next fetch
 * starts after the items already held.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import androidx.recyclerview.widget.LinearLayoutManager
import com.zalvavik.zalvavik.utils.EndlessRecyclerViewScrollListener

class PaginationScrollListener(private val activity: WatermarkActivity, layoutmanager: LinearLayoutManager) : EndlessRecyclerViewScrollListener(layoutmanager) {

    override fun onLoadMore(page: Int, totalItemsCount: Int) {
        // Skip is the current count, so 20 loaded items make the next request skip 20. The page
        // argument goes unused.
        activity.skip = activity.savedWatermarkList.size
        activity.getSavedWatermarksList()
    }
}
