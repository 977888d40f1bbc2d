/*
 * Holds the app-wide state and helpers shared by the SMS path: protocol token and parser strings,
 * a queue of outgoing SMS, the active receiver objects and a contact name-to-number map.
 * NOTI_SMS_RECV picks the receive path. When it is true, replies are read through
 * NotificationListener and mPhoneBook is filled by contentPhoneNumber. When it is false,
 * SMSRecvBroadCastReceiver is used. A caller adds an sSmsSendData to mSmsSendData and then calls
 * SendSMS, which installs the reply listener on the chosen receiver before posting SendSMSsub to
 * send the head of the queue. The rest are SharedPreferences getters and setters, a UI-thread
 * dialog helper and a locale switch.
 */
package com.belsatia.customadapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Common {
    public static final String HU_TOKEN = "HU";
    public static final String C2_TOKEN = "C2";

    public static final String AN_TOKEN = "AN";

    public static final String WD_TOKEN = "WD";
    public static final String WS_TOKEN = "WS";
    public static final String TE_TOKEN = "TE";

    public static final String AS_TOKEN = "AS";
    public static final String MS_TOKEN = "MS";
    public static final String SERIAL_CHECK_STR = "SN";

    public static final int RECEIVE_SMS_INTERVAL = 20000;
    public static final int RECEIVE_DURATION = 60000;


    public static final int GETSENDATA_MAX = 20;

    public static final int COL_RFAM_ANIMAL = 0;

    public static final int APP_KIND_COL = 0;
    public static final int APP_KIND_RFAM = 1;
    public static final int APP_KIND_ANIMAL = 2;

    public static final int MSG_LENGTH = 128;
    public static final int MSG_HANGUL_LENGTH = 64;


    public static final String SAVE_CFG_COMMAND = "CM=SAVECFG";
    public static final boolean JUMPO_APPEND_DELETE = false;  // false is unactivate.

    /**
     * Outgoing SMS queue, read and removed from index 0 by SendSMSsub. Each successful SendSMS
     * call posts one send, so callers add one entry before every SendSMS call.
     */
    public static List<sSmsSendData> mSmsSendData = new ArrayList<sSmsSendData>();

    /**
     * Picks the path used by SmsRecvListenerReceiverRemove, SendSMS and contentPhoneNumber: true
     * selects NotificationListener, false selects SMSRecvBroadCastReceiver.
     */
    public static boolean NOTI_SMS_RECV = false;
    /**
     * SendSMS dereferences whichever of these two receivers the flag selects, so that one must be
     * assigned before sending.
     */
    public static SMSRecvBroadCastReceiver mSmsBrodCastReceiver;
    public static NotificationListener mNotiListener;

    public static Locale CUSTOM_SET_LANGUAGE = Locale.KOREA;

    /**
     * Prefix that marks a device reply; NotificationListener forwards only notification texts that
     * contain it.
     */
    public static String PARSER_HEADER_STR = "SCOL:";
    public static String PARSER_HEADER_OK = "OK";
    public static String PARSER_HEADER_VER = " VER=";
    public static String PARSER_HEADER_UNKNOWN = "UNKNOWN";
    public static String PARSER_HEADER_FLASHERR = "FLASH ERROR";
    public static String PARSER_HEADER_NODATA = "NO DATA";

    public static String PARSER_INVALID = "INVALID";
    public static String PARSER_SERIAL = "SERIAL";
    public static String PARSER_SYSCHK_BATTERY = "BATTERY";
    public static String PARSER_BATCHK_CHARGING = "CHARGING";
    public static String PARSER_BATCHK_FULL = "FULL";
    public static String PARSER_BATCHK_DISCHARGING = "DISCHARGING";

    public static String PARSER_SYSCHK_POWER = "POWER";
    public static String PARSER_SYSCHK_CDMA = "CDMA";
    public static String PARSER_CDMACHK_GOOD = "GOOD";
    public static String PARSER_CDMACHK_WEAK = "WEAK";
    public static String PARSER_CDMACHK_NOSIGNAL = "NOSIGNAL";

    public static String PARSER_SYSCHK_PSTN = "PSTN";
    public static String PARSER_SYSCHKSUB_NOCONNECT = "NOCONNECT";

    public static String PARSER_UPDATECHK_LATEST = "LATEST";
    public static String PARSER_UPDATECHK_UPDATING = "UPDATING";
    public static String PARSER_UPDATECHK_ACCEPT = "ACCEPT";

    /**
     * Prefix length plus one: "SCOL:" has 5 characters, so this is 6. It is computed once at class
     * load, so a later change to PARSER_HEADER_STR does not update it.
     */
    public static int PARSER_HEADER_LENGTH = Common.PARSER_HEADER_STR.length() + 1;

    public static String LG_DEVICE = "lg";
    public static String LG_DEVICE_DLY = "4";
    public static String ETC_DEVICE_DLY = "2";

    /**
     * One queued outgoing SMS: the destination number and the text to send.
     */
    public static class sSmsSendData {
        public String mPhoneNumber;
        public String mMsg;
    }

    /**
     * Row record shown by GetSenListAdapter, which displays mNo, mTe and mHu.
     */
    public static class GetSenData {
        public String mNo;
        public String mAn;
        public String mWd;
        public String mWs;
        public String mTe;
        public String mHu;
        public String mC2;

        /**
         * Sets every field to the empty string, so a reused instance shows blanks instead of old
         * values or null.
         */
        public void setInit() {
            mNo = "";
            mAn = "";
            mWd = "";
            mWs = "";
            mTe = "";
            mHu = "";
            mC2 = "";
        }

        @Override
        public String toString() {
            return "mNo = " + mNo + " | mAn = " + mAn + " | mWd = " + mWd + " | mWs = " + mWs
                    + " | mTe = " + mTe + " | mHu = " + mHu + " | mC2 = " + mC2;
        }
    }

    /**
     * Detaches the reply listener only from the receiver selected by NOTI_SMS_RECV. The flag must
     * therefore hold the same value here as when SendSMS was called, or the other receiver keeps
     * its listener.
     */
    public static void SmsRecvListenerReceiverRemove() {
        if (Common.NOTI_SMS_RECV) {
            if (Common.mNotiListener != null) {
                Common.mNotiListener.removeRecvListener();
            }
        } else {
            if (Common.mSmsBrodCastReceiver != null) {
                Common.mSmsBrodCastReceiver.removeRecvListener();
            }
        }
    }
	

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads Common, so
     * SendSMSsub runs on that thread.
     */
    static Handler mHandlerSendSMS = new Handler();

    /**
     * Each run sends and removes one queued message.
     */
    static Runnable mRunnableSendSMS = new Runnable() {
        @Override
        public void run() {
            SendSMSsub();
        }
    };

    /**
     * Reads the head of mSmsSendData and removes it before sending, so the next post moves on to
     * the next entry. It sends the text as a single message with no sent or delivery intents, so
     * the outcome is never reported back. The queue must not be empty, because get(0) throws
     * IndexOutOfBoundsException on an empty list.
     */
    static void SendSMSsub() {
        SmsManager smsManager = SmsManager.getDefault();
        String myPhoneNumber = Common.mSmsSendData.get(0).mPhoneNumber;
        String myMessage = Common.mSmsSendData.get(0).mMsg;

        Common.mSmsSendData.remove(0);

        // Logging only: it compares the euc-kr byte length with the character length (a Hangul
        // character is 2 bytes but 1 char). If the charset is missing, the catch logs it and the
        // send still goes ahead.
        try {
            LogUtil.i("smslength", "myMessage : " + myMessage);
            LogUtil.i("smslength", "myMessage getBytes Length = " + myMessage.getBytes("euc-kr").length);
            LogUtil.i("smslength", "myMessage Length = " + myMessage.length());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        smsManager.sendTextMessage(myPhoneNumber, null, myMessage, null, null);
    }

    /**
     * The listener must implement the interface that matches NOTI_SMS_RECV. It is installed before
     * the send is posted, so it is in place before the message goes out. If the selected receiver
     * is null or the cast fails, the exception is caught and logged, nothing is posted and the
     * queued entry stays unsent.
     */
    public static void SendSMS(Object listener) {
        try {

            if (Common.NOTI_SMS_RECV) {
                Common.mNotiListener.setRecvListener((NotificationListener.NotiSmsRecvListener) listener);
            } else {
                Common.mSmsBrodCastReceiver.setRecvListener((SMSRecvBroadCastReceiver.SmsRecvListener) listener);
            }

            mHandlerSendSMS.post(mRunnableSendSMS);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i("dhkim", "send sms Exception = " + e.getMessage());
        }
    }

    /**
     * Removes the six keys written by the setters below. Afterwards the getters return their
     * defaults: an empty serial and phone, "1" for the version check, "0 0 0" for te and as, and
     * "0" for ms.
     */
    public static void removePreference(Context mContext) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove("serialPref");
        editor.remove("phonePref");
        editor.remove("versionCheckPref");
        editor.remove("tePref");
        editor.remove("asPref");
        editor.remove("msPref");

        editor.commit();
    }

    /**
     * Stores a String as a string and any other value as a Boolean, so a value of another type
     * throws ClassCastException. Boolean values belong under keys containing smsCheck or
     * voiceCheck, because getShopRegister chooses the type from the key name.
     */
    public static void setShopRegister(Context context, String key, Object objvalue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        if (objvalue instanceof String) {
            editor.putString(key, (String) objvalue);
        } else {
            editor.putBoolean(key, (Boolean) objvalue);
        }
        editor.commit();
    }

    /**
     * Keys containing smsCheck or voiceCheck are read as boolean with default false, and all other
     * keys as string with default "". A key stored with the other type makes SharedPreferences
     * throw ClassCastException.
     */
    public static Object getShopRegister(Context context, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (key.contains("smsCheck") || key.contains("voiceCheck")) {
            return pref.getBoolean(key, false);
        } else {
            return pref.getString(key, "");
        }
    }

    public static void setSerialNumber(Context context, String serialnumber) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("serialPref", serialnumber);
        editor.commit();
    }

    public static String getSerialNumber(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("serialPref", "");
    }

    public static void setPhoneNumber(Context context, String phonenumber) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("phonePref", phonenumber);
        editor.commit();
    }

    public static String getPhoneNumber(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("phonePref", "");
    }

    public static void setNeedVersionCheck(Context context, String checkvalue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("versionCheckPref", checkvalue);
        editor.commit();
    }

    public static String getNeedVersionCheck(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "1" when the key was never set or after removePreference.
        return pref.getString("versionCheckPref", "1");
    }

    public static void setTeValue(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("tePref", value);
        editor.commit();
    }

    public static String getTeValue(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "0 0 0" when unset, the same default as getAsValue; getMsValue's default is a
        // single "0".
        return pref.getString("tePref", "0 0 0");
    }

    public static void setAsValue(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("asPref", value);
        editor.commit();
    }

    public static String getAsValue(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("asPref", "0 0 0");
    }

    public static void setMsValue(Context context, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("msPref", value);
        editor.commit();
    }

    public static String getMsValue(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("msPref", "0");
    }

    /**
     * Builds and shows the dialog on the UI thread, so it can be called from a background thread;
     * on the UI thread runOnUiThread runs it at once.
     */
    public static void alertDialogShow(final Activity mActivity, final AlertDialog.Builder dialog) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                dialog.create().show();
            }
        });
    }

    /**
     * Maps a contact display name to its phone number; contentPhoneNumber fills it and
     * NotificationListener reads it.
     */
    public static Map<String, String> mPhoneBook = new HashMap<String, String>();

    /**
     * Runs only in notification mode and returns quietly on a null context or resolver. A null
     * cursor leaves the map empty.
     */
    public static void contentPhoneNumber(Context context) {
        if (!Common.NOTI_SMS_RECV)
            return;

        if (context == null) return;

        ContentResolver cr = context.getContentResolver();
        if (cr == null) return;

        // The map is rebuilt from scratch, so deleted contacts drop out.
        if (Common.mPhoneBook == null) {
            Common.mPhoneBook = new HashMap<String, String>();
        } else {
            Common.mPhoneBook.clear();
        }

        Uri peopleUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projections = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                , ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor c = cr.query(peopleUri, projections, null, null, null);

        if (c != null) {
            // A later row with the same display name overwrites the earlier one, so each name
            // keeps the last number read.
            while (c.moveToNext()) {
                int idxName = c.getColumnIndex(projections[0]);
                int idxNumber = c.getColumnIndex(projections[1]);

                String name = c.getString(idxName);
                String number = c.getString(idxNumber);

                Common.mPhoneBook.put(name, number);
            }
            c.close();
        }
    }

    public static boolean setLocale(Context context, Locale targetLocale) {

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // Locales are compared by toString (for example ko_KR against ko_KR). A return of false
        // tells the caller nothing was changed.
        if (configuration.locale.toString().equals(targetLocale.toString())) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(targetLocale);
        } else {
            configuration.locale = targetLocale;
        }
        // Applies the new locale to this Resources object, so strings loaded afterwards use it.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return true;
    }
}
