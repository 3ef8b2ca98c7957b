/*
 * Gathers a one-shot device snapshot, covering location, radio type, cell signal, memory, screen
 * brightness and Bluetooth address, and serializes it as JSON bytes. getJsonByteData calls getData
 * first, which sets context, tm and a fresh data object; network_json, getRSSI and
 * getScreenBrightness rely on those fields, so getData must run before them. Location comes from
 * the last known fix of the GPS or network provider. A listener stays registered until a fix is
 * read, so a fresh fix can serve a later call.
 */
package com.mivarex.smartcharger.DataProvider;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import com.mivarex.smartcharger.SmartChargerApp;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfoProvider {
    private Context context;
    private LocationManager locationManager;
    private TelephonyManager tm;
    /**
     * Replaced on every getData call, so objects returned earlier are not changed by later calls.
     */
    private LocationInfoData data;
    private String provider;
    /**
     * Kept between calls; written both by getLocationInfo and by the listener.
     */
    private Location location;


    /**
     * Produces {location:{latitude,longitude}, network:{radioTechnology,rssi},
     * memory:{totalmem,freemem}, display:{brightness}, Bluetooth:{address}}. Coordinates are ""
     * when no fix is known. If address ends up null, JSONObject.put removes the key, so Bluetooth
     * becomes an empty object.
     */
    public byte[] getJsonByteData() throws JSONException {
        getData();
        // 依次写入 location、network、memory、display 和 Bluetooth 信息
        JSONObject json = new JSONObject();
        JSONObject location = new JSONObject();
        location.put("latitude", data.mobile_latitude);
        location.put("longitude", data.mobile_longitude);
        json.put("location", location);
        json.put("network", network_json());
        JSONObject memory = new JSONObject();
        memory.put("totalmem", data.total_mem);
        memory.put("freemem", data.free_mem);
        json.put("memory", memory);
        JSONObject display = new JSONObject();
        display.put("brightness", data.brightness);
        json.put("display", display);
        // bluetooth address
        JSONObject bluetooth = new JSONObject();
        String address = Settings.Secure.getString(SmartChargerApp.getAppContext().getContentResolver(),
                "bluetooth_address");
        // Falls back to the adapter's address when the secure setting is null or blank.
        // A phone without Bluetooth has no adapter and so no address.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if ((address == null || address.trim().length() <= 0) && adapter != null) {
            address = adapter.getAddress();
        }
        bluetooth.put("address", address);
        json.put("Bluetooth", bluetooth);
        // getBytes() encodes with the platform default charset.
        return json.toString().getBytes();
    }

    /**
     * Requires location permission, and must be called on a thread with a Looper, because
     * requestLocationUpdates with a listener needs one.
     */
    public LocationInfoData getData() {
        context = SmartChargerApp.getAppContext();
        data = new LocationInfoData();
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        //获取位置信息
        getLocationInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // totalMem and availMem are byte counts, stored as decimal strings.
        data.total_mem = mi.totalMem + "";
        data.free_mem = mi.availMem + "";
        data.brightness = getScreenBrightness() + "";
        return data;
    }

    /**
     *
     * 获取位置信息
     */
    private void getLocationInfo() {
        // GPS is preferred whenever it is enabled. The numbers 3000 and 8 are the minimum time in
        // milliseconds and the minimum distance in metres between updates.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 3000, 8, listener);
            provider = LocationManager.GPS_PROVIDER;
        } else {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 3000, 8, listener);
            provider = LocationManager.NETWORK_PROVIDER;
        }
        // The location field outlives a call. The newest known fix is taken on each call; the
        // listener's last fix stands in only while there is none.
        Location last = locationManager.getLastKnownLocation(provider);
        if (location == null || last != null) {
            location = last;
            // With no fix at all, the listener stays registered so onLocationChanged can fill the
            // field for a later call, and the coordinates stay "".
            if (location == null) {
                System.out.println(provider);
                System.out.println(location);
                return;
            }
        }

        data.mobile_latitude = location.getLatitude() + "";
        data.mobile_longitude = location.getLongitude() + "";
        // Updates stop once coordinates are read; the next call registers the listener again.
        locationManager.removeUpdates(listener);
    }

    /**
     * Only onLocationChanged acts, and it just stores the fix for getLocationInfo to read on its
     * next call.
     */
    private LocationListener listener = new LocationListener() {  //定位监听的内容
        @Override
        public void onLocationChanged(Location location) {
            LocationInfoProvider.this.location = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };


    /**
     * Uses the context set by getData and returns 0 when the setting is missing.
     */
    private int getScreenBrightness() {
        int value = 0;
        ContentResolver cr = context.getContentResolver();
        try {
            value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            // Do Nothing
        }
        return value;
    }

    private JSONObject network_json() throws JSONException {
        JSONObject json = new JSONObject();
        // The type code from getNetworkType() is turned into a name by the mapping below.
        json.put("radioTechnology", getNetworkType(tm.getNetworkType()));
        json.put("rssi", getRSSI() + "");
        return json;
    }

    /**
     * Maps a TelephonyManager network type code to a short name; for example, NETWORK_TYPE_LTE
     * gives "LTE". Any code not listed here returns "UNKNOWN".
     */
    String getNetworkType(int networkType) {
        String radioTechnology = "";
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                radioTechnology = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                radioTechnology = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                radioTechnology = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                radioTechnology = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                radioTechnology = "EVDO-0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                radioTechnology = "EVDO-A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                radioTechnology = "EVDO-B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                radioTechnology = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                radioTechnology = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                radioTechnology = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                radioTechnology = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                radioTechnology = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                radioTechnology = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                radioTechnology = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                radioTechnology = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                radioTechnology = "GSM";
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                radioTechnology = "IWLAN";
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                radioTechnology = "TD-SCDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                radioTechnology = "UNKNOWN";
        }
        return radioTechnology;
    }


    /**
     * Returns the dBm of the last registered LTE, CDMA, WCDMA or GSM cell in the list, because
     * later matches overwrite earlier ones. For example, a registered GSM cell at -85 followed by
     * a registered LTE cell at -100 gives -100. It returns 0 when there is no cell info or no
     * registered cell of those types.
     */
    private int getRSSI() {
        int rssi = 0;
        // get rssi of the registered cells
        final List<CellInfo> cellInfos = tm.getAllCellInfo();

        CellSignalStrength cellSignalStrength;
        if (cellInfos != null && cellInfos.size() > 0) {
            for (final CellInfo cellInfo : cellInfos) {
                if (cellInfo.isRegistered()) {
                    if (cellInfo instanceof CellInfoLte) {
                        cellSignalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength();
                        rssi = cellSignalStrength.getDbm();
                    } else if (cellInfo instanceof CellInfoCdma) {
                        cellSignalStrength = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                        rssi = cellSignalStrength.getDbm();

                    } else if (cellInfo instanceof CellInfoWcdma) {
                        cellSignalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                        rssi = cellSignalStrength.getDbm();
                    } else if (cellInfo instanceof CellInfoGsm) {
                        cellSignalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                        rssi = cellSignalStrength.getDbm();
                    }
                }
            }
        }
        return rssi;
    }
}
