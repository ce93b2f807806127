/*
 * Shows the user's profile screen. onCreateView inflates the layout, and init picks which blocks
 * and contact texts appear by testing a fixed literal. init also shows the cached avatar, styles
 * the two guideline texts and starts getUserProfile, which fetches fresh details from the API.
 * PreferenceKeeper is the shared state: the response handler writes the profile into it, and init,
 * that handler and onResume all read the stored image URL from it to fill the avatar. logout wipes
 * that store except for the language, and goToWeb opens a web page or a mail composer depending on
 * the same literal.
 */
package com.zalvavik.zalvavik.module.home.fragment

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout

import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseFragment
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.home.activity.ProfileActivity
import com.zalvavik.zalvavik.module.onboarding.activity.LoginActivity
import com.zalvavik.zalvavik.module.onboarding.model.UserModel
import com.zalvavik.zalvavik.utils.ApplicationUtils
import com.zalvavik.zalvavik.utils.CustomTypefaceSpan
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.zalvavik.zalvavik.view.CustomTextView

import de.hdodenhof.circleimageview.CircleImageView

class ProfileFragment : BaseFragment() {

    /**
     * Holds the inflated root so onResume can reach the avatar view later; it stays null until
     * onCreateView has run, which is why onResume checks it.
     */
    private var viewMain: View? = null

    /**
     * Returns 0 because this class inflates its layout itself in onCreateView without calling
     * super.
     */
    override fun getLayoutId() = 0

    override fun onLayoutCreated(view: View) {}

    /**
     * The listeners are attached after init, so init's text changes to tv_web_link do not affect
     * which action a tap runs; goToWeb decides that on its own.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewMain = inflater.inflate(R.layout.fragment_profile, container, false)
        init(viewMain!!)
        viewMain!!.findViewById<CustomTextView>(R.id.tv_web_link).setOnClickListener {
            goToWeb()
        }
        viewMain!!.findViewById<CustomTextView>(R.id.tv_logout).setOnClickListener {
            logout()
        }
        return viewMain
    }

    /**
     * Each check below tests a constant literal, so the same branch is taken on every run; the
     * first branch hides the text block and shows the other block plus the manage-account entry.
     */
    private fun init(view: View) {

        if ("prodBooPhoto".contains("Farmasi") || "prodBooPhoto".contains("BooPhoto")) {
            view.findViewById<RelativeLayout>(R.id.rl_text).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.rl_farmasi).visibility = View.VISIBLE
            view.findViewById<CustomTextView>(R.id.tv_manage_account).visibility = View.VISIBLE
            if ("prodBooPhoto".contains("BooPhoto")) {
                view.findViewById<CustomTextView>(R.id.tv_partner_app_text).visibility = View.GONE
            } else {
                view.findViewById<CustomTextView>(R.id.tv_partner_app_text).visibility = View.VISIBLE
            }
        } else {
            view.findViewById<RelativeLayout>(R.id.rl_text).visibility = View.VISIBLE
            view.findViewById<RelativeLayout>(R.id.rl_farmasi).visibility = View.GONE
            view.findViewById<CustomTextView>(R.id.tv_manage_account).visibility = View.GONE
            view.findViewById<CustomTextView>(R.id.tv_profile_text).text = getString(R.string.need_help)
            view.findViewById<CustomTextView>(R.id.tv_profile_text2).text = getString(R.string.email_us)
            if ("prodBooPhoto".contains("PhotoApp")) {
                view.findViewById<CustomTextView>(R.id.tv_web_link).text = "contact.north@mail.example"
            } else {
                view.findViewById<CustomTextView>(R.id.tv_web_link).text = "contact.south@mail.example"
            }
        }
        // The listener is set whatever the branch, but it can only be tapped when the view is
        // visible, which happens only in the first branch.
        view.findViewById<CustomTextView>(R.id.tv_manage_account).setOnClickListener {
            baseActivity.launchActivity(ProfileActivity::class.java)
        }

        // Shows the image cached from an earlier session straight away; getUserProfile may replace
        // it once the server answers.
        if (!TextUtils.isEmpty(PreferenceKeeper.getInstance()?.userImage)) {
            Glide.with(baseActivity)
                .load(PreferenceKeeper.getInstance()?.userImage)
                .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                .into(view.findViewById<CircleImageView>(R.id.iv_user))
        }

        // If neither substring matches, tv_gmail_link keeps its layout text and a tap on it does
        // nothing.
        if ("prodBooPhoto".contains("Farmasi")) {
            view.findViewById<CustomTextView>(R.id.tv_gmail_link).text = "contact.east@mail.example"
        } else if ("prodBooPhoto".contains("BooPhoto")) {
            view.findViewById<CustomTextView>(R.id.tv_gmail_link).text = "contact.west@mail.example"
        }
        view.findViewById<CustomTextView>(R.id.tv_gmail_link).setOnClickListener {
            if ("prodBooPhoto".contains("Farmasi")) {
                ApplicationUtils.sendMail(activity, "contact.east@mail.example")
            } else if ("prodBooPhoto".contains("BooPhoto")) {
                ApplicationUtils.sendMail(activity, "contact.west@mail.example")
            }
        }

        // Runs before the guideline styling, but the request is asynchronous, so its callback runs
        // later on the view passed here.
        getUserProfile(view)

        val blackFont = Typeface.createFromAsset(activity?.assets, "NotoSans-Black.ttf")
        val lightFont = Typeface.createFromAsset(activity?.assets, "NotoSans-Light.ttf")
        val freeGuideline = SpannableStringBuilder(getString(R.string.free_users_guideline))
        val proGuideline = SpannableStringBuilder(getString(R.string.pro_users_guideline))

        // The title part of each guideline gets the black font, the rest the light one;
        // the title length depends on the app language.
        var freeLastIndexTitle: Int = 0
        var proLastIndexTitle: Int = 0
        // A null PreferenceKeeper instance or language compares unequal to "en" and falls to the
        // other lengths.
        if (PreferenceKeeper.getInstance()?.appLang == "en") {
            freeLastIndexTitle = 12
            proLastIndexTitle = 11
        } else {
            freeLastIndexTitle = 17
            proLastIndexTitle = 14
        }

        // Example in English: characters 0 to 11 get the black font and 12 to the end get the
        // light one; this assumes the string is at least 12 characters long, since setSpan fails
        // on an end past the text length.
        freeGuideline.setSpan(CustomTypefaceSpan("", blackFont), 0, freeLastIndexTitle, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        freeGuideline.setSpan(CustomTypefaceSpan("", lightFont), freeLastIndexTitle, freeGuideline.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        view.findViewById<CustomTextView>(R.id.tv_free_user).text = freeGuideline

        proGuideline.setSpan(CustomTypefaceSpan("", blackFont), 0, proLastIndexTitle, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        proGuideline.setSpan(CustomTypefaceSpan("", lightFont), proLastIndexTitle, proGuideline.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        view.findViewById<CustomTextView>(R.id.tv_pro_user).text = proGuideline
    }

    /**
     * Shows the progress bar before enqueueing; both onSuccess and onError dismiss it, so it never
     * stays up once the call finishes.
     */
    private fun getUserProfile(view: View) {
        baseActivity.showProgressBar(baseActivity)
        ApiClient.getRequest()?.getProfileDetails()?.enqueue(object : ApiCallback<UserModel>(baseActivity) {
            override fun onSuccess(model: UserModel?) {
                // Any missing name, email or id throws inside the try; the fields saved before
                // that point stay saved, later ones are skipped, and the exception is only logged.
                try {
                    PreferenceKeeper.getInstance()?.setUserName(model!!.name!!)
                    PreferenceKeeper.getInstance()?.setUserEmail(model!!.email!!)
                    PreferenceKeeper.getInstance()?.setUserId(model!!.id!!)
                    // website and profile_pic are optional: a null value leaves the stored one
                    // untouched, so an older image URL can survive.
                    if (model!!.website != null) {
                        PreferenceKeeper.getInstance()?.setFarmasiCode(model.website!!)
                    }
                    if (model.profile_pic != null) {
                        PreferenceKeeper.getInstance()?.setUserImage(model.profile_pic!!)
                    }
                    PreferenceKeeper.getInstance()?.setUserSubscription(model.getSubscription_plan()!!)
                    // Reads the image back from preferences rather than from the model, so an
                    // absent profile_pic still shows the previously stored picture.
                    if (!TextUtils.isEmpty(PreferenceKeeper.getInstance()?.userImage)) {
                        Glide.with(baseActivity)
                            .load(PreferenceKeeper.getInstance()?.userImage)
                            .apply(RequestOptions.placeholderOf(R.drawable.mask))
                            .into(view.findViewById<CircleImageView>(R.id.iv_user))
                    } else {
                        Glide.with(baseActivity)
                            .load(R.drawable.mask)
                            .apply(RequestOptions.placeholderOf(R.drawable.mask))
                            .into(view.findViewById<CircleImageView>(R.id.iv_user))
                    }
                } catch (e: Exception) {
                    Log.d("Exception", e.toString())
                }
                // Placed outside the try so the progress bar is dismissed even when parsing the
                // model threw.
                baseActivity.dismissProgressBar()
            }

            override fun onError(error: ErrorBase) {
                baseActivity.dismissProgressBar()
            }
        })
    }

    /**
     * Reloads the avatar from preferences each time the screen returns, picking up a picture
     * changed elsewhere, such as on the profile screen.
     */
    override fun onResume() {
        super.onResume()
        baseActivity.showProgressBar(baseActivity)
        if (viewMain != null) {
            if (!TextUtils.isEmpty(PreferenceKeeper.getInstance()?.userImage)) {
                Glide.with(baseActivity)
                    .load(PreferenceKeeper.getInstance()?.userImage)
                    .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                    .into(viewMain!!.findViewById<CircleImageView>(R.id.iv_user))
            } else {
                Glide.with(baseActivity)
                    .load(R.drawable.mask)
                    .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                    .into(viewMain!!.findViewById<CircleImageView>(R.id.iv_user))
            }
        }
        baseActivity.dismissProgressBar()
    }

    private fun logout() {
        val dialog = Dialog(baseActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The dialog cannot be dismissed by back or outside taps, so the user must press OK or
        // Cancel.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.inflater_dialog)
        dialog.findViewById<CustomTextView>(com.boo.photoapp.R.id.tv_message).text = getString(R.string.logout_warning)
        val tvOk = dialog.findViewById<CustomTextView>(com.boo.photoapp.R.id.tv_ok)
        val tvCancel = dialog.findViewById<CustomTextView>(R.id.tv_cancel)
        tvCancel.visibility = View.VISIBLE
        tvOk.setOnClickListener {
            dialog.dismiss()
            // keep the chosen language across the data wipe
            val lang = PreferenceKeeper.getInstance()?.appLang
            // clearData removes the session data, so the language read just above would be lost
            // without the restore on the next lines.
            PreferenceKeeper.getInstance()?.clearData()
            if (lang != null) {
                PreferenceKeeper.getInstance()?.setAppLang(lang)
            }
            // Finishing the host activity after launching login keeps back navigation from
            // returning to the signed-out profile.
            baseActivity.launchActivity(LoginActivity::class.java)
            baseActivity.finish()
        }
        tvCancel.setOnClickListener {
            dialog.dismiss()

        }
        dialog.show()
    }

    private fun goToWeb() {
        // This branch calls startActivity with no catch, unlike the mail branch below.
        if ("prodBooPhoto".contains("Farmasi") || "prodBooPhoto".contains("BooPhoto")) {
            val uri = Uri.parse("https://www.partner-site.example ")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } else {
            var url = ""
            if ("prodBooPhoto".contains("PhotoApp")) {
                url = "mailto:" + "contact.north@mail.example"
            } else {
                url = "mailto:contact.south@mail.example"
            }
            // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; if none is
            // installed, startActivity throws ActivityNotFoundException, which is caught and
            // logged.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse(url)
            }
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.d("EXCEPTION", "GMAIL not found")
            }
        }
    }
}
