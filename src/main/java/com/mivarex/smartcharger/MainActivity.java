/*
 * Runs the main screen: it shows the phone battery level and charge state in a wave gauge, and a
 * banner for the Bluetooth LE charger link. It also drives a nightlight switch and schedule label,
 * a count of clearable notifications, and an upgrade menu icon. Two receivers are registered at
 * the end of onCreate and unregistered in onDestroy; they feed battery updates and app broadcasts
 * into the views. The shared field alarm_type (0 connected, 1 disconnected, 2 Bluetooth off) is
 * set only through setAlarm_type and decides what the banner, nightlight and menu-key clicks do.
 * Startup first checks notification listener access, then the Bluetooth state; if the user leaves
 * for the listener settings, the Bluetooth check is resumed in onResume.
 */
package com.mivarex.smartcharger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarex.smartcharger.BLE.BluetoothLeService;
import com.mivarex.smartcharger.Widget.SwitchButton;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.mivarex.smartcharger.Widget.WaveHelper;
import com.mivarex.smartcharger.Widget.WaveView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared prefix for the SharedPreferences keys of the nightlight schedule; the four keys below
     * append hour and minute suffixes to it.
     */
    private final String nightlight_prefix = "wdl.nightlight";

    /**
     * Start hour of the schedule, read with a default of 0 by updateNightlightState; the next
     * three keys work the same way.
     */
    private final String p_time_from_hour = nightlight_prefix+ ".from_hour";
    private final String p_time_from_minute = nightlight_prefix+ ".from_minute";
    private final String p_time_to_hour = nightlight_prefix+ ".to_hour";
    private final String p_time_to_minute = nightlight_prefix + ".to_minute";

    /**
     * Settings.Secure key whose value is a colon-separated list of flattened component names of
     * the enabled notification listeners.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    /**
     * Request code for the system enable-Bluetooth prompt; onActivityResult acts only on results
     * carrying this code.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Banner state: 0 means the charger is connected, 1 means Bluetooth is on but not connected, 2
     * means Bluetooth is off. It is also passed to SettingActivity as the "type" extra.
     */
    private int alarm_type = 0;
    private TextView battery_state_text;
    private TextView battery_level_text;
    private ImageView alarm_icon;
    private ImageView alarm_arrow;
    private TextView alarm_text;
    private RelativeLayout alarm_layout;
    private TextView notification_count;
    private TextView nightlight_time;
    /**
     * Cached copy of the "wdl.nightlight_time_state" preference, written by updateNightlightState
     * and read by setSwitchButton, so the first must run before the second.
     */
    private boolean time_state;

    private SwitchButton switchButton;
    private BluetoothAdapter mBluetoothAdapter = null;

    private WaveView waveView;
    private WaveHelper waveHelper;
    private SharedPreferences setting;
    /**
     * Display density for dip2px; it is set in onCreate before register(), so it is ready when the
     * first battery broadcast arrives.
     */
    private float scale;
    private Menu aMenu;
    private MyLog myLog;
    private SCUpgradeDialog upgradeDialog;
    private AlertDialog dialog;

    /**
     * Set when the user leaves for the notification listener settings from the startup dialog, so
     * that onResume runs the deferred Bluetooth check once and clears it.
     */
    private boolean set_notification_access = false;
    /**
     * True while the "show connected charger" highlight is active; it blocks repeat broadcasts
     * from onAlarmClick until the delayed message or setAlarm_type clears it.
     */
    private boolean isShowConnectedCharger = false;
    /**
     * Built with the no-argument constructor while the activity is created, so it uses that
     * thread's looper. Message 1, posted 8000 ms after the highlight starts in onAlarmClick,
     * restores the banner text to black and re-arms the highlight.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == 1)
            {
                isShowConnectedCharger = false;
                alarm_text.setTextColor(Color.BLACK);
            }
        }
    };

    /**
     * Handles ACTION_BATTERY_CHANGED: it turns the raw level into a percentage, updates the
     * upgrade dialog's type from the charging state, refreshes the gauge, and re-broadcasts the
     * percentage app-wide.
     */
    private BroadcastReceiver SCBatteryChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int rawlevel = intent.getIntExtra("level", -1);
            // This local scale is the battery scale from the intent; inside this method it hides
            // the display-density field of the same name.
            int scale = intent.getIntExtra("scale", -1);
            int level = 0;
            // With rawlevel 45 and scale 50 the level is 45*100/50 = 90; if either extra is
            // missing or scale is 0, the level stays 0 and no division happens.
            if (rawlevel >= 0 && scale > 0) {
                level = ((rawlevel * 100) / scale);
            }

            // Charging or full only advances type 1 to 2 and leaves other types untouched; any
            // other status forces type 1.
            if ((status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL)) {
                if (upgradeDialog.getType() == 1)
                    upgradeDialog.setType(2);       //開始充電
            } else {
                upgradeDialog.setType(1);           //停止充電
            }

            setBattery(level, status);

            // Sends the computed percentage, not the raw level, in the "level" extra through the
            // application context.
            Intent l = new Intent("com.mivarex.smartcharger.action.POWER_CHANGED");
            l.putExtra("level", level);
            SmartChargerApp.getAppContext().sendBroadcast(l);
        }
    };

    /**
     * Last battery status handled by setBattery; -1 never matches a real status, so the first
     * update always writes a log line.
     */
    private int battery_state = -1;

    /**
     * Request code 1 comes from requestPermission (coarse location); when it has been granted, the
     * user goes on to BluetoothSetActivity. The storage request (code 2) only reaches super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if(hasPermission())
                {
                    Intent intent = new Intent(MainActivity.this, BluetoothSetActivity.class);
                    startActivity(intent);
                }

            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Maps app and BLE broadcasts to banner, switch, notification count, menu and popup updates.
     * Connected states enable the nightlight switch; disconnected and Bluetooth-off states disable
     * it.
     */
    private BroadcastReceiver main_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            System.out.println("[MainActivity : mGattUpdateReceiver]:" + action);

            if ("com.mivarex.smartcharger.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                setAlarm_type(0);
                switchButton.setEnabled(true);
                alarm_icon.setImageDrawable(getResources().getDrawable(R.drawable.connected));
                // The device name comes from the "wdl.ble.name" preference and falls back to
                // "Unknown Device".
                alarm_text.setText("Connected to "+ setting.getString("wdl.ble.name", "Unknown Device"));

            }else if("com.mivarex.smartcharger.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)){
                setAlarm_type(1);
                switchButton.setEnabled(false);
                alarm_text.setText(getString(R.string.bluetooth_alarm_disconnected));
                alarm_icon.setImageDrawable(getResources().getDrawable(R.drawable.hint));

            }else if("com.mivarex.smartcharger.bluetooth.le.BLUETOOTH_OFF".equals(action)){
                setAlarm_type(2);
                switchButton.setEnabled(false);
                alarm_text.setText("Please turn on Bluetooth");
                alarm_icon.setImageDrawable(getResources().getDrawable(R.drawable.hint));

            }else if("com.mivarex.smartcharger.bluetooth.le.BLUETOOTH_ON".equals(action)){
                // When Bluetooth comes back on, the app-wide connection state chooses the banner:
                // 1 shows it as connected and any other value as disconnected.
                if(SmartChargerApp.getApp().getBleConnection() == 1) {
                    setAlarm_type(0);
                    switchButton.setEnabled(true);
                    alarm_icon.setImageDrawable(getResources().getDrawable(R.drawable.connected));
                    alarm_text.setText("Connected to "+ setting.getString("wdl.ble.name", "Unknown Device"));
                }else {
                    setAlarm_type(1);
                    switchButton.setEnabled(false);
                    alarm_text.setText(getString(R.string.bluetooth_alarm_disconnected));
                    alarm_icon.setImageDrawable(getResources().getDrawable(R.drawable.hint));
                }
            //Notification---------------------------------------------------
            }else if(action.equals("com.mivarex.smartcharger.action.Notification_Posted")){
                updateNotificationCount();
            }else if(action.equals("com.mivarex.smartcharger.action.Notification_Removed")){
                updateNotificationCount();

            }else if(action.equals("com.mivarex.smartcharger.action.REMOVE_MENU_UPGRADE_ICON")){
                checkUpgradeIcon();

            }else if(action.equals("com.mivarex.smartcharger.action.SMARTCHARGER_INFO")){
                // Re-applies the current type so that setAlarm_type reads the firmware version
                // again and recomputes the arrow visibility.
                setAlarm_type(alarm_type);

            }else if(action.equals("com.mivarex.smartcharger.action.NEED_POP_UP")){
                popup();

            }else if(action.equals("com.mivarex.smartcharger.action.POP_UP_DISMISS")){
                // Dismisses only the popup held in the dialog field; any exception from the
                // dismissal is ignored.
                try {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }catch(Exception e)
                {

                }

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: views, preferences, log and upgrade dialog are all assigned before
        // register(), because the sticky battery broadcast can be delivered right after
        // registration and its handler uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        setTitle("Smart Charger");

        // On KitKat and later the status bar is made translucent and tinted with the app's status
        // bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }

        requestWriteStoragePermission();

        //Set menu button type & show
        setNeedsMenuKey();

        //Init SmartCharger Service
        Intent i = new Intent(this, SmartChargerService.class);
        // Starts the app service and the BLE service; both are started on every creation of this
        // activity.
        startService(i);

        //Init BLE Service
        Intent k = new Intent(this, BluetoothLeService.class);
        startService(k);

        // Initialize
        battery_state_text = (TextView) findViewById(R.id.main_battery_state_text);
        battery_level_text = (TextView) findViewById(R.id.main_battery_level_text);
        waveView = (WaveView) findViewById(R.id.main_battery_wave_view);
        waveHelper = new WaveHelper(waveView);

        switchButton = (SwitchButton) findViewById(R.id.main_nightlight_switch);
        notification_count = (TextView) findViewById(R.id.main_notification_count);
        nightlight_time = (TextView) findViewById(R.id.main_nightlight_time);

        alarm_layout = (RelativeLayout) this.findViewById(R.id.main_alarm_layout);
        alarm_icon = (ImageView) findViewById(R.id.main_alarm_icon);
        alarm_arrow = (ImageView) findViewById(R.id.main_alarm_arrow);
        alarm_text = (TextView) findViewById(R.id.main_alarm_text);

        // Draws the gauge border as an oval stroke in white with 0x33 alpha, with its width taken
        // from a dimension resource.
        View border = findViewById(R.id.main_battery_sinking_border);
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(getResources().getDimensionPixelSize(R.dimen.main_sinking_border), 0x33FFFFFF);
        border.setBackground(drawable);
        //---------------------------------

        setting = getSharedPreferences("app_setting", MODE_PRIVATE);
        myLog = SmartChargerApp.getApp().getMyLog();
        upgradeDialog = SmartChargerApp.getApp().getUpgradeDialog();

        switchButton.setTintColor(Color.rgb(33, 211, 39));
        // Each user toggle saves the state app-wide, updates the schedule label and broadcasts
        // SET_NIGHTLIGHT or NIGHTLIGHT_CLOSE. onResume uses setCheckedNoEvent so that restoring
        // the state does not reach this listener.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SmartChargerApp.getApp().setNightlight_status(isChecked);
                setSwitchButton(isChecked);

                if(isChecked) {
                    Intent i = new Intent("com.mivarex.smartcharger.home.SET_NIGHTLIGHT");
                    sendBroadcast(i);
                }else{
                    Intent i = new Intent("com.mivarex.smartcharger.home.NIGHTLIGHT_CLOSE");
                    sendBroadcast(i);
                }
            }
        });

        scale = this.getResources().getDisplayMetrics().density;

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter may be null on devices without Bluetooth; BluetoothAbout checks for that
        // before using it.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        //ACTION_NOTIFICATION_LISTENER_SETTINGS
        if(!NotificationAccessIsEnabled())
            NotificationAccessDialog(true);
        else
            BluetoothAbout();

        // Registered last so that every field the receivers touch is already assigned; onDestroy
        // unregisters both.
        register();
    }

    // Asks the window to show the legacy menu key, via reflection on hidden APIs
    private void setNeedsMenuKey() {
        // API 14 to 21 reads the FLAG_NEEDS_MENU_KEY field and adds it as a window flag; newer
        // versions call Window.setNeedsMenuKey with NEEDS_MENU_SET_TRUE. If the field or method is
        // not found, the stack trace is printed and startup continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    int flag = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null);
                    getWindow().addFlags(flag);
                }catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    Method setNeedsMenuKey = Window.class.getDeclaredMethod("setNeedsMenuKey", int.class);
                    setNeedsMenuKey.setAccessible(true);
                    int flag = WindowManager.LayoutParams.class.getField("NEEDS_MENU_SET_TRUE").getInt(null);
                    setNeedsMenuKey.invoke(getWindow(), flag);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    protected void onResume() {
        // Reloads the schedule before setSwitchButton reads time_state, then syncs the switch from
        // the app-wide state without firing its listener.
        updateNightlightState();
        boolean nightlight_status = SmartChargerApp.getApp().getNightlight_status();
        switchButton.setCheckedNoEvent(nightlight_status);
        setSwitchButton(nightlight_status);
        updateNotificationCount();

        // Finishes the startup flow deferred by NotificationAccessDialog once the user returns
        // from the listener settings; the flag is cleared first so the check runs only once.
        if(set_notification_access){
            set_notification_access = false;
            BluetoothAbout();
        }

        // Covers upgrade-state changes made while the activity was not in the foreground.
        checkUpgradeIcon();

        super.onResume();
    }

    /**
     * Requests storage write access with request code 2 only when it is not yet granted;
     * onRequestPermissionsResult takes no action of its own for this code.
     */
    private void requestWriteStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            }
        }
    }

    /**
     * Reports whether coarse location is granted; BluetoothSetActivity is opened only when this
     * returns true.
     */
    private boolean hasPermission(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }else {
            return true;
        }
    }

    /**
     * Uses request code 1, which onRequestPermissionsResult matches to continue to
     * BluetoothSetActivity after the user grants access.
     */
    private void requestPermission(){
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                1);

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)) {
        }
    }

    /**
     * Opens Bluetooth setup at once when permission is held; otherwise the request result
     * continues the flow through onRequestPermissionsResult.
     */
    private void enterToBluetoothSetActivity(){
        if (hasPermission()) {
            // Permission has already been granted
            Intent i = new Intent(MainActivity.this, BluetoothSetActivity.class);
            startActivity(i);
        }else{
            requestPermission();
        }
    }

    /**
     * Reads the schedule flag and, when it is set, writes the formatted time range into the label.
     * When the flag is off, the label keeps its old text; setSwitchButton decides the final
     * visibility.
     */
    private void updateNightlightState(){

        time_state = setting.getBoolean("wdl.nightlight_time_state", false);

        if(time_state) {
            int from_hour = setting.getInt(p_time_from_hour, 0);
            int from_minute = setting.getInt(p_time_from_minute, 0);
            int to_hour = setting.getInt(p_time_to_hour, 0);
            int to_minute = setting.getInt(p_time_to_minute, 0);
            nightlight_time.setText(getTimeParam(new int[]{from_hour, from_minute, to_hour, to_minute}));
        }
        nightlight_time.setVisibility(View.VISIBLE);
    }

    /**
     * The schedule label is shown only when the nightlight is on and a schedule is enabled; every
     * other combination hides it.
     */
    private void setSwitchButton(boolean nightlight_status)
    {
        if(nightlight_status == true && time_state == true) {
            nightlight_time.setVisibility(View.VISIBLE);
        }else {
            nightlight_time.setVisibility(View.GONE);
        }

    }

    /**
     * Expects exactly four values (from hour, from minute, to hour, to minute) and zero-pads each
     * below 10, so {7, 5, 22, 30} becomes "07:05 - 22:30".
     */
    private String getTimeParam(int[] params)
    {
        String[] strings = new String[4];

        for(int i = 0 ; i < params.length ; i++) {
            if(params[i] < 10)
                strings[i] = "0"+params[i];
            else
                strings[i] = ""+params[i];
        }

        return strings[0]+":"+strings[1]+" - "+strings[2]+":"+strings[3];
    }

    /**
     * Battery changes use their own filter; all BLE, notification, upgrade and popup actions share
     * main_receiver.
     */
    private void register() {

        IntentFilter battery_intentFilter = new IntentFilter();
        battery_intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(SCBatteryChangeReceiver, battery_intentFilter);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivarex.smartcharger.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.mivarex.smartcharger.bluetooth.le.ACTION_GATT_DISCONNECTED");

        intentFilter.addAction("com.mivarex.smartcharger.bluetooth.le.BLUETOOTH_OFF");
        intentFilter.addAction("com.mivarex.smartcharger.bluetooth.le.BLUETOOTH_ON");
        //Notification-----------------------------------------------------
        intentFilter.addAction("com.mivarex.smartcharger.action.Notification_Posted");
        intentFilter.addAction("com.mivarex.smartcharger.action.Notification_Removed");
        intentFilter.addAction("com.mivarex.smartcharger.action.REMOVE_MENU_UPGRADE_ICON");
        intentFilter.addAction("com.mivarex.smartcharger.action.SMARTCHARGER_INFO");
        intentFilter.addAction("com.mivarex.smartcharger.action.NEED_POP_UP");
        intentFilter.addAction("com.mivarex.smartcharger.action.POP_UP_DISMISS");
        registerReceiver(main_receiver, intentFilter);
    }

    /**
     * Opens the notification list when listener access is granted. Otherwise it shows the access
     * dialog with ble set to false, so declining does not re-run the Bluetooth check.
     */
    public void onNotificationClick(View view)
    {
        if(NotificationAccessIsEnabled()) {
            Intent intent = new Intent(MainActivity.this, NotificationListActivity.class);
            startActivity(intent);
        }else
            NotificationAccessDialog(false);
    }

    /**
     * Connected opens the nightlight settings, disconnected offers Bluetooth setup in a dialog,
     * and Bluetooth off asks the system to enable it.
     */
    public void onNightlightClick(View view)
    {
        if(alarm_type == 0) {
            Intent nightlight = new Intent(MainActivity.this, NightlightSetActivity.class);
            startActivity(nightlight);

        }else if(alarm_type == 1){
            // This local dialog hides the field of the same name, so popup and POP_UP_DISMISS
            // never see or dismiss it.
            AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
            dialog.setTitle("Alert");
            dialog.setMessage(getString(R.string.bluetooth_alarm_disconnected));

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Configure",new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    enterToBluetoothSetActivity();
                    dialog.dismiss();
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }else if(alarm_type == 2){
            // 用intent啟動其他Activity
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        }
    }

    /**
     * For type 0, the arrow shows when the firmware version is unknown or at least 2.02.20, and is
     * hidden for older firmware. Type 1, type 2 and any other value end the highlight, restore the
     * text color and show the arrow. The type is stored last, in every case.
     */
    private void setAlarm_type(int type)
    {
        switch(type)
        {
            case 0: {
                String fw_version = SmartChargerApp.getApp().getScInfo().getM_fw_version();
                if(fw_version == null || compareVersion(fw_version, "2.02.20"))
                    alarm_arrow.setVisibility(View.VISIBLE);
                else
                    alarm_arrow.setVisibility(View.GONE);
            }break;

            // The default label sits with cases 1 and 2, so unknown types run the same body as
            // them.
            default:
            case 1:case 2:
                isShowConnectedCharger = false;
                alarm_text.setTextColor(Color.BLACK);
                alarm_arrow.setVisibility(View.VISIBLE);
                break;
        }

        alarm_type = type;
    }

    /**
     * When connected with firmware of at least 2.02.20, and no highlight is active, a tap sets the
     * flag, turns the text pink (0xFFE00070), broadcasts SHOW_CONNECTED_CHARGER and schedules the
     * 8000 ms reset. An unknown (null) version does nothing here, although setAlarm_type shows the
     * arrow for it.
     */
    public void onAlarmClick(View view)
    {
        if(alarm_type == 0)
        {
            String fw_version = SmartChargerApp.getApp().getScInfo().getM_fw_version();
            if(fw_version != null && compareVersion(fw_version, "2.02.20") && isShowConnectedCharger == false)
            {
                isShowConnectedCharger = true;
                handler.sendEmptyMessageDelayed(1, 8000);
                alarm_text.setTextColor(0xFFE00070);

                Intent nightlight = new Intent("com.mivarex.smartcharger.home.SHOW_CONNECTED_CHARGER");
                sendBroadcast(nightlight);
            }

        }else if(alarm_type == 1) {
            enterToBluetoothSetActivity();

        }else if(alarm_type == 2) {
            // 用intent啟動其他Activity
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        }
    }

    /**
     * Returns true when v1 is the same as or newer than v2, comparing dot-separated parts as
     * integers. For example, "2.02.21" against "2.02.20" matches on 2 and 02, then 21 > 20 gives
     * true, and "2.2.20" equals "2.02.20" because 2 and 02 parse to the same number.
     */
    private boolean compareVersion(String v1, String v2) {
        if (v1.equals(v2)) {
            return true;
        }
        String[] s1 = v1.split("\\.");
        String[] s2 = v2.split("\\.");
        int i;
        int x, y;
        int minLength = Math.min(s1.length, s2.length);
        for (i = 0; i < minLength; i++) {
            // Only parts that differ as text are parsed; if v1's part is not a number the result
            // is false, and if only v2's is not a number the result is true.
            if (!s1[i].equals(s2[i])) {
                try {
                    x = Integer.parseInt(s1[i]);
                }
                catch (NumberFormatException e) {
                    return false;
                }
                try {
                    y = Integer.parseInt(s2[i]);
                }
                catch (NumberFormatException e) {
                    return true;
                }
                if (x != y) {
                    if (x > y) {
                        return true;
                    } else if (x < y) {
                        return false;
                    }
                }
            }
        }

        return s1.length < s2.length ? false : true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Keeps the menu so that checkUpgradeIcon can later toggle its first item; before this
        // runs, aMenu is null.
        aMenu = menu;

        // The first menu item is visible and enabled only while the upgrade dialog's type is 4 or
        // higher.
        if(SmartChargerApp.getApp().getUpgradeDialog().getType() >= 4) {
            menu.getItem(0).setVisible(true);
            menu.getItem(0).setEnabled(true);
        }else{
            menu.getItem(0).setVisible(false);
            menu.getItem(0).setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Settings receive the current banner state as the "type" extra, the same extra the
        // hardware menu key passes.
        if (id == R.id.action_main_settings) {
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            intent.putExtra("type", alarm_type);
            startActivity(intent);

            return true;
        }else if (id == R.id.action_main_upgrade_dialog) {
            upgradeDialog.getDialog(this);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /*****************
     * NotificationAccess
     */
    private boolean NotificationAccessIsEnabled()
    {
        // Reads the enabled-listener list; a null or empty value means false. Entries that do not
        // parse as a component name are skipped, and the result is true as soon as any listener
        // belongs to this package.
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Non-cancelable, so the user must pick a button. With ble true (startup only), "No" runs the
     * Bluetooth check at once, and "Yes" opens the listener settings and leaves the check to
     * onResume through set_notification_access.
     */
    private void NotificationAccessDialog(final boolean ble)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);

        builder.setTitle("Notification Access Alarm");

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.notification_alarm_dialog, null);
        builder.setView(layout);
        builder.setCancelable(false);

        builder.setNegativeButton("No, I'll set up later", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if(ble)
                    BluetoothAbout();

                dialog.dismiss();
            }
        });

        builder.setPositiveButton("Yes, I'm going now", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
                if(ble)
                    set_notification_access = true;
            }
        });
        builder.show();
    }


    /******************
     * Bluetooth
     */
    private void BluetoothAbout()
    {
        // Without the BLE feature or a Bluetooth adapter, the activity shows a toast and finishes.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE is not supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not supported", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // With Bluetooth on, the banner is set to disconnected only when the app-wide state is not
        // 1; a connected state leaves the banner as it is. With Bluetooth off, the system enable
        // prompt is started and its result handled in onActivityResult.
        if(mBluetoothAdapter.isEnabled()) {
            int ble_connect_state = SmartChargerApp.getApp().getBleConnection();

            if (ble_connect_state != 1)
            {
                //Closed
                setAlarm_type(1);
                switchButton.setEnabled(false);
                alarm_text.setText(getString(R.string.bluetooth_alarm_disconnected));
                alarm_icon.setImageDrawable(getResources().getDrawable(R.drawable.hint));

            }
        }else{
            //Turn ON Bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

    }


    /**
     * Declining the enable prompt marks the connection as 0 and shows the Bluetooth-off banner.
     * Accepting shows the disconnected banner until a GATT connected broadcast arrives.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            SmartChargerApp.getApp().setBleConnection(0);
            setAlarm_type(2);
            switchButton.setEnabled(false);
            alarm_text.setText("Please turn on Bluetooth");
            alarm_icon.setImageDrawable(getResources().getDrawable(R.drawable.hint));
        }else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK)
        {
            setAlarm_type(1);
            switchButton.setEnabled(false);
            alarm_text.setText(getString(R.string.bluetooth_alarm_disconnected));
            alarm_icon.setImageDrawable(getResources().getDrawable(R.drawable.hint));
        }
    }

    /**
     * Rounds dp to the nearest pixel: at density 2.0, 14 dp gives 28 + 0.5 = 28.5, which truncates
     * to 28.
     */
    private int dip2px(float dpValue) {

        return (int) (scale*dpValue + 0.5f);
    }

    /**
     * The level is expected as a 0 to 100 percentage, so the gauge fill ratio is level / 100.
     */
    private void setBattery(int level, int status)
    {
        waveView.setWaterLevelRatio(level / 100f);

        String level_text = level+"%";
        SpannableStringBuilder style = new SpannableStringBuilder(level_text);
        // Shrinks only the trailing "%" to half size; the number keeps full size.
        style.setSpan(new RelativeSizeSpan(0.5f), level_text.length()-1, level_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        battery_level_text.setText(style);

        // Left padding depends on the level: 1 gets 14 dp, 0 and 2 to 9 get 13 dp, 10 to 19 get 10
        // dp, 20 to 99 get 15 dp, and 100 gets none.
        if(level == 1) battery_level_text.setPadding(dip2px(14), 0, 0, 0);
        else if(level < 10) battery_level_text.setPadding(dip2px(13), 0, 0, 0);
        else if(level < 20) battery_level_text.setPadding(dip2px(10), 0, 0, 0);
        else if(level < 100) battery_level_text.setPadding(dip2px(15), 0, 0, 0);
        else if(level == 100) battery_level_text.setPadding(0, 0, 0, 0);

        // Only the charging state runs the wave animation; full and every other status stop it.
        // Each branch writes a log line only when the status differs from the previous update.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING)
        {
            battery_state_text.setText("Charging");
            waveHelper.start();
            if(battery_state != status)
                myLog.writeLog("Battery state: Charging");

        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            battery_state_text.setText("Full charged");
            waveHelper.stop();
            if(battery_state != status)
                myLog.writeLog("Battery state: Full charged");
        } else {
            battery_state_text.setText("Discharging");
            waveHelper.stop();
            if(battery_state != status)
                myLog.writeLog("Battery state: Discharging");
        }

        battery_state = status;
    }

    /**
     * Keeps at most one popup by holding it in the dialog field and returning early while it is
     * showing. A new popup is non-cancelable, is logged, and a Timer dismisses it after 6000 ms
     * and then cancels itself. Exceptions anywhere in here are ignored.
     */
    private void popup()
    {
        try {
            if (dialog != null && dialog.isShowing()) {
                // Fetches the log from the application object if the field has not been set.
                if(myLog == null) myLog = SmartChargerApp.getApp().getMyLog();

                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle("Alert")
                    .setMessage("This charger is now serving two separate mobile devices via Bluetooth and USB respectively.");

            builder.setNegativeButton("Ok, I got it", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            builder.setCancelable(false);
            dialog = builder.create();
            dialog.show();

            if(myLog == null) myLog = SmartChargerApp.getApp().getMyLog();
            myLog.writeLog("This charger is now serving two separate mobile devices via Bluetooth and USB respectively.");

            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    dialog.dismiss();
                    timer.cancel();
                }
            }, 6000);
        }catch (Exception e)
        {

        }
    }

    /**
     * Same visibility rule as onCreateOptionsMenu; it does nothing until the menu has been
     * created.
     */
    private void checkUpgradeIcon()
    {
        if(aMenu != null) {

            if (SmartChargerApp.getApp().getUpgradeDialog().getType() >= 4) {
                aMenu.getItem(0).setVisible(true);
                aMenu.getItem(0).setEnabled(true);
            } else {
                aMenu.getItem(0).setVisible(false);
                aMenu.getItem(0).setEnabled(false);
            }
        }
    }

    /**
     * Counts only clearable notifications from the listener service; a null array shows 0.
     */
    private void updateNotificationCount()
    {
        int count = 0;
        StatusBarNotification data[] = NLService.getCurrentNotifications();

        if(data != null) {
            for(int i = 0 ; i < data.length ; i++) {
                if(data[i].isClearable()) count++;
            }
        }

        notification_count.setText(String.valueOf(count));
    }

    /**
     * Back sends the task to the background instead of finishing the activity, and the menu key
     * opens settings with the banner state. It returns true for every key, so no key reaches the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            moveTaskToBack(true);

        }else if(keyCode == KeyEvent.KEYCODE_MENU){
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            intent.putExtra("type", alarm_type);
            startActivity(intent);
        }

        return true;
    }

    /**
     * Undoes the two registrations made by register() in onCreate and stops the wave animation.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(SCBatteryChangeReceiver);
        unregisterReceiver(main_receiver);
        waveHelper.stop();
        super.onDestroy();
    }
}
