/*
 * Collects an email address, asks the server to start a password reset for it, and on success
 * opens OtpVerificationActivity with that email in the extras bundle. A submit tap runs validate
 * first, which only rejects an email that is blank after trimming. callForgotPassApi then checks
 * connectivity, shows a progress bar and enqueues the request. Each callback dismisses the bar
 * before acting, and this screen stays open underneath the OTP screen.
 */
package com.zalvavik.zalvavik.module.onboarding.activity

import android.os.Bundle
import android.text.TextUtils
import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.onboarding.model.MessageModel
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.DialogUtils
import kotlinx.android.synthetic.main.activity_forgot_password.*

class ForgotPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        initViews()
    }

    private fun initViews() {
        tv_submit.setOnClickListener {
            if (validate())
                callForgotPassApi()
        }
        iv_back.setOnClickListener {
            finish()
        }
    }

    private fun callForgotPassApi() {
        // Without a network the request is never built, so no progress bar appears and the user
        // only sees a toast.
        if (!AppUtils.isNetworkAvailable(this)) {
            showToast(getString(R.string.no_internet_error))
            return
        }
        showProgressBar(this)
        // The email is captured here, so the OTP screen receives the one the code was sent to.
        val email = edt_email.text.toString().trim()
        val callApi = ApiClient.getRequest().forgotPassword(
            email
        )
        callApi!!.enqueue(object : ApiCallback<MessageModel>(this) {
            override fun onSuccess(model: MessageModel?) {
                dismissProgressBar()
                val bundle = Bundle()
                bundle.putString(AppConstant.INTENT_EXTRAS.EMAIL, email)
                launchActivity(OtpVerificationActivity::class.java, bundle)
            }

            override fun onError(errorBase: ErrorBase?) {
                dismissProgressBar()
                // An error with an empty or null message closes the progress bar silently, leaving
                // the user on this screen with no dialog.
                if (!TextUtils.isEmpty(errorBase?.msg))
                    DialogUtils.showValidationDialog(this@ForgotPasswordActivity, errorBase?.msg)
            }
        })
    }

    private fun validate(): Boolean {
        if (TextUtils.isEmpty(edt_email.text.toString().trim())) {
            DialogUtils.showValidationDialog(this, getString(R.string.email_empty_error))
            return false
        }
        return true
    }
}
