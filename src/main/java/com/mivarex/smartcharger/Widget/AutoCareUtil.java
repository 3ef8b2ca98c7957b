/*
 * Kills the background processes of ordinary apps and reports how many it killed. Each running
 * process with an application uid is mapped to its package. Unless that package is this app, a
 * per-package boolean in the auto_care_setting preferences decides whether it is killed, and a
 * missing value counts as true. Each killed package is added to the stored auto_care_list set.
 * When at least one kill happened, the change in available memory is logged and shown as a
 * notification.
 */
package com.mivarex.smartcharger.Widget;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.mivarex.smartcharger.R;
import com.mivarex.smartcharger.SmartChargerApp;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AutoCareUtil {
    private static final String[] exception = {
            "com.mivarex.smartcharger"
    };

    public static void clearBackGround(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        long before = mi.availMem; // 获取可用内存大小

        List<AndroidAppProcess> plist = AndroidProcesses.getRunningAppProcesses();
        SharedPreferences setting = context.getSharedPreferences("auto_care_setting", Context.MODE_PRIVATE);

        // Copied into a new HashSet, so packages can be added without changing the set object that
        // the preferences returned.
        Set<String> set = new HashSet<String>(setting.getStringSet("auto_care_list", new HashSet<String>()));

        int count = 0;
        outer:
        for (AndroidAppProcess ap : plist) {
            // 只处理普通应用进程
            if (ap.uid < Process.FIRST_APPLICATION_UID)
                continue;

            String pName = ap.getPackageName();
            for (String s : exception)
                if (s.equals(pName))
                    continue outer;

            // The count is per process, not per package, so a package running two processes is
            // killed twice and adds 2.
            if (setting.getBoolean(pName, true)) {
                am.killBackgroundProcesses(pName);
                count++;
                if (!set.contains(pName))
                    set.add(pName);
            }
        }

        SharedPreferences.Editor editor = setting.edit();
        editor.putStringSet("auto_care_list", set);
        // commit() writes synchronously, so the updated list is saved before any notification work
        // starts.
        editor.commit();


        if (count != 0) {
            ActivityManager.MemoryInfo mi2 = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi2);
            long after = mi2.availMem; // 获取可用内存大小

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context);

            mBuilder.setSmallIcon(R.drawable.app_icon_32)
                    .setContentTitle("Smart Charger Auto Care");
            StringBuilder string = new StringBuilder();
            string.append("Smart Charger cleaned up ").append(count);
            if (count == 1) {
                string.append(" process");
            } else {
                string.append(" processes");
            }
            // Freed memory is availMem after minus availMem before; for example, 300 MB before and
            // 420 MB after reports 120 MB.
            string.append(", free up " + Formatter.formatFileSize(context, (after - before)) + " memory.");

            SmartChargerApp.getApp().getMyLog().writeLog(string.toString());

            mBuilder.setContentText(string)
                    .setTicker(string)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true);
            // The id is fixed at 5, so each run replaces the previous Auto Care notification
            // instead of adding another.
            mNotificationManager.notify(5, mBuilder.build());
        }
    }

}
