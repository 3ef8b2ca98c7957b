/*
 * Builds a list of installed apps ranked by estimated battery drain. A worker thread parses the
 * JSON text from JsonResolver.resolveBattery into Program entries keyed by numeric uid. getAllAPP
 * then matches those uids against installed applications to attach label, icon and package name,
 * drops unmatched entries, and sorts by power, highest first. It then posts message 1 to handler,
 * which on the main thread swaps the spinner for the list and hands the shared list to MyAdapter.
 * Rows show the power in mAh, and an uninstall button is enabled only for application uids.
 */
package com.mivarex.smartcharger;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivarex.smartcharger.Bean.Program;
import com.mivarex.smartcharger.DataProvider.JsonResolver;
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationListPowerUsageActivity extends SwipeBackActivity {
    private ListView listView;
    private LinearLayout loading_layout;
    private ImageView loading;
    private MyAdapter adapter;
    private NumberFormat numberFormat;
    private Animation operatingAnim;
    /**
     * Filled by the worker thread, then passed by reference to MyAdapter on message 1, so the
     * adapter and this activity share one list afterwards.
     */
    private List<Program> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.info_list_toolbar);
        setTitle("Power Usage");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            // create our manager instance after the content view is set
            SystemBarTintManager tintManager = new SystemBarTintManager( this );
            tintManager.setStatusBarTintColor( getResources().getColor( R.color.status_bar_color ) );
            // enable status bar tint
            tintManager.setStatusBarTintEnabled( true );
        }
        adapter = new MyAdapter();

        listView = (ListView)findViewById( R.id.info_list_listview );
        loading_layout = (LinearLayout)findViewById( R.id.info_list_loading_layout );
        loading = (ImageView) findViewById( R.id.info_list_loading );
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        listView.setAdapter( adapter );


        if(operatingAnim !=null){
            loading.startAnimation(operatingAnim);
        }

        // The spinner stays visible and the list hidden until handler receives message 1.
        loading_layout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        numberFormat = NumberFormat.getNumberInstance();
        // Caps the fraction at four digits, so formatPowerUsage(12.345678) gives "12.3457mAh" in a
        // locale that uses a dot as the decimal mark.
        numberFormat.setMaximumFractionDigits(4);

        // Parsing and the PackageManager scan run off the main thread. The list appears when
        // getAllAPP sends message 1 to handler; without usable data it appears empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    resolvePowerUsage();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Message 1 is still sent on a parse failure so the spinner is replaced,
                    // showing whatever entries were collected before the exception.
                    handler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void resolvePowerUsage() throws JSONException{
        // The text is expected to hold {"Power Usage": {"Estimated Power Usage": [{"uid": ...,
        // "Power": ...}, ...]}}. getJSONObject and getJSONArray throw JSONException when a key is
        // missing, which ends this method.
        String power_usage_str = JsonResolver.resolveBattery();

        // A null or empty result returns before getAllAPP, with an empty list.
        if(power_usage_str == null || power_usage_str.length() == 0) {
            handler.sendEmptyMessage(1);
            return ;
        }
        JSONObject object = new JSONObject(power_usage_str);
        JSONArray power_usage = object.getJSONObject("Power Usage").getJSONArray("Estimated Power Usage");
        if(power_usage != null && power_usage.length() > 0) {
            for(int i =0 ;i<power_usage.length(); i ++) {
                object = power_usage.getJSONObject(i);
                String uid = object.getString("uid");
                int id;
                // A uid is either a plain decimal number or a per-app form containing "u0a". Any
                // other form skips the entry.
                try {
                    id = Integer.parseInt(uid);
                }catch(Exception e) {
                    if(uid.contains("u0a")){
                        // For example, "u0a57" becomes 57 + Process.FIRST_APPLICATION_UID (10000),
                        // which is 10057: the numeric uid the PackageManager reports for that app.
                        id = Integer.parseInt(uid.replace("u0a",""));
                        id += Process.FIRST_APPLICATION_UID;
                    } else {
                        continue;
                    }
                }
                // Entries whose "Power" is missing or not numeric are logged and left out, without
                // stopping the loop.
                try {
                    double power = object.getDouble("Power");
                    Program program = new Program();
                    program.setPower_usage(power);
                    // Stored as a decimal string so getAllAPP can compare it with
                    // String.valueOf(ApplicationInfo.uid).
                    program.setUid(String.valueOf(id));
                    list.add(program);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }

        getAllAPP();
    }

    private String formatPowerUsage(double d) {
        return numberFormat.format(d)+"mAh";
    }

    public void getAllAPP (){
        PackageManager pm = getPackageManager();

        List<ApplicationInfo> infos = pm.getInstalledApplications( PackageManager.GET_META_DATA );
        // Kept so that uid 1000 and 1001 rows can later show the icons of the "android" and
        // "com.android.phone" packages.
        Drawable android_system_drawable = null;
        Drawable phone_drawable = null;
        // 遍历应用列表，找到程序名和图标，设置到对应的 Program 中
        for ( ApplicationInfo ai : infos ) {

            if (ai.packageName.equals("android")) {
                android_system_drawable = ai.loadIcon(pm);
            } else if(ai.packageName.equals("com.android.phone")){
                phone_drawable = ai.loadIcon(pm);
            }

            Program pr = null;
            // Only the first Program with a matching uid is filled. If several packages share one
            // uid, each overwrites the same Program, so the last one scanned wins. A second
            // Program with the same uid never gets a name and is removed below.
            for(Program p : list){
                if(p.getUid() != null && p.getUid().equals(String.valueOf(ai.uid))){
                    pr = p;
                    break;
                }
            }
            if(pr != null) {
                // An app without its own icon falls back to the launcher mipmap, so every named
                // row has an icon.
                Drawable d =  ai.loadIcon(pm);
                if(d == null) {
                    d = getResources().getDrawable( R.mipmap.ic_launcher );
                }
                String app_name = ai.loadLabel(pm).toString();
                pr.setIcon(d);
                pr.setName(app_name);
                String packageName = ai.packageName;
                pr.setPackagename(packageName);
            }
        }

        // Walks backwards so that list.remove(i) never shifts an element that has not been visited
        // yet. Entries whose uid matched no installed app have no name and are removed here.
        for(int i = list.size() - 1; i >= 0 ; i --){
            if(list.get(i).getName() != null && list.get(i).getName().length() != 0) {
            } else {
                list.remove(i);
                continue;
            }
            // Uids 1000 and 1001 are renamed to fixed labels. These rows reach this point only if
            // some installed package carries that uid; otherwise they were already removed as
            // nameless.
            if(list.get(i).getUid().equals("1000")) {
                list.get(i).setName("Android System");
                if(android_system_drawable != null) {
                    list.get(i).setIcon(android_system_drawable);
                } else {
                    list.get(i).setIcon(getResources().getDrawable( R.mipmap.ic_launcher ));
                }
            }else if(list.get(i).getUid().equals("1001")) {
                list.get(i).setName("Phone");
                if(phone_drawable != null) {
                    list.get(i).setIcon(phone_drawable);
                } else {
                    list.get(i).setIcon(getResources().getDrawable( R.mipmap.ic_launcher ));
                }
            }
        }

        // Sorts in descending order of power, so 5.0 comes before 2.5. Equal values compare as 0.
        Collections.sort(list, new Comparator<Program>() {
            @Override
            public int compare(Program o1, Program o2) {
                double d1, d2;
                d1 = o1.getPower_usage();
                d2 = o2.getPower_usage();
                return d1 > d2 ? -1 : d1 - d2 == 0 ? 0 : 1;
            }
        });

        // Runs on the worker thread, and handler delivers the message on the main thread, where
        // views may be touched.
        handler.sendEmptyMessage(1);
    }

    /**
     * Created as a field initializer while the activity is built on the main thread, so it posts
     * to the main looper.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 ends loading on both the success and failure paths. Message 2 only
            // refreshes the rows already bound.
            if(msg.what == 1) {
                loading.clearAnimation();
                loading_layout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                adapter.setList(list);
            }else if(msg.what == 2) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts with an empty list so the ListView can be bound in onCreate before any data exist.
     */
    class MyAdapter extends BaseAdapter {
        private List<Program> list = new ArrayList<>();

        public void setList(List<Program> list) {
            // Keeps the caller's list itself rather than a copy, so later changes to that list
            // show up after a notifyDataSetChanged.
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycled rows reuse the Holder stored in the view's tag, which avoids repeated
            // findViewById calls.
            if(convertView == null) {
                holder = new Holder();
                convertView = getLayoutInflater().inflate(R.layout.info_app_list_item, null);
                holder.icon = (ImageView)convertView.findViewById( R.id.info_app_list_item_icon);
                holder.name = (TextView)convertView.findViewById( R.id.info_app_list_item_name );
                holder.ticker = (TextView)convertView.findViewById( R.id.info_app_list_item_ticker );
                holder.but = (ImageView)convertView.findViewById( R.id.info_app_list_item_but );
                convertView.setTag(holder);
            }else {
                holder = (Holder) convertView.getTag();
            }

          final Program p = list.get(position);
            holder.icon.setImageDrawable(p.getIcon());
            holder.name.setText(p.getName());
            holder.ticker.setText(formatPowerUsage(p.getPower_usage()));

            // An unparsable uid stays 0, which falls below FIRST_APPLICATION_UID and so disables
            // the button.
            int uid = 0;
            try {
                uid = Integer.parseInt(p.getUid());
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
            // System uids such as 1000 cannot be uninstalled, so their button is disabled. Each
            // recycled row resets the enabled state, because the previous row may have differed.
            if(uid < Process.FIRST_APPLICATION_UID){
                holder.but.setEnabled(false);
            } else {
                holder.but.setEnabled(true);
                holder.but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_DELETE);
                        // ACTION_DELETE with a "package:" URI asks the system to show its
                        // uninstall prompt for that package.
                        intent.setData(Uri.parse( "package:" + p.getPackagename() ));
                        startActivity(intent);
                    }
                });
            }


            return convertView;
        }
    }

    class Holder {
        ImageView icon;
        TextView name;
        TextView ticker;
        ImageView but;
    }
}
