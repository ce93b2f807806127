package com.zalvavik.zalvavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.app.BuildConfig;
import com.app.R;
import com.zalvavik.zalvavik.api.ApiCallback;
import com.zalvavik.zalvavik.api.ApiClient;
import com.zalvavik.zalvavik.api.IApiRequest;
import com.zalvavik.zalvavik.model.BaseResponse;
import com.zalvavik.zalvavik.model.ErrorBase;
import com.zalvavik.zalvavik.module.home.model.ImageModel;
import com.zalvavik.zalvavik.module.home.model.SearchImageReq;
import com.zalvavik.zalvavik.module.onboarding.model.MessageModel;
import com.zalvavik.zalvavik.module.onboarding.model.UserModel;
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse;
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResult;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Call;

/**
 * The backend replacement as the app reaches it: the app's own ApiClient/IApiRequest (set up by
 * BaseApplication with api.base.url) and ApiCallback, against a running BackendServer.
 */
@RunWith(HostRunner.class)
public class BackendTest {
    private static BackendServer backend;
    static final File LOG = new File(System.getProperty("backend.log", "target/backend.log"));
    private Activity activity;
    private IApiRequest api;
    private long logStart;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(0);
        System.setProperty("api.base.url", backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** PreferenceKeeper caches its instance (and so a test's preferences) statically: drop it around each test. */
    static void resetKeeper() throws Exception {
        Field keeper = PreferenceKeeper.class.getDeclaredField("keeper");
        keeper.setAccessible(true);
        keeper.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetKeeper();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        api = ApiClient.getRequest();
        logStart = LOG.length();
    }

    @After
    public void tearDown() throws Exception {
        resetKeeper();
    }

    @Test
    public void registeredUserLogsInAndRefusalsReachOnErrorWithTheServersMessage() {
        UserModel signedUp = ok(api.signupBOO("Ann", "ann@example.com", "secret1"));
        UserModel in = ok(api.login("ann@example.com", "secret1"));
        assertEquals(signedUp.getId(), in.getId());
        assertEquals(signedUp.getToken(), in.getToken());
        assertTrue(in.getToken().length() > 10);
        assertEquals("Ann", in.getName());
        assertEquals(1, (int) in.getSubscription_plan());

        assertEquals("Incorrect password", refused(api.login("ann@example.com", "secret2")));
        assertEquals("No account found for this email", refused(api.login("nobody@example.com", "secret1")));
        assertEquals("This email is already registered", refused(api.signupBOO("Bob", "ann@example.com", "other12")));
        assertEquals("The password must be at least 6 characters long", refused(api.signupBOO("Bob", "bob@example.com", "abc")));
    }

    @Test
    public void missingOrUnknownTokenIsAnswered401AndTheTokenPicksTheUser() {
        // No stored token: ApiInterceptor sends an empty Authorization header.
        assertEquals("Please log in to continue", logoutDialogMessage(api.getProfileDetails()));
        PreferenceKeeper.Companion.getInstance().setUserAccessToken("not-a-token");
        assertEquals("Your session has expired. Please log in again.", logoutDialogMessage(api.getUserHomeCategories()));

        UserModel cy = ok(api.signupBOO("Cy", "cy@example.com", "secret1"));
        ok(api.signupBOO("Di", "di@example.com", "secret1"));
        PreferenceKeeper.Companion.getInstance().setUserAccessToken(cy.getToken());
        assertEquals("cy@example.com", ok(api.getProfileDetails()).getEmail());
        assertEquals(2, (int) ok(api.setSubscription(2)).getSubscription_plan());
        assertEquals("Cy Two", ok(api.editProfileBOO("Cy Two", "cy2@example.com")).getName());
        assertEquals("cy2@example.com", ok(api.login("cy2@example.com", "secret1")).getEmail());
    }

    @Test
    public void oneTimeCodeFromTheLogVerifiesAndResetsThePassword() throws Exception {
        ok(api.signupBOO("Eve", "eve@example.com", "secret1"));
        assertEquals("No account found for this email", refused(api.forgotPassword("ghost@example.com")));
        ok(api.forgotPassword("eve@example.com"));
        Matcher logged = Pattern.compile("one-time code for eve@example.com: (\\d{4})\\s").matcher(logSince(logStart));
        assertTrue(logged.find());
        String code = logged.group(1);

        assertEquals("The code is wrong or has expired", refused(api.verifyOtp("eve@example.com", code.equals("1111") ? "2222" : "1111")));
        MessageModel verified = ok(api.verifyOtp("eve@example.com", code));
        String id = ok(api.login("eve@example.com", "secret1")).getId();
        assertEquals(id, verified.getId());
        assertEquals("The code is wrong or has expired", refused(api.verifyOtp("eve@example.com", code)));

        assertNotNull(ok(api.resetPassword(id, "newpass1")).getMessage());
        assertEquals("Please verify the code sent to your email first", refused(api.resetPassword(id, "again12")));
        assertEquals("Incorrect password", refused(api.login("eve@example.com", "secret1")));
        assertEquals(id, ok(api.login("eve@example.com", "newpass1")).getId());
    }

    @Test
    public void categoriesPageBySkipAndLimitAndImagesAreFoundByTheTagsInTheJsonBody() {
        signIn("fay@example.com");
        assertEquals(Arrays.asList("cat-nature", "cat-city"), ids(ok(api.getAllCategories(0, 2)).getCategoryList()));
        assertEquals(Arrays.asList("cat-food", "cat-abstract"), ids(ok(api.getAllCategories(2, 2)).getCategoryList()));
        assertEquals(Arrays.asList("cat-travel"), ids(ok(api.getAllCategories(4, 2)).getCategoryList()));
        assertEquals(0, ok(api.getAllCategories(6, 2)).getCategoryList().size());
        ImageModel food = ok(api.getAllCategories(2, 1)).getCategoryList().get(0);
        assertEquals(2, (int) food.getAccessTo());
        assertEquals("Food", food.getName());

        assertEquals(Arrays.asList("img-13", "img-02"), ids(ok(api.searchImage(0, 10, -1, tags("sunset", "beach"))).getImages()));
        assertEquals(Arrays.asList("img-02", "img-13"), ids(ok(api.searchImage(0, 10, 1, tags("sunset", "beach"))).getImages()));
        assertEquals(Arrays.asList("img-02"), ids(ok(api.searchImage(1, 1, -1, tags("sunset", "beach"))).getImages()));
        assertEquals(0, ok(api.searchImage(0, 10, -1, tags("night", "fruit"))).getImages().size());
        ImageModel found = ok(api.searchImage(0, 1, -1, tags("fruit"))).getImages().get(0);
        assertTrue(found.getImage_thumbnail(), found.getImage_thumbnail().startsWith("http://127.0.0.1:"));
    }

    @Test
    public void uploadsAreServedBackByUrlAndWatermarksArePagedAndDeleted() throws Exception {
        byte[] picture = png(0xFF336699), mark = png(0xFFCC3300);
        UserModel gil = ok(api.signupBOO(part("image", picture), text("Gil"), text("gil@example.com"), text("secret1")));
        assertArrayEquals(picture, fetch(gil.getProfile_pic()));
        PreferenceKeeper.Companion.getInstance().setUserAccessToken(gil.getToken());

        assertEquals("Please attach the watermark image", refused(api.saveWatermark(MultipartBody.Part.createFormData("name", "x"))));
        SavedWatermarkResult first = ok(api.saveWatermark(part("image", mark))).getWatermarkList().get(0);
        SavedWatermarkResult second = ok(api.saveWatermark(part("image", picture))).getWatermarkList().get(0);
        assertArrayEquals(mark, fetch(first.getImage()));
        assertNotNull(fetch(first.getImageThumbnail()));
        assertEquals(Arrays.asList(second.getId()), markIds(ok(api.getSavedWatermarks(0, 1))));
        assertEquals(Arrays.asList(first.getId()), markIds(ok(api.getSavedWatermarks(1, 1))));

        signIn("hal@example.com");
        assertEquals(0, ok(api.getSavedWatermarks(0, 10)).getWatermarkList().size());
        assertEquals("No such watermark", refused(api.deleteWatermark(first.getId())));
        PreferenceKeeper.Companion.getInstance().setUserAccessToken(gil.getToken());
        ok(api.deleteWatermark(first.getId()));
        assertEquals(Arrays.asList(second.getId()), markIds(ok(api.getSavedWatermarks(0, 10))));
        assertEquals("No such watermark", refused(api.deleteWatermark(first.getId())));
        try (Response gone = new OkHttpClient().newCall(new Request.Builder().url(first.getImage()).build()).execute()) {
            assertEquals(404, gone.code());
        }
    }

    @Test
    public void baseUrlIsBuildConfigUnlessTheSettingPointsElsewhere() {
        assertTrue(api.login("a", "b").request().url().toString().startsWith(backend.getBaseUrl()));
        System.clearProperty("api.base.url");
        try {
            ApiClient.init();
            // Only the request is built; nothing calls that address.
            assertEquals(BuildConfig.BASE_URL + "user/login", ApiClient.getRequest().login("a", "b").request().url().toString());
        } finally {
            System.setProperty("api.base.url", backend.getBaseUrl());
            ApiClient.init();
        }
    }

    // ---- helpers ----

    private static final class Reply<T> {
        T result;
        ErrorBase error;
        boolean done;
    }

    /** Enqueues the call with an ApiCallback and runs the main looper until a hook ran or a dialog opened. */
    private <T> Reply<T> send(Call<BaseResponse<T>> call) {
        Reply<T> reply = new Reply<>();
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
        for (int i = 0; i < 1000 && !reply.done && ShadowDialog.getLatestDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return reply;
    }

    private <T> T ok(Call<BaseResponse<T>> call) {
        Reply<T> reply = send(call);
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

    /** A 401 calls no hook: ApiCallback shows the logout dialog with the server's message. */
    private <T> String logoutDialogMessage(Call<BaseResponse<T>> call) {
        Reply<T> reply = send(call);
        assertTrue("a hook ran", !reply.done);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
    }

    private void signIn(String email) {
        PreferenceKeeper.Companion.getInstance().setUserAccessToken(ok(api.signupBOO("User", email, "secret1")).getToken());
    }

    /** What the backend wrote to its log file from this offset on. */
    static String logSince(long offset) throws Exception {
        byte[] all = Files.readAllBytes(LOG.toPath());
        return new String(all, (int) offset, all.length - (int) offset, StandardCharsets.UTF_8);
    }

    private static SearchImageReq tags(String... tags) {
        SearchImageReq req = new SearchImageReq();
        req.setTagtsList(new ArrayList<>(Arrays.asList(tags)));
        return req;
    }

    private static List<String> ids(List<ImageModel> list) {
        List<String> out = new ArrayList<>();
        for (ImageModel m : list) out.add(m.getId());
        return out;
    }

    private static List<String> markIds(SavedWatermarkResponse response) {
        List<String> out = new ArrayList<>();
        for (SavedWatermarkResult w : response.getWatermarkList()) out.add(w.getId());
        return out;
    }

    private static RequestBody text(String s) {
        return RequestBody.create(MediaType.parse("text/plain"), s);
    }

    private static MultipartBody.Part part(String name, byte[] image) {
        return MultipartBody.Part.createFormData(name, "picture.png", RequestBody.create(MediaType.parse("multipart/form-data"), image));
    }

    private static byte[] fetch(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(url, 200, response.code());
            return response.body().bytes();
        }
    }

    private static byte[] png(int argb) throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
