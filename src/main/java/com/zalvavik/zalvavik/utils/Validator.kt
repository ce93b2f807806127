/*
 * Email check: null or empty fails first, so the !! never throws; then EMAIL_ADDRESS must match
 * the whole string.
 */
package com.zalvavik.zalvavik.utils

import android.text.TextUtils
import android.util.Patterns

/**
 * Form field checks.
 */
object Validator {

    @JvmStatic
    fun isValidEmail(email: String?): Boolean {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email!!).matches()
    }
}
