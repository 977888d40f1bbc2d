/*
 * Tests the shop screen against a simulated terminal: each test logs in, opens the screen, which
 * requests the shop list by SMS, and answers with terminal replies through Phone. They check how
 * replies are decoded into preferences and phone lists, which SMS the edit dialogs send, how bad
 * input is refused with toasts, and how PreferenceShop splits an encoded shop into several
 * messages. Phone.sent() is called after each step that sends, so that later calls see only newer
 * SMS.
 */
package com.belsatia.smartcol;

import static com.belsatia.smartcol.Phone.SERIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShopRegisterActivityTest {
    /**
     * Two shops. ST0 fills shop1Pref with router 5 and sensor 1234. ST1 gives no router number, so
     * its summary shows "0" for it.
     */
    static final String SHOPS = "SCOL: ST0=5 1234 \"Shop A\"&ST1=1235 \"Shop B\"";

    /** The shop screen opened from the main menu; with the login's serial it asks for the shops. */
    private static ShopRegisterActivity open() {
        MainActivity main = Phone.login();
        return Phone.open(main, R.id.ShopRegisterBtn, ShopRegisterActivity.class);
    }

    /**
     * Drains the GETST request sent on opening before replying, so the tests start with no pending
     * SMS.
     */
    private static ShopRegisterActivity withShops() {
        ShopRegisterActivity screen = open();
        Phone.sent();
        Phone.reply(SHOPS);
        return screen;
    }

    /**
     * String.valueOf keeps a null summary comparable as the text "null" instead of throwing.
     */
    private static String summary(ShopRegisterActivity screen, int shop) {
        return String.valueOf(screen.findPreference("shop" + shop + "Pref").getSummary());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /**
     * These are buttons inside the dialog's own layout, not its standard buttons, so they are
     * found by id and clicked directly.
     */
    private static void tap(AlertDialog dialog, int button) {
        dialog.findViewById(button).performClick();
        Phone.idle();
    }

    /**
     * The row view comes from the adapter itself, and the position doubles as the item id.
     */
    private static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Phone.idle();
    }

    @Test
    public void shopListFromTheTerminal() {
        ShopRegisterActivity screen = open();
        assertEquals(Collections.singletonList("SN=" + SERIAL + "&CM=GETST"), Phone.sent());

        // A four-digit serial is refused with a toast, and nothing may be sent.
        Phone.enter(screen, "serialPref", "1234");
        assertEquals(screen.getString(R.string.serial_input_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), Phone.sent());

        Phone.reply(SHOPS);
        assertEquals(screen.getString(R.string.shopname_sensorno, "Shop A", "5", "1234"), summary(screen, 1));
        assertEquals(screen.getString(R.string.shopname_sensorno, "Shop B", "0", "1235"), summary(screen, 2));

        // Asking again repeats the same GETST request. A "NO DATA" reply must end in a message
        // dialog, not in empty shops.
        Phone.click(screen, "getSetupPref");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("SN=" + SERIAL + "&CM=GETST"), Phone.sent());
        Phone.reply("SCOL: NO DATA");
        assertEquals(screen.getString(R.string.nodata_desc), Phone.message());
    }

    @Test
    public void noReplyGivesTheFailureDialog() {
        ShopRegisterActivity screen = open();
        Phone.sent();
        // Sixty seconds pass with no reply: the wait dialog must close and the import failure
        // message must be shown.
        Phone.wait(60);

        assertFalse(screen.waitDialog.isShowing());
        assertEquals(screen.getString(R.string.setting_import_fail), Phone.message());
    }

    @Test
    public void shopEditAndItsPhones() {
        ShopRegisterActivity screen = withShops();
        Phone.click(screen, "shop1Pref");
        AlertDialog shop = Phone.dialog();
        assertEquals("1234", ((EditText) shop.findViewById(R.id.sensor_no)).getText().toString());
        ((EditText) shop.findViewById(R.id.phone_number)).setText("");
        tap(shop, R.id.sendbtn);
        assertEquals(screen.getString(R.string.send_shopname_sensorno_input), ShadowToast.getTextOfLatestToast());
        tap(shop, R.id.numappendbtn);
        assertEquals(screen.getString(R.string.append_list_phoneimport_desc), ShadowToast.getTextOfLatestToast());

        // The request for shop 1 uses index 0, so GETST0 is sent. The reply gives slot 0 a number
        // and slot 1 an entry for shop index 1.
        tap(shop, R.id.requestbtn);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("SN=" + SERIAL + "&CM=GETST0"), Phone.sent());
        Phone.reply("SCOL: ST0=5 1234 \"Shop A\"&ST0-0=M01012345678 \"Mom\"&ST0-1=TST1");
        String sms = "[" + screen.getString(R.string.receive_sms) + "]";
        String voice = "[" + screen.getString(R.string.receive_voice) + "]";

        Phone.click(screen, "shop1Pref");
        shop = Phone.dialog();
        ListView phones = shop.findViewById(R.id.phonelistview);
        // The M entry shows its number with the SMS mark. The T entry shows the name of shop index
        // 1, with the SMS and voice marks.
        assertEquals(Arrays.asList("[01012345678]" + sms, "[Shop B]" + sms + voice), rows(phones));

        tap(shop, R.id.numappendbtn);
        AlertDialog phone = Phone.dialog();
        // Pressing OK on an empty phone dialog shows a toast and closes that dialog, and a new
        // dialog is shown, so the newest dialog is read again.
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.idle();
        assertEquals(screen.getString(R.string.list_phoneno_input_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(phone.isShowing());
        phone = Phone.dialog();
        assertTrue(phone.isShowing());
        ((EditText) phone.findViewById(R.id.phone_number)).setText("01077778888");
        ((EditText) phone.findViewById(R.id.shop_title)).setText("Dad");
        ((CheckBox) phone.findViewById(R.id.checkbox1)).setChecked(true);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.idle();

        ((EditText) shop.findViewById(R.id.router_no)).setText("");
        tap(shop, R.id.sendbtn);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("SN=" + SERIAL + "&ST0=1234 \"Shop A\"&ST0-0=M01012345678 \"Mom\"&ST0-1=TST1&ST0-2=M01077778888 \"Dad\"",
                "SN=" + SERIAL + "&CM=SAVECFG"), Phone.sent());
        Phone.reply("SCOL: OK");
        assertFalse(screen.waitDialog.isShowing());

        // Deleting row 1 removes the shop entry, and the added number moves up into its place.
        tapRow(phones, 1);
        tap(Phone.dialog(), R.id.deletebtn);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.idle();
        assertEquals(Arrays.asList("[01012345678]" + sms, "[01077778888]" + sms), rows(phones));

        // The list of shops that can be picked holds only "Shop B", not the shop being edited.
        // Picking it with no receive box checked adds a row marked "none".
        tap(shop, R.id.numappendbtn);
        phone = Phone.dialog();
        ListView shops = phone.findViewById(R.id.adjacencyshoplistview);
        assertEquals(Collections.singletonList("Shop B"), rows(shops));
        tapRow(shops, 0);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.idle();
        assertEquals(Arrays.asList("[01012345678]" + sms, "[01077778888]" + sms, "[Shop B]"
                + "[" + screen.getString(R.string.receive_none) + "]"), rows(phones));
    }

    @Test
    public void decodeRefusesIndexesOutOfBoundsAndTakesEmptySlots() {
        ShopRegisterActivity screen = open();
        Phone.sent();
        // A phone entry for a shop that has not been received must not create that shop's phones.
        // The wait dialog still closes.
        Phone.reply("SCOL: ST0-0=M01012345678 \"Mom\"");
        assertTrue(screen.preferenceShop.info.isEmpty() || screen.preferenceShop.info.get(0).adjacency_shop_phone.isEmpty());
        assertFalse(screen.waitDialog.isShowing());

        // Index 1000 is refused, so no shop1001Pref exists. Phone slot 20 is refused while slot 19
        // is kept, which leaves a list of 20 entries.
        Phone.reply("SCOL: ST1000=1 \"Far\"&ST0=1 \"Near\"&ST0-20=M01012345678&ST0-19=M01055556666");
        assertNull(screen.findPreference("shop1001Pref"));
        assertEquals("Near", screen.preferenceShop.info.get(0).shop_name);
        assertEquals(20, screen.preferenceShop.info.get(0).adjacency_shop_phone.size());
        assertEquals("01055556666", screen.preferenceShop.info.get(0).adjacency_shop_phone.get(19));

        // An empty value is stored as an empty string in its slot, and the slot after it keeps its
        // number.
        Phone.reply("SCOL: ST0-0=&ST0-1=M01012345678");
        assertEquals(Arrays.asList("", "01012345678"), screen.preferenceShop.info.get(0).adjacency_shop_phone.subList(0, 2));
    }

    @Test
    public void encodeMsgLeavesOutRouterZeroAndSplitsAt128AndAt64WithHangul() {
        ShopRegisterActivity screen = withShops();
        PreferenceShop shops = screen.preferenceShop;
        // Shop 1 is "Shop B", whose router is 0, so its encoded line leaves the router out. Order
        // across messages is not asserted, hence the sets. Counted in characters, the first
        // expected message is 107 long, and one more 40-character entry would make it 147.
        for (int i = 0; i < 4; i++) {
            shops.addShopPhone(1, i, "0101234567" + i, "Neighbour number " + i, true, false);
        }
        shops.encodeMsg(1);
        assertEquals(new HashSet<String>(Arrays.asList(
                "SN=SN1234&ST1=1235 \"Shop B\"&ST1-0=M01012345670 \"Neighbour number 0\"&ST1-1=M01012345671 \"Neighbour number 1\"",
                "SN=SN1234&ST1-2=M01012345672 \"Neighbour number 2\"", "SN=SN1234&ST1-3=M01012345673 \"Neighbour number 3\"")),
                new HashSet<String>(shops.encodedMsg));

        // Adding to the same four slots replaces the English entries. With Hangul names the first
        // message is 53 characters, and one more 26-character entry would make 79, so the expected
        // split differs from the one above.
        for (int i = 0; i < 4; i++) {
            shops.addShopPhone(1, i, "0101234567" + i, "이웃 " + i, true, false);
        }
        shops.encodeMsg(1);
        assertEquals(new HashSet<String>(Arrays.asList("SN=SN1234&ST1=1235 \"Shop B\"&ST1-0=M01012345670 \"이웃 0\"",
                "SN=SN1234&ST1-1=M01012345671 \"이웃 1\"", "SN=SN1234&ST1-2=M01012345672 \"이웃 2\"&ST1-3=M01012345673 \"이웃 3\"")),
                new HashSet<String>(shops.encodedMsg));
    }
}
