/*
 * Keeps one GATT link to the charger whose address BluetoothSetActivity saved, and reconnects it
 * whenever the link drops or Bluetooth comes back on. The app's internal broadcasts and the
 * phone's call and Bluetooth broadcasts become typed packets that send queues on a single writer
 * thread. The mutex lets only one write be in flight, and onCharacteristicWrite or linkDown
 * releases it. Charger notifications are posted to the main thread and decoded by receive into
 * SmartChargerApp state plus a reply broadcast. GATT callbacks and broadcasts all touch gatt and
 * writeCharacteristic through main-thread runnables, so the `g == gatt` checks drop callbacks from
 * a link that has already been closed.
 */
package com.mivarex.smartcharger.BLE;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.mivarex.smartcharger.Bean.MyWifiInfo;
import com.mivarex.smartcharger.NLService;
import com.mivarex.smartcharger.SmartChargerApp;
import com.mivarex.smartcharger.SmartChargerApp.BroadcastMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The BLE link to the charger. It connects over GATT to the charger saved in app_setting
 * ("wdl.ble.address", "wdl.ble.name"), follows the Bluetooth adapter, turns the app's broadcasts
 * into BleScCommand packets and the charger's notifications into the app's state and broadcasts.
 */
public class BluetoothLeService extends Service {
    /**
     * The charger's GATT service: packets arrive on the notify characteristic and are written to
     * the write characteristic; 0x2902 is the standard client characteristic configuration
     * descriptor that switches notifications on.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Width of every fixed text field in the packets, in both directions; it sizes putString,
     * getString and the SET_WIFI/SET_HOTSPOT buffers.
     */
    private static final int STR = BleScCommand.AVAGE_STR_LEN;

    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private SharedPreferences setting;
    /**
     * Taken before each characteristic write and released on write confirmation, on a write that
     * fails to start, or when the link goes down.
     */
    private final Mutex mutex = new Mutex();
    // Writes wait on the mutex here, never on the main thread.
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * GATT callbacks do not run on the main thread, so anything that reads or replaces gatt is
     * posted here to stay in order with the receivers and the lifecycle methods.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        setting = getSharedPreferences("app_setting", MODE_PRIVATE);
        // The system's Bluetooth and phone broadcasts come from processes without the app's
        // permission, so they have a filter of their own.
        IntentFilter system = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        system.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The same receiver object is registered twice; its onReceive tells the sources apart by
        // action.
        registerReceiver(receiver, system);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{BroadcastMessage.GLOBAL_CHANGED, BroadcastMessage.ACTION_NOTIFICATION_POST,
                BroadcastMessage.ACTION_NOTIFICATION_REMOVE, BroadcastMessage.SET_NIGHTLIGHT, BroadcastMessage.NIGHTLIGHT_CLOSE,
                BroadcastMessage.SHOW_CONNECTED_CHARGER, BroadcastMessage.GET_SMARTCHARGER_INFO, BroadcastMessage.REQ_WIFI,
                BroadcastMessage.SET_WIFI, BroadcastMessage.GET_HOTSPOT, BroadcastMessage.SET_HOTSPOT, BroadcastMessage.SC_RESET}) {
            filter.addAction(action);
        }
        // Only senders that hold PERMISSION_INTERNAL can make the service send packets to the
        // charger.
        registerReceiver(receiver, filter, SmartChargerApp.PERMISSION_INTERNAL, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start, including the one from BluetoothSetActivity after a pick, runs connect,
        // which picks up a newly saved address. START_STICKY has the system recreate the service
        // after it is killed.
        connect();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        // close runs before the writer shuts down; shutdown accepts no new tasks but lets the
        // queued ones run.
        close();
        writer.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Connects to the saved charger unless the link to it already stands or is being made.
     */
    private void connect() {
        // Null until a charger is picked in BluetoothSetActivity, so the service idles until then.
        String address = setting.getString("wdl.ble.address", null);
        if (address == null || adapter == null || !adapter.isEnabled()) {
            return;
        }
        // A gatt is kept for the same address whether it is connected or still pending. A
        // different saved address closes the old link first, so only one GATT client exists at a
        // time.
        if (gatt != null) {
            if (gatt.getDevice().getAddress().equals(address)) {
                return;
            }
            close();
        }
        // autoConnect true makes the connection wait until the charger is in range. gatt is set at
        // once, so a second connect call sees the pending link and returns.
        gatt = adapter.getRemoteDevice(address).connectGatt(this, true, callback);
    }

    private void close() {
        // gatt is cleared before linkDown runs, so callbacks still arriving from the closed object
        // fail their `g == gatt` check.
        if (gatt != null) {
            gatt.close();
            gatt = null;
            writeCharacteristic = null;
        }
        // The disconnect broadcast and log are sent only when the link had been reported up;
        // closing a link that was still pending stays silent.
        if (SmartChargerApp.getApp().getBleConnection() == 1) {
            linkDown();
        }
    }

    private void linkUp() {
        // The state must be 1 before the packets below go out, because send drops everything while
        // getBleConnection() != 1.
        SmartChargerApp.getApp().setBleConnection(1);
        SmartChargerApp.getApp().getMyLog().writeLog("Bluetooth state: Connected to " + setting.getString("wdl.ble.name", ""));
        sendBroadcast(new Intent(BroadcastMessage.ACTION_GATT_CONNECTED));
        sendGlobal();
        // On every connect the charger re-reads the LED master switch and is asked for its info;
        // the SC_INFO reply is handled in receive.
        send(BleScType.SP_NOTIFY_REQ_SC_INFO, new byte[0]);
    }

    private void linkDown() {
        // A write that the lost link never confirms must not hold the next one back.
        mutex.unlock();
        SmartChargerApp.getApp().setBleConnection(0);
        SmartChargerApp.getApp().getMyLog().writeLog("Bluetooth state: Disconnected");
        sendBroadcast(new Intent(BroadcastMessage.ACTION_GATT_DISCONNECTED));
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connected is not yet usable: the link is reported up only after
                // onServicesDiscovered finds the characteristics.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reconnects only for the current link, so a disconnect from a gatt that
                        // close already replaced is ignored. close drops gatt, so connect builds a
                        // new one for the saved address.
                        if (g == gatt) {
                            close();
                            connect();
                        }
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // On failure the link is never marked up and no writes are attempted; the gatt stays
            // open until it disconnects.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
            if (cccd != null) {
                // Writing the descriptor makes the charger push notifications;
                // setCharacteristicNotification alone only enables delivery on the phone's side.
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(cccd);
            }
            final BluetoothGattCharacteristic write = service.getCharacteristic(WRITE_UUID);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The discovered characteristics are taken only if this gatt is still the
                    // current one.
                    if (g == gatt) {
                        writeCharacteristic = write;
                        linkUp();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Releases the writer for the next queued packet, whatever the write status.
            mutex.unlock();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Read before posting, since the characteristic's value can change with the next
            // notification before the main thread runs.
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    receive(value);
                }
            });
        }
    };

    /**
     * Sends one packet, one write at a time. Nothing is sent while the link is down.
     */
    private void send(BleScType type, byte[] data) {
        // Snapshots taken on the caller's thread, so the queued write uses the link that existed
        // when the packet was made, even if the fields change first.
        final BluetoothGatt g = gatt;
        final BluetoothGattCharacteristic c = writeCharacteristic;
        if (g == null || c == null || SmartChargerApp.getApp().getBleConnection() != 1) {
            return;
        }
        BleScCommand command = new BleScCommand();
        // The packet type is the enum ordinal. receive maps it back with values()[data_type], so
        // BleScType order must match the charger's type numbers. The length is the payload byte
        // count, e.g. 6 for an LED packet.
        command.setCommand((char) type.ordinal(), (char) data.length, data);
        final byte[] bytes = command.toRowBytes();
        // One writer thread, so packets reach the charger in the order send was called.
        writer.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks this thread, not the caller, until the previous write has been released.
                mutex.lock();
                c.setValue(bytes);
                // A write that fails to start gets no onCharacteristicWrite, so the mutex is
                // released here; otherwise every later packet would stall.
                if (!g.writeCharacteristic(c)) {
                    mutex.unlock();
                }
            }
        });
    }

    private static ByteBuffer buffer(int length) {
        // Multi-byte values go little-endian in both directions, matching the wrap in receive.
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Writes text into a field of fixed length, cut or padded with zeros.
     */
    private static void putString(ByteBuffer buffer, String text, int length) {
        byte[] field = new byte[length];
        byte[] bytes = text == null ? new byte[0] : text.getBytes();
        // Cut or zero-padded to the field width; e.g. "abc" in a 4-byte field gives 61 62 63 00.
        System.arraycopy(bytes, 0, field, 0, Math.min(length, bytes.length));
        buffer.put(field);
    }

    private static String getString(ByteBuffer buffer, int length) {
        byte[] field = new byte[length];
        // Consumes exactly length bytes, so the next read starts at the following field.
        buffer.get(field);
        return BleScCommand.bytes_to_string(field, 0, length);
    }

    private void sendGlobal() {
        // One byte: 1 when the LED master switch wdl.global is on, which is the default.
        send(BleScType.SP_NOTIFY_SP_RGB_STATE, new byte[]{(byte) (setting.getBoolean("wdl.global", true) ? 1 : 0)});
    }

    /**
     * The LED settings of an app's package name, or of "wdl.incoming" for calls.
     */
    private void sendLed(String key) {
        // With the master switch off, no per-app or call LED packet is sent.
        if (!setting.getBoolean("wdl.global", true)) {
            return;
        }
        // Six bytes: a 4-byte colour (default 0xFF000000, sent little-endian as 00 00 00 FF), a
        // flash byte, then a brightness byte defaulting to 100.
        ByteBuffer data = buffer(6);
        data.putInt(setting.getInt(key, 0xFF000000));
        data.put((byte) setting.getInt(key + "_flash", 0));
        data.put((byte) setting.getInt(key + "_brightness", 100));
        send(BleScType.SP_NOTIFY_APP_RGB_SETTING, data.array());
    }

    /**
     * The package of the newest active notification whose app has its LED on, or null.
     */
    private String ledApp() {
        StatusBarNotification[] active = NLService.getCurrentNotifications();
        if (active != null) {
            for (StatusBarNotification sbn : active) {
                // An app's LED is on when "<package>_state" is true; the first match in the
                // array's order wins.
                if (setting.getBoolean(sbn.getPackageName() + "_state", false)) {
                    return sbn.getPackageName();
                }
            }
        }
        return null;
    }

    private void sendNightlight(boolean on) {
        // Eleven bytes: on flag, 4-byte colour, brightness, schedule flag, then from hour, from
        // minute, to hour and to minute as single bytes.
        ByteBuffer data = buffer(11);
        data.put((byte) (on ? 1 : 0));
        data.putInt(setting.getInt("wdl.nightlight", 0xFF000000));
        data.put((byte) setting.getInt("wdl.nightlight_brightness", 100));
        data.put((byte) (setting.getBoolean("wdl.nightlight_time_state", false) ? 1 : 0));
        for (String time : new String[]{"from_hour", "from_minute", "to_hour", "to_minute"}) {
            data.put((byte) setting.getInt("wdl.nightlight." + time, 0));
        }
        send(BleScType.SP_NOTIFY_NIGHTLIGHT, data.array());
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    sendBroadcast(new Intent(BroadcastMessage.BLUETOOTH_ON));
                    connect();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    close();
                    sendBroadcast(new Intent(BroadcastMessage.BLUETOOTH_OFF));
                }
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                // Only ringing counts, and only with the call LED enabled; its settings sit under
                // wdl.incoming, wdl.incoming_flash and wdl.incoming_brightness.
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
                        && setting.getBoolean("wdl.incoming_state", false)) {
                    sendLed("wdl.incoming");
                }
            } else if (BroadcastMessage.GLOBAL_CHANGED.equals(action)) {
                sendGlobal();
            } else if (BroadcastMessage.ACTION_NOTIFICATION_POST.equals(action)) {
                // The LED shown is the one ledApp picks from all active notifications, which is
                // not necessarily the one just posted.
                String key = ledApp();
                if (key != null) {
                    sendLed(key);
                }
            } else if (BroadcastMessage.ACTION_NOTIFICATION_REMOVE.equals(action)) {
                // The LED is cleared only once no active notification has its LED on.
                if (ledApp() == null) {
                    send(BleScType.SP_NOTIFY_APP_CLEARED_STATE, new byte[0]);
                }
            } else if (BroadcastMessage.SET_NIGHTLIGHT.equals(action)) {
                sendNightlight(true);
            } else if (BroadcastMessage.NIGHTLIGHT_CLOSE.equals(action)) {
                sendNightlight(false);
            } else if (BroadcastMessage.SHOW_CONNECTED_CHARGER.equals(action)) {
                send(BleScType.SP_NOTIFY_SHOW_CHARGER, new byte[0]);
            } else if (BroadcastMessage.GET_SMARTCHARGER_INFO.equals(action)) {
                send(BleScType.SP_NOTIFY_REQ_SC_INFO, new byte[0]);
            } else if (BroadcastMessage.REQ_WIFI.equals(action)) {
                send(BleScType.SP_NOTIFY_REQ_WIFI_LIST, new byte[0]);
            } else if (BroadcastMessage.SET_WIFI.equals(action)) {
                // SSID and password fields of STR bytes each, then a security byte and an
                // encryption byte.
                ByteBuffer data = buffer(2 * STR + 2);
                putString(data, intent.getStringExtra("wifi_ssid"), STR);
                putString(data, intent.getStringExtra("wifi_pwd"), STR);
                data.put((byte) intent.getIntExtra("wifi_security", 0));
                data.put((byte) intent.getIntExtra("wifi_encrypt", 0));
                send(BleScType.SP_NOTIFY_SET_WIFI, data.array());
            } else if (BroadcastMessage.GET_HOTSPOT.equals(action)) {
                send(BleScType.SP_NOTIFY_REQ_HOTSPOT, new byte[0]);
            } else if (BroadcastMessage.SET_HOTSPOT.equals(action)) {
                // Like SET_WIFI but with a security byte only, hence one byte less.
                ByteBuffer data = buffer(2 * STR + 1);
                putString(data, intent.getStringExtra("hotspot_ssid"), STR);
                putString(data, intent.getStringExtra("hotspot_pwd"), STR);
                data.put((byte) intent.getIntExtra("hotspot_security", 0));
                send(BleScType.SP_NOTIFY_HOTSPOT, data.array());
            } else if (BroadcastMessage.SC_RESET.equals(action)) {
                send(BleScType.SP_NOTIFY_RESET, new byte[0]);
            }
        }
    };

    /**
     * Decodes one packet from the charger into the app's state and the broadcast that the
     * waiting screen listens for.
     */
    private void receive(byte[] raw) {
        BleScCommand command = new BleScCommand();
        // Drops null values, packets BleScCommand cannot parse, and types beyond the enum, so the
        // values() index below is in range.
        if (raw == null || !command.fromRowBytes(raw) || command.data_type >= BleScType.values().length) {
            return;
        }
        ByteBuffer data = ByteBuffer.wrap(command.data).order(ByteOrder.LITTLE_ENDIAN);
        SmartChargerApp app = SmartChargerApp.getApp();
        switch (BleScType.values()[command.data_type]) {
            case SP_NOTIFY_SC_INFO:
                // SC_INFO payload: five STR text fields, a MAC-length field, then an 8-byte
                // little-endian upgrade time. Java evaluates the arguments left to right, so each
                // getString reads the next field in wire order.
                app.getScInfo().setData(getString(data, STR), getString(data, STR), getString(data, STR),
                        getString(data, STR), getString(data, STR));
                app.getScInfo().setMac(getString(data, BleScCommand.MAC_ADDR_LEN));
                app.getScInfo().setUpgrade_time(data.getLong());
                sendBroadcast(new Intent(BroadcastMessage.SMARTCHARGER_INFO));
                break;
            case SP_NOTIFY_WIFI_LIST:
                List<MyWifiInfo> list = app.getM_wifi_list();
                list.clear();
                // The count is one signed byte, so a count above 127 reads as negative and the
                // list stays empty. Each entry is an STR name followed by three single bytes.
                for (int count = data.get(); count > 0; count--) {
                    list.add(new MyWifiInfo(getString(data, STR), data.get(), data.get(), data.get()));
                }
                sendBroadcast(new Intent(BroadcastMessage.RES_WIFI));
                break;
            case SP_NOTIFY_NETWORK_STATE:
                String ssid = getString(data, STR);
                String ip = getString(data, STR);
                // The internet byte is read into a local because it also goes to setInternetStatus
                // on the app.
                int internet = data.get();
                app.getWifiInfo().setInternetStatus(ssid, ip, internet, data.get());
                app.setInternetStatus(internet);
                sendBroadcast(new Intent(BroadcastMessage.UPDATE_SC_NETWORK_STATE));
                break;
            case SP_NOTIFY_HOTSPOT:
                Intent hotspot = new Intent(BroadcastMessage.GET_HOTSPOT_SUCCESS);
                // SSID, password and security byte are read left to right; the extra says whether
                // they differ from the stored AP settings.
                hotspot.putExtra("change", app.getWifiInfo().isAPInfoChanged(getString(data, STR), getString(data, STR), data.get()));
                sendBroadcast(hotspot);
                break;
            case SP_NOTIFY_HOTSPOT_SET:
                sendBroadcast(new Intent(BroadcastMessage.SET_HOTSPOT_SUCCESS));
                break;
            case SP_NOTIFY_SYNC_ADDRESS:
                int mac = BleScCommand.MAC_ADDR_LEN;
                // Three MAC-length address fields, one after another.
                app.getSyncData().setAddress(getString(data, mac), getString(data, mac), getString(data, mac));
                break;
            default:
                break;
        }
    }
}
