/*
 * Builds and shows small dialogs on one shared layout. createDialog sets the message, and each
 * public method then wires the OK and Cancel views (their text, visibility and click actions)
 * before calling show. Every button action dismisses the dialog before doing anything else.
 * hideKeyboard is a separate helper that closes the soft keyboard for a view's window.
 */
package com.zalvavik.zalvavik.utils

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import com.app.R
import com.zalvavik.zalvavik.module.onboarding.activity.SubscriptionActivity
import com.zalvavik.zalvavik.view.CustomTextView

/**
 * The app's dialogs, all built on R.layout.inflater_dialog. A null context shows nothing.
 */
object DialogUtils {

    private fun createDialog(context: Context, message: String?): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.inflater_dialog)
        // The !! makes a layout without tv_message fail here with a NullPointerException rather
        // than showing an empty dialog.
        dialog.findViewById<CustomTextView>(R.id.tv_message)!!.text = message
        return dialog
    }

    /**
     * Shows the message with only OK, which closes it.
     */
    fun showValidationDialog(context: Context?, message: String?) {
        if (context == null) return
        val dialog = createDialog(context, message)
        dialog.findViewById<CustomTextView>(R.id.tv_ok)!!.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Tells a free user the content is pro, in the app language lang; OK opens the subscription
     * screen, Cancel closes.
     */
    fun showProDialog(context: Context?, lang: String?) {
        if (context == null) return
        // Switching the language before getString makes the pro message come out in lang; setLang
        // also changes the process-wide default locale, so the change outlives this dialog.
        if (lang != null) {
            AppUtils.setLang(lang, context)
        }
        val dialog = createDialog(context, context.getString(R.string.pro_content))
        val tvCancel = dialog.findViewById<CustomTextView>(R.id.tv_cancel)!!
        // Cancel is made visible only here and in the camera/gallery dialog; the validation dialog
        // never touches it.
        tvCancel.visibility = View.VISIBLE
        tvCancel.setOnClickListener { dialog.dismiss() }
        dialog.findViewById<CustomTextView>(R.id.tv_ok)!!.setOnClickListener {
            // Dismissing before starting the activity means the dialog is not left open behind the
            // subscription screen.
            dialog.dismiss()
            context.startActivity(Intent(context, SubscriptionActivity::class.java))
        }
        dialog.show()
    }

    /**
     * Asks where the photo comes from: OK is the camera, Cancel the gallery.
     */
    fun openDialogCameraGallary(context: Context?, listener: IDialogUploadListener) {
        if (context == null) return
        val dialog = createDialog(context, context.getString(R.string.dlg_photo_source))
        val tvCamera = dialog.findViewById<CustomTextView>(R.id.tv_ok)!!
        val tvGallery = dialog.findViewById<CustomTextView>(R.id.tv_cancel)!!
        // The OK/Cancel pair is relabelled, so tv_ok stands for the camera and tv_cancel for the
        // gallery; listener.onRemove is never called from this dialog.
        tvCamera.text = context.getString(R.string.dlg_camera)
        tvGallery.text = context.getString(R.string.dlg_gallery)
        tvGallery.visibility = View.VISIBLE
        tvCamera.setOnClickListener {
            dialog.dismiss()
            listener.onClick(true)
        }
        tvGallery.setOnClickListener {
            dialog.dismiss()
            listener.onClick(false)
        }
        dialog.show()
    }

    fun hideKeyboard(view: View, context: Context) {
        // Flag 0 hides the keyboard unconditionally; the view only supplies the window token, so
        // any view attached to the focused window will do.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
