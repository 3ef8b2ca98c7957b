/*
 * Shows the About screen. On KitKat and later it first tints a translucent status bar, and it sets
 * a toolbar whose navigation button closes the activity. It then checks the notification listener
 * state and asks the app to toggle the listener service unless the state is "running". A checkbox
 * mirrors the "wdl.global" preference; each change is saved and then broadcast. The version text
 * shows the package's version name and last update time, and tapping it passes three fixed strings
 * to the app's sync data.
 */
package com.mivarex.smartcharger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoAppActivity extends SwipeBackActivity {

    private TextView app_version;
    private CheckBox check;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_app);

        // To Enable Transparent Tint
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The translucent flag lets the layout draw under the status bar. Without it the tint
            // view set up next would not show through.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }

        // Initialize the new style toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_info_toolbar);
        setTitle("About");
        setSupportActionBar(toolbar);
        // `setSupportActionBar` must run first; until a toolbar is installed there is no support
        // action bar to enable the up arrow on.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        boolean notification_enabled;
        notification_enabled = SmartChargerApp.getApp().checkNotificationSetting();
        System.out.println("[the result of checkNotificationSetting]:"+Boolean.toString(notification_enabled));

        String nl_service_state;
        nl_service_state = SmartChargerApp.getApp().isNLServiceCrashed();
        System.out.println("[the result of isNLServiceCrashed]:"+nl_service_state);
        // Any state string other than exactly "running" triggers the toggle. A null state would
        // throw here.
        if(!(nl_service_state.equals("running"))){
            SmartChargerApp.toggleNotificationListenerService(InfoAppActivity.this);
        }

        app_version = (TextView) findViewById(R.id.app_info_version_text);
        check = (CheckBox) findViewById(R.id.app_info_check);

        SharedPreferences userInfo = getSharedPreferences("app_setting", Activity.MODE_PRIVATE);
        // With no stored value the box starts checked, so a fresh install counts as enabled.
        check.setChecked(userInfo.getBoolean("wdl.global", true));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences userInfo = getSharedPreferences("app_setting", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = userInfo.edit();
                editor.putBoolean("wdl.global", isChecked);
                // `commit` writes the value before the broadcast goes out, so a receiver that
                // reads "wdl.global" on GLOBAL_CHANGED sees the new setting.
                editor.commit();
                Intent i = new Intent("com.mivarex.smartcharger.action.GLOBAL_CHANGED");
                sendBroadcast(i);
            }
        });

        try {
            PackageInfo packageInfo;
            packageInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            String version_name = packageInfo.versionName;
            int version_code = packageInfo.versionCode;
            Log.d("SmartCharger","Version Code:"+ version_code);
            SimpleDateFormat formatter = new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");
            // `lastUpdateTime` is milliseconds since the epoch. For version "1.2", the label reads
            // like "1.2(03/15/2021 14:05:09)", with the 24-hour clock in the device's default time
            // zone.
            app_version.setText(version_name + "(" + formatter.format(new Date(packageInfo.lastUpdateTime)) + ")");
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version text keeps whatever the layout set and the
            // click listener below is still attached.
            e.printStackTrace();
        }

        app_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmartChargerApp.getApp().getSyncData().setAddress("111", "222", "333");
            }
        });
    }
}
