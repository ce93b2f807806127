/*
 * Exercises the push-message service in two ways. A RemoteMessage carrying a body and a
 * newReleaseId data field is fed to a service built through Robolectric's service controller, and
 * the posted notification's title, text, icon, channel and tap target are read back through the
 * NotificationManager shadow. A user then signs in from the app's start, the device token Home
 * saved is compared with the backend's log, and onNewToken is called directly. A backend started
 * once per class supplies the API base URL through a system property.
 */
package com.zalvavik.zalvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.app.R;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvavik.zalvavik.api.ApiClient;
import com.zalvavik.zalvavik.module.home.activity.CategoryImagesActivity;
import com.zalvavik.zalvavik.module.home.activity.HomeActivity;
import com.zalvavik.zalvavik.utils.AppConstant;
import com.zalvavik.zalvavik.utils.MyMessagingService;
import com.zalvavik.zalvavik.utils.PreferenceKeeper;

import backend.BackendServer;
import host.Host;
import host.HostRunner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/**
 * Push messages: MyMessagingService driven as Android drives it (service controller, a RemoteMessage
 * built as FCM delivers a notification message with data), and the device token path from the app's start.
 */
@RunWith(HostRunner.class)
public class MessagingTest {
    /**
     * Shared by both tests: started before the first test and stopped after the last.
     */
    private static BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        // Port 0 lets the system choose a free port; the base URL it yields is published under the
        // property the API client is pointed through.
        backend = BackendServer.start(0);
        System.setProperty("api.base.url", backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Runs both before and after each test, so a test neither inherits nor leaves a subscription
     * plan or device token in the shared PreferenceKeeper.
     */
    @Before
    @After
    public void resetKeeper() throws Exception {
        BackendTest.resetKeeper();
    }

    @Test
    public void messagePostsNotificationThatOpensHomeForPlan1AndTheNewReleaseOtherwise() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        MyMessagingService service = Robolectric.buildService(MyMessagingService.class).create().get();
        // The same message is delivered twice below, once per plan; only the body text and
        // newReleaseId are checked afterwards.
        RemoteMessage message = new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("newReleaseId", "cat-travel").addData("gcm.n.e", "1").addData("gcm.n.body", "New photos are in")
                .build();

        // On plan 1 the notification opens HomeActivity and the release id is not used.
        PreferenceKeeper.Companion.getInstance().setUserSubscription(1);
        service.onMessageReceived(message);
        // The service posts under id 1, and the title comes from app_name rather than from the
        // message.
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals(app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New photos are in", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.app_logo, shown.getSmallIcon().getResId());
        assertEquals("FlavorChannel", shown.getChannelId());
        assertNotNull(manager.getNotificationChannel("FlavorChannel"));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());

        // On plan 2 the second delivery reuses id 1, so it replaces the first notification and the
        // manager still holds exactly one.
        PreferenceKeeper.Companion.getInstance().setUserSubscription(2);
        service.onMessageReceived(message);
        assertEquals(1, shadowOf(manager).size());
        open = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(CategoryImagesActivity.class.getName(), open.getComponent().getClassName());
        // The tap target carries the release id as the category id and the localised new_releases
        // label as the category name.
        assertEquals("cat-travel", open.getStringExtra(AppConstant.INTENT_EXTRAS.Companion.getCATEGORY_ID()));
        assertEquals(app.getString(R.string.new_releases), open.getStringExtra(AppConstant.INTENT_EXTRAS.Companion.getCATEGORY_NAME()));
    }

    @Test
    public void homeSendsTheTokenThatPlayServicesIssuedAndANewTokenIsStored() throws Exception {
        // Only log text written after this offset is searched, so lines from earlier tests cannot
        // match.
        long logStart = BackendTest.LOG.length();
        // The account is created directly through the API, so the walk below can start at login.
        ApiClient.getRequest().signupBOO("Tia", "tia@example.com", "secret1").execute();

        // From the app's start the user logs in; Home asks FirebaseInstanceId for the token, stores it and sends it.
        Host host = new Host();
        host.launch();
        host.settle(2500);
        host.type("edt_email", "tia@example.com");
        host.type("edt_pass", "secret1");
        host.click("tv_login");
        assertSame(HomeActivity.class, host.settle(4000).getClass());
        PreferenceKeeper keeper = PreferenceKeeper.Companion.getInstance();
        String token = keeper.getDeviceToken();
        // The stored token must be non-empty and be exactly the one the backend logged for this
        // account.
        assertFalse(token.isEmpty());
        assertTrue(BackendTest.logSince(logStart).contains("device token of tia@example.com: " + token));

        MyMessagingService service = Robolectric.buildService(MyMessagingService.class).create().get();
        // A new token replaces the stored one, while an empty token is ignored and leaves
        // fcm-token-1 in place.
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", keeper.getDeviceToken());
        service.onNewToken("");
        assertEquals("fcm-token-1", keeper.getDeviceToken());
    }
}
