/*
 * The activity shows a preference screen for an alarm way and high and low temperature thresholds,
 * read from a space-separated value kept by Common, and exchanges SMS messages with a terminal
 * named by its serial number. The load item asks for confirmation, sends a GETSEN command, shows a
 * wait dialog and arms a timeout on mHandler. Replies delivered to onSmsReceive are parsed into a
 * per-sensor list shown in a dialog that cannot be cancelled. The save item checks the thresholds,
 * sends them as a TE command and stores them locally. The getMsgFromTerminal flag, shared by the
 * reply path and the timeout, decides whether the timeout reports failure.
 */
package com.belsatia.smartcol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.belsatia.customadapter.Common;
import com.belsatia.customadapter.GetSenListAdapter;
import com.belsatia.customadapter.LogUtil;
import com.belsatia.customadapter.NotificationListener;
import com.belsatia.customadapter.SMSRecvBroadCastReceiver;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class EnvirActivity extends PreferenceActivity implements SMSRecvBroadCastReceiver.SmsRecvListener, NotificationListener.NotiSmsRecvListener{
	public static final int GET_SEN_DURATION = 5;
	/**
	 * sendSmsEnvirLoad puts this after the serial, so serial "A1" gives
	 * "SN=A1&CM=GETSEN&TYPE=TE;HU&WAIT=5".
	 */
	public static final String GET_SEN_COMMAND = "CM=GETSEN&TYPE=TE;HU&WAIT=5";

	/**
	 * Message code for mHandler; waitDialogHide removes it, so a reply that arrives first stops
	 * the failure dialog from appearing.
	 */
	public static int CFG_GET_TIME_OUT = 1005;
	ProgressDialog waitDialog;
	Activity mActivity;
	/**
	 * Cleared when a load is confirmed and set by any message that holds the parser header; the
	 * timeout reports failure only while it is still false.
	 */
	boolean getMsgFromTerminal = false;
	Dialog getSenDialog = null;
	ListView getSenListView = null;
	GetSenListAdapter getSenListAdapter = null;
	/**
	 * One entry per sensor number; it is null between dialogs and is created lazily by the load
	 * confirmation or by onSmsReceive.
	 */
	ArrayList<Common.GetSenData> mGetSenDataList;			// 겟센 리스트
	
	/**
	 * Positions in the split stored value "<alarmway> <high> <low>".
	 */
	final int TE_DATA_INDEX_FLAG = 0;
	final int TE_DATA_INDEX_HIGH = 1;
	final int TE_DATA_INDEX_LOW = 2;
	
	ListPreference mAlarmwayPrefList;
	EditTextPreference mTempHighPrefEt, mTempLowPrefEt;

	/**
	 * Always returns false, so the framework does not apply the new value; the handler updates
	 * title, summary and value itself through setText and setValue.
	 */
	Preference.OnPreferenceChangeListener onPrechangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String value = newValue.toString();
			if (preference instanceof EditTextPreference) {
				setEditTextPreferenceTeHighLow((EditTextPreference) preference, value);
			} else if (preference instanceof ListPreference) {
				ListPreference lp = (ListPreference) preference;
				// The summary is computed before setValue; getAlarmwaySummaryStr also enables or
				// disables both threshold fields for the chosen value.
				lp.setSummary(getAlarmwaySummaryStr(value));
				lp.setValue(value);
			}
			return false;
		}
	};
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Common.contentPhoneNumber(this);
		mActivity = this;
		waitDialog = new ProgressDialog(this);
        viewSetupWindow();
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// waitDialogHide also drops a pending timeout message, so the handler will not build a
		// dialog for a destroyed activity.
		Common.SmsRecvListenerReceiverRemove();
		waitDialogHide();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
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
	public void onSmsReceive(String value) {
		// Only messages holding the parser header count as terminal replies; such a reply sets the
		// flag and hides the wait dialog even when nothing in it is decoded.
		if (value.contains(Common.PARSER_HEADER_STR)) {
			getMsgFromTerminal = true;
			boolean decodeFlag = false;
			// Plain substring checks, so "TE1" is also found inside "TE12".
			for (int i = 0; i < Common.GETSENDATA_MAX; i++) {			// TE0 ~ TE19 체크.
				if (value.contains("TE" + i)) {
					decodeFlag = true;
					break;
				}
			}
			
			// The readings are decoded only when a TE number or one of the other type codes
			// appears.
			if (decodeFlag || value.contains("HU") || value.contains("AN") || value.contains("WD")
					|| value.contains("WS") || value.contains("C2")) {
				// The list is gone once the readings dialog is closed; a later reply starts a new one.
				if (mGetSenDataList == null) {
					mGetSenDataList = new ArrayList<Common.GetSenData>();
				}
				decodeGetSenMsg(value);
				// The first decoded reply creates the dialog; later replies only refresh its
				// adapter.
				createGetSenDialog();
			}
			waitDialogHide();
		}
	}
	
    private void viewSetupWindow() {
        addPreferencesFromResource(R.xml.preferencesenvir);	// set preference screen.

		// stored value: "<alarmway> <high> <low>"
		String[] teStrs = Common.getTeValue(this).split("\\s");
		String strAlarmway = teStrs[TE_DATA_INDEX_FLAG].trim();
		String strTeHigh = teStrs[TE_DATA_INDEX_HIGH].trim();
		String strTeLow = teStrs[TE_DATA_INDEX_LOW].trim();
		
        Preference prefKey;
		prefKey = findPreference("getevirkey");
		prefKey.setOnPreferenceClickListener(onPreClickListener);
		
		prefKey = findPreference("setevirkey");
		prefKey.setOnPreferenceClickListener(onPreClickListener);

		mTempHighPrefEt = (EditTextPreference) findPreference("temphighkey");
		mTempHighPrefEt.setOnPreferenceChangeListener(onPrechangeListener);
		// Uses mActivity for resources, so onCreate must set mActivity before it calls
		// viewSetupWindow.
		setEditTextPreferenceTeHighLow(mTempHighPrefEt, strTeHigh);
		
		mTempLowPrefEt = (EditTextPreference) findPreference("templowkey");
		mTempLowPrefEt.setOnPreferenceChangeListener(onPrechangeListener);
		setEditTextPreferenceTeHighLow(mTempLowPrefEt, strTeLow);
		
		// The alarm-way list is set up last because getAlarmwaySummaryStr enables or disables
		// mTempHighPrefEt and mTempLowPrefEt, which must already be assigned.
		mAlarmwayPrefList = (ListPreference) findPreference("alarmwaykey");
		mAlarmwayPrefList.setOnPreferenceChangeListener(onPrechangeListener);
		mAlarmwayPrefList.setValue(strAlarmway);
		mAlarmwayPrefList.setSummary(getAlarmwaySummaryStr(strAlarmway));
    }

	/**
	 * The title becomes "<resource title>[value]", e.g. "...[30]"; a key other than the two
	 * threshold keys leaves the title empty.
	 */
	void setEditTextPreferenceTeHighLow(EditTextPreference editTextPreference, String value) {
		String preferenceKey = editTextPreference.getKey();
		String title = "";
		
		if (preferenceKey.equals("temphighkey")) {
			title = String.format("%s[%s]", mActivity.getResources().getString(R.string.envir_temphigh_title), value);
		} else if (preferenceKey.equals("templowkey")) {
			title = String.format("%s[%s]", mActivity.getResources().getString(R.string.envir_templow_title), value);
		}
		editTextPreference.setTitle(title);
		editTextPreference.setText(value);
	}
	
	/**
	 * Parses the value as an int, so non-numeric text throws NumberFormatException; values outside
	 * 0 to 3 return a null summary. Value 0 disables both threshold fields and any other value
	 * enables them.
	 */
	String getAlarmwaySummaryStr(String inVal) {
		int value = Integer.parseInt(inVal);
		String summary = null;

		switch (value) {
		case 0:
			summary = mActivity.getResources().getString(R.string.envir_alarmway_summary0);
			break;
		case 1:
			summary = mActivity.getResources().getString(R.string.envir_alarmway_summary1);
			break;
		case 2:
			summary = mActivity.getResources().getString(R.string.envir_alarmway_summary2);
			break;
		case 3:
			summary = mActivity.getResources().getString(R.string.envir_alarmway_summary3);
			break;
		}

		if (value == 0) {
			mTempHighPrefEt.setEnabled(false);
			mTempLowPrefEt.setEnabled(false);
		} else {
			mTempHighPrefEt.setEnabled(true);
			mTempLowPrefEt.setEnabled(true);
		}
		
		return summary;
	}
	
	
	Preference.OnPreferenceClickListener onPreClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			
			// The load path clears the reply flag, needs a serial number and makes sure the list
			// exists before sending, so onSmsReceive and the timeout see a fresh state.
			if (key.equals("getevirkey")) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
				dialog.setTitle(mActivity.getResources().getString(R.string.set_manager));
				dialog.setMessage(mActivity.getResources().getString(R.string.set_manager_desc));

				dialog.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						getMsgFromTerminal = false;
						dialog.cancel();
						String serialNumber = Common.getSerialNumber(mActivity);
						if (serialNumber == null || serialNumber.isEmpty()) {
							Toast.makeText(mActivity, mActivity.getResources().getString(R.string.setting_serial_fail), Toast.LENGTH_LONG).show();
							return;
						}
						if (mGetSenDataList == null) {
							mGetSenDataList = new ArrayList<Common.GetSenData>();
						}
						sendSmsEnvirLoad(serialNumber);
					}
				});

				dialog.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				Common.alertDialogShow(mActivity, dialog);
			} else if (key.equals("setevirkey")) {
				String serialNumber = Common.getSerialNumber(mActivity);
				if (serialNumber == null || serialNumber.isEmpty()) {
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.setting_serial_fail), Toast.LENGTH_LONG).show();
					return false;
				}
				
				String teHigh = mTempHighPrefEt.getText();
				String teLow = mTempLowPrefEt.getText();
				
				// Both thresholds must parse as int before anything is sent or stored.
				if (teHigh.isEmpty() || teLow.isEmpty() || !isStringNum(teHigh) || !isStringNum(teLow)) {
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.envir_value_error), Toast.LENGTH_LONG).show();
					return false;
				}
				String alarmway = mAlarmwayPrefList.getValue();
				alarmway = alarmway.trim();
				teHigh = teHigh.trim();
				teLow = teLow.trim();
				
				// For example alarm way "2", high "30" and low "5" give "2 30 5", the same layout
				// viewSetupWindow reads back.
				String testr = String.format("%s %s %s", alarmway, teHigh, teLow);
				sendSmsEnvirSave(serialNumber, testr);
				Common.setTeValue(mActivity, testr);
				
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.save_success) , Toast.LENGTH_LONG).show();
				
			}
			// Returns false in every branch.
			return false;
		}
	};
	
	/**
	 * Accepts only what Integer.parseInt accepts, an optional sign and digits within int range;
	 * "", "abc" and "3000000000" return false.
	 */
	public boolean isStringNum(String s) {
	    try {
	        Integer.parseInt(s);
	    } catch (NumberFormatException nfe) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Builds the dialog only once and gives its adapter mGetSenDataList; while getSenDialog is
	 * non-null, later calls only notify the adapter.
	 */
	private Dialog createGetSenDialog() {
		// 겟센 다이얼로그 생성.
		if (getSenDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog_getsen, null);
			builder.setView(layout);
			builder.setCancelable(false);
			getSenDialog = builder.show();
			
			getSenListView = layout.findViewById(R.id.getsenlistview);

			getSenListAdapter = new GetSenListAdapter(mActivity, mGetSenDataList);
			getSenListView.setAdapter(getSenListAdapter);

			Button okBtn = layout.findViewById(R.id.okbtn);
			okBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tears the dialog, adapter and list down in this order and nulls each, so the
					// next reply creates new ones.
					getSenDialog.cancel();
					getSenDialog = null;
					getSenListAdapter.removeItem();
					getSenListAdapter = null;
					mGetSenDataList.clear();
					mGetSenDataList = null;
				}
			});

		} else {
			getSenListAdapter.notifyDataSetChanged();
		}

		return getSenDialog;
	}

	/**
	 * Values arrive in hundredths, so "2250" becomes 22.5 and is shown as "22.5" in the default
	 * locale's format. Keys are tested in the order AN, WD, WS, TE, HU, C2, and the first code the
	 * key contains wins.
	 */
	void setRecvSenData(Common.GetSenData data, String key, String value) {
		if (key.contains("AN")) {
			data.mAn = String.format("%.1f", (Float.parseFloat(value) / 100f));
		} else if (key.contains("WD")) {
			data.mWd = String.format("%.1f", (Float.parseFloat(value) / 100f));
		} else if (key.contains("WS")) {
			data.mWs = String.format("%.1f", (Float.parseFloat(value) / 100f));
		} else if (key.contains("TE")) {
			data.mTe = String.format("%.1f", (Float.parseFloat(value) / 100f));
		} else if (key.contains("HU")) {
			data.mHu = String.format("%.1f", (Float.parseFloat(value) / 100f));
		} else if (key.contains("C2")) {
			data.mC2 = String.format("%.1f", (Float.parseFloat(value) / 100f));
		}
	}

	/**
	 * Takes only the text between the first and second ':', splits it on '&' and each part on '='.
	 * For example "...:TE1=2250&HU1=4500" makes one entry with number "1", mTe "22.5" and mHu
	 * "45.0". A reading for a number already in the list updates that entry; otherwise a new
	 * initialised entry is added. Always returns 0.
	 */
	public int decodeGetSenMsg(String str) {
		LogUtil.d("scol_dev", "decodeGetSenMsg = " + str);
		String[] cutStr1 = str.split(":");
		if (cutStr1.length > 1) {
			String[] cutStr2 = cutStr1[1].split("&");				// AN=22&
			for (int i = 0; i < cutStr2.length; i++) {
				String[] kvStr = cutStr2[i].split("=");
				if (kvStr.length >= 2) {
					String key = kvStr[0].trim();
					String value = kvStr[1].trim();
					
					// Keys shorter than three characters are skipped, as are values that are not
					// all digits, such as negative or decimal values.
					if (!(key.length() >= 3 && Pattern.matches("^[0-9]+$", value))) {
						continue;
					}
					// sensor number follows the two-letter type code
					String no = key.substring(2, key.length());
					boolean dataFlag = false;
					for (int k = 0; k < mGetSenDataList.size(); k++) {
						Common.GetSenData data = mGetSenDataList.get(k);
						if (no.equals(data.mNo)) {
							dataFlag = true;
							this.setRecvSenData(data, key, value);
							// Writes back the same object that setRecvSenData has just changed.
							mGetSenDataList.set(k, data);
							break;
						}
					}
					if (dataFlag == false) {
						Common.GetSenData data = new Common.GetSenData();
						data.setInit();
						data.mNo = no;
						this.setRecvSenData(data, key, value);
						mGetSenDataList.add(data);
					}
				} else {
					LogUtil.d("scol_dev", "_value is Length <= 1" + cutStr2[i]);
				}
			}
			
			for (int i = 0; i < mGetSenDataList.size(); i++) {
				LogUtil.d("scol_dev", "[" + i + "] = " + mGetSenDataList.get(i).toString());
			}
		} else {
			LogUtil.d("scol_dev", "SCOL: pasaring error!!! _strcut1.length = " + cutStr1.length);
		}
		return 0;
	}
	
	/**
	 * Cannot be cancelled, so it stays up until waitDialogHide runs on a reply, on the timeout or
	 * in onDestroy.
	 */
	void waitDialogShow(String title, String msg) {
		waitDialog.setTitle(title);
		waitDialog.setMessage(msg);
		waitDialog.setCancelable(false);
		waitDialog.show();
	}

	void waitDialogHide() {
		mHandler.removeMessages(CFG_GET_TIME_OUT);
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.cancel();
		}
	}

	/**
	 * Clears the shared send queue so that only this one message is sent, then re-arms the timeout
	 * for Common.RECEIVE_DURATION milliseconds.
	 */
	void sendSmsEnvirLoad(String serialNumber) {
		Common.mSmsSendData.clear();
		Common.sSmsSendData temp = new Common.sSmsSendData();
		temp.mPhoneNumber = MainActivity.phoneNumber;
		temp.mMsg = "SN=" + serialNumber + "&" + GET_SEN_COMMAND;
		Common.mSmsSendData.add(temp);
		Common.SendSMS(EnvirActivity.this);
		
		mHandler.removeMessages(CFG_GET_TIME_OUT);
		mHandler.sendEmptyMessageDelayed(CFG_GET_TIME_OUT, Common.RECEIVE_DURATION);
		waitDialogShow(mActivity.getResources().getString(R.string.set_manager),
				mActivity.getResources().getString(R.string.set_manager_wait));
	}
	
	void sendSmsEnvirSave(String serialNumber, String testr) {
		Common.mSmsSendData.clear();
		Common.sSmsSendData temp = new Common.sSmsSendData();
		temp.mPhoneNumber = MainActivity.phoneNumber;
		// For example serial "A1" and "2 30 5" give "SN=A1&TE=2 30 5"; no timeout or wait dialog
		// is used for a save.
		temp.mMsg = String.format("%s=%s&%s=%s", "SN", serialNumber, "TE", testr);
		Common.mSmsSendData.add(temp);
		Common.SendSMS(EnvirActivity.this);	
	}
	
	/**
	 * Bound to the looper of the thread that creates the activity; on the timeout it hides the
	 * wait dialog and shows a failure message only if no reply has arrived.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (msg.what == CFG_GET_TIME_OUT) {
				waitDialogHide();
				if (getMsgFromTerminal == false) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
					dialog.setTitle(mActivity.getResources().getString(R.string.set_manager));
					dialog.setMessage(mActivity.getResources().getString(R.string.set_manager_fail));

					dialog.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					Common.alertDialogShow(mActivity, dialog);
				}
			}
		}
	};
}
