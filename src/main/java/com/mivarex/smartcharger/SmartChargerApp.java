/*
 * Holds process-wide state for the app and exposes it through one static instance that onCreate
 * publishes. This state includes connection status, Wi-Fi data, the firmware cache path and a
 * shared upgrade dialog. Some setters do more than store a value: setSocketConnectStatus and
 * setFwFileReady delete cached JSON, change the dialog's type or send broadcasts before saving the
 * new value. An inner lifecycle listener counts started activities to track whether the app is in
 * the foreground and which activity started last. Helpers query and re-toggle the notification
 * listener service, and BroadcastMessage collects the intent action names the components exchange.
 */
package com.mivarex.smartcharger;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.mivarex.smartcharger.Bean.MyWifiInfo;
import com.mivarex.smartcharger.Bean.SCInfo;
import com.mivarex.smartcharger.Bean.SyncData;
import com.mivarex.smartcharger.DataProvider.JsonResolver;
import com.mivarex.smartcharger.SocketServer.SmartChargerSocketServer;
import com.mivarex.smartcharger.Widget.AutoCareUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SmartChargerApp extends Application {
    public static final String m_Sc_FirmWare_Url = "https://updates.example/SC200/IMAGES/Last_SC_Image";
    public static final int SOCKET_SERVER_DEFAULT_PORT = 22222;
    // Only this app, or one signed by its key, may send the broadcasts that the services act on
    public static final String PERMISSION_INTERNAL = "com.mivarex.smartcharger.permission.INTERNAL";

    /**
     * These start at 0 and 3 and are only stored and returned here, with no range check on the
     * setters.
     */
    private int mBleConnection = 0;
    private int mInternetStatus = 3;

    /**
     * Created eagerly, so the getters return these objects until a setter passes null. The getters
     * hand out the live objects, so changes made by callers are seen by everyone.
     */
    private List<MyWifiInfo> m_wifi_list = new ArrayList<MyWifiInfo>();
    private SCInfo scInfo = new SCInfo();
    private MyLog myLog;                       //log记录类
    private SyncData syncData = new SyncData();
    private MyWifiInfo wifiInfo = new MyWifiInfo();

    private int SocketConnectStatus = 0;

    //本地存放目录
    private String m_sc_fw_dir = null;

    /**
     * Both statics are filled in onCreate, so getAppContext and getApp return null if called
     * before the application object has been created.
     */
    private static Context s_context = null;
    private static SmartChargerApp s_app = null;

    private Boolean m_bFwFileReady = false;

    //get some battery info
    private String remaining_time = null;
    private boolean isAppFront = false;
    private boolean nightlight_status;                  // nightlight开启状态
    //顶层Activity
    private Activity topActivity;
    //JSON数据是否就绪
    private boolean json_ready = false;

    /**
     * There is one dialog for the whole process. The socket and firmware setters set its type to
     * 2, 3 or 4, or clear it, so any screen that shows it sees the state driven from here.
     */
    private SCUpgradeDialog upgradeDialog = new SCUpgradeDialog();

    @Override
    public void onCreate() {
        super.onCreate();
        // These are set first so that code started later in this method, such as the crash
        // handler, can already reach the app through the statics.
        s_context = getApplicationContext();
        s_app = this;

        //创建缓存文件夹
        String dirName = Environment.getExternalStorageDirectory() + "/SC_cache/";
        // mkdir creates only the last directory and its result is not checked. The firmware path
        // below is set either way and ends in SC_cache/last_firmware under external storage.
        File f = new File(dirName);
        if (!f.exists()) {
            f.mkdir();
        }
        m_sc_fw_dir = dirName + "last_firmware";
        // Only activities started after this registration are counted by the listener.
        registerActivityLifecycleCallbacks(new ActivityLifecycleListener());

        //注册异常捕获器
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init();
    }

    public boolean checkNotificationSetting() {
        String enabled = Settings.Secure.getString(this.getContentResolver(),
                "enabled_notification_listeners");
        String packageName = this.getPackageName();
        // The secure setting lists the enabled listener components. The check is a plain substring
        // match on the package name, and a null setting gives false.
        if (enabled != null && enabled.contains(packageName)) {
            return true;
        } else {
            return false;
        }
    }

    public String isNLServiceCrashed() {
        ActivityManager manager =
                ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        // Walks the running services and stops at the first entry whose class is NLService. A
        // crashCount above zero gives "crash", otherwise "running". A null list or no match gives
        // "not find".
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager.getRunningServices(Integer.MAX_VALUE);
        ActivityManager.RunningServiceInfo serviceInfo = null;
        if (runningServiceInfos != null) {
            Iterator<ActivityManager.RunningServiceInfo> iterator = runningServiceInfos.iterator();
            while (iterator.hasNext()) {
                serviceInfo = iterator.next();
                if (NLService.class.getName().equals(serviceInfo.service.getClassName())) {
                    if (serviceInfo.crashCount > 0) {
                        return "crash";
                    } else {
                        return "running";
                    }
                }
            }
        } else {
            return "not find";
        }
        return "not find";
    }

    public static void toggleNotificationListenerService(Context context) {
        System.out.println("toggleNotificationListenerService");
        PackageManager pm = context.getPackageManager();
        // The component is disabled first and then enabled, so it always ends enabled.
        // DONT_KILL_APP keeps this process alive across both changes.
        pm.setComponentEnabledSetting(new ComponentName(context, NLService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(context, NLService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static Context getAppContext() {
        return s_context;
    }

    public static SmartChargerApp getApp() {
        return s_app;
    }


    public boolean isAppFront() {
        return isAppFront;
    }

    public void setAppFrontGround(boolean appFront) {
        isAppFront = appFront;
    }


    public int getBleConnection() {
        return mBleConnection;
    }

    public void setBleConnection(int mBleConnection) {
        this.mBleConnection = mBleConnection;
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    public int getInternetStatus() {
        return mInternetStatus;
    }

    public void setInternetStatus(int mInternetStatus) {
        this.mInternetStatus = mInternetStatus;
    }

    public boolean getNightlight_status() {
        return nightlight_status;
    }

    public void setNightlight_status(boolean nightlight_status) {
        this.nightlight_status = nightlight_status;
    }

    public SCInfo getScInfo() {
        return scInfo;
    }


    public SyncData getSyncData() {
        return syncData;
    }

    public String getScFwDir() {
        return m_sc_fw_dir;
    }

    public void setFwFileReady(Boolean value) {
        // A null argument throws on unboxing here, before any state changes. True sets dialog type
        // 4. False broadcasts REMOVE_MENU_UPGRADE_ICON and clears the dialog. The flag is stored
        // after either branch.
        if (value) {
            upgradeDialog.setType(4);
        } else {
            sendBroadcast(new Intent(BroadcastMessage.REMOVE_MENU_UPGRADE_ICON));
            upgradeDialog.clear();
        }
        this.m_bFwFileReady = value;
    }

    public Boolean getFwFileReady() {
        return this.m_bFwFileReady;
    }


    public int getSocketConnectStatus() {
        return SocketConnectStatus;
    }

    /**
     * Only STATUS_RUNNING means connected. Every other value is handled as a disconnect, which
     * deletes the cached JSON and sets dialog type 2.
     */
    public void setSocketConnectStatus(int socketConnectStatus) {
        if (socketConnectStatus != SmartChargerSocketServer.STATUS_RUNNING) {
            JsonResolver.deleteJson();
            upgradeDialog.setType(2);
        } else {
            // On connect, the auto care flag is read from the private preferences file
            // auto_care_setting, key auto_care_state, defaulting to false. When it is on,
            // background clearing runs before the dialog is reset to type 3 and the connected
            // broadcast is sent.
            SharedPreferences autoCarePreferences = getSharedPreferences("auto_care_setting", MODE_PRIVATE);
            boolean auto_care_state = autoCarePreferences.getBoolean("auto_care_state", false);
            if (auto_care_state) {
                AutoCareUtil.clearBackGround(getAppContext());
            }
            //设备刚连接状态 ， 初始化下载按钮状态
            upgradeDialog.setType(3);
            sendBroadcast(new Intent(BroadcastMessage.ACTION_SOCKET_SERVER_CONNECTED));
        }
        // The new status is stored only after the side effects above. Nothing compares it with the
        // current value, so passing the same status twice repeats the JSON deletion or the
        // broadcast.
        SocketConnectStatus = socketConnectStatus;
    }

    public MyWifiInfo getWifiInfo() {
        return wifiInfo;
    }

    public void setWifiInfo(MyWifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
    }

    public List<MyWifiInfo> getM_wifi_list() {
        return m_wifi_list;
    }

    public void setM_wifi_list(List<MyWifiInfo> m_wifi_list) {
        this.m_wifi_list = m_wifi_list;
    }

    public SCUpgradeDialog getUpgradeDialog() {
        return upgradeDialog;
    }

    public boolean isJson_ready() {
        return json_ready;
    }

    public void setJson_ready(boolean json_ready) {
        this.json_ready = json_ready;
    }

    public MyLog getMyLog() {
        // Created on first use and reused afterwards. onTerminate also goes through this getter.
        if (myLog == null) {
            myLog = new MyLog();
        }
        return myLog;
    }

    public String getRemaining_time() {
        return remaining_time;
    }

    public void setRemaining_time(String remaining_time) {
        this.remaining_time = remaining_time;
    }

    @Override
    public void onTerminate() {
        // The log is closed before the superclass call.
        getMyLog().close();
        super.onTerminate();
    }

    /**
     * Activity生命周期监听器
     */
    class ActivityLifecycleListener implements ActivityLifecycleCallbacks {
        /**
         * This counts started activities minus stopped ones. When one activity opens another, the
         * new one starts before the old one stops. The count goes 1, 2, 1 and never reaches zero,
         * so the app stays in the foreground across the switch.
         */
        private int refCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            refCount++;
            setAppFrontGround(true);
            // This follows the most recently started activity. Stopping does not clear it, so
            // after the app goes to the background it still holds the last activity started.
            topActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            refCount--;
            // The app is marked as background only when every counted activity has stopped.
            if (refCount == 0) {
                setAppFrontGround(false);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Broadcast Message
     */
    public class BroadcastMessage {
        /**
         * These are compile-time constants, so they are used as BroadcastMessage.NAME without any
         * instance of this inner class. The names in this first group share the bluetooth.le
         * prefix.
         */
        public static final String ACTION_GATT_CONNECTED = "com.mivarex.smartcharger.bluetooth.le.ACTION_GATT_CONNECTED";
        public static final String ACTION_GATT_DISCONNECTED = "com.mivarex.smartcharger.bluetooth.le.ACTION_GATT_DISCONNECTED";
        public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.mivarex.smartcharger.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
        public static final String ACTION_GATT_CONNECTING = "com.mivarex.smartcharger.bluetooth.le.ACTION_GATT_CONNECTING";
        public static final String ACTION_DATA_AVAILABLE = "com.mivarex.smartcharger.bluetooth.le.ACTION_DATA_AVAILABLE";
        public static final String BLUETOOTH_NOT_SUPPORT = "com.mivarex.smartcharger.bluetooth.le.NOT_SUPPORT";
        public static final String BLUETOOTH_OFF = "com.mivarex.smartcharger.bluetooth.le.BLUETOOTH_OFF";
        public static final String BLUETOOTH_ON = "com.mivarex.smartcharger.bluetooth.le.BLUETOOTH_ON";
        public static final String EXTRA_DATA = "com.mivarex.smartcharger.bluetooth.le.EXTRA_DATA";

        public static final String ACTION_POWER_RANK_CHANGE_INFO = "com.mivarex.smartcharger.action.POWER_RANK_CHANGE_INFO";
        /**
         * Wi-Fi requests, responses and network state updates exchanged with the charger.
         */
        public static final String REQ_WIFI = "com.mivarex.smartcharger.action.REQ_WIFI";
        public static final String SET_WIFI = "com.mivarex.smartcharger.action.SET_WIFI";
        public static final String REQ_WIFI_STATE = "com.mivarex.smartcharger.action.REQ_WIFI_STATE";
        public static final String RES_WIFI = "com.mivarex.smartcharger.action.RES_WIFI";
        public static final String UPDATE_SC_NETWORK_STATE = "com.mivarex.smartcharger.action.UPDATE_SC_NETWORK_STATE";

        public static final String ACTION_BATTERY_CHANGE_INFO = "com.mivarex.smartcharger.action.BATTERY_CHANGE_INFO";

        public static final String SMARTCHARGER_INFO = "com.mivarex.smartcharger.action.SMARTCHARGER_INFO";
        public static final String POWER_CHANGED = "com.mivarex.smartcharger.action.POWER_CHANGED";

        public static final String SC_RESET = "com.mivarex.smartcharger.action.SC_RESET";
        public static final String DEVICE_CONNECTING = "com.mivarex.smartcharger.action.DEVICE_CONNECTING";
        public static final String DEVICE_DISCONNECT = "com.mivarex.smartcharger.action.DEVICE_DISCONNECT";
        /**
         * These are the socket server actions. ACTION_SOCKET_SERVER_CONNECTED is the one
         * setSocketConnectStatus sends when the status becomes STATUS_RUNNING.
         */
        public static final String ACTION_SOCKET_SERVER_RESTART = "com.mivarex.smartcharger.action.SOCKET_SERVER_RESTART";
        public static final String ACTION_SOCKET_SERVER_START = "com.mivarex.smartcharger.action.SOCKET_SERVER_START";
        public static final String ACTION_SOCKET_SERVER_STOP = "com.mivarex.smartcharger.action.SOCKET_SERVER_STOP";
        public static final String ACTION_SOCKET_SERVER_HANDLE_COMMAND = "com.mivarex.smartcharger.action.SOCKET_SERVER_HANDLE_COMMAND";
        public static final String ACTION_SOCKET_SERVER_SEND_COMMAND = "com.mivarex.smartcharger.action.SOCKET_SERVER_SEND_COMMAND";
        public static final String ACTION_SOCKET_SERVER_CONNECTED = "com.mivarex.smartcharger.action.ACTION_SOCKET_SERVER_CONNECTED";
        public static final String ACTION_JSON_READY = "com.mivarex.smartcharger.action.JSON_READY";
        /**
         * There are separate names for a posted notification, a single removal and removal of all
         * notifications.
         */
        public static final String ACTION_NOTIFICATION_POST = "com.mivarex.smartcharger.action.Notification_Posted";
        public static final String ACTION_NOTIFICATION_REMOVE = "com.mivarex.smartcharger.action.Notification_Removed";
        public static final String ACTION_NOTIFICATION_REMOVE_ALL = "com.mivarex.smartcharger.action.Notification_Remove_All";
        public static final String ACTION_NOTIFICATION_REMOVE_ONE = "com.mivarex.smartcharger.action.Notification_Remove_One";

        //Android 端夜灯模式设置的广播
        public static final String SET_NIGHTLIGHT = "com.mivarex.smartcharger.home.SET_NIGHTLIGHT";
        public static final String SHOW_CONNECTED_CHARGER = "com.mivarex.smartcharger.home.SHOW_CONNECTED_CHARGER";
        //收到服务器中返回的夜灯状态
        public static final String NIGHTLIGHT_CLOSE = "com.mivarex.smartcharger.home.NIGHTLIGHT_CLOSE";

        public static final String NEED_POP_UP = "com.mivarex.smartcharger.action.NEED_POP_UP";
        public static final String POP_UP_DISMISS = "com.mivarex.smartcharger.action.POP_UP_DISMISS";

        public static final String DOWNLOAD_SC_FW_RESULT = "com.mivarex.smartcharger.action.DOWNLOAD_SC_FW_RESULT";
        /**
         * setFwFileReady sends this when it is called with false.
         */
        public static final String REMOVE_MENU_UPGRADE_ICON = "com.mivarex.smartcharger.action.REMOVE_MENU_UPGRADE_ICON";

        public static final String GLOBAL_CHANGED = "com.mivarex.smartcharger.action.GLOBAL_CHANGED";
        //check firmware upgrade
        public static final String UPGRADE_CHECK = "com.mivarex.smartcharger.action.UPGRADE_CHECK";
        /**
         * After UPGRADE_CHECK, these carry the download request, the upgrade progress and the
         * result actions.
         */
        public static final String UPGRADE_DOWNLOAD = "com.mivarex.smartcharger.action.UPGRADE_DOWNLOAD";
        public static final String UPGRADING_PERCENT = "com.mivarex.smartcharger.action.UPGRADING_PERCENT";
        public static final String UPGRADING_RESULT = "com.mivarex.smartcharger.action.UPGRADING_RESULT";
        public static final String UPGRADING_TRANSFER_RESULT = "com.mivarex.smartcharger.action.UPGRADING_TRANSFER_RESULT";

        /**
         * Each GET_HOTSPOT and SET_HOTSPOT action has a matching _SUCCESS name used for the reply.
         */
        public static final String GET_HOTSPOT = "com.mivarex.smartcharger.action.GET_HOTSPOT";
        public static final String SET_HOTSPOT = "com.mivarex.smartcharger.action.SET_HOTSPOT";
        public static final String GET_HOTSPOT_SUCCESS = "com.mivarex.smartcharger.action.GET_HOTSPOT_SUCCESS";
        public static final String SET_HOTSPOT_SUCCESS = "com.mivarex.smartcharger.action.SET_HOTSPOT_SUCCESS";
        public static final String GET_SMARTCHARGER_INFO = "com.mivarex.smartcharger.action.GET_SMARTCHARGER_INFO";

        public static final String SEND_PHOTO_VIDEO_SIZE = "com.mivarex.smartcharger.action.SEND_PHOTO_VIDEO_SIZE";
        public static final String SERVER_STATE = "com.mivarex.smartcharger.action.SERVER_STATE";
    }

}
