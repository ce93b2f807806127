package com.zalvavik.zalvavik.utils

/**
 * Answer of the camera/gallery dialog: onClick gets true for the camera and false for the gallery.
 */
interface IDialogUploadListener {
    /**
     * Called after the dialog has already been dismissed.
     */
    fun onClick(isCamera: Boolean)
    fun onRemove()
}
