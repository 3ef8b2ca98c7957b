/*
 * Shows the apps whose package names are in the saved auto_care_list set, each with a checkbox
 * whose state is persisted under its package name. A header switch persists the global
 * auto_care_state and shows or hides the list. onCreate reads both from preferences, shows a
 * spinner and runs getAllAPP on a worker thread. getAllAPP builds the list with enabled apps
 * first, then sends handler message 1. That message reveals the screen and fills the adapter only
 * when the switch is on.
 */
package com.mivarex.smartcharger;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivarex.smartcharger.Bean.Program;
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.mivarex.smartcharger.Widget.SwitchButton;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationListAutoCareActivity extends SwipeBackActivity {


    private MyAdapter adapter;
    private List<Program> list = new ArrayList<>();
    private Set<String> auto_care_list = new HashSet<String>();
    private boolean auto_care_state = false;
    private SharedPreferences setting;
    private SharedPreferences.Editor editor;
    private SwitchButton switchButton;
    private LinearLayout loading_layout;
    private ImageView loading;
    private Animation operatingAnim;
    private ListView listView;
    private LinearLayout head;

    /**
     * Built on the main thread with the activity, so its messages update views on the UI thread.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                loading.clearAnimation();
                loading_layout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                head.setVisibility(View.VISIBLE);
                // With auto care off, the adapter is emptied instead of given the list. Turning
                // the switch on later supplies it.
                if(auto_care_state)
                    adapter.setList(list);
                else
                    adapter.setList(null);
            }
            else if(msg.what == 2){
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_care_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.auto_care_toolbar);

        setTitle("Auto Care List");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }

        adapter = new MyAdapter();
        // One preferences file holds the global flag, the package set and one boolean per package
        // name.
        setting = getSharedPreferences("auto_care_setting",MODE_PRIVATE);
        editor = setting.edit();
        auto_care_state = setting.getBoolean("auto_care_state",false);
        auto_care_list = setting.getStringSet("auto_care_list",new HashSet<String>());
        listView = (ListView) findViewById(R.id.auto_care_listview);
        head = (LinearLayout) findViewById(R.id.auto_care_head);
        switchButton = (SwitchButton) findViewById(R.id.auto_care_header_switch);
        switchButton.setChecked(auto_care_state);
        switchButton.setTintColor(Color.rgb(33,211,39));
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                auto_care_state = isChecked;
                editor.putBoolean("auto_care_state",auto_care_state);
                // commit writes to storage synchronously before the toggle handler returns.
                editor.commit();
                if(auto_care_state){
                    // Opened with auto care off, the adapter was emptied; the switch shows only
                    // once the list has loaded.
                    adapter.setList(list);
                    listView.setVisibility(View.VISIBLE);
                }
                else{
                    // Only hides the list; the adapter keeps its entries.
                    listView.setVisibility(View.GONE);
                }
            }
        });
        loading_layout = (LinearLayout) findViewById(R.id.auto_care_loading_layout);
        loading = (ImageView) findViewById(R.id.auto_care_loading);
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        if (operatingAnim != null) {
            loading.startAnimation(operatingAnim);
        }
        listView.setAdapter(adapter);
        // Reading the installed apps happens off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getAllAPP();
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void getAllAPP(){
        PackageManager pm = this.getPackageManager();//获得PackageManager对象
        List<ApplicationInfo> infos = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        list.clear();
        for (ApplicationInfo ai : infos) {
            // An empty or missing saved set leaves the list empty.
            if(!auto_care_list.contains(ai.packageName))//只显示在list中存储的应用数据
                continue;
            String app_name = ai.loadLabel(pm).toString();
            // Drops entries whose label equals their package name, which is what loadLabel returns
            // when an app defines no label.
            if(ai.packageName.equals(app_name))
                continue;
            Drawable d = ai.loadIcon(pm);
            if(d == null)
                d = getResources().getDrawable(R.mipmap.ic_launcher);
            Program pr = new Program();
            pr.setIcon(d);
            pr.setName(app_name);
            pr.setPackagename(ai.packageName);
            // Defaults to true, so a saved package with no stored flag counts as enabled.
            pr.setAuto_care_state(setting.getBoolean(ai.packageName,true));//从setting中获取此包名的打开/关闭状态
            list.add(pr);
        }
        // Enabled apps come before disabled ones, then each group is ordered by label with
        // Collator. Given B on, A off and C on, the order is B, C, A.
        Collections.sort(list, new Comparator<Program>() {
            @Override
            public int compare(Program o1, Program o2) {

                boolean b1 = o1.getAuto_care_state();
                boolean b2 = o2.getAuto_care_state();
                if(b1 && !b2)
                    return -1;
                else if(b2 && !b1)
                    return 1;
                String s1 = o1.getName();
                String s2 = o2.getName();
                Collator col = Collator.getInstance();
                return col.compare(s1, s2);
            }
        });
        // Posted from the worker thread; the handler applies it on the UI thread.
        handler.sendEmptyMessage(1);
    }

    class Holder{
        ImageView icon;
        TextView name;
        TextView ticker;
        CheckBox checkBox;
    }



    /**
     * True only when FLAG_SYSTEM is set and FLAG_UPDATED_SYSTEM_APP is not, that is, a
     * preinstalled app with no installed update.
     */
    public boolean isSystemApp(ApplicationInfo ai){
        //返回是否是未更新的系统应用
        if((ai.flags & ApplicationInfo.FLAG_SYSTEM) > 0
                && (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
            return true;
        else
            return false;
    }

    /**
     * setList(null) clears whatever list the adapter holds. After an earlier setList(list), that
     * is the activity's own list.
     */
    class  MyAdapter extends BaseAdapter {
        private List<Program> list = new ArrayList<>();
        public void setList(List<Program> list){
            if(list == null)
                this.list.clear();
            else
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
            // Every call inflates a new row and ignores convertView, so each row gets its own
            // listener bound to the current program.
            Holder holder = new Holder();
            View view = getLayoutInflater().inflate(R.layout.info_auto_care_item,null);
            holder.icon = (ImageView) view.findViewById(R.id.auto_care_item_icon);
            holder.name = (TextView) view.findViewById(R.id.auto_care_item_name);
            holder.ticker = (TextView) view.findViewById(R.id.auto_care_item_ticker);
            holder.checkBox = (CheckBox) view.findViewById(R.id.auto_care_item_check);
            final Program p = list.get(position);
            holder.icon.setImageDrawable(p.getIcon());
            holder.name.setText(p.getName());
            final String pName = p.getPackagename();
            // Checked state is set before the listener is attached, so filling the row writes
            // nothing to preferences.
            holder.checkBox.setChecked(p.getAuto_care_state());
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Updates the Program too, so a redrawn row keeps the new state. Sort order
                    // changes only on the next load.
                    p.setAuto_care_state(isChecked);
                    editor.putBoolean(pName,isChecked);
                    editor.commit();
                }
            });
            return view;
        }
    }

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
