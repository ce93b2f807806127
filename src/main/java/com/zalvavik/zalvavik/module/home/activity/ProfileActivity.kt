/*
 * Shows the signed-in user's profile from stored preferences and lets the user switch into an edit
 * mode, pick a new photo and save. One button does both jobs. The first tap unlocks the fields and
 * the photo picker, and a later tap validates the fields and sends the edit request. A picked
 * photo is held in mSelectedFile. The save methods wrap it into a multipart part and send the
 * multipart request instead of the plain one when that part exists. On success the returned user
 * data is written back to preferences and the screen returns to read-only mode.
 */
package com.zalvavik.zalvavik.module.home.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.model.BaseResponse
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.onboarding.activity.ResetPasswordActivity
import com.zalvavik.zalvavik.module.onboarding.activity.SubscriptionActivity
import com.zalvavik.zalvavik.module.onboarding.model.UserModel
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.utils.GalleryCameraHandlingManager
import com.zalvavik.zalvavik.utils.IDialogUploadListener
import com.zalvavik.zalvavik.utils.ImageUriProvider
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.zalvavik.zalvavik.utils.Validator
import java.io.File
import java.sql.Timestamp
import kotlinx.android.synthetic.main.activity_profile.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call

class ProfileActivity : BaseActivity() {

    /**
     * False while the screen is read-only. The first save-button tap sets it to true, and only a
     * successful save sets it back to false, so a failed save leaves the fields editable.
     */
    var isEdit = false

    /**
     * Photo chosen through the camera or gallery picker. It stays null until a pick returns a
     * path, and while it is null the save methods send no image.
     */
    var mSelectedFile: File? = null
    /**
     * Multipart image part built from mSelectedFile at save time. Once set, it is reused by later
     * saves for the rest of this screen's lifetime.
     */
    private var file: MultipartBody.Part? = null
    /**
     * Raw file body wrapped by file; it is only read when the part is created.
     */
    private var requestFile: RequestBody? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // init fills the fields from preferences before wiring the listeners, so the first edit
        // starts from the stored values.
        init()
    }

    private fun init() {
        setData()
        // build flavour name
        if ("prodBooPhoto".contains("BooPhoto")){
            edt_farmasi_code.visibility=View.GONE
            tv_farmasi_code_2.visibility=View.GONE
        }else{
            edt_farmasi_code.visibility=View.VISIBLE
            tv_farmasi_code_2.visibility=View.VISIBLE
        }
        // In read-only mode a tap unlocks the fields. In edit mode a tap validates and saves, and
        // the same literal check as above picks the validator and request that leave out the
        // farmasi code.
        tv_save_changes.setOnClickListener {
            if (isEdit)
            {
                if ("prodBooPhoto".contains("BooPhoto")){
                    if (validateBOO()){
                        callEditBOOProfileApi()
                    }
                }else{
                    if (validate()){
                        callEditProfileApi()
                    }
                }
            }
            else {
                // Entering edit mode also reveals iv_edit, which opens the photo picker, and
                // relabels the button. A successful save reverses each of these steps.
                isEdit = true
                edt_name.isEnabled = true
                edt_farmasi_code.isEnabled = true
                edt_email.isEnabled = true
                iv_edit.visibility = View.VISIBLE
                tv_save_changes.text = getString(R.string.save_changes)
            }
        }

        iv_back.setOnClickListener { finish() }

        iv_edit.setOnClickListener {
            // onRemove below is empty, so only the camera and gallery choices have any effect.
            DialogUtils.openDialogCameraGallary(this, object : IDialogUploadListener {
                override fun onClick(isCamera: Boolean) {
                    // The request code matches the camera or gallery choice, so onActivityResult
                    // below can route the result back to the manager, which then calls
                    // getImagePathWithUri.
                    GalleryCameraHandlingManager.getInstance().captureMedia(this@ProfileActivity, isCamera, if (isCamera) AppConstant.REQUEST_CODE.CAPTURE_IMAGE else AppConstant.REQUEST_CODE.GALLARY_IMAGE,
                            object : ImageUriProvider {
                                override fun getImagePathWithUri(imagepath: Any?, uri: Uri?) {
                                    if (imagepath != null) {
                                        // mSelectedFile is set before the size check, so it holds
                                        // the latest pick whether or not a preview is shown.
                                        mSelectedFile = File(imagepath.toString())
                                        // Size is in whole kilobytes by integer division. A
                                        // 900-byte file gives 0 and shows no preview, while a
                                        // 2048-byte file gives 2 and is loaded into iv_user.
                                        // length() returns 0 for a file that does not exist.
                                        val file_size = mSelectedFile!!.length() / 1024
                                        if (file_size > 0) {
                                            Glide.with(this@ProfileActivity)
                                                .load(mSelectedFile)
                                                .apply(
                                                    RequestOptions.placeholderOf(R.drawable.placeholder)
                                                )
                                                .into(iv_user)
                                        }
                                    }
                                }
                            })
                }

                override fun onRemove() {
                }
            })

        }
        tv_change_password.setOnClickListener { launchActivity(ResetPasswordActivity::class.java) }
        tv_manage_subscription.setOnClickListener { launchActivity(SubscriptionActivity::class.java) }

    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, so only one dialog is
     * shown: name, farmasi code, empty email, then email format. Input made only of whitespace
     * counts as empty.
     */
    private fun validate(): Boolean {
        val name = edt_name.text.toString()
        if (TextUtils.isEmpty(name.trim())) {
            DialogUtils.showValidationDialog(this, getString(R.string.name_empty_error))
            return false
        }

        val farmasi_code = edt_farmasi_code.text.toString()
        if (TextUtils.isEmpty(farmasi_code.trim())) {
            DialogUtils.showValidationDialog(this, getString(R.string.farmasi_code_empty_error))
            return false
        }


        val email = edt_email.text.toString()
        if (TextUtils.isEmpty(email.trim())) {
            DialogUtils.showValidationDialog(this, getString(R.string.email_empty_error))
            return false
        }


        // Validator.isValidEmail receives the trimmed value, matching what the save request sends.
        if (!Validator.isValidEmail(email.trim())) {
            DialogUtils.showValidationDialog(this, getString(R.string.email_invalid_error))
            return false
        }

        return true
    }

    /**
     * Same checks as validate but without the farmasi code, matching the request that does not
     * send that field.
     */
    private fun validateBOO(): Boolean {
        val name = edt_name.text.toString()
        if (TextUtils.isEmpty(name.trim())) {
            DialogUtils.showValidationDialog(this, getString(R.string.name_empty_error))
            return false
        }

        val email = edt_email.text.toString()
        if (TextUtils.isEmpty(email.trim())) {
            DialogUtils.showValidationDialog(this, getString(R.string.email_empty_error))
            return false
        }


        if (!Validator.isValidEmail(email.trim())) {
            DialogUtils.showValidationDialog(this, getString(R.string.email_invalid_error))
            return false
        }

        return true
    }

    /**
     * Copies the stored name, farmasi code, email and image URL into the views. An empty or
     * missing value leaves its view as the layout set it, and so does a null preferences instance,
     * because TextUtils.isEmpty treats null as empty.
     */
    private fun setData() {
        if (!TextUtils.isEmpty(PreferenceKeeper.getInstance()?.userName)) edt_name.setText(PreferenceKeeper.getInstance()?.userName)
        if (!TextUtils.isEmpty(PreferenceKeeper.getInstance()?.farmasiCode)) edt_farmasi_code.setText(PreferenceKeeper.getInstance()?.farmasiCode)
        if (!TextUtils.isEmpty(PreferenceKeeper.getInstance()?.userEmail)) edt_email.setText(PreferenceKeeper.getInstance()?.userEmail)

        if (!TextUtils.isEmpty(PreferenceKeeper.getInstance()?.userImage)) {
            Glide.with(this)
                    .load(PreferenceKeeper.getInstance()?.userImage)
                .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                    .into(iv_user)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the two picker request codes are forwarded. The manager then delivers the chosen
        // path to the ImageUriProvider passed to captureMedia.
        if (requestCode == AppConstant.REQUEST_CODE.CAPTURE_IMAGE || requestCode == AppConstant.REQUEST_CODE.GALLARY_IMAGE) {
            GalleryCameraHandlingManager.getInstance().onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Camera and gallery permission results go to the same manager, which holds the pending
        // capture request started from iv_edit.
        if (requestCode == AppConstant.REQUEST_CODE.CAMERA_PERMISSION || requestCode == AppConstant.REQUEST_CODE.GALLERY_PERMISSION) {
            GalleryCameraHandlingManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Sends the name and email, plus the photo when one was picked. The plain call is always built
     * first and is replaced by the multipart call when file exists, so only one request is
     * enqueued.
     */
    private fun callEditBOOProfileApi() {
        showProgressBar(this)

        val service = ApiClient.getRequest()
        var call: Call<BaseResponse<UserModel>>? = null

        if (mSelectedFile != null) {
            requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), mSelectedFile)
            // The part is named image, and the file name embeds the current time in Timestamp's
            // text form, so repeated uploads get different names.
            file = MultipartBody.Part.createFormData("image", "file" + Timestamp(System.currentTimeMillis()) + ".jpeg", requestFile)
        }
        // These text/plain bodies are used only by the multipart call; the plain call receives the
        // trimmed strings directly.
        val name = RequestBody.create(MediaType.parse("text/plain"), edt_name.text.toString().trim())
        val email = RequestBody.create(MediaType.parse("text/plain"), edt_email.text.toString().trim())

        call = service.editProfileBOO(edt_name.text.toString().trim(), edt_email.text.toString().trim())
        if (file != null) {
            call = service.editProfileBOO(file!!, name, email)
        }

        // ApiCallback receives this activity. Both outcomes dismiss the progress bar shown at the
        // start of this method.
        call.enqueue(object : ApiCallback<UserModel>(this) {
            override fun onSuccess(responseData: UserModel?) {

                dismissProgressBar()
                DialogUtils.showValidationDialog(this@ProfileActivity, getString(R.string.profile_update_msg))
                // responseData is asserted non-null. The picture and website are stored only when
                // present, with website saved as the farmasi code, while the name and email are
                // stored exactly as returned, even if null.
                if (responseData!!.profile_pic != null)
                    PreferenceKeeper.getInstance()?.setUserImage(responseData.profile_pic)
                if (responseData.website != null)
                    PreferenceKeeper.getInstance()?.setFarmasiCode(responseData.website)
                PreferenceKeeper.getInstance()?.setIsLoggedIn(true)
                PreferenceKeeper.getInstance()?.setUserName(responseData.name)
                PreferenceKeeper.getInstance()?.setUserEmail(responseData.email)

                // Returns the screen to read-only mode, the inverse of the unlock branch in init,
                // so the next tap starts a new edit.
                edt_name.isEnabled = false
                edt_farmasi_code.isEnabled = false
                edt_email.isEnabled = false
                iv_edit.visibility = View.GONE
                tv_save_changes.text = getString(R.string.edit)
                isEdit = false
            }

            override fun onError(errorModel: ErrorBase?) {
                dismissProgressBar()
                // An error without a message closes the progress bar without showing any dialog,
                // and the fields stay editable for another attempt.
                val message = errorModel?.msg
                if (!TextUtils.isEmpty(message)) {
                    DialogUtils.showValidationDialog(this@ProfileActivity, message)

                }
            }
        })
    }

    /**
     * Same flow as callEditBOOProfileApi, with the trimmed farmasi code added as a third field to
     * both the plain and the multipart request.
     */
    private fun callEditProfileApi() {
        showProgressBar(this)

        val service = ApiClient.getRequest()
        var call: Call<BaseResponse<UserModel>>? = null

        if (mSelectedFile != null) {
            requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), mSelectedFile)
            file = MultipartBody.Part.createFormData("image", "file" + Timestamp(System.currentTimeMillis()) + ".jpeg", requestFile)
        }
        val name = RequestBody.create(MediaType.parse("text/plain"), edt_name.text.toString().trim())
        val email = RequestBody.create(MediaType.parse("text/plain"), edt_email.text.toString().trim())
        val farmasi = RequestBody.create(MediaType.parse("text/plain"), edt_farmasi_code.text.toString().trim())

        call = service.editProfile(edt_name.text.toString().trim(), edt_email.text.toString().trim(), edt_farmasi_code.text.toString().trim())
        if (file != null) {
            call = service.editProfile(file!!, name, email, farmasi)
        }

        // The success path stores the same response fields and resets the same views as the other
        // save method, so stored preferences match whichever request ran.
        call.enqueue(object : ApiCallback<UserModel>(this) {
            override fun onSuccess(responseData: UserModel?) {

                dismissProgressBar()
                DialogUtils.showValidationDialog(this@ProfileActivity, getString(R.string.profile_update_msg))
                if (responseData!!.profile_pic != null)
                    PreferenceKeeper.getInstance()?.setUserImage(responseData.profile_pic)
                if (responseData.website != null)
                    PreferenceKeeper.getInstance()?.setFarmasiCode(responseData.website)
                PreferenceKeeper.getInstance()?.setIsLoggedIn(true)
                PreferenceKeeper.getInstance()?.setUserName(responseData.name)
                PreferenceKeeper.getInstance()?.setUserEmail(responseData.email)

                edt_name.isEnabled = false
                edt_farmasi_code.isEnabled = false
                edt_email.isEnabled = false
                iv_edit.visibility = View.GONE
                tv_save_changes.text = getString(R.string.edit)
                isEdit = false
            }

            override fun onError(errorModel: ErrorBase?) {
                dismissProgressBar()
                // A null errorModel gives a null message, which TextUtils.isEmpty treats as empty,
                // so no dialog appears.
                val message = errorModel?.msg
                if (!TextUtils.isEmpty(message)) {
                    DialogUtils.showValidationDialog(this@ProfileActivity, message)

                }
            }
        })
    }
}
