/*
 * Drives the passcode sign-in screen against the server that AppHost starts. setUp connects with a
 * code whose business leads to AuthenticationActivity and opens that activity. Each test then
 * signs in, either by typing into the passcode field and tapping OK or by answering a QR scan. The
 * tests check the item kept as selected in MyApplication and in its preferences, and the dialog
 * shown for each failed sign-in. tearDown stops the server so the next test's startServer can
 * start a fresh one.
 */
package com.obtatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obtatia.activity.AuthenticationActivity;
import com.obtatia.activity.MainActivity;
import com.obtatia.activity.SplashScreenActivity;
import com.obtatia.application.MyApplication;
import com.obtatia.helper.StringHelper;
import com.obtatia.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Sign in with an item passcode. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
    private ApiServer server;
    private AuthenticationActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        Intent next = AppHost.connect("CONNECT-HARBOUR");
        // This connect code must lead to sign-in rather than straight to MainActivity, or the
        // tests would have no sign-in screen to use.
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        activity = AppHost.open(next);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String passcode) {
        ((EditText) activity.findViewById(R.id.txtPasscode)).setText(passcode);
        activity.findViewById(R.id.btnOK).performClick();
    }

    /**
     * Reads the message text of the dialog shown most recently, so each check sees the dialog its
     * own sign-in produced.
     */
    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void passcodeSignsInToItsItemAndTheNextStartKeepsIt() {
        signIn("5678");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        MyApplication app = MyApplication.getInstance();
        assertEquals("Dental Care", app.getSelectedItem().getName());
        assertEquals(app.getSelectedItem().getUuid(),
                app.getSharedPreferences(app.getMyPreferenceName(), Context.MODE_PRIVATE).getString("selected_item", null));

        // a restart selects the saved item again once the items are loaded, so no sign-in
        app.setSelectedItem(null);
        // A fresh splash screen with no item in memory can only go on to MainActivity if the saved
        // uuid is matched against the items it loads.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(MainActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        assertEquals("Dental Care", app.getSelectedItem().getName());
    }

    @Test
    public void scannedPasscodeHashSignsIn() {
        activity.findViewById(R.id.btnScanQR).performClick();
        // The scanned contents are already a hash, the form Item.getPasscode holds, so the test
        // expects them to match with no further hashing.
        AppHost.scan(activity, StringHelper.SHA1("9012PASSCODE_SALT_PLACEHOLDER"));
        assertEquals("Pharmacy", MyApplication.getInstance().getSelectedItem().getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyWrongOrItemlessSignInShowsItsDialog() {
        signIn("");
        assertEquals(activity.getString(R.string.authen_failed_check_passcode_desc), latestDialogMessage());

        signIn("0000");
        assertEquals(activity.getString(R.string.authen_failed_mismatch_passcode_desc), latestDialogMessage());

        // With no items loaded, a correct passcode has nothing to match, which gives the third
        // dialog.
        MyApplication.getInstance().setItems(new ArrayList<>());
        signIn("5678");
        assertEquals(activity.getString(R.string.authen_failed_device_has_no_selected_item_desc), latestDialogMessage());

        // None of the three failures may select an item or close the screen.
        assertNull(MyApplication.getInstance().getSelectedItem());
        assertFalse(activity.isFinishing());
    }
}
