package com.zalvavik.zalvavik.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The frame holding the watermark (rl_style) that MultiTouchListener drags, scales and rotates.
 */
class CustomFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr)
