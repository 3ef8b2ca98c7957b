/*
 * A notification listener that keeps a static snapshot of the active notifications, sorted newest
 * first, and repeats each post or removal as an app-internal broadcast. Each event refreshes the
 * snapshot before saving the event's notification in a static field and broadcasting, so receivers
 * calling getCurrentNotifications see the updated set. It also takes internal remove-one and
 * remove-all broadcasts, restricted by SmartChargerApp.PERMISSION_INTERNAL, and turns them into
 * cancel calls.
 */
package com.mivarex.smartcharger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class NLService extends NotificationListenerService {
    private String TAG = "NotificationListener";
    public static final String ACTION_NOTIFICATION_POST = "com.mivarex.smartcharger.action.Notification_Posted";
    public static final String ACTION_NOTIFICATION_REMOVE = "com.mivarex.smartcharger.action.Notification_Removed";
    /**
     * Static so other components in the same process can read the latest event; each new post or
     * removal overwrites it.
     */
    public static StatusBarNotification mPostedNotification, mRemovedNotification;
    /**
     * Used as a one-slot holder: index 0 holds the latest sorted array from
     * updateCurrentNotifications.
     */
    public static List<StatusBarNotification[]> mCurrentNotifications = new ArrayList<StatusBarNotification[]>();
    /**
     * Length of the latest snapshot; it keeps its old value when an update fails.
     */
    public static int mCurrentNotificationsCounts = 0;
    private static final int TASK_LOOP_COMPLETE = 0;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateCurrentNotifications();
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mivarex.smartcharger.action.Notification_Remove_All");
        filter.addAction("com.mivarex.smartcharger.action.Notification_Remove_One");
        registerReceiver(mReceiver,filter, SmartChargerApp.PERMISSION_INTERNAL, null);
        // Queues a first snapshot on the main looper instead of taking it inside onCreate.
        handler.sendEmptyMessage(TASK_LOOP_COMPLETE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if(sbn != null) {
            Log.d(TAG, "receive-----" + sbn.getPackageName());
            // Refreshed before the broadcast so receivers read the new set.
            updateCurrentNotifications();
            mPostedNotification = sbn;
            Intent i = new Intent();
            i.setAction(ACTION_NOTIFICATION_POST);
            sendBroadcast(i);
        } else {
            Log.d(TAG, "receive null");
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if(sbn != null) {
            Log.d(TAG, "remove-----" + sbn.getPackageName());
            updateCurrentNotifications();
            mRemovedNotification = sbn;
            Intent i = new Intent();
            i.setAction(ACTION_NOTIFICATION_REMOVE);
            sendBroadcast(i);
        } else {
            Log.d(TAG, "remove null");
        }
    }

    private void updateCurrentNotifications() {
        try {
            StatusBarNotification[] activeNos = getActiveNotifications();
            Arrays.sort(activeNos, new MyComparator());
            // Adds a null placeholder once, so set(0) below always has a slot to replace.
            if(mCurrentNotifications.size() == 0)
                mCurrentNotifications.add(null);
            mCurrentNotifications.set(0, activeNos);
            // Any failure, including a null array rejected by Arrays.sort, is caught below and
            // leaves the previous snapshot and count unchanged.
            mCurrentNotificationsCounts = activeNos.length;
        }catch (Exception e){
            Log.d(TAG,"update notifications failed!");
            e.printStackTrace();
        }
    }

    public static StatusBarNotification[] getCurrentNotifications() {
        StatusBarNotification[] notifications = null;
        // Returns null until the first successful update, so callers must handle null.
        if(mCurrentNotifications.size() == 0) {
            Log.d("NotifyService", "no notification");
        } else {
            notifications = mCurrentNotifications.get(0);
        }
        return notifications;
    }

    class MyComparator implements Comparator<StatusBarNotification> {

        @Override
        public int compare(StatusBarNotification s1, StatusBarNotification s2) {
            // Sorts by post time in descending order, so a notification posted at time 200 comes
            // before one posted at 100.
            return s1.equals(s2) ? 0 : (s1.getPostTime() < s2.getPostTime() ? 1 : -1);
        }
    }
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.mivarex.smartcharger.action.Notification_Remove_All")) {
               cancelAllNotifications();
            } else if (action.equals("com.mivarex.smartcharger.action.Notification_Remove_One")) {
                String packageName = intent.getStringExtra("packageName");
                String tag = intent.getStringExtra("tag");
                // A missing "id" extra becomes 0, and all three values go straight to
                // cancelNotification.
                int id = intent.getIntExtra("id",0);
                cancelNotification(packageName,tag,id);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }
}
