/*
 * Tests the setup screen's import, edit and send cycle against scripted terminal replies. Opening
 * the screen sends GETCFG; its reply fills the receivers and address and triggers GETCFG1, whose
 * reply fills the camera URL, stores the TE, AS and MS values and closes the wait dialog. Sending
 * first asks GETVER, and only after the positive button are the messages built by
 * PreferenceInfo.encodeMsg sent, ending with SAVECFG. The helpers bring each test to a known
 * point: opened, fully imported, or with a receiver dialog filled in.
 */
package com.belsatia.smartcol;

import static com.belsatia.smartcol.Phone.SERIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belsatia.customadapter.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LbPreferenceActivityTest {
    /**
     * Receiver T0 has a number and a quoted name with no prefix letter, T1 and T2 are empty, and
     * address A2 carries %26, which the screen shows as &.
     */
    static final String GETCFG_REPLY = "SCOL: TF=0&A0=1&A1=1&A2=Seoul %26 Co&L0=0&L1=0&SD=0&T0=01012345678 \"Office\"&T1=&T2=";
    /**
     * The second import part: camera URL and the TE, AS and MS values, each stored as given.
     */
    static final String GETCFG1_REPLY = "SCOL: CC=http://cam.example/1&TE=1 30 5&AS=1 2230 600&MS=0";

    /** The setup screen opened from the main menu; with the login's serial it asks for the settings. */
    private static LbPreferenceActivity open() {
        MainActivity main = Phone.login();
        return Phone.open(main, R.id.SetupBtn, LbPreferenceActivity.class);
    }

    /**
     * Runs the whole two-step import and discards both requests, so a test's next Phone.sent()
     * holds only its own messages.
     */
    private static LbPreferenceActivity imported() {
        LbPreferenceActivity screen = open();
        Phone.sent();
        Phone.reply(GETCFG_REPLY);
        Phone.sent();
        Phone.reply(GETCFG1_REPLY);
        return screen;
    }

    private static String row(LbPreferenceActivity screen, int slot) {
        Preference row = screen.findPreference("smsReceiver" + slot + "Pref");
        // Null when the slot has no preference, which is how a removed last receiver shows.
        return row == null ? null : row.getTitle() + " " + row.getSummary();
    }

    /** The receiver dialog, filled in and confirmed. */
    private static void fill(boolean sms, boolean voice, String number, String name) {
        AlertDialog dialog = Phone.dialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox1)).setChecked(sms);
        ((CheckBox) dialog.findViewById(R.id.checkbox2)).setChecked(voice);
        ((EditText) dialog.findViewById(R.id.phone_number)).setText(number);
        ((EditText) dialog.findViewById(R.id.title_text)).setText(name);
        // The positive button commits the dialog; a rejected entry leaves it showing.
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.idle();
    }

    @Test
    public void serialEntryImportsBothParts() {
        LbPreferenceActivity screen = open();
        assertEquals(Collections.singletonList("SN=" + SERIAL + "&CM=GETCFG&DLY=2"), Phone.sent());

        Phone.enter(screen, "serialPref", "1234");
        // The four-digit serial is refused with a toast and no request; the accepted one is stored
        // upper-cased and requested at once.
        assertEquals(screen.getString(R.string.serial_input_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), Phone.sent());

        Phone.enter(screen, "serialPref", "sn1234");
        assertEquals(Collections.singletonList("SN=SN1234&CM=GETCFG&DLY=2"), Phone.sent());
        assertEquals("SN1234", Common.getSerialNumber(screen));

        Phone.reply(GETCFG_REPLY);
        assertEquals(Collections.singletonList("SN=SN1234&CM=GETCFG1&DLY=2"), Phone.sent());
        // The unprefixed imported number is kept with an M prefix, which the row shows as its slot
        // in brackets plus the SMS label.
        assertEquals("01012345678 \"Office\" [1] [" + screen.getString(R.string.sms_str) + "]", row(screen, 1));
        assertEquals("Seoul & Co", screen.findPreference("addressPref").getTitle().toString());
        // The wait dialog stays up between the two import parts and closes only on the GETCFG1
        // reply.
        assertTrue(screen.waitDialog.isShowing());

        Phone.reply(GETCFG1_REPLY);
        assertFalse(screen.waitDialog.isShowing());
        assertEquals("http://cam.example/1", screen.findPreference("cctvPref").getTitle().toString());
        assertEquals("1 30 5", Common.getTeValue(screen));
        assertEquals("1 2230 600", Common.getAsValue(screen));
        assertEquals("0", Common.getMsValue(screen));

        // A reply with no fields leaves the imported values as they were.
        Phone.reply("SCOL: NO DATA");
        assertEquals("http://cam.example/1", screen.findPreference("cctvPref").getTitle().toString());
    }

    @Test
    public void noReplyGivesTheFailureDialog() {
        LbPreferenceActivity screen = open();
        Phone.sent();
        // Sixty seconds with no reply close the wait dialog and bring up the failure message.
        Phone.wait(60);

        assertFalse(screen.waitDialog.isShowing());
        assertEquals("\n 설정값 가져오기가 실패하였습니다. 다시 시도하여 주십시오 \n", Phone.message());
    }

    @Test
    public void receiversAreAddedEditedAndDeleted() {
        LbPreferenceActivity screen = imported();
        Phone.click(screen, "appendPref");
        fill(true, true, "01022223333", "Home");
        Phone.click(screen, "appendPref");
        fill(false, true, "01044445555", "Shop");
        // Check boxes pick the prefix: SMS and voice give T, voice alone gives C, while the
        // imported entry keeps M.
        assertEquals(Arrays.asList("M01012345678 \"Office\"", "T01022223333 \"Home\"", "C01044445555 \"Shop\""),
                screen.preferenceInfo.sms_receiver);
        Phone.click(screen, "appendPref");
        // With three receivers in the list, a fourth append is refused with a toast.
        assertEquals(screen.getString(R.string.append_list_no_desc), ShadowToast.getTextOfLatestToast());

        Phone.click(screen, "smsReceiver2Pref");
        assertEquals("01022223333", ((EditText) Phone.dialog().findViewById(R.id.phone_number)).getText().toString());
        fill(false, false, "", "Home");
        // An empty number is refused with a toast and the dialog stays open for a corrected entry;
        // no boxes checked gives prefix N.
        assertEquals(screen.getString(R.string.admin_phone_input_no), ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.dialog().isShowing());
        fill(false, false, "01066667777", "Home");
        assertEquals("N01066667777 \"Home\"", screen.preferenceInfo.sms_receiver.get(1));

        Phone.click(screen, "smsReceiver1Pref");
        Phone.dialog().findViewById(R.id.deletebtn).performClick();
        Phone.idle();
        // Delete asks for confirmation; afterwards the rows renumber, so Home moves to slot 1,
        // Shop to slot 2, and slot 3 is gone.
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.idle();
        // Prefix N shows no label, only the slot and a trailing space.
        assertEquals("01066667777 \"Home\" [1] ", row(screen, 1));
        assertEquals("01044445555 \"Shop\" [2] [" + screen.getString(R.string.voice_str) + "]", row(screen, 2));
        assertNull(row(screen, 3));
    }

    @Test
    public void addressDialogAndCctvUrl() {
        LbPreferenceActivity screen = imported();
        Phone.click(screen, "addressPref");
        AlertDialog dialog = Phone.dialog();
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox1)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox2)).isChecked());
        assertEquals("Seoul & Co", ((EditText) dialog.findViewById(R.id.detail_address)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.checkbox1)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.detail_address)).setText("Busan");
        // Unchecking box 1 turns into A0=0 in the first sent message, while box 2 keeps A1=1.
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.idle();
        assertEquals("Busan", screen.findPreference("addressPref").getTitle().toString());

        Phone.enter(screen, "cctvPref", "http://cam.example/2");
        Phone.idle();
        assertEquals("http://cam.example/2", screen.findPreference("cctvPref").getTitle().toString());

        Phone.click(screen, "setSetupPref");
        Phone.sent();
        Phone.reply("SCOL: VER=12");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // Order sent: alarm flags, camera URL, address, receivers, then SAVECFG.
        assertEquals(Arrays.asList("SN=SN1234&V0=&A0=0&A1=1", "SN=SN1234&CC=http://cam.example/2", "SN=SN1234&A2=Busan",
                "SN=SN1234&T0=M01012345678 \"Office\"&T1=&T2=", "SN=SN1234&CM=SAVECFG"), Phone.sent());
    }

    @Test
    public void sendAfterTheVersionCheck() {
        LbPreferenceActivity screen = open();
        Phone.sent();
        Phone.click(screen, "setSetupPref");
        // Before the import is done, sending only shows an alert asking for it and sends nothing.
        assertEquals(screen.getString(R.string.setting_import_alert_desc), Phone.message());
        assertEquals(Collections.emptyList(), Phone.sent());

        Phone.reply(GETCFG_REPLY);
        Phone.sent();
        Phone.reply(GETCFG1_REPLY);
        Phone.click(screen, "setSetupPref");
        assertEquals(Collections.singletonList("SN=" + SERIAL + "&CM=GETVER"), Phone.sent());
        // VER=12 passes the version check and asks for confirmation; the messages go out only on
        // the positive button.
        Phone.reply("SCOL: VER=12");
        assertEquals(screen.getString(R.string.setting_send_desc), Phone.message());
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("SN=SN1234&V0=&A0=1&A1=1", "SN=SN1234&CC=http://cam.example/1", "SN=SN1234&A2=Seoul %26 Co",
                "SN=SN1234&T0=M01012345678 \"Office\"&T1=&T2=", "SN=SN1234&CM=SAVECFG"), Phone.sent());
        assertTrue(screen.waitDialog.isShowing());
        // The OK reply ends the save and closes the wait dialog.
        Phone.reply("SCOL: OK");
        assertFalse(screen.waitDialog.isShowing());
    }

    @Test
    public void terminalRefusalsGiveTheirMessages() {
        LbPreferenceActivity screen = imported();
        // Each refusal closes the wait dialog with its own message; VER=9 and UNKNOWN share the
        // upgrade message.
        String[] replies = {"SCOL: VER=9", "SCOL: UNKNOWN", "SCOL: FLASH ERROR", "SCOL: INVALID SERIAL"};
        int[] messages = {R.string.upgrade_desc1, R.string.upgrade_desc1, R.string.setting_send_fail_flush, R.string.invalidsn_err};
        for (int i = 0; i < replies.length; i++) {
            Phone.click(screen, "setSetupPref");
            Phone.sent();
            Phone.reply(replies[i]);
            assertFalse(screen.waitDialog.isShowing());
            assertEquals(screen.getString(messages[i]), Phone.message());
        }

        Phone.click(screen, "setSetupPref");
        Phone.sent();
        // No version reply within 60 seconds gives the version-check failure message.
        Phone.wait(60);
        assertEquals(screen.getString(R.string.system_ver_fail), Phone.message());
    }

    @Test
    public void encodeMsgSplitsAt128AndAt64WithHangul() {
        PreferenceInfo info = new PreferenceInfo();
        info.initInfo();
        info.serial_number = "SN1";
        info.detailAddress = "A&B";
        String number = "M01012345678 \"Receiver number\"";
        // Each receiver entry is 30 characters, so T0 to T2 make a 108-character message and
        // adding T3 would reach 142, over 128, so T3 starts a second message.
        info.sms_receiver.addAll(Arrays.asList(number, number, number, number));
        info.encodeMsg();
        // The address is percent-encoded, so A&B goes out as A%26B.
        assertEquals("SN=SN1&A2=A%26B", info.encodedMsg.get(2));
        assertEquals(Arrays.asList("SN=SN1&T0=" + number + "&T1=" + number + "&T2=" + number, "SN=SN1&T3=" + number),
                info.encodedMsg.subList(3, 5));

        String hangul = "M01012345678 \"사무실\"";
        info.sms_receiver.clear();
        info.sms_receiver.addAll(Arrays.asList(hangul, hangul, hangul));
        info.encodeMsg();
        // With Hangul the limit is 64: two entries make 50 characters, a third would make 72, so
        // T2 moves to the next message.
        assertEquals(Arrays.asList("SN=SN1&T0=" + hangul + "&T1=" + hangul, "SN=SN1&T2=" + hangul),
                info.encodedMsg.subList(3, 5));
    }
}
