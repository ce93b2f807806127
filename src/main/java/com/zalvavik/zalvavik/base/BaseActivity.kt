package com.zalvavik.zalvavik.base

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zalvavik.zalvavik.utils.DialogUtils

/**
 * Shared screen helpers: starting screens, toasts, one blocking progress indicator, the keyboard
 * and fragment swaps.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Holds the spinner from showProgressBar; null whenever none is up.
     */
    private var progressDialog: Dialog? = null

    fun launchActivity(cls: Class<*>) {
        startActivity(Intent(this, cls))
    }

    /**
     * A null bundle starts the screen with no extras, the same as launchActivity(cls).
     */
    fun launchActivity(cls: Class<*>, bundle: Bundle?) {
        val intent = Intent(this, cls)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        startActivity(intent)
    }

    fun showToast(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows a spinner that blocks touches until dismissed; a second call while it shows keeps the
     * one already up, so a single dismiss always clears it.
     */
    fun showProgressBar(context: Context) {
        if (progressDialog?.isShowing == true) {
            return
        }
        // Built on the given context and not cancelable, so back never closes it; only
        // dismissProgressBar or onDestroy do.
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(ProgressBar(context))
        // The transparent window background leaves only the spinner visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        progressDialog = dialog
    }

    /**
     * Can be called when no spinner is up; the reference is cleared either way, so the next show
     * builds a new dialog.
     */
    fun dismissProgressBar() {
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
        progressDialog = null
    }

    fun hideProgressBar() {
        dismissProgressBar()
    }

    fun hideKeyboard(view: View) {
        DialogUtils.hideKeyboard(view, this)
    }

    /**
     * Puts the fragment in the container, tagged by its class name; state loss is allowed since
     * callers swap fragments from API callbacks.
     */
    fun replaceFragment(containerId: Int, fragment: BaseFragment, addToBackStack: Boolean) {
        val tag = fragment.javaClass.simpleName
        val transaction = supportFragmentManager.beginTransaction().replace(containerId, fragment, tag)
        if (addToBackStack) {
            transaction.addToBackStack(tag)
        }
        transaction.commitAllowingStateLoss()
    }

    /**
     * The dialog is dismissed before the activity goes, so its window is not left on a destroyed
     * activity.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroy()
    }
}
