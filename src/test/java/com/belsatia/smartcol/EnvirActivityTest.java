/*
 * Drives the environment screen, opened from the logged-in main menu, through a sensor read and
 * the alarm settings. Each test acts on preferences by key, then checks the terminal message from
 * Phone.sent() and what the screen or stored settings show. Terminal replies are fed in with
 * Phone.reply, and the rows of the resulting dialog's list are read through its adapter.
 */
package com.belsatia.smartcol;

import static com.belsatia.smartcol.Phone.SERIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belsatia.customadapter.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EnvirActivityTest {
    /**
     * Set by each test's login; open() needs it to press the menu button.
     */
    private MainActivity main;

    /** The environment screen as the main menu's MenualBtn opens it. */
    private EnvirActivity open() {
        return Phone.open(main, R.id.MenualBtn, EnvirActivity.class);
    }

    /**
     * Builds a row view through the adapter and joins its three text fields with spaces, so an
     * empty third field leaves a trailing space, as in "2 18.0 ".
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.field1)).getText() + " " + ((TextView) row.findViewById(R.id.field2)).getText()
                + " " + ((TextView) row.findViewById(R.id.field3)).getText();
    }

    private static void chooseAlarmWay(EnvirActivity screen, int way) {
        Phone.click(screen, "alarmwaykey");
        // The alarm way list is the latest dialog; the clicked item index comes back as the stored
        // value, so item 2 is read later as "2".
        shadowOf(Phone.dialog()).clickOnItem(way);
        Phone.idle();
    }

    @Test
    public void sensorsAreReadIntoAList() {
        main = Phone.login();
        EnvirActivity screen = open();
        Phone.click(screen, "getevirkey");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("SN=" + SERIAL + "&CM=GETSEN&TYPE=TE;HU&WAIT=5"), Phone.sent());

        // Sensor 1 has both readings and sensor 2 only a temperature; values are in hundredths, so
        // 2350 shows as 23.5 and 4510 as 45.1.
        Phone.reply("SCOL: TE1=2350&HU1=4510&TE2=1800");
        ListView list = Phone.dialog().findViewById(R.id.getsenlistview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1 23.5 45.1", row(list, 0));
        assertEquals("2 18.0 ", row(list, 1));

        // After OK, the next reply fills the list with sensor 3 alone, not added to the earlier
        // rows.
        Phone.dialog().findViewById(R.id.okbtn).performClick();
        Phone.reply("SCOL: TE3=2000");
        list = Phone.dialog().findViewById(R.id.getsenlistview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("3 20.0 ", row(list, 0));
    }

    @Test
    public void alarmWayAndLimitsAreSetAndStored() {
        main = Phone.login();
        EnvirActivity screen = open();
        Preference high = screen.findPreference("temphighkey");
        // The limits stay disabled until way 2 is chosen, and choosing way 0 later disables them
        // again.
        assertFalse(high.isEnabled());
        chooseAlarmWay(screen, 2);
        assertEquals(screen.getString(R.string.envir_alarmway_summary2), screen.findPreference("alarmwaykey").getSummary());
        assertTrue(high.isEnabled());
        assertTrue(screen.findPreference("templowkey").isEnabled());

        // A non-numeric high limit stops the send at a toast, and nothing is sent.
        Phone.enter(screen, "temphighkey", "hot");
        Phone.enter(screen, "templowkey", "5");
        Phone.click(screen, "setevirkey");
        assertEquals(screen.getString(R.string.envir_value_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), Phone.sent());

        Phone.enter(screen, "temphighkey", "30");
        assertEquals(screen.getString(R.string.envir_temphigh_title) + "[30]", high.getTitle().toString());
        Phone.click(screen, "setevirkey");
        // The message joins way, high and low limit with spaces, and the same string is stored.
        assertEquals(Collections.singletonList("SN=" + SERIAL + "&TE=2 30 5"), Phone.sent());
        assertEquals("2 30 5", Common.getTeValue(screen));

        // A fresh screen reads the stored values back and shows the low limit in its title
        // brackets.
        EnvirActivity again = open();
        assertEquals("2", ((ListPreference) again.findPreference("alarmwaykey")).getValue());
        assertEquals(screen.getString(R.string.envir_templow_title) + "[5]", again.findPreference("templowkey").getTitle().toString());
        chooseAlarmWay(again, 0);
        assertFalse(again.findPreference("templowkey").isEnabled());
    }

    @Test
    public void withoutSerialGivesTheToast() {
        main = Phone.login();
        // With an empty stored serial the send stops at a toast before any message is built.
        Common.setSerialNumber(main, "");
        EnvirActivity screen = open();
        Phone.click(screen, "setevirkey");

        assertEquals(screen.getString(R.string.setting_serial_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), Phone.sent());
    }
}
