package com.zalvavik.zalvavik.module.watermark.activity

import android.view.MotionEvent
import android.view.View

internal class StyleTextTouchListener7 : View.OnTouchListener {
    /**
     * Forwards the release of a touch as one click and returns true, so every event is consumed.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP)
            v?.performClick()
        return true
    }
}
