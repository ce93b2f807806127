/*
 * Drives the app end to end under Robolectric: each test registers a new user over plain HTTP,
 * signs in through the app's own login screen, then taps views and polls with until() until the
 * app's asynchronous screens reach the expected state. Two servers start once per class, one with
 * a pageable catalogue and one empty. The static server field picks the one that call() talks to,
 * while the api.base.url property picks the one the app talks to. Started activities, dialogs and
 * toasts are read back through Robolectric shadows. The last sign-in's token is kept so later API
 * calls act as that user.
 */
package com.zalvavik.zalvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvavik.zalvavik.api.ApiClient;
import com.zalvavik.zalvavik.module.home.activity.CategoryImagesActivity;
import com.zalvavik.zalvavik.module.home.activity.HomeActivity;
import com.zalvavik.zalvavik.module.home.activity.ProfileActivity;
import com.zalvavik.zalvavik.module.home.activity.SearchImagesActivity;
import com.zalvavik.zalvavik.module.home.activity.ViewAllCategoriesActivity;
import com.zalvavik.zalvavik.module.home.fragment.HomeFragment;
import com.zalvavik.zalvavik.module.home.fragment.ProfileFragment;
import com.zalvavik.zalvavik.module.onboarding.activity.LoginActivity;
import com.zalvavik.zalvavik.module.onboarding.activity.ResetPasswordActivity;
import com.zalvavik.zalvavik.module.onboarding.activity.SubscriptionActivity;
import com.zalvavik.zalvavik.module.watermark.activity.DesignActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Home and browsing jobs from the app's start (splash, login) against the backend replacement,
 * fed with a catalogue big enough to page: 25 categories (c01 pro; c24, the newest, empty), 25 free images
 * tagged "sea" in c00 and one pro image tagged "sea" and "gold" in c01, 24 tags.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeBrowsingTest {
    /**
     * The seeded catalogue server, the empty one, and whichever of the two call() targets;
     * freshKeeper sets server back to backend before every test, so only the empty-catalogue test
     * points it elsewhere.
     */
    private static BackendServer backend, empty, server;
    /**
     * Count of sign-ups so far in this class; it goes into each sign-up address and into the new
     * address in the profile test.
     */
    private static int users;
    private final Host host = new Host();
    /**
     * Robolectric's application for the running test; shadowOf(app) records activities started
     * from any screen, which next() and started() drain in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Token from the latest signIn; call() sends it as the Authorization header for me() and for
     * plan changes.
     */
    private String token;

    @BeforeClass
    public static void startBackends() throws Exception {
        // tags starts with the two tags the images use, so the 22 generated tags bring the total
        // to 24.
        StringBuilder cats = new StringBuilder(), images = new StringBuilder(), tags = new StringBuilder("\"sea\",\"gold\"");
        // One pass builds category i, image i and, for i below 22, tag t plus two digits, e.g. i =
        // 7 gives c07, i07 and t07.
        for (int i = 0; i < 25; i++) {
            // Only c01 gets accessTo 2; the rest get 1. The created value rises with i, so c24 is
            // the newest category, the one home shows as the new release.
            cats.append(i > 0 ? "," : "").append(String.format("{\"id\":\"c%02d\",\"name\":\"Cat %02d\",\"accessTo\":%d,"
                    + "\"color\":\"#3C8D40\",\"created\":\"2024-01-%02d\"}", i, i, i == 1 ? 2 : 1, i + 1));
            // All 25 free images sit in c00 with the tag sea, and their created value rises with
            // i, so i24 is the newest free image. The trailing comma is always followed by the pro
            // image appended below, which keeps the array valid.
            images.append(String.format("{\"id\":\"i%02d\",\"name\":\"Img\",\"category\":\"c00\",\"accessTo\":1,"
                    + "\"color\":\"#2E7D32\",\"created\":\"2024-02-%02d\",\"tags\":[\"sea\"]},", i, i + 1));
            if (i < 22) tags.append(String.format(",\"t%02d\"", i));
        }
        // p01 is created after every free image, so it lists first when newest come first. It is
        // the only pro image and the only one tagged gold, so a gold search finds exactly one
        // image and a sea search 26.
        images.append("{\"id\":\"p01\",\"name\":\"Pro\",\"category\":\"c01\",\"accessTo\":2,\"color\":\"#C62828\","
                + "\"created\":\"2024-03-01\",\"tags\":[\"sea\",\"gold\"]}");
        backend = start("{\"companies\":[],\"tags\":[" + tags + "],\"categories\":[" + cats + "],\"images\":[" + images + "]}");
        empty = start("{\"companies\":[],\"tags\":[],\"categories\":[],\"images\":[]}");
        // The app takes its API base from this property; the empty-catalogue test changes it and
        // calls ApiClient.init() to point the client at the other server.
        System.setProperty("api.base.url", backend.getBaseUrl());
    }

    /**
     * Writes the JSON to a temp file and passes its path through the backend.data property, which
     * must be read while start runs because finally clears it right after. Clearing it keeps the
     * next start, or a failing one, from seeing an old path. Port 0 lets the server take a free
     * port, later read through getBaseUrl.
     */
    private static BackendServer start(String json) throws IOException {
        File data = File.createTempFile("home-data", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.data", data.getPath());
        try {
            return BackendServer.start(0);
        } finally {
            System.clearProperty("backend.data");
        }
    }

    @AfterClass
    public static void stopBackends() {
        // Both servers started in startBackends are stopped, and the property is cleared so later
        // test classes do not inherit this base URL.
        backend.stop();
        empty.stop();
        System.clearProperty("api.base.url");
    }

    @Before
    public void freshKeeper() throws Exception {
        // Undoes the switch to the empty server made by the empty-catalogue test.
        server = backend;
        // Each test has a new application; the keeper cached by the last one points at its context.
        BackendTest.resetKeeper();
    }

    // ---- jobs ----

    @Test
    public void homeGreetsShowsNewReleaseAndLibraryAndOpensScreens() throws Exception {
        HomeActivity home = signIn(1);
        View root = home.getWindow().getDecorView();
        // The greeting uses the name given at sign-up in signIn.
        assertEquals("Hey Ann,", text(root, R.id.tv_name));
        // The new release is the newest category by created value, c24.
        assertEquals("Cat 24", text(root, R.id.tv_category));
        // shows() waits until the pixel sampled in the image's lower half equals the category
        // colour #3C8D40 as opaque ARGB.
        shows(root.findViewById(R.id.iv_new_release), 0xFF3C8D40);
        assertEquals(View.VISIBLE, root.findViewById(R.id.iv_new_release_diamond).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_view_all_photo_lib).getVisibility());
        RecyclerView library = root.findViewById(R.id.rv_photo_library);
        // All 25 categories fit in the home library without paging.
        assertEquals(25, library.getAdapter().getItemCount());
        // Position 1 is c01, the only category with accessTo 2, so for a plan 1 user only its tile
        // carries the pro badge.
        assertEquals(View.VISIBLE, item(library, 1).findViewById(R.id.iv_pro).getVisibility());
        assertEquals(View.GONE, item(library, 0).findViewById(R.id.iv_pro).getVisibility());

        root.findViewById(R.id.cv_new_release).performClick();
        Intent open = next();
        assertEquals(CategoryImagesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("c24", open.getStringExtra("category_id"));
        assertEquals("Cat 24", open.getStringExtra("category_name"));
        // c24 has accessTo 1, which is passed on as the access_to extra.
        assertEquals(1, open.getIntExtra("access_to", 0));

        // Bottom bar: profile tab, then back to the home tab.
        home.findViewById(R.id.ll_profile).performClick();
        host.settle(500);
        assertTrue(fragment(home) instanceof ProfileFragment);
        home.findViewById(R.id.ll_home).performClick();
        host.settle(500);
        assertTrue(fragment(home) instanceof HomeFragment);

        // Home tab again; before user/home answers, the card is tapped (nothing to open yet) and the
        // profile tab taken, so the answer finds the home view gone.
        home.findViewById(R.id.ll_home).performClick();
        // Committing the tab switch at once, without letting the app run, puts the card tap and
        // the profile tab ahead of the home request's answer.
        home.getSupportFragmentManager().executePendingTransactions();
        home.findViewById(R.id.cv_new_release).performClick();
        // With no answer yet the card has no category behind it, so tapping starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        home.findViewById(R.id.ll_profile).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        // The late answer arrives while the profile tab shows; the test passes only if the profile
        // fragment stays in place.
        host.settle(1500);
        assertTrue(fragment(home) instanceof ProfileFragment);
    }

    @Test
    public void changedPlanReloadsHomeOnceAndPlanTwoOpensProContent() throws Exception {
        signIn(1);
        // The plan changes only on the server, so the plan the app stored at sign-in is still 1
        // when home starts again.
        call("PUT", "user", token, "subscription_plan=2");
        Activity first = host.start(HomeActivity.class, new Intent(app, HomeActivity.class));
        // Home spots the changed plan and is replaced by a new HomeActivity, so the wait is for a
        // different current screen with the full library of 25.
        HomeActivity home = (HomeActivity) until(() -> host.current() != first && count(R.id.rv_photo_library) == 25);
        assertTrue(first.isFinishing());
        assertEquals(2, (int) PreferenceKeeper.Companion.getInstance().getUserSubscription());
        // A further second with the same activity current and not finishing shows the reload
        // happens once and does not loop.
        host.settle(1000);
        assertEquals(home, host.current());
        assertFalse(home.isFinishing());
        // For plan 2 neither the new release diamond nor the c01 badge shows.
        assertEquals(View.GONE, home.findViewById(R.id.iv_new_release_diamond).getVisibility());
        RecyclerView library = home.findViewById(R.id.rv_photo_library);
        assertEquals(View.GONE, item(library, 1).findViewById(R.id.iv_pro).getVisibility());

        // c01 opens for plan 2 with its one image, p01, unlocked.
        Activity pro = tap(item(library, 1).findViewById(R.id.rl_main));
        until(() -> count(R.id.rv_images) == 1);
        View tile = item(pro.findViewById(R.id.rv_images), 0);
        assertEquals(View.GONE, tile.findViewById(R.id.iv_pro).getVisibility());
        tile.findViewById(R.id.iv_images).performClick();
        // A plan 2 tap opens the design screen with the pro image's URL, which file() builds from
        // the image id.
        assertEquals(file("p01.png"), next().getStringExtra("image_url"));
        SearchImagesActivity search = (SearchImagesActivity) tap(home.findViewById(R.id.tv_search));
        // A gold search also finds only p01, and it opens the same way.
        pickTag(search, "gold");
        until(() -> count(R.id.rv_images) == 1);
        item(search.findViewById(R.id.rv_images), 0).findViewById(R.id.iv_images).performClick();
        assertEquals(file("p01.png"), next().getStringExtra("image_url"));
    }

    @Test
    public void allCategoriesPagesByTwentyAndOpensACategory() throws Exception {
        // The first page holds 20 categories, and getSkip reports 0 for that first page.
        ViewAllCategoriesActivity all = (ViewAllCategoriesActivity) tap(signIn(1).findViewById(R.id.tv_view_all_photo_lib));
        until(() -> count(R.id.rv_categories) == 20);
        assertEquals(0, all.getSkip());
        RecyclerView grid = all.findViewById(R.id.rv_categories);
        // Item 19 is the last of the first page, so the first page ends at Cat 19.
        assertEquals("Cat 19", text(item(grid, 19), R.id.tv_category));
        // At the end: skip 20 brings the last 5, then skip 40 finds nothing more and paging stops.
        until(() -> count(R.id.rv_categories) == 25 && all.getSkip() == 40);
        // Settling longer and finding still 25 shows no request goes out after the empty page.
        host.settle(1000);
        assertEquals(25, count(R.id.rv_categories));
        assertEquals("Cat 20", text(item(grid, 20), R.id.tv_category));
        assertEquals("Cat 24", text(item(grid, 24), R.id.tv_category));
        // Cat 24 has no images: its screen shows the empty text.
        Activity last = tap(item(grid, 24).findViewById(R.id.rl_main));
        assertEquals("c24", last.getIntent().getStringExtra("category_id"));
        // c24 has accessTo 1, so the free value reaches the category screen.
        assertEquals(1, last.getIntent().getIntExtra("access_to", 0));
        until(() -> host.view("tv_no_data").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, host.view("rv_images").getVisibility());
    }

    @Test
    public void allCategoriesShowTheFirstPageAgainOnReturnAndPageOn() throws Exception {
        signIn(1);
        // Built through an ActivityController rather than tap() so the test can drive pause, stop,
        // restart and resume on the same screen.
        ActivityController<ViewAllCategoriesActivity> screen = Robolectric.buildActivity(ViewAllCategoriesActivity.class,
                new Intent(app, ViewAllCategoriesActivity.class)).setup();
        ViewAllCategoriesActivity all = screen.get();
        RecyclerView grid = all.findViewById(R.id.rv_categories);
        until(() -> size(grid) == 20);
        // A little past the first page: the last 5 come, and paging waits at skip 20.
        item(grid, 12);
        until(() -> size(grid) == 25);
        host.settle(1000);
        // Scrolling only to item 12 and then settling leaves skip at 20, so no request for skip 40
        // has gone out yet.
        assertEquals(20, all.getSkip());
        // Twice a category is opened and left again.
        for (int i = 0; i < 2; i++) {
            item(grid, 0).findViewById(R.id.rl_main).performClick();
            assertEquals("c00", next().getStringExtra("category_id"));
            // Pausing, stopping, restarting and resuming is the lifecycle of coming back from the
            // opened category, and each return must show the first 20 again with skip reset to 0.
            screen.pause().stop();
            screen.restart().resume();
            until(() -> size(grid) == 20 && all.getSkip() == 0);
        }
        // Scrolling to the end of the first page again pages on to all 25, then finds the page at
        // skip 40 empty.
        item(grid, 19);
        until(() -> size(grid) == 25 && all.getSkip() == 40);
        host.settle(1000);
        assertEquals(25, size(grid));
        assertEquals("Cat 20", text(item(grid, 20), R.id.tv_category));
        assertEquals("Cat 24", text(item(grid, 24), R.id.tv_category));
    }

    @Test
    public void categoryImagesPageOpenDesignAndLockProForPlanOne() throws Exception {
        HomeActivity home = signIn(1);
        RecyclerView library = home.findViewById(R.id.rv_photo_library);
        CategoryImagesActivity images = (CategoryImagesActivity) tap(item(library, 0).findViewById(R.id.rl_main));
        // The category name passed from home becomes the screen title.
        assertEquals("Cat 00", text(images.getWindow().getDecorView(), R.id.tv_title));
        until(() -> count(R.id.rv_images) == 20);
        RecyclerView grid = images.findViewById(R.id.rv_images);
        // Reaching the last of the first 20 tiles asks for the next page.
        item(grid, 19);
        // 20 plus 5 makes 25, and the empty page at skip 40 ends paging.
        until(() -> count(R.id.rv_images) == 25 && images.getSkip() == 40);
        // Newest first: the last tile of the second page is the oldest image.
        item(grid, 24).findViewById(R.id.iv_images).performClick();
        Intent design = next();
        assertEquals(DesignActivity.class.getName(), design.getComponent().getClassName());
        // The expected URL is built from the image id by file(), here for i00, the oldest image.
        assertEquals(file("i00.png"), design.getStringExtra("image_url"));

        // home is still held, so its c01 tile can be tapped while the category screen is on top;
        // tap() waits for the new screen.
        Activity pro = tap(item(library, 1).findViewById(R.id.rl_main));
        assertEquals(2, pro.getIntent().getIntExtra("access_to", 0));
        until(() -> count(R.id.rv_images) == 1);
        View tile = item(pro.findViewById(R.id.rv_images), 0);
        // The one tile is p01, badged as pro for a plan 1 user.
        assertEquals(View.VISIBLE, tile.findViewById(R.id.iv_pro).getVisibility());
        tile.findViewById(R.id.iv_images).performClick();
        // A plan 1 tap on pro content brings the pro dialog instead of the design screen;
        // assertProDialog cancels it, and nothing has started.
        assertProDialog();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void searchByTagsSuggestsSelectsRemovesAndLocksPro() throws Exception {
        SearchImagesActivity search = (SearchImagesActivity) tap(signIn(1).findViewById(R.id.tv_search));
        // Offline, a suggested tag is picked (no search goes out) and removed again.
        host.type("edt_search", "gold");
        until(() -> count(R.id.rv_tags_suggestion) == 1);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the app reports no connection; the old network info is kept so it
        // can be restored below.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The suggestion still becomes a selected tag, but the app shows the no-internet toast
        // instead of searching.
        item(search.findViewById(R.id.rv_tags_suggestion), 0).findViewById(R.id.ll_main).performClick();
        assertEquals(app.getString(R.string.no_internet_error), ShadowToast.getTextOfLatestToast());
        // Tapping the selected tag removes it again, leaving the tag list empty.
        item(search.findViewById(R.id.rv_tags), 0).findViewById(R.id.rl_top).performClick();
        assertEquals(0, count(R.id.rv_tags));
        shadowOf(cm).setActiveNetworkInfo(network);
        // Typed letter by letter: each text asks again from the first page, without doubles.
        host.type("edt_search", "s");
        // Among the tags, s is in sea alone, so one suggestion comes back.
        until(() -> count(R.id.rv_tags_suggestion) == 1);
        host.type("edt_search", "se");
        // se still matches only sea; the settle period checks that the earlier result is not added
        // a second time.
        host.settle(1500);
        assertEquals(1, count(R.id.rv_tags_suggestion));
        host.type("edt_search", "t");
        // t is in the 22 generated tags only, so the first page shows 20 and the scroll to item 21
        // brings the other 2.
        until(() -> count(R.id.rv_tags_suggestion) == 20);
        RecyclerView suggestions = search.findViewById(R.id.rv_tags_suggestion);
        assertEquals("t19", text(item(suggestions, 19), R.id.tv_tag));
        until(() -> count(R.id.rv_tags_suggestion) == 22);
        assertEquals("t21", text(item(suggestions, 21), R.id.tv_tag));

        pickTag(search, "sea");
        // Picking a tag clears the search box and hides the suggestions.
        assertEquals("", ((TextView) host.view("edt_search")).getText().toString());
        assertEquals(View.GONE, host.view("rv_tags_suggestion").getVisibility());
        // sea matches 26 images, so the first page shows 20.
        until(() -> count(R.id.rv_images) == 20);
        RecyclerView results = search.findViewById(R.id.rv_images);
        View newest = item(results, 0);
        // With newest first, position 0 is p01, locked for plan 1, and position 1 is i24, the
        // newest free image.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.iv_pro).getVisibility());
        newest.findViewById(R.id.iv_images).performClick();
        assertProDialog();
        item(results, 1).findViewById(R.id.iv_images).performClick();
        assertEquals(file("i24.png"), next().getStringExtra("image_url"));
        item(results, 19);
        // 20 plus the remaining 6 gives 26, after which the page at skip 40 comes back empty.
        until(() -> count(R.id.rv_images) == 26 && search.getSkip() == 40);

        pickTag(search, "gold");
        // With sea and gold both selected only p01 matches.
        until(() -> count(R.id.rv_images) == 1);
        assertEquals(2, count(R.id.rv_tags));
        RecyclerView selected = search.findViewById(R.id.rv_tags);
        assertEquals("sea", text(item(selected, 0), R.id.tv_tag_name));
        // Removing sea leaves gold, which still matches only p01, so the count stays 1 after
        // settling.
        item(selected, 0).findViewById(R.id.rl_top).performClick();
        host.settle(1500);
        assertEquals(1, count(R.id.rv_images));
        assertEquals("gold", text(item(selected, 0), R.id.tv_tag_name));
        item(selected, 0).findViewById(R.id.rl_top).performClick();
        host.settle(300);
        // Removing the last tag leaves the results list with no children.
        assertEquals(0, results.getChildCount());

        // t00 is a tag no image carries, so the empty text replaces the grid.
        pickTag(search, "t00");
        until(() -> host.view("tv_no_data").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, host.view("rv_images").getVisibility());
    }

    @Test
    public void emptyCatalogueHidesLibraryAndShowsEmptyTexts() throws Exception {
        // call() and the app both switch to the empty server; finally restores only the property,
        // since freshKeeper resets server before the next test.
        server = empty;
        System.setProperty("api.base.url", empty.getBaseUrl());
        try {
            // Re-initialising the client makes it read the changed base URL.
            ApiClient.init();
            HomeActivity home = signIn(1);
            // An empty user/home answer hides the library heading and its view-all link.
            assertEquals(View.GONE, home.findViewById(R.id.tv_photo_library).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.tv_view_all_photo_lib).getVisibility());
            host.start(ViewAllCategoriesActivity.class, new Intent(app, ViewAllCategoriesActivity.class));
            until(() -> host.view("tv_no_data").getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, host.view("rv_categories").getVisibility());
        } finally {
            System.setProperty("api.base.url", backend.getBaseUrl());
        }
    }

    @Test
    public void profileTabTextsLinksAndLogoutKeepingTheLanguage() throws Exception {
        HomeActivity home = signIn(1);
        home.findViewById(R.id.ll_profile).performClick();
        host.settle(1500);
        View root = home.getWindow().getDecorView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.rl_farmasi).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.rl_text).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.tv_partner_app_text).getVisibility());
        assertEquals("contact.west@mail.example", text(root, R.id.tv_gmail_link));
        Spanned free = (Spanned) ((TextView) root.findViewById(R.id.tv_free_user)).getText();
        CustomTypefaceSpan[] spans = free.getSpans(0, free.length(), CustomTypefaceSpan.class);
        assertEquals(2, spans.length);
        assertEquals(12, free.getSpanEnd(spans[0]));
        assertEquals(free.length(), free.getSpanEnd(spans[1]));

        root.findViewById(R.id.tv_gmail_link).performClick();
        // The mail link starts a chooser; the SENDTO intent is its EXTRA_INTENT, and the address
        // is the scheme-specific part of its mailto data.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("contact.west@mail.example", mail.getData().getSchemeSpecificPart());
        root.findViewById(R.id.tv_web_link).performClick();
        assertEquals(Intent.ACTION_VIEW, next().getAction());

        // The language is set before logout so the test can check that logout keeps it while
        // clearing the session.
        PreferenceKeeper.Companion.getInstance().setAppLang("es");
        root.findViewById(R.id.tv_logout).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.logout_warning), text(ask.getWindow().getDecorView(), R.id.tv_message));
        ask.findViewById(R.id.tv_cancel).performClick();
        // Cancel in the logout dialog keeps the session.
        assertTrue(PreferenceKeeper.Companion.getInstance().isLoggedIn());
        root.findViewById(R.id.tv_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        PreferenceKeeper keeper = PreferenceKeeper.Companion.getInstance();
        assertFalse(keeper.isLoggedIn());
        // After logout the stored token reads as an empty string, not null.
        assertEquals("", keeper.getUserAccessToken());
        assertEquals("es", keeper.getAppLang());
        // Logout leads to the login screen within 300 ms of app time and finishes home.
        assertEquals(LoginActivity.class, host.settle(300).getClass());
        assertTrue(home.isFinishing());
    }

    @Test
    public void editProfileValidatesThenSavesFormAndPicture() throws Exception {
        HomeActivity start = signIn(1);
        start.findViewById(R.id.ll_profile).performClick();
        host.settle(300);
        ProfileActivity profile = (ProfileActivity) tap(start.findViewById(R.id.tv_manage_account));
        TextView name = profile.findViewById(R.id.edt_name), email = profile.findViewById(R.id.edt_email);
        assertEquals("Ann", name.getText().toString());
        // The form starts read-only; the first tap on save changes turns on edit mode instead of
        // saving, and the button then reads save changes.
        assertFalse(name.isEnabled());
        host.click("tv_save_changes");
        assertTrue(name.isEnabled() && email.isEnabled());
        assertEquals(View.VISIBLE, host.view("iv_edit").getVisibility());
        assertEquals(app.getString(R.string.save_changes), text(profile.getWindow().getDecorView(), R.id.tv_save_changes));

        // Each case holds name, email and the string resource name of the error expected; each
        // dialog is closed with ok before the next case.
        String[][] cases = {{" ", "a@b.example", "name_empty_error"}, {"Bo", " ", "email_empty_error"}, {"Bo", "bo@", "email_invalid_error"}};
        for (String[] c : cases) {
            name.setText(c[0]);
            email.setText(c[1]);
            host.click("tv_save_changes");
            // The cases hold resource names, so ids are looked up at run time with getIdentifier.
            int id = app.getResources().getIdentifier(c[2], "string", app.getPackageName());
            assertDialog(app.getString(id));
        }

        // users keeps this address apart from the addresses of users that other tests register on
        // the same server.
        String newEmail = "bo" + users + "@mail.example";
        name.setText("Bo");
        email.setText(newEmail);
        host.click("tv_save_changes");
        // Saving sets the form back to read-only, which shows the server's answer has come in.
        until(() -> !name.isEnabled());
        assertDialog(app.getString(R.string.profile_update_msg));
        PreferenceKeeper keeper = PreferenceKeeper.Companion.getInstance();
        assertEquals("Bo", keeper.getUserName());
        assertEquals(newEmail, keeper.getUserEmail());
        // me() reads the user back from the server to prove the change was stored there and not
        // only in the keeper.
        assertEquals("Bo", me().get("name").getAsString());

        // A new picture from the gallery goes up as a multipart form.
        host.click("tv_save_changes");
        // This second save tap turns on edit mode again, so iv_edit reacts; cancel in its dialog
        // picks from the gallery, while the camera test uses ok for the camera.
        host.click("iv_edit");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked file is a 64 px PNG whose lower half is magenta, which shows() looks for
        // below.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(noisyPng(64))));
        host.click("tv_save_changes");
        until(() -> !name.isEnabled());
        String picture = me().get("profile_pic").getAsString();
        // The server keeps the upload under a files path with a profile- prefix; on failure the
        // message prints the actual value.
        assertTrue(picture, picture.contains("/files/profile-"));
        assertEquals(picture, keeper.getUserImage());
        // Home's footer and the profile tab show the stored picture (its lower half is magenta).
        host.start(HomeActivity.class, new Intent(app, HomeActivity.class));
        HomeActivity home = homeLoaded();
        shows(home.findViewById(R.id.include_layout_footer).findViewById(R.id.iv_user), Color.MAGENTA);
        home.findViewById(R.id.ll_profile).performClick();
        host.settle(300);
        shows(home.findViewById(R.id.container_home).findViewById(R.id.iv_user), Color.MAGENTA);

        // profile is still held, so its remaining links can be tapped while home is on top.
        profile.findViewById(R.id.tv_change_password).performClick();
        assertEquals(ResetPasswordActivity.class.getName(), next().getComponent().getClassName());
        profile.findViewById(R.id.tv_manage_subscription).performClick();
        assertEquals(SubscriptionActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void cameraRollAsksPermissionThenOpensDesignWithTheFile() throws Exception {
        HomeActivity home = signIn(1);
        home.findViewById(R.id.ll_camera_roll).performClick();
        // ok in the source dialog chooses the camera, which first asks for the CAMERA permission.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is handed in directly once the permission is granted; grant result
        // 0 is PackageManager.PERMISSION_GRANTED.
        home.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera result carries a 64 px bitmap in its data extra, as a thumbnail capture does.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", noise(64)));
        // started() skips the picker intents and finds the design screen, whose image_path names
        // the saved photo.
        File taken = new File(started(DesignActivity.class).getStringExtra("image_path"));
        // A file of at least 1 KB shows the bitmap was written out in full.
        assertTrue(taken.length() >= 1024);

        // Gallery: a picture of 1 KB or more opens the design screen; a smaller one does not.
        for (int size : new int[]{64, 4}) {
            home.findViewById(R.id.ll_camera_roll).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
            Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            File file = noisyPng(size);
            shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            Intent design = started(DesignActivity.class);
            if (size == 64) {
                // Equal lengths show the picked file reached the design screen at its full size.
                assertEquals(file.length(), new File(design.getStringExtra("image_path")).length());
            } else {
                assertTrue(file.length() < 1024);
                assertNull(design);
            }
        }
    }

    // ---- helpers ----

    /** Signs a new user up through the API (plan 2 set the same way), then logs in from the app's start. */
    private HomeActivity signIn(int plan) throws Exception {
        // users and nanoTime together keep the address unique across tests and across runs against
        // the same server.
        String email = "ann" + (++users) + "-" + System.nanoTime() + "@mail.example";
        // register answers with the token under result.
        token = JsonParser.parseString(call("POST", "user/register", null,
                "name=Ann&email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret1"))
                .getAsJsonObject().getAsJsonObject("result").get("token").getAsString();
        // Only plan 2 needs a change after sign-up.
        if (plan == 2) call("PUT", "user", token, "subscription_plan=2");
        host.launch();
        // launch starts from the splash; 2.5 s of app time lets it move on to login for a
        // signed-out app.
        assertEquals(LoginActivity.class, host.settle(2500).getClass());
        host.type("edt_email", email);
        host.type("edt_pass", "secret1");
        host.click("tv_login");
        // The login itself goes through the form, so the app stores the session as a real user
        // would.
        return homeLoaded();
    }

    /** Home has loaded when user/home has filled the library or hidden its heading. */
    private HomeActivity homeLoaded() {
        // tv_photo_library is checked first because home's content may not be attached yet.
        // count() gives -1 with no adapter, so the first branch needs real items, while an empty
        // catalogue hides the heading instead.
        return (HomeActivity) until(() -> host.current() instanceof HomeActivity
                && host.current().findViewById(R.id.tv_photo_library) != null
                && (count(R.id.rv_photo_library) > 0 || host.view("tv_photo_library").getVisibility() == View.GONE));
    }

    private JsonObject me() throws IOException {
        // The user record sits under result, the same wrapper the register answer uses.
        return JsonParser.parseString(call("GET", "user", token, null)).getAsJsonObject().getAsJsonObject("result");
    }

    /**
     * Requests go to server, whichever backend is current, with paths relative to its base URL.
     * The form body is sent URL-encoded, and getInputStream throws IOException on an error status,
     * so a failed request fails the test.
     */
    private static String call(String method, String path, String auth, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // The token is sent as the whole header value, with no scheme before it.
        if (auth != null) c.setRequestProperty("Authorization", auth);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps the view and returns the screen it opens. */
    private Activity tap(View view) {
        // Comparing with the screen before the click also catches a screen that opens after a
        // delay; until() fails after 10 s if none opens.
        Activity before = host.current();
        view.performClick();
        return until(() -> host.current() != before);
    }

    private void pickTag(SearchImagesActivity search, String tag) {
        host.type("edt_search", tag);
        RecyclerView list = search.findViewById(R.id.rv_tags_suggestion);
        // Waiting until the first suggestion is exactly this tag keeps a list left over from
        // earlier text from being tapped.
        until(() -> list.getVisibility() == View.VISIBLE && count(R.id.rv_tags_suggestion) > 0
                && tag.equals(text(item(list, 0), R.id.tv_tag)));
        item(list, 0).findViewById(R.id.ll_main).performClick();
    }

    /** Runs the app until the condition holds, failing after 10 s of app time. */
    private Activity until(BooleanSupplier condition) {
        // 100 rounds of 100 ms give the 10 s; the condition is checked after each settle, never
        // before the first.
        for (int t = 0; t < 100; t++) {
            host.settle(100);
            if (condition.getAsBoolean()) return host.current();
        }
        // The failure names the current screen to show where the app stopped.
        throw new AssertionError("not reached on " + host.current().getClass().getSimpleName());
    }

    /**
     * -1 tells no adapter apart from an empty list, which gives 0.
     */
    private static int size(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private int count(int recyclerId) {
        // The lookup is in the current screen, so it gives -1 while another screen is on top or
        // before the list exists.
        RecyclerView list = host.current().findViewById(recyclerId);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private View item(RecyclerView list, int position) {
        // Scrolling first makes the list bind a holder, and the settle lets layout run; near the
        // end of a page this is also what makes screens ask for the next page, which the paging
        // tests rely on.
        list.scrollToPosition(position);
        host.settle(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no item " + position, holder);
        return holder.itemView;
    }

    private Intent next() {
        // Each call takes one intent off the application's queue, so the order of calls must match
        // the order in which screens start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** The next started activity of this class, passing over the others (the pickers). */
    private Intent started(Class<?> type) {
        // Drains started intents in order and drops those of other classes, such as pickers; it
        // returns null once the queue is empty, as the small-picture case expects.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    private static String file(String name) {
        // Turns the API base into the files base by replacing its /api/ segment, so a base ending
        // in /api/ with i00.png ends in /files/i00.png.
        return backend.getBaseUrl().replace("/api/", "/files/" + name);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static androidx.fragment.app.Fragment fragment(HomeActivity home) {
        // The tab fragments live in container_home, so this returns whichever tab is showing.
        return home.getSupportFragmentManager().findFragmentById(R.id.container_home);
    }

    /** Waits until the image view shows a picture whose lower middle has this colour. */
    private void shows(ImageView view, int colour) {
        // Samples x = width / 2 and y = height * 3 / 4, which for a 64 px picture is pixel (32,
        // 48), inside the magenta half noise() paints. A drawable that is not a bitmap counts as
        // not shown yet.
        until(() -> {
            Bitmap b = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
            return b != null && b.getPixel(b.getWidth() / 2, b.getHeight() * 3 / 4) == colour;
        });
    }

    private void assertDialog(String message) {
        // Also closes the dialog with ok, so the next check reads a newer dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, text(dialog.getWindow().getDecorView(), R.id.tv_message));
        dialog.findViewById(R.id.tv_ok).performClick();
    }

    private void assertProDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.pro_content), text(dialog.getWindow().getDecorView(), R.id.tv_message));
        // Cancel must close the dialog, so it is not showing afterwards.
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Seeding Random with the side makes each size give the same pixels every run. The lower half,
     * y >= side / 2, is solid magenta for shows(); the random upper half makes the PNG size grow
     * with the side.
     */
    private static Bitmap noise(int side) {
        Bitmap b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Random random = new Random(side);
        for (int x = 0; x < side; x++)
            for (int y = 0; y < side; y++)
                b.setPixel(x, y, y >= side / 2 ? Color.MAGENTA : Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
        return b;
    }

    private File noisyPng(int side) throws IOException {
        // Written to the app's files directory so a file Uri can stand as the picker result; the
        // quality value has no effect on lossless PNG.
        File file = new File(app.getFilesDir(), "pick" + side + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise(side).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
