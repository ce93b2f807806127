package com.zalvavik.zalvavik.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.app.R
import com.zalvavik.zalvavik.manager.FontManager

/**
 * An edit field that takes its font from app:cTypeFace (index 2 of the TextView styleable), like
 * CustomTextView.
 */
class CustomEditText : AppCompatEditText {
    private var mContext: Context? = null

    /**
     * This is the only constructor, so the view can be built from XML attributes only.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        val array = context.obtainStyledAttributes(attrs, R.styleable.TextView)
        // The value is read before recycle(), since the array must not be used after it.
        val tf = array.getString(2)
        array.recycle()
        setCTypeFace(tf)
    }

    /**
     * A null name keeps the current font.
     */
    fun setCTypeFace(tf: String?) {
        tf?.let {
            // mContext is set in the only constructor before this runs, so the !! holds.
            FontManager.setTypeFace(mContext!!, this, it)
        }
    }
}
