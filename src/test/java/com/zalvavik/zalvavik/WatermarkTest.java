/*
 * Drives the app end to end under Robolectric with native graphics, checking the crop screen, the
 * watermark screen for free and pro users, saved and uploaded watermarks, save and share, and the
 * curved text view. The backend is started once for the whole class, and its base URL is published
 * through a system property before any test runs and cleared after all of them. Most tests start
 * with openDesign, which registers a user over HTTP, keeps that user's token in the token field,
 * logs in through the app's own login screen and opens the crop screen on a category image. call
 * and postWatermark send that token, so they need a registration first. Views are found by id
 * through host, dialogs and toasts through Robolectric shadows, and colours by drawing views into
 * bitmaps; waits on network replies go through until.
 */
package com.zalvavik.zalvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.app.R;
import com.braveRia.Typefaces;
import com.canhub.cropper.CropImageView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvavik.zalvavik.module.home.activity.HomeActivity;
import com.zalvavik.zalvavik.module.onboarding.activity.LoginActivity;
import com.zalvavik.zalvavik.module.save_share.activity.SaveShareActivity;
import com.zalvavik.zalvavik.module.watermark.activity.DesignActivity;
import com.zalvavik.zalvavik.module.watermark.activity.WatermarkBooPhotoAppActivity;
import com.zalvavik.zalvavik.module.watermark.activity.WatermarkFarmasiAppActivity;
import com.zalvavik.zalvavik.module.watermark.activity.WatermarkPhotoAppActivity;
import com.zalvavik.zalvavik.view.ArcTextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Crop, watermark, save and share, from the app's start against the backend replacement. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class WatermarkTest {
    /**
     * Shared by every test in the class and built once in startBackend; call, postWatermark and
     * the broken-image URLs all build their addresses from its getBaseUrl.
     */
    private static BackendServer backend;
    /**
     * Counts registrations in this class; together with System.nanoTime it keeps each test's email
     * unique, so a second registration never collides with an earlier user.
     */
    private static int users;
    /**
     * JUnit builds a new instance for each test method, so each test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * Set by openDesign from the registration reply. While it is null, call sends no Authorization
     * header.
     */
    private String token;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendServer.start(0);
        System.setProperty("api.base.url", backend.getBaseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        // Cleared so the URL of a stopped server does not stay visible to later test classes in
        // the same JVM.
        System.clearProperty("api.base.url");
    }

    @Before
    public void freshKeeper() throws Exception {
        BackendTest.resetKeeper();
    }

    // ---- crop ----

    @Test
    public void cropPresetsSetRatioAndHighlightThenNextOpensWatermarkWithTheCrop() throws Exception {
        // Plan 1 with no saved watermarks. The crop view must be showing and the plain design
        // image hidden before any preset is tried.
        openDesign(1, 0);
        CropImageView crop = (CropImageView) host.view("crop_image_view");
        assertEquals(View.VISIBLE, crop.getVisibility());
        assertEquals(View.GONE, host.view("iv_design").getVisibility());
        // The width of the whole image rect is in image pixels, so this holds only while the first
        // cat-nature image served is 300 pixels wide.
        assertEquals(300, crop.getWholeImageRect().width());
        // preset layout, its label, and the ratio it fixes (none: free-form)
        String[][] presets = {
                {"ll_no_crop", "tv_no_crop", ""}, {"ll_square", "tv_square", "1:1"},
                {"ll_9_16", "tv_9_16", "9:16"}, {"ll_16_9", "tv_16_9", "16:9"},
                {"ll_4_3", "tv_4_3", "4:3"}, {"ll_3_4", "tv_3_4", "3:4"},
                {"ll_insta_story", "tv_insta_story", "9:16"}, {"ll_insta", "tv_insta", "1:1"},
                {"ll_fb", "tv_fb", ""}, {"ll_fb_cover_photo", "tv_fb_cover_photo", "16:9"},
                {"ll_fb_group_photo", "tv_fb_group_cover_photo", "2:1"},
                {"ll_fb_event_photo", "tv_fb_event_cover_photo", "2:1"},
                {"ll_twitter_post", "tv_twitter_post", ""}, {"ll_twitter_header", "tv_twitter_header", "3:1"},
                {"ll_pinterest", "tv_pinterest", "2:3"}, {"ll_youtube_cover", "tv_youtube_cover", "6:2"}};
        // For each preset, the fixed-ratio flag must equal "ratio column not empty". For example,
        // ll_fb has "" and must leave cropping free-form. Ratios are compared as written, so
        // ll_youtube_cover must report 6 and 2, not 3 and 1.
        for (String[] preset : presets) {
            host.click(preset[0]);
            host.settle(100);
            assertEquals(preset[0], !preset[2].isEmpty(), crop.isFixAspectRatio());
            if (!preset[2].isEmpty()) {
                assertEquals(preset[0], preset[2], crop.getAspectRatio().first + ":" + crop.getAspectRatio().second);
            }
            assertTrue(crop.isShowCropOverlay());
            // Checks that the highlight is exclusive: only the clicked preset has a white label, a
            // white icon centre and the bg_black background, and every other preset shows black on
            // bg_white. The icon id comes from swapping tv_ for iv_, except tv_no_crop, whose icon
            // id is iv_no_Crop with a capital C.
            for (String[] other : presets) {
                // Reference comparison is enough because both loops walk the same array, so only
                // the clicked row is identical to preset.
                boolean chosen = other == preset;
                assertEquals(other[1], chosen ? Color.WHITE : Color.BLACK, ((TextView) host.view(other[1])).getCurrentTextColor());
                assertEquals(other[1], chosen ? Color.WHITE : Color.BLACK, centrePixel(host.view(other[1].equals("tv_no_crop") ? "iv_no_Crop" : other[1].replace("tv_", "iv_"))));
                assertEquals(other[0], chosen ? R.drawable.bg_black : R.drawable.bg_white,
                        shadowOf(host.view(other[0]).getBackground()).getCreatedFromResId());
            }
        }
        host.click("tv_next");
        Activity watermark = host.settle(500);
        assertEquals(WatermarkBooPhotoAppActivity.class, watermark.getClass());
        Bitmap saved = BitmapFactory.decodeFile(watermark.getIntent().getStringExtra("image_path"));
        // The last preset clicked is ll_youtube_cover at 6:2, so the saved crop must be about
        // three times as wide as it is high, within 0.05.
        assertEquals(3.0, saved.getWidth() / (double) saved.getHeight(), 0.05);

        // the same screen from a file (camera roll): the picture shows, no preset is highlighted
        Intent fromFile = new Intent(app(), DesignActivity.class).putExtra("image_path", watermark.getIntent().getStringExtra("image_path"));
        host.start(DesignActivity.class, fromFile);
        host.settle(300);
        crop = (CropImageView) host.view("crop_image_view");
        assertEquals(View.VISIBLE, crop.getVisibility());
        // Opened from a file path, the whole saved crop is loaded unscaled. A black tv_no_crop
        // label shows that the first preset is not highlighted.
        assertEquals(saved.getWidth(), crop.getWholeImageRect().width());
        assertEquals(Color.BLACK, ((TextView) host.view("tv_no_crop")).getCurrentTextColor());
        host.click("iv_design_back");
        assertTrue(host.current().isFinishing());

        // an image gone from the server, an answer that isn't an image, a file that isn't one:
        // the screen says so and its presets still work
        File notImage = new File(app().getCacheDir(), "not-an-image.jpg");
        // Text bytes under a .jpg name, so the name suggests an image but decoding must fail.
        java.nio.file.Files.write(notImage.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        // Three bad sources are tried. The first is a file URL made by swapping /api/ for /files/
        // in the base URL, so a base ending in /api/ gives /files/gone.jpg. The second is an API
        // address that answers with something other than an image. The third is the local text
        // file.
        Intent[] broken = {
                new Intent(app(), DesignActivity.class).putExtra("image_url", backend.getBaseUrl().replace("/api/", "/files/") + "gone.jpg"),
                new Intent(app(), DesignActivity.class).putExtra("image_url", backend.getBaseUrl() + "company"),
                new Intent(app(), DesignActivity.class).putExtra("image_path", notImage.getPath())};
        for (Intent intent : broken) {
            // Clears earlier toasts so the wait below can only be satisfied by a toast from this
            // intent.
            ShadowToast.reset();
            host.start(DesignActivity.class, intent);
            // Waits for both conditions, because the toast and the visible crop view can appear in
            // either order.
            until(() -> ShadowToast.getLatestToast() != null && host.view("crop_image_view").getVisibility() == View.VISIBLE);
            assertNotNull(ShadowToast.getTextOfLatestToast());
            // A preset must still fix the ratio even though no picture loaded.
            host.click("ll_square");
            assertTrue(((CropImageView) host.view("crop_image_view")).isFixAspectRatio());
        }
    }

    // ---- watermark, free user ----

    @Test
    public void freeUserGetsTheFreeStyleAndProLocksThenSharesTheResult() throws Exception {
        // Free plan. The crop result's path is kept for reopening the photo app's screen at the
        // end.
        String path = openWatermark(1, 0).getIntent().getStringExtra("image_path");

        RecyclerView styles = (RecyclerView) host.view("rv_styles");
        // A free user gets 10 style tiles; the pro test expects 9. Tile 0 carries no pro badge and
        // tile 1 does.
        assertEquals(10, styles.getAdapter().getItemCount());
        assertEquals(View.GONE, styles.getChildAt(0).findViewById(R.id.iv_pro).getVisibility());
        assertEquals(View.VISIBLE, styles.getChildAt(1).findViewById(R.id.iv_pro).getVisibility());
        assertEquals(View.VISIBLE, host.view("iv_saved_watermarks_pro").getVisibility());

        // Next with no style chosen yet must refuse with add_watermark_error.
        host.click("tv_next");
        assertEquals(app().getString(R.string.add_watermark_error), dialogMessage());
        // Each locked entry is tapped in turn. The dialog shadow is reset first, so dialogMessage
        // reads the dialog from this tap and not an earlier one.
        for (View locked : new View[]{styles.getChildAt(1).findViewById(R.id.iv_style),
                host.view("ll_saved_watermarks"), host.view("ll_remove_watermark")}) {
            ShadowDialog.reset();
            locked.performClick();
            assertEquals(app().getString(R.string.pro_content), dialogMessage());
        }
        // None of the locked taps may have shown the watermark frame.
        assertEquals(View.GONE, host.view("rl_style").getVisibility());

        // The free style shows the frame with its free layout, and the pro layout stays hidden.
        styles.getChildAt(0).findViewById(R.id.iv_style).performClick();
        assertEquals(View.VISIBLE, host.view("rl_style").getVisibility());
        assertEquals(View.VISIBLE, host.view("include_layout_free_style1").getVisibility());
        assertEquals(View.GONE, host.view("include_layout_style").getVisibility());
        // the colour picker stays a pro tool
        ShadowDialog.reset();
        host.click("ll_upload_watermark");
        assertEquals(app().getString(R.string.pro_content), dialogMessage());
        host.settle(200);
        // Settling first lets drawing finish before the screenshot is written under target.
        host.screenshot(new File("target/watermark-free.png"));

        host.click("tv_next");
        // The cast throws ClassCastException if the current screen is a different activity, before
        // the assertEquals on the next line runs.
        SaveShareActivity share = (SaveShareActivity) host.settle(1000);
        assertEquals(SaveShareActivity.class, share.getClass());
        File shot = new File(share.getIntent().getStringExtra("image_path"));
        assertTrue(shot.length() > 0);
        assertNotNull(((ImageView) host.view("iv_save_share")).getDrawable());
        host.screenshot(new File("target/save-share.png"));

        host.click("btn_save");
        assertEquals(app().getString(R.string.ss_saved), ShadowToast.getTextOfLatestToast());
        host.click("btn_share");
        // Share starts a chooser that wraps an ACTION_SEND intent, and that intent must carry the
        // picture as EXTRA_STREAM.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        host.click("tv_save_share_back");
        assertTrue(share.isFinishing());

        // the photo app's screen (another flavour's): the second free style keeps its own art when tinted
        host.start(WatermarkPhotoAppActivity.class, new Intent(app(), WatermarkPhotoAppActivity.class).putExtra("image_path", path));
        // The list is scrolled first, because tile reads a view holder that exists only for
        // laid-out positions.
        tile((RecyclerView) host.view("rv_styles"), 1, R.id.iv_style).performClick();
        ImageView art = host.view("include_layout_free_style2").findViewById(R.id.iv_watermark_text);
        assertEquals(R.drawable.style_free_photo2, shadowOf(art.getDrawable()).getCreatedFromResId());
    }

    // ---- watermark, pro user ----

    @Test
    public void proUserEditsEachTextWithinItsFontAndLimitColoursDragsAndSavesTheWatermark() throws Exception {
        // Plan 2 is set through the API before the app starts, so the app sees a pro user from
        // login onward.
        WatermarkBooPhotoAppActivity wm = openWatermark(2, 0);
        RecyclerView styles = (RecyclerView) host.view("rv_styles");
        assertEquals(9, styles.getAdapter().getItemCount());
        // getChildCount counts only tiles currently laid out, so only the visible part of the 9
        // tiles is checked here.
        for (int i = 0; i < styles.getChildCount(); i++) {
            assertEquals(View.GONE, styles.getChildAt(i).findViewById(R.id.iv_pro).getVisibility());
        }
        assertEquals(View.GONE, host.view("iv_saved_watermarks_pro").getVisibility());

        // style position, text id, initial text, font, length limit (strings by name)
        Object[][] texts = {
                {0, "tv_style0_farmasi_text1", "static_your_name", "olivia_regular", 35},
                {1, "tv_style3_farmasi_text1", "static_name_cap", "olivia_regular", 35},
                {1, "tv_style3_farmasi_text2", "static_web", "notosans_black", 35},
                {2, "tv_style2_farmasi_text1", "static_your", "abhaya_libre_extra_bold", 20},
                {2, "tv_style2_farmasi_text2", "static_name", "euphoria_script_regular", 20},
                {2, "tv_style2_farmasi_text3", "static_www_web", "notosans_extra_light", 35},
                {3, "tv_style1_farmasi_text1", "static_your_name", "olivia_regular", 35},
                {4, "tv_style4_farmasi_text1", "static_yn", "abhaya_libre_extra_bold", 5},
                {4, "tv_style4_farmasi_text2", "static_your_name", "lane_narrow", 35},
                {4, "tv_style4_farmasi_text3", "static_www_web", "notosans_extra_light", 35},
                {5, "tv_style5_farmasi_text1", "static_your_name", "league_script", 35},
                {5, "tv_style5_farmasi_text2", "static_since", "abhaya_libre_regular", 35},
                {6, "tv_style6_farmasi_text1", "static_your_name", "poppins_medium", 35},
                {7, "tv_style7_farmasi_text1", "static_your_name", "abhaya_libre_regular", 35},
                {7, "tv_style7_farmasi_text2", "static_business", "abhaya_libre_regular", 35},
                {8, "tv_style8_farmasi_text1", "static_your", "notosans_extra_bold", 35},
                {8, "tv_style8_farmasi_text2", "static_watermark", "notosans_extra_light", 35}};
        TextView edit = (TextView) host.view("edt_watermark");
        // The string is 52 characters long and the highest limit is 35, so substring(0, limit + 1)
        // is always in range. For limit 5 the test types "ABCDEF" and expects the toast with "(5)"
        // and the field cut back to "ABCDE".
        String longText = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for (Object[] t : texts) {
            String name = (String) t[1];
            int limit = (Integer) t[4];
            tile(styles, (Integer) t[0], R.id.iv_style).performClick();
            // The layout id is derived from the position: 0 maps to include_layout_style, and any
            // other position n maps to include_layout_style followed by n, such as
            // include_layout_style4.
            assertEquals(name, View.VISIBLE, host.view("include_layout_style" + (t[0].equals(0) ? "" : t[0])).getVisibility());
            // For style 0 the free layout must be hidden; for the others the base
            // include_layout_style, which style 0 uses, must be hidden.
            assertEquals(View.GONE, host.view((Integer) t[0] == 0 ? "include_layout_free_style1" : "include_layout_style").getVisibility());
            TextView text = (TextView) host.view(name);
            assertEquals(name, string((String) t[2]), plain(text));
            text.performClick();
            assertEquals(View.VISIBLE, host.view("rl_enter_text").getVisibility());
            // Identity comparison: the editor must use the same Typeface instance that
            // Typefaces.get returns for the font name, which is looked up from string resources.
            assertTrue(name, Typefaces.get(wm, string((String) t[3])) == edit.getTypeface());
            edit.setText(longText.substring(0, limit + 1));
            assertEquals(name, wm.getString(R.string.limit_reached) + "(" + limit + ") " + wm.getString(R.string.limit_reached2), ShadowToast.getTextOfLatestToast());
            assertEquals(name, longText.substring(0, limit), edit.getText().toString());
            host.click("tv_done");
            assertEquals(View.GONE, host.view("rl_enter_text").getVisibility());
            // Done writes the cut-down text back to the tapped view. plain ignores any no-break
            // padding.
            assertEquals(name, longText.substring(0, limit), plain(text));
        }
        // a tap opens the editor once, on release, not on the press
        tile(styles, 0, R.id.iv_style).performClick();
        View first = host.view("tv_style0_farmasi_text1");
        // The press alone must not open the editor; only the release does.
        touch(first, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(View.GONE, host.view("rl_enter_text").getVisibility());
        touch(first, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.VISIBLE, host.view("rl_enter_text").getVisibility());
        host.click("tv_done");
        // style 2 again: Enter writes the text back, but not a blank one
        tile(styles, 2, R.id.iv_style).performClick();
        TextView name = (TextView) host.view("tv_style2_farmasi_text2");
        name.performClick();
        // Enter on blank text leaves the editor open; Enter on real text closes it. The stored
        // text then gets a leading no-break space.
        edit.setText("   ");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.VISIBLE, host.view("rl_enter_text").getVisibility());
        edit.setText("Anna Lee");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.GONE, host.view("rl_enter_text").getVisibility());
        assertEquals("\u00a0Anna Lee", name.getText().toString());

        // colour from the seek bar, then picked from the photo
        host.click("ll_color");
        host.settle(100);
        View bar = host.view("color_seek_bar");
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The press is at three eighths of the bar's width and halfway down, which must give a
        // colour other than black. All three texts of style 2 take that colour.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 3 / 8f, bar.getHeight() / 2f);
        int barColour = ((com.divyanshu.colorseekbar.ColorSeekBar) bar).getColor();
        assertNotEquals(Color.BLACK, barColour);
        for (String id : new String[]{"tv_style2_farmasi_text1", "tv_style2_farmasi_text2", "tv_style2_farmasi_text3"}) {
            assertEquals(barColour, ((TextView) host.view(id)).getCurrentTextColor());
        }
        host.settle(200);
        host.screenshot(new File("target/watermark-pro.png"));
        host.click("ll_upload_watermark");
        host.settle(100);
        View picker = host.view("image_color_picker");
        assertEquals(View.VISIBLE, picker.getVisibility());
        Bitmap photo = BitmapFactory.decodeFile(wm.getIntent().getStringExtra("image_path"));
        // The picker's centre is assumed to map to the photo's centre, so a press, move and
        // release there must give the name text the photo's middle pixel.
        int photoColour = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        float cx = picker.getWidth() / 2f, cy = picker.getHeight() / 2f;
        touch(picker, MotionEvent.ACTION_DOWN, cx, cy);
        touch(picker, MotionEvent.ACTION_MOVE, cx, cy);
        touch(picker, MotionEvent.ACTION_UP, cx, cy);
        assertEquals(photoColour, name.getCurrentTextColor());
        assertEquals(View.VISIBLE, host.view("iv_magnifier").getVisibility());
        // The magnifier is placed 100 pixels to the left of the touch point, within half a pixel.
        assertEquals(cx - 100, host.view("iv_magnifier").getX(), 0.5);

        // drag with one finger, scale with two, where no text is
        host.click("ll_styles");
        assertEquals(View.GONE, picker.getVisibility());
        View frame = host.view("rl_style");
        float x0 = frame.getTranslationX(), y0 = frame.getTranslationY();
        // Points are in the frame's own coordinates. Moving from (900,300) to (1000,340) must
        // shift the translation by exactly 100 and 40.
        touch(frame, MotionEvent.ACTION_DOWN, 900, 300);
        touch(frame, MotionEvent.ACTION_MOVE, 1000, 340);
        touch(frame, MotionEvent.ACTION_UP, 1000, 340);
        assertEquals(x0 + 100, frame.getTranslationX(), 0.5);
        assertEquals(y0 + 40, frame.getTranslationY(), 0.5);
        touch(frame, MotionEvent.ACTION_DOWN, 900, 300);
        // The action packs pointer index 1 into the index bits of ACTION_POINTER_DOWN. The two
        // fingers start 100 apart and move to 200 apart, so the scale must double to 2.
        touch(frame, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 900, 300, 1000, 300);
        touch(frame, MotionEvent.ACTION_MOVE, 850, 300, 1050, 300);
        assertEquals(2f, frame.getScaleX(), 0.01);
        touch(frame, MotionEvent.ACTION_UP, 850, 300);

        // Next offers to save the watermark first: Save posts it, then goes on
        host.click("tv_next");
        assertEquals(wm.getString(R.string.save_watermark), dialogMessage());
        answer(R.id.tv_ok);
        until(() -> "Watermark saved".equals(dialogMessage()));
        assertEquals(1, watermarksOnServer());
        answer(R.id.tv_ok);
        assertEquals(SaveShareActivity.class, host.settle(500).getClass());

        // the Farmasi screen (another flavour's): editing the script name again keeps one leading gap
        host.start(WatermarkFarmasiAppActivity.class, new Intent(app(), WatermarkFarmasiAppActivity.class).putExtra("image_path", wm.getIntent().getStringExtra("image_path")));
        tile((RecyclerView) host.view("rv_styles"), 2, R.id.iv_style).performClick();
        TextView script = (TextView) host.view("tv_style2_farmasi_text2");
        TextView scriptEdit = (TextView) host.view("edt_watermark");
        script.performClick();
        scriptEdit.setText("Anna Lee");
        host.click("tv_done");
        script.performClick();
        assertEquals("Anna Lee", scriptEdit.getText().toString());
        host.click("tv_done");
        assertEquals("\u00a0Anna Lee", script.getText().toString());
    }

    @Test
    public void proUserPagesUsesAndDeletesSavedWatermarksUploadsAndRemovesOwn() throws Exception {
        // Twelve watermarks are posted before launch. The panel loads 10 at first, and scrolling
        // to position 9 loads the remaining 2.
        WatermarkBooPhotoAppActivity wm = openWatermark(2, 12);
        host.click("ll_saved_watermarks");
        host.settle(300);
        assertEquals(View.VISIBLE, host.view("card_view").getVisibility());
        RecyclerView saved = (RecyclerView) host.view("rv_saved_watermarks");
        assertEquals(10, saved.getAdapter().getItemCount());
        saved.scrollToPosition(9);
        until(() -> saved.getAdapter().getItemCount() == 12);
        assertEquals(12, saved.getAdapter().getItemCount());
        // back on the screen (resumed): the panel shows only what a tap can pick, then reloads
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(wm);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(wm);
        assertEquals(wm.savedWatermarkList.size(), saved.getAdapter().getItemCount());
        until(() -> saved.getAdapter().getItemCount() == 10);
        saved.scrollToPosition(9);
        until(() -> saved.getAdapter().getItemCount() == 12);

        // delete one: cancel keeps it, OK deletes it on the server and in the list
        String first = wm.savedWatermarkList.get(0).getId();
        tile(saved, 9, R.id.iv_close).performClick();
        assertEquals(wm.getString(R.string.delete_watermark_msg), dialogMessage());
        // Cancel must leave all 12 on the server.
        answer(R.id.tv_cancel);
        assertEquals(12, watermarksOnServer());
        // one already gone from the server: the app says so and keeps its list
        call("DELETE", "watermark/" + wm.savedWatermarkList.get(9).getId(), null);
        tile(saved, 9, R.id.iv_close).performClick();
        answer(R.id.tv_ok);
        until(() -> "No such watermark".equals(dialogMessage()));
        assertEquals(12, saved.getAdapter().getItemCount());
        // After the app deletes item 0, the server holds 10 (12 minus one direct delete and one
        // from the app). The list holds 11, because it still shows the entry deleted directly on
        // the server.
        tile(saved, 0, R.id.iv_close).performClick();
        answer(R.id.tv_ok);
        until(() -> "Watermark deleted".equals(dialogMessage()));
        assertEquals(10, watermarksOnServer());
        assertEquals(11, saved.getAdapter().getItemCount());
        assertNotEquals(first, wm.savedWatermarkList.get(0).getId());

        // use one: it shows as the watermark image
        tile(saved, 0, R.id.iv_style).performClick();
        host.settle(1000);
        assertEquals(View.GONE, host.view("card_view").getVisibility());
        assertWatermarkImageShown();

        // remove it: cancel keeps it, OK removes it
        host.click("ll_remove_watermark");
        assertEquals(wm.getString(R.string.remove_watermark_warning), dialogMessage());
        answer(R.id.tv_cancel);
        assertEquals(View.VISIBLE, host.view("rl_style").getVisibility());
        host.click("ll_remove_watermark");
        answer(R.id.tv_ok);
        assertEquals(View.GONE, host.view("rl_style").getVisibility());
        // Once the watermark is removed, the same entry is relabelled for uploading.
        assertEquals(wm.getString(R.string.upload_watermark), ((TextView) host.view("tv_remove_watermark")).getText().toString());

        // upload one from the camera: the permission is asked, granted, the camera answers
        host.click("ll_remove_watermark");
        assertEquals(wm.getString(R.string.dlg_photo_source), dialogMessage());
        // In the photo-source dialog, OK chooses the camera; further down, cancel chooses the
        // gallery.
        answer(R.id.tv_ok);
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(wm).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(android.Manifest.permission.CAMERA);
        // The permission result is delivered by hand, with request code 2, after the grant is
        // recorded on the application shadow.
        wm.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(wm).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera answer carries the 360 by 120 bitmap in the "data" extra, so the shown image
        // must be 3:1.
        shadowOf(wm).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", watermarkArt()));
        host.settle(500);
        assertWatermarkImageShown();

        // and from the gallery, after removing that one
        host.click("ll_remove_watermark");
        // Removes the camera watermark first, so the entry offers upload again.
        answer(R.id.tv_ok);
        host.click("ll_remove_watermark");
        answer(R.id.tv_cancel);
        Intent gallery = shadowOf(wm).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/7");
        // The content URI is backed by the PNG bytes of the same 3:1 picture, so the gallery path
        // can be checked the same way as the camera path.
        shadowOf(wm.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(png(watermarkArt())));
        shadowOf(wm).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        host.settle(500);
        assertWatermarkImageShown();

        // an uploaded watermark goes straight on to save and share
        host.click("tv_next");
        // With an uploaded watermark, Next must go directly to save and share, with no save
        // prompt.
        assertEquals(SaveShareActivity.class, host.settle(500).getClass());
    }

    // ---- curved text ----

    @Test
    public void arcTextViewDrawsItsTextAcrossTheTopOfItsCircle() {
        // Built the way inflation builds it, with an empty attribute set. On a 300 by 300 canvas,
        // more than 50 text pixels must fall in the top half and none in rows 180 to 299.
        ArcTextView inflated = new ArcTextView(app(), Robolectric.buildAttributeSet().build());
        inflated.setText("Watermark");
        inflated.setTextColor(Color.BLACK);
        Bitmap drawn = draw(inflated, 300, 300);
        assertTrue("nothing drawn", inked(drawn, 0, 150) > 50);
        assertEquals(0, inked(drawn, 180, 300));

        // made from code: its own circle (centre 230,350, radius 150) outlined in light grey
        ArcTextView made = new ArcTextView(app(), "fonts/AbhayaLibreRegular.ttf");
        made.setText("Watermark");
        drawn = draw(made, 400, 520);
        // At (380,350) the pixel is the circle's rightmost point: centre x 230 plus radius 150
        // gives 380. Setting the alpha bits to full makes anti-aliased transparency irrelevant
        // when comparing with LTGRAY.
        assertEquals(Color.LTGRAY, drawn.getPixel(380, 350) | 0xff000000);
        assertTrue(inked(drawn, 0, 350) > 50);
        // The text stays above the centre row 350; rows 380 to 519 must carry none.
        assertEquals(0, inked(drawn, 380, 520));
    }

    private static Bitmap draw(View view, int width, int height) {
        // Exact measure specs fix the size before layout, so the view draws at the requested width
        // and height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many pixels between these rows have black text drawn on them. */
    private static int inked(Bitmap bitmap, int fromRow, int toRow) {
        // Rows run from fromRow inclusive to toRow exclusive across the full width. A pixel counts
        // when it is not fully transparent and its red part is below 100, so the LTGRAY outline
        // (red 204) is never counted.
        int count = 0;
        for (int y = fromRow; y < toRow; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 0 && Color.red(pixel) < 100) count++;
            }
        }
        return count;
    }

    // ---- helpers ----

    /** Runs the app until the condition holds (network replies arrive in real time), at most 20 s of app time. */
    private Activity until(java.util.function.BooleanSupplier condition) {
        // 80 steps of 250 ms give the 20 s limit. The current activity is returned whether or not
        // the condition came true, so the caller's own assertion reports a timeout.
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) host.settle(250);
        return host.current();
    }

    /** The text as shown, its no-break spaces as plain ones, trimmed. */
    private static String plain(TextView text) {
        return text.getText().toString().replace('\u00a0', ' ').trim();
    }

    private static void answer(int button) {
        // If the latest dialog has no view with that id, findViewById returns null and the click
        // throws.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** A view of the list's item at pos, scrolled into sight. */
    private View tile(RecyclerView list, int pos, int id) {
        list.scrollToPosition(pos);
        // Settling lets the list lay out the scrolled position; findViewHolderForAdapterPosition
        // returns null for a position that is not laid out.
        host.settle(100);
        return list.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    private static String string(String name) {
        // Resolves a string resource by its name. An unknown name gives id 0, and getString then
        // throws Resources.NotFoundException.
        return app().getString(app().getResources().getIdentifier(name, "string", app().getPackageName()));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        TextView message = dialog.findViewById(R.id.tv_message);
        // Returns null when the latest dialog has no tv_message view, so comparing against an
        // expected message fails instead of throwing.
        return message == null ? null : message.getText().toString();
    }

    /**
     * Signs a new user up (plan 2 through PUT user/) with some saved watermarks, logs in from the
     * app's start, opens the crop screen on a category image.
     */
    private DesignActivity openDesign(int plan, int savedWatermarks) throws Exception {
        // The registration reply's result.token authenticates every later call and postWatermark.
        // Saved watermarks are posted before launch, so they already exist when the app first
        // loads them.
        String email = "wm" + (++users) + "-" + System.nanoTime() + "@mail.example";
        token = call("POST", "user/register", "name=Wm+User&email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret1")
                .getAsJsonObject("result").get("token").getAsString();
        if (plan == 2) call("PUT", "user/", "subscription_plan=2");
        for (int i = 0; i < savedWatermarks; i++) postWatermark(png(watermarkArt()));
        host.launch();
        // The app's start screen must lead to the login screen within 2500 ms of app time; after
        // login, the test waits for the home screen.
        assertEquals(LoginActivity.class, host.settle(2500).getClass());
        host.type("edt_email", email);
        host.type("edt_pass", "secret1");
        host.click("tv_login");
        assertEquals(HomeActivity.class, until(() -> host.current() instanceof HomeActivity).getClass());
        // Fetches the newest first page of cat-nature through the API and opens the crop screen on
        // its first image's URL.
        String url = call("GET", "image/list/cat-nature?skip=0&limit=10&sort=-1", null)
                .getAsJsonObject("result").getAsJsonArray("images").get(0).getAsJsonObject().get("image").getAsString();
        host.start(DesignActivity.class, new Intent(app(), DesignActivity.class).putExtra("image_url", url));
        return (DesignActivity) until(() -> ((CropImageView) host.view("crop_image_view")).getVisibility() == View.VISIBLE);
    }

    /** The colour at the middle of the view as drawn. */
    private static int centrePixel(View view) {
        // Uses the view's current laid-out size; a view with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** The own or saved watermark (a 3:1 picture, unlike the placeholder) is shown in the frame. */
    private void assertWatermarkImageShown() {
        assertEquals(View.VISIBLE, host.view("rl_style").getVisibility());
        assertEquals(View.VISIBLE, host.view("iv_watermark").getVisibility());
        ImageView image = (ImageView) host.view("iv_watermark");
        // The wait needs exact integer 3:1, which the 360 by 120 art meets; the assertion after it
        // allows 0.01.
        until(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 3 * image.getDrawable().getIntrinsicHeight());
        assertEquals(3.0, image.getDrawable().getIntrinsicWidth() / (double) image.getDrawable().getIntrinsicHeight(), 0.01);
        assertEquals(app().getString(R.string.remove_watermark), ((TextView) host.view("tv_remove_watermark")).getText().toString());
    }

    private static void touch(View view, int action, float... xy) {
        // Each x,y pair becomes one pointer, with ids 0 to n-1. An odd trailing value is dropped
        // by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The down time equals the event time. The fixed arguments give meta state 0, button state
        // 0, precisions of 1, device 0, edge flags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // Recycled only after dispatch returns, so a view must not keep the event.
        event.recycle();
    }

    /** A picture for an own watermark: a word on a plain ground. */
    private static Bitmap watermarkArt() {
        // 360 by 120 gives exactly 3:1, the ratio that assertWatermarkImageShown and the upload
        // checks rely on.
        Bitmap art = Bitmap.createBitmap(360, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(art);
        canvas.drawColor(Color.rgb(250, 240, 200));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(120, 30, 60));
        paint.setTextSize(64);
        canvas.drawText("MY MARK", 20, 85, paint);
        return art;
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private int watermarksOnServer() throws Exception {
        // At most 100 are listed, so counts above 100 would read as 100.
        return call("GET", "watermark?skip=0&limit=100", null).getAsJsonObject("result").getAsJsonArray("watermarkList").size();
    }

    /** openDesign, then Next to the watermark screen, past its info dialog. */
    private WatermarkBooPhotoAppActivity openWatermark(int plan, int savedWatermarks) throws Exception {
        openDesign(plan, savedWatermarks);
        host.click("tv_next");
        // The watermark screen opens with an info dialog, which must be confirmed before its
        // controls are used.
        WatermarkBooPhotoAppActivity wm = (WatermarkBooPhotoAppActivity) host.settle(1000);
        assertEquals(wm.getString(R.string.watermark_info), dialogMessage());
        answer(R.id.tv_ok);
        return wm;
    }

    private void postWatermark(byte[] image) throws Exception {
        // Needs token from an earlier registration, since the Authorization header is set without
        // a null check.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.getBaseUrl() + "watermark").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=wmtest");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The multipart body is written by hand: the boundary line, the part headers, a blank
            // line, the PNG bytes, then the closing boundary ending in two dashes.
            out.write("--wmtest\r\nContent-Disposition: form-data; name=\"image\"; filename=\"w.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.write(image);
            out.write("\r\n--wmtest--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    private JsonObject call(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", token);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Replies with status 400 or above are read from the error stream, so error answers are
        // parsed as JSON too.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
