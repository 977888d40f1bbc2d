/*
 * Settings screen that configures a remote terminal by SMS. It loads the serial number and
 * receiver list from preferenceInfo, fetches the terminal's current configuration with GETCFG and
 * GETCFG1 requests, and pushes edited settings back as encoded messages followed by SAVECFG.
 * Requests are queued in the shared Common.mSmsSendData list and handed to Common.SendSMS; then a
 * non-cancelable wait dialog is shown and a delayed mHandler message acts as the timeout. Replies
 * arrive through onSmsReceive, which closes the wait, answers a version check, reports an error,
 * or decodes the configuration and refreshes the rows. The getMsgFromTerminal flag links the two
 * paths: any headered reply sets it, and a timeout reports failure only while it is still false.
 */
package com.belsatia.smartcol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.belsatia.customadapter.Common;
import com.belsatia.customadapter.LogUtil;
import com.belsatia.customadapter.NotificationListener;
import com.belsatia.customadapter.SMSRecvBroadCastReceiver;

import java.util.HashMap;
import java.util.Map;

public class LbPreferenceActivity extends PreferenceActivity implements SMSRecvBroadCastReceiver.SmsRecvListener,
        NotificationListener.NotiSmsRecvListener {
    /**
     * Message codes for mHandler. Each send method posts one of these with a
     * Common.RECEIVE_DURATION delay. waitDialogHide removes all three, so a reply or a timeout
     * disarms every pending timeout at once.
     */
    public static int CFG_GET_TIME_OUT = 1001;
    public static int CFG_SET_TIME_OUT = 1002;
    public static int CFG_GET_VERSION = 1003;
    private static String CMD_START_VERSION_CHECK = "CM=GETVER";
    /**
     * Key of the category that holds the receiver rows. addJumpoPreference and
     * deleteJumpoPreference look it up again on every call.
     */
    final String ADMINLIST = "adminlist";
    /**
     * Key of a receiver row, numbered from 1: list index 0 becomes smsReceiver1Pref and index 2
     * becomes smsReceiver3Pref. addJumpoPreference, getSelectIndexPreference and
     * UpdatePreferenceScreen all build keys this way, so they must keep the same +1 offset.
     */
    final String PREFERENCE_KEY = "smsReceiver%dPref";
    /**
     * Modes for getPhoneDigit. NORMAL yields the row title text; PARSER yields only the number,
     * for the edit box.
     */
    final int GETPHONEDIGIT_KIND_NORMAL = 1;
    final int GETPHONEDIGIT_KIND_PARSER = 2;
    /**
     * Keys expected in the GETCFG reply. getCfgCheckInit seeds one false flag per entry in
     * mGetcfgCheck, and getCfgAllCheck compares against this length.
     */
    public final static String[] GETCFG_RESPONSE_KEY = {"TF",
            "A0", "A1", "A2",
            "L0", "L1", "SD"};
    /**
     * Keys expected in the GETCFG1 reply, mirrored in mGetcfg1Check the same way.
     */
    public final static String[] GETCFG1_RESPONSE_KEY = {"CC", "TE", "AS","MS"};
    /**
     * Set by addJumpoPreference to the 1-based number of the row it added last.
     */
    int preferenceAdminListMax;
    /**
     * Rows are found in viewSetupWindow and stay null until then, so UpdatePreferenceScreen must
     * not run before it.
     */
    EditTextPreference serialPref;
    EditTextPreference cctvPref;
    Preference getCfgPref;
    Preference addressPref;
    Preference setSetupPref;
    /**
     * Created once in viewSetupWindow; waitDialogShow and waitDialogHide reuse this single
     * instance for every request.
     */
    ProgressDialog waitDialog;
    /**
     * Kept so the delete confirmation can close the phone dialog beneath it once a receiver is
     * deleted.
     */
    Dialog phoneDialog = null;
    /**
     * Zero-based index into preferenceInfo.sms_receiver. It is shared by the row click, the append
     * row, the phone dialog and the delete dialog; whichever opens the phone dialog sets it first.
     */
    int selectedPhoneIndex;
    CheckBox smsCheckBox;
    CheckBox voiceCheckBox;
    EditText phoneNumberEditBox;
    EditText title_Text;

    CheckBox dangerCheckBox;
    CheckBox heritageCheckBox;
    EditText dialog_detail_address;
    /**
     * Cleared by each send method and set by any reply that carries Common.PARSER_HEADER_STR. The
     * timeout branches in mHandler show a failure dialog only while it is still false.
     */
    boolean getMsgFromTerminal = false;
    /**
     * The activity itself, assigned in onCreate. Listeners and dialog builders use it where this
     * would refer to an anonymous class.
     */
    Activity   mActivity;

    HashMap<String, Boolean>mGetcfgCheck = new HashMap<String, Boolean>();
    HashMap<String, Boolean>mGetcfg1Check = new HashMap<String, Boolean>();
    /**
     * Request step. It is GETCFGSTEP_INIT (-1) after sendSmsServerGetMsgMake resets it, and
     * sendSmsServerGet increments it to GETCFGSTEP (0).
     */
    int mGetCfgStep=GETCFGSTEP_INIT;
    final static int GETCFGSTEP = 0;
    final static int GETCFGSTEP_1 = 1;
    final static int GETCFGSTEP_INIT = -1;

    /**
     * put overwrites existing keys, so calling this again resets every flag to false without
     * growing the map.
     */
    void getCfgCheckInit(){
        for(int i=0;i<GETCFG_RESPONSE_KEY.length;i++)
        {
            mGetcfgCheck.put(GETCFG_RESPONSE_KEY[i],false);
        }
    }
    void getCfg1CheckInit(){
        for(int i=0;i<GETCFG1_RESPONSE_KEY.length;i++)
        {
            mGetcfg1Check.put(GETCFG1_RESPONSE_KEY[i],false);
        }
    }
    /**
     * Counts true flags and reports success only when the count equals GETCFG_RESPONSE_KEY.length.
     * Because the map is seeded with exactly those keys, this means every key is marked. Example:
     * 6 of 7 true gives false.
     */
    boolean getCfgAllCheck(){
        int trueCount=0;
        boolean checkResult=false;
        for(Map.Entry<String, Boolean>e:mGetcfgCheck.entrySet())
        {
            if(e.getValue()==true)
            {
                trueCount++;
            }
        }
        if(GETCFG_RESPONSE_KEY.length==trueCount){
            checkResult=true;
        }
        return checkResult;
    }
    /**
     * Same count as getCfgAllCheck, against the four GETCFG1 keys: all four must be true.
     */
    boolean getCfg1AllCheck(){
        int trueCount=0;
        boolean checkResult=false;
        for(Map.Entry<String, Boolean>e:mGetcfg1Check.entrySet())
        {
            if(e.getValue()==true)
            {
                trueCount++;
            }
        }
        if(GETCFG1_RESPONSE_KEY.length==trueCount){
            checkResult=true;
        }
        return checkResult;
    }
    public final String RESETFIRE_COMMAND = "CM=RESETFIRE";
    public final String GET_CFG_COMMAND = "CM=GETCFG";
    public final String GET_CFG1_COMMAND = "CM=GETCFG1";
    /**
     * Dispatches a received SMS by content. Bodies without Common.PARSER_HEADER_STR are ignored
     * entirely, so they neither close the wait dialog nor set getMsgFromTerminal. The else-if
     * chain depends on its order: OK is tested first, then the version header, the unknown and
     * flash-error markers, the invalid-serial pair, and any other headered body is decoded as
     * configuration.
     */
    @Override
    public void onSmsReceive(String msgBody) {
        LogUtil.d("dhkim", "Receive Msg : " + msgBody);
        if (msgBody.contains(Common.PARSER_HEADER_STR)) {
            // Set before any branch runs, so a timeout that fires later only hides the wait dialog
            // instead of reporting a failure.
            getMsgFromTerminal = true;
            AlertDialog.Builder builder;

            Resources res = getResources();
            if(msgBody.contains(Common.PARSER_HEADER_OK))
            {
                // An OK reply ends the wait; waitDialogHide also cancels every pending timeout.
                waitDialogHide();
            }
            else if(msgBody.contains(Common.PARSER_HEADER_STR+Common.PARSER_HEADER_VER))
            {
                // The version is read between the first '=' and the next '&'. A body such as
                // X=12&Y gives buf[1] = 12&Y, buf2[0] = 12 and ver 12. A missing '=' or a
                // non-numeric value shows a toast and returns with the wait dialog still up. The
                // CFG_GET_VERSION timeout then only hides that dialog, because getMsgFromTerminal
                // is already true.
                String buf[] = msgBody.split("=");
                if(buf.length<2)
                {
                    Toast.makeText(this,"설정값 전송을 할 수가 없습니다\n잠시 후 다시시도해 주세요", Toast.LENGTH_LONG).show();
                    return;
                }
                String buf2[] = buf[1].split("&");
                int ver;
                try {
                    ver = Integer.parseInt(buf2[0].trim());
                } catch (NumberFormatException e) {
                    Toast.makeText(this,"설정값 전송을 할 수가 없습니다\n잠시 후 다시시도해 주세요", Toast.LENGTH_LONG).show();
                    return;
                }

                // Versions 10 and above may receive settings, and the user confirms before
                // sending. The version wait dialog stays up behind this prompt.
                if(ver>=10)
                {
                    builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(res.getString(R.string.setting_send2));
                    builder.setMessage(res.getString(R.string.setting_send_desc));
                    builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // The timeout is removed before sendSmsServerSet clears
                            // getMsgFromTerminal. Otherwise the version timeout could fire during
                            // the send and report a failed version check.
                            mHandler.removeMessages(CFG_GET_VERSION);
                            sendSmsServerSet();
                        }
                    });
                    builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel hides the wait dialog, which also drops the pending version
                            // timeout.
                            waitDialogHide();
                            dialog.cancel();
                        }
                    });
                    Common.alertDialogShow(mActivity, builder);
                }
                else //버전이 낮음...
                {
                    // Below 10 the send is abandoned: the wait ends and only an upgrade notice is
                    // shown.
                    waitDialogHide();
                    builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(res.getString(R.string.upgrade_title));
                    builder.setMessage(res.getString(R.string.upgrade_desc1));
                    builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    Common.alertDialogShow(mActivity, builder);
                }
            }
            else if(msgBody.contains(Common.PARSER_HEADER_UNKNOWN))
            {
                //버전이 너무 낮은 경우....
                waitDialogHide();
                // Same upgrade notice as a low version number; this branch has no version value to
                // parse.
                builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(res.getString(R.string.upgrade_title));
                builder.setMessage(res.getString(R.string.upgrade_desc1));
                builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                Common.alertDialogShow(mActivity, builder);
            }
            else if(msgBody.contains(Common.PARSER_HEADER_FLASHERR))
            {
                // 단말 저장 실패
                waitDialogHide();
                builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(res.getString(R.string.setting_send2));
                builder.setMessage(res.getString(R.string.setting_send_fail_flush));
                builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                Common.alertDialogShow(mActivity, builder);
            }
            else if (msgBody.contains(Common.PARSER_INVALID) && msgBody.contains(Common.PARSER_SERIAL)) {
                waitDialogHide();
                builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("시리얼 번호 오류");
                builder.setMessage(mActivity.getResources().getString(R.string.invalidsn_err));
                builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                Common.alertDialogShow(mActivity, builder);
            } else {
                // 설정값 응답을 해석해서 저장함
                preferenceInfo.decodeMessage(msgBody, mActivity);
                // Decoded values are persisted with setPrefs before UpdatePreferenceScreen reads
                // them back into the rows.
                preferenceInfo.setPrefs();
                UpdatePreferenceScreen();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The SMS listener is unregistered first. waitDialogHide then removes the pending timeout
        // messages so none of them runs against the destroyed activity.
        Common.SmsRecvListenerReceiverRemove();
        waitDialogHide();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.contentPhoneNumber(this);
        // mActivity must be set before viewSetupWindow, which builds the ProgressDialog and the
        // click listeners from it.
        mActivity = this;
        preferenceInfo.mActivity = this;

        // Stored settings are loaded into preferenceInfo before the screen is built, because
        // viewSetupWindow reads serial_number and may start a fetch.
        preferenceInfo.initInfo();
        preferenceInfo.getPrefs();
        // Reply flags and the step are reset before viewSetupWindow can send any request.
        getCfgCheckInit();
        getCfg1CheckInit();
        mGetCfgStep=GETCFGSTEP_INIT;
        viewSetupWindow();

        // Must follow viewSetupWindow: UpdatePreferenceScreen dereferences serialPref, cctvPref
        // and addressPref, which are only looked up there.
        UpdatePreferenceScreen();
    }

    /**
     * Timeout handler, created during construction on the main thread, so its dialogs are built on
     * the UI thread. Each branch hides the wait dialog. Only when no headered reply arrived since
     * the request does it report that the fetch, the send or the version check failed.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AlertDialog.Builder builder;
            if (msg.what == CFG_GET_TIME_OUT) {
                waitDialogHide();
                if (getMsgFromTerminal != true) {
                    builder = new AlertDialog.Builder(LbPreferenceActivity.this);
                    builder.setTitle("설정값 가져오기");
                    builder.setMessage("\n 설정값 가져오기가 실패하였습니다. 다시 시도하여 주십시오 \n");
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    Common.alertDialogShow(mActivity, builder);
                }
            }
            if (msg.what == CFG_SET_TIME_OUT) {
                waitDialogHide();
                if (getMsgFromTerminal != true) {
                    builder = new AlertDialog.Builder(LbPreferenceActivity.this);
                    builder.setTitle(mActivity.getResources().getString(R.string.setting_import));
                    builder.setMessage(mActivity.getResources().getString(R.string.setting_send_fail));
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    Common.alertDialogShow(mActivity, builder);
                }
            }
            if (msg.what == CFG_GET_VERSION) {
                waitDialogHide();
                if (getMsgFromTerminal != true) {
                    builder = new AlertDialog.Builder(LbPreferenceActivity.this);
                    builder.setTitle(mActivity.getResources().getString(R.string.system_ver));
                    builder.setMessage(mActivity.getResources().getString(R.string.system_ver_fail));
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    Common.alertDialogShow(mActivity, builder);
                }
            }
        }
    };

    /**
     * Receiver entries hold a mode letter, the number, a space and a quoted name, for example
     * M0101234 "Office". NORMAL checks only the first character: a 0 keeps the whole string,
     * anything else drops that one character, giving 0101234 "Office" for the row title. PARSER
     * takes the text before the first space and drops the mode letter the same way, giving
     * 0101234. Null or empty input is returned unchanged.
     */
    private String getPhoneDigit(String phoneNumber, int kind) {
        String returnNumber = phoneNumber;
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return returnNumber;
        }
        String buf[] = phoneNumber.split(" ");

        switch (kind) {
            case GETPHONEDIGIT_KIND_NORMAL:// 화면표시용 phone번호가져오기
                String firstChar = phoneNumber.substring(0, 1);
                if (firstChar.equals("0")) {
                    returnNumber = phoneNumber;
                } else {
                    returnNumber = phoneNumber.substring(1);
                }
                break;
            case GETPHONEDIGIT_KIND_PARSER:// 파서로 내려보내기 위한 phone번호 가져오기
                if (buf.length >= 1) {
                    String buf2 = buf[0].substring(0, 1);// 첫문자가 0인지 확인용
                    if (buf2.equals("0") == true) {
                        returnNumber = buf[0];
                    } else {
                        returnNumber = buf[0].substring(1);// 첫 문자(수신 방식) 빼고 반환
                    }
                }
                break;
        }
        return returnNumber;
    }

    /**
     * Returns the second space-separated token with its double quotes removed, so M0101234
     * "Office" yields Office. An entry with no space, a null or an empty string yields an empty
     * result.
     */
    private String getTitleText(String strNumber) {
        String returnTitle = "";

        if (strNumber != null && strNumber.length() != 0) {
            String buf[] = strNumber.split(" ");
            if (buf.length >= 2) {
                returnTitle = buf[1].replaceAll("\"", "");
            }
        }
        return returnTitle;
    }

    /**
     * Looks up the row for a zero-based index through its 1-based key; the result is null when
     * that row does not exist.
     */
    public Preference getSelectIndexPreference(int index) {
        return findPreference(String.format(PREFERENCE_KEY, index + 1));
    }

    // 폰번호 리스트에 추가시켜주긴 함....
    public void addJumpoPreference(int index) {
        // This guard keeps one row per index, so re-editing an existing receiver does not add a
        // duplicate row.
        Preference sub = getSelectIndexPreference(index);

        if (sub != null) {
            return;// 이미 있으면 추가하지 않음
        }
        PreferenceCategory adminlistPreference = (PreferenceCategory) findPreference(ADMINLIST);
        sub = new Preference(this.mActivity);
        // The order doubles as the receiver index: the click listener reads it back with getOrder,
        // so it must stay equal to index. For example, index 2 gets order 2 and key
        // smsReceiver3Pref.
        sub.setOrder(index);
        sub.setKey(String.format(PREFERENCE_KEY, index + 1));
        sub.setSummary(String.format(getResources().getString(R.string.admin_receive_phone_no_summary), index + 1));
        adminlistPreference.addPreference(sub);
        preferenceAdminListMax = index + 1;
        sub.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                selectedPhoneIndex = preference.getOrder();
                createPhoneDialog();
                // Returning false marks the click as not consumed, so default handling still runs
                // after the dialog opens.
                return false;
            }
        });
    }

    /**
     * Removes only the row from the category; the matching string in preferenceInfo.sms_receiver
     * is left as it is.
     */
    public void deleteJumpoPreference(Preference pref) {
        PreferenceCategory adminlistPreference = (PreferenceCategory) findPreference(ADMINLIST);
        adminlistPreference.removePreference(pref);
    }

    /**
     * A field initializer, so the object exists before onCreate runs, even though it is declared
     * below the methods that use it.
     */
    PreferenceInfo preferenceInfo = new PreferenceInfo();

    private void viewSetupWindow() {
        // Created before any request path, because the fetch started at the end of this method
        // shows it.
        waitDialog = new ProgressDialog(mActivity);
        // The rows are inflated from R.xml.preferences here, and every findPreference call below
        // depends on that.
        addPreferencesFromResource(R.xml.preferences);

        serialPref = (EditTextPreference) findPreference("serialPref");
        // Refreshes preferenceInfo so the edit box starts with the stored serial.
        preferenceInfo.getPrefs();
        serialPref.setText(preferenceInfo.serial_number);
        serialPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Input is upper-cased and must contain SN. For example, sn1234 is accepted as
                // SN1234 and at once starts a configuration fetch, while 1234 shows the serial
                // error toast. Returning false stops the EditTextPreference from saving the raw
                // text; the value lives in preferenceInfo, and UpdatePreferenceScreen writes it
                // back with setText.
                String tempStr = newValue.toString().toUpperCase();
                if (tempStr.contains("SN")) {
                    preferenceInfo.serial_number = tempStr;
                    preferenceInfo.setPrefs();
                    UpdatePreferenceScreen();
                    sendSmsServerGetMsgMake();
                    sendSmsServerGet();
                } else {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.serial_input_error), Toast.LENGTH_LONG).show();
                }

                return false;
            }
        });

        cctvPref = (EditTextPreference) findPreference("cctvPref");
        cctvPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The new URL goes into preferenceInfo.cctv_url. Returning false blocks the
                // default save, and UpdatePreferenceScreen copies the URL into the row's title and
                // text.
                preferenceInfo.cctv_url = newValue.toString();
                UpdatePreferenceScreen();

                return false;
            }
        });

        getCfgPref = findPreference("getSetupPref");
        addressPref = findPreference("addressPref");
        setSetupPref = findPreference("setSetupPref");

        serialPref.setTitle(preferenceInfo.serial_number);

        // Cleared so addressPref stays disabled until a decoded reply supplies an address;
        // UpdatePreferenceScreen enables it only for a non-empty value.
        preferenceInfo.detailAddress = "";

        getCfgPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Stored prefs are re-read so that a serial saved through the serial row is seen
                // before the check below.
                preferenceInfo.getPrefs();
                // With no serial there is nothing to address a request to, so only an error dialog
                // appears.
                if (preferenceInfo.serial_number.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getResources().getString(R.string.setting_import));
                    builder.setMessage(mActivity.getResources().getString(R.string.setting_serial_fail));
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    Common.alertDialogShow(mActivity, builder);
                } else {
                    // 취소 클릭시 아무런 동작도 하지 않음
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getResources().getString(R.string.setting_import));
                    builder.setMessage(mActivity.getResources().getString(R.string.setting_import_desc));
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 확인 버튼클릭 시 설정값 가져오기 요청
                            dialog.cancel();
                            // Building the requests also clears getMsgFromTerminal and shows the
                            // wait dialog. The send and the timeout come after that, so an older
                            // reply cannot silence this request's timeout.
                            sendSmsServerGetMsgMake();
                            sendSmsServerGet();
                        }
                    });
                    builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    Common.alertDialogShow(mActivity, builder);
                }

                // Returning true marks the click as handled.
                return true;
            }
        });

        setSetupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Sending is refused until a configuration has been imported, as tracked by
                // preferenceInfo.import_flg.
                if (settingImportCheck() == false)
                    return true;

                preferenceInfo.getPrefs();
                if (preferenceInfo.serial_number.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getResources().getString(R.string.setting_send2));
                    builder.setMessage(mActivity.getResources().getString(R.string.setting_serial_fail));
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    Common.alertDialogShow(mActivity, builder);
                } else {
                    if (mActivity != null) {
                        // 버전확인이 필요하면 먼저 버전확인을 보냄
                        if(Common.getNeedVersionCheck(mActivity).equals("1"))
                        {
                            LogUtil.d("LEOPARD", "Serial_number: " + preferenceInfo.serial_number);
                            LogUtil.i("Phone Number", "Number = " + MainActivity.phoneNumber);

                            sendSmsVersionCheck();
                        }
                        else {
                            // No version check is needed, so the user confirms directly and the
                            // settings are sent.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(mActivity.getResources().getString(R.string.setting_send2));
                            builder.setMessage(mActivity.getResources().getString(R.string.setting_send_desc));
                            builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    sendSmsServerSet();
                                }
                            });
                            builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            Common.alertDialogShow(mActivity, builder);
                        }
                    }
                }
                return true;
            }
        });

        Preference appendPref = findPreference("appendPref");
        appendPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Finds the first empty slot in sms_receiver; for example, entries [M0101234
                // "Office", empty, empty] give index 1. If every slot is filled, the loop ends
                // with i == size and 99 marks the list as full, which shows a toast. An empty list
                // leaves index at 0.
                int size = preferenceInfo.sms_receiver.size();
                int i, index;
                index = 0;

                if (size > 0) {
                    for (i = 0; i < size; i++) {
                        String buff = preferenceInfo.sms_receiver.get(i);
                        if (buff.isEmpty()) {
                            index = i;
                            break;
                        }
                    }
                    if (i == size) {
                        index = 99;
                    }
                }
                if (index == 99) {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.append_list_no_desc), Toast.LENGTH_LONG).show();
                    return false;
                }
                selectedPhoneIndex = index;
                // preferenceInfo.setArrayList receives the chosen index before createPhoneDialog
                // reads sms_receiver at that index.
                preferenceInfo.setArrayList(selectedPhoneIndex);
                createPhoneDialog();

                return false;
            }
        });
        addressPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                createAddressDialog();
                return true;
            }
        });

        // Both rows start disabled; UpdatePreferenceScreen enables each one once it has a
        // non-empty value.
        addressPref.setEnabled(false);
        cctvPref.setEnabled(false);

        // 시리얼 번호가 있으면 처음 열 때 설정값을 가져옴
        if (preferenceInfo.serial_number.isEmpty() == false) {
            // The same prepare-then-send pair as the fetch row, run without a confirmation
            // whenever a serial is already stored.
            sendSmsServerGetMsgMake();
            sendSmsServerGet();
        }
    }

    /**
     * Shows an alert and returns false while preferenceInfo.import_flg is false, so the caller can
     * stop; otherwise returns true.
     */
    boolean settingImportCheck() {
        if (preferenceInfo.import_flg == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(mActivity.getResources().getString(R.string.setting_import_alert_title));
            builder.setMessage(mActivity.getResources().getString(R.string.setting_import_alert_desc));
            builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            Common.alertDialogShow(mActivity, builder);
            return false;
        }
        return true;
    }

    /**
     * Replaces the mode tag in a row summary. The text up to and including the first ']' is kept,
     * then the tag for the entry's first letter is appended: M gives the SMS label, C the voice
     * label, T both, and any other letter an empty tag. Because it cuts at the first ']', running
     * it again on its own output replaces the old tag instead of adding another. With no ']' in
     * the summary, the kept prefix is empty.
     */
    private String AddInfoToSummary(String summarystr, String det) {
        String returnStr = summarystr;
        boolean valid = (det != null) & (det.length() != 0);

        if (valid) {
            String info = "";
            String det_firstChar = det.substring(0, 1);
            if (det_firstChar.equals("M")) {
                info = String.format("[%s]", mActivity.getResources().getString(R.string.sms_str));
            } else if (det_firstChar.equals("C")) {
                info = String.format("[%s]", mActivity.getResources().getString(R.string.voice_str));
            } else if (det_firstChar.equals("T")) {
                info = String.format("[%s,%s]", mActivity.getResources().getString(R.string.sms_str), mActivity.getResources().getString(R.string.voice_str));
            }
            int endIndex = summarystr.indexOf("]");
            returnStr = summarystr.substring(0, endIndex + 1);
            returnStr += " " + info;
        }
        return returnStr;
    }

    // 설정창에서 index별로 설정되어 있는것들 업데이트 시키는부분
    private void UpdatePreferenceScreen() {
        // runOnUiThread runs the work at once when called on the UI thread and posts it there
        // otherwise, so callers on either thread may refresh the rows.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                serialPref.setTitle(preferenceInfo.serial_number);
                if (preferenceInfo.cctv_url.isEmpty() == false) {
                    cctvPref.setEnabled(true);
                    cctvPref.setTitle(preferenceInfo.cctv_url);
                    cctvPref.setText(preferenceInfo.cctv_url);
                }
                // 여기서 리스트목록을 업데이트 해주어야함....
                int index = 0;

                // i and index advance together, so the row with key index + 1 always matches
                // sms_receiver entry i. A filled entry updates its row's title and mode tag. An
                // empty entry removes its row, which is how deletions disappear from the list.
                // Entries without a row are skipped.
                for (int i = 0; i < preferenceInfo.sms_receiver.size(); i++, index++) {
                    Preference normal = findPreference(String.format(PREFERENCE_KEY,
                            index + 1));
                    if (normal != null) {
                        String phoneName = preferenceInfo.sms_receiver.get(i);
                        if (phoneName.isEmpty() == false) {
                            normal.setTitle(getPhoneDigit(phoneName, GETPHONEDIGIT_KIND_NORMAL));
                            normal.setSummary(AddInfoToSummary(normal.getSummary().toString(), phoneName));
                        } else {
                            deleteJumpoPreference(normal);
                        }
                    }
                }

                serialPref.setText(preferenceInfo.serial_number);
                // addressPref is enabled once an address is known, and nothing here disables it
                // again.
                if (preferenceInfo.detailAddress.isEmpty() == false) {
                    addressPref.setEnabled(true);
                    addressPref.setTitle(preferenceInfo.detailAddress);
                }
            }
        });
    }

    /**
     * Each checkbox starts checked only when its stored value is 1; any other value shows it
     * unchecked. OK writes 1 or 0 back and copies the detail address into preferenceInfo and the
     * row title.
     */
    private Dialog createAddressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View view = getLayoutInflater().inflate(R.layout.dialog_address, null);
        builder.setView(view);

        dangerCheckBox = view.findViewById(R.id.checkbox1);
        heritageCheckBox = view.findViewById(R.id.checkbox2);
        dialog_detail_address = view.findViewById(R.id.detail_address);

        if (preferenceInfo.dangerousThings.equals("1")) {
            dangerCheckBox.setChecked(true);
        } else {
            dangerCheckBox.setChecked(false);
        }
        if (preferenceInfo.heritageThings.equals("1")) {
            heritageCheckBox.setChecked(true);
        } else {
            heritageCheckBox.setChecked(false);
        }
        dialog_detail_address.setText(preferenceInfo.detailAddress);

        builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (dangerCheckBox.isChecked()) {
                    preferenceInfo.dangerousThings = "1";
                } else {
                    preferenceInfo.dangerousThings = "0";
                }
                if (heritageCheckBox.isChecked()) {
                    preferenceInfo.heritageThings = "1";
                } else {
                    preferenceInfo.heritageThings = "0";
                }
                preferenceInfo.detailAddress = dialog_detail_address.getText().toString();
                addressPref.setTitle(preferenceInfo.detailAddress);

                dialog.cancel();
            }
        });
        builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // builder.show() creates and displays the dialog in one step and returns it.
        return builder.show();
    }

    @Override
    public void onBackPressed() {

        // The stored prefs are reloaded into preferenceInfo before the screen closes.
        preferenceInfo.getPrefs();
        super.onBackPressed();
        finish();
    }

    /**
     * Opens the editor for sms_receiver at selectedPhoneIndex, so that index must be valid before
     * this call. The entry's first letter sets the checkboxes: C means voice only, M means SMS
     * only, T means both, and anything else means neither.
     */
    private Dialog createPhoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View view = getLayoutInflater().inflate(R.layout.dialog_phone, null);
        builder.setView(view);

        smsCheckBox = view.findViewById(R.id.checkbox1);
        voiceCheckBox = view.findViewById(R.id.checkbox2);
        phoneNumberEditBox = view.findViewById(R.id.phone_number);
        title_Text = view.findViewById(R.id.title_text);

        String buff = preferenceInfo.sms_receiver.get(selectedPhoneIndex);
        String buff_firstChar;
        if (buff.length() > 0 && buff != null) {
            buff_firstChar = buff.substring(0, 1);
        } else {
            buff_firstChar = "";
        }
        if (buff_firstChar.contains("C")) {
            smsCheckBox.setChecked(false);
            voiceCheckBox.setChecked(true);
        } else if (buff_firstChar.contains("M")) {
            smsCheckBox.setChecked(true);
            voiceCheckBox.setChecked(false);
        } else if (buff_firstChar.contains("T")) {
            smsCheckBox.setChecked(true);
            voiceCheckBox.setChecked(true);
        } else {
            smsCheckBox.setChecked(false);
            voiceCheckBox.setChecked(false);
        }

        // Number and name are split out of the stored entry by getPhoneDigit and getTitleText.
        phoneNumberEditBox.setText(getPhoneDigit(buff, GETPHONEDIGIT_KIND_PARSER));
        title_Text.setText(getTitleText(buff));

        builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button press closes this dialog, so an empty number opens a fresh one and
                // shows a toast.
                if (phoneNumberEditBox.getText().toString().isEmpty()) {
                    createPhoneDialog();
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.admin_phone_input_no), Toast.LENGTH_LONG).show();
                } else {
                    // 수신 방식(T/M/C/N) + 번호 + 따옴표로 감싼 이름
                    String buff = String.format("%s%s \"%s\"", (smsCheckBox.isChecked() & voiceCheckBox.isChecked()) ? "T" : (smsCheckBox.isChecked() & !voiceCheckBox.isChecked()) ? "M" : (!smsCheckBox.isChecked() & voiceCheckBox.isChecked()) ? "C" : "N", phoneNumberEditBox.getText(), title_Text.getText()
                    );


                    // The entry is rebuilt as mode letter, number, space and quoted name. SMS only
                    // with 0101234 and Office gives M0101234 "Office"; both boxes give T, voice
                    // only gives C, neither gives N. It replaces the slot in place, a row is added
                    // if none exists, and the list is saved and refreshed.
                    preferenceInfo.sms_receiver.set(selectedPhoneIndex, buff);
                    LogUtil.i(Common.PARSER_HEADER_STR, preferenceInfo.sms_receiver.get(selectedPhoneIndex));
                    addJumpoPreference(selectedPhoneIndex);
                    preferenceInfo.setPrefs();
                    UpdatePreferenceScreen();

                    dialog.cancel();
                }

            }
        });
        builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The delete button opens a confirmation on top of this dialog.
        view.findViewById(R.id.deletebtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createDeleteDialog();
            }
        });
        // Saved in phoneDialog so createDeleteDialog can close this dialog after deleting.
        phoneDialog = builder.show();
        return phoneDialog;
    }

    /**
     * On confirm, receiver selectedPhoneIndex is deleted through preferenceInfo.deletePhone and
     * deleteSort. deleteSort receives the same 1-based number that appears in the row key. The
     * phone dialog is then closed and the screen refreshed, where any entry left empty loses its
     * row.
     */
    void createDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getResources().getString(R.string.phoneno_admin_delete));
        builder.setMessage(mActivity.getResources().getString(R.string.phoneno_admin_delete_desc));
        builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                preferenceInfo.deletePhone(selectedPhoneIndex);
                preferenceInfo.deleteSort(selectedPhoneIndex + 1);
                phoneDialog.cancel();
                UpdatePreferenceScreen();
            }
        });
        builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked Cancel */
                dialog.cancel();
            }
        });
        Common.alertDialogShow(this, builder);
    }

    /**
     * Prepares a configuration fetch without sending it. It resets the reply flags and the step,
     * clears the shared Common.mSmsSendData queue and queues two requests for
     * MainActivity.phoneNumber. With serial SN1234 the first is SN=SN1234&CM=GETCFG&DLY= followed
     * by the delay value, and the second is the same with GETCFG1. sendSmsServerGet must follow to
     * send them and arm the timeout.
     */
    void sendSmsServerGetMsgMake() {
        getCfgCheckInit();
        getCfg1CheckInit();
        mGetCfgStep = GETCFGSTEP_INIT;
        Common.mSmsSendData.clear();

        String dlyString= Common.ETC_DEVICE_DLY;
        // Build.BRAND is lower-cased before the match, and a match switches to the device-specific
        // delay constant from Common.
        if(Build.BRAND.toLowerCase().contains(Common.LG_DEVICE)) {
            dlyString = Common.LG_DEVICE_DLY;
        }

        Common.sSmsSendData sendData = new Common.sSmsSendData();
        sendData.mPhoneNumber = MainActivity.phoneNumber;
        sendData.mMsg = "SN=" + preferenceInfo.serial_number+"&CM=GETCFG&DLY="+dlyString;
        Common.mSmsSendData.add(sendData);

        Common.sSmsSendData sendData2 = new Common.sSmsSendData();
        sendData2.mPhoneNumber = MainActivity.phoneNumber;
        sendData2.mMsg = "SN=" + preferenceInfo.serial_number+"&CM=GETCFG1&DLY="+dlyString;
        Common.mSmsSendData.add(sendData2);
        // Cleared before the wait dialog appears, so an earlier reply cannot suppress this
        // request's timeout message.
        getMsgFromTerminal = false;
        waitDialogShow(mActivity.getResources().getString(R.string.setting_import), mActivity.getResources().getString(R.string.setting_import_wait));
    }

    /**
     * Moves mGetCfgStep from GETCFGSTEP_INIT to GETCFGSTEP. Any earlier fetch timeout is removed
     * first so only one is pending, then the queued requests are handed to Common.SendSMS.
     */
    void sendSmsServerGet() {
        mGetCfgStep++;
        mHandler.removeMessages(CFG_GET_TIME_OUT);
        // 60초 타임아웃일 경우 handler실행이 되도록..
        mHandler.sendEmptyMessageDelayed(CFG_GET_TIME_OUT, Common.RECEIVE_DURATION);

        Common.SendSMS(this);
    }

    /**
     * Pushes the settings. The stored prefs are reloaded, preferenceInfo.encodeMsg fills
     * encodedMsg, and each encoded message is queued and followed by its own Common.SendSMS call.
     * A final SN=<serial>&CM=SAVECFG message closes the batch; then the send timeout is armed and
     * the wait dialog shown.
     */
    void sendSmsServerSet() {
        Common.mSmsSendData.clear();
        getMsgFromTerminal = false;
        preferenceInfo.getPrefs();
        preferenceInfo.encodeMsg();
        int i, max = preferenceInfo.encodedMsg.size();

        for (i = 0; i < max; i++) {
            Common.sSmsSendData sendData = new Common.sSmsSendData();
            sendData.mPhoneNumber = MainActivity.phoneNumber;
            sendData.mMsg = preferenceInfo.encodedMsg.get(i);
            Common.mSmsSendData.add(sendData);
            Common.SendSMS(this);
        }

        Common.sSmsSendData sendData = new Common.sSmsSendData();
        sendData.mPhoneNumber = MainActivity.phoneNumber;
        sendData.mMsg = "SN=" + preferenceInfo.serial_number + "&CM=SAVECFG";
        Common.mSmsSendData.add(sendData);
        Common.SendSMS(this);

        // Replacing any previous send timeout keeps a single CFG_SET_TIME_OUT pending.
        mHandler.removeMessages(CFG_SET_TIME_OUT);
        // 60초 타임아웃일 경우 handler실행이 되도록...
        mHandler.sendEmptyMessageDelayed(CFG_SET_TIME_OUT, Common.RECEIVE_DURATION);
        getMsgFromTerminal = false;
        waitDialogShow(mActivity.getResources().getString(R.string.setting_send2), mActivity.getResources().getString(R.string.setting_sending_wait));
    }

    /**
     * Asks the terminal for its version with its own timeout, for example SN=SN1234&CM=GETVER. The
     * reply is handled by the version branch of onSmsReceive.
     */
    void sendSmsVersionCheck() {
        Common.mSmsSendData.clear();

        Common.sSmsSendData sendData = new Common.sSmsSendData();
        sendData.mPhoneNumber = MainActivity.phoneNumber;
        sendData.mMsg = "SN=" + preferenceInfo.serial_number + "&" + CMD_START_VERSION_CHECK;
        Common.mSmsSendData.add(sendData);

        Common.SendSMS(this);

        mHandler.removeMessages(CFG_GET_VERSION);
        // 60초 타임아웃일 경우 handler실행이 되도록...
        mHandler.sendEmptyMessageDelayed(CFG_GET_VERSION, Common.RECEIVE_DURATION);
        getMsgFromTerminal = false;
        waitDialogShow(mActivity.getResources().getString(R.string.system_ver), mActivity.getResources().getString(R.string.system_ver_wait));
    }

    /**
     * setCancelable(false) blocks the back key, so the dialog closes only through waitDialogHide,
     * which replies and timeouts call.
     */
    void waitDialogShow(String title, String Msg) {
        waitDialog.setTitle(title);
        waitDialog.setMessage(Msg);
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    /**
     * All three timeout messages are removed before the dialog closes, so the first reply or
     * timeout disarms the rest. The isShowing check lets this be called repeatedly, including from
     * onDestroy.
     */
    void waitDialogHide() {
        mHandler.removeMessages(CFG_GET_VERSION);
        mHandler.removeMessages(CFG_GET_TIME_OUT);
        mHandler.removeMessages(CFG_SET_TIME_OUT);
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.cancel();
        }
    }
}
