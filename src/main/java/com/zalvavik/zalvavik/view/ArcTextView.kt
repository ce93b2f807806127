package com.zalvavik.zalvavik.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.app.R
import com.zalvavik.zalvavik.manager.FontManager

class   ArcTextView : AppCompatTextView  {
    private var circle: Path? = null
    private var cPaint: Paint? = null
    private var tPaint: Paint? = null

    private val QUOTE = "This is a curved text"

    private var mContext: Context? = null

    /**
     * The styled-attributes constructor is the one used when the view is inflated from XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        // Index 2 of the TextView styleable is read as the typeface name; if it is unset, the name
        // is null and no font is applied.
        val array = context.obtainStyledAttributes(attrs, R.styleable.TextView)
        val tf = array.getString(2)
        array.recycle()
        // Assigning the property runs its setter, which dereferences mContext, so mContext must be
        // set first.
        cTypeFace = tf
    }

    constructor(context: Context, typeFace: String) : super(context) {
        mContext = context
        cTypeFace = typeFace

        // zeichne Kreis
        circle = Path()
        // The circle is centred at (230, 350) with radius 150; clockwise direction makes text
        // placed on it read left to right across the top.
        circle!!.addCircle(230f, 350f, 150f, Path.Direction.CW)

        // Malstift für Kreis initalisieren
        cPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        cPaint!!.style = Paint.Style.STROKE
        cPaint!!.color = Color.LTGRAY
        cPaint!!.strokeWidth = 3f

        // Malstift mit Text initialisieren
        tPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        tPaint!!.style = Paint.Style.FILL_AND_STROKE
        tPaint!!.color = Color.BLACK
        tPaint!!.textSize = 50f
    }

    override fun onDraw(canvas: Canvas) {
        // draws the view's text along the circle that the typeface constructor prepares (outlined
        // with its paint), else along a circle centred in the view
        val path = circle ?: Path().apply {
            addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f - textSize, Path.Direction.CW)
        }
        circle?.let { canvas.drawPath(it, cPaint!!) }
        paint.color = currentTextColor
        // The text starts half way along the path, at the circle's left end, so it reads left to
        // right across the top, 20 px outward from it.
        canvas.drawTextOnPath(text.toString(), path, PathMeasure(path, false).length / 2, 20f, tPaint ?: paint);
    }

    /**
     * The name is always stored, but FontManager is called only for non-null values.
     */
    var cTypeFace: String? = null
        set(tf) {
            field = tf
            tf?.let {
                FontManager.setTypeFace(mContext!!, this, it)
            }
        }

    fun isVisible(): Boolean {
        return visibility == View.VISIBLE
    }

}
