package com.zalvavik.zalvavik.manager

import android.content.Context
import android.widget.TextView
import com.braveRia.Typefaces

/**
 * Applies a font from the assets, given its path there (e.g. "fonts/x.ttf"); fonts are cached by
 * path in Typefaces.
 */
object FontManager {

    /**
     * The path is relative to the assets folder; the same path gets the same cached typeface.
     */
    @JvmStatic
    fun setTypeFace(context: Context, textView: TextView, fontPath: String) {
        textView.typeface = Typefaces.get(context, fontPath)
    }
}
