/*
 * Receives incoming SMS broadcasts, joins the bodies of all PDUs in the intent into one string and
 * passes it to the listener set by SendSMS. Unlike NotificationListener, it checks neither the
 * sender nor the header, so every received message reaches the listener. mListener is static and
 * shared by all instances.
 */
package com.belsatia.customadapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SMSRecvBroadCastReceiver extends BroadcastReceiver {
    static final String TAG = "MySMS";
    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    static SmsRecvListener mListener;

    public interface SmsRecvListener {
        void onSmsReceive(String msg);
    }

    public void setRecvListener(SmsRecvListener listener) {
        mListener = listener;
    }

    public void removeRecvListener() {
        mListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "SMSRecvBrodCastReceiver intent.getAction = " + intent.getAction());
        if (intent.getAction().equals(SMS_RECEIVED)) {
            Bundle bundle = intent.getExtras();
            // A long message arrives as several PDUs; appending them in order rebuilds the full
            // text.
            Object messages[] = (Object[]) bundle.get("pdus");

            int count = messages.length;
            StringBuilder msg = new StringBuilder();
            String format = bundle.getString("format");

            for (int i = 0; i < count; i++) {
                SmsMessage smsMessage = null;

                // From Android M onward, the format extra tells the parser whether the PDUs are
                // 3GPP or 3GPP2.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    smsMessage = SmsMessage.createFromPdu((byte[]) messages[i], format);
                } else {
                    smsMessage = SmsMessage.createFromPdu((byte[]) messages[i]);
                }
                msg.append(smsMessage.getDisplayMessageBody());
            }

            String smsMessage = msg.toString();
            LogUtil.d(TAG, "smsreceive msg = " + smsMessage);
            // Without a listener, the message is only logged.
            if (mListener != null) {
                mListener.onSmsReceive(smsMessage);
            }
        }
    }
}
