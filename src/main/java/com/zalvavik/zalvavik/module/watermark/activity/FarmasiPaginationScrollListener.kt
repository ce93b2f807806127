/*
 * Asks WatermarkFarmasiAppActivity for more saved watermarks as the list scrolls near its end.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import androidx.recyclerview.widget.LinearLayoutManager
import com.zalvavik.zalvavik.utils.EndlessRecyclerViewScrollListener

class FarmasiPaginationScrollListener(private val activity: WatermarkFarmasiAppActivity, layoutmanger: LinearLayoutManager?) : EndlessRecyclerViewScrollListener(layoutmanger) {
    override fun onLoadMore(page: Int, totalItemCount: Int) {
        // The next offset equals the number of items held; for example, 40 loaded means skip 40.
        activity.skip = activity.savedWatermarkList.size
        activity.getSavedWatermarksList()
    }
}
