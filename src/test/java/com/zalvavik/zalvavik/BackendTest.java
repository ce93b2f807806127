/*
 * Integration tests that run the app's networking stack against a local BackendServer. The server
 * is started once per class with port 0, and its base URL goes into the api.base.url system
 * property before any request is taken from ApiClient. Each test gets a bare Robolectric activity
 * for ApiCallback. The send helper enqueues a call and drives the main looper until a success or
 * error hook fires or a new dialog appears, and ok and refused wrap it to assert the outcome.
 */
package com.zalvavik.zalvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.app.BuildConfig;
import com.zalvavik.zalvavik.api.ApiCallback;
import com.zalvavik.zalvavik.api.ApiClient;
import com.zalvavik.zalvavik.api.IApiRequest;
import com.zalvavik.zalvavik.model.BaseResponse;
import com.zalvavik.zalvavik.model.ErrorBase;
import com.zalvavik.zalvavik.module.onboarding.model.UserModel;
import com.zalvavik.zalvavik.utils.PreferenceKeeper;

import backend.BackendServer;
import host.HostRunner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import retrofit2.Call;

/**
 * The backend replacement as the app reaches it: the app's own ApiClient/IApiRequest (set up by
 * BaseApplication with api.base.url) and ApiCallback, against a running BackendServer.
 */
@RunWith(HostRunner.class)
public class BackendTest {
    private static BackendServer backend;
    /**
     * Path comes from the backend.log property, defaulting to target/backend.log; logSince reads
     * it.
     */
    static final File LOG = new File(System.getProperty("backend.log", "target/backend.log"));
    private Activity activity;
    private IApiRequest api;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(0);
        // Set before any test builds a request, so ApiClient requests point at this server.
        System.setProperty("api.base.url", backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** PreferenceKeeper caches its instance (and so a test's preferences) statically: drop it around each test. */
    static void resetKeeper() throws Exception {
        // Reflection on the private static field keeper: renaming that field makes every test here
        // and in AppStartTest fail with NoSuchFieldException.
        Field keeper = PreferenceKeeper.class.getDeclaredField("keeper");
        keeper.setAccessible(true);
        keeper.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetKeeper();
        // A plain Activity is enough as the context ApiCallback needs; setup() takes it through
        // create, start and resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        api = ApiClient.getRequest();
    }

    @After
    public void tearDown() throws Exception {
        resetKeeper();
    }

    @Test
    public void registeredUserLogsInAndAWrongPasswordReachesOnErrorWithTheServersMessage() {
        // Sign-up and login must return the same id and token, and the test also pins the
        // subscription plan of a new sign-up to 1.
        UserModel signedUp = ok(api.signupBOO("Ann", "ann@example.com", "secret1"));
        UserModel in = ok(api.login("ann@example.com", "secret1"));
        assertEquals(signedUp.getId(), in.getId());
        assertEquals(signedUp.getToken(), in.getToken());
        assertTrue(in.getToken().length() > 10);
        assertEquals("Ann", in.getName());
        assertEquals(1, (int) in.getSubscription_plan());

        // A wrong password must reach onError, not a dialog, with the server's text in getMsg.
        assertEquals("Incorrect password", refused(api.login("ann@example.com", "secret2")));
    }

    @Test
    public void baseUrlIsBuildConfigUnlessTheSettingPointsElsewhere() {
        // Only builds the request to read its URL; nothing is sent.
        assertTrue(api.login("a", "b").request().url().toString().startsWith(backend.getBaseUrl()));
        // Without the property, init must fall back to BuildConfig.BASE_URL.
        System.clearProperty("api.base.url");
        try {
            ApiClient.init();
            // Only the request is built; nothing calls that address.
            assertEquals(BuildConfig.BASE_URL + "user/login", ApiClient.getRequest().login("a", "b").request().url().toString());
        } finally {
            // Restoring the property and re-running init in finally keeps later tests on the local
            // server even when the assertion fails.
            System.setProperty("api.base.url", backend.getBaseUrl());
            ApiClient.init();
        }
    }

    // ---- helpers ----

    private static final class Reply<T> {
        T result;
        ErrorBase error;
        /**
         * Set by either hook so send can stop waiting; result and error stay null on the path not
         * taken.
         */
        boolean done;
    }

    /** Enqueues the call with an ApiCallback and runs the main looper until a hook ran or a dialog opened. */
    private <T> Reply<T> send(Call<BaseResponse<T>> call) {
        Reply<T> reply = new Reply<>();
        // The dialog already showing before the call; a different latest dialog afterwards means
        // ApiCallback reported the outcome in a dialog instead of a hook.
        Dialog before = ShadowDialog.getLatestDialog();
        call.enqueue(new ApiCallback<T>(activity) {
            @Override
            public void onSuccess(T result) {
                reply.result = result;
                reply.done = true;
            }

            @Override
            public void onError(ErrorBase error) {
                reply.error = error;
                reply.done = true;
            }
        });
        // At most 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so a
        // callback posted from the network thread gets to run.
        for (int i = 0; i < 1000 && !reply.done && ShadowDialog.getLatestDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked so send need not declare InterruptedException.
                throw new IllegalStateException(e);
            }
        }
        return reply;
    }

    private <T> T ok(Call<BaseResponse<T>> call) {
        Reply<T> reply = send(call);
        // A timeout or a dialog leaves done false, and the test fails here with "no reply".
        assertTrue("no reply", reply.done);
        if (reply.error != null) throw new AssertionError("refused: " + reply.error.getMsg());
        assertNotNull(reply.result);
        return reply.result;
    }

    private <T> String refused(Call<BaseResponse<T>> call) {
        Reply<T> reply = send(call);
        assertNotNull("not refused", reply.error);
        return reply.error.getMsg();
    }

    /** What the backend wrote to its log file from this offset on. */
    static String logSince(long offset) throws Exception {
        byte[] all = Files.readAllBytes(LOG.toPath());
        // The offset is a byte count cast to int, so only the first 2 GB of the log can be
        // addressed; bytes before it are skipped and the rest decoded as UTF-8.
        return new String(all, (int) offset, all.length - (int) offset, StandardCharsets.UTF_8);
    }
}
