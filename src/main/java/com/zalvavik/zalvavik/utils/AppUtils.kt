package com.zalvavik.zalvavik.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.util.Base64
import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.Locale

object AppUtils {

    /**
     * True only when there is an active network that is connected; a null context counts as
     * offline.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        // Casting to a nullable type lets a null context pass through as null instead of throwing.
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager?.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Only logs the Base64 SHA hash of each signing key; failures are logged and dropped.
     */
    fun getHashKey(activity: Activity) {
        try {
            val info = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
            // signatures may be null, and then nothing is logged.
            info.signatures?.forEach { signature ->
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Log.d("KeyHash", Base64.encodeToString(md.digest(), Base64.NO_WRAP))
            }
        } catch (e: Exception) {
            Log.d("Exception", e.toString())
        }
    }

    /**
     * Sets the default locale and the locale of the context's resources, so strings loaded after
     * this call use the language code given, e.g. "en" or "es".
     */
    fun setLang(lang: String, context: Context) {
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = context.resources.configuration
        config.setLocale(locale)
        // Only this context's resources change. Views already built keep their text until
        // reloaded.
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    /**
     * Throws IllegalStateException when the file cannot be decoded.
     */
    fun getBitmapFromFile(file: File): Bitmap {
        // decodeFile gives null for a missing or undecodable file, which becomes the exception.
        return BitmapFactory.decodeFile(file.absolutePath)
                ?: throw IllegalStateException("Cannot decode " + file.absolutePath)
    }
}
