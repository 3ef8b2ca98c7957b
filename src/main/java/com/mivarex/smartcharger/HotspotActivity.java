/*
 * Lets the user view and change Wi-Fi hotspot settings held in SmartChargerApp, exchanging
 * requests and replies only through broadcasts. onCreate shows a spinning loader, registers
 * MyReceiver for the get and set success actions, broadcasts GET_HOTSPOT and posts a 20-second
 * TIME_OUT message to mHandler. Whichever comes first, the get reply or the timeout, calls
 * setData, which fills the form and hides the loader. Save checks the name, broadcasts SET_HOTSPOT
 * with the chosen security code and shows the loader again. The set reply makes mHandler show a
 * toast and close the screen one second later.
 */
package com.mivarex.smartcharger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarex.smartcharger.Bean.MyWifiInfo;
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class HotspotActivity extends SwipeBackActivity implements View.OnClickListener{
    private EditText ssid,pwd;
    private LinearLayout loading_layout,pwd_layout;
    private RelativeLayout main_layout;
    private ImageView loading,pwd_state;
    private TextView loading_text;
    private Spinner spinner_security;
    private Button save,cancel;
    private BroadcastReceiver receiver;
    private Animation operatingAnim;
    //security array
    private byte[] se_array={0x07,0x00,0x01};
    /**
     * Message codes handled by mHandler.
     */
    private static final int TIME_OUT=0x01;
    private static final int SET_SUCCESS=0x02;
    //time out
    boolean time_out=false;
    /**
     * Created on the main thread with no explicit looper, so its messages run there and may touch
     * views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIME_OUT:
                    System.out.println("Get AP setting time out");
                    time_out=true;
                    // On timeout the form is still filled from whatever SmartChargerApp holds, so
                    // the loader never stays up indefinitely.
                    setData();
                    break;
                case SET_SUCCESS:
                    // The toast depends on getBleConnection() returning 1 at this moment; the
                    // screen closes either way.
                    if(SmartChargerApp.getApp().getBleConnection()==1) {
                        Toast.makeText(HotspotActivity.this, "Wi-Fi AP has been set", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(HotspotActivity.this, "Bluetooth is disconnected", Toast.LENGTH_SHORT).show();
                    }
                    finish();
                  break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_hotspot);

        Toolbar toolbar= (Toolbar) findViewById(R.id.setting_hotspot_toolbar);
        setTitle("Hotspot");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }

        //init views
        ssid= (EditText) findViewById(R.id.setting_hotspot_ssid_edit);
        pwd= (EditText) findViewById(R.id.setting_hotspot_pwd_edit);
        pwd_state= (ImageView) findViewById(R.id.setting_hotspot_pwd_state);
        pwd_layout= (LinearLayout) findViewById(R.id.setting_hotspot_pwd_layout);
        spinner_security= (Spinner) findViewById(R.id.setting_hotspot_security_spinner);
        save= (Button) findViewById(R.id.setting_hotspot_submit_but);
        cancel = (Button) findViewById(R.id.setting_hotspot_cancel_but);
        save.setOnClickListener(this);
        cancel.setOnClickListener(this);

        //loading
        loading_layout=(LinearLayout) findViewById(R.id.setting_hotspot_loading_layout);
        main_layout= (RelativeLayout) findViewById(R.id.setting_hotspot_main_layout);
        loading= (ImageView) findViewById(R.id.setting_hotspot_loading);
        loading_text= (TextView) findViewById(R.id.setting_hotspot_loading_text);
        // The loader spins from the start; removeLoading clears it when data arrives or the wait
        // times out, and Save restarts it.
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        if (operatingAnim != null) {
            loading.startAnimation(operatingAnim);
        }

        pwd_state.setOnClickListener(this);
        pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled only for passwords of 8 to 31 characters, or for position 0, which
                // takes none.
                if(spinner_security.getSelectedItemPosition()==0){
                    return;
                }
                // Below 8 or above 31 characters Save is greyed out and disabled; while the text
                // stays too long, each further change shows the toast again.
                if(s.length()<8){
                    save.setBackground(getResources().getDrawable(R.drawable.bg_but_short));
                    save.setEnabled(false);
                }else if(s.length()>31){
                    save.setBackground(getResources().getDrawable(R.drawable.bg_but_short));
                    Toast.makeText(HotspotActivity.this, "Please enter password less than 32 characters", Toast.LENGTH_SHORT).show();
                    save.setEnabled(false);
                } else{
                    save.setBackground(getResources().getDrawable(R.drawable.bg_but_normal));
                    save.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        spinner_security.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 hides the password and always enables Save. Other positions show the
                // password and disable Save only when its length is outside 8 to 31; a valid
                // length leaves Save as it was.
                if(position==0){
                    save.setBackground(getResources().getDrawable(R.drawable.bg_but_normal));
                    save.setEnabled(true);
                    pwd_layout.setVisibility(View.GONE);
                }else{
                    pwd_layout.setVisibility(View.VISIBLE);
                    if(pwd.getText().length()<8||pwd.getText().length()>31){
                        save.setEnabled(false);
                        save.setBackground(getResources().getDrawable(R.drawable.bg_but_short));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //init broadcast
        receiver=new MyReceiver();
        // The receiver is registered before GET_HOTSPOT is sent, so a prompt reply is not missed.
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.mivarex.smartcharger.action.GET_HOTSPOT_SUCCESS");
        intentFilter.addAction("com.mivarex.smartcharger.action.SET_HOTSPOT_SUCCESS");
        registerReceiver(receiver, intentFilter);

        //Start Get Wlan AP data
        Intent get_ap_info=new Intent("com.mivarex.smartcharger.action.GET_HOTSPOT");
        sendBroadcast(get_ap_info);
        //send delay 20s msg
        mHandler.sendEmptyMessageDelayed(TIME_OUT, 20000);

    }

    @Override
    public void onClick(View view) {
        Intent ap_set;
        String ssid_text,pwd_text;
        int security;
        switch(view.getId()){
            case R.id.setting_hotspot_pwd_state:
                // The check matches the exact value the else branch sets, so each tap switches
                // between the two input types; only the hidden state adds TYPE_CLASS_TEXT.
                if(pwd.getInputType()== InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
                    //password shown: hide it
                    pwd_state.setImageDrawable(getResources().getDrawable(R.drawable.pwd_visible));
                    pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }else{
                    //password hidden: show it
                    pwd_state.setImageDrawable(getResources().getDrawable(R.drawable.pwd_hide));
                    pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                break;
            case R.id.setting_hotspot_submit_but:
                ssid_text=ssid.getText().toString().trim();
                // The name is trimmed first, so a name of only spaces counts as empty; up to 32
                // characters pass, 33 or more are refused.
                if(TextUtils.isEmpty(ssid_text)){
                    Toast.makeText(this, "Please enter network name", Toast.LENGTH_SHORT).show();
                }else if(ssid_text.length()>32){
                    Toast.makeText(this, "Please enter network name less than 32 characters", Toast.LENGTH_SHORT).show();
                }else{
                    pwd_text=pwd.getText().toString().trim();
                    // se_array is indexed by spinner position: 0 sends 0x07, 1 sends 0x00 and 2
                    // sends 0x01.
                    security=se_array[spinner_security.getSelectedItemPosition()];
                    //broadcast the new AP settings
                    ap_set=new Intent("com.mivarex.smartcharger.action.SET_HOTSPOT");
                    // setPackage limits the SET broadcast to receivers in this app's own package.
                    ap_set.setPackage(getPackageName());
                    ap_set.putExtra("hotspot_ssid", ssid_text);
                    // Code 0x07, which comes only from spinner position 0, sends no password extra
                    // at all.
                    if(security!=0x07){
                        ap_set.putExtra("hotspot_pwd", pwd_text);
                    }
                    ap_set.putExtra("hotspot_security",security);
                    sendBroadcast(ap_set);
                    // The loader covers the form again until SET_HOTSPOT_SUCCESS arrives.
                    loading_layout.setVisibility(View.VISIBLE);
                    loading.startAnimation(operatingAnim);
                    loading_text.setText("Setting...");
                }
                break;
            case R.id.setting_hotspot_cancel_but:
                finish();
                break;
            default:break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending TIME_OUT keeps setData from running after the screen is destroyed;
        // the receiver is unregistered only if it was created.
        mHandler.removeMessages(TIME_OUT);
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
    }

    /**
     * As an inner class it reaches the activity's handler, time_out flag and setData directly.
     */
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.mivarex.smartcharger.action.SET_HOTSPOT_SUCCESS")){
                // The set reply is handled one second later through SET_SUCCESS.
                mHandler.sendEmptyMessageDelayed(SET_SUCCESS,1000);
            }else if(action.equals("com.mivarex.smartcharger.action.GET_HOTSPOT_SUCCESS")){
                // Before the timeout, the first reply cancels TIME_OUT and fills the form. After
                // it, only replies whose "change" extra is true refill the form, since the timeout
                // has already filled it from cached data.
                if(time_out) {
                    boolean changed=intent.getBooleanExtra("change", false);
                    if(changed){
                        setData();
                    }
                }else{
                    mHandler.removeMessages(TIME_OUT);
                    setData();
                }
            }
        }
    }

    /**
     * Always removes the loader first, so both the reply and the timeout paths end with the form
     * visible, even when there is no SSID to show.
     */
    private void setData(){
        removeLoading();
        MyWifiInfo info= SmartChargerApp.getApp().getWifiInfo();
        String ssid_text=info.getAp_ssid();
        if(TextUtils.isEmpty(ssid_text)){
            System.out.println("Wlan AP data is empty.");
        }else {
            String pwd_text=info.getAp_pwd();
            int security=info.getSecurity();
            ssid.setText(ssid_text);
            ssid.setSelection(ssid_text.length());
            // Reverse of se_array: code 0 selects position 1, 1 selects 2 and 7 selects 0; any
            // other code leaves the spinner where it is.
            switch(security){
                case 0:
                    spinner_security.setSelection(1);
                    break;
                case 1:
                    spinner_security.setSelection(2);
                    break;
                case 7:
                    spinner_security.setSelection(0);
                    break;
                default:
                    break;
            }
            // Set after the spinner, so the text watcher checks this password's length against the
            // newly selected position.
            pwd.setText(pwd_text);
        }
    }

    /**
     * Stops the spinner and swaps the loading overlay for the main form.
     */
    private void removeLoading(){
        loading.clearAnimation();
        loading_layout.setVisibility(View.GONE);
        main_layout.setVisibility(View.VISIBLE);
    }
}
