package com.zalvavik.zalvavik.module.watermark.activity

import android.view.MotionEvent
import android.view.View

class StyleTextTouchListener12(): View.OnTouchListener {
    /**
     * Every touch becomes a click and is consumed, so no other touch handling reaches the view.
     */
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        view?.performClick()
        return true
    }

}
