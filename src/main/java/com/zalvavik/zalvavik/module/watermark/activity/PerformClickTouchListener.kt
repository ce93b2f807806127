package com.zalvavik.zalvavik.module.watermark.activity

import android.view.MotionEvent
import android.view.View

/**
 * Consumes every touch and turns its release into one click.
 */
class PerformClickTouchListener :View.OnTouchListener{
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        if (motionEvent?.action == MotionEvent.ACTION_UP)
            view?.performClick()
        // Returning true consumes every event, so the view's own touch handling never runs.
        return true
    }

}
