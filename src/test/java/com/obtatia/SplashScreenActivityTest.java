/*
 * Drives SplashScreenActivity against an ApiServer on a free port to check four start-up flows.
 * They are first connection by scanning a business QR code, loading the configuration and
 * downloading each file of the survey once, the error shown when the server cannot be reached, and
 * sending cached answers at start. setUp starts a new server before each test and points
 * api.hostname at it, and tearDown stops it. MainActivity being started is used as the sign that
 * the splash screen finished its work.
 */
package com.obtatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obtatia.activity.MainActivity;
import com.obtatia.activity.SplashScreenActivity;
import com.obtatia.application.MyApplication;
import com.obtatia.model.Device;
import com.obtatia.model.DownloadObject;
import com.obtatia.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Connect the device, load the configuration, download the survey's files. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    /**
     * Started anew for each test, so the server's state, such as received answers and download
     * progress, does not carry over between tests.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newDeviceShowsItsIdAndConnectsByScanningItsBusinessCode() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View scanButton = splash.findViewById(R.id.btnScanQR);
        TextView message = splash.findViewById(R.id.lblMessage);
        AppHost.waitUntil("the scan button", () -> scanButton.getVisibility() == View.VISIBLE);
        // The message shows the device ID, 00007919; the server's download progress is also keyed
        // by this ID.
        assertTrue(message.getText().toString().startsWith("Device ID: 00007919"));

        scanButton.performClick();
        // An unknown code leaves the splash screen open with the server's error, and the scan
        // button can be used again.
        AppHost.scan(splash, "NOT-A-CONNECT-CODE");
        AppHost.waitUntil("the server's error", () -> message.getText().toString().startsWith("This QR code connects to no business."));

        scanButton.performClick();
        AppHost.scan(splash, "CONNECT-RIVERSIDE");
        // A valid code starts MainActivity and finishes the splash screen. It also stores a device
        // with the end-user selection method and an access token.
        assertEquals(MainActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(Device.SELECT_BY_ENDUSER, MyApplication.getInstance().getDevice().getEvaluationMethod());
        assertNotNull(MyApplication.getInstance().getAccessToken());
    }

    @Test
    public void configurationIsLoadedAndEveryFileDownloadedOnce() {
        AppHost.connect("CONNECT-RIVERSIDE");
        MyApplication app = MyApplication.getInstance();
        assertEquals(4, app.getItems().size());
        assertEquals(5, app.getIconTypes().get(0).getIcons().length);
        assertEquals(3, app.getSatisfaction().getQuestions().size());

        // 4 images, 4 item images, 5 icons, the click sound and the custom font
        List<DownloadObject> downloads = DownloadObject.getAllCached(app);
        // 15 records are expected: 4 + 4 + 5 + 1 + 1 as listed above. Each record's file must
        // exist under getCachePath at the name getLocalPathBySourceURL gives for its URL.
        assertEquals(15, downloads.size());
        for (DownloadObject download : downloads) {
            assertTrue(download.getUrl(), new File(app.getCachePath(), DownloadObject.getLocalPathBySourceURL(app, download.getUrl())).isFile());
        }
        // The server's progress for this device reports that all 15 files were downloaded.
        Map<String, String> progress = server.getDownloadProgress("00007919");
        assertEquals("finish", progress.get("state"));
        assertEquals("15", progress.get("total_file"));
        assertEquals("15", progress.get("downloaded_file"));

        // the next start connects by the saved device ID and downloads nothing again
        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The second start goes straight to MainActivity and hides the scan button. Because save
        // appends a record for each download, the count staying at 15 shows that nothing was
        // downloaded again.
        assertEquals(MainActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, again.findViewById(R.id.btnScanQR).getVisibility());
        assertEquals(15, DownloadObject.getAllCached(app).size());
    }

    @Test
    public void unreachableServerShowsTheNetworkError() {
        // The server is stopped before the activity starts, so the first request gets no
        // connection; that shows the timeout text and keeps the splash screen open.
        server.stop();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TextView message = splash.findViewById(R.id.lblMessage);
        String expected = splash.getString(R.string.error_network_timeout);
        AppHost.waitUntil("the network error", () -> message.getText().toString().equals(expected));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void answersLeftInTheCacheAreSentAtStart() {
        AppHost.connect("CONNECT-RIVERSIDE");
        MyApplication app = MyApplication.getInstance();
        // One leftover smiley answer set is put in the cache after connecting.
        app.getSharedPreferences(app.getPrefAnswerCachedName(), Context.MODE_PRIVATE).edit()
                .putString("offline_answer", "[{\"uuid\":\"left-over\",\"item\":\"i\",\"device\":\"d\",\"time\":\"t\",\"satisfaction\":\"s\","
                        + "\"answers\":[{\"question\":\"q\",\"business_smiley_layout_template\":\"b\",\"type\":\"smiley\",\"point\":3}]}]").commit();

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // By the time MainActivity is started, the server has received the leftover set and the
        // cache has been emptied to "[]".
        AppHost.nextStartedActivity();
        assertEquals("left-over", server.getAnswers().get(0).get("uuid"));
        assertEquals("[]", app.getSharedPreferences(app.getPrefAnswerCachedName(), Context.MODE_PRIVATE).getString("offline_answer", null));
    }
}
