/*
 * Lists the clearable notifications held by NLService and lets the user open one to see its ticker
 * text under the posting app's icon and name. updateNotificationList() fetches the current array,
 * filters it and passes it to NotificationAdapter. It runs in onCreate and again on each Posted or
 * Removed broadcast. Tapping a row calls showMessage(), which swaps the main list for a second
 * ListView backed by msgs. Back or the toolbar arrow calls cancelShowMessage() to swap back. The
 * menu's first item follows the upgrade dialog type, and its second item is hidden while a message
 * is open.
 */
package com.mivarex.smartcharger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NotificationListActivity extends SwipeBackActivity {

    private NotificationAdapter adapter;
    private PackageManager packageManager;
    private ListView listView, msg_listView;

    /**
     * Set in onCreateOptionsMenu and null until the menu is built, so each use checks it first.
     */
    private Menu aMenu;

    /**
     * True while the message view replaces the list; back and the toolbar arrow test it to leave
     * that view instead of finishing the activity.
     */
    private boolean showMessage = false;

    /**
     * Icon of the app whose notification is open; MsgAdapter draws it on every row.
     */
    private Drawable appIcon;
    private MsgAdapter m_adapter;

    /**
     * Backing list of MsgAdapter; showMessage adds to it and cancelShowMessage empties it.
     */
    private List<StatusBarNotification> msgs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.notification_list_toolbar);
        setTitle("Notification");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showMessage) {
                    cancelShowMessage();
                } else {
                    finish();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }

        packageManager = getPackageManager();
        listView = (ListView) findViewById(R.id.notification_list_listview);
        msg_listView = (ListView) findViewById(R.id.notification_list_msg_listview);
        adapter = new NotificationAdapter(this);
        m_adapter = new MsgAdapter();
        msg_listView.setAdapter(m_adapter);
        listView.setAdapter(adapter);

        updateNotificationList();

        // Both actions run the same refresh; the receiver is registered here and unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mivarex.smartcharger.action.Notification_Posted");
        filter.addAction("com.mivarex.smartcharger.action.Notification_Removed");
        registerReceiver(notification_changed, filter);
    }

    /**
     * Initialised together with the instance, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver notification_changed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotificationList();
        }
    };

    private void updateNotificationList() {
        // A null array is treated as no notifications. Otherwise only clearable entries are kept;
        // for example, 5 posted entries of which 2 are not clearable give 3 rows.
        StatusBarNotification[] data = NLService.getCurrentNotifications();
        if (data == null) {
            adapter.setData(new ArrayList<StatusBarNotification>());
        } else {
            List<StatusBarNotification> sbnList = new ArrayList<>();
            for (int i = 0; i < data.length; i++) {
                if (data[i].isClearable()) {
                    sbnList.add(data[i]);
                }
            }
            adapter.setData(sbnList);
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException before any state changes, so the view
     * switches only after the label and icon have loaded.
     */
    private void showMessage(String pkgName, StatusBarNotification notification) throws PackageManager.NameNotFoundException {

        ApplicationInfo info = packageManager.getApplicationInfo(pkgName, 0);
        setTitle(info.loadLabel(packageManager));
        appIcon = info.loadIcon(packageManager);

        showMessage = true;
        msg_listView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        // appIcon is assigned above, before notifyDataSetChanged, so MsgAdapter draws the rows
        // with the new app's icon.
        msgs.add(notification);
        m_adapter.notifyDataSetChanged();

        checkOptionMenu(false);
    }

    private void cancelShowMessage() {
        showMessage = false;
        checkOptionMenu(true);
        setTitle("Notifications");
        msg_listView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        msgs.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (aMenu != null) {
            // Checked again on every resume so item 0 follows the current upgrade dialog type,
            // using the same threshold of 4 as onCreateOptionsMenu and checkOptionMenu.
            if (SmartChargerApp.getApp().getUpgradeDialog().getType() >= 4) {
                aMenu.getItem(0).setVisible(true);
                aMenu.getItem(0).setEnabled(true);
            } else {
                aMenu.getItem(0).setVisible(false);
                aMenu.getItem(0).setEnabled(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (showMessage) {
            cancelShowMessage();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A post from today is shown as time, e.g. "09:05"; any other day is shown as month-day, e.g.
     * 4 March gives "03-04".
     */
    private String convertDate(long time) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        String s;
        // Both the year and the day of year must match; the same calendar day a year earlier falls
        // through to the month-day form.
        if (now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
            // SimpleDateFormat formats in the default time zone and locale, matching the Calendar
            // comparison above.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            s = df.format(calendar.getTime());
        } else {
            SimpleDateFormat df = new SimpleDateFormat("MM-dd");
            s = df.format(calendar.getTime());
        }
        return s;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy to pair with the registration in onCreate.
        unregisterReceiver(notification_changed);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        aMenu = menu;
        getMenuInflater().inflate(R.menu.menu_notification, menu);
        if (SmartChargerApp.getApp().getUpgradeDialog().getType() >= 4) {
            menu.getItem(0).setVisible(true);
            menu.getItem(0).setEnabled(true);
        } else {
            menu.getItem(0).setVisible(false);
            menu.getItem(0).setEnabled(false);
        }
        return true;
    }

    /**
     * show sets item 1 visible and enabled together; item 0 is worked out again each time from the
     * upgrade dialog type.
     */
    private void checkOptionMenu(boolean show) {
        if (aMenu != null) {
            if (show) {
                aMenu.getItem(1).setVisible(true);
                aMenu.getItem(1).setEnabled(true);
            } else {
                aMenu.getItem(1).setVisible(false);
                aMenu.getItem(1).setEnabled(false);
            }

            if (SmartChargerApp.getApp().getUpgradeDialog().getType() >= 4) {
                aMenu.getItem(0).setVisible(true);
                aMenu.getItem(0).setEnabled(true);
            } else {
                aMenu.getItem(0).setVisible(false);
                aMenu.getItem(0).setEnabled(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_notification_delete) {
            // Only sends the request; the list itself changes only when notification_changed runs
            // updateNotificationList.
            Intent i = new Intent("com.mivarex.smartcharger.action.Notification_Remove_All");
            sendBroadcast(i);
        } else if (id == R.id.action_notification_upgrade_dialog) {
            SmartChargerApp.getApp().getUpgradeDialog().getDialog(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Adapter for the message view; each row shows appIcon and the ticker text of one entry in
     * msgs.
     */
    private class MsgAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return msgs.size();
        }

        @Override
        public Object getItem(int i) {
            return msgs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            NotificationHolder holder;
            if (convertView == null) {
                holder = new NotificationHolder();
                convertView = getLayoutInflater().inflate(R.layout.notification_list_msg_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.notification_list_msg_item_icon);
                holder.name = (TextView) convertView.findViewById(R.id.notification_list_msg_item_name);
                convertView.setTag(holder);
            } else {
                holder = (NotificationHolder) convertView.getTag();
            }

            holder.icon.setImageDrawable(appIcon);
            holder.name.setText(msgs.get(position).getNotification().tickerText);

            return convertView;
        }

    }

    /**
     * Shared by both adapters; ticker and date are filled only by the notification list rows.
     */
    class NotificationHolder {
        public ImageView icon;
        public TextView name;
        public TextView ticker;
        public TextView date;
    }

    private class NotificationAdapter extends BaseAdapter {

        /**
         * Replaced outright by setData rather than copied into.
         */
        List<StatusBarNotification> sbn = new ArrayList<>();
        Context context;

        public NotificationAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return sbn.size();
        }

        @Override
        public Object getItem(int position) {
            return sbn.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            final NotificationHolder holder;
            if (convertView == null) {
                holder = new NotificationHolder();
                convertView = getLayoutInflater().inflate(R.layout.notification_list_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.notification_list_item_icon);
                holder.name = (TextView) convertView.findViewById(R.id.notification_list_item_name);
                holder.ticker = (TextView) convertView.findViewById(R.id.notification_list_item_ticker);
                holder.date = (TextView) convertView.findViewById(R.id.notification_list_item_date);
                convertView.setTag(holder);
            } else {
                holder = (NotificationHolder) convertView.getTag();
            }

            // Declared final so the click listener below can capture this row's notification and
            // package name.
            final StatusBarNotification notification = sbn.get(position);

            final String packageName = notification.getPackageName();
            try {
                final ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                if (info != null) {
                    holder.icon.setImageDrawable(info.loadIcon(packageManager));
                    holder.name.setText(info.loadLabel(packageManager));
                    holder.ticker.setText(notification.getNotification().tickerText);
                    holder.date.setText(convertDate(notification.getPostTime()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set on every bind because convertView is recycled; the listener must capture this
            // position's notification, not the one the view showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        showMessage(packageName, notification);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return convertView;
        }

        /**
         * Keeps the caller's list as given and redraws the rows.
         */
        public void setData(List<StatusBarNotification> data) {
            sbn = data;
            notifyDataSetChanged();
        }
    }
}
