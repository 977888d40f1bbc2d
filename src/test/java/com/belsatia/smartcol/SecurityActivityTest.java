/*
 * Drives the security screen, opened from the logged-in main menu, and checks the SMS it sends to
 * the terminal, the toast it shows and the values kept through Common. One test sets a schedule,
 * sends it, reopens the screen to see the stored values restored, and sends again with only the
 * manual switch changed. The other clears the serial and expects a toast and no SMS.
 */
package com.belsatia.smartcol;

import static com.belsatia.smartcol.Phone.SERIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.preference.SwitchPreference;

import com.belsatia.customadapter.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SecurityActivityTest {

    /** The security screen as the main menu's SecurityBtn opens it. */
    private static SecurityActivity open(MainActivity main) {
        return Phone.open(main, R.id.SecurityBtn, SecurityActivity.class);
    }

    /**
     * Clicking the time preference opens a TimePickerDialog as the newest dialog; the time is set
     * on it and OK is pressed, then the main looper is drained so the preference takes the value.
     */
    private static void pick(SecurityActivity screen, String key, int hour, int minute) {
        Phone.click(screen, key);
        ((TimePickerDialog) Phone.dialog()).updateTime(hour, minute);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.idle();
    }

    @Test
    public void scheduleIsSentAndStored() {
        MainActivity main = Phone.login();
        // Stores MS as "1" before the screen opens, so the screen starts with menualkey checked,
        // as the next assertion requires.
        Common.setMsValue(main, "1");
        SecurityActivity screen = open(main);
        assertTrue(((SwitchPreference) screen.findPreference("menualkey")).isChecked());
        Phone.click(screen, "autokey");
        Phone.click(screen, "menualkey");
        pick(screen, "autostartkey", 22, 30);
        pick(screen, "autoendkey", 6, 0);
        Phone.click(screen, "setsecuritykey");

        // Exactly one SMS is expected. 22:30 becomes 2230 and 6:00 becomes 600, with no leading
        // zero on the hour, and MS follows the manual switch that was just turned off.
        assertEquals(Collections.singletonList("SN=" + SERIAL + "&AS=1 2230 600&MS=0"), Phone.sent());
        assertEquals(screen.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertEquals("1 2230 600", Common.getAsValue(screen));
        assertEquals("0", Common.getMsValue(screen));

        // A fresh screen from the same main activity must rebuild its switches and times from what
        // was stored, not from the old screen.
        SecurityActivity again = open(main);
        assertTrue(((SwitchPreference) again.findPreference("autokey")).isChecked());
        assertFalse(((SwitchPreference) again.findPreference("menualkey")).isChecked());
        assertEquals(22, again.mAsGetStartHour);
        assertEquals(30, again.mAsGetStartMin);
        assertEquals(6, again.mAsGetEndHour);

        // Turning the manual switch back on changes only MS, so the AS part must match the stored
        // schedule exactly.
        Phone.click(again, "menualkey");
        Phone.click(again, "setsecuritykey");
        assertEquals(Collections.singletonList("SN=" + SERIAL + "&AS=1 2230 600&MS=1"), Phone.sent());
    }

    @Test
    public void withoutSerialGivesTheToast() {
        MainActivity main = Phone.login();
        // An empty serial must stop the send before any SMS is made; Phone.sent() returning an
        // empty list proves nothing was queued.
        Common.setSerialNumber(main, "");
        SecurityActivity screen = open(main);
        Phone.click(screen, "setsecuritykey");

        assertEquals(screen.getString(R.string.setting_serial_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), Phone.sent());
    }
}
