/*
 * Wraps the app's default SharedPreferences in a lazily created singleton that holds login state,
 * profile fields, tokens, language and subscription plan. Every read and write goes through the
 * nullable prefs, so without a context at creation all getters return null and all setters do
 * nothing. Writes use apply(), which updates the in-memory values at once and saves to disk in the
 * background. setContext must run before the first getInstance, because the instance is built once
 * with whatever context is stored then.
 */
package com.zalvavik.zalvavik.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.zalvavik.zalvavik.utils.AppConstant.PrefsName

class PreferenceKeeper private constructor(context: Context?) {

    private var prefs: SharedPreferences? = null

    /**
     * prefs is assigned only here, so an instance built with a null context stays without storage
     * for its whole life.
     */
    init {
        if (context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context)
        }
    }

    /**
     * Reads the USERNAME key with a null default, which is separate from userName, a property that
     * reads NAME and defaults to an empty string.
     */
    var currentUserName : String?
        get()
        {
            return prefs?.getString(PrefsName.USERNAME,null)
        }
        set(value)
        {
            prefs?.edit()?.putString(PrefsName.USERNAME,value)?.apply()
        }

    /**
     * Removes every key in the default preferences file, including keys not written by this class;
     * afterwards userSubscription reads 1 again and appLang reads "en".
     */
    fun clearData() {
        prefs?.edit()?.clear()?.apply()
    }

    val accessToken: String?
        get() = null
    val fcmToken: String?
        get() = null

    /**
     * Gives false when the flag was never written, and gives null only when prefs is missing.
     */
    val isLoggedIn: Boolean?
        get() = prefs?.getBoolean(PrefsName.LOGGED_IN, false)

    fun setIsLoggedIn(loggedIn: Boolean) {
        prefs?.edit()?.putBoolean(PrefsName.LOGGED_IN, loggedIn)?.apply()
    }

    val userName: String?
        get() = prefs?.getString(PrefsName.NAME, "")

    fun setUserName(name: String) {
        prefs?.edit()?.putString(PrefsName.NAME, name)?.apply()
    }

    val userEmail: String?
        get() = prefs?.getString(PrefsName.USER_EMAIL, "")

    fun setUserEmail(email: String) {
        prefs?.edit()?.putString(PrefsName.USER_EMAIL, email)?.apply()
    }

    val farmasiCode: String?
        get() = prefs?.getString(PrefsName.FARMASI_CODE, "")

    fun setFarmasiCode(farmasiCode: String) {
        prefs?.edit()?.putString(PrefsName.FARMASI_CODE, farmasiCode)?.apply()
    }

    val userId: String?
        get() = prefs?.getString(PrefsName.USER_ID, "")

    fun setUserId(userId: String) {
        prefs?.edit()?.putString(PrefsName.USER_ID, userId)?.apply()
    }

    val userImage: String?
        get() = prefs?.getString(PrefsName.USER_IMAGE, "")

    fun setUserImage(image: String) {
        prefs?.edit()?.putString(PrefsName.USER_IMAGE, image)?.apply()
    }

    val userAccessToken: String?
        get() = prefs?.getString(PrefsName.AUTH_TOKEN, "")

    fun setUserAccessToken(token: String) {
        prefs?.edit()?.putString(PrefsName.AUTH_TOKEN, token)?.apply()
    }

    val deviceToken: String?
        get() = prefs?.getString(PrefsName.FCM_TOKEN, "")

    fun setDeviceToken(token: String) {
        prefs?.edit()?.putString(PrefsName.FCM_TOKEN, token)?.apply()
    }

    val appVersion: String?
        get() = prefs?.getString(PrefsName.APP_VERSION, "")

    fun setAppVersion(version: String) {
        prefs?.edit()?.putString(PrefsName.APP_VERSION, version)?.apply()
    }

    val appLang: String?
        get() = prefs?.getString(PrefsName.APP_LANGUAGE, "en")

    fun setAppLang(lang: String) {
        prefs?.edit()?.putString(PrefsName.APP_LANGUAGE, lang)?.apply()
    }

    /**
     * Defaults to 1, the free plan, when never set.
     */
    val userSubscription: Int?
        get() = prefs?.getInt(PrefsName.USER_SUBSCRIPTION, 1)

    fun setUserSubscription(plan: Int) {
        prefs?.edit()?.putInt(PrefsName.USER_SUBSCRIPTION, plan)?.apply()
    }

    companion object {
        private var keeper: PreferenceKeeper? = null
        private var context: Context? = null

        fun setContext(ctx: Context) {
            context = ctx
        }

        /**
         * The first call creates the instance and later calls return that same one, so a
         * setContext made afterwards does not reach it.
         */
        fun getInstance(): PreferenceKeeper? {
            if (keeper == null) {
                keeper = PreferenceKeeper(context)
            }
            return keeper
        }
    }
}
