/*
 * Adds common headers to each outgoing OkHttp request: the stored user access token, device token
 * and app version when each is present, a fixed platform value, an app id chosen from a flavor
 * string, and sometimes a language code. The values are read from the PreferenceKeeper singleton
 * on every call, so anything saved there applies to the next request without rebuilding the
 * client.
 */
package com.zalvavik.zalvavik.api

import com.zalvavik.zalvavik.utils.PreferenceKeeper
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class ApiInterceptor : Interceptor {

    /**
     * These constants are header names, not values. APP_ID, LANGUAGE and VERSION also name
     * headers.
     */
    private val HEADER_AUTH_TOKEN = "Authorization"
    private val HEADER_DEVICE_TOKEN = "deviceToken"
    private val HEADER_PLATFORM = "platform"
    private val APP_ID = "appId"
    private val LANGUAGE = "language"
    private val VERSION = "version"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val requestBuilder = original.newBuilder()
        // Each value is read per request. A null singleton or an unset value gives null, and the
        // matching header is then left out.
        val userToken = PreferenceKeeper.getInstance()?.userAccessToken
        val deviceToken = PreferenceKeeper.getInstance()?.deviceToken
        val version = PreferenceKeeper.getInstance()?.appVersion
        if (userToken != null) {
            // addHeader appends. A header of the same name already on the original request is kept
            // beside this one.
            requestBuilder.addHeader(HEADER_AUTH_TOKEN, userToken)
        }
        if (deviceToken != null) {
            requestBuilder.addHeader(HEADER_DEVICE_TOKEN, deviceToken)
        }
        if (version != null) {
            requestBuilder.addHeader(VERSION, version)
        }
        requestBuilder.addHeader(HEADER_PLATFORM, "2")
        // App id depends on the build flavor name
        if ("prodBooPhoto".contains("ZalvaVik")) {
            requestBuilder.addHeader(APP_ID, "1")
        } else if ("prodBooPhoto".contains("PhotoApp")) {
            requestBuilder.addHeader(APP_ID, "2")
        } else if ("prodBooPhoto".contains("BooPhoto")) {
            // With the literal shown, this is the branch taken. "prodBooPhoto" contains "BooPhoto"
            // but neither of the earlier names, so appId 4 is sent.
            requestBuilder.addHeader(APP_ID, "4")
        } else {
            requestBuilder.addHeader(APP_ID, "3")
        }
        if ("prodBooPhoto".contains("Farmasi")) {
            // appLang may be null. A null value is not equal to "en", so anything other than
            // exactly "en" sends language 2.
            if (PreferenceKeeper.getInstance()?.appLang.equals("en")) {
                requestBuilder.addHeader(LANGUAGE, "1")
            }
            else {
                requestBuilder.addHeader(LANGUAGE, "2")
            }
        }

        val request = requestBuilder.build()
        // Request is immutable, so the rebuilt copy is what goes down the chain and the original
        // is untouched.
        return chain.proceed(request)
    }
}
