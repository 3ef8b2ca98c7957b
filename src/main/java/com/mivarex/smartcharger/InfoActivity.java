/*
 * Shows phone information in an expandable list whose group titles, row names and descriptive
 * ticker lines come from tables in InfoActivityUtil, with the row values loaded on background
 * threads. onCreate tints the status bar, sets up the toolbar and the last-updated label, and
 * registers a Wi-Fi state receiver. It then calls load_data, which builds the adapter and starts a
 * thread for the general and carrier values, while onResume starts another thread for the setting
 * values. Both threads only replace the value fields and post to the handler, which makes the
 * adapter pick up the new arrays on the UI thread. The receiver registered in onCreate is
 * unregistered in onDestroy.
 */
package com.mivarex.smartcharger;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivarex.smartcharger.DataProvider.PhoneInfoData;
import com.mivarex.smartcharger.DataProvider.PhoneInfoProvider;
import com.mivarex.smartcharger.DataProvider.PhoneInfoProviderForUI;
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.mivarex.smartcharger.Widget.SwitchButton;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InfoActivity extends SwipeBackActivity {

    /**
     * Shared tables: phone_info_title sets the group and child counts, titles labels each group
     * header, and ticker is read at the same [group][child] positions, so it must be at least as
     * large as phone_info_title.
     */
    private final String[] titles = InfoActivityUtil.titles;
    private final String[][] phone_info_title = InfoActivityUtil.phone_info_title;
    private final String[][] ticker = InfoActivityUtil.ticker;

    /**
     * Arrows for the group header: right for collapsed, bottom for expanded.
     */
    private Drawable right;
    private Drawable bottom;
    private ExpandableListView listView;
    private TextView last_updated;
    private PhoneInfoAdapter adapter;

    /**
     * Values for groups 0, 1 and 2, at the same positions as phone_info_title rows; worker threads
     * replace these arrays whole rather than filling them.
     */
    private String[] general_values;
    private String[] carrier_values;
    private String[] setting_values;

    /**
     * Created on the main thread, so handleMessage runs on the UI thread. Worker threads replace
     * general_values/carrier_values/setting_values and then post 0 (groups 0 and 1) or 1 (group
     * 2) so the adapter swaps arrays there. 2 toggles Wi-Fi.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 0 and 1 only re-point the adapter at the freshly assigned fields; 2 reads the
            // current Wi-Fi state and asks for the opposite one.
            if (msg.what==0)
                adapter.setGeneralAndCarrierValues();
            else if (msg.what==1)
                adapter.setSettingValues();
            else if (msg.what==2) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled())
                    wifiManager.setWifiEnabled(false);
                else
                    wifiManager.setWifiEnabled(true);
            }
        }
    };

    /**
     * Row click listeners for group 2, indexed by child position; getChildView calls
     * get(childPosition), so this list needs at least as many entries as group 2 has rows.
     */
    private List<OnClickListener> listeners = new ArrayList<>();

    /**
     * Child positions in group 2 that hide the right arrow; 9 and 20 are the Wi-Fi and sync switch
     * rows.
     */
    private int[] noRightArrow = new int[]{0, 1, 2, 3, 7, 8, 9, 20};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_phone);
        // FLAG_TRANSLUCENT_STATUS exists from API 19, so older devices keep the default status
        // bar; the tint manager paints the colour behind the now-translucent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.phone_info_toolbar);
        setTitle("Phone Info");
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        right = getResources().getDrawable(R.drawable.phone_info_right_arrow);
        bottom = getResources().getDrawable(R.drawable.phone_info_bottom_arrow);
        // Sized from the title table so getChildView can index every row before any data arrives.
        general_values = new String[phone_info_title[0].length];
        carrier_values = new String[phone_info_title[1].length];
        setting_values = new String[phone_info_title[2].length];

        last_updated = (TextView) findViewById(R.id.phone_info_last_updated);
        // Shows the stamp saved on the previous visit, then overwrites it with the current time.
        updateTime();

        listView = (ExpandableListView) findViewById(R.id.phone_info_listview);

        // Wi-Fi on/off changes redraw the setting switches through the receiver.
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(receiver, intentFilter);

        load_data();
    }

    private void load_data() {
        //更新the number of photos and videos
        Intent intent = new Intent("com.mivarex.smartcharger.action.SEND_PHOTO_VIDEO_SIZE");
        sendBroadcast(intent);
        //更新listener
        updateClickListener();

        // The arrays passed here are the empty ones made in onCreate. Their entries show as "null"
        // until the handler swaps in loaded arrays. The worker threads assign new arrays rather
        // than filling these, so the adapter sees nothing until setGeneralAndCarrierValues or
        // setSettingValues runs.
        adapter = new PhoneInfoAdapter(general_values, carrier_values, setting_values);
        listView.setAdapter(adapter);
        listView.setChildDivider(getResources().getDrawable(R.drawable.setting_health_line));
        // Accordion behaviour: every other group is collapsed and the tapped one toggles. Example:
        // group 1 open, tap group 2 gives collapse 0, collapse 1, expand 2, collapse 3. Returning
        // true stops the list's own toggle, which would undo this one.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                for (int i = 0; i < titles.length; i++) {
                    if (groupPosition != i)
                        listView.collapseGroup(i);
                    else {
                        if (listView.isGroupExpanded(groupPosition))
                            listView.collapseGroup(i);
                        else
                            listView.expandGroup(i);
                    }
                }
                // Scrolls back to the top after the expand or collapse.
                listView.setSelection(0);
                return true;
            }
        });
        // Headers draw their own arrow in getGroupView, so the default indicator is removed.
        listView.setGroupIndicator(null);
        // Keeps the provider call off the UI thread; only the fields are assigned here and the
        // adapter is touched after message 0 arrives on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PhoneInfoProvider phoneInfoProvider = new PhoneInfoProvider();
                PhoneInfoData data = phoneInfoProvider.getData();
                general_values = data.getGeneralArray();
                carrier_values = data.getCarrierArray();
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    protected void onResume() {
        // Re-reads the setting values each time the activity comes to the front, so group 2
        // reflects changes made while it was in the background.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PhoneInfoProviderForUI phoneInfoProviderForUI = new PhoneInfoProviderForUI();
                setting_values = phoneInfoProviderForUI.getData();
                handler.sendEmptyMessage(1);
            }
        }).start();
        super.onResume();
    }

    private void updateClickListener() {
        listeners.addAll(InfoActivityUtil.getListeners(this));
    }

    /**
     * Until a time has been stored, the label reads "Just Now". After that it always shows when
     * the screen was last opened, not the current time, because the new time is saved only after
     * the label is set.
     */
    private void updateTime() {
        SharedPreferences preferences = getSharedPreferences("app_setting", MODE_PRIVATE);
        last_updated.setText("Last Updated:  " + preferences.getString("wdl.last_updated", "Just Now"));
        SharedPreferences.Editor editor = preferences.edit();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        Date curDate = new Date();
        String str = simpleDateFormat.format(curDate);
        editor.putString("wdl.last_updated", str);
        // commit writes synchronously, so the stamp is on disk before onCreate continues.
        editor.commit();
    }

    /**
     * valueList holds exactly three arrays, indexed by group position 0 to 2; groups from 3 up
     * have no values and show an empty string.
     */
    class PhoneInfoAdapter extends BaseExpandableListAdapter {

        private ArrayList<String[]> valueList = new ArrayList<>();


        public PhoneInfoAdapter(String[] general, String[] carrier, String[] setting) {
            valueList.add(general);
            valueList.add(carrier);
            valueList.add(setting);
        }

        /**
         * Reads the setting_values field that the onResume thread has just replaced.
         */
        private void setSettingValues() {
            valueList.set(2, setting_values);
            notifyDataSetChanged();
        }

        /**
         * Used by callers that already hold fresh data, so the setting_values field stays
         * unchanged.
         */
        private void setSettingValues(String[] value) {
            valueList.set(2, value);
            notifyDataSetChanged();
        }

        /**
         * Both arrays come from one provider result, so they are swapped together under a single
         * redraw.
         */
        private void setGeneralAndCarrierValues() {
            valueList.set(0, general_values);
            valueList.set(1, carrier_values);
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            // Group and child counts come only from the title table, never from the value arrays,
            // so a value array must be at least as long as its title row.
            return phone_info_title.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return phone_info_title[groupPosition].length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return phone_info_title[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return phone_info_title[groupPosition][childPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids repeat across groups, which is allowed because hasStableIds returns false.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A fresh header is inflated on every call and convertView is ignored, so no header
            // state carries over between groups.
            View view = getLayoutInflater().inflate(R.layout.setting_list_header, null);
            TextView tv = (TextView) view.findViewById(R.id.setting_list_header_text);
            ImageView imageView = (ImageView) view.findViewById(R.id.setting_list_header_image);
            if (isExpanded) {
                imageView.setImageDrawable(bottom);
            } else {
                imageView.setImageDrawable(right);
            }
            tv.setText(titles[groupPosition]);
            return view;
        }

        /**
         * Uses a view holder stored in the row tag. Recycled rows can come from any group, so
         * every branch below sets the switch, value and arrow visibility again.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            PhoneInfoViewHolder holder;
            if (convertView == null) {
                holder = new PhoneInfoViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.info_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.info_item_name);
                holder.value = (TextView) convertView.findViewById(R.id.info_item_value);
                holder.ticker = (TextView) convertView.findViewById(R.id.info_item_ticker);
                holder.line = (ImageView) convertView.findViewById(R.id.info_item_line);
                holder.right = (ImageView) convertView.findViewById(R.id.info_item_right);
                holder.switchButton = (SwitchButton) convertView.findViewById(R.id.info_item_switch);
                convertView.setTag(holder);
            } else {
                holder = (PhoneInfoViewHolder) convertView.getTag();
            }
            // Adding "" turns a null entry into the text "null" instead of throwing.
            holder.name.setText(phone_info_title[groupPosition][childPosition] + "");

            // Only groups 0 to 2 have an entry in valueList; a get(3) would throw.
            if (groupPosition < 3)
                holder.value.setText(valueList.get(groupPosition)[childPosition] + "");
            else
                holder.value.setText("");
            holder.ticker.setText(ticker[groupPosition][childPosition] + "");
            // Hides the separator under the last row of a group; with 5 children, childPosition 4
            // gets no line.
            if ((childPosition + 1) == phone_info_title[groupPosition].length) {
                holder.line.setVisibility(View.GONE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }
            // In group 2, row 9 is a Wi-Fi switch, row 20 is a sync switch, and all other rows
            // show a text value.
            if (groupPosition == 2) {
                if (childPosition == 9) {
                    holder.switchButton.setVisibility(View.VISIBLE);
                    holder.value.setVisibility(View.GONE);
                    // A recycled row still holds the other switch's listener, which must not
                    // hear this.
                    holder.switchButton.setOnCheckedChangeListener(null);
                    // Checked only when the loaded value is exactly "On"; a row still holding null
                    // from before loading shows unchecked.
                    holder.switchButton.setChecked("On".equals(valueList.get(groupPosition)[childPosition]));
                    holder.switchButton.setTintColor(Color.rgb(33, 211, 39));
                    holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            boolean enabled = wifiManager.isWifiEnabled();
                            // Undoes the user's flip and only asks for the new Wi-Fi state. The
                            // receiver redraws the switch once the state settles. The nested
                            // setChecked fires this listener again, but then enabled equals
                            // isChecked and nothing happens.
                            if (enabled != isChecked) {
                                if (enabled) {
                                    buttonView.setChecked(true);
                                    wifiManager.setWifiEnabled(false);
                                } else {
                                    buttonView.setChecked(false);
                                    wifiManager.setWifiEnabled(true);
                                }
                            }
                        }
                    });
                } else if (childPosition == 20) {
                    holder.switchButton.setVisibility(View.VISIBLE);
                    holder.value.setVisibility(View.GONE);
                    // A recycled row still holds the other switch's listener, which must not
                    // hear this.
                    holder.switchButton.setOnCheckedChangeListener(null);
                    holder.switchButton.setChecked("On".equals(valueList.get(groupPosition)[childPosition]));
                    holder.switchButton.setTintColor(Color.rgb(33, 211, 39));
                    holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Flips the global automatic-sync setting from its current state,
                            // ignoring isChecked. It then reloads the setting values synchronously
                            // on the UI thread so the switch redraws from the real setting.
                            if (ContentResolver.getMasterSyncAutomatically()) {
                                ContentResolver.setMasterSyncAutomatically(false);
                            } else {
                                ContentResolver.setMasterSyncAutomatically(true);
                            }
                            adapter.setSettingValues(new PhoneInfoProviderForUI().getData());
                        }
                    });
                } else {
                    holder.switchButton.setVisibility(View.GONE);
                    holder.value.setVisibility(View.VISIBLE);
                }
                // Clicks in group 2 go to the shared listener at this child position, so row 5
                // always runs listeners.get(5).
                convertView.setOnClickListener(listeners.get(childPosition));
                boolean has_right = true;
                // Linear scan of the short position list; for example childPosition 7 is found and
                // the arrow is hidden.
                for (int i : noRightArrow) {
                    if (childPosition == i) {
                        has_right = false;
                        break;
                    }
                }
                // INVISIBLE keeps the arrow's space, so values still line up with rows that show
                // one.
                holder.right.setVisibility(has_right? View.VISIBLE : View.INVISIBLE);
                // Returns early; the shared return at the end serves groups 3 and up.
                return convertView;
            } else if (groupPosition == 3) {
                holder.switchButton.setVisibility(View.GONE);
                holder.value.setVisibility(View.VISIBLE);
                holder.right.setVisibility(View.VISIBLE);
                // The child position becomes the "type" extra, so each row of group 3 opens the
                // log list for its own position.
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(InfoActivity.this, LogListActivity.class);
                        i.putExtra("type", childPosition);
                        startActivity(i);
                    }
                });
            } else {
                // Rows in groups 0 and 1 take no clicks; the listener is cleared because a
                // recycled row may still carry one from group 2 or 3.
                holder.switchButton.setVisibility(View.GONE);
                holder.value.setVisibility(View.VISIBLE);
                holder.right.setVisibility(View.INVISIBLE);
                convertView.setOnClickListener(null);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning false means the list's own child-click handling is not used; rows react
            // only through the OnClickListener set on the row view.
            return false;
        }
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    class PhoneInfoViewHolder {
        TextView name;
        TextView value;
        TextView ticker;
        ImageView line;
        ImageView right;
        SwitchButton switchButton;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Runs on the main thread because it is registered without a handler, so it may call the
     * adapter directly.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) { //监听wifi的打开与关闭，与wifi的连接无关
                // A missing extra gives 0, which is WIFI_STATE_DISABLING and falls through the
                // switch untouched.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                // Only the settled DISABLED and ENABLED states reload values; ENABLING and
                // DISABLING are ignored, so the switch redraws once the change completes.
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        adapter.setSettingValues(new PhoneInfoProviderForUI().getData());
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        adapter.setSettingValues(new PhoneInfoProviderForUI().getData());
                        break;
                }
            }
        }
    };

}
