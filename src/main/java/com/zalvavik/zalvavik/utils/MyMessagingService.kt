/*
 * Receives Firebase Cloud Messaging callbacks: a refreshed token is stored through
 * PreferenceKeeper, and each incoming message becomes one system notification. sendNotification
 * reads the optional newReleaseId payload value and the stored subscription plan to pick the
 * activity the notification opens. It wraps that intent in a PendingIntent and posts the
 * notification on the "FlavorChannel" channel. The intent and catId fields are overwritten on
 * every message, so they only carry state within a single sendNotification call.
 */
package com.zalvavik.zalvavik.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import com.app.R
import com.zalvavik.zalvavik.module.home.activity.CategoryImagesActivity
import com.zalvavik.zalvavik.module.home.activity.HomeActivity
import com.zalvavik.zalvavik.utils.AppConstant.INTENT_EXTRAS
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyMessagingService : FirebaseMessagingService() {
    private lateinit var intent: Intent
    private lateinit var catId:String

    override fun onNewToken(token: String)
    {
        super.onNewToken(token)
        // Empty tokens are skipped, so a previously stored token is not overwritten with nothing.
        if (!TextUtils.isEmpty(token)) {
            //keep the device token in preferences
            PreferenceKeeper.getInstance()?.setDeviceToken(token)

        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        sendNotification(remoteMessage)
    }

    private fun sendNotification(data: RemoteMessage?) {
        // When the payload lacks newReleaseId or it is empty, catId becomes an empty string, and
        // that value is still put into the extras for non-free users.
        catId = if (data?.data != null && !TextUtils.isEmpty(data.data["newReleaseId"]))
            data.data["newReleaseId"].toString() else ""

        // A missing keeper instance gives null here, which counts as not free.
        val userSubscription = PreferenceKeeper.getInstance()?.userSubscription
        val isFreeUser = userSubscription == 1

        // Free users (plan 1) open the home screen; everyone else lands on the new-releases category
        // with the id from the payload.
        if (isFreeUser) {
            intent = Intent(this, HomeActivity::class.java)
        } else {
            intent = Intent(this, CategoryImagesActivity::class.java)
            intent.putExtra(INTENT_EXTRAS.CATEGORY_ID, catId)
            intent.putExtra(INTENT_EXTRAS.CATEGORY_NAME, getString(R.string.new_releases))
        }
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous matching PendingIntent, so
        // tapping an older notification delivers only the newest extras.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        val notificationBuilder = NotificationCompat.Builder(this, "FlavorChannel")
        notificationBuilder.setContentTitle(getString(R.string.app_name))
            .setContentText(data?.notification?.body)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .setContentIntent(pendingIntent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.app_logo)
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.app_logo)
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android O a notification needs a channel; the channel is re-created on every
        // message, and re-creating an existing id leaves its current importance in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(
                "FlavorChannel",
                getString(R.string.app_name),
                importance
            )
            notificationChannel.canShowBadge()
            notificationChannel.setShowBadge(true)
            notificationChannel.enableVibration(true)
            notificationBuilder.setChannelId("FlavorChannel")
            notificationBuilder.setNumber(1)
            // setDefaults replaces the earlier DEFAULT_VIBRATE instead of adding to it, so on
            // these versions vibration comes from the channel's enableVibration setting.
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND)
            notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            notificationManager.createNotificationChannel(notificationChannel)

        }
        // The fixed id 1 makes each new message replace the previous notification rather than
        // stack beside it.
        notificationManager.notify(1, notificationBuilder.build())
    }
}
