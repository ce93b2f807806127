package com.zalvavik.zalvavik.module.watermark.activity

import android.view.MotionEvent
import android.view.View

/**
 * Turns every touch into a click and consumes the event.
 */
class StyleTouchListener12 : View.OnTouchListener {
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        view?.performClick()
        return true
    }

}
