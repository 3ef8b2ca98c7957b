/*
 * Lists every installed app with an icon, plus a fixed "Incoming Call" header row, so the user can
 * open AppLedItemActivity for any of them. A row shows a coloured oval when that entry's LED is
 * switched on. The app list is built by an AsyncTask on a thread pool: getAllAPP fills the shared
 * list, and onPostExecute then adds the header and hands the list to the adapter. Rows are opened
 * with startActivityForResult, using the row position as the request code (1000 for the header).
 * onActivityResult uses that code to reread only that entry from preferences. A banner prompts for
 * notification-listener access when this app is not among the enabled listeners.
 */
package com.mivarex.smartcharger;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.smartcharger.Bean.Program;
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppLedSetActivity extends SwipeBackActivity {

    /**
     * Created in onCreate to run GetAppListTask and shut down in onDestroy.
     */
    private ExecutorService m_executor_pool = null;//线程池
    private GetAppListTask m_GetAppTask = null;//获取APP列表
    private MyAdapter adapter;
    private ListView listView;
    private LinearLayout loading_layout;
    private RelativeLayout alarm_layout;

    private ImageView loading;
    /**
     * Filled by getAllAPP on the background thread and shown only after onPostExecute.
     * onActivityResult indexes it by row position, so its order must match the adapter's.
     */
    private List<Program> list;
    private SharedPreferences setting;

    private Holder head_holder;
    private View head_view;

    /**
     * A package whose process name equals this is counted as a user app in isSystemApp, so it
     * sorts with user apps.
     */
    private static final String pkg_mms = "com.android.mms";
    /**
     * Secure setting holding the enabled listeners as colon-separated flattened component names.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_led_set);

        Toolbar toolbar = (Toolbar) findViewById(R.id.setting_led_toolbar);
        setTitle("Notification LED");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //沉浸式状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }

        //init ui
        listView = (ListView) findViewById(R.id.setting_led_set_list);
        loading_layout = (LinearLayout) findViewById(R.id.setting_led_set_loading_layout);
        loading = (ImageView) findViewById(R.id.setting_led_set_loading);
        alarm_layout = (RelativeLayout) findViewById(R.id.setting_led_set_alarm_layout);

        //Click to show the notification access prompt
        alarm_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationAccessDialog();
            }
        });

        //设置加载动画
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        if (operatingAnim != null) {
            loading.startAnimation(operatingAnim);
        }

        //init SharedPreferences
        setting = getSharedPreferences("app_setting", MODE_PRIVATE);

        //Get APP List On ListView
        list = new ArrayList<>();
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        initHeadView();//设置头列表

        // Only one task is submitted here, so a single thread of the five is used.
        m_executor_pool = Executors.newFixedThreadPool(5);
        m_GetAppTask = new GetAppListTask();
        m_GetAppTask.executeOnExecutor(m_executor_pool, adapter);

    }

    /**
     * Starts true so the first onResume checks access. The positive dialog button sets it again,
     * so access is rechecked on returning from system settings; other resumes skip the check.
     */
    private boolean set_notification_access = true;//whether to re-check notification access on the next resume

    @Override
    protected void onResume() {

        if (set_notification_access) {
            set_notification_access = false;
            if (NotificationAccessIsEnabled())
                alarm_layout.setVisibility(View.GONE);
            else
                alarm_layout.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    /**
     * 初始化头布局
     */
    private void initHeadView() {

        // Uses the same row layout as the app rows. It is only added to the ListView in
        // onPostExecute, so it appears together with the loaded apps.
        head_view = getLayoutInflater().inflate(R.layout.setting_led_set_list_item, null);
        head_holder = new Holder();
        head_holder.icon = (ImageView) head_view.findViewById(R.id.led_set_list_item_icon);
        head_holder.name = (TextView) head_view.findViewById(R.id.led_set_list_item_name);
        head_holder.color = head_view.findViewById(R.id.led_set_list_item_color);

        try {
            PackageManager pm = getPackageManager();
            // If "com.android.phone" is not installed, the exception is logged and the layout's
            // default icon stays.
            PackageInfo info = pm.getPackageInfo("com.android.phone", 0);
            Drawable drawable = info.applicationInfo.loadIcon(pm);
            head_holder.icon.setImageDrawable(drawable);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        head_holder.name.setText("Incoming Call");
        setHeadColor();

        head_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppLedSetActivity.this,AppLedItemActivity.class);
                intent.putExtra("title","Incoming Call");
                // Settings for this row are stored under the pseudo package "wdl.incoming", and
                // request code 1000 marks it as the header in onActivityResult.
                intent.putExtra("package","wdl.incoming");
                startActivityForResult(intent,1000);
            }
        });
    }

    /**
     * 设置头View颜色效果
     */
    private void setHeadColor() {

        // Reads the same keys that AppLedItemActivity writes for "wdl.incoming".
        boolean head_state = setting.getBoolean("wdl.incoming_state", false);//头View颜色状态，是否点亮颜色

        if (head_state) {
            int head_color = setting.getInt("wdl.incoming", 0xFF000000);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(head_color);
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setSize(50, 50);
            head_holder.color.setBackground(drawable);
            head_holder.color.setVisibility(View.VISIBLE);
        } else {
            head_holder.color.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化List，排序。
     */
    public void getAllAPP() {

        PackageManager pm = getPackageManager();
        // Appends to list in three groups: enabled apps in the order the package manager returns
        // them, then disabled user apps, then disabled system apps. For example, A (enabled,
        // system), B (disabled, system) and C (disabled, user) come out as A, C, B. Apps with a
        // null icon are skipped.
        List<ApplicationInfo> infos = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        List<Program> list_off = new ArrayList<>();
        List<Program> list_sys = new ArrayList<>();

        for (ApplicationInfo ai : infos) {

            Drawable d = ai.loadIcon(pm);

            if (d != null) {

                String app_name = ai.loadLabel(pm).toString();

                Program pr = new Program();
                pr.setIcon(d);
                pr.setName(app_name);
                String packageName = ai.packageName;
                pr.setPackagename(packageName);

                boolean state = setting.getBoolean(packageName + "_state", false);
                pr.setLed_state(state);

                if (state) {
                    // The colour is read only for enabled apps, because rows show the oval only
                    // when the LED state is on.
                    pr.setColor(setting.getInt(packageName, 0xFF000000));
                    list.add(pr);
                } else {
                    if (isSystemApp(ai))
                        list_sys.add(pr);
                    else
                        list_off.add(pr);
                }
            }
        }

        list.addAll(list_off);
        list.addAll(list_sys);
    }

    /**
     * 判断是否为系统
     */
    private boolean isSystemApp(ApplicationInfo info) {

        if (info.processName.equals(pkg_mms))
            return false;

        // Any app with the FLAG_SYSTEM bit set counts as a system app, apart from the exception
        // above.
        return ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * 接收返回信息并更新
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1000 is the header. Any other code is the adapter position passed in
        // getView.
        if (requestCode==1000){
            setHeadColor();
        }else{
            // The request code is this row's index into list, so only that entry is rebuilt from
            // preferences.
            Program p = list.get(requestCode);

            String packageName = p.getPackagename();

            boolean state = setting.getBoolean(packageName + "_state", false);
            p.setLed_state(state);
            if (state) p.setColor(setting.getInt(packageName, 0xFF000000));

            list.set(requestCode, p);
            // Passing the same list again triggers notifyDataSetChanged, which redraws the updated
            // row.
            adapter.setList(list);

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * APP Program Holder
     */
    class Holder {
        public ImageView icon;
        public TextView name;
        public View color;
    }

    /**
     * APP Program Adapter
     */
    class MyAdapter extends BaseAdapter {

        /**
         * Empty until onPostExecute. After setList it is the activity's own list object, so the
         * two stay in step.
         */
        private List<Program> list = new ArrayList<>();

        @Override public int getCount() {
            return list.size();
        }

        @Override public Object getItem(int position) {
            return list.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Holder holder;

            // View-holder recycling: the holder is inflated once per row view and reused through
            // the tag. The colour view's visibility is set on every bind, so a recycled row does
            // not keep another app's oval.
            if (convertView == null) {
                holder = new Holder();
                convertView = getLayoutInflater().inflate(R.layout.setting_led_set_list_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.led_set_list_item_icon);
                holder.name = (TextView) convertView.findViewById(R.id.led_set_list_item_name);
                holder.color = convertView.findViewById(R.id.led_set_list_item_color);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            Program p = list.get(position);
            final String name = p.getName();
            final String packageName = p.getPackagename();
            holder.icon.setImageDrawable(p.getIcon());
            holder.name.setText(name);

            if (p.getLed_state()) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(p.getColor());
                drawable.setShape(GradientDrawable.OVAL);
                holder.color.setBackground(drawable);
                holder.color.setVisibility(View.VISIBLE);
            } else {
                holder.color.setVisibility(View.GONE);
            }

            // A new listener is set on each bind so that a recycled view opens the app and
            // position it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(AppLedSetActivity.this,AppLedItemActivity.class);
                    intent.putExtra("title",name);
                    intent.putExtra("package",packageName);
                    startActivityForResult(intent,position);
                }
            });
            return convertView;
        }

        public void setList(List<Program> list) {
            this.list = list;
            notifyDataSetChanged();
        }
    }

    /**
     * 异步获取APP列表
     */
    private class GetAppListTask extends AsyncTask<MyAdapter, Integer, List<Program>> {

        @Override protected List<Program> doInBackground(MyAdapter... params) {

            // The adapter argument is only null-checked; the results go into the activity's list
            // field.
            if (params[0] == null) {
                System.out.println("Start GetAppListTask failed, no params data.");
                return null;
            }

            getAllAPP();

            return list;
        }

        @Override protected void onPostExecute(List<Program> result) {
            super.onPostExecute(result);
            // The header is added only once loading finishes, together with the filled list.
            listView.addHeaderView(head_view);
            adapter.setList(list);
            // Stops the spinner started in onCreate and hides the loading panel.
            loading.clearAnimation();
            loading_layout.setVisibility(View.GONE);
        }
    }

    /**
     * 判断通知读取是否被允许
     */
    private boolean NotificationAccessIsEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            // Any enabled listener component belonging to this package counts as access granted;
            // an empty or missing setting means no access.
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName
                        .unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Prompt to grant notification access
     */
    private void NotificationAccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("Notification Access Alarm");
        View view = getLayoutInflater().inflate(R.layout.notification_alarm_dialog, null);
        builder.setView(view);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setNegativeButton("No, I'll set up later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Yes, I'm going now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before leaving so the next onResume rechecks access and hides the banner if
                // it was granted.
                set_notification_access = true;
                startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running list load before the pool is shut down.
        if (m_GetAppTask != null && m_GetAppTask.getStatus() == AsyncTask.Status.RUNNING)
            m_GetAppTask.cancel(true);
        m_executor_pool.shutdown();
        super.onDestroy();
    }
}
