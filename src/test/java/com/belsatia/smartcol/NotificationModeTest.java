/*
 * Runs the app with Common.NOTI_SMS_RECV set, where terminal replies come in as notifications of
 * the SMS app rather than as received SMS. A stub contacts provider answers every query with one
 * named contact, and a notification titled with either that number or that name is taken as a
 * reply, while one from another number is not. The flag is static, so @Before sets it and @After
 * clears it for the other test classes.
 */
package com.belsatia.smartcol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.belsatia.customadapter.Common;
import com.belsatia.customadapter.NotificationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationModeTest {
    /** The phone book, as the phone's contacts provider serves it. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row whatever the URI or selection; addRow throws unless the projection
            // has exactly two columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"Terminal", "010-9999-8888"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void notificationMode() {
        Common.NOTI_SMS_RECV = true;
        // Registers the stub under the contacts authority so the app's lookups reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void smsMode() {
        // Puts the shared static flag back to SMS mode.
        Common.NOTI_SMS_RECV = false;
    }

    /** The terminal's reply, posted as the SMS app's notification and passed to the bound listener. */
    private static void notify(NotificationListener listener, String title, String text) {
        Notification notification = new Notification();
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putString(Notification.EXTRA_TEXT, text);
        // The notification comes from the messaging package; the looper then runs so the app's
        // handling shows in dialogs.
        listener.onNotificationPosted(new StatusBarNotification("com.android.messaging", "com.android.messaging", 1, null,
                Process.myUid(), Process.myPid(), notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        Phone.idle();
    }

    @Test
    public void mainActivityAsksForContactsInsteadOfSmsReceipt() {
        MainActivity main = Phone.launch();

        // In this mode the fourth permission is read contacts instead of receive SMS.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void loginAsksForNotificationAccess() {
        MainActivity main = Phone.startMain();
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Phone.idle();
        // Without notification access, login first explains and on yes opens the listener
        // settings.
        assertEquals(screen.getString(R.string.notialarm_set_desc), Phone.message());
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());

        AlertDialog asked = Phone.dialog();
        // Once the listener is enabled in secure settings, a fresh login adds no dialog, so the
        // latest dialog is still the earlier one.
        Settings.Secure.putString(screen.getContentResolver(), "enabled_notification_listeners",
                screen.getPackageName() + "/" + NotificationListener.class.getName());
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        Phone.idle();
        assertSame(asked, Phone.dialog());
    }

    @Test
    public void repliesComeThroughTheNotificationListener() {
        MainActivity main = Phone.login();
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        String reply = "SCOL: POWER=OK&BATTERY=FULL&CDMA=WEAK&PSTN=NOCONNECT";
        // Both the number and the contact name are accepted as the sender's title.
        for (String title : new String[] {"010-9999-8888", "Terminal"}) {
            Phone.confirm(main.findViewById(R.id.SystemCheckBtn));
            assertEquals(Arrays.asList("SN=" + Phone.SERIAL + "&CM=DIAG"), Phone.sent());
            AlertDialog waiting = Phone.dialog();

            // A notification from an unknown number is ignored and the wait dialog stays.
            notify(listener, "010-1111-2222", reply);
            assertSame(waiting, Phone.dialog());
            notify(listener, title, reply);
            assertEquals(main.getString(R.string.system_check_info, "OK", main.getString(R.string.charging_full),
                    main.getString(R.string.weak_signal), main.getString(R.string.no_connect)), Phone.message());
        }
    }
}
