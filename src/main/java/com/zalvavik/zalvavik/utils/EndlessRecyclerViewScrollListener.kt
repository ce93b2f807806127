package com.zalvavik.zalvavik.utils

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Calls onLoadMore once the list is scrolled to within visibleThreshold items of its end, and
 * again only after the item count has grown. A shrinking count (a list rebuilt from page zero)
 * resets the paging.
 */
abstract class EndlessRecyclerViewScrollListener : RecyclerView.OnScrollListener {
    // Items left below the last visible one before more are asked for; grids scale it by span.
    private var visibleThreshold = 5
    private var currentPage = 0
    private var previousTotalItemCount = 0
    /**
     * Starts true so that when the first page arrives, the first scroll event only records the
     * count.
     */
    private var loading = true
    private val startingPageIndex = 0

    private val layoutManager: RecyclerView.LayoutManager?

    constructor(layoutManager: LinearLayoutManager?) {
        this.layoutManager = layoutManager
    }

    constructor(layoutManager: GridLayoutManager) {
        this.layoutManager = layoutManager
        // With 3 spans the threshold becomes 15 items, that is five rows.
        visibleThreshold *= layoutManager.spanCount
    }

    constructor(layoutManager: StaggeredGridLayoutManager) {
        this.layoutManager = layoutManager
        visibleThreshold *= layoutManager.spanCount
    }

    private fun getLastVisibleItem(lastVisibleItemPositions: IntArray): Int {
        var maxSize = 0
        for (i in lastVisibleItemPositions.indices) {
            // i == 0 seeds the maximum with the first span's value, even when that is negative
            // because the span shows no item.
            if (i == 0 || lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i]
            }
        }
        return maxSize
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val manager = layoutManager ?: return
        val totalItemCount = manager.itemCount
        // Any other layout manager counts as position 0, so it loads only while fewer than
        // visibleThreshold items exist.
        val lastVisibleItemPosition = when (manager) {
            is StaggeredGridLayoutManager -> getLastVisibleItem(manager.findLastVisibleItemPositions(null))
            is LinearLayoutManager -> manager.findLastVisibleItemPosition()
            else -> 0
        }

        // The list was emptied or rebuilt smaller: start over.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = startingPageIndex
            previousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                loading = true
            }
        }
        // The count grew, so the page asked for has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }
        // With 20 items and a threshold of 5, loading starts once the last visible position
        // reaches 16.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++
            onLoadMore(currentPage, totalItemCount)
            // loading stays true until the count grows, so a page that adds nothing stops further
            // calls until the list shrinks.
            loading = true
        }
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)
}
