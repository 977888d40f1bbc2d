/*
 * Preference screen for an automatic schedule (an on/off flag with start and end times) and a
 * manual on/off flag, loaded from Common when it opens. Times picked in a TimePickerDialog are
 * kept as hour*100+minute strings. The save item sends "SN=..&AS=..&MS=.." by SMS to
 * MainActivity.phoneNumber and then stores the AS and MS values locally.
 */
package com.belsatia.smartcol;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.widget.TimePicker;
import android.widget.Toast;

import com.belsatia.customadapter.Common;

public class SecurityActivity extends PreferenceActivity
{
	/**
	 * Used as the Context by the listeners, where this refers to the listener.
	 */
	Activity mActivity;

	SwitchPreference mAutoPrefSwitch;
	SwitchPreference mMenualPrefSwitch;

	/**
	 * Both start as the stored times and change when a time is picked on this screen.
	 */
	String mStartTime = "0";
	String mEndTime = "0";

	/**
	 * Positions of the fields in the space-separated stored AS string: flag, start, end.
	 */
	final int AS_DATA_INDEX_ENABLE = 0;
	final int AS_DATA_INDEX_START = 1;
	final int AS_DATA_INDEX_END = 2;

	/**
	 * The hour and minute each time picker opens with.
	 */
	int mAsGetStartHour = 0;
	int mAsGetStartMin = 0;
	int mAsGetEndHour = 0;
	int mAsGetEndMin = 0;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Common.contentPhoneNumber( this );
		mActivity = this;
		viewSetupWindow();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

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

	private void viewSetupWindow()
	{
		addPreferencesFromResource( R.xml.preferencesesecurity );

		int asData[] = new int[3];

		String asStr = Common.getAsValue( this );

		// Needs at least three integer fields, e.g. "1 2230 600" means enabled, start 22:30 and
		// end 6:00.
		String[] asParts = asStr.split( "\\s" );

		asData[AS_DATA_INDEX_ENABLE] = Integer.parseInt( asParts[AS_DATA_INDEX_ENABLE].trim() );
		asData[AS_DATA_INDEX_START] = Integer.parseInt( asParts[AS_DATA_INDEX_START].trim() );
		asData[AS_DATA_INDEX_END] = Integer.parseInt( asParts[AS_DATA_INDEX_END].trim() );
		mStartTime = String.valueOf( asData[AS_DATA_INDEX_START] );
		mEndTime = String.valueOf( asData[AS_DATA_INDEX_END] );

		mAsGetStartHour = getStartEndHour( asData[AS_DATA_INDEX_START] );
		mAsGetStartMin = getStartEndMin( asData[AS_DATA_INDEX_START] );

		mAsGetEndHour = getStartEndHour( asData[AS_DATA_INDEX_END] );
		mAsGetEndMin = getStartEndMin( asData[AS_DATA_INDEX_END] );

		mAutoPrefSwitch = (SwitchPreference) findPreference( "autokey" );
		if( asData[AS_DATA_INDEX_ENABLE] == 1 )
			mAutoPrefSwitch.setChecked( true );
		else
			mAutoPrefSwitch.setChecked( false );

		findPreference( "autostartkey" ).setOnPreferenceClickListener( onPreClickListener );
		findPreference( "autoendkey" ).setOnPreferenceClickListener( onPreClickListener );

		String msStr = Common.getMsValue( this );
		// The stored MS value is a single integer; 1 turns the switch on.
		int msFlag = Integer.parseInt( msStr.trim() );

		mMenualPrefSwitch = (SwitchPreference) findPreference( "menualkey" );
		if( msFlag == 1 )
			mMenualPrefSwitch.setChecked( true );
		else
			mMenualPrefSwitch.setChecked( false );

		findPreference( "setsecuritykey" ).setOnPreferenceClickListener( onPreClickListener );
	}

	void sendSmsSecuritySave( String dsn, String as, String ms )
	{
		// Clearing the shared queue first means only this message goes out.
		Common.mSmsSendData.clear();

		Common.sSmsSendData tmpData = new Common.sSmsSendData();
		tmpData.mPhoneNumber = MainActivity.phoneNumber;
		// Example: SN=<serial>&AS=1 2230 600&MS=0.
		tmpData.mMsg = String.format( "%s=%s&%s=%s&%s=%s", "SN", dsn, "AS", as, "MS", ms );
		Common.mSmsSendData.add( tmpData );

		Common.SendSMS( null );
	}

	Preference.OnPreferenceClickListener onPreClickListener = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick( Preference preference )
		{
			// ret is never changed, so every click returns false.
			boolean ret = false;
			String key = preference.getKey();

			if( key.equals( "autostartkey" ) )
			{
				new TimePickerDialog( mActivity, onGetStartTimeListener, mAsGetStartHour, mAsGetStartMin, false ).show();
			}
			else if( key.equals( "autoendkey" ) )
			{
				new TimePickerDialog( mActivity, onGetEndTimeListener, mAsGetEndHour, mAsGetEndMin, false ).show();
			}
			else if( key.equals( "setsecuritykey" ) )
			{
				String tempDsn = Common.getSerialNumber( mActivity );

				// Without a stored serial, nothing is sent or saved.
				if( tempDsn == null || tempDsn.isEmpty() )
				{
					Toast.makeText( mActivity, mActivity.getResources().getString( R.string.setting_serial_fail ), Toast.LENGTH_LONG ).show();
				}
				else
				{
					int tempAutoFlag = (mAutoPrefSwitch.isChecked() == true) ? 1 : 0;
					// Written in the same "flag start end" form that viewSetupWindow parses, so
					// the saved value reads back.
					String tempAutoTime = String.format( "%d %s %s", tempAutoFlag, mStartTime, mEndTime );

					String msStr;

					if( mMenualPrefSwitch.isChecked() )
						msStr = "1";
					else
						msStr = "0";

					sendSmsSecuritySave( tempDsn, tempAutoTime, msStr );

					Common.setAsValue( mActivity, tempAutoTime );
					Common.setMsValue( mActivity, msStr );
					
					Toast.makeText( mActivity, mActivity.getResources().getString( R.string.save_success), Toast.LENGTH_LONG).show();
				}
			}
			return ret;
		}
	};

	TimePickerDialog.OnTimeSetListener onGetStartTimeListener = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet( TimePicker view, int hourOfDay, int minute )
		{
			// The picker callbacks only update fields; nothing is sent or stored until the save
			// item is clicked.
			mStartTime = setStartEndTime( hourOfDay, minute );
			mAsGetStartHour = hourOfDay;
			mAsGetStartMin = minute;
		}
	};

	TimePickerDialog.OnTimeSetListener onGetEndTimeListener = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet( TimePicker view, int hourOfDay, int minute )
		{
			mEndTime = setStartEndTime( hourOfDay, minute );
			mAsGetEndHour = hourOfDay;
			mAsGetEndMin = minute;
		}
	};

	/**
	 * 2230 gives hour 22.
	 */
	int getStartEndHour( int data )
	{
		int ret = 0;

		if( data == 0 ) ret = 0;
		else
			ret = data / 100;

		return ret;
	}

	/**
	 * 2230 gives minute 30.
	 */
	int getStartEndMin( int data )
	{
		int ret = 0;

		if( data == 0 ) ret = 0;
		else
			ret = data % 100;

		return ret;
	}

	/**
	 * The result is not zero-padded: 6:05 gives "605" and 0:00 gives "0".
	 */
	String setStartEndTime( int hour, int min )
	{
		String ret = "";
		int time = 0;

		time = hour * 100;

		time = time + min;

		ret = String.valueOf( time );

		return ret;
	}
}
