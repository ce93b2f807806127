package com.zalvavik.zalvavik.api

import android.os.Handler
import android.os.Looper
import com.app.BuildConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the one Retrofit client of the app; init runs once from BaseApplication before any call.
 * The system property api.base.url, when set, replaces BuildConfig.BASE_URL (it must end in "/").
 * Callbacks run on the main thread, as Retrofit does on a device, also where it cannot tell it is
 * on Android.
 */
object ApiClient {

    /**
     * Set only by init; calling getRequest before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var apiRequest: IApiRequest

    @JvmStatic
    fun init() {
        val baseUrl = System.getProperty("api.base.url") ?: BuildConfig.BASE_URL
        val mainHandler = Handler(Looper.getMainLooper())
        // One OkHttp client for every call, with 60 second connect, read and write timeouts; each
        // request passes through ApiInterceptor.
        val client = OkHttpClient.Builder()
            .addInterceptor(ApiInterceptor())
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
        apiRequest = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .callbackExecutor { command -> mainHandler.post(command) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(IApiRequest::class.java)
    }

    @JvmStatic
    fun getRequest(): IApiRequest = apiRequest
}
