/*
 * Runs the sign-in screen. initViews sets which help, signup and language controls appear, wires
 * every tap and applies the stored language. A login tap must pass validate before callLoginApi
 * sends the trimmed email and password. On success the returned user fields are written through
 * PreferenceKeeper, HomeActivity is launched and this activity finishes. A language radio tap
 * saves the code, applies it through AppUtils.setLang and relaunches this screen. isPassVisible is
 * the only state the activity keeps.
 */
package com.zalvavik.zalvavik.module.onboarding.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.home.activity.HomeActivity
import com.zalvavik.zalvavik.module.onboarding.model.UserModel
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    // False means the password is masked. The eye listener flips it together with the input type
    // and icon, so the three stay in step.
    private var isPassVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initViews()
    }

    private fun initViews() {

        // All three conditions test a fixed literal, so the branch taken never changes at run
        // time. The literal contains only the third substring, so this block runs and the link
        // text is shown with its scheme prefix removed.
        if ("prodBooPhoto".contains("PhotoApp") ||
            "prodBooPhoto".contains("Farmasi") ||
            "prodBooPhoto".contains("BooPhoto")
        ) {
            val webLink = "https://www.company-site.example "
            tv_web_link.text = webLink.removePrefix("https://")
        }

        // With the same literal this branch is taken, and the inner check picks GONE for the
        // language row, so only the signup text is shown. The else branch sets the opposite
        // visibility on all four views.
        if ("prodBooPhoto".contains("Farmasi") || "prodBooPhoto".contains(
                "BooPhoto"
            )
        ) {
            if ("prodBooPhoto".contains("Farmasi"))
                rl_select_lang.visibility = View.VISIBLE
            else
                rl_select_lang.visibility = View.GONE
            tv_signup_txt.visibility = View.VISIBLE
            tv_need_assistance.visibility = View.GONE
            tv_email_us.visibility = View.GONE
        } else {
            rl_select_lang.visibility = View.GONE
            tv_signup_txt.visibility = View.GONE
            tv_need_assistance.visibility = View.VISIBLE
            tv_email_us.visibility = View.VISIBLE
            if ("prodBooPhoto".contains("PhotoApp"))
                tv_email_us.text = "contact@mail-one.example"
            else
                tv_email_us.text = "contact@mail-two.example"
        }

        tv_email_us.setOnClickListener {
            sendMail()
        }

        tv_signup.setOnClickListener {
            launchActivity(SubscriptionActivity::class.java)
        }

        tv_login.setOnClickListener {
            if (validate())
                callLoginApi()
        }

        tv_forgot_pass.setOnClickListener {
            launchActivity(ForgotPasswordActivity::class.java)
        }

        tv_web_link.setOnClickListener {
            goToWeb()
        }

        view_eye.setOnClickListener {
            if (isPassVisible) {
                // Masking needs both flags, while TYPE_CLASS_TEXT alone in the else branch shows
                // plain text. Afterwards the selection is set to the text length so the cursor
                // sits at the end.
                edt_pass.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                edt_pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye, 0)
                isPassVisible = false
                edt_pass.setSelection(edt_pass.length())
            } else {
                edt_pass.inputType = InputType.TYPE_CLASS_TEXT
                edt_pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye_hide, 0)
                isPassVisible = true
                edt_pass.setSelection(edt_pass.length())
            }
        }

        // Each language button saves the code, applies it, then starts a fresh LoginActivity and
        // finishes this one, so the layout is inflated again with the new language.
        radio_spanish.setOnClickListener {
            radio_eng.isChecked = false
            radio_spanish.isChecked = true
            PreferenceKeeper.getInstance()?.setAppLang("es")
            AppUtils.setLang("es", this)
            launchActivity(LoginActivity::class.java)
            finish()
        }

        radio_eng.setOnClickListener {
            radio_spanish.isChecked = false
            radio_eng.isChecked = true
            PreferenceKeeper.getInstance()?.setAppLang("en")
            AppUtils.setLang("en", this)
            launchActivity(LoginActivity::class.java)
            finish()
        }

        tv_signup_txt.setOnClickListener {
            launchActivity(SignupActivity::class.java)
        }

        // The stored language sets the radio state on every creation. Any value other than "es",
        // including a null preference, falls back to English.
        if (PreferenceKeeper.getInstance()?.appLang == "es") {
            radio_spanish.isChecked = true
            radio_eng.isChecked = false
            AppUtils.setLang("es", this)
            // Screen still shows English text: relaunch so the Spanish locale takes effect
            if (tv_login_top.text.toString() == "Login") {
                launchActivity(LoginActivity::class.java)
                finish()
            }
        } else {
            radio_spanish.isChecked = false
            radio_eng.isChecked = true
            AppUtils.setLang("en", this)
        }
    }

    private fun callLoginApi() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showToast(getString(R.string.no_internet_error))
            return
        }
        showProgressBar(this)
        val callApi = ApiClient.getRequest().login(
            edt_email.text.toString().trim(),
            edt_pass.text.toString().trim()
        )
        // A null call from the service makes this throw before any callback runs, leaving the
        // progress bar showing.
        callApi!!.enqueue(object : ApiCallback<UserModel>(this) {
            // Every field read here expects model to be non-null. website and profile_pic are
            // written only when present, so values saved earlier survive a response without them.
            // subscription_plan is always written, even when null.
            override fun onSuccess(model: UserModel?) {
                dismissProgressBar()
                PreferenceKeeper.getInstance()?.setIsLoggedIn(true)
                PreferenceKeeper.getInstance()?.setUserName(model!!.name)
                PreferenceKeeper.getInstance()?.setUserEmail(model!!.email)
                PreferenceKeeper.getInstance()?.setUserAccessToken(model!!.token)
                PreferenceKeeper.getInstance()?.setUserId(model!!.id)
                if (model!!.website != null)
                    PreferenceKeeper.getInstance()?.setFarmasiCode(model.website)
                if (model.profile_pic != null)
                    PreferenceKeeper.getInstance()?.setUserImage(model.profile_pic)
                PreferenceKeeper.getInstance()?.setUserSubscription(model.subscription_plan)
                launchActivity(HomeActivity::class.java)
                finish()
            }

            override fun onError(errorBase: ErrorBase?) {
                dismissProgressBar()
                if (!TextUtils.isEmpty(errorBase?.msg))
                    DialogUtils.showValidationDialog(this@LoginActivity, errorBase?.msg)
            }
        })
    }

    // The checks run in order and stop at the first failure, so only one dialog shows: blank
    // email, then blank password, then a password too short. For example, " abc12 " trims to 5
    // characters and is rejected by the length check.
    private fun validate(): Boolean {
        if (TextUtils.isEmpty(edt_email.text.toString().trim())) {
            DialogUtils.showValidationDialog(this, getString(R.string.email_empty_error))
            return false
        } else if (TextUtils.isEmpty(edt_pass.text.toString().trim())) {
            DialogUtils.showValidationDialog(this, getString(R.string.pass_empty_error))
            return false
        } else if (edt_pass.text.toString().trim().length < 6) {
            DialogUtils.showValidationDialog(this, getString(R.string.pass_invalid_error))
            return false
        }
        return true
    }

    // finishAffinity closes this activity and those below it with the same affinity, so back
    // leaves the app instead of returning to an earlier screen.
    override fun onBackPressed() {
        finishAffinity()
    }

    private fun goToWeb() {
        val uri = Uri.parse("https://www.company-site.example ")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    // The address is picked by the same literal check that sets the tv_email_us text.
    // ACTION_SENDTO with a mailto URI is meant for email apps. If no app handles it, the exception
    // is only logged and the tap does nothing visible.
    private fun sendMail() {
        val uri = Uri.parse(
            "mailto:${if ("prodBooPhoto".contains("PhotoApp")) "contact@mail-one.example" else "contact@mail-two.example"}"
        )
        val gmail = Intent(Intent.ACTION_SENDTO)
        gmail.data = uri
        try {
            startActivity(gmail)
        } catch (e: ActivityNotFoundException) {
            Log.d("EXCEPTION", "GMAIL not found")
        }
    }
}
