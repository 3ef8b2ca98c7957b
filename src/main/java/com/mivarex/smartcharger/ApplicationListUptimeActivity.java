/*
 * Lists user apps by total foreground time over the last three months, least used first. onCreate
 * asks UsageStatsManager for stats aggregated per package. An empty result opens a dialog that
 * leads to the usage access settings, and onResume queries again when the user returns. With data,
 * a worker thread in getAllAPP joins each package with its installed ApplicationInfo and drops
 * system apps via isSystemApp. It builds one Program per package in p_map, sorts them, and posts
 * message 1 so handler shows the list through MyAdapter. Each row shows the time formatted by
 * formatTimeFront and an uninstall button.
 */
package com.mivarex.smartcharger;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationListUptimeActivity extends SwipeBackActivity {

    private ListView listView;
    private LinearLayout loading_layout;
    private ImageView loading;
    private MyAdapter adapter;
    private Animation operatingAnim;
    private List<Program> list = new ArrayList<>();

    /**
     * Keyed by package name. onResume treats null or empty as "no usage data yet" and queries
     * again.
     */
    private Map<String, UsageStats> map;
    /**
     * Holds one Program per package that is kept. getAllAPP adds foreground time to an existing
     * entry instead of creating a second Program.
     */
    private Map<String, Program> p_map = new HashMap<>();

    private UsageStatsManager usageStatsManager;
    private List<UsageStats> usageStatses;
    private AlertDialog dialog;

    /**
     * Compared with the loaded label by exact, case-sensitive equals, so "gmail" would not match.
     */
    private String[] kept_labels = {"Gmail", "Calendar", "Mail", "Amazon", "Android Pay", "Briefing", "Email", "Facebook", "Hangouts",
            "Visual Voicemail", "YouTube"};

    @Override
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.info_list_toolbar);
        setTitle("Application Uptime");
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
        // Subtracts three calendar months rather than a fixed count of days, so the window length
        // varies with the month lengths.
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.add(Calendar.MONTH, -3);
        long begin = calendar.getTimeInMillis();

        usageStatsManager = (UsageStatsManager) getSystemService( Context.USAGE_STATS_SERVICE );

        map = usageStatsManager.queryAndAggregateUsageStats( begin, now );
        loading_layout.setVisibility( View.VISIBLE );
        listView.setVisibility( View.GONE );
        // With no stats, the spinner layout is hidden and the list stays gone, leaving only the
        // dialog on screen.
        if(map == null || map.size() == 0) {
            loading_layout.setVisibility( View.GONE );
            showDialog();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getAllAPP();
                }
            }).start();
        }

    }

    /**
     * The dialog is built once and reused. Both onCreate and the following onResume can call this
     * method while nothing is loaded, and the isShowing check keeps a second show() from running
     * on an open dialog.
     */
    private void showDialog() {
        if(dialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle("Usage Access Alarm");
            View view = getLayoutInflater().inflate( R.layout.usage_alarm_dialog, null);

            builder.setView(view);
            // Not cancelable, so the user must pick a button. The negative one closes the
            // activity, and the positive one opens settings while this activity stays, to re-query
            // in onResume.
            builder.setCancelable(false);
            builder.setNegativeButton("No, I'll set up later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setPositiveButton("Yes, I'm going now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity( new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
        }
        if(dialog != null && !dialog.isShowing()){
            dialog.show();
        }
    }

    /**
     * Runs right after onCreate too. If onCreate already found stats, map is non-empty and nothing
     * happens here. Otherwise the query is repeated, for example after returning from the usage
     * access settings.
     */
    @Override
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    protected void onResume() {
        if(map == null || map.size() == 0){
            Calendar calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, -3);
            long begin = calendar.getTimeInMillis();

            map = usageStatsManager.queryAndAggregateUsageStats( begin, now );
            if(map == null || map.size() == 0) {
                showDialog();
            } else {
                loading_layout.setVisibility( View.VISIBLE );
                listView.setVisibility( View.GONE );
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getAllAPP();
                    }
                }).start();
            }
        }
        super.onResume();
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds and names only the non-zero parts.
     * For example, 90061000 ms is 90061 s, giving s=1, m=1, h=1 and d=1, which formats as "1 day 1
     * hour 1 min 1 sec". 3605000 ms gives "1 hour 5 secs", and anything under 1000 ms gives "0
     * sec".
     */
    private String formatTimeFront(long time) {
        if(time < 1000){
            return "0 sec";
        }
        time /= 1000;
        long s = 0, m = 0, h = 0, d = 0;

        s = time % 60;
        time = time / 60;

        m = time % 60;
        h = time / 60 % 24;

        d = time / 60 / 24;

        StringBuilder builder = new StringBuilder(  );
        if(d > 1) {
            builder.append(d+" days");
        }else if(d == 1) {
            builder.append(d+" day");
        }

        // A space follows the days only when a later part will be printed. For example, 86400000
        // ms gives "1 day" with no trailing space.
        if(d != 0 && !(h == 0 && m== 0 && s == 0)){
            builder.append(" ");
        }

        if(h > 1){
            builder.append(h+" hours");
        }else if( h == 1){
            builder.append( h + " hour" );
        }

        if(h != 0 && !(m== 0 && s == 0)){
            builder.append(" ");
        }

        if(m > 1){
            builder.append(m+" mins");
        } else if( m == 1 ){
            builder.append( m + " min" );
        }

        // Needs m != 0 because when minutes are zero, a preceding hours or days part has already
        // added the separator before the seconds.
        if(s != 0 && m != 0 ){
            builder.append( " " );
        }


        if(s > 1){
            builder.append(s+" secs");
        }else if( s == 1){
            builder.append( s + " sec" );
        }

        return builder.toString();
    }

    /**
     * A package on the system image that has not been updated counts as system, unless its label
     * is in kept_labels. An updated system app counts as a user app.
     */
    public boolean isSystemApp(int flags, String app_name) {
        if ((flags & ApplicationInfo.FLAG_SYSTEM) > 0 && (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
            for(String s : kept_labels){
                if(s.equals( app_name )){
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Runs on a worker thread. It loops over every package with stats, searching the installed
     * list linearly for each one. Packages with stats but no installed ApplicationInfo find no
     * match and are skipped.
     */
    @TargetApi( Build.VERSION_CODES.LOLLIPOP )
    public void getAllAPP (){
        PackageManager pm = getPackageManager();

        List<ApplicationInfo> infos = pm.getInstalledApplications( PackageManager.GET_META_DATA );
        for( UsageStats usageStats : map.values()){
            String pkgName = usageStats.getPackageName();

            if(p_map.containsKey( pkgName )){
                p_map.get( pkgName ).addTime_front( usageStats.getTotalTimeInForeground() );
            } else {
                // System apps are not put into p_map, so each one found here is checked again
                // every time it appears.
                for(ApplicationInfo ai : infos){
                    if(ai.packageName.equals( pkgName )){
                        String app_name;
                        // The label is loaded before the system check because isSystemApp compares
                        // it against kept_labels.
                        if(!isSystemApp( ai.flags, app_name = ai.loadLabel(pm).toString() )){
                            Program p = new Program();
                            p.setName( app_name);
                            Drawable d =  ai.loadIcon(pm);
                            if(d == null) {
                                d = getResources().getDrawable( R.mipmap.ic_launcher );
                            }
                            p.setIcon(d);
                            p.setPackagename(pkgName);
                            p.addTime_front( usageStats.getTotalTimeInForeground() );
                            p_map.put( pkgName, p );
                        }
                        // Stops at the first package match, whether or not the app was kept.
                        break;
                    }
                }
            }

        }
        // HashMap order is unspecified, so the sort below alone decides the order shown.
        list.addAll( p_map.values() );

        // Sorts in ascending order of foreground time, so an app with 60000 ms comes before one
        // with 3600000 ms, and the least used app comes first.
        Collections.sort(list, new Comparator<Program>() {
            @Override
            public int compare(Program o1, Program o2) {
                long l1, l2;
                l1 = o1.getTime_front();
                l2 = o2.getTime_front();
                return l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
            }
        });

        // handler was created on the main thread, so message 1 is handled there and the views are
        // updated safely outside this worker thread.
        handler.sendEmptyMessage(1);
    }

    /**
     * Message 1 replaces the spinner with the list and binds the shared list. Message 2 only
     * refreshes rows that are already bound.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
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

    class MyAdapter extends BaseAdapter {
        private List<Program> list = new ArrayList<>();

        /**
         * Keeps the activity's list by reference, so both see the same sorted contents.
         */
        public void setList(List<Program> list) {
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
            // Recycled rows reuse the Holder stored in the view's tag instead of looking the child
            // views up again.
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

            // Final so the click listener below captures this row's Program. The listener is
            // replaced on every bind, so a recycled row never uninstalls the previous row's
            // package.
            final Program p = list.get(position);
            holder.icon.setImageDrawable(p.getIcon());
            holder.name.setText(p.getName());
            holder.ticker.setText(formatTimeFront(p.getTime_front()));

            // Every row offers uninstall, since system apps were filtered out. A system app kept
            // through kept_labels gets the button too.
            holder.but.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse( "package:" + p.getPackagename() ));
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * Caches a row's child views, created once per inflated row in getView.
     */
    class Holder {
        ImageView icon;
        TextView name;
        TextView ticker;
        ImageView but;
    }
}
