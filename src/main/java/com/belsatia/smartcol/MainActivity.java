/*
 * Main screen activity that sends command text messages to a terminal and reports its replies. On
 * creation it sets up one of two SMS receive paths, chosen by Common.NOTI_SMS_RECV. A VIEW intent
 * is forwarded to a linked package's launcher or store page, after which the app closes. Any other
 * start goes through runtime permission checks into createStart, which opens LoginActivity for a
 * result and wires the screen's buttons. Each command button sends "SN=<serial>&CM=..." to
 * phoneNumber, shows a blocking wait dialog and arms a timeout on mHandler. Either onSmsReceive
 * shows the reply or the timeout reports a failure; appFinish tears down the receive path and the
 * phone book.
 */
package com.belsatia.smartcol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belsatia.customadapter.Common;
import com.belsatia.customadapter.LogUtil;
import com.belsatia.customadapter.NotificationListener;
import com.belsatia.customadapter.SMSRecvBroadCastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * onSmsReceive is the one reply entry point implemented here; it drives the result dialogs and
 * clears the wait state.
 */
public class MainActivity extends Activity implements
		SMSRecvBroadCastReceiver.SmsRecvListener,
		NotificationListener.NotiSmsRecvListener
{
	/**
	 * Set only in createStart and then used as the context for most dialogs, so those dialogs need
	 * createStart to have run.
	 */
	static Activity mActivity;

	/**
	 * Destination for every command message; this class never assigns it, so the value at send
	 * time is whatever it holds then.
	 */
	public static String phoneNumber = "";
	/**
	 * Each command is appended after "SN=<serial>&" to form the message body.
	 */
	private static String CMD_START_VIRTUAL_TEST = "CM=TEST";
	private static String CMD_START_SYSTEM_CHECK = "CM=DIAG";
	private static String CMD_START_UPGRADE = "CM=UPGRADE";

	/**
	 * Result code that LoginActivity can return to close the whole app; FINISHCODE_LOGINOK doubles
	 * as the request code for that launch.
	 */
	public static final int FINISHCODE_EXIT = -999;
	public static final int FINISHCODE_LOGINOK = 0;

	final int MY_PERMISSIONS_REQUEST_CODE = 999;
	/**
	 * Minimum number of granted groups in broadcast mode: storage (either permission) plus the
	 * SEND/RECEIVE SMS pair counted as one.
	 */
	final int MY_PERMISSIONS_GRANTED_SMS_MINNUM = 2;
	/**
	 * Minimum in notification mode: storage, SEND_SMS and READ_CONTACTS, each counted once.
	 */
	final int MY_PERMISSIONS_GRANTED_NOTI_MINNUM = 3;
	final int MY_PERMISSIONS_MAX = 4;

	final int MY_PERMISSIONS_WRITEEXTNALSTORAGE_IDX = 0;
	final int MY_PERMISSIONS_READEXTNALSTORAGE_IDX = 1;
	final int MY_PERMISSIONS_SENDSMS_IDX = 2;
	final int MY_PERMISSIONS_RECEIVESMS_IDX = 3;
	/**
	 * Shares slot 3 with RECEIVESMS because each mode fills only one of them, so the array stays
	 * at MY_PERMISSIONS_MAX entries.
	 */
	final int MY_PERMISSIONS_READCONTACTS_IDX = 3;

	/**
	 * Running count of granted groups, started in onCreate from the permissions already held and
	 * continued in onRequestPermissionsResult.
	 */
	public int mypermission_check_count = 0;
	
	/**
	 * Stays null until createStart runs, which is why waitDialogHide checks it.
	 */
	ProgressDialog waitDialog;

	/**
	 * Message codes for mHandler, one per command, so each pending timeout can be removed on its
	 * own.
	 */
	public static int TERMINAL_VIRTUAL_TEST_TIMEOUT = 1001;
	public static int TERMINAL_SYSTEM_CHECK_TIMEOUT = 1002;
	public static int TERMINAL_SYSTEM_UPGRADE = 1004;	
	
	/**
	 * Holds the serial number and the last decoded status fields shown in the system-check dialog.
	 */
	SystemCheckInfo mSystemCheckInfo = new SystemCheckInfo();
	/**
	 * Reset to false before each command is sent and set to true by any reply carrying the parser
	 * header; the timeout handler shows a failure only while it is still false.
	 */
	boolean getMsgFromTerminal = false;
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Drops the SMS listener held in Common and cancels the wait dialog and any pending
		// timeouts, so no callback reaches a destroyed activity.
		Common.SmsRecvListenerReceiverRemove();
		
		waitDialogHide();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		// On API 23 exactly, any single denial closes the app; on newer versions grants are
		// counted and compared against the mode's minimum.
		case MY_PERMISSIONS_REQUEST_CODE:
			for(int i = 0 ; i < grantResults.length; i++)
			{
				if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
				{
					if(grantResults[i] == PackageManager.PERMISSION_DENIED)
					{
						appFinish();
						return;
					}
				}
				else
				{
					// A pair counts once, as in onCreate: storage when either is granted, SMS when both are.
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED
							&& !(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i - 1] == PackageManager.PERMISSION_GRANTED)
							&& !(permissions[i].equals(Manifest.permission.SEND_SMS) && i + 1 < permissions.length
									&& permissions[i + 1].equals(Manifest.permission.RECEIVE_SMS) && grantResults[i + 1] != PackageManager.PERMISSION_GRANTED)
							&& !(permissions[i].equals(Manifest.permission.RECEIVE_SMS) && i > 0 && permissions[i - 1].equals(Manifest.permission.SEND_SMS)))
						mypermission_check_count++;
				}
			}

			// Example in broadcast mode: storage already granted gives count 1, and SEND then
			// RECEIVE requested and granted adds 1 for SEND only, giving 2, which meets MinNum 2.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
			{
				int MinNum = Common.NOTI_SMS_RECV ? MY_PERMISSIONS_GRANTED_NOTI_MINNUM : MY_PERMISSIONS_GRANTED_SMS_MINNUM;

				LogUtil.d("devlog","requestPermissions AF mypermission_check_count = "+mypermission_check_count);
				if(mypermission_check_count < MinNum)
				{
					appFinish();
					return;
				}
			}
			// Reached on API 23 when nothing was denied, or on newer versions when the count meets
			// the minimum.
			createStart();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestcode, int resultcode,
			Intent data) {
		// Only the exit code closes the app; any other result from LoginActivity leaves the main
		// screen showing.
		if (resultcode == FINISHCODE_EXIT)
		{
			appFinish();
		}
	}

	void appFinish()
	{
		// Undoes the setup from onCreate: only broadcast mode registered a receiver, so only that
		// branch unregisters one.
		if (Common.NOTI_SMS_RECV)
		{
			if (Common.mNotiListener != null)
			{
				Common.mNotiListener.removeRecvListener();
				Common.mNotiListener = null;
			}	
		}
		else
		{
			if (Common.mSmsBrodCastReceiver != null) 
			{
				unregisterReceiver(Common.mSmsBrodCastReceiver);
				Common.mSmsBrodCastReceiver.removeRecvListener();
				Common.mSmsBrodCastReceiver = null;
			}
		}
		// The shared phone book is cleared and then dropped, so later users must rebuild it.
		if (Common.mPhoneBook != null)
		{
			Common.mPhoneBook.clear();
		}
		Common.mPhoneBook = null;
		finish();
	}

	@Override
	public void onSmsReceive(String msg) {
		// Messages without the parser header are ignored completely, leaving the wait dialog and
		// its timeout in place.
		if(msg.contains(Common.PARSER_HEADER_STR))//SMS Result
		{
			LogUtil.i("LEOPARD","Receive Msg : "+msg);
			getMsgFromTerminal = true;
			Resources res = getResources();
			// The checks run in order and the first marker found picks the dialog, so a message
			// with several markers shows only the earliest one.
			if(msg.contains(Common.PARSER_UPDATECHK_LATEST))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity); 
				builder.setTitle(res.getString(R.string.upgrade_title));
				builder.setMessage(res.getString(R.string.upgrade_latest));  
				
				builder.setPositiveButton(res.getString(R.string.ok),new DialogInterface.OnClickListener() {
	    			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}}); 
		        Common.alertDialogShow(mActivity,builder);
			}
			else if(msg.contains(Common.PARSER_UPDATECHK_UPDATING))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity); 
				builder.setTitle(res.getString(R.string.upgrade_title));
				builder.setMessage(res.getString(R.string.upgrade_updateing));  
				builder.setPositiveButton(res.getString(R.string.ok),new DialogInterface.OnClickListener() {
	    			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}}); 
		        Common.alertDialogShow(mActivity,builder);
			}
			else if(msg.contains(Common.PARSER_UPDATECHK_ACCEPT))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity); 
				builder.setTitle(res.getString(R.string.upgrade_title));
				builder.setMessage(res.getString(R.string.upgrade_accept));  
				builder.setPositiveButton(res.getString(R.string.ok),new DialogInterface.OnClickListener() {
	    			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}}); 
		        Common.alertDialogShow(mActivity,builder);
			}			
			else if(msg.contains(Common.PARSER_INVALID))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity); 
				builder.setTitle(res.getString(R.string.upgrade_title));
				builder.setMessage(res.getString(R.string.upgrade_desc1));  
				builder.setPositiveButton(res.getString(R.string.ok),new DialogInterface.OnClickListener() {
	    			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}}); 
		        Common.alertDialogShow(mActivity,builder);
			}
			else if(msg.contains(Common.PARSER_SYSCHK_BATTERY) || msg.contains(Common.PARSER_SYSCHK_POWER) 
					|| msg.contains(Common.PARSER_SYSCHK_CDMA) || msg.contains(Common.PARSER_SYSCHK_PSTN))
			{
				mSystemCheckInfo.decodeSystemStatusMsg(msg);
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity); 
				builder.setTitle(res.getString(R.string.system_check));
				builder.setMessage(String.format(res.getString(R.string.system_check_info) ,
						mSystemCheckInfo.systemCheckPowerResult,
						mSystemCheckInfo.systemCheckBatteryResult,
						mSystemCheckInfo.systemCheckCDMAQResult,
						mSystemCheckInfo.systemCheckPSTNResult));  
				builder.setPositiveButton(res.getString(R.string.ok),new DialogInterface.OnClickListener() {
	    			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}}); 
		        Common.alertDialogShow(mActivity,builder);
			}
			// Runs for every headed reply, even one that matched no branch, and removes all
			// pending timeouts, so no failure dialog follows.
			waitDialogHide();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The receive path set up here must match the one appFinish tears down, since both test
		// the same flag.
		if (Common.NOTI_SMS_RECV)
		{
			Common.mNotiListener = new NotificationListener();
	    }
		else
		{
			Common.mSmsBrodCastReceiver = new SMSRecvBroadCastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.provider.Telephony.SMS_RECEIVED");
			// A high priority asks the system to deliver incoming SMS broadcasts to this receiver
			// ahead of lower-priority ones.
			filter.setPriority(999);
			registerReceiver(Common.mSmsBrodCastReceiver, filter);
		}
		
		Intent intent = getIntent();
		// A VIEW launch only forwards to another package and then closes; it never reaches the
		// permission checks or the main screen.
		if(intent != null && Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			Uri uri = intent.getData();
			// With no linkpackagename, or an empty one, nothing is launched and the app simply
			// closes.
			String linkPackageName = (uri != null) ? uri.getQueryParameter("linkpackagename") : null;
			LogUtil.d("devlog","linkpackagename = "+linkPackageName);
			if (linkPackageName != null && linkPackageName.length() > 0)
			{
				// If the package is installed, its launcher entry is opened; otherwise the store
				// details page for that id is opened.
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(linkPackageName);
				if (launchIntent != null)
				{
					launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				}
				else
				{
					String marketUrl = "market://details";
					launchIntent = new Intent();
					launchIntent.setAction(Intent.ACTION_VIEW);
					launchIntent.setData(Uri.parse(marketUrl).buildUpon()
							.appendQueryParameter("id", linkPackageName).build());
				}
				
				try
				{
					startActivity(launchIntent);
				}
				catch (ActivityNotFoundException e)
				{
					// With no app store to show the package, the link only closes the app.
				}
			}
			// Also unregisters the receiver that was registered just above.
			appFinish();
		}
		else
		{
			// Below API 23 permissions are granted at install time, so the screen starts at once.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				createStart();
			else
			{
				String[] str_permission;
				int[] int_permission;
				List<String> listPermissionsNeeded;
				if(Common.NOTI_SMS_RECV)
				{
					str_permission = new String[MY_PERMISSIONS_MAX];
					str_permission[MY_PERMISSIONS_WRITEEXTNALSTORAGE_IDX] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					str_permission[MY_PERMISSIONS_READEXTNALSTORAGE_IDX] = Manifest.permission.READ_EXTERNAL_STORAGE;
					str_permission[MY_PERMISSIONS_SENDSMS_IDX] = Manifest.permission.SEND_SMS;
					str_permission[MY_PERMISSIONS_READCONTACTS_IDX] = Manifest.permission.READ_CONTACTS;
					
					int_permission = new int[MY_PERMISSIONS_MAX];
					listPermissionsNeeded = new ArrayList<String>();
				}
				else
				{
					str_permission = new String[MY_PERMISSIONS_MAX];
					str_permission[MY_PERMISSIONS_WRITEEXTNALSTORAGE_IDX] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					str_permission[MY_PERMISSIONS_READEXTNALSTORAGE_IDX] = Manifest.permission.READ_EXTERNAL_STORAGE;
					str_permission[MY_PERMISSIONS_SENDSMS_IDX] = Manifest.permission.SEND_SMS;
					str_permission[MY_PERMISSIONS_RECEIVESMS_IDX] = Manifest.permission.RECEIVE_SMS;
					
					int_permission = new int[MY_PERMISSIONS_MAX];
					listPermissionsNeeded = new ArrayList<String>();
				}
		
				// Each slot's current state is recorded first, so the grouping logic below can
				// check partner permissions.
				for(int i = 0 ; i < MY_PERMISSIONS_MAX ; i++)
				{
					int_permission[i] = ContextCompat.checkSelfPermission(this,str_permission[i]);
				}

				// Only newer versions count groups that are already granted; API 23 instead
				// requests every denied permission and then requires them all.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
				{
					if(int_permission[MY_PERMISSIONS_WRITEEXTNALSTORAGE_IDX] == PackageManager.PERMISSION_GRANTED
							|| int_permission[MY_PERMISSIONS_READEXTNALSTORAGE_IDX] == PackageManager.PERMISSION_GRANTED
							)
						mypermission_check_count++;
		
					if(Common.NOTI_SMS_RECV == false)
					{
						if(int_permission[MY_PERMISSIONS_SENDSMS_IDX] == PackageManager.PERMISSION_GRANTED
								&& int_permission[MY_PERMISSIONS_RECEIVESMS_IDX] == PackageManager.PERMISSION_GRANTED
								)
							mypermission_check_count++;
					}
					else
					{
						if(int_permission[MY_PERMISSIONS_SENDSMS_IDX] == PackageManager.PERMISSION_GRANTED)
							mypermission_check_count++;

						if(int_permission[MY_PERMISSIONS_READCONTACTS_IDX] == PackageManager.PERMISSION_GRANTED)
							mypermission_check_count++;
					}
				}	
		
				for(int i = 0 ; i < MY_PERMISSIONS_MAX ; i++)
				{
					if(int_permission[i] == PackageManager.PERMISSION_DENIED)
					{
						// Only permissions that are currently denied are considered for the
						// request list.
						if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
							listPermissionsNeeded.add(str_permission[i]);
						else
						{
							// These comparisons are by reference and match because the array holds
							// the same Manifest constants assigned above.
							if(str_permission[i] == Manifest.permission.WRITE_EXTERNAL_STORAGE
								|| str_permission[i] == Manifest.permission.READ_EXTERNAL_STORAGE)
							{
								// Storage is requested only when both are denied; if either is
								// held, the group already counts.
								if(int_permission[MY_PERMISSIONS_WRITEEXTNALSTORAGE_IDX] == PackageManager.PERMISSION_DENIED
										&& int_permission[MY_PERMISSIONS_READEXTNALSTORAGE_IDX] == PackageManager.PERMISSION_DENIED
									)
									
									listPermissionsNeeded.add(str_permission[i]);
							}
							else
							{
								// In broadcast mode, whichever of SEND/RECEIVE is denied is
								// requested, and the result handler then counts the pair once.
								if(Common.NOTI_SMS_RECV == false)
								{
									if((str_permission[i] == Manifest.permission.SEND_SMS || str_permission[i] == Manifest.permission.RECEIVE_SMS)
											&& (int_permission[MY_PERMISSIONS_SENDSMS_IDX] == PackageManager.PERMISSION_DENIED
													|| int_permission[MY_PERMISSIONS_RECEIVESMS_IDX] == PackageManager.PERMISSION_DENIED)
										)
										listPermissionsNeeded.add(str_permission[i]);
								}
								else
								{
									if(str_permission[i] == Manifest.permission.SEND_SMS)
									{
										if(int_permission[MY_PERMISSIONS_SENDSMS_IDX] == PackageManager.PERMISSION_DENIED)
											listPermissionsNeeded.add(str_permission[i]);
									}
									else if(str_permission[i] == Manifest.permission.READ_CONTACTS)
									{
										if(int_permission[MY_PERMISSIONS_READCONTACTS_IDX] == PackageManager.PERMISSION_DENIED)
											listPermissionsNeeded.add(str_permission[i]);
									}
								}
							}
						}
					}
				}

				// Example in notification mode with nothing granted: all four are requested, and
				// if all are granted WRITE, SEND and READ_CONTACTS each count, READ is skipped,
				// and the count reaches 3.
				int listsize = listPermissionsNeeded.size();
				if(listsize > 0)
				{
					String[] permission_set = new String[listPermissionsNeeded.size()];
					for(int i = 0 ; i < listsize ; i++)
					{
						permission_set[i] = listPermissionsNeeded.get(i);
					}

					LogUtil.d("devlog","requestPermissions BF mypermission_check_count = "+mypermission_check_count);
					ActivityCompat.requestPermissions(this,permission_set,MY_PERMISSIONS_REQUEST_CODE);
				}
				else
				{
					// Nothing is missing, so the screen starts without a permission dialog.
					createStart();
				}
			}
		}
	}
	
	void createStart()
	{
		// Must be set before any dialog or listener below uses mActivity.
		mActivity = this;
		Intent intent = new Intent(mActivity, LoginActivity.class);
		// The login screen opens over this one; its result comes back through onActivityResult.
		startActivityForResult(intent, FINISHCODE_LOGINOK);
		// Created here, so the wait dialog exists only after the screen has started.
		waitDialog = new ProgressDialog(mActivity);
		
		setContentView(R.layout.activity_main);

		// Cached for the status display; each command reads the serial number again when it is
		// sent.
		mSystemCheckInfo.serial_number = Common.getSerialNumber(mActivity);

		findViewById(R.id.SetupBtn).setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View V)
			{
				Intent intent = new Intent(getApplicationContext(),LbPreferenceActivity.class);
				startActivity(intent);
			}
		});
		// Each optional button is wired only when the current layout contains it.
		View VirtualTestBtn = findViewById(R.id.VirtualTestBtn);
		if(VirtualTestBtn != null)
			setVirtualTestBtnOnClick(VirtualTestBtn);
		View SystemCheckBtn = findViewById(R.id.SystemCheckBtn);
		if(SystemCheckBtn != null)
		{
			SystemCheckBtn.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View V) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this); 
					builder.setTitle(mActivity.getResources().getString(R.string.system_check));
					builder.setMessage(mActivity.getResources().getString(R.string.system_check_desc));   
				
					builder.setPositiveButton(mActivity.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
		    			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag before sending means only a reply to this command
							// can suppress the timeout failure.
							getMsgFromTerminal = false;
							dialog.cancel();
	
							sendSmsSystemCheck();
						}}); 
					
					builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}});
					
					Common.alertDialogShow(mActivity,builder);
				}});
		}	
		
		View UpgradeBtn = findViewById(R.id.UpgradeBtn);
		if(UpgradeBtn != null)
		{
			setUpgradeBtnOnClick(UpgradeBtn);
		}

		View MenualBtn = findViewById(R.id.MenualBtn);
		if(MenualBtn != null)
		{
			MenualBtn.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View V) {
					Intent intent = new Intent(getApplicationContext(),EnvirActivity.class);
					startActivity(intent);
				}});
		}	

		View ShopBtn = findViewById(R.id.ShopRegisterBtn);
		if(ShopBtn != null)
		{
			setRegisterBtnOnClick(ShopBtn);
		}

		View TheftSecBtn = findViewById(R.id.SecurityBtn);
		if(TheftSecBtn != null)
		{
			setTheftBtnOnClick(TheftSecBtn);
		}
	}		

	void setVirtualTestBtnOnClick(View Btn)
	{
		// Asks for confirmation first; only the positive button sends the test command and starts
		// the wait.
		Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View V) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this); 
					builder.setTitle(mActivity.getResources().getString(R.string.testtest_title));
					builder.setMessage(mActivity.getResources().getString(R.string.testtest_desc));   
					
					builder.setPositiveButton(mActivity.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getMsgFromTerminal = false;
							dialog.cancel();
				
							sendSmsVirtualTest();
						}}); 
					
					builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}});
					
					Common.alertDialogShow(mActivity,builder);
				}});
	}
	
	void setRegisterBtnOnClick(View Btn)
	{
		Btn.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),ShopRegisterActivity.class);
						startActivity(intent);
					}});
	}

	void setTheftBtnOnClick(View Btn)
	{
		Btn.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),SecurityActivity.class);
						startActivity(intent);
					}});
	}

	void setUpgradeBtnOnClick(View Btn)
	{
		// Same confirm-then-send pattern as the other command buttons, here for the upgrade
		// command.
		Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View V) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this); 
					builder.setTitle(mActivity.getResources().getString(R.string.upgrade_title));
					builder.setMessage(mActivity.getResources().getString(R.string.upgrade_desc2));   
					
					builder.setPositiveButton(mActivity.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getMsgFromTerminal = false;
							dialog.cancel();
				
							sendSmsUpgrade();
						}}); 
					
					builder.setNegativeButton(mActivity.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}});
					
					Common.alertDialogShow(mActivity,builder);
				}});
	}

	void setUserMenualBtnOnClick(View Btn)
	{
		Btn.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),UserMenualActivity.class);
					startActivity(intent);
				}});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Back never closes directly; the user must confirm, and only then does appFinish release
		// the receive path.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity); 
		builder.setTitle(mActivity.getResources().getString(R.string.quit_title));
		
		builder.setPositiveButton(mActivity.getResources().getString(R.string.exit_yes),new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				appFinish();
			}}); 
		
		builder.setNegativeButton(mActivity.getResources().getString(R.string.exit_no),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}});
		
		Common.alertDialogShow(mActivity,builder);
	}	

	void waitDialogShow(String title,String msg)
	{
		waitDialog.setTitle(title);
		waitDialog.setMessage(msg);
		// Not cancelable, so only a reply or the timeout hides it.
		waitDialog.setCancelable(false);
		waitDialog.show();
	}

	void waitDialogHide()
	{
		// Removing all three timeouts means a reply to one command also cancels any other pending
		// wait.
		mHandler.removeMessages(TERMINAL_SYSTEM_CHECK_TIMEOUT);
		mHandler.removeMessages(TERMINAL_VIRTUAL_TEST_TIMEOUT);
		mHandler.removeMessages(TERMINAL_SYSTEM_UPGRADE);
		// Guards the paths where createStart never ran, such as a VIEW launch or a permission
		// refusal followed by onDestroy.
		if (waitDialog != null)
		{
			if (waitDialog.isShowing())
			{
				waitDialog.cancel();	
			}
		}
	}
	
	void sendSmsSystemCheck()
	{
		// The shared send queue is cleared so that only this command goes out.
		Common.mSmsSendData.clear();
		Common.sSmsSendData sendData = new Common.sSmsSendData();
		sendData.mPhoneNumber = phoneNumber;
		// The body is "SN=" plus the device serial, then "&" and the command, for example
		// "SN=<serial>&CM=DIAG".
		sendData.mMsg = "SN="+Common.getSerialNumber(mActivity)+"&"+CMD_START_SYSTEM_CHECK;
		Common.mSmsSendData.add(sendData);
		Common.SendSMS(this);
		// Removing the old timeout before arming a new one keeps at most one pending check for
		// this command if it is sent again.
		mHandler.removeMessages(TERMINAL_SYSTEM_CHECK_TIMEOUT);
		// The delay is in milliseconds, as Handler requires; a reply that arrives earlier removes
		// the message through waitDialogHide.
		mHandler.sendEmptyMessageDelayed(TERMINAL_SYSTEM_CHECK_TIMEOUT, Common.RECEIVE_DURATION);
		waitDialogShow(mActivity.getResources().getString(R.string.system_check),mActivity.getResources().getString(R.string.system_check_wait));		
	}

	void sendSmsVirtualTest()
	{
		Common.mSmsSendData.clear();
		Common.sSmsSendData sendData = new Common.sSmsSendData();
		sendData.mPhoneNumber = phoneNumber;
		sendData.mMsg = "SN="+Common.getSerialNumber(mActivity)+"&"+CMD_START_VIRTUAL_TEST;
		Common.mSmsSendData.add(sendData);		
		Common.SendSMS(this);
		mHandler.removeMessages(TERMINAL_VIRTUAL_TEST_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(TERMINAL_VIRTUAL_TEST_TIMEOUT, Common.RECEIVE_DURATION);
		waitDialogShow(mActivity.getResources().getString(R.string.testtest_title),mActivity.getResources().getString(R.string.testtest_wait));		
	}

	void sendSmsUpgrade()
	{
		Common.mSmsSendData.clear();
		Common.sSmsSendData sendData = new Common.sSmsSendData();
		sendData.mPhoneNumber = phoneNumber;
		sendData.mMsg = "SN="+Common.getSerialNumber(mActivity)+"&"+CMD_START_UPGRADE;
		Common.mSmsSendData.add(sendData);		
		Common.SendSMS(this);
		mHandler.removeMessages(TERMINAL_SYSTEM_UPGRADE);
		mHandler.sendEmptyMessageDelayed(TERMINAL_SYSTEM_UPGRADE, Common.RECEIVE_DURATION);
		waitDialogShow(mActivity.getResources().getString(R.string.upgrade_title),mActivity.getResources().getString(R.string.upgrade_wait));		
	}
	
	/**
	 * Created during construction on the main thread, so timeouts run on the UI thread where
	 * showing dialogs is allowed.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == TERMINAL_VIRTUAL_TEST_TIMEOUT)
			{
				waitDialogHide();
				// Shows a failure only if no headed reply arrived; in practice a reply normally
				// removes this message before it runs.
				if(getMsgFromTerminal == false)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this); 
					builder.setTitle(mActivity.getResources().getString(R.string.test_title)); 
					builder.setMessage(mActivity.getResources().getString(R.string.test_fail));   
					builder.setPositiveButton(mActivity.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
		    			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}}); 
		        	Common.alertDialogShow(mActivity,builder);
				}
			}
			if(msg.what == TERMINAL_SYSTEM_CHECK_TIMEOUT)
			{
				waitDialogHide();
				if(getMsgFromTerminal == false)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this); 
					builder.setTitle(mActivity.getResources().getString(R.string.system_check)); 
					builder.setMessage(mActivity.getResources().getString(R.string.system_check_fail));   
					builder.setPositiveButton(mActivity.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
		    			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}}); 
		        	Common.alertDialogShow(mActivity,builder);
				}
			}
			if(msg.what == TERMINAL_SYSTEM_UPGRADE)
			{
				waitDialogHide();
				if(getMsgFromTerminal == false)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this); 
					builder.setTitle(mActivity.getResources().getString(R.string.system_upgrade)); 
					builder.setMessage(mActivity.getResources().getString(R.string.system_upgrade_fail));   
					builder.setPositiveButton(mActivity.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
		    			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}}); 
		        	Common.alertDialogShow(mActivity,builder);
				}
			}			
		}	
	};	
}
