/*
 * Pinch-zoom container. The scale detector multiplies zoom by each gesture step, clamps it to 1..4
 * and applies it as scaleX/scaleY of the whole frame. Each new instance registers itself as the
 * static current view, so setZoom resets only the most recently built one.
 */
package com.zalvavik.zalvavik.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import java.lang.ref.WeakReference

/**
 * A frame whose content the user zooms with two fingers where no child takes the touch;
 * ZoomView.setZoom() puts the last created one back to its normal size.
 */
class ZoomView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private var zoom = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // With zoom 3 and a step factor of 1.5 the product is 4.5, clamped to 4; zooming out
            // never goes below the normal size.
            zoom = (zoom * detector.scaleFactor).coerceIn(MIN_ZOOM, MAX_ZOOM)
            applyZoom()
            return true
        }
    })

    init {
        current = WeakReference(this)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        // Returning true keeps the rest of the gesture coming here after the first touch, which
        // the detector needs in order to see the second finger.
        return true
    }

    private fun applyZoom() {
        scaleX = zoom
        scaleY = zoom
    }

    companion object {
        private const val MIN_ZOOM = 1f
        private const val MAX_ZOOM = 4f
        /**
         * Held weakly, so a discarded view can still be collected, after which setZoom does
         * nothing.
         */
        private var current: WeakReference<ZoomView>? = null

        @JvmStatic
        fun setZoom() {
            current?.get()?.let {
                it.zoom = 1f
                it.applyZoom()
            }
        }
    }
}
