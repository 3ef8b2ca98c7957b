/*
 * Decodes each packet the app writes, records the commands it is given and answers only the info,
 * Wi-Fi list, Wi-Fi join and hotspot requests; a packet that fails to decode and any other type
 * are dropped without a reply. Joining succeeds only when the password equals wifiPassword, and
 * then the reply carries ip.
 */
package com.mivarex.smartcharger.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivarex.smartcharger.BLE.BleScCommand;
import com.mivarex.smartcharger.BLE.BleScType;
import com.mivarex.smartcharger.BLE.BluetoothLeService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Smart Charger's BLE side, a device that this machine lacks. It plays the
 * charger on Robolectric's shadow Bluetooth: it advertises the link's service to the phone's
 * scanner, accepts the app's GATT connection, decodes every packet that the app writes with the
 * app's own BleScCommand and answers from its own state, which the run gives it, through the
 * app's GATT callback. It records what it is told to do (global switch, LED, nightlight, show,
 * reset) for the run to read.
 */
public class ChargerBle {
    private static final int STR = BleScCommand.AVAGE_STR_LEN;
    private static final int MAC = BleScCommand.MAC_ADDR_LEN;

    /** A network that the charger sees. */
    public static class Network {
        public final String ssid;
        public final int signal, security, encrypt;

        public Network(String ssid, int signal, int security, int encrypt) {
            this.ssid = ssid;
            this.signal = signal;
            this.security = security;
            this.encrypt = encrypt;
        }
    }

    // What the run gives the charger.
    public String model = "", firmware = "", uboot = "", bleModel = "", bleVersion = "", mac = "";
    public long upgradeTime;
    public final List<Network> networks = new ArrayList<>();
    /** The password of its networks, and the address it takes on one. */
    public String wifiPassword = "", ip = "";
    public String apSsid = "", apPassword = "";
    public int apSecurity;

    // What the charger was told, newest last.
    public final List<Boolean> global = new ArrayList<>();
    public final List<byte[]> led = new ArrayList<>();
    public final List<byte[]> nightlight = new ArrayList<>();
    public int cleared, shows, resets;

    private final String address;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean inRange = true;

    public ChargerBle(String address, String name) {
        this.address = address;
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(BluetoothLeService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Advertises the link's service and name, to scans running now and to later ones.
     */
    public void advertise() {
        byte[] name = device.getName().getBytes();
        ByteBuffer adv = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        adv.putLong(BluetoothLeService.SERVICE_UUID.getLeastSignificantBits());
        adv.putLong(BluetoothLeService.SERVICE_UUID.getMostSignificantBits());
        adv.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, System.nanoTime());
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        shadow.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadow.getActiveScans()) {
            boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            if (scan.scanFilters() != null) {
                for (ScanFilter filter : scan.scanFilters()) {
                    matches |= filter.matches(result);
                }
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(1, result);
            }
        }
    }

    /**
     * The app's GATT connection: the charger offers its service and connects while in range.
     */
    private void accept(BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                receive(shadow.getLatestWrittenBytes());
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        connectLater();
    }

    private void connectLater() {
        final BluetoothGatt pending = gatt;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (inRange && pending == gatt) {
                    shadowOf(pending).notifyConnection(address);
                }
            }
        });
    }

    /** The charger goes out of range: the link drops. */
    public void leave() {
        inRange = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** The charger is back in range: a pending connection of the app is made. */
    public void comeBack() {
        inRange = true;
        if (gatt != null) {
            connectLater();
        }
    }

    /**
     * Sends one packet to the app through its GATT callback, on the main thread as a
     * notification arrives.
     */
    public void send(BleScType type, byte[] data) {
        BleScCommand command = new BleScCommand();
        command.setCommand((char) type.ordinal(), (char) data.length, data);
        final byte[] bytes = command.toRowBytes();
        final BluetoothGatt g = gatt;
        main.post(new Runnable() {
            @Override
            public void run() {
                notify.setValue(bytes);
                app.onCharacteristicChanged(g, notify, bytes);
            }
        });
    }

    /** Reports its charger, Bluetooth and USB addresses. */
    public void sendSync(String charger, String bluetooth, String usb) {
        ByteBuffer data = buffer(3 * MAC);
        put(data, charger, MAC);
        put(data, bluetooth, MAC);
        put(data, usb, MAC);
        send(BleScType.SP_NOTIFY_SYNC_ADDRESS, data.array());
    }

    private static ByteBuffer buffer(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void put(ByteBuffer buffer, String text, int length) {
        byte[] field = new byte[length];
        byte[] bytes = text.getBytes();
        System.arraycopy(bytes, 0, field, 0, Math.min(length, bytes.length));
        buffer.put(field);
    }

    private static String get(ByteBuffer buffer, int length) {
        byte[] field = new byte[length];
        buffer.get(field);
        return BleScCommand.bytes_to_string(field, 0, length);
    }

    /**
     * One packet from the app, decoded and answered as the charger does.
     */
    private synchronized void receive(byte[] raw) {
        BleScCommand command = new BleScCommand();
        if (raw == null || !command.fromRowBytes(raw)) {
            return;
        }
        ByteBuffer data = ByteBuffer.wrap(command.data).order(ByteOrder.LITTLE_ENDIAN);
        switch (BleScType.values()[command.data_type]) {
            case SP_NOTIFY_SP_RGB_STATE:
                global.add(command.data[0] == 1);
                break;
            case SP_NOTIFY_APP_RGB_SETTING:
                led.add(command.data);
                break;
            case SP_NOTIFY_APP_CLEARED_STATE:
                cleared++;
                break;
            case SP_NOTIFY_NIGHTLIGHT:
                nightlight.add(command.data);
                break;
            case SP_NOTIFY_SHOW_CHARGER:
                shows++;
                break;
            case SP_NOTIFY_RESET:
                resets++;
                break;
            case SP_NOTIFY_REQ_SC_INFO:
                ByteBuffer info = buffer(5 * STR + MAC + 8);
                for (String text : new String[]{model, firmware, uboot, bleVersion, bleModel}) {
                    put(info, text, STR);
                }
                put(info, mac, MAC);
                info.putLong(upgradeTime);
                send(BleScType.SP_NOTIFY_SC_INFO, info.array());
                break;
            case SP_NOTIFY_REQ_WIFI_LIST:
                ByteBuffer list = buffer(1 + networks.size() * (STR + 3));
                list.put((byte) networks.size());
                for (Network network : networks) {
                    put(list, network.ssid, STR);
                    list.put((byte) network.signal).put((byte) network.security).put((byte) network.encrypt);
                }
                send(BleScType.SP_NOTIFY_WIFI_LIST, list.array());
                break;
            case SP_NOTIFY_SET_WIFI:
                String ssid = get(data, STR);
                boolean joined = get(data, STR).equals(wifiPassword);
                ByteBuffer state = buffer(2 * STR + 2);
                put(state, ssid, STR);
                put(state, joined ? ip : "", STR);
                state.put((byte) (joined ? 1 : 0)).put((byte) (joined ? 0 : 1));
                send(BleScType.SP_NOTIFY_NETWORK_STATE, state.array());
                break;
            case SP_NOTIFY_REQ_HOTSPOT:
                ByteBuffer ap = buffer(2 * STR + 1);
                put(ap, apSsid, STR);
                put(ap, apPassword, STR);
                ap.put((byte) apSecurity);
                send(BleScType.SP_NOTIFY_HOTSPOT, ap.array());
                break;
            case SP_NOTIFY_HOTSPOT:
                apSsid = get(data, STR);
                apPassword = get(data, STR);
                apSecurity = data.get();
                send(BleScType.SP_NOTIFY_HOTSPOT_SET, new byte[0]);
                break;
            default:
                break;
        }
    }
}
