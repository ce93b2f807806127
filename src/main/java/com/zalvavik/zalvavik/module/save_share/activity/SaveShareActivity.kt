/*
 * Displays an image file named by the launching intent and, on Save or Share, copies it into
 * MediaStore images. storeImage checks the storage permission on older Android, asks for it when
 * missing, and resumes through onRequestPermissionsResult with the remembered choice.
 * insertIntoPictures does the copy and caches the new Uri in savedUri, so later taps reuse it.
 * Share sends that Uri through a chooser.
 */
package com.zalvavik.zalvavik.module.save_share.activity

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.app.R
import com.bumptech.glide.Glide
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.utils.AppConstant
import kotlinx.android.synthetic.main.activity_save_share.*
import java.io.File

/**
 * Shows the finished picture given as AppConstant.INTENT_EXTRAS.IMAGE_PATH; Save stores it in the
 * device's pictures, Share sends it to another app. Sharing stores it too, since the stored
 * picture's content Uri is what another app may read (no FileProvider is declared).
 */
class SaveShareActivity : BaseActivity() {

    private var imageFile: File? = null
    private var savedUri: Uri? = null
    /**
     * Remembers which button started a permission request, since the result callback gets only the
     * request code.
     */
    private var shareAfterPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_share)
        // A missing extra leaves imageFile null; insertIntoPictures then returns null, and either
        // button shows the failure toast.
        imageFile = intent.getStringExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH)?.let { File(it) }
        Glide.with(this).load(imageFile).into(iv_save_share)

        tv_save_share_back.setOnClickListener { finish() }
        btn_save.setOnClickListener { storeImage(false) }
        btn_share.setOnClickListener { storeImage(true) }
    }

    private fun storeImage(share: Boolean) {
        // Before Android 10 writing to the shared pictures needs the storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                this, AppConstant.PERMISSION.WRITE_EXTERNAL) != PackageManager.PERMISSION_GRANTED) {
            shareAfterPermission = share
            ActivityCompat.requestPermissions(this, arrayOf(AppConstant.PERMISSION.WRITE_EXTERNAL), AppConstant.REQUEST_CODE.GALLERY_PERMISSION)
            return
        }
        // Reuses the Uri of an earlier store, so pressing Save and then Share writes the picture
        // only once.
        val uri = savedUri ?: insertIntoPictures()
        if (uri == null) {
            showToast(getString(R.string.ss_save_failed))
        } else if (share) {
            // The read flag lets the receiving app open the content Uri.
            val send = Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, getString(R.string.ss_share_with)))
        } else {
            showToast(getString(R.string.ss_saved))
        }
    }

    private fun insertIntoPictures(): Uri? {
        val file = imageFile ?: return null
        if (!file.exists()) return null
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        // The type follows the extension, and the check is case-sensitive: "a.png" gives
        // image/png, while "a.jpg" or "a.PNG" give image/jpeg.
        values.put(MediaStore.Images.Media.MIME_TYPE, if (file.name.endsWith(".png")) "image/png" else "image/jpeg")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH exists only from Android 10, so older versions do not set it.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        return try {
            // If the insert returns null, the method returns null, which storeImage reports as a
            // failed save.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
            // Cached only after the copy, so an exception during the write leaves no Uri for later
            // taps to reuse.
            savedUri = uri
            uri
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because one permission is requested; a denial does
        // nothing further.
        if (requestCode == AppConstant.REQUEST_CODE.GALLERY_PERMISSION && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            storeImage(shareAfterPermission)
        }
    }
}
