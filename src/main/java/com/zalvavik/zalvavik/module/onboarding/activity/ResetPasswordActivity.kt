/*
 * Lets the user set a new password in one of two modes, chosen by whether the launching intent
 * carries a non-empty user id. init reads that id, sets the title and wires the buttons. Submit
 * runs validate, then calls either the reset or the change API. On success, showSuccessDialog
 * shows a message that cannot be cancelled. Its OK button goes to LoginActivity only in reset
 * mode, and it closes this screen in both modes.
 */
package com.zalvavik.zalvavik.module.onboarding.activity

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Window
import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.onboarding.model.MessageModel
import com.zalvavik.zalvavik.module.onboarding.model.UserModel
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.view.CustomTextView
import kotlinx.android.synthetic.main.activity_reset_password.*

class ResetPasswordActivity : BaseActivity() {

    // A null or empty value means change mode and a non-empty value means reset mode. It is set
    // once in init and read again by the submit handler and the dialog's OK button.
    private var userId: String? = null
    // True while edt_new_pass shows plain text. view_eye flips it, and edt_pass uses
    // isPass2Visible in the same way.
    private var isPassVisible = false
    private var isPass2Visible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        init()
    }

    private fun init() {
        // The id is read only when the extra is present, so without it userId stays null and the
        // screen runs in change mode.
        if (intent.hasExtra(AppConstant.INTENT_EXTRAS.USER_ID)) {
            userId = intent.getStringExtra(AppConstant.INTENT_EXTRAS.USER_ID)
        }

        if (!TextUtils.isEmpty(userId)) {
            tv_reset_pass_top.text = getString(R.string.reset_password)
        } else {
            tv_reset_pass_top.text = getString(R.string.change_password)
        }

        tv_submit.setOnClickListener {
            if (validate()) {
                if (TextUtils.isEmpty(userId)) {
                    callChangePasswordApi()
                } else {
                    callResetPasswordApi()
                }
            }
        }

        iv_back.setOnClickListener {
            finish()
        }

        // TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD masks the characters, while
        // TYPE_CLASS_TEXT alone shows them. The eye icon means hidden and eye_hide means visible.
        // setSelection then puts the cursor after the last character.
        view_eye.setOnClickListener {
            if (isPassVisible) {
                edt_new_pass.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                edt_new_pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye, 0)
                isPassVisible = false
                edt_new_pass.setSelection(edt_new_pass.length())
            } else {
                edt_new_pass.inputType = InputType.TYPE_CLASS_TEXT
                edt_new_pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye_hide, 0)
                isPassVisible = true
                edt_new_pass.setSelection(edt_new_pass.length())
            }
        }

        view_eye2.setOnClickListener {
            if (isPass2Visible) {
                edt_pass.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                edt_pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye, 0)
                isPass2Visible = false
                edt_pass.setSelection(edt_pass.length())
            } else {
                edt_pass.inputType = InputType.TYPE_CLASS_TEXT
                edt_pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye_hide, 0)
                isPass2Visible = true
                edt_pass.setSelection(edt_pass.length())
            }
        }
    }

    // Checks run in order and stop at the first failure, which shows one validation dialog. Both
    // fields are trimmed first. For example, "abc12" fails the six-character minimum, while
    // "abcdef " and "abcdef" pass and count as a match.
    private fun validate(): Boolean {
        if (TextUtils.isEmpty(edt_new_pass.text.toString().trim())) {
            DialogUtils.showValidationDialog(this, getString(R.string.pass_empty_error))
            return false
        } else if (edt_new_pass.text.toString().trim().length < 6) {
            DialogUtils.showValidationDialog(this, getString(R.string.pass_invalid_error))
            return false
        } else if (edt_new_pass.text.toString().trim() != edt_pass.text.toString().trim()) {
            DialogUtils.showValidationDialog(this, getString(R.string.pass_mismatch_error))
            return false
        }
        return true
    }

    // Sends userId with the trimmed new password. On success it shows the message text returned by
    // the server.
    private fun callResetPasswordApi() {
        showProgressBar(this)
        val call = ApiClient.getRequest().resetPassword(userId, edt_new_pass.text.toString().trim())
        call!!.enqueue(object : ApiCallback<MessageModel>(this) {
            override fun onSuccess(t: MessageModel?) {
                dismissProgressBar()
                showSuccessDialog(t!!.message)
            }

            // This only hides the progress bar, and any other error handling is left to
            // ApiCallback.
            override fun onError(error: ErrorBase?) {
                dismissProgressBar()
            }
        })
    }

    private fun callChangePasswordApi() {
        showProgressBar(this)
        // Only the trimmed new password is sent. The returned UserModel is not read, and a fixed
        // success string is shown instead.
        val call = ApiClient.getRequest().changePassword(edt_new_pass.text.toString().trim())
        call!!.enqueue(object : ApiCallback<UserModel>(this) {
            override fun onSuccess(t: UserModel?) {
                dismissProgressBar()
                showSuccessDialog(getString(R.string.change_pass_success))
            }

            override fun onError(error: ErrorBase?) {
                dismissProgressBar();
            }

        })

    }

    // The dialog is not cancellable, so the user can leave it only through the OK button.
    internal fun showSuccessDialog(msg: String) {
        val dialog: Dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.inflater_dialog)
        // A dialog created just above is not yet showing, so this call always shows it.
        if (!dialog.isShowing)
            dialog.show()
        val message = dialog.findViewById<CustomTextView>(R.id.tv_message)
        val okBtn = dialog.findViewById<CustomTextView>(R.id.tv_ok)
        message.text = msg
        okBtn.setOnClickListener {
            dialog.dismiss()
            // Only the reset flow sends the user on to LoginActivity. Both flows then finish this
            // activity.
            if (!TextUtils.isEmpty(userId)) {
                launchActivity(LoginActivity::class.java)
            }
            finish()
        }
    }
}
