/*
 * Settings screen for the charger app: each row opens another screen, and the rows that talk to
 * the charger are gated on Bluetooth being on and on a BLE link. A status bar at the top reflects
 * that link through alarm_type, which is seeded from the launching intent's "type" extra and then
 * updated by a broadcast receiver that lives from onCreate to onDestroy. The same receiver and
 * onResume keep three icons current: night light on or off, the charger's network state, and
 * whether a firmware update is flagged. Every path into BluetoothSetActivity passes a coarse
 * location permission check, and the grant callback opens that screen itself.
 */
package com.mivarex.smartcharger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class SettingActivity extends SwipeBackActivity implements View.OnClickListener{

    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    /**
     * Request code for the enable-Bluetooth request; REQUEST_PERMISSION below has the same value,
     * which works because their results arrive through different callbacks.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private AlertDialog dialog;

    private LinearLayout health_report, nightlight, led_set, bluetooth_set, wifi_set, hotspot, phone_info, charger_info, about;
    private RelativeLayout alarm_layout;
    private ImageView alarm_icon;
    private TextView alarm_text;
    private ImageView wifi_state_icon, nightlight_state_icon, charger_upgrade_icon;

    /**
     * Cached so the receiver redraws the icon only when the night light state actually changes.
     */
    private boolean nightlight_state = false;

    private int alarm_type = 0;
    // 0 - ble connected, no alert
    // 1 - ble disconnected alert
    // 2 - bluetooth off alert

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.setting_toolbar);
        setTitle("Settings");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow simply finishes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The translucent status bar flag and tint are applied only from KITKAT on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }

        health_report = (LinearLayout)findViewById(R.id.setting_health);
        nightlight = (LinearLayout)findViewById(R.id.setting_nightlight);
        led_set = (LinearLayout)findViewById(R.id.setting_led_set);
        bluetooth_set = (LinearLayout)findViewById(R.id.setting_bluetooth);
        wifi_set = (LinearLayout)findViewById(R.id.setting_wifi);
        hotspot = (LinearLayout)findViewById(R.id.setting_hotspot);
        phone_info = (LinearLayout)findViewById(R.id.setting_phone_info);
        charger_info = (LinearLayout)findViewById(R.id.setting_charger_info);
        about = (LinearLayout)findViewById(R.id.setting_about);
        alarm_layout = (RelativeLayout)findViewById(R.id.setting_alarm_layout);
        alarm_icon = (ImageView)findViewById(R.id.setting_alarm_icon);
        alarm_text = (TextView)findViewById(R.id.setting_alarm_text);
        nightlight_state_icon = (ImageView)findViewById(R.id.setting_nightlight_icon);
        wifi_state_icon = (ImageView)findViewById(R.id.setting_wifi_icon);
        charger_upgrade_icon = (ImageView)findViewById(R.id.setting_charger_info_upgrade_icon);

        // One shared onClick handles every row, switching on the view id.
        alarm_layout.setOnClickListener(this);
        health_report.setOnClickListener(this);
        nightlight.setOnClickListener(this);
        led_set.setOnClickListener(this);
        bluetooth_set.setOnClickListener(this);
        wifi_set.setOnClickListener(this);
        hotspot.setOnClickListener(this);
        phone_info.setOnClickListener(this);
        charger_info.setOnClickListener(this);
        about.setOnClickListener(this);

        // Callers pass the alarm state as the "type" extra; without it the bar starts hidden (0).
        alarm_type = getIntent().getIntExtra("type",0);
        setAlarmLayout(alarm_type);

        // Registered last, after every view the receiver touches has been looked up.
        register();
    }

    /**
     * Each action compared in the receiver must be listed here; an action left out is never
     * delivered.
     */
    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivarex.smartcharger.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.mivarex.smartcharger.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.mivarex.smartcharger.bluetooth.le.BLUETOOTH_OFF");
        intentFilter.addAction("com.mivarex.smartcharger.bluetooth.le.BLUETOOTH_ON");
        intentFilter.addAction("com.mivarex.smartcharger.home.SET_NIGHTLIGHT");
        intentFilter.addAction("com.mivarex.smartcharger.home.NIGHTLIGHT_CLOSE");
        intentFilter.addAction("com.mivarex.smartcharger.action.UPDATE_SC_NETWORK_STATE");
        intentFilter.addAction("com.mivarex.smartcharger.action.DOWNLOAD_SC_FW_RESULT");
        registerReceiver(receiver, intentFilter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps each Bluetooth, night light, network and firmware broadcast onto alarm_type or
            // the matching icon.
            final String action = intent.getAction();
            if (action.equals("com.mivarex.smartcharger.bluetooth.le.ACTION_GATT_CONNECTED")) {
                alarm_type = 0;
                setAlarmLayout(alarm_type);
            }else if (action.equals("com.mivarex.smartcharger.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                alarm_type = 1;
                setAlarmLayout(alarm_type);
                // With the BLE link gone, the network icon falls back to its disconnected picture,
                // since 0 is not one of the connected states.
                setWifiIcon(0);
            }else if (action.equals("com.mivarex.smartcharger.bluetooth.le.BLUETOOTH_ON")) {
                // Bluetooth turning on does not by itself mean the charger link is back, so the
                // app's BLE connection flag (1 meaning connected) picks between hiding the bar and
                // showing the disconnected alert.
                if (SmartChargerApp.getApp().getBleConnection() == 1) {
                    alarm_type = 0;
                    setAlarmLayout(alarm_type);
                }else {
                    alarm_type = 1;
                    setAlarmLayout(alarm_type);
                }
            }else if (action.equals("com.mivarex.smartcharger.bluetooth.le.BLUETOOTH_OFF")) {
                setWifiIcon(0);
                alarm_type = 2;
                setAlarmLayout(alarm_type);
            }else if (action.equals("com.mivarex.smartcharger.home.SET_NIGHTLIGHT")) {
                if (!nightlight_state) {
                    nightlight_state = true;
                    setNightlightIcon(true);
                }
            }else if (action.equals("com.mivarex.smartcharger.home.NIGHTLIGHT_CLOSE")) {
                if (nightlight_state) {
                    nightlight_state = false;
                    setNightlightIcon(false);
                }
            }else if (action.equals("com.mivarex.smartcharger.action.UPDATE_SC_NETWORK_STATE")) {
                // Reads the current network state from the app object rather than from the intent.
                setWifiIcon(SmartChargerApp.getApp().getInternetStatus());
            }else if (action.equals("com.mivarex.smartcharger.action.DOWNLOAD_SC_FW_RESULT")) {
                // A missing result extra counts as false and hides the upgrade badge.
                setUpgradeIcon(intent.getBooleanExtra("result",false));
            }
        }
    };

    @Override
    protected void onResume() {
        // Resyncs the icons from the app object and the "app_setting" preferences each time the
        // screen comes forward, so they are correct even before any broadcast arrives.
        nightlight_state = SmartChargerApp.getApp().getNightlight_status();
        setNightlightIcon(nightlight_state);

        setWifiIcon(SmartChargerApp.getApp().getInternetStatus());
        setUpgradeIcon(getSharedPreferences("app_setting", MODE_PRIVATE).getBoolean("wdl.firmware_up", false));
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_alarm_layout:
                // Tapping the bar acts on its current state: 1 leads to the Bluetooth setup
                // screen, 2 offers to turn Bluetooth on, and 0 does nothing because the bar is
                // hidden.
                if (alarm_type == 1) {
                    enterToBluetoothSetActivity();
                }else if (alarm_type == 2) {
                    // This local dialog shadows the field of the same name.
                    AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
                    dialog.setMessage(getString(R.string.main_bluetooth_alarm_off));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Open", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Started without a request code, so the outcome never reaches
                            // onActivityResult; the bar can change only through the receiver.
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivity(enableBtIntent);
                            dialog.dismiss();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;
            case R.id.setting_bluetooth:
                // Rows that talk to the charger go through BluetoothOffAlert, while LED, health,
                // phone info and about open directly.
                BluetoothOffAlert(BluetoothSetActivity.class);
                break;
            case R.id.setting_nightlight:
                BluetoothOffAlert(NightlightSetActivity.class);
                break;
            case R.id.setting_led_set:
                Intent led_set = new Intent(this, AppLedSetActivity.class);
                startActivity(led_set);
                break;
            case R.id.setting_wifi:
                BluetoothOffAlert(WifiSetActivity.class);
                break;
            case R.id.setting_hotspot:
                BluetoothOffAlert(HotspotActivity.class);
                break;
            case R.id.setting_charger_info:
                // The info request is broadcast before the Bluetooth checks, so it goes out even
                // when the info screen does not open.
                Intent charger_info = new Intent("com.mivarex.smartcharger.action.GET_SMARTCHARGER_INFO");
                sendBroadcast(charger_info);
                BluetoothOffAlert(InfoSCActivity.class);
                break;
            case R.id.setting_health:
                Intent health = new Intent(this, HealthReportActivity.class);
                startActivity(health);
                break;
            case R.id.setting_phone_info:
                Intent phone_info = new Intent(this, InfoActivity.class);
                startActivity(phone_info);
                break;
            case R.id.setting_about:
                Intent app_info = new Intent(this, InfoAppActivity.class);
                startActivity(app_info);
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in this order: if Bluetooth is off, the system is asked to enable it; the
     * Bluetooth setup screen needs no charger link; any other target opens only when
     * getBleConnection() is 1, and otherwise a dialog offers to configure the link.
     */
    private void BluetoothOffAlert(Class target) {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Uses the request code so onActivityResult can react once the user answers.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }else if (target.equals(BluetoothSetActivity.class)) {
            enterToBluetoothSetActivity();
        } else {
            if (SmartChargerApp.getApp().getBleConnection() == 1) {
                Intent intent = new Intent(this, target);
                startActivity(intent);
            } else {
                BLEDisconnectedAlert();
            }
        }
    }

    /**
     * Its Configure button takes the permission-gated path to the Bluetooth setup screen.
     */
    private void BLEDisconnectedAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.bluetooth_alarm).setMessage(getString(R.string.bluetooth_alarm_disconnected));
        builder.setPositiveButton("Configure", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog,int i) {
                enterToBluetoothSetActivity();
                dialog.dismiss();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int i) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled enable request is dropped entirely. On success the user lands on the
        // Bluetooth setup screen whichever row was tapped, since the target is not kept.
        if (!((requestCode == REQUEST_ENABLE_BT) && (resultCode == Activity.RESULT_CANCELED))) {
            if ((requestCode == REQUEST_ENABLE_BT) && (resultCode == Activity.RESULT_OK)) {
                enterToBluetoothSetActivity();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setWifiIcon(int state) {
        // States 1 and 2 both count as connected; 0 and any other value show the disconnected
        // icon.
        if ((state == 1) || (state == 2)) {
            wifi_state_icon.setImageDrawable(getResources().getDrawable(R.drawable.setting_wifi_connected));
        }else {
            wifi_state_icon.setImageDrawable(getResources().getDrawable(R.drawable.setting_wifi_disconnected));
        }
    }

    private void setNightlightIcon(boolean state) {
        if (state) {
            nightlight_state_icon.setImageDrawable(getResources().getDrawable(R.drawable.setting_nightlight_on));
        }else {
            nightlight_state_icon.setImageDrawable(getResources().getDrawable(R.drawable.setting_nightlight_off));
        }
    }

    private void setUpgradeIcon(boolean visible) {
        if (visible) {
            charger_upgrade_icon.setVisibility(View.VISIBLE);
        }else {
            charger_upgrade_icon.setVisibility(View.GONE);
        }
    }

    /**
     * Values other than 0, 1 and 2 leave the bar as it was.
     */
    private void setAlarmLayout(int type) {
        if (type == 0) {
            alarm_layout.setVisibility(View.GONE);
        }else if (type == 1) {
            alarm_text.setText(getString(R.string.setting_ble_disconnected));
            alarm_layout.setVisibility(View.VISIBLE);
        }else if (type == 2) {
            alarm_text.setText(getString(R.string.bluetooth_alarm_off));
            alarm_layout.setVisibility(View.VISIBLE);
        }
    }

    private static final int REQUEST_PERMISSION = 1;
    /**
     * Coarse location is the only permission checked before the Bluetooth setup screen opens.
     */
    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The user's answer comes back through onRequestPermissionsResult with this request code.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION);
        ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On grant the Bluetooth setup screen opens straight away; on denial nothing happens, and
        // the user must tap again.
        if (requestCode == REQUEST_PERMISSION) {
            if (hasPermission()) {
                startActivity(new Intent(this, BluetoothSetActivity.class));
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Single entry point to the Bluetooth setup screen, used by the alert bar, the Bluetooth row,
     * the disconnected dialog and the enable result.
     */
    private void enterToBluetoothSetActivity() {
        if (hasPermission()) {
            Intent i = new Intent(this, BluetoothSetActivity.class);
            startActivity(i);
        }else {
            requestPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with register() in onCreate, so the receiver stays active while the screen is
        // paused and is removed only here.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
