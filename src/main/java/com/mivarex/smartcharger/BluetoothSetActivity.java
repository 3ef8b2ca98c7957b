/*
 * Lists nearby chargers and lets the user choose one. A BLE scan filtered on the charger's service
 * UUID fills a device list and a parallel row adapter. A tap saves the device's address and shown
 * name, then starts BluetoothLeService, which connects to whatever address is saved. The status
 * line is redrawn from SmartChargerApp's connection state on each connect or disconnect broadcast
 * from the service.
 */
package com.mivarex.smartcharger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivarex.smartcharger.BLE.BluetoothLeService;
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the chargers that advertise the link's service and has BluetoothLeService connect to the
 * one the user taps; that one's address and name are saved in app_setting.
 */
public class BluetoothSetActivity extends SwipeBackActivity {
    private TextView connected;
    private ArrayAdapter<String> adapter;
    /**
     * Kept in the same order as the adapter's rows, so row position i is devices.get(i).
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private BluetoothLeScanner scanner;
    private SharedPreferences setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_bluetooth_set);

        Toolbar toolbar = (Toolbar) findViewById(R.id.setting_bluetooth_toolbar);
        setTitle("Bluetooth");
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

        setting = getSharedPreferences("app_setting", MODE_PRIVATE);
        connected = (TextView) findViewById(R.id.setting_bluetooth_connected);
        ListView listView = (ListView) findViewById(R.id.setting_bluetooth_listview);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = devices.get(position);
                // commit writes synchronously, so the address is stored before the service's
                // connect reads it. The saved name is the row text, which is the address when the
                // device had no name.
                setting.edit().putString("wdl.ble.address", device.getAddress())
                        .putString("wdl.ble.name", adapter.getItem(position)).commit();
                connected.setText("Connecting to " + adapter.getItem(position));
                // If the service is already linked to another charger, its connect closes that
                // link and dials the new address.
                startService(new Intent(BluetoothSetActivity.this, BluetoothLeService.class));
            }
        });

        IntentFilter filter = new IntentFilter(SmartChargerApp.BroadcastMessage.ACTION_GATT_CONNECTED);
        filter.addAction(SmartChargerApp.BroadcastMessage.ACTION_GATT_DISCONNECTED);
        // Registered without a permission, so it redraws on any sender's broadcast of these two
        // actions.
        registerReceiver(receiver, filter);
        showConnected();

        // The scanner is null when Bluetooth is off; the list then stays empty and no scan is
        // stopped on destroy.
        scanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            // Only advertisers of the link's service UUID are reported, so other BLE devices never
            // appear.
            ScanFilter charger = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothLeService.SERVICE_UUID)).build();
            scanner.startScan(Collections.singletonList(charger), new ScanSettings.Builder().build(), scanCallback);
        }
    }

    private void showConnected() {
        if (SmartChargerApp.getApp().getBleConnection() == 1) {
            connected.setText("Connected to " + setting.getString("wdl.ble.name", "Unknown Device"));
        } else {
            connected.setText("No charger connected");
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Scans report the same device many times; BluetoothDevice equality is by address, so
            // each charger gets one row.
            if (!devices.contains(device)) {
                devices.add(device);
                String name = device.getName();
                adapter.add(name == null ? device.getAddress() : name);
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showConnected();
        }
    };

    @Override
    protected void onDestroy() {
        if (scanner != null) {
            // The scan runs for the whole life of the screen and stops only here.
            scanner.stopScan(scanCallback);
        }
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
