/*
 * Shows a four-box one-time-code entry screen for the email passed in the launching intent. It
 * sends the joined code to the server and, on success, opens ResetPasswordActivity with the
 * returned id. init wires the boxes: a plain watcher per box recomputes isVerifyEnabled, each box
 * also gets an OtpTextWatcher holding the full box list, and delete-key listeners send focus back
 * to an earlier box. A two-minute countdown gates the resend link through isTimerEnded, and a
 * successful resend restarts it. The timer and both network callbacks write to the same views, and
 * onDestroy cancels the timer.
 */
package com.zalvavik.zalvavik.module.onboarding.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent

import androidx.core.content.ContextCompat

import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.onboarding.model.MessageModel
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.utils.OtpTextWatcher
import com.zalvavik.zalvavik.view.CustomEditText

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_otp_verification.*

class OtpVerificationActivity : BaseActivity() {

    // Read once in init from the intent extras and may be null if the extra is absent; it is
    // passed unchanged to both verifyOtp and forgotPassword.
    private var email: String? = null


    // Set false whenever startTimer runs and set true only in onFinish; while it is false, resend
    // clicks do nothing.
    internal var isTimerEnded = false
    // Recomputed by enableDisableVerify after every text change in any box; submit calls verifyOtp
    // only when both validate and this flag agree.
    private var isVerifyEnabled = false
    private var timer: CountDownTimer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_verification)
        // Because the timer starts here, each time the activity is created a fresh two-minute
        // countdown begins.
        init()
        startTimer()
    }

    private fun init() {
        val bundle = intent.extras
        email = bundle?.getString(AppConstant.INTENT_EXTRAS.EMAIL)
        tv_email.text = email


        tv_change_email_id.setOnClickListener {
            finish()
        }

        iv_back.setOnClickListener {
            finish()
        }
        // Grey marks resend as unavailable; onFinish switches it to blue, and a successful resend
        // sets it back to grey.
        tv_resend_code.setTextColor(
            ContextCompat.getColor(this, R.color.color_979797)
        )

        tv_submit.setOnClickListener {
            // validate shows a dialog when any box is empty; when all are filled but
            // isVerifyEnabled is still false, the tap does nothing and shows no message.
            if (validate()) {
                if (isVerifyEnabled) {
                    verifyOtp()
                }
            }
        }

        tv_resend_code.setOnClickListener {
            if (isTimerEnded) {
                resendOtp()
            }
        }

        // The four watchers are identical: each passes only its own box's text, but
        // enableDisableVerify checks all four boxes itself.
        edt_otp1.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                enableDisableVerify(p0.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })

        edt_otp2.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                enableDisableVerify(p0.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })

        edt_otp3.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                enableDisableVerify(p0.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })

        edt_otp4.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                enableDisableVerify(p0.toString())
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }
        })

        // List positions 0 to 3 match box order, and each OtpTextWatcher receives this shared list
        // along with the box it watches.
        val otpEditTextArray = ArrayList<CustomEditText>()
        otpEditTextArray.add(0, edt_otp1)
        otpEditTextArray.add(1, edt_otp2)
        otpEditTextArray.add(2, edt_otp3)
        otpEditTextArray.add(3, edt_otp4)

        // These watchers are added after the enable-check watchers, so on each change the enable
        // check is registered to run first.
        edt_otp1.addTextChangedListener(OtpTextWatcher(edt_otp1, otpEditTextArray))
        edt_otp2.addTextChangedListener(OtpTextWatcher(edt_otp2, otpEditTextArray))
        edt_otp3.addTextChangedListener(OtpTextWatcher(edt_otp3, otpEditTextArray))
        edt_otp4.addTextChangedListener(OtpTextWatcher(edt_otp4, otpEditTextArray))

        // Delete in an empty last box moves focus to the nearest earlier box that has text,
        // falling back to the first; with boxes "1", "2", "", "", it moves focus to box 2.
        edt_otp4.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (edt_otp4.text.toString().trim().isEmpty()) {
                    if (edt_otp3.text.toString().trim().isNotEmpty())
                        edt_otp3.requestFocus()
                    else if (edt_otp2.text.toString().trim().isNotEmpty())
                        edt_otp2.requestFocus()
                    else
                        edt_otp1.requestFocus()
                }
            }

            // Returning false leaves the event unconsumed, so the box still handles the key
            // normally; the action is not checked, so this runs on both key-down and key-up.
            return@setOnKeyListener false
        }

        // Same rule for the third box: focus goes to box 2 if it has text, otherwise to box 1.
        edt_otp3.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (edt_otp3.text.toString().trim().isEmpty()) {
                    if (edt_otp2.text.toString().trim().isNotEmpty())
                        edt_otp2.requestFocus()
                    else
                        edt_otp1.requestFocus()
                }
            }
            return@setOnKeyListener false
        }

        // The first box gets no key listener because there is no earlier box to move to.
        edt_otp2.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (edt_otp2.text.toString().trim().isEmpty()) {
                    edt_otp1.requestFocus()
                }
            }
            return@setOnKeyListener false
        }
    }

    internal fun startTimer() {
        isTimerEnded = false
        // Counts down 120000 ms in 1000 ms ticks, so the timer shows 02:00 (or 01:59) and reaches
        // 00:00 two minutes after start; resend stays blocked until onFinish. onDestroy cancels it.
        timer = object : CountDownTimer(120000, 1000) {

            override fun onTick(millisUntilFinished: Long) {

                // For 95000 ms left, minutes are 1 minus 0 whole hours, giving 1, and seconds are
                // 95 minus 60, giving 35, so the view shows "01:35".
                tv_timer.text = ("" + String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                    ),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                    )
                ))
            }

            override fun onFinish() {
                // Sets the final display, recolours the link blue and sets isTimerEnded, which is
                // the only place resend becomes reachable.
                tv_timer.text = "00:00"
                tv_resend_code.setTextColor(
                    ContextCompat.getColor(
                        this@OtpVerificationActivity,
                        R.color.color_4a90e2
                    )
                )
                isTimerEnded = true
            }
        }.start()
    }

    // The result is true exactly when all four trimmed boxes are non-empty; the length check on s
    // then always passes, since s is one of those boxes' texts.
    private fun enableDisableVerify(s: String) {
        if (edt_otp1.text.toString().trim().isNotEmpty() &&
            edt_otp2.text.toString().trim().isNotEmpty() &&
            edt_otp3.text.toString().trim().isNotEmpty() &&
            edt_otp4.text.toString().trim().isNotEmpty()
        ) {
            isVerifyEnabled = if (s.length >= 1) {
                true
            } else {
                false
            }
        } else {
            isVerifyEnabled = false
        }
    }

    // A box holding only spaces counts as empty because of the trim.
    private fun validate(): Boolean {
        if (edt_otp1.text.toString().trim().isEmpty() ||
            edt_otp2.text.toString().trim().isEmpty() ||
            edt_otp3.text.toString().trim().isEmpty() ||
            edt_otp4.text.toString().trim().isEmpty()
        ) {
            DialogUtils.showValidationDialog(this, getString(R.string.otp_empty_error))
            return false
        }
        return true
    }


    private fun verifyOtp() {
        showProgressBar(this)
        // Joins the four trimmed box texts in order, so "4", "7", "0", "2" becomes "4702".
        val otp = StringBuilder().append(edt_otp1.text.toString().trim())
            .append(edt_otp2.text.toString().trim())
            .append(edt_otp3.text.toString().trim())
            .append(edt_otp4.text.toString().trim()).toString()

        val call = ApiClient.getRequest().verifyOtp(email, otp)
        call!!.enqueue(object : ApiCallback<MessageModel>(this) {
            override fun onSuccess(response: MessageModel?) {
                dismissProgressBar()
                val bundle = Bundle()
                // The response id, which may be null, goes to ResetPasswordActivity under USER_ID;
                // finish removes this screen, so pressing back does not return to it.
                bundle.putString(AppConstant.INTENT_EXTRAS.USER_ID, response?.id)
                launchActivity(ResetPasswordActivity::class.java, bundle)
                finish()
            }

            override fun onError(error: ErrorBase?) {
                dismissProgressBar()
                // An error with a null or empty msg only hides the progress bar and shows nothing.
                if (!TextUtils.isEmpty(error?.msg)) {
                    DialogUtils.showValidationDialog(
                        this@OtpVerificationActivity,
                        error?.msg
                    )
                }
            }
        })

    }


    private fun resendOtp() {
        showProgressBar(this)
        // A new code is requested by calling forgotPassword again with the same email.
        val call = ApiClient.getRequest().forgotPassword(email)
        call!!.enqueue(object : ApiCallback<MessageModel>(this) {
            override fun onSuccess(data: MessageModel?) {
                dismissProgressBar()
                // Replaces the timer reference without cancelling the old one; that one has
                // already reached onFinish, because resend is only reachable after it.
                startTimer()
                tv_resend_code.setTextColor(
                    ContextCompat.getColor(
                        this@OtpVerificationActivity,
                        R.color.color_979797
                    )
                )
                isTimerEnded = false
                showToast(data?.message)
            }

            override fun onError(error: ErrorBase?) {
                dismissProgressBar()
                if (!TextUtils.isEmpty(error?.msg)) {
                    DialogUtils.showValidationDialog(this@OtpVerificationActivity, error?.msg)
                }
            }
        })
    }

    override fun onDestroy() {
        // Cancelling first keeps onTick and onFinish from writing to the views of a destroyed
        // activity.
        timer?.cancel()
        super.onDestroy()
    }


}
