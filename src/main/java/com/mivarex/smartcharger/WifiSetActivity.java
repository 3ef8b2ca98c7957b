/*
 * Shows the charger's Wi-Fi status in a header and lists the networks it scanned, and lets the
 * user send it credentials for one of them. A scan is requested by broadcast. When the RES_WIFI
 * reply arrives, the app-wide scan list is copied into this activity's list, the current network
 * is dropped, the rest are sorted by signal and an "Add network..." row is appended. Each state
 * broadcast redraws the header from the app-wide current-network info and can open a password
 * prompt. Both dialogs send a SET_WIFI broadcast and then rewrite that app-wide info as
 * connecting, so the header shows progress until the next state broadcast.
 */
package com.mivarex.smartcharger;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mivarex.smartcharger.Bean.MyWifiInfo;
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the pull listener so that pulling the list down calls onRefresh, which starts a new
 * scan.
 */
public class WifiSetActivity extends SwipeBackActivity implements PullToRefreshBase.OnRefreshListener {
    private PullToRefreshListView listView;
    /**
     * The same object is handed to the adapter, so changes made here in place show up after
     * notifyDataSetChanged. After onCreate and after each scan reply, its last element is the "Add
     * network..." entry, and the item click listener relies on that.
     */
    private List<MyWifiInfo> list = new ArrayList<>();
    private MyAdapter myAdapter;
    /**
     * Kept in a field so that a new wrong-password prompt can first dismiss any prompt already on
     * screen.
     */
    private AlertDialog pwd_dialog;
    private RelativeLayout wifi_state_layout;
    private TextView wifi_connect_name,wifi_connect_state,wifi_ip;
    private ImageView loading;
    /**
     * Guards startLoading and stopLoading so the spinner animation is not restarted while it runs
     * and is not cleared twice.
     */
    private boolean is_loading = false;
    /**
     * Cleared at the start of every setWifiInfo call and set again only when the header shows a
     * rejected password; while set, tapping the header reopens the password prompt.
     */
    private boolean pwd_failed = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_wifi_set);

        Toolbar toolbar = (Toolbar) findViewById(R.id.setting_wifi_toolbar);
        setTitle("Wi-Fi");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }




        wifi_state_layout = (RelativeLayout) findViewById(R.id.setting_wifi_state_layout);
        listView = (PullToRefreshListView) findViewById(R.id.setting_wifi_listview);
        loading = (ImageView) findViewById(R.id.setting_wifi_state_loading);
        wifi_connect_name = (TextView) findViewById(R.id.setting_wifi_state_name);
        wifi_connect_state = (TextView) findViewById(R.id.setting_wifi_state_state);
        wifi_ip = (TextView) findViewById(R.id.setting_wifi_state_ip);


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mivarex.smartcharger.action.UPDATE_SC_NETWORK_STATE");
        intentFilter.addAction("com.mivarex.smartcharger.action.RES_WIFI");
        // Registered here and unregistered in onDestroy, so scan replies and state updates are
        // handled for the whole life of the activity, including while it is in the background.
        registerReceiver(wifi_receiver, intentFilter);

        // Fills the header from whatever app-wide network info exists before any broadcast
        // arrives.
        setWifiInfo(false);


        // Until the first scan reply replaces the list, this placeholder is its only element.
        list.add(new MyWifiInfo("Add network...", (byte) -1, (byte) 7, (byte) 0));
        myAdapter = new MyAdapter(list);
        listView.setAdapter(myAdapter);

        listView.setOnItemClickListener(new MyOnItemClickListener());
        listView.setOnRefreshListener(this);
        listView.setRefreshing();
        // setRefreshing only shows the refresh; the first scan is started here.
        onRefresh(listView);

        // The header is clickable in every state, but the click does something only after
        // setWifiInfo has flagged a rejected password.
        wifi_state_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwd_failed&&list != null) {
                    AlarmPasswordWrong();
                }
            }
        });


    }

    /**
     *
     * @param show_alarm 密码错误是否弹框
     */
    private void setWifiInfo(boolean show_alarm) {
        // Resetting first means the flag reflects only the latest state, so a successful reconnect
        // also stops header taps from opening the prompt.
        if (pwd_failed) pwd_failed = false;
        MyWifiInfo info = SmartChargerApp.getApp().getWifiInfo();
        // An empty SSID means no network is set. Otherwise an empty IP with a nonzero pwd_state
        // counts as a rejected password, an empty IP with pwd_state 0 counts as still connecting,
        // and any IP counts as connected.
        if (TextUtils.isEmpty(info.getSSID())) {
            wifi_connect_name.setText("No Wi-Fi connected");
            wifi_connect_state.setText("");
            wifi_ip.setVisibility(View.GONE);
            stopLoading();
        } else {
            wifi_connect_name.setText(info.getSSID());
            if (TextUtils.isEmpty(info.getWifi_ip())) {
                if (info.getPwd_state() != 0) {
                    wifi_connect_state.setText("Disconnected");
                    wifi_ip.setVisibility(View.VISIBLE);
                    wifi_ip.setText("Incorrect password");
                    wifi_ip.setTextColor(Color.RED);
                    stopLoading();
                    pwd_failed = true;
                    // show_alarm is true only for state broadcasts, so opening the screen never
                    // pops the dialog by itself.
                    if (show_alarm) AlarmPasswordWrong();
                } else {
                    wifi_connect_state.setText("Connecting");
                    wifi_ip.setVisibility(View.GONE);
                    startLoading();
                }
            } else {
                wifi_connect_state.setText("Connected");
                wifi_ip.setText(info.getWifi_ip());
                wifi_ip.setVisibility(View.VISIBLE);
                // Reset to black because the same view shows red text in the rejected-password
                // case.
                wifi_ip.setTextColor(Color.BLACK);
                stopLoading();
            }
        }
    }

    /**
     * Loads the rotation from R.anim.loading, uses a linear interpolator so the spin speed stays
     * constant, and shows the spinner image next to the status.
     */
    private void startLoading() {
        if (!is_loading) {
            Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            if (operatingAnim != null) {
                loading.startAnimation(operatingAnim);
            }
            loading.setVisibility(View.VISIBLE);
            is_loading = true;
        }
    }

    private void stopLoading() {
        if (is_loading) {
            loading.clearAnimation();
            loading.setVisibility(View.GONE);
            is_loading = false;
        }
    }

    /**
     * Asks for a new password for the current network when the last one was rejected.
     */
    private void AlarmPasswordWrong() {
        // State broadcasts can repeat while the password stays wrong, and this keeps at most one
        // prompt on screen.
        if (pwd_dialog != null && pwd_dialog.isShowing()) pwd_dialog.dismiss();

        MyWifiInfo old_info = SmartChargerApp.getApp().getWifiInfo();
        final String ssid_text = old_info.getSSID();
        // A fresh object that only receives the SSID, security and encryption codes of the matched
        // scan entry; the connect button sends these values.
        final MyWifiInfo info = new MyWifiInfo();
        boolean has = false;
        // Security and encryption are copied from the scanned entry with the same SSID. With no
        // match, for example before any scan result, no dialog is shown. The shown list lacks the
        // current network once a scan reply has arrived, so the whole scan is searched too.
        List<MyWifiInfo> scanned = new ArrayList<>(list);
        scanned.addAll(SmartChargerApp.getApp().getM_wifi_list());
        // The !has condition ends the loop at the first SSID match, so an entry in the displayed
        // list wins over one with the same name in the scan list.
        for (int i = 0; i < scanned.size()&&!has; i++) {
            MyWifiInfo exist_info = scanned.get(i);
            if (exist_info.getSSID().equals(ssid_text)) {
                info.setSSID(exist_info.getSSID());
                info.setSecurity(exist_info.getSecurity());
                info.setEncrypt(exist_info.getEncrypt());
                has = true;
            }
        }

        if (has) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle("Incorrect password");
            View dialog_view = getLayoutInflater().inflate(R.layout.setting_wifi_set_dialog, null);
            builder.setView(dialog_view);

            final LinearLayout ssid_layout = (LinearLayout) dialog_view.findViewById(R.id.setting_wifi_ssid_layout);
            final LinearLayout security_layout = (LinearLayout) dialog_view.findViewById(R.id.setting_wifi_security_layout);
            final LinearLayout encrypt_layout = (LinearLayout) dialog_view.findViewById(R.id.setting_wifi_encrypt_layout);
            final EditText pwd = (EditText) dialog_view.findViewById(R.id.setting_wifi_pwd_edit);
            final ImageView pwd_state = (ImageView) dialog_view.findViewById(R.id.setting_wifi_pwd_state);
            final TextView pwd_name = (TextView) dialog_view.findViewById(R.id.setting_wifi_pwd_name);

            // Only the password field stays visible, because the SSID, security and encryption are
            // fixed to those of the matched entry.
            ssid_layout.setVisibility(View.GONE);
            pwd_name.setVisibility(View.GONE);
            security_layout.setVisibility(View.GONE);
            encrypt_layout.setVisibility(View.GONE);

            final Button connect = (Button) dialog_view.findViewById(R.id.setting_wifi_submit_but);
            final Button cancel = (Button) dialog_view.findViewById(R.id.setting_wifi_cancel_but);

            // Compares against the exact visible-password input type; any other type counts as
            // hidden, so the first tap reveals the text and shows the pwd_hide icon.
            pwd_state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pwd.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                        pwd_state.setImageDrawable(getResources().getDrawable(R.drawable.pwd_visible));
                        pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        pwd_state.setImageDrawable(getResources().getDrawable(R.drawable.pwd_hide));
                        pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                }
            });
            pwd.setHint("Type the new password");

            pwd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Connect is enabled only for 8 to 32 characters. Under 8 it is disabled
                    // quietly, while over 32 it is disabled and a toast appears on every further
                    // change, so a 33-character entry shows the toast.
                    if (charSequence.length() < 8) {
                        connect.setEnabled(false);
                        connect.setBackground(getResources().getDrawable(R.drawable.bg_but_short));
                    } else{
                        if (charSequence.length() > 32){
                            connect.setBackground(getResources().getDrawable(R.drawable.bg_but_short));
                            Toast.makeText(WifiSetActivity.this,"Please enter password less than 32 characters",Toast.LENGTH_SHORT).show();
                            connect.setEnabled(false);
                        }else {
                            connect.setBackground(getResources().getDrawable(R.drawable.bg_but_normal));
                            connect.setEnabled(true);
                        }

                    }

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Created before the button listeners are attached because they dismiss it through the
            // pwd_dialog field.
            pwd_dialog = builder.create();

            connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setPackage limits delivery to receivers in this app. The extras use the same
                    // names as in the add-network dialog, and the byte codes are widened to int to
                    // match the int extras sent there.
                    Intent intent = new Intent("com.mivarex.smartcharger.action.SET_WIFI");
                    intent.setPackage(getPackageName());
                    intent.putExtra("wifi_ssid", info.getSSID());
                    String pwd_text = pwd.getText().toString();
                    intent.putExtra("wifi_pwd", pwd_text);
                    intent.putExtra("wifi_security", (int) info.getSecurity());
                    intent.putExtra("wifi_encrypt", (int) info.getEncrypt());
                    sendBroadcast(intent);
                    // Marks the header and app-wide info as connecting right away, before any
                    // state broadcast confirms the new password.
                    set_wifi_state(info.getSSID());
                    pwd_dialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pwd_dialog.dismiss();
                }
            });

            pwd_dialog.show();
        }
    }

    /**
     * Message 1 is a scan retry. startScan posts it with a 12-second delay, and a RES_WIFI reply
     * cancels it, so without a reply the scan request is sent again every 12 seconds. Created with
     * no Looper argument, it runs on the thread that builds the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
               startScan();
            }
        }
    };

    /**
     * Unlike SET_WIFI, this request is sent without a package restriction.
     */
    private void startScan() {
        Intent wifi_req = new Intent("com.mivarex.smartcharger.action.REQ_WIFI");
        sendBroadcast(wifi_req);

        // Clears the app-wide scan list that the RES_WIFI branch copies from and that
        // AlarmPasswordWrong searches.
        SmartChargerApp.getApp().getM_wifi_list().clear();
        // Any earlier pending retry is not removed here, so repeated pulls can leave more than one
        // retry queued until a reply removes them all.
        handler.sendEmptyMessageDelayed(1, 12000);
    }

    /**
     * Drops every list entry that is_the_same_wifi matches to the app-wide current network, so the
     * connected network appears only in the header. Removing through the iterator avoids a
     * ConcurrentModificationException while looping.
     */
    private void removeCurrent() {
        MyWifiInfo info = SmartChargerApp.getApp().getWifiInfo();
        Iterator<MyWifiInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            MyWifiInfo i = iterator.next();
            if (i.is_the_same_wifi(info)) {
                iterator.remove();
            }
        }
    }

    private BroadcastReceiver wifi_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.mivarex.smartcharger.action.RES_WIFI")) {
                // Refills the same list object the adapter holds. Sorting happens before the
                // placeholder is appended, so "Add network..." stays last whatever its signal
                // value.
                list.clear();
                list.addAll(SmartChargerApp.getApp().getM_wifi_list());
                removeCurrent();
                Collections.sort(list, new MyComparator());
                list.add(new MyWifiInfo("Add network...", (byte) -1, (byte) 7, (byte) 0));
                myAdapter.setList(list);

                // A reply cancels every pending retry. The spinner is stopped only if the list is
                // still refreshing, since a retry scan does not restart it.
                handler.removeMessages(1);
                if (listView.isRefreshing()) {
                    listView.onRefreshComplete();
                }
            } else if (action.equals("com.mivarex.smartcharger.action.UPDATE_SC_NETWORK_STATE")) {
                // Passing true lets a rejected password reported by broadcast open the prompt
                // without a tap.
                setWifiInfo(true);
            }
        }
    };

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        startScan();
    }

    /**
     * Its own list field shadows the activity's. With the one-argument constructor and setList,
     * both fields refer to the same object.
     */
    class MyAdapter extends BaseAdapter {
        private List<MyWifiInfo> list = new ArrayList<>();

        public MyAdapter() {
        }

        public MyAdapter(List<MyWifiInfo> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are simply positions; getView uses no stable ids.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;

            // Recycled rows reuse the ViewHolder saved in their tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.setting_wifi_set_item, null);

                holder.ssid = (TextView) convertView.findViewById(R.id.setting_wifi_item_ssid);
                holder.level = (ImageView) convertView.findViewById(R.id.setting_wifi_item_level);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MyWifiInfo info = list.get(i);
            holder.ssid.setText(info.getSSID());


            int security = info.getSecurity();
            int signal = info.getSignal();

            // A signal of -1 hides the icon. The placeholder rows built in this file use -1 as
            // their second constructor argument.
            if (signal == -1) {
                holder.level.setVisibility(View.GONE);
            } else {
                // Maps signal to an index into the four drawables: 100 and 76 give 3, 75 gives 2,
                // 1 gives 0. A signal of 0 also gives 0, because Java integer division truncates
                // -1/25 to 0.
                int level = (signal - 1) / 25;
                // Code 7 is the one the connect dialog sends without a password, so it gets the
                // unlocked icon set and every other code gets the locked set.
                if (security == 7) {
                    // The TypedArray is recycled right after reading the one drawable it is needed
                    // for.
                    TypedArray array = getResources().obtainTypedArray(R.array.wifi_signal_unlock_off);
                    holder.level.setImageDrawable(array.getDrawable(level));
                    array.recycle();
                } else {
                    TypedArray array = getResources().obtainTypedArray(R.array.wifi_signal_lock_off);
                    holder.level.setImageDrawable(array.getDrawable(level));
                    array.recycle();
                }
                holder.level.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * The receiver passes the same list the adapter already holds, so this call mainly serves
         * to trigger notifyDataSetChanged.
         */
        public void setList(List<MyWifiInfo> list) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    class ViewHolder {
        private TextView ssid;
        private ImageView level;
    }


    /**
     * Opens one connection dialog, either prefilled for a scanned network or blank for "Add
     * network...", and broadcasts the chosen settings.
     */
    class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // security codes sent to the charger, indexed by the security spinner position
            final byte[] se_array = {7, 0, 2, 1};

            AlertDialog.Builder builder = new AlertDialog.Builder(WifiSetActivity.this, AlertDialog.THEME_HOLO_LIGHT);
            View dialog_view = getLayoutInflater().inflate(R.layout.setting_wifi_set_dialog, null);
            builder.setView(dialog_view);

            final LinearLayout pwd_layout;
            final LinearLayout encrypt_layout;
            final EditText ssid, pwd;
            final ImageView pwd_state;
            final Spinner spinner_security, spinner_encrypt;
            final Button connect, cancel;

            pwd_layout = (LinearLayout) dialog_view.findViewById(R.id.setting_wifi_pwd_layout);
            encrypt_layout = (LinearLayout) dialog_view.findViewById(R.id.setting_wifi_encrypt_layout);
            ssid = (EditText) dialog_view.findViewById(R.id.setting_wifi_ssid_edit);
            pwd = (EditText) dialog_view.findViewById(R.id.setting_wifi_pwd_edit);
            pwd_state = (ImageView) dialog_view.findViewById(R.id.setting_wifi_pwd_state);
            spinner_security = (Spinner) dialog_view.findViewById(R.id.setting_wifi_security_spinner);
            spinner_encrypt = (Spinner) dialog_view.findViewById(R.id.setting_wifi_encrypt_spinner);
            connect = (Button) dialog_view.findViewById(R.id.setting_wifi_submit_but);
            cancel = (Button) dialog_view.findViewById(R.id.setting_wifi_cancel_but);


            pwd_state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pwd.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                        pwd_state.setImageDrawable(getResources().getDrawable(R.drawable.pwd_visible));
                        pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        pwd_state.setImageDrawable(getResources().getDrawable(R.drawable.pwd_hide));
                        pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                }
            });

            pwd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (charSequence.length() < 8) {
                        connect.setEnabled(false);
                        connect.setBackground(getResources().getDrawable(R.drawable.bg_but_short));
                    } else {
                        if (charSequence.length() > 32){
                            connect.setBackground(getResources().getDrawable(R.drawable.bg_but_short));
                            Toast.makeText(WifiSetActivity.this,"Please enter password less than 32 characters",Toast.LENGTH_SHORT).show();
                            connect.setEnabled(false);
                        }else {
                            connect.setBackground(getResources().getDrawable(R.drawable.bg_but_normal));
                            connect.setEnabled(true);
                        }

                    }

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            final boolean foot;
            // Row positions run one ahead of list indices, which is why a scanned row at position
            // reads list index position - 1. The "Add network..." entry is always the last list
            // element, so its row sits at position list.size() and takes the else branch with an
            // empty, editable form.
            if (position < list.size()) {
                foot = false;
                MyWifiInfo info = list.get(position - 1);
                ssid.setText(info.getSSID());
                ssid.setEnabled(false);
                pwd.requestFocus();

                // Maps the charger's security code to a spinner position, the reverse of se_array:
                // 0 goes to 1, 1 to 3, 2 to 2 and 7 to 0. For example code 1 selects position 3,
                // and se_array[3] sends 1 back. Any other code leaves the spinner at its default.
                switch (info.getSecurity()) {
                    case 0:
                        spinner_security.setSelection(1);
                        break;
                    case 1:
                        spinner_security.setSelection(3);
                        break;
                    case 2:
                        spinner_security.setSelection(2);
                        break;
                    case 7:
                        spinner_security.setSelection(0);
                        break;
                }

                int encrypt = info.getEncrypt();
                // The encryption code is used directly as the spinner position, and connect sends
                // the position back, so codes and positions must stay equal.
                spinner_encrypt.setSelection(encrypt);

                // A scanned network's security is locked, but the SSID is locked too and the
                // encryption spinner stays editable.
                spinner_security.setEnabled(false);


            } else {
                foot = true;
            }

            // Position 0 (code 7) needs no password, so connect is enabled and the password and
            // encryption rows are hidden. Any other position shows the password row. On the
            // add-network form it also shows encryption and disables connect until the password
            // length is in range.
            spinner_security.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i == 0) {
                        connect.setBackground(getResources().getDrawable(R.drawable.bg_but_normal));
                        connect.setEnabled(true);
                        pwd_layout.setVisibility(View.GONE);
                        encrypt_layout.setVisibility(View.GONE);
                    } else {
                        pwd_layout.setVisibility(View.VISIBLE);
                        if (foot) {
                            encrypt_layout.setVisibility(View.VISIBLE);
                            if (pwd.getText().length() < 8 || pwd.getText().length() > 32) {
                                connect.setEnabled(false);
                                connect.setBackground(getResources().getDrawable(R.drawable.bg_but_short));
                            }

                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            // Shown before the connect and cancel listeners are attached; they are set in the same
            // main-thread call, so no click can arrive in between.
            final AlertDialog dialog = builder.create();
            dialog.show();

            connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("com.mivarex.smartcharger.action.SET_WIFI");
                    intent.setPackage(getPackageName());
                    String ssid_text = ssid.getText().toString();
                    String pwd_text = pwd.getText().toString();

                    intent.putExtra("wifi_ssid", ssid_text);
                    // Turns the spinner position into the charger's code, for example position 3
                    // into code 1; the password extra is left out only for code 7.
                    int security = se_array[spinner_security.getSelectedItemPosition()];
                    if (security != 7)
                        intent.putExtra("wifi_pwd", pwd_text);

                    intent.putExtra("wifi_security", security);

                    // Sent as the raw spinner position, which matches the codes the prefill step
                    // reads back.
                    int encrypt = spinner_encrypt.getSelectedItemPosition();
                    intent.putExtra("wifi_encrypt", encrypt);

                    sendBroadcast(intent);

                    set_wifi_state(ssid_text);
                    dialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }


    /**
     * Sorts by signal, strongest first: 80 comes before 40. Equal signals return 0, and since
     * Collections.sort is stable they keep their scan order.
     */
    class MyComparator implements Comparator<MyWifiInfo> {
        @Override
        public int compare(MyWifiInfo w1, MyWifiInfo w2) {
            int level1 = w1.getSignal();
            int level2 = w2.getSignal();
            return level1 == level2 ? 0 : (level1 < level2 ? 1 : -1);
        }

    }

    /**
     * Updates the header right away and rewrites the app-wide info to the new SSID with an empty
     * IP and pwd_state 0. A later setWifiInfo call then shows the connecting state until the
     * charger reports an IP or a rejected password.
     */
    private void set_wifi_state(String ssid_text) {
        wifi_connect_name.setText(ssid_text);
        wifi_connect_state.setText("connecting");
        startLoading();
        SmartChargerApp.getApp().setInternetStatus(-1);
        wifi_ip.setVisibility(View.GONE);
        SmartChargerApp.getApp().getWifiInfo().setSSID(ssid_text);
        SmartChargerApp.getApp().getWifiInfo().setWifi_ip("");
        SmartChargerApp.getApp().getWifiInfo().setPwd_state(0);
    }

    @Override
    protected void onDestroy() {
        if (wifi_receiver != null) {
            unregisterReceiver(wifi_receiver);
        }
        // Cancels any pending scan retry so no REQ_WIFI broadcast goes out after the activity is
        // gone.
        handler.removeMessages(1);
        super.onDestroy();
    }
}
