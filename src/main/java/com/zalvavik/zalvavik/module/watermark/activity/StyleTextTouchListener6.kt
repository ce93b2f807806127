package com.zalvavik.zalvavik.module.watermark.activity

import android.view.MotionEvent
import android.view.View

internal class StyleTextTouchListener6 : View.OnTouchListener {
    /**
     * Forwards every touch as a click and returns true, so the event is consumed.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        v?.performClick()
        return true
    }
}
