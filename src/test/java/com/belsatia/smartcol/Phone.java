package com.belsatia.smartcol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import com.belsatia.customadapter.SMSRecvBroadCastReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone and the terminal for the tests: starts the app as the launcher does, logs in,
 * reads the SMS that the app sent and delivers the terminal's replies as real SMS-DELIVER PDUs.
 */
class Phone {
    static final String TERMINAL = "01099998888";
    static final String SERIAL = "SN1234";
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS};

    /** MainActivity as the launcher starts it. */
    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** MainActivity as the launcher starts it, its permissions already allowed. */
    static MainActivity startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return launch();
    }

    /** The login screen that MainActivity opened, filled in and sent; its result goes back. */
    static MainActivity login() {
        MainActivity main = startMain();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        ((EditText) login.findViewById(R.id.login_id)).setText(TERMINAL);
        ((EditText) login.findViewById(R.id.login_sn)).setText(SERIAL);
        login.findViewById(R.id.loginBtn).performClick();
        idle();
        if (!login.isFinishing()) {
            press(AlertDialog.BUTTON_POSITIVE);
            idle();
        }
        shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
        return main;
    }

    /** The screen that the main menu's button asks the system to start. */
    static <T extends Activity> T open(MainActivity main, int button, Class<T> screen) {
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    /**
     * Returns the SMS text sent since the last call, then runs what is due on the main thread and
     * adds each SMS text sent meanwhile, in order.
     */
    static List<String> sent() {
        List<String> texts = new ArrayList<String>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        while (true) {
            ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
            if (params != null) {
                assertEquals(TERMINAL, params.getDestinationAddress());
                texts.add(params.getText());
                sms.clearLastSentTextMessageParams();
            }
            if (looper.isIdle()) {
                return texts;
            }
            looper.runOneTask();
        }
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the newest dialog; its listener runs before the SMS are read. */
    static void press(int which) {
        dialog().getButton(which).performClick();
    }

    /** Taps the button, then OK in the dialog that it asks with. */
    static void confirm(View button) {
        button.performClick();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
    }

    static void click(PreferenceActivity activity, String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        idle();
    }

    /** Types the text into the preference's own dialog and presses OK. */
    static void enter(PreferenceActivity activity, String key, String text) {
        click(activity, key);
        ((EditTextPreference) activity.findPreference(key)).getEditText().setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
        idle();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * The terminal's reply, delivered as the phone delivers an SMS: each part starts a new PDU,
     * and a part over 70 characters takes several.
     */
    static void reply(String... parts) {
        List<Object> pdus = new ArrayList<Object>();
        for (String part : parts) {
            for (int i = 0; i < part.length(); i += 70) {
                pdus.add(pdu(TERMINAL, part.substring(i, Math.min(part.length(), i + 70))));
            }
        }
        Intent intent = new Intent(SMSRecvBroadCastReceiver.SMS_RECEIVED);
        intent.putExtra("pdus", pdus.toArray());
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** An SMS-DELIVER PDU in UCS-2. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);
        out.write(0x08);
        byte[] timestamp = {0x62, 0x21, 0x71, (byte) 0x80, 0x00, 0x00, 0x00};
        out.write(timestamp, 0, timestamp.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
