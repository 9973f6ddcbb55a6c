package com.obtatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.obtatia.activity.AuthenticationActivity;
import com.obtatia.activity.MainActivity;
import com.obtatia.activity.SplashScreenActivity;
import com.obtatia.view.WelcomePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as a device would, against the back end it is pointed at (the stand-in server
 * that the README's start command runs), and prints each screen it shows until the welcome page
 * (or the item sign-in, which waits for a passcode).
 * Not part of the test run: mvn test -Dtest=AppExample -Dconnect.code=CODE
 *
 * The host's part only: it opens the launcher activity named in the manifest and every activity
 * the app starts, runs the main looper, taps "Scan QR" once when the app offers it and hands back
 * the connect code as the scanner's result, and gives the media player its media info.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        String connectCode = System.getProperty("connect.code", "CONNECT-RIVERSIDE");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Activity current = AppHost.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        String shown = "";
        boolean scanned = false;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String screen = describe(current.findViewById(android.R.id.content), "  ");
            if (!screen.equals(shown)) {
                System.out.println("== " + current.getClass().getSimpleName() + "\n" + screen);
                shown = screen;
            }
            if (current instanceof MainActivity && !AppHost.findViews(current.getWindow().getDecorView(), WelcomePage.class).isEmpty()) {
                System.out.println("== reached the welcome page");
                return;
            }
            if (current instanceof AuthenticationActivity) {
                System.out.println("== the sign-in screen waits for an item's passcode");
                return;
            }

            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && CaptureActivity.class.getName().equals(next.getComponent().getClassName())) {
                System.out.println("== scanner: hands back " + connectCode);
                shadowOf(current).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, connectCode));
            } else if (next != null) {
                current = AppHost.open(next);
            } else if (!scanned && current instanceof SplashScreenActivity && current.findViewById(R.id.btnScanQR).isShown()) {
                System.out.println("== tap Scan QR");
                current.findViewById(R.id.btnScanQR).performClick();
                scanned = true;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the app did not reach the welcome page in 30 s");
    }

    /** The visible views of a screen, one a line, with their texts. */
    private static String describe(View view, String indent) {
        if (!view.isShown()) {
            return "";
        }
        StringBuilder text = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView) {
            text.append(" \"").append(((TextView) view).getText()).append('"');
        }
        text.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
            }
        }
        return text.toString();
    }
}
