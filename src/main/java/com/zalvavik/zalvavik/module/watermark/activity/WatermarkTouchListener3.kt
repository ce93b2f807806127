package com.zalvavik.zalvavik.module.watermark.activity

import android.view.MotionEvent
import android.view.View

class WatermarkTouchListener3(): View.OnTouchListener {
    /**
     * Every touch is consumed, so no other touch handling reaches the view; the release of a
     * touch becomes one click.
     */
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        if (motionEvent?.action == MotionEvent.ACTION_UP)
            view?.performClick()
        return true
    }

}
