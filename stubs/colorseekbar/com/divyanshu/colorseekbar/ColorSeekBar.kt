// Stands in for the com.divyanshu.colorseekbar library, which no repository here serves: only the
// members the watermark screens use.
package com.divyanshu.colorseekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A horizontal colour gradient bar; touching or dragging along it picks the colour under the
 * finger, reports it to the listener and marks it with a thumb.
 */
class ColorSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    interface OnColorChangeListener {
        fun onColorChangeListener(color: Int)
    }

    /**
     * The gradient stops are fixed in this stub, and any XML attributes passed to the constructor
     * are ignored. The library instead reads its colour stops from the colorSeeds attribute.
     */
    private val colors = intArrayOf(Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE)
    private val density = resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        color = Color.DKGRAY
    }
    private val bar = RectF()
    private var position = 0f
    private var listener: OnColorChangeListener? = null

    /** The colour picked last; black until the bar is touched. */
    var color: Int = colors[0]
        private set

    fun setOnColorChangeListener(listener: OnColorChangeListener) {
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = resolveSize((32 * density).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val thumbRadius = h / 2f - paddingTop
        bar.set(paddingLeft + thumbRadius, h / 2f - 4 * density, w - paddingRight - thumbRadius, h / 2f + 4 * density)
        barPaint.shader = LinearGradient(bar.left, 0f, bar.right, 0f, colors, null, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRoundRect(bar, bar.height() / 2, bar.height() / 2, barPaint)
        val x = bar.left + position * bar.width()
        val thumbRadius = height / 2f - paddingTop - thumbBorderPaint.strokeWidth
        thumbPaint.color = color
        canvas.drawCircle(x, height / 2f, thumbRadius, thumbPaint)
        canvas.drawCircle(x, height / 2f, thumbRadius, thumbBorderPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || bar.width() <= 0f) return false
        parent?.requestDisallowInterceptTouchEvent(true)
        position = ((event.x - bar.left) / bar.width()).coerceIn(0f, 1f)
        color = colorAt(position)
        listener?.onColorChangeListener(color)
        invalidate()
        return true
    }

    private fun colorAt(fraction: Float): Int {
        val scaled = fraction * (colors.size - 1)
        val i = scaled.toInt().coerceAtMost(colors.size - 2)
        val t = scaled - i
        val from = colors[i]
        val to = colors[i + 1]
        return Color.rgb(
            (Color.red(from) + (Color.red(to) - Color.red(from)) * t).toInt(),
            (Color.green(from) + (Color.green(to) - Color.green(from)) * t).toInt(),
            (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t).toInt()
        )
    }
}
