/*
 * Drives onboarding end to end through Host, which launches the app and types into and clicks
 * views by id name, against a local backend whose log file shows server-side effects such as
 * one-time codes and recorded subscriptions. Each test seeds state either through ApiClient and
 * preferences (register, signIn) or by walking the screens, then checks the front activity, dialog
 * text, stored preferences and started intents. Network replies arrive on other threads, so waits
 * go through until, which alternates settling the app with short real sleeps. The session-error
 * test redirects the API client to a scripted HttpServer and back.
 */
package com.zalvavik.zalvavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.app.R;
import com.sun.net.httpserver.HttpServer;
import com.zalvavik.zalvavik.api.ApiClient;
import com.zalvavik.zalvavik.module.home.activity.CategoryImagesActivity;
import com.zalvavik.zalvavik.module.home.activity.HomeActivity;
import com.zalvavik.zalvavik.module.home.activity.ProfileActivity;
import com.zalvavik.zalvavik.module.onboarding.activity.ForgotPasswordActivity;
import com.zalvavik.zalvavik.module.onboarding.activity.LoginActivity;
import com.zalvavik.zalvavik.module.onboarding.activity.OtpVerificationActivity;
import com.zalvavik.zalvavik.module.onboarding.activity.ResetPasswordActivity;
import com.zalvavik.zalvavik.module.onboarding.activity.SignupActivity;
import com.zalvavik.zalvavik.module.onboarding.activity.SplashActivity;
import com.zalvavik.zalvavik.module.onboarding.activity.SubscriptionActivity;
import com.zalvavik.zalvavik.module.onboarding.model.UserModel;
import com.zalvavik.zalvavik.utils.CustomTypefaceSpan;
import com.zalvavik.zalvavik.utils.PreferenceKeeper;

import backend.BackendServer;
import host.Host;
import host.HostRunner;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** Onboarding jobs from the app's start against the backend replacement: jobs 1-6 and 18 of the plan. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the camera path needs real JPEG bytes
public class OnboardingTest {
    /**
     * Shared by every test in the class, so each test registers its own email address.
     */
    private static BackendServer backend;
    private final Host host = new Host();
    private Application app;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = BackendServer.start(0);
        System.setProperty("api.base.url", backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Each test has a new application; PreferenceKeeper would keep the last one's preferences. */
    @Before
    public void freshKeeper() throws Exception {
        BackendTest.resetKeeper();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void splashRoutesAStoredSessionHomeAndANewReleaseToItsCategoryForPlan2() throws Exception {
        // A stored plan-1 session sends the splash straight to Home, and the version name saved on
        // start must equal the package's.
        signIn(register("start@example.com", "secret1"), 1);
        host.launch();
        assertEquals(HomeActivity.class, host.settle(2500).getClass());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                prefs().getAppVersion());

        // The newReleaseId extra is what a tapped push hands the splash screen.
        Intent push = new Intent(app, SplashActivity.class).putExtra("newReleaseId", "cat-food");
        host.start(SplashActivity.class, push);
        assertEquals(HomeActivity.class, host.settle(2500).getClass()); // plan 1: no category
        // Only plan 2 turns the release id into a category screen.
        prefs().setUserSubscription(2);
        host.start(SplashActivity.class, push);
        Activity category = host.settle(2500);
        assertEquals(CategoryImagesActivity.class, category.getClass());
        assertEquals("cat-food", category.getIntent().getStringExtra("category_id"));
        assertEquals(app.getString(R.string.new_releases), category.getIntent().getStringExtra("category_name"));

        // The app already runs: the splash is not the task root and forwards at once.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // Built by hand rather than through Host so isTaskRoot can be set to false before setup()
        // runs onCreate.
        ActivityController<SplashActivity> warm = Robolectric.buildActivity(SplashActivity.class, push);
        shadowOf(warm.get()).setIsTaskRoot(false);
        warm.setup();
        // Not being the task root, the splash finishes at once and starts the category screen with
        // the same release id.
        assertTrue(warm.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CategoryImagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cat-food", next.getStringExtra("category_id"));
    }

    @Test
    public void loginChecksInputAndNetworkShowsARefusalThenStoresTheSessionAndOpensHome() throws Exception {
        // Signs up through the multipart call with a picture and a web code, so the test can check
        // that login stores each field the server returns.
        UserModel user = ApiClient.getRequest().signup(
                MultipartBody.Part.createFormData("image", "me.png", RequestBody.create(MediaType.parse("image/png"), png(8, 8))),
                part("Lou"), part("lou@example.com"), part("secret1"), part(""), part("www.lou.example"))
                .execute().body().getResult();
        startAtLogin();
        // Each expectDialog clicks, checks the message and dismisses it; the order fixes the
        // checks as email, empty password, then length, where five characters fail and seven pass.
        expectDialog("tv_login", R.string.email_empty_error);
        host.type("edt_email", "lou@example.com");
        expectDialog("tv_login", R.string.pass_empty_error);
        host.type("edt_pass", "12345");
        expectDialog("tv_login", R.string.pass_invalid_error);
        host.type("edt_pass", "wrong12");

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the login is refused by toast before any request is made; the
        // saved NetworkInfo is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.click("tv_login");
        assertEquals(app.getString(R.string.no_internet_error), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // The server's refusal text for a wrong password reaches the dialog unchanged.
        host.click("tv_login");
        assertEquals("Incorrect password", refusal());
        host.type("edt_pass", "secret1");
        host.click("tv_login");
        await(HomeActivity.class);
        PreferenceKeeper p = prefs();
        assertTrue(p.isLoggedIn());
        assertEquals("Lou", p.getUserName());
        assertEquals("lou@example.com", p.getUserEmail());
        // Token, id, web code and picture must match what signup returned, and a login stores plan
        // 1.
        assertEquals(user.getToken(), p.getUserAccessToken());
        assertEquals(user.getId(), p.getUserId());
        assertEquals("www.lou.example", p.getFarmasiCode());
        assertEquals(user.getProfile_pic(), p.getUserImage());
        assertEquals(1, (int) p.getUserSubscription());
    }

    @Test
    public void loginEyeShowsAndHidesThePasswordAndTheLinksOpenTheirScreens() throws Exception {
        Activity login = startAtLogin();
        // The eye toggles both the transformation method and the right-hand compound drawable
        // (index 2), which is compared by constant state.
        EditText pass = (EditText) host.view("edt_pass");
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        host.click("view_eye");
        assertSame(login.getDrawable(R.drawable.eye_hide).getConstantState(), pass.getCompoundDrawables()[2].getConstantState());
        assertFalse(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        host.click("view_eye");
        assertSame(login.getDrawable(R.drawable.eye).getConstantState(), pass.getCompoundDrawables()[2].getConstantState());
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);

        // Each link only starts an activity; next() takes the recorded intents in order.
        host.click("tv_signup_txt");
        assertEquals(SignupActivity.class.getName(), next().getComponent().getClassName());
        host.click("tv_forgot_pass");
        assertEquals(ForgotPasswordActivity.class.getName(), next().getComponent().getClassName());
        host.click("tv_signup");
        assertEquals(SubscriptionActivity.class.getName(), next().getComponent().getClassName());
        host.click("tv_web_link");
        Intent web = next();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.company-site.example ", web.getDataString());
    }

    @Test
    public void signupChecksTheFormInOrderRegistersAndTheFreePlanOpensHome() throws Exception {
        // The address is taken before the form is filled, so the server refuses it only after
        // every local check has passed.
        register("taken@example.com", "secret1");
        startAtLogin();
        host.click("tv_signup_txt");
        assertEquals(SignupActivity.class, host.settle(500).getClass());
        // The chain of dialogs fixes the validation order: name, empty email, email format, empty
        // password, length, confirmation, guidelines box.
        expectDialog("tv_signup", R.string.name_empty_error);
        host.type("edt_name", "Ann");
        expectDialog("tv_signup", R.string.email_empty_error);
        host.type("edt_email", "ann@");
        expectDialog("tv_signup", R.string.email_invalid_error);
        host.type("edt_email", "taken@example.com");
        expectDialog("tv_signup", R.string.pass_empty_error);
        host.type("edt_pass", "12345");
        expectDialog("tv_signup", R.string.pass_invalid_error);
        host.type("edt_pass", "secret1");
        host.type("edt_confirm_pass", "secret2");
        expectDialog("tv_signup", R.string.pass_mismatch_error);
        host.type("edt_confirm_pass", "secret1");
        expectDialog("tv_signup", R.string.guidelines_unchecked_error);
        host.click("cb_guidelines");
        host.click("tv_signup");
        assertEquals("This email is already registered", refusal());

        host.type("edt_email", "ann@example.com");
        host.click("tv_signup");
        // A successful signup logs the user in and passes from_where=signup to the plans screen.
        Activity plans = await(SubscriptionActivity.class);
        assertEquals("signup", plans.getIntent().getStringExtra("from_where"));
        PreferenceKeeper p = prefs();
        assertTrue(p.isLoggedIn());
        assertEquals("Ann", p.getUserName());
        assertEquals("ann@example.com", p.getUserEmail());
        assertFalse(p.getUserAccessToken().isEmpty());
        assertFalse(p.getUserId().isEmpty());

        // Choosing the free plan stores plan 1, and the backend logs an update of
        // subscription_plan for this account.
        host.click("tv_free_subscribe");
        await(HomeActivity.class);
        assertEquals(1, (int) prefs().getUserSubscription());
        assertTrue(backendLog().contains("updated ann@example.com [subscription_plan]"));
    }

    @Test
    public void signupSendsAPictureTakenWithTheCameraOrPickedFromTheGallery() throws Exception {
        // The ok button of the source dialog picks the camera, which first asks for the camera
        // permission with request code 2.
        Activity signup = host.start(SignupActivity.class, new Intent());
        host.click("iv_edit");
        assertEquals(app.getString(R.string.dlg_photo_source), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick(); // camera
        ShadowActivity.PermissionsRequest asked = shadowOf(signup).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted in the shadow and the result delivered by hand, since no
        // system prompt appears.
        signup.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(signup).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns a 40 by 30 bitmap in the data extra; the picture fetched back from
        // the stored URL must still be 40 wide.
        shadowOf(signup).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        submitSignup("Cam", "cam@example.com");
        assertEquals(40, ImageIO.read(new ByteArrayInputStream(fetch(prefs().getUserImage()))).getWidth());

        signup = host.start(SignupActivity.class, new Intent());
        host.click("iv_edit");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick(); // gallery
        Intent gallery = shadowOf(signup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // Gallery path: the picked content URI is served from a registered stream, and the backend
        // must hold exactly those PNG bytes.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] png = png(20, 10);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png));
        shadowOf(signup).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        submitSignup("Gal", "gal@example.com");
        assertArrayEquals(png, fetch(prefs().getUserImage()));
    }

    @Test
    public void passwordRecoveryByCodeSetsANewPasswordThatLogsIn() throws Exception {
        register("rec@example.com", "oldpass1");
        startAtLogin();
        host.click("tv_forgot_pass");
        assertEquals(ForgotPasswordActivity.class, host.settle(500).getClass());
        expectDialog("tv_submit", R.string.email_empty_error);
        host.type("edt_email", "rec@example.com");
        host.click("tv_submit");
        await(OtpVerificationActivity.class);
        assertEquals("rec@example.com", text("tv_email"));

        // Typing a digit moves focus to the next box; with three of four boxes filled, submit is
        // refused.
        String code = code("rec@example.com");
        host.type("edt_otp1", "1");
        assertTrue(host.view("edt_otp2").isFocused());
        host.type("edt_otp2", "2");
        host.type("edt_otp3", "3");
        assertTrue(host.view("edt_otp4").isFocused());
        expectDialog("tv_submit", R.string.otp_empty_error); // three of four boxes
        // DEL in the empty fourth box moves focus back to the third.
        host.view("edt_otp4").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(host.view("edt_otp3").isFocused());
        // Always a code different from the logged one, so the server must refuse it.
        typeCode(code.equals("0000") ? "1111" : "0000");
        host.click("tv_submit");
        assertEquals("The code is wrong or has expired", refusal());

        Dialog last = ShadowDialog.getLatestDialog();
        host.click("tv_resend_code"); // still counting down: no request, so no progress shows
        assertSame(last, ShadowDialog.getLatestDialog());
        // Advancing the main looper by 121 seconds runs the countdown to 00:00, after which resend
        // sends a request and restarts the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals("00:00", text("tv_timer"));
        host.click("tv_resend_code");
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("A 4-digit code has been sent to rec@example.com", ShadowToast.getTextOfLatestToast());
        assertNotEquals("00:00", text("tv_timer"));
        // After the resend the last logged code for the address is read again.
        typeCode(code("rec@example.com"));
        host.click("tv_submit");
        Activity reset = await(ResetPasswordActivity.class);
        // Verification opens the reset screen with a non-empty user_id and the reset_password
        // title.
        assertFalse(reset.getIntent().getStringExtra("user_id").isEmpty());
        assertEquals(app.getString(R.string.reset_password), text("tv_reset_pass_top"));

        // On this screen edt_new_pass holds the new password and edt_pass its confirmation.
        expectDialog("tv_submit", R.string.pass_empty_error);
        host.type("edt_new_pass", "12345");
        expectDialog("tv_submit", R.string.pass_invalid_error);
        host.type("edt_new_pass", "newpass1");
        host.type("edt_pass", "newpass2");
        expectDialog("tv_submit", R.string.pass_mismatch_error);
        host.type("edt_pass", "newpass1");
        host.click("tv_submit");
        assertEquals("Your password has been reset. Please log in with your new password.", awaitDialog());
        // Accepting the success dialog leads to login, where the new password opens Home.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals(LoginActivity.class, host.settle(500).getClass());
        host.type("edt_email", "rec@example.com");
        host.type("edt_pass", "newpass1");
        host.click("tv_login");
        await(HomeActivity.class);
    }

    @Test
    public void changePasswordFromTheProfileShowsItsSuccessAndReturns() throws Exception {
        // The same ResetPasswordActivity serves password change when opened from the profile,
        // titled change_password.
        signIn(register("chg@example.com", "oldpass1"), 1);
        host.start(ProfileActivity.class, new Intent());
        host.settle(1000);
        host.click("tv_change_password");
        Activity change = host.settle(500);
        assertEquals(ResetPasswordActivity.class, change.getClass());
        assertEquals(app.getString(R.string.change_password), text("tv_reset_pass_top"));
        host.type("edt_new_pass", "newpass1");
        host.type("edt_pass", "newpass1");
        host.click("tv_submit");
        assertEquals(app.getString(R.string.change_pass_success), awaitDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertTrue(change.isFinishing());
        assertNull(next()); // back to the profile, not to login
        // The server accepts the new password afterwards.
        assertTrue(ApiClient.getRequest().login("chg@example.com", "newpass1").execute().isSuccessful());
    }

    @Test
    public void subscriptionShowsTermsAndPlanLabelsStaysUnpaidAndRecordsAPurchaseAsPlan2() throws Exception {
        signIn(register("pro@example.com", "secret1"), 1);
        SubscriptionActivity plans = (SubscriptionActivity) host.start(SubscriptionActivity.class, new Intent());
        host.settle(1000);
        // Signed in on plan 1, the free button reads subscribed and the pro button does not.
        assertEquals(app.getString(R.string.subscribed), text("tv_free_subscribe"));
        assertNotEquals(app.getString(R.string.subscribed), text("tv_pro_subscribe"));
        Spanned terms = (Spanned) ((TextView) host.view("tv_terms")).getText();
        // Exactly two CustomTypefaceSpans; sorting their four bounds checks that they meet at
        // offset 27 and cover the whole text, whatever order getSpans returns.
        CustomTypefaceSpan[] faces = terms.getSpans(0, terms.length(), CustomTypefaceSpan.class);
        assertEquals(2, faces.length);
        int[] bounds = {terms.getSpanStart(faces[0]), terms.getSpanEnd(faces[0]),
                terms.getSpanStart(faces[1]), terms.getSpanEnd(faces[1])};
        Arrays.sort(bounds);
        assertArrayEquals(new int[]{0, 27, 27, terms.length()}, bounds); // light, then black from 27
        host.click("tv_terms");
        Intent privacy = next();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.iubenda.com/privacy-policy/YOUR_POLICY_ID", privacy.getDataString());
        // The host's Play Store answers the app's subscription product with its monthly price.
        assertEquals("$4.99 per month", text("tv_tax"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A purchase built from its JSON form is fed to onPurchasesUpdated with an OK result; the
        // app stores plan 2 and the backend logs the purchase token.
        Purchase bought = new Purchase("{\"productId\":\"boophotoapp\",\"purchaseToken\":\"tok-pro-1\","
                + "\"purchaseState\":0,\"purchaseTime\":1700000000000}", "sig");
        plans.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                new ArrayList<>(Collections.singletonList(bought)));
        await(HomeActivity.class);
        assertEquals(2, (int) prefs().getUserSubscription());
        assertTrue(backendLog().contains("subscription tok-pro-1 at "));
        // Back on the plans screen pro reads subscribed, and choosing free asks to confirm a
        // downgrade.
        host.start(SubscriptionActivity.class, new Intent());
        assertEquals(app.getString(R.string.subscribed), text("tv_pro_subscribe"));
        expectDialog("tv_free_subscribe", R.string.downgrade_to_free);
    }

    @Test
    public void goProAfterSignupShowsThePriceAndLeavesTheUnpaidUserOnPlan1() throws Exception {
        startAtLogin();
        host.click("tv_signup_txt");
        host.settle(500);
        submitSignup("Pat", "pat@example.com");
        // The price text fills in asynchronously, so the test waits for it.
        until(() -> !text("tv_tax").isEmpty());
        assertEquals("$4.99 per month", text("tv_tax"));
        // Offset taken before the tap, so only lines written afterwards are searched for this
        // account.
        int logged = backendLog().length();
        host.click("tv_pro_subscribe"); // the Play Store answers that the buyer did not pay
        assertEquals(SubscriptionActivity.class, host.settle(1000).getClass());
        assertEquals(1, (int) prefs().getUserSubscription());
        assertFalse(backendLog().substring(logged).contains("pat@example.com"));
    }

    @Test
    public void sessionErrorsLogOutOn401OfferTheStoreOn403AndReportOtherAndTransportFailures() throws Exception {
        signIn(register("gone@example.com", "secret1"), 1);
        // An access token the backend does not know makes Home's request fail, shown as a dialog
        // without a cancel button whose ok logs out and clears the token.
        prefs().setUserAccessToken("no-such-token");
        host.launch();
        assertEquals(HomeActivity.class, host.settle(2500).getClass());
        assertEquals("Your session has expired. Please log in again.", awaitDialog());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals(LoginActivity.class, host.settle(500).getClass());
        assertFalse(prefs().isLoggedIn());
        assertEquals("", prefs().getUserAccessToken());

        // Answers successive requests in turn: 403 with a JSON error message, 500 with an empty
        // body, 502 with HTML; the counter picks the reply, so each login click uses one.
        HttpServer old = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String[] bodies = {"{\"error\":{\"msg\":\"Please update the app\"}}", "", "<html>Bad gateway</html>"};
        int[] statuses = {403, 500, 502};
        AtomicInteger served = new AtomicInteger();
        old.createContext("/", ex -> {
            int i = served.getAndIncrement();
            byte[] body = bodies[i].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, whereas 0 would mean a chunked
            // body.
            ex.sendResponseHeaders(statuses[i], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        old.start();
        try {
            System.setProperty("api.base.url", "http://127.0.0.1:" + old.getAddress().getPort() + "/api/");
            // Re-initialised after the property changes so requests go to the scripted server.
            ApiClient.init();
            host.type("edt_email", "gone@example.com");
            host.type("edt_pass", "secret1");
            host.click("tv_login");
            assertEquals("Please update the app", awaitDialog());
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
            // On 403 the dialog's ok opens the app's store page.
            assertEquals("https://play.google.com/store/apps/details?id=com.pomifera.photoapp&hl=en", next().getDataString());
            host.click("tv_login"); // an error status with an empty body, then one whose body is no JSON
            // With no body the status line is shown; a body that is not JSON surfaces the Gson
            // parse exception's text.
            assertEquals("500 Internal Server Error", refusal());
            host.click("tv_login");
            String unreadable = refusal();
            assertTrue(unreadable, unreadable.startsWith("com.google.gson.JsonSyntaxException"));
        } finally {
            old.stop(0);
            // Only the property is restored; the client is not re-initialised, so the next click
            // still targets the stopped server.
            System.setProperty("api.base.url", backend.getBaseUrl());
        }
        host.click("tv_login"); // nothing listens there now
        String failure = awaitDialog();
        assertTrue(failure, failure.startsWith("java.net.ConnectException"));
    }

    // ---- helpers ----

    private static PreferenceKeeper prefs() {
        return PreferenceKeeper.Companion.getInstance();
    }

    /**
     * Creates an account through signupBOO with a fixed name and returns the server's user record,
     * token included.
     */
    private static UserModel register(String email, String password) throws IOException {
        return ApiClient.getRequest().signupBOO("Ann", email, password).execute().body().getResult();
    }

    /**
     * Writes a session into preferences as a login would, skipping the screens; plan becomes the
     * subscription.
     */
    private static void signIn(UserModel user, int plan) {
        PreferenceKeeper p = prefs();
        p.setIsLoggedIn(true);
        p.setUserName(user.getName());
        p.setUserEmail(user.getEmail());
        p.setUserId(user.getId());
        p.setUserAccessToken(user.getToken());
        p.setUserSubscription(plan);
    }

    /**
     * Launches with no stored session and settles 2.5 seconds so the splash has moved on to login.
     */
    private Activity startAtLogin() throws Exception {
        host.launch();
        Activity login = host.settle(2500);
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    /**
     * Fills the form with valid values and the password secret1, then waits for the plans screen
     * that follows a successful signup.
     */
    private void submitSignup(String name, String email) throws InterruptedException {
        host.type("edt_name", name);
        host.type("edt_email", email);
        host.type("edt_pass", "secret1");
        host.type("edt_confirm_pass", "secret1");
        host.click("cb_guidelines");
        host.click("tv_signup");
        await(SubscriptionActivity.class);
    }

    /**
     * One digit per box, edt_otp1 to edt_otp4, so the code needs at least four characters.
     */
    private void typeCode(String code) {
        for (int i = 0; i < 4; i++) {
            host.type("edt_otp" + (i + 1), code.substring(i, i + 1));
        }
    }

    /**
     * Dismissing each dialog keeps the next check from reading the previous one.
     */
    private void expectDialog(String clickId, int message) {
        host.click(clickId);
        assertEquals(app.getString(message), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * Fails unless the latest dialog is showing, then reads its tv_message.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
    }

    /** Runs the app until the screen in front is of this class (network replies take real time). */
    private Activity await(Class<? extends Activity> screen) throws InterruptedException {
        until(() -> host.current().getClass() == screen);
        return host.current();
    }

    /** Runs the app until a message dialog (not the progress one) shows; returns its text. */
    private String awaitDialog() throws InterruptedException {
        until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The progress dialog has no tv_message view, which is how it is told apart.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_message) != null;
        });
        return dialogText();
    }

    /**
     * Waits for a message dialog, dismisses it and returns its text, for refusals by the server or
     * the client.
     */
    private String refusal() throws InterruptedException {
        String text = awaitDialog();
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    /**
     * At most 200 rounds, each settling the app by 100 ms and sleeping 40 ms of real time for
     * network threads; the final assert fails the test if done never held.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            host.settle(100);
            Thread.sleep(40);
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /**
     * Takes the next intent the application shadow recorded, or null when none is left.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static RequestBody part(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes.
     */
    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Downloads the bytes at a URL, here the uploaded picture the backend serves.
     */
    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Reads the whole log on each call; the path comes from the backend.log property, by default
     * target/backend.log.
     */
    private static String backendLog() throws IOException {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("backend.log", "target/backend.log"))),
                StandardCharsets.UTF_8);
    }

    /** The last one-time code the backend wrote for this email (the real server mails it). */
    private static String code(String email) throws IOException {
        // Every matching line overwrites code, so the last one wins, as after a resend; null when
        // none was logged.
        String mark = "one-time code for " + email + ": ", code = null;
        for (String line : backendLog().split("\n")) {
            if (line.contains(mark)) code = line.substring(line.indexOf(mark) + mark.length()).trim();
        }
        return code;
    }
}
