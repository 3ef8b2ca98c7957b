/*
 * Lists installed apps that are not untouched preinstalled ones, with icon, label and total
 * storage size, and lets the user uninstall one from its row. onCreate shows a spinner and starts
 * a worker thread in getAllAPP, which builds and sorts the shared list. It then asks for each
 * package's size through a reflective call whose reply comes back as an APP_DATA broadcast.
 * data_receiver stores each size in usage and counts replies in index. Once every package has
 * answered, or after a 15 s fallback, handler message 1 hides the spinner and gives the list to
 * the adapter.
 */
package com.mivarex.smartcharger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationListActivity extends SwipeBackActivity {


    private MyAdapter adapter;
    private List<Program> list = new ArrayList<>();
    private Map<String,String> usage = new HashMap<String, String>();
    private ListView listView;
    private LinearLayout loading_layout;
    private ImageView loading;
    private Animation operatingAnim;

    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread even
     * when getAllAPP or the receiver posts from elsewhere. Message 1 can arrive twice, from the
     * reply count and from the 15 s delay; both apply the same state.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                loading.clearAnimation();
                loading_layout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // Hands over the activity's own list object, so adapter and activity share it and
                // a later clear in getAllAPP empties what the adapter shows.
                adapter.setList(list);
            }
            else if(msg.what == 2){
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.info_list_toolbar);

        setTitle("Application List");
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


        //获得用户安装的所有应用数据
        adapter = new MyAdapter();
        listView = (ListView) findViewById(R.id.info_list_listview);
        loading_layout = (LinearLayout) findViewById(R.id.info_list_loading_layout);
        loading = (ImageView) findViewById(R.id.info_list_loading);
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        listView.setAdapter(adapter);
        if (operatingAnim != null) {
            loading.startAnimation(operatingAnim);
        }

        // The list stays hidden until handler message 1 arrives.
        loading_layout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        // The package query and the per-package size requests run off the UI thread.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from the uninstall button in MyAdapter. A confirmed uninstall
        // reloads everything so the removed app disappears.
        if(requestCode == 0 && resultCode == RESULT_OK){
            if (operatingAnim != null) {
                loading.startAnimation(operatingAnim);
            }
            loading_layout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getAllAPP();
                }
            }).start();
        }
    }

    /**
     * Runs on a worker thread. It rebuilds list, sorts it by label, then fires one size request
     * per entry. Display waits for the replies.
     */
    public void getAllAPP(){
        PackageManager pm = this.getPackageManager();//获得PackageManager对象
        List<ApplicationInfo> infos = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Both are cleared so a reload drops packages that are gone and their old sizes.
        list.clear();
        usage.clear();
        for (ApplicationInfo ai : infos) {
            //去除系统应用
            String app_name = ai.loadLabel(pm).toString();
            // Preinstalled apps that were never updated are hidden, except those whose label
            // appears in kept_labels.
            if(isSystemApp(ai.flags,app_name))
                continue;
            String packageName = ai.packageName;
            Drawable d = ai.loadIcon(pm);
            // Falls back to the launcher icon when the package yields none.
            if(d == null)
                d = getResources().getDrawable(R.mipmap.ic_launcher);
            Program pr = new Program();
            pr.setIcon(d);
            pr.setName(app_name);
            pr.setPackagename(packageName);
            list.add(pr);
        }
        // Collator orders labels by the device locale's rules rather than by raw character codes.
        Collections.sort(list, new Comparator<Program>() {
            @Override
            public int compare(Program o1, Program o2) {
                String s1 = o1.getName();
                String s2 = o2.getName();
                Collator col = Collator.getInstance();
                return col.compare(s1, s2);
            }
        });
        // Registered before any size request goes out, so no reply broadcast is missed.
        registerReceiver(data_receiver,new IntentFilter(APP_DATA));
        // A fallback reveal after 15000 ms in case replies stop short of list.size(). Sizes that
        // arrive later show once their rows are redrawn, because getView reads usage at draw time.
        handler.sendEmptyMessageDelayed(1,15000);
        for(int i = 0 ;i < list.size(); i++){
            try {
                // A failed reflective call is logged and the loop moves on. That package never
                // broadcasts, so the count stays short and only the 15 s message reveals the list.
                getPkgSize(this,list.get(i).getPackagename());
            }catch (Exception e){
                System.out.println("FAT:");
                e.printStackTrace();
            }
        }
    }

    /**
     * Row views cached in each row's tag so a recycled row skips findViewById.
     */
    class Holder{
        ImageView icon;
        TextView name;
        TextView ticker;
        ImageView but;
    }

    /**
     * Compared to app labels with exact, case-sensitive equals in isSystemApp.
     */
    private String[] kept_labels = {
      "Gmail",
            "Calendar",
            "Mail",
            "Amazon",
            "Android Pay",
            "Briefing",
            "Email",
            "Facebook",
            "Hangouts",
            "Visual Voicemail",
            "YouTube"
    };

    /**
     * True only for a system app with no installed update whose label is not in kept_labels. For
     * example, an untouched preinstalled "YouTube" returns false and stays listed.
     */
    public boolean isSystemApp(int flag,String app_name){
        //返回是否是未更新的系统应用（hard中列出的应用除外）
        if((flag & ApplicationInfo.FLAG_SYSTEM) > 0
                && (flag & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 ){
            for(String s : kept_labels){
                if(s.equals(app_name))
                    return false;
            }
            return true;
        }
        else
            return false;
    }

    class  MyAdapter extends BaseAdapter {
        private List<Program> list = new ArrayList<>();
        public void setList(List<Program> list){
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
            // Inflates and caches views only for a new row; a recycled convertView reuses its
            // Holder.
            if(convertView == null){
                holder = new Holder();
                convertView = getLayoutInflater().inflate(R.layout.info_app_list_item,null);
                holder.icon = (ImageView) convertView.findViewById(R.id.info_app_list_item_icon);
                holder.name = (TextView) convertView.findViewById(R.id.info_app_list_item_name);
                holder.ticker = (TextView) convertView.findViewById(R.id.info_app_list_item_ticker);
                holder.but = (ImageView) convertView.findViewById(R.id.info_app_list_item_but);

                convertView.setTag(holder);
            }else{
                holder = (Holder) convertView.getTag();
            }
            final Program p = list.get(position);
            holder.icon.setImageDrawable(p.getIcon());
            holder.name.setText(p.getName());
            // A package with no size yet, or whose query failed, shows an empty ticker.
            String size = usage.get(p.getPackagename());
            holder.ticker.setText(size != null?size:"");
            // A fresh listener per bind so a recycled row deletes the program it now shows, not
            // the one it showed before.
            holder.but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.DELETE");
                    intent.setData(Uri.parse("package:" + p.getPackagename()));
                    // Request code 0 is what onActivityResult checks to reload the list after an
                    // uninstall; the uninstaller answers RESULT_OK only when asked for a result.
                    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                    startActivityForResult(intent, 0);
                }
            });
            return convertView;
        }
    }

    /**
     * Counts every APP_DATA reply, success or failure. With 3 apps, the third reply raises index
     * to 3, which unregisters the receiver, resets the count and sends message 1.
     */
    private BroadcastReceiver data_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(index < list.size()){
                String data = intent.getStringExtra("size");
                String pkg_name = intent.getStringExtra("pkg_name");
                // The literal "null" is the failure marker sent by getPkgSize, so failed queries
                // are counted but not stored.
                if(!data.equals("null")){
                    try {
                        usage.put(pkg_name,data);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
            index++;
            if(index >= list.size()){
                unregisterReceiver(data_receiver);
                index = 0;
                handler.sendEmptyMessage(1);
            }
        }
    };

    /**
     * Reply counter shared by data_receiver. It returns to 0 after a full round so a reload counts
     * from scratch.
     */
    private int index = 0;

    /**
     * The same action is used both to send each size reply and to filter for it.
     */
    private static final String APP_DATA = "com.mivarex.smartcharger.action.APP_LIST_DATA";

    //获取应用程序的数据内存和缓存
    public static void getPkgSize(final Context context, final String pckName) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // getPackageSizeInfo is not public PackageManager API, so it is found by reflection. If it
        // is absent, getMethod throws NoSuchMethodException and the caller's catch absorbs it.
        Method method = PackageManager.class.getMethod("getPackageSizeInfo",String.class, IPackageStatsObserver.class);
        // The observer answers later, not before invoke returns. Turning the answer into a
        // broadcast lets data_receiver handle it on the main thread.
        method.invoke(context.getPackageManager(), pckName, new IPackageStatsObserver.Stub() {

            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                if(succeeded ){
                    //将原始的数据转换成我们看起来好看一点的数据
                    String size = Formatter.formatFileSize(context,pStats.codeSize+pStats.dataSize+
                            pStats.externalDataSize+pStats.externalCodeSize+
                            pStats.externalMediaSize+pStats.externalObbSize);
                    Intent i = new Intent(APP_DATA);
                    i.putExtra("size", size);
                    i.putExtra("pkg_name",pckName);
                    context.sendBroadcast(i);
                }
                else{
                    Intent i = new Intent(APP_DATA);
                    i.putExtra("size", "null");
                    i.putExtra("pkg_name",pckName);
                    context.sendBroadcast(i);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        try {
            // Wrapped because the receiver may already be unregistered after a full round, and
            // unregistering twice throws.
            unregisterReceiver(data_receiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
