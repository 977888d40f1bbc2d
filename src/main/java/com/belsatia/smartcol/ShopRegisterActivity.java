/*
 * Registers shops against a remote terminal over SMS, on a preference screen that lists one entry
 * per shop. Outgoing commands are put into Common.mSmsSendData and sent with Common.SendSMS to
 * MainActivity.phoneNumber. Each send starts a timeout message on mHandler and shows a wait dialog
 * that cannot be cancelled. Replies arrive through onSmsReceive, which either shows a status
 * dialog or decodes the configuration into preferenceShop, saves it, and refreshes the screen.
 * Shop details are edited in a first dialog. Each phone entry of that shop is edited in a second
 * dialog opened from it, and both dialogs read and write preferenceShop at selectedShopIndex and
 * selectedPhoneIndex.
 */
package com.belsatia.smartcol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belsatia.customadapter.Common;
import com.belsatia.customadapter.NotificationListener;
import com.belsatia.customadapter.SMSRecvBroadCastReceiver;

/**
 * Acts as the SMS receive listener for both the broadcast-receiver and notification paths, so
 * every reply reaches onSmsReceive. Most state lives in instance fields shared by the dialog
 * callbacks, and the callbacks run after the method that built them has returned.
 */
@SuppressWarnings({"DeprecatedIsStillUsed", "deprecation"})
public class ShopRegisterActivity extends PreferenceActivity implements SMSRecvBroadCastReceiver.SmsRecvListener,
        NotificationListener.NotiSmsRecvListener {
    //STATIC MEMBER VARIABLE
    public static int				CFG_GET_TIME_OUT		= 1001;
    // Message codes for mHandler: the request-config, save-config and version timeouts. Each send
    // method queues its code with a delay of Common.RECEIVE_DURATION, and waitDialogHide removes
    // all three codes.
    public static int				CFG_SET_TIME_OUT		= 1002;
    public static int				CFG_GET_VERSION			= 1003;

    // Set in onCreate before anything else uses it. The handler and every dialog use it as their
    // context.
    static Activity 	mActivity;
    // Created in viewSetupWindow before the first send, so waitDialogShow must not run before
    // that. waitDialogHide checks for null.
    ProgressDialog 		waitDialog;

    // The views from inputlayout down to radioBtnGroup are rebound each time a dialog is inflated,
    // so they always point at the most recently built dialog.
    LinearLayout		inputlayout;
    LinearLayout		titlelayout;
    // Null until the first shop dialog is built; appendListUpdate checks for this before attaching
    // its adapter.
    ListView			phoneListView;
    ListView			adjacencyShopListView;
    // Bound to the view with id phone_number in the first dialog layout, and used there for the
    // shop name.
    EditText			shopNameEditBox;
    EditText			sensorNoEditBox;
    EditText			routerNoEditBox;
    EditText			phoneNumberEditBox;
    EditText			shopTitleEditBox;
    CheckBox			smsCheckBox;
    CheckBox			voiceCheckBox;
    RadioGroup			radioBtnGroup;

    // Key of the preference category that holds the per-shop entries.
    final String		JUMPLIST					= "jumplist";
    // Keys are one-based while shop indices are zero-based: index 0 gives "shop1Pref" and index 4
    // gives "shop5Pref".
    final String		PREFERENCE_KEY				= "shop%dPref";
    // Upper bound for the refresh loop in UpdatePreferenceScreen. addJumpoPreference sets it to
    // the index it added plus one.
    int					preferenceJumpoListMax;

    EditTextPreference 	serialPref;
    Preference			getCfgPref;
    // Index into the selected shop's parallel phone, title, sms and voice lists. It is set by a
    // list click or by the append button before the second dialog is built.
    int					selectedPhoneIndex;
    // Taken from the clicked preference's order, which addJumpoPreference sets to the shop index.
    int					selectedShopIndex;
    ArrayAdapter<String>	phoneListAdapter = null;
    ArrayAdapter<String>	adjacencyShopListAdapter = null;

    // Reset to false by every send method. The timeout branches show their failure dialog only
    // while it is false.
    boolean    getMsgFromTerminal = false;
    // false means the confirm dialog deletes the whole shop, true means it deletes one phone
    // entry. It is stored in a field because the OK callback reads it later.
    boolean	   deleteDialogFlg = false;

    // Appended after the serial field. The phone-list request also adds the shop index to it.
    public final String GET_CFG_COMMAND = "CM=GETST";

    // Holds the serial number, the per-shop info list and the encoded outgoing messages. The
    // getPrefs and setPrefs calls move that state to and from storage.
    PreferenceShop preferenceShop = new PreferenceShop();

    //START GET CONFIG TIME OUT
    Handler mHandler = new Handler(){
        // Runs when a request gets no answer within Common.RECEIVE_DURATION. Each branch first
        // hides the wait dialog and removes all pending timeouts, then reports the failure
        // matching the timed-out request.
        public void handleMessage(Message msg) {
            if(msg.what == CFG_GET_TIME_OUT){
                waitDialogHide();
                // Skipped once getMsgFromTerminal is true, so the failure dialog appears only
                // while no terminal reply has been flagged.
                if(getMsgFromTerminal == false){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getResources().getString(R.string.setting_import));
                    builder.setMessage(mActivity.getResources().getString(R.string.setting_import_fail));
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }

                    });
                    Common.alertDialogShow(mActivity, builder);
                }
            }
            // The save-config timeout has no other handling; success and failure are both reported
            // only from the SMS path.
            if(msg.what == CFG_SET_TIME_OUT){
                waitDialogHide();
                if(getMsgFromTerminal == false){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getResources().getString(R.string.setting_send2));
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
            // The version timeout shares the same pattern, with the system-version title and
            // failure text.
            if(msg.what == CFG_GET_VERSION){
                waitDialogHide();
                if(getMsgFromTerminal == false){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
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
    //END GET CONFIG TIME OUT

    @Override
    public void onSmsReceive(String msg) {
        // Ignores any SMS without the parser header. The branches below are tested in order, so a
        // message containing several markers is handled by the first one that matches.
        if(msg.contains(Common.PARSER_HEADER_STR)){
            Resources resource = getResources();
            // A plain OK reply only ends the wait; it also removes every pending timeout, so no
            // failure dialog follows.
            if(msg.contains(Common.PARSER_HEADER_OK)){
                waitDialogHide();
            }
            else if(msg.contains(Common.PARSER_HEADER_STR + Common.PARSER_HEADER_VER)){
                // Takes the text after the first "=" as the version, so a reply ending in "=12"
                // gives 12. If there is no "=", indexOf returns -1 and the whole message is
                // parsed; a parse failure returns quietly and leaves the wait dialog to its
                // pending timeout.
                int index = msg.indexOf("=");
                int version;
                try {
                    version = Integer.parseInt(msg.substring(index + 1).trim());
                } catch (NumberFormatException e) {
                    return;
                }
                // Version 10 or later is offered a save of the current settings. Anything lower is
                // told to upgrade, and no settings are sent.
                if(version >= 10){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(resource.getString(R.string.setting_send2));
                    builder.setMessage(resource.getString(R.string.setting_send_desc));
                    builder.setPositiveButton(resource.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Reloads the stored settings first, so the save encodes what was last
                            // saved rather than any unsaved in-memory edits.
                            preferenceShop.getPrefs();
                            sendSmsSensorSave();
                        }
                    });
                    builder.setNegativeButton(resource.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling here must also hide the wait dialog, which is still
                            // showing from the request that produced the version reply.
                            waitDialogHide();
                            dialog.cancel();
                        }
                    });
                    Common.alertDialogShow(mActivity, builder);
                }
                else{
                    waitDialogHide();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(resource.getString(R.string.upgrade_title));
                    builder.setMessage(resource.getString(R.string.upgrade_desc1));
                    builder.setPositiveButton(resource.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    Common.alertDialogShow(mActivity, builder);
                }
            }
            else if(msg.contains(Common.PARSER_HEADER_UNKNOWN)){
                // An unknown-command reply gets the same upgrade notice as a version below 10.
                waitDialogHide();
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(resource.getString(R.string.upgrade_title));
                builder.setMessage(resource.getString(R.string.upgrade_desc1));
                builder.setPositiveButton(resource.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                Common.alertDialogShow(mActivity, builder);
            }
            else if(msg.contains(Common.PARSER_HEADER_NODATA)){
                // The terminal had no configuration to return.
                waitDialogHide();
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(resource.getString(R.string.nodata_title));
                builder.setMessage(resource.getString(R.string.nodata_desc));
                builder.setPositiveButton(resource.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                Common.alertDialogShow(mActivity, builder);
            }
            else if(msg.contains(Common.PARSER_HEADER_FLASHERR)){
                // The terminal reported a flash error while saving.
                waitDialogHide();
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(resource.getString(R.string.setting_send2));
                builder.setMessage(resource.getString(R.string.setting_send_fail_flush));
                builder.setPositiveButton(resource.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                Common.alertDialogShow(mActivity, builder);
            }
            else if(msg.contains(Common.PARSER_INVALID) && msg.contains(Common.PARSER_SERIAL)) {
                // Requires both markers, so an invalid-marker reply without the serial marker
                // falls through to the decode branch.
                waitDialogHide();
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("시리얼 번호 오류");
                builder.setMessage(mActivity.getResources().getString(R.string.invalidsn_err));
                builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                Common.alertDialogShow(mActivity, builder);
            }
            else{
                // Any other headed reply is treated as configuration data. Only the save timeout
                // is removed here. The reply is decoded into preferenceShop, saved, and both the
                // preference summaries and the phone list are redrawn.
                mHandler.removeMessages(CFG_SET_TIME_OUT);
                preferenceShop.decodeMessage(msg, mActivity);
                preferenceShop.setPrefs();
                UpdatePreferenceScreen();
                appendListUpdate();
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
        // Unregisters the SMS listener through Common and hides the wait dialog, which also
        // removes every pending timeout so none fires after the activity is gone.
        super.onDestroy();
        Common.SmsRecvListenerReceiverRemove();
        waitDialogHide();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here. mActivity must be set before viewSetupWindow can trigger a send
        // that uses it. Shop info is initialised before the stored prefs are loaded. serialPref is
        // found in viewSetupWindow before UpdatePreferenceScreen sets its title.
        super.onCreate(savedInstanceState);

        Common.contentPhoneNumber(this);			// 자기핸드폰번호 읽어오기
        mActivity = this;
        preferenceShop.initInfo();
        preferenceShop.getPrefs();
        viewSetupWindow();
        UpdatePreferenceScreen();
    }

    // Reuses the single ProgressDialog for every request and makes it non-cancellable, so only a
    // reply, a timeout, a dialog button or onDestroy closes it.
    void waitDialogShow(String title, String desc){
        waitDialog.setTitle(title);
        waitDialog.setMessage(desc);
        waitDialog.setCancelable(false);
        waitDialog.show();
    }
    // Removes all three timeout codes, whichever request is pending, and cancels the dialog only
    // if it is showing.
    void waitDialogHide(){
        mHandler.removeMessages(CFG_GET_TIME_OUT);
        mHandler.removeMessages(CFG_SET_TIME_OUT);
        mHandler.removeMessages(CFG_GET_VERSION);
        if(waitDialog != null && waitDialog.isShowing()){
            waitDialog.cancel();
        }
    }

    // Clears the send queue first so only this request goes out. The message has the form
    // "SN=<serial>&CM=GETST".
    void sendSmsSensorInfoLoad(){
        Common.mSmsSendData.clear();
        Common.sSmsSendData smsSendData = new Common.sSmsSendData();
        smsSendData.mPhoneNumber = MainActivity.phoneNumber;
        smsSendData.mMsg = "SN=" + preferenceShop.serial_number + "&" + GET_CFG_COMMAND;
        Common.mSmsSendData.add(smsSendData);
        Common.SendSMS(this);

        // Removing before posting restarts the timer instead of stacking a second timeout.
        mHandler.removeMessages(CFG_GET_TIME_OUT);
        mHandler.sendEmptyMessageDelayed(CFG_GET_TIME_OUT, Common.RECEIVE_DURATION);
        getMsgFromTerminal = false;
        waitDialogShow(mActivity.getResources().getString(R.string.setting_import), mActivity.getResources().getString(R.string.setting_import_wait));
    }

    // Asks for one shop's phone list by adding the shop index to the command: index 2 gives
    // "SN=<serial>&CM=GETST2".
    void sendSmsSensorPhoneLoad(){
        Common.mSmsSendData.clear();
        Common.sSmsSendData smsSendData = new Common.sSmsSendData();
        smsSendData.mPhoneNumber = MainActivity.phoneNumber;
        smsSendData.mMsg = "SN=" + preferenceShop.serial_number + "&" + GET_CFG_COMMAND + selectedShopIndex;
        Common.mSmsSendData.add(smsSendData);
        Common.SendSMS(this);

        mHandler.removeMessages(CFG_GET_TIME_OUT);
        mHandler.sendEmptyMessageDelayed(CFG_GET_TIME_OUT, Common.RECEIVE_DURATION);
        getMsgFromTerminal = false;
        waitDialogShow(mActivity.getResources().getString(R.string.list_title), mActivity.getResources().getString(R.string.list_wait));

        // The count is read once before the loop, so every existing phone slot of the selected
        // shop is cleared while the reply is awaited.
        int listMaxCount = preferenceShop.info.get(selectedShopIndex).adjacency_shop_phone.size();
        for(int i=0; i<listMaxCount; i++) {
            preferenceShop.deleteShopPhone(selectedShopIndex, i);
        }
    }

    // Sends the selected shop's configuration followed by a save command. encodeMsg fills
    // encodedMsg, which is read right after it.
    void sendSmsSensorSave(){
        Common.mSmsSendData.clear();

        preferenceShop.encodeMsg(selectedShopIndex);
        int sendListSize = preferenceShop.encodedMsg.size();
        int i;
        // The queue is not cleared between items. Each encoded message is appended and SendSMS is
        // called after every append.
        for(i=0; i<sendListSize; i++) {
            Common.sSmsSendData smsSendData = new Common.sSmsSendData();
            smsSendData.mPhoneNumber = MainActivity.phoneNumber;
            smsSendData.mMsg = preferenceShop.encodedMsg.get(i);
            Common.mSmsSendData.add(smsSendData);
            Common.SendSMS(this);
        }

        Common.sSmsSendData smsSendData = new Common.sSmsSendData();
        smsSendData.mPhoneNumber = MainActivity.phoneNumber;
        // The save command always goes last, after all encoded configuration messages.
        smsSendData.mMsg = "SN=" + preferenceShop.serial_number + "&CM=SAVECFG";
        Common.mSmsSendData.add(smsSendData);
        Common.SendSMS(this);

        // A single save timeout covers the whole batch.
        mHandler.removeMessages(CFG_SET_TIME_OUT);
        mHandler.sendEmptyMessageDelayed(CFG_SET_TIME_OUT, Common.RECEIVE_DURATION);
        getMsgFromTerminal = false;
        waitDialogShow(mActivity.getResources().getString(R.string.list_send), mActivity.getResources().getString(R.string.list_send_wait));
    }


    // Converts a zero-based shop index to its one-based key. Returns null if no entry with that
    // key exists.
    public Preference getSelectIndexPreference(int index) {
        return findPreference(String.format(PREFERENCE_KEY,index+1));
    }

    // Adds a shop entry to the category unless one with the same key already exists. The order is
    // set to the index so the click handler can recover it.
    public void addJumpoPreference(int indexNo) {
        Preference pref = getSelectIndexPreference(indexNo);
        if(pref != null){
            return;
        }

        PreferenceCategory targetCategory = (PreferenceCategory) findPreference(JUMPLIST);
        pref = new Preference(mActivity);
        pref.setOrder(indexNo);
        pref.setKey(String.format(PREFERENCE_KEY,indexNo+1));
        pref.setTitle(String.format(getResources().getString(R.string.shop_edit), indexNo+1));
        targetCategory.addPreference(pref);
        // Records the index plus one as the list size used by the refresh loop.
        preferenceJumpoListMax = indexNo+1;
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                selectedShopIndex = preference.getOrder();
                createShopRegister1Dialog();
                // Returning false leaves click handling to the default behaviour after the dialog
                // is opened.
                return false;
            }
        });
    }

    // Inflates the preference layout, creates the wait dialog, and wires the serial and
    // fetch-settings entries. It then requests the configuration at once if a serial is already
    // stored.
    private void viewSetupWindow() {
        addPreferencesFromResource(R.xml.preferencesshopregister);
        waitDialog = new ProgressDialog(ShopRegisterActivity.this);

        serialPref = (EditTextPreference) findPreference("serialPref");
        serialPref.setTitle(preferenceShop.serial_number);
        serialPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String regsn;
                // Upper-cases the input and accepts it only if it contains "SN". Accepted input is
                // saved, shown, and used at once to request the terminal's configuration.
                regsn = newValue.toString().toUpperCase();
                if(regsn.contains("SN")){
                    preferenceShop.serial_number = regsn;
                    preferenceShop.setPrefs();
                    UpdatePreferenceScreen();
                    sendSmsSensorInfoLoad();
                }
                else{
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.serial_input_error), Toast.LENGTH_LONG).show();
                }
                // Returning false stops the preference from storing the raw value itself. The
                // serial is kept only through preferenceShop and shown as the entry's title.
                return false;
            }
        });
        getCfgPref = findPreference("getSetupPref");
        getCfgPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reloads from storage so the empty check sees the saved serial. With no serial,
                // an error dialog is shown instead of the confirm dialog.
                preferenceShop.getPrefs();
                if(preferenceShop.serial_number.isEmpty()){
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
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(mActivity.getResources().getString(R.string.setting_import));
                    builder.setMessage(mActivity.getResources().getString(R.string.setting_import_desc));
                    builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            sendSmsSensorInfoLoad();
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
                return true;
            }
        });

        // Fetches the configuration automatically on start whenever a serial is already known.
        if(!preferenceShop.serial_number.isEmpty()){
            sendSmsSensorInfoLoad();
        }
    }

    // Builds a shop entry's summary. An unnamed shop shows the "none" text. A named shop shows
    // name, router and sensor, plus a count of its non-empty phone slots, added only when that
    // count is above zero: three slots with one empty give a count of 2.
    private String AddInfoToSummary(int nPos)
    {
        String strTitle = mActivity.getResources().getString(R.string.none);

        ShopInfo shopInfo = preferenceShop.info.get(nPos);
        if(!shopInfo.shop_name.isEmpty()){
            strTitle = String.format(mActivity.getResources().getString(R.string.shopname_sensorno),
                                        shopInfo.shop_name,
                                        shopInfo.router_no,
                                        shopInfo.sensor_no);

            int phoneRegisterCount = 0;
            int entryCount = shopInfo.adjacency_shop_phone.size();
            for(int j=0; j<entryCount; j++){
                if(!shopInfo.adjacency_shop_phone.get(j).isEmpty()){
                    phoneRegisterCount++;
                }
            }

            String strAppend = "";
            if(phoneRegisterCount > 0){
                strAppend = String.format(mActivity.getResources().getString(R.string.phoneno_register_count1), phoneRegisterCount);
            }
            strTitle = String.format("%s%s", strTitle, strAppend);
        }
        return strTitle;
    }

    // Runs on the UI thread because it is also reached from the SMS callback. It refreshes the
    // serial title and the summary of every existing shop entry below preferenceJumpoListMax.
    private void UpdatePreferenceScreen(){
        runOnUiThread(new Runnable() {
            public void run()  {
                serialPref.setTitle(preferenceShop.serial_number);
                Preference preference = null;
                for(int i=0; i< preferenceJumpoListMax; i++){
                    preference = getSelectIndexPreference(i);
                    if(preference != null){
                        preference.setSummary(AddInfoToSummary(i));
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // One confirm dialog serves both delete cases, chosen by flg. Its OK button updates
    // preferenceShop and then refreshes the summaries.
    void createDeleteDialog(boolean flg){
        deleteDialogFlg = flg;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        if(!deleteDialogFlg){
            builder.setTitle(mActivity.getResources().getString(R.string.shop_register_delete));
            builder.setMessage(mActivity.getResources().getString(R.string.shop_register_delete_desc));
        }
        else{
            builder.setTitle(mActivity.getResources().getString(R.string.phoneno_register_delete));
            builder.setMessage(mActivity.getResources().getString(R.string.phoneno_register_delete_desc));
        }
        builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!deleteDialogFlg){
                    // Deleting a shop also blanks the first dialog's fields, which are still open
                    // behind this confirm dialog.
                    preferenceShop.deleteShopInfo(selectedShopIndex);
                    shopNameEditBox.setText("");
                    sensorNoEditBox.setText("");
                    routerNoEditBox.setText("");
                }
                else{
                    // The phone slot is deleted, then the list is re-sorted from the next index
                    // onward, and the phone list is redrawn. The second dialog must exist here,
                    // since its delete button is the only caller with flg true.
                    preferenceShop.deleteShopPhone(selectedShopIndex,selectedPhoneIndex);
                    preferenceShop.deleteShopPhoneSort(selectedShopIndex,selectedPhoneIndex + 1);
                    shopRegister2Dialog.cancel();
                    appendListUpdate();
                }
                UpdatePreferenceScreen();
            }
        });
        builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        Common.alertDialogShow(this, builder);
    }
    // Expects a row holding android.R.id.text1, which both stock list layouts used here provide.
    // Forces black text.
    View setListViewItemFontColor(View v, int color){
        TextView tv = v.findViewById(android.R.id.text1);
        tv.setTextColor(color);
        return v;
    }
    // Rebuilds the first dialog's phone list on the UI thread with a fresh adapter. Only non-empty
    // phone slots are listed, so adapter positions differ from slot indices when an empty slot
    // comes before a used one.
    void appendListUpdate() {
        runOnUiThread(new Runnable() {
            public void run()  {
                if(phoneListAdapter != null){
                    phoneListAdapter.clear();
                }
                phoneListAdapter = null;
                phoneListAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        v = setListViewItemFontColor(v, Color.BLACK);
                        return v;
                    }
                };
                if(phoneListView != null){
                    phoneListView.setAdapter(phoneListAdapter);
                }
                int i;
                // Called before the selected shop's lists are read below.
                preferenceShop.setArrayList(selectedShopIndex);
                ShopInfo shopInfo = preferenceShop.info.get(selectedShopIndex);
                int entryCount = shopInfo.adjacency_shop_phone.size();
                for(i=0; i<entryCount; i++){
                    String phoneNo = shopInfo.adjacency_shop_phone.get(i);
                    if(!phoneNo.isEmpty()){
                        StringBuilder entry = new StringBuilder(String.format("[%s]", phoneNo));
                        // The sms and voice flags are indexed in step with adjacency_shop_phone,
                        // so those lists must be at least as long as the phone list.
                        Boolean sms_check = shopInfo.sms_check.get(i);
                        Boolean voice_check = shopInfo.voice_check.get(i);
                        // Each row reads "[number]" followed by "[sms label]" and/or "[voice
                        // label]", or by the "none" label when neither flag is set.
                        if(sms_check || voice_check){
                            if(sms_check){
                                entry.append(String.format("[%s]", mActivity.getResources().getString(R.string.receive_sms)));
                            }
                            if(voice_check){
                                entry.append(String.format("[%s]", mActivity.getResources().getString(R.string.receive_voice)));
                            }
                        }
                        else{
                            entry.append(String.format("[%s]", mActivity.getResources().getString(R.string.receive_none)));
                        }
                        phoneListAdapter.add(entry.toString());
                    }
                }
                phoneListAdapter.notifyDataSetChanged();
            }
        });
    }

    // Holds the most recently shown first dialog, so the import confirm can close it.
    Dialog	shopRegister1Dialog = null;
    // Builds the shop editor for selectedShopIndex with name, sensor, router and the phone list.
    // OK stores the fields; Send stores them and then offers to transmit; Request re-imports the
    // phone list; the append button opens the phone editor for a new slot.
    private Dialog createShopRegister1Dialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_shopregister1, null);
        builder.setView(dialogView);

        Preference pref = getSelectIndexPreference(selectedShopIndex);
        TextView titleView = dialogView.findViewById(R.id.title);
        titleView.setText(pref.getTitle());

        shopNameEditBox = dialogView.findViewById(R.id.phone_number);
        ShopInfo info = preferenceShop.info.get(selectedShopIndex);
        shopNameEditBox.setText(info.shop_name);

        sensorNoEditBox = dialogView.findViewById(R.id.sensor_no);
        routerNoEditBox = dialogView.findViewById(R.id.router_no);
        // Sensor and router are filled only when checkShopInfo passes for this shop.
        if(preferenceShop.checkShopInfo(selectedShopIndex, true)){
            sensorNoEditBox.setText(info.sensor_no);
            routerNoEditBox.setText(info.router_no);
        }

        phoneListView = dialogView.findViewById(R.id.phonelistview);
        appendListUpdate();
        phoneListView.setOnItemClickListener(onClickListItem);

        // The delete button in this layout is hidden; shops are removed through
        // createDeleteDialog.
        dialogView.findViewById(R.id.deletebtn).setVisibility(View.GONE);
        Button sendbtn = dialogView.findViewById(R.id.sendbtn);
        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shopname = shopNameEditBox.getText().toString();
                String sensorno = sensorNoEditBox.getText().toString();
                // Shop name and sensor number are both required before sending; router may be
                // empty.
                if(shopname.isEmpty() || sensorno.isEmpty()){
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.send_shopname_sensorno_input), Toast.LENGTH_LONG).show();
                    return;
                }
                // The fields are stored before the confirm dialog appears, so they stay in memory
                // even if sending is cancelled.
                preferenceShop.addShopInfo(selectedShopIndex,shopname,sensorno,routerNoEditBox.getText().toString());

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(mActivity.getResources().getString(R.string.list_send));
                builder.setMessage(mActivity.getResources().getString(R.string.list_send_desc));
                builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        sendSmsSensorSave(); //send config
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
        });

        Button requestbtn = dialogView.findViewById(R.id.requestbtn);
        requestbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(mActivity.getResources().getString(R.string.list_import));
                builder.setMessage(mActivity.getResources().getString(R.string.list_import_desc));
                builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Sends the list request, which also clears the local phone slots. It then
                        // closes the editor and marks the shop as awaiting an import.
                        sendSmsSensorPhoneLoad();
                        shopRegister1Dialog.cancel();
                        preferenceShop.info.get(selectedShopIndex).phoneimport_flg = PreferenceShop.PHONEIMPORT_BTN_CLICK;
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
        });

        // OK, Cancel 버튼 이벤트 처리
        builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String shopname = shopNameEditBox.getText().toString();
                String sensorno = sensorNoEditBox.getText().toString();
                if(shopname.isEmpty() || sensorno.isEmpty()){
                    createShopRegister1Dialog();
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.list_input_fail), Toast.LENGTH_LONG).show();
                    return;
                }
                preferenceShop.addShopInfo(selectedShopIndex,shopname,sensorno,routerNoEditBox.getText().toString());
                // Only this entry's summary is refreshed, straight from the stored info.
                Preference pref = getSelectIndexPreference(selectedShopIndex);
                pref.setSummary(AddInfoToSummary(selectedShopIndex));
            }
        });
        builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel refreshes the summary as well, because Send may have stored new values
                // while the dialog was open.
                Preference pref = getSelectIndexPreference(selectedShopIndex);
                pref.setSummary(AddInfoToSummary(selectedShopIndex));
                dialog.cancel();
            }
        });

        // Phone number list append btn
        Button btn = dialogView.findViewById(R.id.numappendbtn);
        // New phone slots can be added only after the shop's phone list has been imported.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShopInfo info = preferenceShop.info.get(selectedShopIndex);
                // Reaching PHONE_APPEND_MAX slots blocks the add. Otherwise the new slot index
                // equals the current size: with 3 slots, the new one is index 3.
                if(info.phoneimport_flg == PreferenceShop.PHONEIMPORT_OK){
                    // at most 20 phone entries per shop
                    if(info.adjacency_shop_phone.size() >= preferenceShop.PHONE_APPEND_MAX){
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.append_list_no_desc), Toast.LENGTH_LONG).show();
                        return;
                    }
                    selectedPhoneIndex = info.adjacency_shop_phone.size();
                    // Called before the second dialog is built, because that dialog reads the
                    // lists at selectedPhoneIndex.
                    preferenceShop.setSubArrayList(selectedShopIndex,selectedPhoneIndex);
                    createShopRegister2Dialog(false);
                }
                else{
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.append_list_phoneimport_desc), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        });

        // Drops the old reference before keeping the new dialog.
        if(shopRegister1Dialog != null){shopRegister1Dialog = null;}
        shopRegister1Dialog = builder.show();                                                     // 생성한 다이얼로그 보여주기
        return shopRegister1Dialog;
    }

    // Opens the phone editor for the tapped row, using its adapter position as the slot index.
    AdapterView.OnItemClickListener onClickListItem = new AdapterView.OnItemClickListener() {						// 2가 보여지는 경우

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            selectedPhoneIndex = position;
            createShopRegister2Dialog(false);
        }
    };

    // Holds the most recently shown phone editor, so the delete confirm can close it.
    Dialog shopRegister2Dialog = null;
    // Builds the editor for one phone slot. A slot holds either another shop's name, picked from a
    // single-choice list, or a phone number typed in. bFlag true forces the typed-number mode; it
    // is used when the dialog is rebuilt after a failed typed entry.
    private Dialog createShopRegister2Dialog(boolean bFlag){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);																			// 빌드
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_shopregister2, null);
        builder.setView(dialogView);
        adjacencyShopListView = dialogView.findViewById(R.id.adjacencyshoplistview);					// View 생성
        inputlayout           = dialogView.findViewById(R.id.inputlayout);
        titlelayout           = dialogView.findViewById(R.id.titlelayout);
        phoneNumberEditBox    = dialogView.findViewById(R.id.phone_number);
        shopTitleEditBox      = dialogView.findViewById(R.id.shop_title);	// 매장타이틀
        smsCheckBox           = dialogView.findViewById(R.id.checkbox1);		// checkbox 등록
        voiceCheckBox         = dialogView.findViewById(R.id.checkbox2);
        ShopInfo info         = preferenceShop.info.get(selectedShopIndex);				// 별명 초기화
        // The title is filled only when checkShopPhone passes for this slot; the sms and voice
        // flags are always read.
        if(preferenceShop.checkShopPhone(selectedShopIndex, selectedPhoneIndex, true)){
            shopTitleEditBox.setText(info.adjacency_shop_title.get(selectedPhoneIndex));
        }
        smsCheckBox.setChecked(info.sms_check.get(selectedPhoneIndex));						// SMP 초기화
        voiceCheckBox.setChecked(info.voice_check.get(selectedPhoneIndex));					// VOICE 초기화
        radioBtnGroup = dialogView.findViewById(R.id.radiogroup);				// radio 등록
        RadioButton radioBtn1 = dialogView.findViewById(R.id.radiobtn1);
        RadioButton radioBtn2 = dialogView.findViewById(R.id.radiobtn2);
        radioBtn1.setOnClickListener(mRadioBtnClickListener);
        radioBtn2.setOnClickListener(mRadioBtnClickListener);

        // The previous adapter is cleared and replaced, so the list reflects only the dialog being
        // built.
        if(adjacencyShopListAdapter != null)													// adjacency 생성(등록되있는 명을 가져오는 변수)
        {
            adjacencyShopListAdapter.clear();
            adjacencyShopListAdapter = null;
        }
        adjacencyShopListAdapter  = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_single_choice) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                v = setListViewItemFontColor(v, Color.BLACK);
                return v;
            }
        };

        adjacencyShopListView.setAdapter(adjacencyShopListAdapter);
        int i = 0;
        int j = 0;
        // Lists each other named shop not already used by a different slot of the selected shop.
        // With shops A (selected), B and C, and A's slot 1 holding "B": editing slot 0 lists only
        // C, editing slot 1 lists B and C.
        int maxCount = preferenceShop.info.size();
        ShopInfo mainInfo = preferenceShop.info.get(selectedShopIndex);
        for(i=0; i<maxCount; i++)
        {
            ShopInfo info1 = preferenceShop.info.get(i);
            if(selectedShopIndex == i){														// 선택된 매장은 리스트에 안보이게 한다.(본인을 등록하지 위해)
                continue;
            }
            if(info1.shop_name.isEmpty()){													// mainlist에는 등록된 가게만 보이게 한다
                continue;
            }
            int subMaxCount = mainInfo.adjacency_shop_phone.size();
            boolean	bAdjacency = true;
            for(j=0; j<subMaxCount; j++)
            {
                if(selectedPhoneIndex == j){
                    continue;
                }
                String shopTitleName = mainInfo.adjacency_shop_phone.get(j);
                if(info1.shop_name.equals(shopTitleName)){
                    bAdjacency = false;
                    break;
                }
            }
            if(bAdjacency == true){																// mainInfo는 현재 매장, 등록된 매장에 리스트에 없다면 추가시키자.
                adjacencyShopListAdapter.add(info1.shop_name);
            }
        }

        i=0;
        // If the slot's stored value matches a listed shop name, that row is checked. Otherwise
        // the value is treated as a phone number.
        String phoneNumber = preferenceShop.info.get(selectedShopIndex).adjacency_shop_phone.get(selectedPhoneIndex);	// 미등록된 폰번호이면 번호가 들어가야하고, 등록되어있는 경우에는 "" 이다.
        boolean bChecked = false;
        for(i=0; i<adjacencyShopListAdapter.getCount(); i++)
        {
            String Value = adjacencyShopListAdapter.getItem(i).toString();
            if(Value.equals(phoneNumber)){
                adjacencyShopListView.setItemChecked(i, true);
                bChecked = true;
                break;
            }
        }
        adjacencyShopListAdapter.notifyDataSetChanged();

        // A matched shop name is not shown in the number box, and phoneNumber is cleared so the
        // radio logic below sees it as empty.
        if(!bChecked){
            phoneNumberEditBox.setText(phoneNumber);								// 등록된 폰번호인 경우 에디트박스에 폰번호를 보여주지 않는다.
        }
        else{
            phoneNumber = "";
        }

        // Picks the starting mode. With no shops to list, the shop option is disabled and number
        // mode is used. A matched shop, or an empty slot, starts in shop mode. A stored number
        // starts in number mode.
        if(bFlag ==  false){
            // radio button check
            int adjacency_shop_size = this.adjacencyShopListAdapter.getCount();
            if(adjacency_shop_size <= 0)																	// 인접 매장 리스트에 아무게도 없으면 "연동주소추가"를 막아라
            {
                radioBtn1.setEnabled(false);
                radioBtn2.setChecked(true);
            }
            else
            {
                if(bChecked == true){
                    radioBtn1.setChecked(true);
                }
                else{
                    if(phoneNumber.isEmpty()){
                        radioBtn1.setChecked(true);
                    }
                    else{
                        radioBtn2.setChecked(true);
                    }
                }
            }
        }
        else{
            radioBtn2.setChecked(true);
        }

        // Applies the enabled state for the chosen mode.
        UpdateShopRegisterRadioBtn();

        Button deletebtn = dialogView.findViewById(R.id.deletebtn);			// 삭제 등록
        deletebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDeleteDialog(true);
            }
        });

        builder.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strNumber;
                String	strError;
                boolean bFlagEdit = false;					// 미등록된 폰번호 일경우 true 등록번호인 경우 false
                // In shop mode the value is the checked row's name. getCheckedItemPosition gives
                // -1 when nothing is checked, which leaves the value empty.
                if(radioBtnGroup.getCheckedRadioButtonId() == R.id.radiobtn1)	{								// 본매장 선택
                    strNumber = "";
                    int nPosition = adjacencyShopListView.getCheckedItemPosition();
                    if(nPosition > -1 && nPosition < adjacencyShopListAdapter.getCount()){
                        strNumber = adjacencyShopListAdapter.getItem(nPosition);
                    }
                    strError = mActivity.getResources().getString(R.string.list_shopname_select_fail);
                }
                else																						// 신규 번호인 경우
                {
                    bFlagEdit = true;
                    strNumber = phoneNumberEditBox.getText().toString();
                    strError = mActivity.getResources().getString(R.string.list_phoneno_input_fail);
                }

                // Empty input rebuilds the editor in the same mode and shows the matching error,
                // since the dialog has already closed.
                if(strNumber.isEmpty()){
                    createShopRegister2Dialog(bFlagEdit);
                    Toast.makeText(mActivity, strError, Toast.LENGTH_LONG).show();
                    return;
                }
                // Stores the value, title and flags into the slot, then redraws the first dialog's
                // list.
                preferenceShop.addShopPhone(selectedShopIndex,selectedPhoneIndex,strNumber,shopTitleEditBox.getText().toString(),smsCheckBox.isChecked(),voiceCheckBox.isChecked());
                appendListUpdate();
            }
        });
        builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        shopRegister2Dialog = builder.show();
        return shopRegister2Dialog;
    }

    View.OnClickListener mRadioBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UpdateShopRegisterRadioBtn();
        }
    };
    // Enables the input for the checked mode and disables the other, on the UI thread. It then
    // reloads title and flags from the stored slot, so switching modes discards unsaved edits to
    // them.
    private void UpdateShopRegisterRadioBtn() {
        runOnUiThread(new Runnable() {
            public void run()  {
                if(radioBtnGroup.getCheckedRadioButtonId() == R.id.radiobtn1)
                {																					// (선택 매장)이라면 번호 입력에 유효하지 안게 한다.(즉 사용자는 번호를 입력하지 않아요!
                    // disable phone number input
                    for(int i=0; i<inputlayout.getChildCount(); i++){
                        inputlayout.getChildAt(i).setEnabled(false);
                    }
                    inputlayout.setEnabled(false);
                    for(int i=0; i<titlelayout.getChildCount(); i++){
                        titlelayout.getChildAt(i).setEnabled(false);
                    }
                    titlelayout.setEnabled(false);
                    // Shop mode clears any typed number, so a stale number cannot be saved by
                    // mistake.
                    phoneNumberEditBox.setText("");

                    // enable shop name list
                    for(int i=0; i<adjacencyShopListView.getChildCount(); i++){
                        // getChildCount covers only the rows currently on screen, so rows drawn
                        // later are not reached by this loop.
                        adjacencyShopListView.getChildAt(i).setEnabled(true);
                    }
                    adjacencyShopListView.setEnabled(true);
                } else if(radioBtnGroup.getCheckedRadioButtonId() == R.id.radiobtn2)
                {																					// (신규 번호 일지 경우
                    // enable phone number input
                    inputlayout.setEnabled(true);
                    // Number mode enables the number and title inputs and disables the shop list.
                    for(int i=0; i<inputlayout.getChildCount(); i++){
                        inputlayout.getChildAt(i).setEnabled(true);
                    }

                    titlelayout.setEnabled(true);
                    for(int i=0; i<titlelayout.getChildCount(); i++){
                        titlelayout.getChildAt(i).setEnabled(true);
                    }
                    // disable shop name list
                    for(int i=0; i<adjacencyShopListView.getChildCount(); i++){
                        adjacencyShopListView.getChildAt(i).setEnabled(false);
                    }
                    adjacencyShopListView.setEnabled(false);
                }
                // Reads the slot at selectedPhoneIndex, which must exist in the title, sms and
                // voice lists of the selected shop.
                ShopInfo info = preferenceShop.info.get(selectedShopIndex);
                shopTitleEditBox.setText(info.adjacency_shop_title.get(selectedPhoneIndex));
                smsCheckBox.setChecked(info.sms_check.get(selectedPhoneIndex));						// SMP 초기화
                voiceCheckBox.setChecked(info.voice_check.get(selectedPhoneIndex));					// VOICE 초기화
            }
        });
    }
}
