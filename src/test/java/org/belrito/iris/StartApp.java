/*
 * Boots the app under Robolectric against a StandInServer on a local port, follows each activity
 * that finishes at once to the one it started, and records what the final window shows. start owns
 * the server and stops it in its finally block, so the port is freed even when launching fails.
 * launch builds one activity and drains the main looper before start checks whether it finished.
 * write then renders the decor view twice: as an indented text tree through the recursive tree,
 * and as a PNG.
 */
package org.belrito.iris;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.belrito.iris.util.AppPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Starts the app as Android would, with Robolectric as the host: the stand-in server on
 * 127.0.0.1 (port -Dstandin.port, any free one by default) as the app's server, the Application
 * of the manifest, then the manifest's launcher activity and whatever it hands on to. What the
 * window shows is written to target/start/window.png and, as a view tree, window.txt. Run it with
 * `mvn -B -ntp test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Integer.getInteger gives 0 when the property is unset, and port 0 lets the server take
        // any free port.
        StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 0));
        try {
            // Stored before any activity exists, so the app finds this server's URL as its server
            // address from its first start.
            AppPreferences.putString("uServerAdd", server.getUrl());
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // launch needs an explicit component; the launch intent of the package names the
            // manifest's launcher activity.
            Activity activity = launch(launch);
            // An activity that finishes at once hands on to the one it started.
            for (Intent next; activity.isFinishing()
                    && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // getNextStartedActivity removes the intent it returns, so each pass follows a new
                // start; the loop stops at an activity that is still running, or when a finishing
                // one started nothing.
                activity = launch(next);
            }
            write(activity, new File("target/start"));
        } finally {
            server.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the name in the intent; asSubclass throws ClassCastException if
        // that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, post-create, resume and makes the window visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs what the activity posted to the main looper while starting, so a finish or a
        // follow-up start has happened before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void write(Activity activity, File dir) throws Exception {
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        try (PrintWriter out = new PrintWriter(new File(dir, "window.txt"), "UTF-8")) {
            out.println(activity.getClass().getName());
            tree(root, "", out);
        }
        // A root that was never laid out has width and height 0, which createBitmap rejects, so
        // each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "window.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The window of " + activity.getClass().getSimpleName() + " is in " + dir.getAbsolutePath());
    }

    /**
     * Writes one line per visible view, indented two spaces deeper per level; a view that is
     * INVISIBLE or GONE is skipped together with all its children. For example, a visible
     * FrameLayout holding a TextView that shows Hi gives the lines FrameLayout and two spaces then
     * TextView "Hi".
     */
    private static void tree(View view, String indent, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.println(indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tree(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
