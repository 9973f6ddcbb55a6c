/*
 * Checks the ways the app starts that begin outside any screen: the boot broadcast, the
 * boot-waiting screen that boot can lead to, and the package-replaced broadcasts. broadcast sends
 * an intent to the receivers registered in the manifest and runs the main looper so that they run.
 * It then returns the next activity the application was asked to start, or null if there was none.
 * Receivers whose filter Robolectric cannot match are called directly through onReceive. The
 * update path is detected through its message in ShadowLog under the tag LOG.
 */
package com.obtatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.obtatia.activity.BootWaitingActivity;
import com.obtatia.activity.SplashScreenActivity;
import com.obtatia.service.UpdateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Start on boot, boot wait, app updated. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private static Intent broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so without this idle no started activity would be
        // recorded yet.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootOpensSplashScreenOrOnT95UProBootWaiting() {
        Intent started = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("RUN ON BOOTED", ShadowToast.getTextOfLatestToast());
        assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
        // Starting an activity from a receiver's context, outside any activity, requires
        // FLAG_ACTIVITY_NEW_TASK, so the test expects that flag on the intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Setting Build.MODEL to the model that the receiver singles out switches the boot path
        // from the splash screen to BootWaitingActivity.
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "T95UPRO");
        assertEquals(BootWaitingActivity.class.getName(), broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)).getComponent().getClassName());
    }

    @Test
    public void otherBroadcastOnlyToasts() {
        // The receiver is called directly with an action it does not act on; the test expects the
        // toast to show but no activity to start.
        new com.obtatia.receiver.BootLoadedReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RUN ON BOOTED", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void bootWaitingShowsInitializingThenSplashScreenAfterTenSeconds() {
        BootWaitingActivity activity = Robolectric.buildActivity(BootWaitingActivity.class).setup().get();
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        assertEquals("Initializing", AppHost.findViews(hud.getWindow().getDecorView(), TextView.class).get(0).getText().toString());

        // At nine seconds nothing has started yet; one more second reaches the ten-second delay,
        // when the screen starts the splash screen and finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Reports whether the update message was logged since the last clear, then clears the log so
     * that each later check sees only its own broadcast.
     */
    private static boolean updateRan() {
        boolean ran = ShadowLog.getLogsForTag("LOG").stream().anyMatch(log -> log.msg.equals("Current app updated"));
        ShadowLog.clear();
        return ran;
    }

    @Test
    public void packageReplacedRunsOnUpdateForThisAppOnly() {
        ShadowLog.clear();
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(updateRan());

        // Robolectric drops the <data> of a manifest receiver's filter, so the legacy receiver is
        // handed its broadcast directly
        Application app = RuntimeEnvironment.getApplication();
        new UpdateReceiver.LegacyUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.obtatia")));
        assertTrue(updateRan());

        // A package: URI that names another app must not run the update, so the test expects it to
        // run only for this app's own package.
        new UpdateReceiver.LegacyUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertFalse(updateRan());
    }
}
