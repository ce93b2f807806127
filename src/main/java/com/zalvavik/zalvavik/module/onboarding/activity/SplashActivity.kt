/*
 * Shows a splash screen, then sends the user to the login, home or category-images screen based on
 * stored login state and subscription value. When the activity is not the task root, it skips the
 * splash and either forwards a "newReleaseId" notification extra to the category-images screen or
 * just closes. Otherwise it stores the version name, calls the hash-key helper and posts a delayed
 * routing runnable that onDestroy cancels.
 */
package com.zalvavik.zalvavik.module.onboarding.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import com.app.R
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.module.home.activity.CategoryImagesActivity
import com.zalvavik.zalvavik.module.home.activity.HomeActivity
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.PreferenceKeeper

class SplashActivity : BaseActivity() {
    private lateinit var handler: Handler
    private lateinit var runnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // isTaskRoot is false when this activity was launched on top of an existing task, so the
        // splash layout and delay are skipped entirely.
        if (!isTaskRoot) {
            // Opened from a notification while the app is already running
            if (intent.hasExtra("newReleaseId") && PreferenceKeeper.getInstance()!!.userSubscription == 2) {
                val categoryId = intent.getStringExtra("newReleaseId")
                // setIntent replaces this activity's intent, so the next putExtra calls and
                // startActivity act on the new CategoryImagesActivity intent; the extra was
                // already read on the line above.
                setIntent(Intent(this@SplashActivity, CategoryImagesActivity::class.java))
                intent.putExtra(AppConstant.INTENT_EXTRAS.CATEGORY_ID, categoryId)
                intent.putExtra(AppConstant.INTENT_EXTRAS.CATEGORY_NAME, getString(R.string.new_releases))
                startActivity(intent)
                finish()
                return
            }
            finish()
            return
        }
        setContentView(R.layout.activity_splash)
        getVersion()
        AppUtils.getHashKey(this@SplashActivity)
        setHandler()
    }

    private fun getVersion() {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            // A null preference instance skips saving without error, and a missing package only
            // prints the stack trace.
            PreferenceKeeper.getInstance()?.setAppVersion(version)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    private fun setHandler() {
        handler = Handler()
        runnable = Runnable {
            // The !! throws if getInstance() returns null.
            if (PreferenceKeeper.getInstance()?.isLoggedIn!!) {
                if (intent.hasExtra("newReleaseId") && PreferenceKeeper.getInstance()!!.userSubscription == 2) {
                    val categoryId = intent.getStringExtra("newReleaseId")
                    // This local intent shadows the activity's intent, which still holds the extra
                    // read just above.
                    val intent = Intent(this@SplashActivity, CategoryImagesActivity::class.java)
                    intent.putExtra(AppConstant.INTENT_EXTRAS.CATEGORY_ID, categoryId)
                    intent.putExtra(AppConstant.INTENT_EXTRAS.CATEGORY_NAME, getString(R.string.new_releases))
                    startActivity(intent)
                    finish()
                    return@Runnable
                }
                startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
            } else {
                startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
            }
            finish()
        }
        // The routing runs 2000 ms after onCreate; onDestroy removes the callback if the
        // activity goes away first.
        handler.postDelayed(runnable, 2000)
    }

    override fun onDestroy() {
        // handler and runnable are only assigned in setHandler, which the non-root paths never
        // reach, so the guard keeps removeCallbacks from touching uninitialized lateinit fields.
        if (::handler.isInitialized) handler.removeCallbacks(runnable)
        super.onDestroy()
    }
}
