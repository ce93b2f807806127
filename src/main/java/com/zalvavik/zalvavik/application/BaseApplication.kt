/*
 * Runs once at process start. It gives PreferenceKeeper the application context, initialises
 * ApiClient, and then asks Firebase for the instance ID token, which is stored as the device token
 * when the asynchronous task succeeds.
 */
package com.zalvavik.zalvavik.application

import android.app.Application
import android.graphics.Bitmap
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.google.firebase.iid.FirebaseInstanceId

class BaseApplication : Application() {
    private var bitmap: Bitmap? = null
    override fun onCreate() {
        super.onCreate()
        // This comes first because the token callback below and ApiInterceptor both read
        // PreferenceKeeper.getInstance().
        PreferenceKeeper.setContext(applicationContext)
        ApiClient.init()
        getDeviceToken()
    }

    private fun getDeviceToken() {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (task.isSuccessful)
                PreferenceKeeper.getInstance()
                    ?.setDeviceToken(task.result!!.token)
        }
    }
}
