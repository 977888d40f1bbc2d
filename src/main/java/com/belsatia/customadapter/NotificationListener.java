/*
 * Watches posted notifications as a NotificationListenerService and forwards device replies to the
 * listener set by SendSMS. A notification passes only if two checks hold. First, its title, after
 * a contact name is swapped for its number from Common.mPhoneBook and dashes are removed, must
 * contain MainActivity.phoneNumber. Second, its text must contain the SCOL: prefix or be absent.
 * mListener is static, so the instance held in Common.mNotiListener and the one the system binds
 * share one listener.
 */
package com.belsatia.customadapter;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.belsatia.smartcol.MainActivity;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListener extends NotificationListenerService {
    static final String TAG = "MyNotiListener";
    static NotiSmsRecvListener mListener;

    public interface NotiSmsRecvListener {
        void onSmsReceive(String msg);
    }

    public void setRecvListener(NotiSmsRecvListener listener) {
        mListener = listener;
    }

    public void removeRecvListener() {
        mListener = null;
    }

    public NotificationListener() {
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);

        // When no reply is awaited, every notification is ignored.
        if (mListener == null)
            return;

        Notification notification = sbn.getNotification();
        Bundle extras = sbn.getNotification().extras;

        String title = extras.getString(Notification.EXTRA_TITLE, null);
        if (title == null)
            return;

        // Replace a contact name in the title by its phone number
        for (Map.Entry<String, String> entry : Common.mPhoneBook.entrySet()) {
            // HashMap order is unspecified, so if the title contains several contact names, any
            // one of them may be chosen.
            if (title.contains(entry.getKey())) {
                title = entry.getValue();
                break;
            }
        }

        LogUtil.d(TAG, "title = " + title + " | MainActivity.phoneNumber = " + MainActivity.phoneNumber);

        String text = null;
        // Dashes are stripped, so a formatted title such as 12-34 matches 1234.
        if (title.replaceAll("-", "").contains(MainActivity.phoneNumber)) {

            text = extras.getString(Notification.EXTRA_TEXT, null);
            // A null text is still forwarded as null; a text without the prefix is dropped.
            if (text == null || text.contains(Common.PARSER_HEADER_STR)) {
                if (mListener != null) {
                    mListener.onSmsReceive(text);
                }
            } else {
                return;
            }
        } else {
            return;
        }

        String subText = extras.getString(Notification.EXTRA_SUB_TEXT, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notification.getSmallIcon();
            notification.getLargeIcon();
        }
        LogUtil.d(TAG, "onNotificationPosted ~ " +
                " packageName: " + sbn.getPackageName() +
                " id: " + sbn.getId() +
                " postTime: " + sbn.getPostTime() +
                " title: " + title +
                " text : " + text +
                " subText: " + subText);
    }
}
