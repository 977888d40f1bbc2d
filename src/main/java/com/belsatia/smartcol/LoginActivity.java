/*
 * Shows a login screen prefilled with the stored phone and serial numbers and saves the entered
 * pair before closing. When Common.NOTI_SMS_RECV is on, it first checks whether this app is an
 * enabled notification listener and offers to open the listener settings. On the login button,
 * dashes are stripped from the phone number and both fields must be non-empty. A phone number that
 * differs from the stored one needs confirmation, which resets settings before saving. Closing
 * always goes through appFinish, which records a finish code that finish() reads.
 */
package com.belsatia.smartcol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.belsatia.customadapter.Common;

import java.util.Locale;
import java.util.Set;

public class LoginActivity extends Activity {
        
    Activity mActivity;
    String phoneNumber;
    String serialNumber;
    /**
     * Values read from storage when the screen opens; later compared with the entered phone number
     * to decide whether a version check is needed.
     */
    String recentPhoneNumber;
    String recentSerialNumber;
    /**
     * Set by appFinish just before finish() runs; finish() reads it to decide the result.
     */
    int mFinishCode= 0;
    
    /**
     * Grants only if this package is in the enabled notification listener set; a null set counts
     * as not granted.
     */
    boolean permissionGranted()
    {
        Set<String> set = NotificationManagerCompat.getEnabledListenerPackages(this);
        if (set ==null || !set.contains(getPackageName())){
            return false;
        }
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
        mActivity=this;

        if(Common.NOTI_SMS_RECV){
            if(!permissionGranted()){
                 AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                 alert.setTitle(getResources().getString(R.string.notialarm_set_title));
                 alert.setMessage(getResources().getString(R.string.notialarm_set_desc));
                 alert.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
                     @Override
                     public void onClick(DialogInterface dialog, int which) 
                     {
                         dialog.cancel();
                         
                         // Opens the system notification listener settings by action string so the
                         // user can enable access; nothing rechecks access after returning.
                         Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                         startActivity(intent);
                     }
                 });
                 
                 alert.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            dialog.cancel();
                        }
                 });
                 Common.alertDialogShow(mActivity, alert);    
            }
            
            Common.contentPhoneNumber(this);
        }
        
        // Prefill from storage, so a returning user only has to press login.
        recentPhoneNumber=Common.getPhoneNumber(mActivity);
        ((EditText)findViewById(R.id.login_id)).setText(recentPhoneNumber);
        recentSerialNumber=Common.getSerialNumber(mActivity);
        ((EditText)findViewById(R.id.login_sn)).setText(recentSerialNumber);
        
        findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {         
              
                EditText et_login_id=findViewById(R.id.login_id);
                phoneNumber = et_login_id.getText().toString();
                // Dashes are removed so "010-1234-5678" is compared and stored as "01012345678".
                phoneNumber = phoneNumber.replaceAll("-", "");
                EditText et_login_sn=findViewById(R.id.login_sn);
                serialNumber = et_login_sn.getText().toString();
               
                // Either field empty falls through to the failure dialog and the screen stays
                // open.
                if((!phoneNumber.isEmpty())&&(!serialNumber.isEmpty())){
                    // Compares with the number currently in storage, not recentPhoneNumber; the
                    // dialog shows the raw text with dashes.
                    if(!Common.getPhoneNumber(mActivity).equals(phoneNumber)){
                        AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                        alert.setTitle(mActivity.getResources().getString(R.string.login));
                        alert.setMessage(String.format(mActivity.getResources().getString(R.string.new_setting_file), et_login_id.getText().toString()));
                        alert.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) 
                            {
                                
                                new PreferenceInfo().initInfo();
                                new PreferenceShop().initInfo();
                                // Preferences are removed before the new numbers are written, so
                                // the new phone and serial survive the removal.
                                Common.removePreference(mActivity);
                                Common.setPhoneNumber(mActivity, phoneNumber);
                                Common.setSerialNumber(mActivity, serialNumber);
                                dialog.cancel();
                                
                                MainActivity.phoneNumber = phoneNumber;
                                if(mActivity != null) {
                                    Common.setPhoneNumber(mActivity, phoneNumber);
                                    Common.setSerialNumber(mActivity, serialNumber);
                                    // Flags a version check only when the phone number differs
                                    // from the one shown at startup; retyping the same number sets
                                    // no flag.
                                    if(!phoneNumber.equals(recentPhoneNumber)) Common.setNeedVersionCheck(mActivity, "1");
                                    appFinish(MainActivity.FINISHCODE_LOGINOK);

                                }
                            }
                        });
                        
                        alert.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) 
                            {
                                dialog.cancel();
                            }
                        });
                        Common.alertDialogShow(mActivity, alert);
                        
                    } else {
                        // Same phone as stored: saves and closes without asking.
                        MainActivity.phoneNumber = phoneNumber;
                        if(mActivity != null) {
                            Common.setPhoneNumber(mActivity, phoneNumber);
                            Common.setSerialNumber(mActivity, serialNumber);
                            if(!phoneNumber.equals(recentPhoneNumber)) Common.setNeedVersionCheck(mActivity, "1");
                        }
                        appFinish(MainActivity.FINISHCODE_LOGINOK);
                    }
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                    alert.setTitle(mActivity.getResources().getString(R.string.login));
                    alert.setMessage(mActivity.getResources().getString(R.string.login_fail_phoneno));
                   
                    alert.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            dialog.cancel();
                        }
                    });
                    Common.alertDialogShow(mActivity, alert);
                }
                
                
            }
        });
        setVerText();
    }
    
    /**
     * Builds "Ver : <versionName>" plus "[noti]" or "[sms]" by mode, and shows the warning text
     * only for a Korean locale.
     */
    void setVerText(){
        TextView tx=findViewById(R.id.textView);
        
        
        PackageInfo packageInfo=null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String text = "Ver : " + packageInfo.versionName + (Common.NOTI_SMS_RECV ?"[noti]":"[sms]");
        tx.setText(text);
        
        String country = getResources().getConfiguration().locale.toString();

        // Locale.KOREA prints as "ko_KR" and Locale.KOREAN as "ko"; any other locale, for example
        // "en_US", hides the warning.
        if (!country.equals(Locale.KOREA.toString()) && !country.equals(Locale.KOREAN.toString())){
            View warning = findViewById(R.id.lg_warning_txt);
            // INVISIBLE hides the warning but keeps its space in the layout.
            warning.setVisibility(View.INVISIBLE);
        }

    }
    
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setTitle(mActivity.getResources().getString(R.string.quit_title));
        alert.setPositiveButton(mActivity.getResources().getString(R.string.exit_yes), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.cancel();
                appFinish(MainActivity.FINISHCODE_EXIT);
            }
        });
        
        alert.setNegativeButton(mActivity.getResources().getString(R.string.exit_no), new DialogInterface.OnClickListener(){
               public void onClick(DialogInterface dialog, int which) 
               {
                   dialog.cancel();
               }
        });
        Common.alertDialogShow(mActivity, alert);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public void finish() {
        // Only FINISHCODE_EXIT is passed back as the result; a login finish leaves the result as
        // it is.
        if(mFinishCode==MainActivity.FINISHCODE_EXIT)
        {
            setResult(mFinishCode);
        }
        super.finish();
    }
    
    /**
     * The code must be stored before finish() because finish() reads mFinishCode; the SMS receiver
     * listener is removed through Common on every close.
     */
    public void appFinish(int finishcode)
    {
        mFinishCode=finishcode;
        Common.SmsRecvListenerReceiverRemove();
        finish();
    }  
}
