package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Stand-in for the Android host (the device that starts the app and its screens), over Robolectric:
 * starts the launcher activity from the manifest, runs the main looper with real time given to the
 * network, follows each activity the app starts, and draws the screen to a PNG. Tests and the
 * README's start command (StartApp) use it.
 */
public final class Host {
    private Activity current;

    /** Starts the activity that the manifest declares as MAIN/LAUNCHER. */
    public Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        return start(Class.forName(name).asSubclass(Activity.class), main);
    }

    /** Creates, starts and resumes an activity for the intent, as Android does. */
    public Activity start(Class<? extends Activity> type, Intent intent) {
        current = Robolectric.buildActivity(type, intent).setup().get();
        return current;
    }

    public Activity current() {
        return current;
    }

    /**
     * Runs the main looper for the given span of app time, letting network replies arrive, and
     * opens every activity the app starts meanwhile. Returns the activity in front.
     */
    public Activity settle(long millis) {
        // Time runs only in whole 50 ms steps, so a remainder under 50 ms is not run: 120 gives
        // two steps, or 100 ms.
        long end = millis / 50;
        for (long i = 0; i < end; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    // The activity that was in front stays resumed here, while Android pauses and
                    // stops it when another one starts.
                    start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return current;
    }

    /** The view with this id name in the dialog shown on top, else in the front activity. */
    public View view(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = current.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " in " + current.getClass().getSimpleName());
        }
        return view;
    }

    public void click(String idName) {
        view(idName).performClick();
    }

    public void type(String idName, String text) {
        ((TextView) view(idName)).setText(text);
    }

    /** Draws the front activity's window into a PNG file. */
    public File screenshot(File file) throws IOException {
        View root = current.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
