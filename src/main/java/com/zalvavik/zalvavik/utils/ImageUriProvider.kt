package com.zalvavik.zalvavik.utils

import android.net.Uri

/**
 * Gets the picked or captured image: imagepath is its file path (null when nothing was picked).
 */
interface ImageUriProvider {
    /**
     * Both arguments are nullable, so an implementation must handle a call with neither set.
     */
    fun getImagePathWithUri(imagepath: Any?, uri: Uri?)
}
