/*
 * Text view that takes a typeface name, from code or from index 2 of the styled TextView
 * attributes, and passes it to FontManager each time the name is set.
 */
package com.zalvavik.zalvavik.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.app.R
import com.zalvavik.zalvavik.manager.FontManager

class CustomTextView : AppCompatTextView {
    private var mContext: Context? = null

    constructor(context: Context, typeFace: String) : super(context) {
        mContext = context
        cTypeFace = typeFace
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Must be stored before cTypeFace is assigned, since its setter reads the context with !!.
        mContext = context
        val array = context.obtainStyledAttributes(attrs, R.styleable.TextView)
        val tf = array.getString(2)
        array.recycle()
        cTypeFace = tf
    }

    var cTypeFace: String? = null
    set(tf) {
        field = tf
        // A null name is stored but applies no font.
        tf?.let {
            FontManager.setTypeFace(mContext!!, this, it)
        }
    }

    fun isVisible(): Boolean {
        return visibility == View.VISIBLE
    }
}
