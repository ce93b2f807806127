package com.zalvavik.zalvavik.utils

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

/**
 * Moves the focus to the next box once a digit is typed in the box it watches; the last box
 * keeps it. Going back on delete is left to the screen's key listeners.
 */
class OtpTextWatcher(private val view: View, private val editTexts: List<EditText>) : TextWatcher {

    override fun afterTextChanged(editable: Editable?) {
        // A view that is not in the list gives -1, and then the focus stays where it is.
        val index = editTexts.indexOf(view)
        // Only a length of exactly one moves on. Pasting several characters into a box, or
        // clearing it, leaves the focus put.
        if (editable.toString().length == 1 && index >= 0 && index < editTexts.size - 1) {
            editTexts[index + 1].requestFocus()
        }
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
}
