package com.obtatia;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.client.android.Intents;
import com.obtatia.activity.SplashScreenActivity;
import com.obtatia.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: the stand-in server on a free port with the app pointed at it,
 * the main looper run while the app talks to it, activities opened as Android opens them, and the
 * QR scanner's answer.
 */
public final class AppHost {
    private AppHost() {
    }

    public static ApiServer startServer() throws Exception {
        ApiServer server = ApiServer.start(0);
        System.setProperty("api.hostname", server.getURL());
        // media info for the click sound, as a device's media framework would give it
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start an activity and hands back its intent. */
    public static Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        waitUntil("an activity to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the activity an intent names, through its whole start. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Starts the app's launcher activity as a new device, connects it to the business of the
     * connect code and hands back the intent of the activity it opens once its survey is loaded.
     */
    public static Intent connect(String connectCode) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View scanButton = splash.findViewById(R.id.btnScanQR);
        waitUntil("the scan button", () -> scanButton.getVisibility() == View.VISIBLE);
        scanButton.performClick();
        scan(splash, connectCode);
        return nextStartedActivity();
    }

    /** All views of a type in the tree under root, in drawing order. */
    public static <T extends View> List<T> findViews(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findViews(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Answers the scan the activity asked for with the given QR code contents. */
    public static void scan(Activity activity, String contents) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a scan was asked for", request);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
    }
}
