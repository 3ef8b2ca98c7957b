/*
 * Builds a JSON list of the installed non-system apps, with their code and data sizes, and writes
 * it to pkgList.json under SC_cache on external storage. The constructor snapshots the installed
 * apps and running processes once; start() clears the old file, registers data_receiver and begins
 * walking appList from index. For each non-system app, getPkgSize asks the package manager by
 * reflection for its sizes, and the callback rebroadcasts them as JSON_APP_DATA; data_receiver
 * turns each reply into an entry for the app at index, then advances. Replies carry no package
 * name, so they are matched to apps by index alone and only one request is outstanding at a time.
 * After the last app the file is written, the ready flag set, the receiver unregistered, state
 * reset and JSON_READY broadcast.
 */
package com.mivarex.smartcharger.DataProvider;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.RemoteException;

import com.mivarex.smartcharger.SmartChargerApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppJsonProvider {
    /**
     * Root object; after a finished scan it holds one key, PkgList, with Num and PkgArray. start()
     * does not clear it, so each finished scan replaces that key.
     */
    private JSONObject pkgList;
    /**
     * Entries gathered in the current scan. write_to_file swaps in a fresh array only after a
     * successful write.
     */
    private JSONArray pkgArray;
    private PackageManager pm;
    /**
     * Snapshot taken once in the constructor, so apps installed later are not seen by this
     * instance.
     */
    private List<ApplicationInfo> appList;
    /**
     * Replaced in the constructor by the running-process list; used only to set RunningStatus.
     */
    private List<ActivityManager.RunningAppProcessInfo> runningList = new ArrayList<ActivityManager.RunningAppProcessInfo>(); //返回正在运行的app
    /**
     * Position in appList of the app whose size reply is pending. It is also 0 while the size of
     * the first app is asked for, so start() is guarded by scanning.
     */
    private int index = 0;
    /**
     * Set by start() and cleared by either finish sequence or by an exception inside start().
     */
    private boolean scanning = false;
    private int package_count = 0;
    private Context context;

    /**
     * Shared with JsonResolver.deleteJson. The directory is not created here, and FileOutputStream
     * throws if it does not exist, which ends up in the write-failed branch.
     */
    public static final String filePath = Environment.getExternalStorageDirectory() + "/SC_cache/";
    public static final String fileName = "pkgList.json";
    /**
     * Action for the internal broadcast that carries one app's sizes from the stats callback to
     * data_receiver.
     */
    private static final String APP_DATA = "com.mivarex.smartcharger.action.JSON_APP_DATA";


    public AppJsonProvider(Context context) {
        this.context = context;
        //创建需要写入的jsonobject
        pkgList = new JSONObject();
        pkgArray = new JSONArray();
        pm = context.getPackageManager(); //获得pagckagemanager对象
        appList = pm.getInstalledApplications(PackageManager.GET_META_DATA); //获得已安装的应用程序信息（含meta-data）
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        runningList = am.getRunningAppProcesses(); //获得正在运行的程序列表
    }

    //开始生成json字串
    public synchronized void start() {
        // A call made while a scan is in progress does nothing.
        if (!scanning) {
            // Set before any work, and the method is synchronized on this instance, so a second
            // caller sees the scan as active.
            scanning = true;
            try {
                 remove_file();
                IntentFilter intentFilter = new IntentFilter(APP_DATA);
                // Registered before the first size request so that the reply cannot arrive
                // unheard.
                context.registerReceiver(data_receiver, intentFilter);
                System.out.println("AppJsonProvider: start");
                if (appList.size() != 0) {
                    skipSystemApp();
                }
            }catch (Exception e) {
                e.printStackTrace();
                // Clearing the flag lets a later start() retry after, for example, the reflection
                // lookup fails.
                scanning = false;
            }

        }
    }

    /**
     * Walks appList from index past system apps: the first app without FLAG_SYSTEM gets a size
     * request, and the walk pauses until data_receiver handles the reply; if the list runs out,
     * the scan finishes here. Each skipped system app adds one recursion level. For example, with
     * appList = [system, system, user], index goes 0, 1, 2 and the request is for the third app.
     */
    private void skipSystemApp() throws Exception{
        ApplicationInfo temp = appList.get(index);
        //判断是否为非系统预装的应用程序
        if((temp.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            //获取该应用程序的App size和数据size，结果通过广播返回
            getPkgSize(context, temp.packageName);
        } else {
            index++;
            if (index < appList.size()) skipSystemApp();
            else  {
                // Reached when the list ends on a system app. This is the same finish sequence as
                // in data_receiver: write the file, set the ready flag once it is written,
                // unregister, reset the counters, then broadcast JSON_READY.
                try {
                    JSONObject pkgFlag_json = new JSONObject();
                    //存入系统安装的app数量，不包括系统应用
                    pkgFlag_json.put("Num", pkgArray.length());
                    pkgFlag_json.put("PkgArray", pkgArray);
                    pkgList.put("PkgList", pkgFlag_json);
                    write_to_file();
                    SmartChargerApp.getApp().setJson_ready(true);
                } catch (Exception e) {
                    System.out.println("AppJsonProvider: write json file failed");
                    e.printStackTrace();
                }

                context.unregisterReceiver(data_receiver);

                // Ending the scan lets start() run a new one.
                index = 0;
                package_count = 0;
                scanning = false;
                //写入文件后发送广播
                Intent json_ready = new Intent("com.mivarex.smartcharger.action.JSON_READY");
                context.sendBroadcast(json_ready);
            }
        }
    }

    /**
     * Writes pkgList as one JSON text, replacing any existing file of that name. getBytes()
     * encodes with the platform default charset.
     */
    private void write_to_file() throws IOException {
        File outFile = new File(filePath + fileName);
        FileOutputStream out = new FileOutputStream(outFile);
        byte[] jsonByte = pkgList.toString().getBytes();
        System.out.println("AppJsonProvider: start write json file");
        out.write(jsonByte);
        out.flush();
        out.close();
        System.out.println("AppJsonProvider: write json file success");
        // pkgList still refers to the old array, so the written entries stay readable through
        // getPkgListJson() while the next scan fills the new one.
        pkgArray = new JSONArray();
    }
    //添加删除接口
    public void remove_file() {
        try {
            File outFile = new File(filePath + fileName);
            if (outFile.exists()) {
                if (outFile.delete()) {
                    System.out.println("AppJsonProvider: delete json file");
                }
            } else {
                System.out.println("AppJsonProvider: json file is not exist");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //对外提供的接口，返回JsonObject对象
    public JSONObject getPkgListJson() {
        // Returns the live object, which is empty before the first finished scan and changes when
        // later scans finish.
        return pkgList;
    }

    //对于一个app，获取其相关的信息，写入json对象
    private JSONObject getAppInfoJson(ApplicationInfo ai, long data, long app) throws Exception
    {
        // Sizes and versionCode are stored as strings, and RunningStatus as 1 or 0. getPackageInfo
        // throws NameNotFoundException if the package was removed after the snapshot;
        // data_receiver then drops that entry and moves on.
        JSONObject appJson = new JSONObject();
        PackageInfo pi =  pm.getPackageInfo(ai.packageName, 0);
        appJson.put("Name", ai.loadLabel(pm).toString().trim());
        appJson.put("Uid", ai.uid);
        appJson.put("Version", pi.versionCode+"");
        appJson.put("AppSize", app+"");
        appJson.put("UserDataSize", data + "");
        appJson.put("InstallerName", ai.packageName);
        // Matches by uid, not package name, so apps that share a uid all count as running when any
        // of their processes runs.
        int temp = 0;
        for (int i = 0 ; i< runningList.size(); i++){
            ActivityManager.RunningAppProcessInfo info = runningList.get(i);
            if(info.uid == ai.uid) {
                temp = 1;
            }
        }
        appJson.put("RunningStatus", temp);
        appJson.put("PowerConsumption", "0");
        return appJson;
    }
    /**
     * Calls PackageManager.getPackageSizeInfo through reflection because it is not part of the
     * public API. The observer's callback runs on a binder thread and forwards dataSize and
     * codeSize as JSON_APP_DATA extras. A reply is broadcast whatever the succeeded flag is, so
     * each request yields exactly one reply and the scan advances.
     */
    public static void getPkgSize(final Context context, String pkg) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> clazz = PackageManager.class;
        Method method = clazz.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
        method.invoke(context.getPackageManager(), pkg, new IPackageStatsObserver.Stub() {
            @Override
            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                long data = pStats.dataSize; //用户数据
                long app = pStats.codeSize; //App size
                // No package name is attached; the receiver pairs the reply with the app at index.
                Intent appInfo = new Intent(APP_DATA);
                appInfo.putExtra("data", data);
                appInfo.putExtra("app", app);
                context.sendBroadcast(appInfo);
            }
        });
    }

    /**
     * Runs on the main thread for each JSON_APP_DATA broadcast. It adds an entry for the app at
     * index, advances index, and then either requests the next non-system app or finishes the
     * scan. An entry that fails to build is dropped, but the scan still moves on.
     */
    BroadcastReceiver data_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against a reply that arrives after index has passed the end of the list.
            if (index < appList.size()) {
                long data = intent.getLongExtra("data",0);
                long app = intent.getLongExtra("app", 0);
                try {
                    JSONObject appJson = getAppInfoJson(appList.get(index), data, app);
                    pkgArray.put(appJson);
                    // Pauses the receiving thread for 100 ms per app; for example, 50 user apps
                    // add about 5 s to a scan.
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            index++;
            if (index < appList.size())
                try {
                    skipSystemApp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            else {

                try {
                    JSONObject pkgFlag_json = new JSONObject();
                    //存入系统安装的app数量，不包括系统应用
                    pkgFlag_json.put("Num", pkgArray.length());
                    pkgFlag_json.put("PkgArray", pkgArray);
                    pkgList.put("PkgList", pkgFlag_json);
                    write_to_file();
                    SmartChargerApp.getApp().setJson_ready(true);
                } catch (Exception e) {
                    System.out.println("AppJsonProvider: write json file failed");
                    e.printStackTrace();
                }

                context.unregisterReceiver(data_receiver);

                // Resetting index lets the next start() begin again at the first app.
                index = 0;
                package_count = 0;
                scanning = false;
                //写入文件后发送广播
                Intent json_ready = new Intent("com.mivarex.smartcharger.action.JSON_READY");
                // Sent whether or not the write succeeded, while the ready flag above is set only
                // on success.
                context.sendBroadcast(json_ready);
            }
        }
    };
}
