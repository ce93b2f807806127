/*
 * HomeActivity is the main screen, and it loads the user's profile before it sets up any views. If
 * the subscription plan from the server differs from the stored one, the activity saves the new
 * plan and restarts itself. Otherwise initViews wires the footer tabs, applies the saved language
 * and registers the device token. The camera tab opens a picker, and the results and permission
 * callbacks are passed on to the shared GalleryCameraHandlingManager. Its callback then sends the
 * chosen image file to DesignActivity. onResume refreshes the footer avatar on every return to the
 * screen.
 */
package com.zalvavik.zalvavik.module.home.activity

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.enums.EScreenType
import com.zalvavik.zalvavik.fragment.FragmentFactory
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.onboarding.model.MessageModel
import com.zalvavik.zalvavik.module.onboarding.model.UserModel
import com.zalvavik.zalvavik.module.watermark.activity.DesignActivity
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.utils.GalleryCameraHandlingManager
import com.zalvavik.zalvavik.utils.IDialogUploadListener
import com.zalvavik.zalvavik.utils.ImageUriProvider
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.google.firebase.iid.FirebaseInstanceId

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

class HomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Views are not wired here: initViews runs only from the profile callback, once the stored
        // plan matches the server plan.
        getUserDetails()
    }

    internal fun initViews() {

        // Screens are passed as enum ordinals, and setCurrentFragment turns each one back into an
        // EScreenType, so only valid ordinals may be passed.
        setCurrentFragment(EScreenType.HOME_SCREEN.ordinal)

        /**
         * Click of Home Icon
         */
        findViewById<LinearLayout>(R.id.ll_home).setOnClickListener {
            setCurrentFragment(EScreenType.HOME_SCREEN.ordinal)
            // Wrapping lets the tint apply on older API levels. The !! throws if the drawable
            // resource cannot be loaded.
            val wrappedDrawable: Drawable =
                DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.home_selected)!!)
            DrawableCompat.setTint(
                wrappedDrawable,
                ContextCompat.getColor(this, R.color.colorBlack)
            )
            // Both the home and profile tabs set this same cb_home image: home tints it colorBlack
            // and profile tints it color_77869E.
            findViewById<ImageView>(R.id.cb_home).setImageDrawable(wrappedDrawable)
        }

        /**
         * Click of Camera Icon
         */
        findViewById<LinearLayout>(R.id.ll_camera_roll).setOnClickListener {
            showImageSelectionDialog()
        }

        /**
         * Click of Profile Icon
         */
        findViewById<LinearLayout>(R.id.ll_profile).setOnClickListener {
            setCurrentFragment(EScreenType.PROFILE_SCREEN.ordinal)
            val wrappedDrawable: Drawable =
                DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.home_selected)!!)
            DrawableCompat.setTint(
                wrappedDrawable, ContextCompat.getColor(
                    this,
                    R.color.color_77869E
                )
            )
            findViewById<ImageView>(R.id.cb_home).setImageDrawable(wrappedDrawable)
        }
        // The language is applied only when the preferences instance and the stored language are
        // both non-null.
        PreferenceKeeper.getInstance()?.appLang?.let { AppUtils.setLang(it, this) }

        setUserToken()
    }

    /**
     * Display the dialog to pick an image from the Camera or the Gallery
     */
    private fun showImageSelectionDialog() {
        DialogUtils.openDialogCameraGallary(this, object : IDialogUploadListener {
            // Removing an image has no meaning here, so this is left empty.
            override fun onRemove() {

            }

            override fun onClick(isCamera: Boolean) {
                // The request code chosen here must match the codes that onActivityResult and
                // onRequestPermissionsResult pass to the manager, or the result never reaches this
                // callback.
                GalleryCameraHandlingManager.getInstance().captureMedia(
                    this@HomeActivity,
                    isCamera, if (!isCamera) AppConstant.REQUEST_CODE.GALLARY_IMAGE else AppConstant.REQUEST_CODE.CAPTURE_IMAGE, object : ImageUriProvider {
                        override fun getImagePathWithUri(imagepath: Any?, uri: Uri?) {

                            if (imagepath != null) {
                                val file = File(imagepath.toString())
                                // Integer division drops files under 1024 bytes: for 800 bytes,
                                // 800 / 1024 is 0, so nothing opens. A missing file reports length
                                // 0 and is skipped the same way.
                                if (file.length() / 1024 > 0) {
                                    shareToDesignScreen(file)
                                }
                            }
                        }
                    })
            }
        })
    }

    /**
     * Method responsible to replace fragment, so that we can inflate fragment based on index
     */
    fun setCurrentFragment(fragmentVal: Int) {
        // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException here.
        val type = EScreenType.values()[fragmentVal]
        replaceFragment(
            R.id.container_home,
            FragmentFactory.getInstance().getFragment(type),
            false
        )
    }

    /**
     * Closes all activities when the back button is pressed.
     */
    override fun onBackPressed() {
        // finishAffinity finishes this activity and every activity below it with the same
        // affinity, so back leaves the app instead of returning to earlier screens.
        finishAffinity() // close all activities
    }

    /**
     * Method to handle result when selecting image from Camera or Gallery by creating the instance of the GalleryCameraHandlingManager
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only image request codes go to the manager; any other result is handled by super alone.
        if (requestCode == AppConstant.REQUEST_CODE.CAPTURE_IMAGE || requestCode == AppConstant.REQUEST_CODE.GALLARY_IMAGE) { //for camera or gallery
            GalleryCameraHandlingManager.getInstance()
                .onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Method to get permission result when selecting image from Camera or Gallery
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // As with activity results, only the camera and gallery permission codes are passed on, so
        // the manager can resume the capture it started.
        if (requestCode == AppConstant.REQUEST_CODE.CAMERA_PERMISSION || requestCode == AppConstant.REQUEST_CODE.GALLERY_PERMISSION) {// permission camera gallery
            GalleryCameraHandlingManager.getInstance()
                .onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Method to share the Photo to the design Activity
     */
    internal fun shareToDesignScreen(capturedPhoto: File) {
        val intent = Intent(this, DesignActivity::class.java)
        // DesignActivity receives the absolute path as a string extra, not the File object.
        intent.putExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH, capturedPhoto.absolutePath)
        startActivity(intent)
    }

    private fun setUserToken() {
        // The token is fetched asynchronously. A failed task is ignored, so neither the stored
        // token nor the server is updated.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The token is saved before updateDeviceToken is sent. The !! throws if a
                // successful task has no result.
                PreferenceKeeper.getInstance()?.setDeviceToken(task.result!!.token)
                val response = ApiClient.getRequest()?.updateDeviceToken()
                response?.enqueue(object : ApiCallback<MessageModel>(this@HomeActivity) {
                    override fun onSuccess(t: MessageModel?) {
                        // Success and failure are only logged; nothing on screen changes.
                        Log.d("MESSAGE", "SUCCESS")
                    }

                    override fun onError(error: ErrorBase?) {
                        Log.d("MESSAGE", "ERROR")
                    }
                })
            }
        }
    }

    /**
     * Loads the user image into the footer, or a default image when none is stored
     */
    override fun onResume() {
        super.onResume()
        // TextUtils.isEmpty treats null and an empty string alike, and both fall back to the mask
        // drawable.
        if (!TextUtils.isEmpty(PreferenceKeeper.getInstance()?.userImage)) {
            Glide.with(this)
                .load(PreferenceKeeper.getInstance()?.userImage)
                .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                .into(
                    findViewById<View>(R.id.include_layout_footer).findViewById<CircleImageView>(R.id.iv_user)
                )
        } else {
            Glide.with(this)
                .load(R.drawable.mask)
                .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                .into(
                    findViewById<View>(R.id.include_layout_footer).findViewById<CircleImageView>(R.id.iv_user)
                )
        }
    }

    private fun getUserDetails() {
        // The progress bar is dismissed in both callbacks, so it never stays on after a response
        // or an error.
        showProgressBar(this@HomeActivity)
        val response = ApiClient.getRequest()?.getProfileDetails()
        response?.enqueue(object : ApiCallback<UserModel>(this@HomeActivity) {
            override fun onSuccess(t: UserModel?) {
                try {
                    val userPlan = t?.subscription_plan
                    // A null plan counts as unchanged and goes straight to initViews. For example,
                    // a stored plan "basic" against a server plan "pro" saves "pro" and
                    // relaunches.
                    if (userPlan != null && userPlan != PreferenceKeeper.getInstance()?.userSubscription) {
                        PreferenceKeeper.getInstance()?.setUserSubscription(userPlan)
                        // The relaunched HomeActivity fetches the profile again, finds the plans
                        // now equal and builds its views. finish() removes this copy so it does
                        // not remain on the back stack.
                        launchActivity(HomeActivity::class.java)
                        finish()
                    } else {
                        initViews()
                    }
                } catch (e: Exception) {
                    // Any exception while reading the plan or setting up views is only logged.
                    // Control still falls through to dismissProgressBar.
                    Log.d("Exception", "$e")
                }

                dismissProgressBar()
            }

            override fun onError(error: ErrorBase?) {
                dismissProgressBar()
            }
        })
    }
}
