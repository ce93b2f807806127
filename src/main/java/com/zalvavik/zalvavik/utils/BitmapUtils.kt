package com.zalvavik.zalvavik.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {

    /**
     * Writes the bitmap as a JPEG into the app's cache folder and returns that file.
     */
    fun saveBitmap(bitmap: Bitmap, context: Context): File {
        // The file is named by millisecond time, so two saves in the same millisecond share one
        // file.
        return writeBitmap(bitmap, File(context.cacheDir, "image_" + System.currentTimeMillis() + ".jpg"), Bitmap.CompressFormat.JPEG)
    }

    /**
     * Draws the view at its laid-out size into a bitmap and writes it as a PNG (transparency kept)
     * into the app's cache folder.
     */
    fun takeScreenshot(view: View?, context: Context): File {
        // createBitmap rejects zero sizes, so a null or unmeasured view gives a blank 1 by 1
        // image.
        val bitmap = Bitmap.createBitmap((view?.width ?: 0).coerceAtLeast(1), (view?.height ?: 0).coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view?.draw(Canvas(bitmap))
        return writeBitmap(bitmap, File(context.cacheDir, "screenshot_" + System.currentTimeMillis() + ".png"), Bitmap.CompressFormat.PNG)
    }

    private fun writeBitmap(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat): File {
        // Quality 100 applies to JPEG, and PNG ignores it.
        FileOutputStream(file).use { bitmap.compress(format, 100, it) }
        return file
    }
}
