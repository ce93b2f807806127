package com.zalvavik.zalvavik.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

/**
 * Takes a photo with the camera or picks one from the gallery for the activity that asked, and
 * hands the result to its ImageUriProvider as a file path in the app's cache folder. The activity
 * forwards its onActivityResult (its request code, 0 camera / 1 gallery) and
 * onRequestPermissionsResult (2 camera / 3 gallery) here.
 */
class GalleryCameraHandlingManager private constructor() {

    /**
     * Weak, so the shared instance does not keep a finished activity alive. Results arriving after
     * it is gone are dropped.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var imageUriProvider: ImageUriProvider? = null
    private var isCamera = false
    /**
     * Holds the state of the last captureMedia call only. A second call before the result arrives
     * replaces it.
     */
    private var requestCode = 0

    fun captureMedia(activity: Activity, isCamera: Boolean, requestCode: Int, imageUriProvider: ImageUriProvider) {
        activityRef = WeakReference(activity)
        this.imageUriProvider = imageUriProvider
        this.isCamera = isCamera
        this.requestCode = requestCode
        // The gallery picker needs no storage permission from Android 13 on.
        val permission = if (isCamera) AppConstant.PERMISSION.CAMERA else AppConstant.PERMISSION.READ_EXTERNAL
        if ((!isCamera && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            startPicker(activity)
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(permission),
                    if (isCamera) AppConstant.REQUEST_CODE.CAMERA_PERMISSION else AppConstant.REQUEST_CODE.GALLERY_PERMISSION)
        }
    }

    private fun startPicker(activity: Activity) {
        // The camera returns a thumbnail bitmap in its extras, since no FileProvider is declared
        // to hand it a file to write.
        val intent = if (isCamera) Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        else Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*")
        activity.startActivityForResult(intent, requestCode)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val activity = activityRef?.get() ?: return
        // A denial ends here, and neither the activity nor the provider is notified.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startPicker(activity)
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = activityRef?.get() ?: return
        // A cancelled pick ends here without calling the provider.
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null) return
        if (isCamera) {
            // The "data" extra holds a small thumbnail bitmap. It is saved to a cache file so the
            // provider gets a path, as it does from the gallery.
            val bitmap = data.extras?.get("data") as? Bitmap ?: return
            val file = BitmapUtils.saveBitmap(bitmap, activity)
            imageUriProvider?.getImagePathWithUri(file.absolutePath, Uri.fromFile(file))
        } else {
            val uri = data.data ?: return
            // The picked content is copied into the cache so the provider can read it as a plain
            // file path.
            val file = File(activity.cacheDir, "gallery_" + System.currentTimeMillis() + ".jpg")
            activity.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { input.copyTo(it) }
            } ?: return
            imageUriProvider?.getImagePathWithUri(file.absolutePath, uri)
        }
    }

    companion object {
        /**
         * One shared instance. captureMedia and both result callbacks must go through getInstance
         * to see the same state.
         */
        private val manager = GalleryCameraHandlingManager()

        @JvmStatic
        fun getInstance(): GalleryCameraHandlingManager = manager
    }
}
