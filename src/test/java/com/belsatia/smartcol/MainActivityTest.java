/*
 * Tests MainActivity's permission handling at start, its deep link, its menu and its terminal
 * commands. A command is confirmed, sent as SN=<serial>&CM=<command>, and waits up to 60 seconds
 * for a reply starting with SCOL:, which is decoded into words shown in a message dialog; a
 * timeout closes the wait dialog with a failure message. Permission answers go through the
 * shadow's last request, in the order that answer checks.
 */
package com.belsatia.smartcol;

import static com.belsatia.smartcol.Phone.SERIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shorthands for the grant results handed to onRequestPermissionsResult.
     */
    static final int YES = PackageManager.PERMISSION_GRANTED;
    static final int NO = PackageManager.PERMISSION_DENIED;

    /** The answers to write storage, read storage, send SMS and receive SMS, in that order. */
    private static void answer(MainActivity main, int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Fails if MainActivity asks for other permissions or in another order, so each result
        // lines up with its permission.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS), Arrays.asList(request.requestedPermissions));
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void allowedOpensLoginOverTheMenu() {
        MainActivity main = Phone.launch();
        // Write storage denied with the other three allowed still goes on to login.
        answer(main, NO, YES, YES, YES);

        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNotNull(main.findViewById(R.id.SetupBtn));
        assertFalse(main.isFinishing());
    }

    @Test
    public void refusedCloses() {
        MainActivity main = Phone.launch();
        answer(main, NO, NO, NO, NO);
        assertTrue(main.isFinishing());

        main = Phone.launch();
        // Together with the first case: all denied, receive SMS denied, or both storage
        // permissions denied each close the app.
        answer(main, YES, YES, YES, NO);
        assertTrue(main.isFinishing());

        main = Phone.launch();
        answer(main, NO, NO, YES, YES);
        assertTrue(main.isFinishing());
    }

    @Test
    public void linkStartsThePackageOrItsStorePage() {
        // Registers a launcher activity only for com.example.other, so the other package resolves
        // to nothing.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Home";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);

        for (String pkg : new String[] {"com.example.other", "com.example.missing"}) {
            // An installed package has its launcher started, a missing one opens its store page,
            // and MainActivity finishes in both cases.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("smartcol://link?linkpackagename=" + pkg));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
            Intent started = shadowOf(main).getNextStartedActivity();
            if (pkg.equals("com.example.other")) {
                assertEquals("com.example.other.Home", started.getComponent().getClassName());
            } else {
                assertEquals(Uri.parse("market://details?id=com.example.missing"), started.getData());
            }
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        MainActivity main = Phone.login();
        // Buttons and screens pair up by index.
        int[] buttons = {R.id.SetupBtn, R.id.MenualBtn, R.id.ShopRegisterBtn, R.id.SecurityBtn};
        Class<?>[] screens = {LbPreferenceActivity.class, EnvirActivity.class, ShopRegisterActivity.class, SecurityActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Back asks to quit in a dialog, and yes finishes the activity.
        main.onBackPressed();
        Phone.idle();
        assertEquals(text(R.string.quit_title), shadowOf(Phone.dialog()).getTitle().toString());
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void terminalTestWithoutReplyFails() {
        MainActivity main = Phone.login();
        Phone.confirm(main.findViewById(R.id.VirtualTestBtn));

        assertEquals(Collections.singletonList("SN=" + SERIAL + "&CM=TEST"), Phone.sent());
        AlertDialog waiting = Phone.dialog();
        // The wait lasts exactly 60 seconds: still showing at 59, closed at 60.
        Phone.wait(59);
        assertTrue(waiting.isShowing());
        Phone.wait(1);
        assertFalse(waiting.isShowing());
        assertEquals(text(R.string.test_fail), Phone.message());
    }

    @Test
    public void systemCheckShowsTheResultsInWords() {
        MainActivity main = Phone.login();
        Phone.confirm(main.findViewById(R.id.SystemCheckBtn));
        assertEquals(Collections.singletonList("SN=" + SERIAL + "&CM=DIAG"), Phone.sent());

        // Each status code becomes a resource string except POWER, whose OK is shown as sent.
        Phone.reply("SCOL: POWER=OK&BATTERY=FULL&CDMA=WEAK&PSTN=NOCONNECT");
        assertEquals(main.getString(R.string.system_check_info, "OK", text(R.string.charging_full),
                text(R.string.weak_signal), text(R.string.no_connect)), Phone.message());
        // The result dialog keeps its title after another 60 seconds, so no timeout message
        // follows an answered command.
        Phone.wait(60);
        assertEquals(text(R.string.system_check), shadowOf(Phone.dialog()).getTitle().toString());
    }

    @Test
    public void systemCheckInfoKeepsUnknownCodesAndEarlierValues() {
        Phone.login();
        SystemCheckInfo info = new SystemCheckInfo();
        // A later message keeps fields it leaves out (POWER, PSTN), stores an unknown code such as
        // LOW as given, and turns known codes into words.
        info.decodeSystemStatusMsg("SCOL: POWER=OK&BATTERY=CHARGING&CDMA=GOOD&PSTN=OK");
        info.decodeSystemStatusMsg("SCOL: BATTERY=LOW&CDMA=NOSIGNAL");

        assertEquals("OK", info.systemCheckPowerResult);
        assertEquals("LOW", info.systemCheckBatteryResult);
        assertEquals(text(R.string.no_signal), info.systemCheckCDMAQResult);
        assertEquals(text(R.string.normal), info.systemCheckPSTNResult);
    }

    @Test
    public void upgradeRepliesEachGiveTheirMessage() {
        MainActivity main = Phone.login();
        String[] replies = {"LATEST", "UPDATING", "ACCEPT", "INVALID"};
        // Each reply word picks its message; the final round gets no reply and times out.
        int[] messages = {R.string.upgrade_latest, R.string.upgrade_updateing, R.string.upgrade_accept, R.string.upgrade_desc1};
        for (int i = 0; i < replies.length; i++) {
            Phone.confirm(main.findViewById(R.id.UpgradeBtn));
            assertEquals(Collections.singletonList("SN=" + SERIAL + "&CM=UPGRADE"), Phone.sent());
            Phone.reply("SCOL: " + replies[i]);
            assertEquals(text(messages[i]), Phone.message());
        }

        Phone.confirm(main.findViewById(R.id.UpgradeBtn));
        Phone.sent();
        Phone.wait(60);
        assertEquals(text(R.string.system_upgrade_fail), Phone.message());
    }

    @Test
    public void receiptJoinsThePartsAndSkipsOtherTexts() {
        MainActivity main = Phone.login();
        Phone.confirm(main.findViewById(R.id.SystemCheckBtn));
        Phone.sent();
        AlertDialog waiting = Phone.dialog();

        // A text without the SCOL: prefix is ignored and the wait dialog stays.
        Phone.reply("POWER=OK&BATTERY=FULL&CDMA=WEAK&PSTN=NOCONNECT");
        assertEquals(waiting, Phone.dialog());

        // A reply split over two messages is joined before decoding, so DISCHA plus RGING reads as
        // DISCHARGING.
        Phone.reply("SCOL: POWER=OK&BATTERY=DISCHA", "RGING&CDMA=GOOD&PSTN=OK");
        assertEquals(main.getString(R.string.system_check_info, "OK", text(R.string.discharging),
                text(R.string.good_signal), text(R.string.normal)), Phone.message());
    }
}
