/*
 * Builds the 28 display strings of the phone-info Setting group from content providers, system
 * settings, system services, preferences and the package manager. Each helper turns an absent or
 * failing source into "", so a row can be empty but never missing. The query, count, sum and text
 * helpers share the ContentResolver that getData sets at its start, and defaultApp and label turn
 * packages into app names.
 */
package com.mivarex.smartcharger.DataProvider;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.view.accessibility.AccessibilityManager;

import com.mivarex.smartcharger.SmartChargerApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The values of Phone info's Setting group, one per row of InfoActivityUtil.phone_info_title[2]
 * and in that order. Switch-like rows read "On" or "Off"; what the phone does not give is "".
 */
public class PhoneInfoProviderForUI {
    private Context context;
    private ContentResolver cr;

    public String[] getData() {
        context = SmartChargerApp.getAppContext();
        cr = context.getContentResolver();
        PackageManager pm = context.getPackageManager();
        // The index of each entry is its row, so the order below must stay in step with the
        // titles.
        String[] data = new String[28];

        // Row count of the provider; "" when the query fails or returns no cursor.
        data[0] = count(ContactsContract.Contacts.CONTENT_URI);
        data[1] = count(Telephony.Sms.CONTENT_URI);
        // SMS storage is estimated as the summed character length of all message bodies.
        data[2] = size(sum(Telephony.Sms.CONTENT_URI, "length(" + Telephony.Sms.BODY + ")"));
        long photos = sum(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.SIZE);
        long videos = sum(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.SIZE);
        // -1 marks a provider that gave nothing. Either total is used alone when the other is
        // missing, e.g. photos -1 and videos 2048 gives 2048; both missing stays -1 and shows "".
        data[3] = size(photos < 0 ? videos : (videos < 0 ? photos : photos + videos));
        data[4] = onOff(Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
        data[5] = Locale.getDefault().getDisplayName();
        data[6] = onOff(((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled());
        // "Yes" when either su binary exists at these two paths.
        data[7] = (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) ? "Yes" : "No";
        // Boot time is wall-clock now minus time since boot, e.g. now 10:00:00 with 3,600,000 ms
        // elapsed gives 09:00:00.
        long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        data[8] = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(boot));
        data[9] = onOff(((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        data[10] = onOff(((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER));
        try {
            // isDataEnabled can throw where it is unavailable or not permitted; the row is then
            // "".
            data[11] = onOff(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled());
        } catch (Exception e) {
            data[11] = "";
        }
        data[12] = text(Uri.parse("content://telephony/carriers/preferapn"), "apn");
        // Any filter stricter than "all" (priority, alarms or none) counts as On.
        data[13] = onOff(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter()
                > NotificationManager.INTERRUPTION_FILTER_ALL);
        int apps = 0;
        // Counts only apps without FLAG_SYSTEM, so preinstalled ones are left out.
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) apps++;
        }
        data[14] = apps + "";
        data[15] = "";
        data[16] = "";
        data[17] = "";
        // The ANR and crash records sit beside the service's boot time.
        Map<String, ?> records = context.getSharedPreferences("anr_setting", Context.MODE_PRIVATE).getAll();
        // Every key left after up_time counts as one record.
        records.remove("up_time");
        data[18] = records.size() + "";
        SharedPreferences autoCare = context.getSharedPreferences("auto_care_setting", Context.MODE_PRIVATE);
        data[19] = onOff(autoCare.getBoolean("auto_care_state", false));
        data[20] = onOff(ContentResolver.getMasterSyncAutomatically());
        data[21] = onOff(Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0);
        data[22] = onOff(Settings.Secure.getInt(cr, "install_non_market_apps", 0) != 0);
        // MATCH_DEFAULT_ONLY returns the app that handles the intent by default; no match gives
        // "".
        data[23] = defaultApp(pm, new Intent(Intent.ACTION_VIEW, Uri.parse("http://")));
        data[24] = defaultApp(pm, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        data[25] = defaultApp(pm, new Intent(Intent.ACTION_DIAL));
        data[26] = label(pm, Telephony.Sms.getDefaultSmsPackage(context));
        ComponentName ime = ComponentName.unflattenFromString(
                String.valueOf(Settings.Secure.getString(cr, Settings.Secure.DEFAULT_INPUT_METHOD)));
        data[27] = ime == null ? "" : label(pm, ime.getPackageName());
        return data;
    }

    private static String onOff(boolean on) {
        return on ? "On" : "Off";
    }

    private Cursor query(Uri uri, String column) {
        try {
            // A null column asks for all columns; any exception, such as a missing permission,
            // becomes a null cursor, which callers treat as "".
            return cr.query(uri, column == null ? null : new String[]{column}, null, null, null);
        } catch (Exception e) {
            return null;
        }
    }

    private String count(Uri uri) {
        Cursor c = query(uri, null);
        if (c == null) return "";
        String result = c.getCount() + "";
        c.close();
        return result;
    }

    /**
     * The sum of a size column, or -1 when the provider gives nothing.
     */
    private long sum(Uri uri, String column) {
        Cursor c = query(uri, column);
        // Returns -1 rather than 0 when there is no cursor, so "no data" differs from "zero
        // bytes".
        if (c == null) return -1;
        long total = 0;
        while (c.moveToNext()) {
            // Only column 0 is read, which is the single requested column.
            total += c.getLong(0);
        }
        c.close();
        return total;
    }

    private String size(long bytes) {
        return bytes < 0 ? "" : Formatter.formatFileSize(context, bytes);
    }

    private String text(Uri uri, String column) {
        Cursor c = query(uri, column);
        if (c == null) return "";
        String result = c.moveToFirst() ? String.valueOf(c.getString(0)) : "";
        c.close();
        return result;
    }

    private String defaultApp(PackageManager pm, Intent intent) {
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) return "";
        return label(pm, info.activityInfo.packageName);
    }

    private String label(PackageManager pm, String packageName) {
        if (packageName == null) return "";
        try {
            return pm.getApplicationInfo(packageName, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
