package com.zalvavik.zalvavik.utils

import android.view.View

/**
 * Adapters pass the clicked view, so one listener can tell apart several targets in a row by id.
 */
interface ItemClickListener {
    /**
     * view is nullable, so check it before reading its id.
     */
    fun onItemClickListener(view: View?, pos: Int)
}
