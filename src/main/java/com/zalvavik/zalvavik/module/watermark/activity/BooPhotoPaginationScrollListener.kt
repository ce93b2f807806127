/*
 * Loads the next page of saved watermarks when the list nears its end.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import androidx.recyclerview.widget.LinearLayoutManager
import com.zalvavik.zalvavik.utils.EndlessRecyclerViewScrollListener

class BooPhotoPaginationScrollListener(val watermarkBooPhotoAppActivity: WatermarkBooPhotoAppActivity, layoutManager: LinearLayoutManager) : EndlessRecyclerViewScrollListener(layoutManager) {

    override fun onLoadMore(page: Int, totalItemsCount: Int) {
        // The offset is the count already loaded: with 20 items, the next request skips 20.
        watermarkBooPhotoAppActivity.skip = watermarkBooPhotoAppActivity.savedWatermarkList.size
        watermarkBooPhotoAppActivity.getSavedWatermarksList()
    }

}
