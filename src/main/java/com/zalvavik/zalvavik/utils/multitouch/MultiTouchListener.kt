/*
 * Touch handler that transforms the view it is set on. Each event is mapped into parent
 * coordinates. Two-finger moves change the scale by the ratio of the finger spans and the rotation
 * by the change in angle between the fingers, while one-finger moves shift the translation.
 * Positions, span, angle and pointer count carry over between events, so sharing one instance
 * across several views would mix their gestures.
 */
package com.zalvavik.zalvavik.utils.multitouch

import android.view.MotionEvent
import android.view.View

/**
 * Set on a view, lets one finger drag it and two fingers scale and rotate it.
 */
class MultiTouchListener : View.OnTouchListener {

    private var prevX = 0f
    private var prevY = 0f
    private var prevSpan = 0f
    private var prevAngle = 0f
    private var prevPointers = 0

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Points are taken in the parent's coordinates, which do not move with the view.
        val first = toParent(view, event, 0)
        if (event.pointerCount >= 2) {
            val second = toParent(view, event, 1)
            val dx = second[0] - first[0]
            val dy = second[1] - first[1]
            val span = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            val angle = Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())).toFloat()
            // Only a move that follows a two-finger event changes the view; the first two-finger
            // event just records the span and angle, so the view does not jump.
            if (event.actionMasked == MotionEvent.ACTION_MOVE && prevPointers >= 2 && prevSpan > 0f) {
                // At scale 1, fingers moving from 100 to 150 px apart give 1.5; the result is
                // clamped to 0.5..10.
                val scale = (view.scaleX * span / prevSpan).coerceIn(MIN_SCALE, MAX_SCALE)
                view.scaleX = scale
                view.scaleY = scale
                view.rotation += angle - prevAngle
            }
            prevSpan = span
            prevAngle = angle
        } else if (event.actionMasked == MotionEvent.ACTION_MOVE && prevPointers == 1) {
            view.translationX += first[0] - prevX
            view.translationY += first[1] - prevY
        }
        prevX = first[0]
        prevY = first[1]
        prevPointers = when (event.actionMasked) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> 0
            // The lifted finger no longer counts; the next move starts afresh.
            MotionEvent.ACTION_POINTER_UP -> 0
            else -> event.pointerCount
        }
        return true
    }

    private fun toParent(view: View, event: MotionEvent, index: Int): FloatArray {
        val point = floatArrayOf(event.getX(index), event.getY(index))
        // view.matrix holds the view's scale, rotation and translation, so mapping through it and
        // adding left/top gives a point that stays put while the view moves under the finger.
        view.matrix.mapPoints(point)
        point[0] += view.left.toFloat()
        point[1] += view.top.toFloat()
        return point
    }

    companion object {
        private const val MIN_SCALE = 0.5f
        private const val MAX_SCALE = 10f
    }
}
