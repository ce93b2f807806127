/*
 * Collects registration details, an optional profile photo and a guidelines checkbox, validates
 * them, and sends a signup request before moving to the subscription screen. onCreate runs
 * initViews and then setUI. setUI shows either the company and code fields or the confirm-password
 * field, depending on whether a fixed build string contains "BooPhoto". The signup button applies
 * the same test to pick validateBOO with callSignupBOOApi, or validate with callSignupApi. The
 * signup calls read the photo path that GalleryCameraHandlingManager writes into mSelectedFile and
 * the company id that onActivityResult stores; on success the returned user goes into
 * PreferenceKeeper and this screen finishes.
 */
package com.zalvavik.zalvavik.module.onboarding.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.onboarding.model.UserModel
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.AppConstant.PrefsName
import com.zalvavik.zalvavik.utils.ApplicationUtils
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.utils.GalleryCameraHandlingManager
import com.zalvavik.zalvavik.utils.IDialogUploadListener
import com.zalvavik.zalvavik.utils.ImageUriProvider
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.zalvavik.zalvavik.utils.Validator
import kotlinx.android.synthetic.main.activity_signup.*
import java.io.File
import java.sql.Timestamp
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SignupActivity : BaseActivity() {
    /**
     * True while edt_pass shows plain text; the view_eye listener flips it and picks the icon and
     * input type from it.
     */
    private var isPassVisible: Boolean = false
    /**
     * Same flag for edt_confirm_pass, flipped by view_eye_confirm.
     */
    private var isPassVisibleConfirm: Boolean = false
    /**
     * Assigned only in onActivityResult after SearchCompanyActivity returns RESULT_OK; being
     * lateinit, any read before that assignment throws UninitializedPropertyAccessException, and
     * callSignupApi reads it unconditionally.
     */
    private lateinit var companyId: String
    /**
     * Request code sent with the company search launch and matched again in onActivityResult.
     */
    private val SEARCH_COMPANY_CODE = 1000
    /**
     * Set by the image picker callback; once non-null, either signup method turns it into a
     * multipart part and sends the photo overload.
     */
    var mSelectedFile: File? = null
    private var requestFile: RequestBody? = null
    /**
     * Built from mSelectedFile inside the signup methods; when non-null it makes them swap the
     * plain request for the multipart one.
     */
    private var file: MultipartBody.Part? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        initViews()
        setUI()
    }

    /**
     * Picks one of two form layouts with the same string test the signup button uses, so the
     * fields a user fills match the fields the chosen validator checks.
     */
    private fun setUI() {
        if ("prodBooPhoto".contains("BooPhoto")) {
            tv_company.visibility = View.GONE
            edt_company.visibility = View.GONE
            view_company_name.visibility = View.GONE
            tv_farmasi_code.visibility = View.GONE
            edt_farmasi_code.visibility = View.GONE

            tv_confirm_pass.visibility = View.VISIBLE
            edt_confirm_pass.visibility = View.VISIBLE
            view_eye_confirm.visibility = View.VISIBLE
            // Sets a 40-pixel top margin on tv_name, since setMargins takes pixels; this only
            // happens in the branch where the company fields above it are hidden.
            val params: ViewGroup.MarginLayoutParams = tv_name.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, 40, 0, 0)
            tv_name.layoutParams = params
        } else {
            tv_company.visibility = View.VISIBLE
            edt_company.visibility = View.VISIBLE
            view_company_name.visibility = View.VISIBLE
            tv_farmasi_code.visibility = View.VISIBLE
            edt_farmasi_code.visibility = View.VISIBLE

            tv_confirm_pass.visibility = View.GONE
            edt_confirm_pass.visibility = View.GONE
            view_eye_confirm.visibility = View.GONE
        }
    }

    private fun initViews() {

        // Chooses which contact address tv_gmail_link shows from the product name in the string;
        // if neither name matches, the layout's own text stays.
        if ("prodBooPhoto".contains("Farmasi")) {
            tv_gmail_link.text = "contact.one@mail.example"
        } else if ("prodBooPhoto".contains("BooPhoto")) {
            tv_gmail_link.text = "contact.two@mail.example"
        }

        // Repeats the same test on click, so the address opened in the mail app is the one on
        // screen.
        tv_gmail_link.setOnClickListener {
            if ("prodBooPhoto".contains("Farmasi")) {
                ApplicationUtils.sendMail(this, "contact.one@mail.example")
            } else if ("prodBooPhoto".contains("BooPhoto")) {
                ApplicationUtils.sendMail(this, "contact.two@mail.example")
            }
        }

        val typeface = Typeface.createFromAsset(assets, "NotoSans-Black.ttf")
        val type = Typeface.createFromAsset(assets, "NotoSans-Light.ttf")

        // Only the light face is applied here, to the checkbox label.
        cb_guidelines.typeface = type

        tv_login.setOnClickListener {
            launchActivity(LoginActivity::class.java)
        }

        // The chosen company comes back through onActivityResult under SEARCH_COMPANY_CODE, which
        // fills companyId and edt_company.
        view_company_name.setOnClickListener {
            startActivityForResult(
                Intent(this, SearchCompanyActivity::class.java),
                SEARCH_COMPANY_CODE
            )
        }

        // Nothing reaches the network unless the matching validator returns true; each validator
        // shows its own dialog for the first failed check.
        tv_signup.setOnClickListener {
            if ("prodBooPhoto".contains("BooPhoto")) {
                if (validateBOO())
                    callSignupBOOApi()
            } else {
                if (validate())
                    callSignupApi()
            }
        }

        // If the text is showing, this restores the password variation combined with
        // TYPE_CLASS_TEXT and the eye icon; if it is hidden, it switches to bare TYPE_CLASS_TEXT
        // and eye_hide. Each branch then calls setSelection so the cursor sits at the end after
        // the input type changes.
        view_eye.setOnClickListener {
            if (isPassVisible) {
                edt_pass.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT;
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

        // Same toggle for the confirm field, with its own flag so the two fields can be shown or
        // hidden independently.
        view_eye_confirm.setOnClickListener {
            if (isPassVisibleConfirm) {
                edt_confirm_pass.inputType =
                    InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT;
                edt_confirm_pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye, 0)
                isPassVisibleConfirm = false
                edt_confirm_pass.setSelection(edt_confirm_pass.length())

            } else {
                edt_confirm_pass.inputType = InputType.TYPE_CLASS_TEXT
                edt_confirm_pass.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye_hide, 0)
                isPassVisibleConfirm = true
                edt_confirm_pass.setSelection(edt_confirm_pass.length())
            }
        }
        // The dialog reports camera or gallery, and that choice picks the request code;
        // onActivityResult forwards only those two codes back to GalleryCameraHandlingManager.
        iv_edit.setOnClickListener {
            DialogUtils.openDialogCameraGallary(this, object : IDialogUploadListener {
                override fun onClick(isCamera: Boolean) {
                    GalleryCameraHandlingManager.getInstance().captureMedia(
                        this@SignupActivity,
                        isCamera,
                        if (!isCamera) AppConstant.REQUEST_CODE.GALLARY_IMAGE else AppConstant.REQUEST_CODE.CAPTURE_IMAGE,
                        object : ImageUriProvider {
                            // A null path leaves mSelectedFile as it was, so an earlier pick still
                            // gets uploaded.
                            override fun getImagePathWithUri(imagepath: Any?, uri: Uri?) {
                                if (imagepath != null) {
                                    mSelectedFile = File(imagepath.toString())

                                    // Integer division means a preview appears only for files of
                                    // at least 1024 bytes (800 bytes gives 0). The file is still
                                    // kept in mSelectedFile and sent on signup.
                                    if (mSelectedFile!!.length() / 1024 > 0) {
                                        Glide.with(this@SignupActivity)
                                            .load(mSelectedFile)
                                            .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                                            .into(iv_user)
                                    }
                                }
                            }
                        })
                }

                // Removal does nothing here; any earlier pick stays in mSelectedFile.
                override fun onRemove() {
                }

            })
        }
    }


    /**
     * Prepares the same five trimmed inputs two ways, as text/plain parts and as plain strings,
     * then sends whichever overload matches whether a photo part exists.
     */
    private fun callSignupApi() {
        showProgressBar(this)
        val client = ApiClient.getRequest()

        if (mSelectedFile != null) {
            // The part is named "image", and its file name is prefixed with Timestamp.toString of
            // the current time, which follows the pattern yyyy-mm-dd hh:mm:ss.fffffffff.
            requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), mSelectedFile)
            val timestamp = java.sql.Timestamp(System.currentTimeMillis()).toString()
            file = MultipartBody.Part.createFormData("image", timestamp + mSelectedFile!!.name, requestFile)
        }

        // These parts are used only by the multipart overload; the website part carries the
        // farmasi code field.
        val firstname = RequestBody.create(MediaType.parse("text/plain"), edt_name.text.toString().trim())
        val email = RequestBody.create(MediaType.parse("text/plain"), edt_email.text.toString().trim())
        val password = RequestBody.create(MediaType.parse("text/plain"), edt_pass.text.toString().trim())
        val website = RequestBody.create(MediaType.parse("text/plain"), edt_farmasi_code.text.toString().trim())
        val company: RequestBody = RequestBody.create(MediaType.parse("text/plain"), companyId)

        // The plain overload takes these raw strings, trimmed the same way as the parts above.
        val name = edt_name.text.toString().trim()
        val email1 = edt_email.text.toString().trim()
        val pass = edt_pass.text.toString().trim()
        val farmasiCode = edt_farmasi_code.text.toString().trim()

        // Starts with the plain request and replaces it only when a photo part was built, so a
        // signup without a photo sends no multipart body.
        var call = client.signup(name, email1, pass, companyId, farmasiCode)
        if (file != null) {
            call = client.signup(file!!, firstname, email, password, company, website)
        }
        call.enqueue(object : ApiCallback<UserModel>(this) {
            override fun onSuccess(t: UserModel?) {
                dismissProgressBar()
                PreferenceKeeper.getInstance()?.setIsLoggedIn(true)
                // The !! on t means a successful but empty body throws here, after the logged-in
                // flag has already been saved.
                PreferenceKeeper.getInstance()?.setUserName(t!!.name)
                PreferenceKeeper.getInstance()?.setUserEmail(t!!.email)
                // Picture and website are saved only when present; otherwise any values already in
                // PreferenceKeeper stay.
                t!!.profile_pic?.let { PreferenceKeeper.getInstance()?.setUserImage(it) }
                t.website?.let { PreferenceKeeper.getInstance()?.setFarmasiCode(it) }
                PreferenceKeeper.getInstance()?.setUserId(t.id)
                PreferenceKeeper.getInstance()?.setUserAccessToken(t.token)

                val bundle = Bundle()
                // Launches SubscriptionActivity with FROM_WHERE set to SIGNUP, then finish removes
                // this screen from the back stack.
                bundle.putString(PrefsName.FROM_WHERE, PrefsName.SIGNUP)
                launchActivity(SubscriptionActivity::class.java, bundle)
                finish()
            }

            override fun onError(error: ErrorBase?) {
                dismissProgressBar()
                // The progress bar closes either way, but a dialog appears only when the error has
                // a non-empty message.
                if (!TextUtils.isEmpty(error?.msg))
                    DialogUtils.showValidationDialog(this@SignupActivity, error?.msg)
            }
        })
    }

    /**
     * Same flow as callSignupApi without the company and code fields: three inputs, sent through
     * the multipart overload when a photo part exists.
     */
    private fun callSignupBOOApi() {
        showProgressBar(this)
        val client = ApiClient.getRequest()

        if (mSelectedFile != null) {
            requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), mSelectedFile)
            val timestamp = java.sql.Timestamp(System.currentTimeMillis()).toString()
            file = MultipartBody.Part.createFormData("image", timestamp + mSelectedFile!!.name, requestFile)
        }

        val firstname = RequestBody.create(MediaType.parse("text/plain"), edt_name.text.toString().trim())
        val email = RequestBody.create(MediaType.parse("text/plain"), edt_email.text.toString().trim())
        val password = RequestBody.create(MediaType.parse("text/plain"), edt_pass.text.toString().trim())


        val name = edt_name.text.toString().trim()
        val email1 = edt_email.text.toString().trim()
        val pass = edt_pass.text.toString().trim()

        // Plain request by default, replaced by the multipart one when file is set.
        var call = client.signupBOO(name, email1, pass)
        if (file != null) {
            call = client.signupBOO(file!!, firstname, email, password)
        }
        call.enqueue(object : ApiCallback<UserModel>(this) {
            override fun onSuccess(t: UserModel?) {
                dismissProgressBar()
                PreferenceKeeper.getInstance()?.setIsLoggedIn(true)
                PreferenceKeeper.getInstance()?.setUserName(t!!.name)
                PreferenceKeeper.getInstance()?.setUserEmail(t!!.email)
                t!!.profile_pic?.let { PreferenceKeeper.getInstance()?.setUserImage(it) }
                // The website is still saved if the response includes one, even though this form
                // never sends it.
                t.website?.let { PreferenceKeeper.getInstance()?.setFarmasiCode(it) }
                PreferenceKeeper.getInstance()?.setUserId(t.id)
                PreferenceKeeper.getInstance()?.setUserAccessToken(t.token)

                val bundle = Bundle()
                bundle.putString(PrefsName.FROM_WHERE, PrefsName.SIGNUP)
                launchActivity(SubscriptionActivity::class.java, bundle)
                finish()
            }

            override fun onError(error: ErrorBase?) {
                dismissProgressBar()
                if (!TextUtils.isEmpty(error?.msg))
                    DialogUtils.showValidationDialog(this@SignupActivity, error?.msg)
            }
        })
    }


    /**
     * Checks fields in order: name, email presence, email format, password presence, password
     * length, confirm match, checkbox. It stops at the first failure. Length is measured after
     * trimming, so "  abc12 " counts as 5 and is rejected.
     */
    private fun validateBOO(): Boolean {
        var name = edt_name.text.toString().trim()
        if (TextUtils.isEmpty(name)) {
            DialogUtils.showValidationDialog(this, getString(R.string.name_empty_error))
            return false
        }
        val email = edt_email.text.toString().trim()
        if (TextUtils.isEmpty(email)) {
            DialogUtils.showValidationDialog(this, getString(R.string.email_empty_error))
            return false
        }
        if (!Validator.isValidEmail(email)) {
            DialogUtils.showValidationDialog(this, getString(R.string.email_invalid_error))
            return false
        }

        val pass = edt_pass.text.toString().trim()
        if (TextUtils.isEmpty(pass)) {
            DialogUtils.showValidationDialog(this, getString(R.string.pass_empty_error))
            return false
        }
        if (edt_pass.text.toString().trim().length < 6) {
            DialogUtils.showValidationDialog(this, getString(R.string.pass_invalid_error))
            return false
        }
        // Both sides are compared after trimming, so "secret " and "secret" count as a match.
        val confimPass = edt_confirm_pass.text.toString().trim()
        if (pass != confimPass) {
            DialogUtils.showValidationDialog(this, getString(R.string.pass_mismatch_error))
            return false
        }

        if (!cb_guidelines.isChecked) {
            DialogUtils.showValidationDialog(this, getString(R.string.guidelines_unchecked_error))
            return false
        }
        return true
    }


    /**
     * Checks company, name, farmasi code, email, password and checkbox, in that order, with no
     * confirm-password check, matching the fields setUI shows in this layout.
     */
    private fun validate(): Boolean {
        val company = edt_company.text.toString().trim()
        if (TextUtils.isEmpty(company)) {
            DialogUtils.showValidationDialog(this, getString(R.string.company_empty_error))
            return false
        }

        var name = edt_name.text.toString().trim()
        if (TextUtils.isEmpty(name)) {
            DialogUtils.showValidationDialog(this, getString(R.string.name_empty_error))
            return false
        }

        val farmasiCode = edt_farmasi_code.text.toString().trim()
        if (TextUtils.isEmpty(farmasiCode)) {
            DialogUtils.showValidationDialog(this, getString(R.string.farmasi_code_empty_error))
            return false
        }

        val email = edt_email.text.toString().trim()
        if (TextUtils.isEmpty(email)) {
            DialogUtils.showValidationDialog(this, getString(R.string.email_empty_error))
            return false
        }
        if (!Validator.isValidEmail(email)) {
            DialogUtils.showValidationDialog(this, getString(R.string.email_invalid_error))
            return false
        }

        val pass = edt_pass.text.toString().trim()
        if (TextUtils.isEmpty(pass)) {
            DialogUtils.showValidationDialog(this, getString(R.string.pass_empty_error))
            return false
        }
        if (edt_pass.text.toString().trim().length < 6) {
            DialogUtils.showValidationDialog(this, getString(R.string.pass_invalid_error))
            return false
        }


        if (!cb_guidelines.isChecked) {
            DialogUtils.showValidationDialog(this, getString(R.string.guidelines_unchecked_error))
            return false
        }
        return true
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A RESULT_OK from company search must carry COMPANY_ID, or the !! throws; the name extra
        // may be missing and just sets empty text.
        if (requestCode == SEARCH_COMPANY_CODE && resultCode == Activity.RESULT_OK) {
            companyId = data!!.getStringExtra(PrefsName.COMPANY_ID)!!
            edt_company.setText(data.getStringExtra(PrefsName.COMPANY_NAME))
        } else if (requestCode == AppConstant.REQUEST_CODE.CAPTURE_IMAGE || requestCode == AppConstant.REQUEST_CODE.GALLARY_IMAGE) {
            // request codes used by GalleryCameraHandlingManager for camera / gallery
            GalleryCameraHandlingManager.getInstance().onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the camera and gallery permission codes are forwarded, so the manager can carry on
        // the capture it started after the user answers.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == AppConstant.REQUEST_CODE.CAMERA_PERMISSION || requestCode == AppConstant.REQUEST_CODE.GALLERY_PERMISSION) {
            GalleryCameraHandlingManager.getInstance()
                .onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

}
