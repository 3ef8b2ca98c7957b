/*
 * Gathers one snapshot of device, SIM, network, battery and storage facts into a PhoneInfoData.
 * getData sets the context and TelephonyManager fields, then calls the telephony and battery
 * helpers, which rely on them. Each system read that can throw is wrapped so one refusal costs
 * only its own fields. cut limits strings by encoded byte length, and the Formatter calls turn
 * storage and memory byte counts into readable sizes.
 */
package com.mivarex.smartcharger.DataProvider;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Formatter;

import com.mivarex.smartcharger.SmartChargerApp;

import java.util.List;

/**
 * Fills a PhoneInfoData from the phone. What the phone does not give, or gives only with a
 * permission the app lacks, stays "" (or 0). Strings are cut to the widths that
 * SCSCommandHandler's phone-info reply packs them into.
 */
public class PhoneInfoProvider {
    private Context context;
    /**
     * Both are set at the start of each getData; getTelephony and getBattery read them and must
     * not run before it.
     */
    private TelephonyManager tm;

    public PhoneInfoData getData() {
        context = SmartChargerApp.getAppContext();
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PhoneInfoData data = new PhoneInfoData();

        data.SerialNo = cut(Build.SERIAL, 64);
        data.udid = cut(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), 64);
        data.firmware_info = cut(Build.VERSION.RELEASE, 32);
        data.brandname = cut(Build.BRAND, 32);
        data.modelname = cut(Build.MODEL, 32);
        data.build_number = cut(Build.ID, 32);
        data.dev_name = cut(Build.DEVICE, 64);
        data.baseband_version = cut(Build.getRadioVersion(), 32);
        // Brightness as text, 0 when the setting is missing.
        data.brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) + "";
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A missing WifiManager or a refused read leaves mac_address at its default.
            data.mac_address = cut(wifi.getConnectionInfo().getMacAddress(), 32);
        } catch (Exception e) {
            e.printStackTrace();
        }

        getTelephony(data);
        getBattery(data);

        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        data.memory_totaldataavailable = Formatter.formatFileSize(context, stat.getAvailableBytes());
        data.memory_totaldiskcapacity = Formatter.formatFileSize(context, stat.getTotalBytes());
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        data.memory_totalsystemavailable = Formatter.formatFileSize(context, mi.availMem);
        data.memory_totalsystemcapacity = Formatter.formatFileSize(context, mi.totalMem);
        return data;
    }

    private void getTelephony(PhoneInfoData data) {
        data.sim_status = tm.getSimState() + "";
        data.operator_number = cut(tm.getNetworkOperator(), 64);
        data.remoting_operator_iso_country = cut(tm.getNetworkCountryIso(), 8);
        data.remoting_operator_name = cut(tm.getNetworkOperatorName(), 64);
        // The operator code is split as a 3-digit MCC plus the rest as MNC, e.g. "310260" gives
        // "310" and "260"; codes of 3 characters or fewer leave both unset.
        if (data.operator_number.length() > 3) {
            data.mcc = data.operator_number.substring(0, 3);
            data.mnc = data.operator_number.substring(3);
        }
        // The numeric network type is turned into a name by LocationInfoProvider.
        data.network_type = new LocationInfoProvider().getNetworkType(tm.getNetworkType());
        // Each of these needs a phone or location permission; a refusal leaves the field empty.
        try {
            data.imei_no = cut(tm.getDeviceId(), 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            data.imsi_no = cut(tm.getSubscriberId(), 32);
            data.iccid = cut(tm.getSimSerialNumber(), 32);
            data.msisdn = cut(tm.getLine1Number(), 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One try covers service state and cells, so a throw at getServiceState also skips cid,
        // lac, rssi and asu.
        try {
            ServiceState state = tm.getServiceState();
            data.in_service = (state != null && state.getState() == ServiceState.STATE_IN_SERVICE) ? 1 : 0;
            CellLocation location = tm.getCellLocation();
            if (location instanceof GsmCellLocation) {
                data.cid = ((GsmCellLocation) location).getCid() + "";
                data.lac = ((GsmCellLocation) location).getLac() + "";
            }
            List<CellInfo> cells = tm.getAllCellInfo();
            if (cells != null) {
                // Every registered cell with a known strength overwrites the last, so the last one
                // in the list wins.
                for (CellInfo cell : cells) {
                    CellSignalStrength strength = getStrength(cell);
                    if (cell.isRegistered() && strength != null) {
                        data.rssi = strength.getDbm() + "";
                        data.asu = strength.getAsuLevel() + "";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CellSignalStrength getStrength(CellInfo cell) {
        if (cell instanceof CellInfoLte) return ((CellInfoLte) cell).getCellSignalStrength();
        if (cell instanceof CellInfoCdma) return ((CellInfoCdma) cell).getCellSignalStrength();
        if (cell instanceof CellInfoWcdma) return ((CellInfoWcdma) cell).getCellSignalStrength();
        if (cell instanceof CellInfoGsm) return ((CellInfoGsm) cell).getCellSignalStrength();
        return null;
    }

    private void getBattery(PhoneInfoData data) {
        // A null receiver returns the sticky battery intent without registering anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        data.battery_incharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ? 1 : 0;
        data.battery_fullcharged = (status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
        if (level >= 0 && scale > 0) {
            // Scaled to percent, e.g. level 45 of scale 50 gives 90; missing or zero values leave
            // battery_level unset.
            data.battery_level = level * 100 / scale;
        }
        data.battery_cyclecount = battery.getIntExtra("android.os.extra.CYCLE_COUNT", 0);
    }

    private static String cut(String value, int max) {
        if (value == null) {
            return "";
        }
        // Drops one character at a time until the encoded bytes fit, e.g. "héllo" (6 UTF-8 bytes)
        // cut to 5 becomes "héll".
        while (value.getBytes().length > max) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }
}
