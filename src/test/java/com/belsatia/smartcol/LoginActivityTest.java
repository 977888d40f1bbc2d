/*
 * Tests the login screen that MainActivity starts for a result: field checks, storing a new phone
 * and serial after a confirm, skipping the confirm for a known phone, and quitting. openLogin
 * keeps the main activity and its request so a test can hand the login's result back to it.
 */
package com.belsatia.smartcol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.belsatia.customadapter.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private MainActivity main;
    /**
     * The login request MainActivity made; backThenYesClosesTheApp returns the login's result
     * through it.
     */
    private ShadowActivity.IntentForResult request;

    private LoginActivity openLogin() {
        main = Phone.startMain();
        request = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
    }

    /**
     * Fills both fields, presses login and runs the looper so any dialog is showing before the
     * checks.
     */
    private static void enter(LoginActivity login, String phone, String serial) {
        ((EditText) login.findViewById(R.id.login_id)).setText(phone);
        ((EditText) login.findViewById(R.id.login_sn)).setText(serial);
        login.findViewById(R.id.loginBtn).performClick();
        Phone.idle();
    }

    @Test
    public void emptyFieldGivesTheErrorDialog() {
        LoginActivity login = openLogin();
        enter(login, "010-1234-5678", "");

        // An empty serial gives the error dialog and the screen stays open.
        assertEquals(login.getString(R.string.login_fail_phoneno), shadowOf(Phone.dialog()).getMessage().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void newPhoneIsStoredAfterTheConfirm() {
        LoginActivity login = openLogin();
        assertEquals("Ver : 3.4[sms]", ((TextView) login.findViewById(R.id.textView)).getText().toString());
        // A stored TE value is planted to show that logging in a new phone resets it to "0 0 0".
        Common.setTeValue(login, "1 30 5");
        enter(login, "010-1234-5678", "SN1");
        assertFalse(login.isFinishing());

        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.idle();
        assertTrue(login.isFinishing());
        // The phone number is stored without dashes and also set in MainActivity.phoneNumber.
        assertEquals("01012345678", Common.getPhoneNumber(login));
        assertEquals("SN1", Common.getSerialNumber(login));
        assertEquals("0 0 0", Common.getTeValue(login));
        assertEquals("01012345678", MainActivity.phoneNumber);

        LoginActivity again = openLogin();
        assertEquals("01012345678", ((EditText) again.findViewById(R.id.login_id)).getText().toString());
        assertEquals("SN1", ((EditText) again.findViewById(R.id.login_sn)).getText().toString());
        // The same phone with a new serial finishes at once, with no confirm dialog, and stores
        // SN2.
        enter(again, "01012345678", "SN2");
        assertTrue(again.isFinishing());
        assertEquals("SN2", Common.getSerialNumber(again));
    }

    @Test
    public void backThenYesClosesTheApp() {
        LoginActivity login = openLogin();
        login.onBackPressed();
        Phone.idle();
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.idle();

        assertTrue(login.isFinishing());
        // Hands the login's result code back to MainActivity, which then finishes as well.
        shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
        assertTrue(main.isFinishing());
    }
}
