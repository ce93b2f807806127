package com.zalvavik.zalvavik.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.app.R

object ApplicationUtils {

    /**
     * Opens a mail app chooser with the address filled in; a null context does nothing.
     */
    fun sendMail(context: Context?, email: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        // The chooser title is read from the context, so it follows the current locale.
        context?.startActivity(Intent.createChooser(intent, context.getString(R.string.email_us)))
    }

    /**
     * Puts leading spaces before a short text so it sits near the middle of the arc PaintView
     * draws it on; texts of ARC_TEXT_LENGTH characters or more are returned unchanged.
     */
    fun addPreSpaces(text: String): String {
        // For "Hello" (5 chars): (20 - 5) / 2 = 7 spaces. An odd remainder rounds down.
        val spaces = (ARC_TEXT_LENGTH - text.length) / 2
        return if (spaces > 0) " ".repeat(spaces) + text else text
    }

    private const val ARC_TEXT_LENGTH = 20
}
