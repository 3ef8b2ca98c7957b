/*
 * Runs in the background to estimate the remaining battery time, supervise the socket server and
 * download charger firmware. The remaining time comes from discharge readings in
 * battery_level_list and is published through SmartChargerApp. Socket-server work is driven by
 * internal broadcasts that ServiceReceiver routes to the do_socket_server_* methods, which share
 * m_socket_server and m_command_handler. onStartCommand's START broadcast is what first brings the
 * server up. A Timer-driven PollingTask records every ANR or crashed process into the
 * "anr_setting" preferences, which onCreate wipes after a reboot.
 */
package com.mivarex.smartcharger;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.mivarex.smartcharger.BLE.BluetoothLeService;
import com.mivarex.smartcharger.Bean.Program;
import com.mivarex.smartcharger.SocketServer.SCSCommand;
import com.mivarex.smartcharger.SocketServer.SCSCommandHandler;
import com.mivarex.smartcharger.SocketServer.SmartChargerSocketServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SmartChargerService extends Service
{
    // ----------------------------------------------------
    // 常量声明
    public static final String TAG = "SmartChargerService";
    // ----------------------------------------------------
    // 变量声明
    private Context m_context = null;
    /**
     * Routes the socket-server, upgrade and info broadcasts. It is only registered in onCreate and
     * only unregistered in onDestroy.
     */
    private ServiceReceiver m_receiver = null;
    /**
     * Stays null below API 21, so onDestroy must null-check it before unregistering.
     */
    private PowerSaveReceiver p_receiver = null;
    /**
     * Null means the server is stopped. do_socket_server_start only builds a new one when this is
     * null, so repeated START broadcasts do not stack servers.
     */
    private SmartChargerSocketServer m_socket_server = null;
    private SCSCommandHandler m_command_handler = null;

    /**
     * Runs PollingTask on its own thread every polling_interval milliseconds, from onCreate until
     * onDestroy cancels it.
     */
    private Timer pollingtimer = null;
    private int polling_interval = 3000;
    private ActivityManager am;
    /**
     * Both lists are only ever cleared by PollingTask, never filled, so they stay empty.
     */
    private List<Program> ANR_list = null;
    private List<Program> Crash_list = null;
    private SharedPreferences setting;
    private SharedPreferences.Editor editor;
    private Date date = null;
    /**
     * Alternates a discharge level and the wall-clock time it was first seen, so even indexes are
     * levels and odd indexes are timestamps. The list is emptied whenever the device stops
     * discharging.
     */
    private List<Long> battery_level_list = new ArrayList<>();
    private SoundPool soundPool;

    /**
     * Called with the battery's current state as soon as it is registered, and again on every
     * change. It turns successive discharge levels into a remaining-time string.
     */
    private BroadcastReceiver SCBatteryChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", -1);
            int rawlevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            long level = 0;
            if (rawlevel >= 0 && scale > 0) {
                // Normalises to a percentage: level 150 on scale 300 gives 50. Missing extras (-1)
                // leave the level at 0.
                level = (rawlevel * 100) / scale;
            }
            if (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                // Only a level not seen before is recorded, so each percentage step is stamped
                // once with the time it was first reached.
                if (!battery_level_list.contains(level)) {
                    // List holds (level, timestamp) pairs, at most four of them
                    battery_level_list.add(level);
                    battery_level_list.add((new Date()).getTime());
                    int size = battery_level_list.size();
                    if (size > 8) {
                        // The timestamp at index 1 is removed before the level at index 0, because
                        // removing index 0 first would shift the timestamp into index 0. This
                        // drops the oldest pair, keeping four pairs.
                        battery_level_list.remove(1);
                        battery_level_list.remove(0);
                        size = size - 2;
                    }
                    // The estimate needs at least two pairs and a real drop since the oldest one.
                    // The drop check guarantees up_level is positive before the division.
                    if (size >= 4 && battery_level_list.get(0) > level) {
                        long prev_level = battery_level_list.get(0);
                        long prev_time = battery_level_list.get(1);
                        long latest_level = battery_level_list.get(size - 2);
                        long latest_time = battery_level_list.get(size - 1);
                        long up_level = prev_level - latest_level;
                        long up_time = latest_time - prev_time;
                        // Levels left until the battery reaches 1%
                        long diff_level = latest_level - 1;
                        // Milliseconds per level is divided first, using integer division, and
                        // then multiplied by the levels left. Example: oldest 80% at T, latest 78%
                        // at T+600000 gives 300000 per level × 77 = 23100000 ms, which formatTime
                        // renders as "6 hours 25 mins".
                        long remaining_time = up_time / up_level * diff_level;
                        String remaining_time_ft = formatTime(remaining_time);
                        SmartChargerApp.getApp().setRemaining_time(remaining_time_ft);
                    }
                }
            } else {
                // Charging, full or unknown status resets the history, so a new discharge starts a
                // fresh estimate and the published time is cleared.
                if (battery_level_list.size() > 0) {
                    battery_level_list.clear();
                    SmartChargerApp.getApp().setRemaining_time(null);
                }
            }
        }
    };

    /**
     * Created on the thread that constructs the service and receives PollingTask's summary codes:
     * 1 for ANR only, 2 for crash only, 3 for both, 0 for neither. None of the cases acts on the
     * code.
     */
    private Handler handle = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){

                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;

            }
            super.handleMessage(msg);
        }

    };
    // ----------------------------------------------------
    // Service的override函数
    /**
     * 执行service的初始化工作
     */
    public void onCreate()
    {
        super.onCreate();

        Log.v(TAG, "Service onCreate");

        // 初始化变量
        m_context = getApplicationContext();
        //注册Receiver
        m_receiver = new ServiceReceiver();
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction("com.mivarex.smartcharger.action.SOCKET_SERVER_START");
        intent_filter.addAction("com.mivarex.smartcharger.action.SOCKET_SERVER_STOP");
        intent_filter.addAction("com.mivarex.smartcharger.action.SOCKET_SERVER_SEND_COMMAND");
        intent_filter.addAction("com.mivarex.smartcharger.action.SOCKET_SERVER_RESTART");
        intent_filter.addAction("com.mivarex.smartcharger.action.SOCKET_SERVER_HANDLE_COMMAND");
        intent_filter.addAction("com.mivarex.smartcharger.action.UPGRADE_DOWNLOAD");
        intent_filter.addAction("com.mivarex.smartcharger.action.SMARTCHARGER_INFO");
        // Only senders holding SmartChargerApp.PERMISSION_INTERNAL can deliver these actions.
        registerReceiver(m_receiver, intent_filter, SmartChargerApp.PERMISSION_INTERNAL, null);

        // ACTION_POWER_SAVE_MODE_CHANGED exists only from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            p_receiver = new PowerSaveReceiver();
            IntentFilter powersave_intentFilter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            registerReceiver(p_receiver, powersave_intentFilter);
        }

        IntentFilter battery_intentFilter = new IntentFilter();
        battery_intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(SCBatteryChangeReceiver, battery_intentFilter);

        ANR_list = new ArrayList<>();
        Crash_list = new ArrayList<>();
        am = (ActivityManager)getSystemService(Service.ACTIVITY_SERVICE);
        setting = getSharedPreferences("anr_setting", Context.MODE_PRIVATE);
        editor = setting.edit();
        pollingtimer = new Timer();
        // A delay of 0 makes the first poll run immediately on the timer thread.
        pollingtimer.schedule(new PollingTask(), 0, polling_interval);

        // Clear the stored records once the device has rebooted
        long reboot_time = SystemClock.elapsedRealtime();
        long now = new Date().getTime();
        // Defaults to now on first run, so the gap is 0 and nothing is cleared.
        long up_time = setting.getLong("up_time", now);
        // clear() applies before the put of the same commit, so up_time survives it
        if(now - up_time > reboot_time) {
            editor.clear();
        }
        editor.putLong("up_time", now);
        editor.commit();

    }

    /**
     * 主要的工作
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.v(TAG, "Service onStartCommand, startId = " + startId + ": " + intent);
        // The server is not started directly; ServiceReceiver picks up this broadcast and calls
        // do_socket_server_start, which does nothing if a server already exists.
        Intent intent_action = new Intent().setAction("com.mivarex.smartcharger.action.SOCKET_SERVER_START");
        sendBroadcast(intent_action);
        // Asks the system to recreate the service after it is killed, which re-sends the START
        // broadcast.
        return START_STICKY;
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds, drops zero parts and uses
     * singular words for 1. Example: 3661000 gives "1 hour 1 min 1 sec", and 0 gives an empty
     * string.
     */
    private String formatTime(long millseconds) {

        long seconds   = (millseconds / 1000) % 60;
        long minutes   = (millseconds / 1000) % 3600 / 60;
        long hours      = (millseconds / 1000) / 3600;
        StringBuilder time = new StringBuilder();
        if (hours > 1) {
            time.append(hours + " hours");
        } else if (hours == 1) {
            time.append(hours + " hour");
        }
        // Adds a space only when hours were written and something follows them.
        if (hours != 0 && (minutes != 0 || seconds != 0)) {
            time.append(" ");
        }

        if (minutes > 1) {
            time.append(minutes + " mins");
        } else if (minutes == 1) {
            time.append(minutes + " min");
        }
        // Adds a space only when both minutes and seconds are written.
        if (seconds != 0 && minutes != 0) {
            time.append(" ");
        }

        if (seconds > 1) {
            time.append(seconds + " secs");
        } else if (seconds == 1) {
            time.append(seconds + " sec");
        }

        return time.toString();
    }

    /**
     * Publishes 0 when no server exists; otherwise it forwards the server's own connection status
     * to SmartChargerApp.
     */
    private void getServerState() {
        // ----------------------------------------------------
        // Socket Server State
        int socket_server_state;
        if (m_socket_server == null) {
            socket_server_state = 0;    // Server stopped
        } else {
            socket_server_state = m_socket_server.getConnectionStatus(); // 1 == Connected, 0 == Not Connected.
        }
        SmartChargerApp.getApp().setSocketConnectStatus(socket_server_state);
    }

    /**
     * 执行service的退出工作
     */
    public void onDestroy()
    {
        // 取消注册Receiver
        if (m_receiver != null)
        {
            unregisterReceiver(m_receiver);
        }
        unregisterReceiver(SCBatteryChangeReceiver);
        if (p_receiver != null)
        {
            unregisterReceiver(p_receiver);
        }
        // Stops the socket server after all receivers are gone, so no late START can rebuild it.
        do_socket_server_stop();

        if(pollingtimer != null){
            // purge() drops the cancelled tasks, and clearing the field leaves the timer
            // unreachable.
            pollingtimer.cancel();
            pollingtimer.purge();
            pollingtimer = null;
        }

        System.out.println("SmartChargerService onDestroy !!");
        super.onDestroy();
    }

    /**
     * Keys and values are both "name/state/time"; PollingTask passes 1 for an ANR and 2 for a
     * crash. A process that stays in error is recorded again on every poll, and two records of one
     * process and state in the same millisecond share one key.
     */
    public void saveErrorProcess(String name, int state) {
        System.out.println("ttttttttttttt       " + name + "/" + state);
        long now = new Date().getTime();
        editor.putString(name + "/" + state + "/" + now, name + "/" + state+ "/" + now);
        editor.commit();
    }

    /**
     * Start-only service: returning null means clients cannot bind to it.
     */
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    // ----------------------------------------------------
    // 函数定义

    /**
     * 启动Socket Server
     * 绑定端口22222
     */
    private void do_socket_server_start()
    {
        if (m_socket_server == null)
        {
            try
            {
                // Any failure here triggers a RESTART broadcast, which stops everything and
                // retries START three seconds later. The retries repeat until construction
                // succeeds.
                m_socket_server = new SmartChargerSocketServer(SmartChargerApp.SOCKET_SERVER_DEFAULT_PORT);
                m_socket_server.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Intent intent_action = new Intent();
                intent_action.setAction("com.mivarex.smartcharger.action.SOCKET_SERVER_RESTART");
                sendBroadcast(intent_action);
                // Returning here leaves m_command_handler unset, so
                // do_socket_server_handle_command ignores commands until a start succeeds.
                return;
            }
        }

        // The handler is created even when the server already existed, so a START also repairs a
        // missing handler.
        if (m_command_handler == null)
        {
            m_command_handler = new SCSCommandHandler(m_context);
        }
    }

    /**
     * 停止Socket Server并删除
     */
    private void do_socket_server_stop()
    {
        if (m_socket_server != null)
        {
            m_socket_server.stop();
            m_socket_server = null;
        }

        if (m_command_handler != null)
        {
            // Dropping the handler together with the server is what makes
            // do_socket_server_handle_command ignore late commands.
            m_command_handler = null;
        }
    }

    /**
     * 发送一个命令到另一个端
     * @param intent
     */
    private void do_socket_server_send_command(Intent intent)
    {
        // 查看是不是命令信息
        SCSCommand command = (SCSCommand) intent.getSerializableExtra("SCSCommand");
        if (command == null)
        {
            Log.d(TAG, "do_socket_server_send_command, Failed, No SCSCommand in intent!");
            return;
        }

        // 查看Server的状态
        if (m_socket_server == null ||
                m_socket_server.getServerStatus() != SmartChargerSocketServer.STATUS_RUNNING ||
                m_socket_server.getConnectionStatus() != SmartChargerSocketServer.STATUS_RUNNING)
        {
            Log.d(TAG, "do_socket_server_send_command, Failed, server not available!");
            return;
        }

        // 发送命令
        if (!m_socket_server.sendCommandAsync(command))
        {
            Log.d(TAG, "do_socket_server_send_command, sendCommandAsync failed!");
        }
        else
        {
            Log.d(TAG, "do_socket_server_send_command, done.");
        }
    }

    /**
     * 重启Socket Server,会等待3秒后启动
     */
    private void do_socket_server_restart()
    {
        // The stop happens on the receiver's thread. Only the delayed START runs on a new thread,
        // so the three-second wait never blocks broadcast delivery.
        do_socket_server_stop();

        Runnable re = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // The START is still sent if the sleep is interrupted.
                Intent intent_action = new Intent().setAction("com.mivarex.smartcharger.action.SOCKET_SERVER_START");
                sendBroadcast(intent_action);
            }
        };

        new Thread(re).start();
    }

    /**
     * 使用Handler来处理对于Socket Server收到的命令
     * @param intent
     */
    private void do_socket_server_handle_command(Intent intent)
    {
        // 查看是否是命令信息
        SCSCommand command = (SCSCommand) intent.getSerializableExtra("SCSCommand");
        // Commands arriving after a stop, or before a successful start, are discarded here rather
        // than queued.
        if (command == null)
        {
            Log.d(TAG, "do_socket_server_handle_command, Failed, No command in intent!");
            return;
        }

        // 查看数据是否可用
        if (m_socket_server == null || m_command_handler == null)
        {
            Log.d(TAG, "do_socket_server_handle_command, Ignore, The command handler or server was be release!");
            return;
        }

        // 处理命令
        if (!m_command_handler.handle_command(command))
        {
            Log.d(TAG, "do_socket_server_handle_command, handle_command result was failed!");
        }
    }

    /**
     * Downloads the charger's firmware image off the main thread into getScFwDir(). Its first
     * line is its version; "wdl.firmware_up" says whether that differs from the charger's.
     * DOWNLOAD_SC_FW_RESULT's "result" is true when a downloaded image is ready to upgrade to.
     */
    private void do_firmware_download()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Stays false on a non-200 response or an IOException, and the result broadcast is
                // still sent in those cases.
                boolean result = false;
                try
                {
                    HttpURLConnection http = (HttpURLConnection) new URL(SmartChargerApp.m_Sc_FirmWare_Url).openConnection();
                    http.setConnectTimeout(10000);
                    http.setReadTimeout(50000);
                    if (http.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        File file = new File(SmartChargerApp.getApp().getScFwDir());
                        InputStream in = http.getInputStream();
                        FileOutputStream out = new FileOutputStream(file);
                        byte[] buffer = new byte[4096];
                        for (int count; (count = in.read(buffer)) > 0; )
                        {
                            out.write(buffer, 0, count);
                        }
                        out.close();
                        in.close();
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        // readLine returns null for an empty file, and String.valueOf then yields
                        // "null". That string is compared as the version and differs from the
                        // charger's version.
                        String version = String.valueOf(reader.readLine()).trim();
                        reader.close();
                        result = !version.equals(SmartChargerApp.getApp().getScInfo().getM_fw_version());
                        // Both keys are written together only after a successful download.
                        getSharedPreferences("app_setting", Context.MODE_PRIVATE).edit()
                                .putString("wdl.firmware_version", version)
                                .putBoolean("wdl.firmware_up", result)
                                .commit();
                    }
                    http.disconnect();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                Intent intent = new Intent("com.mivarex.smartcharger.action.DOWNLOAD_SC_FW_RESULT");
                intent.putExtra("result", result);
                sendBroadcast(intent);
            }
        }).start();
    }

    /**
     * 判断主Activity是否在前台
     * @return
     */
    public boolean isAppOnForeground() {
        // The app counts as visible only if one of its processes, matched by name prefix, has
        // foreground importance and the keyguard is not restricting input.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Returns a list of application processes that are running on the device

        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null; that is treated as not in the foreground.
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.startsWith("com.mivarex.smartcharger")
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && !km.inKeyguardRestrictedInputMode()) {
                return true;
            }
        }

        return false;
    }

    // ----------------------------------------------------
    // 内部类
    /**
     * 服务的广播接收器
     */
    private class ServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Each action maps to exactly one do_* method. Unknown actions are only logged.
            if (action.equals("com.mivarex.smartcharger.action.SOCKET_SERVER_START"))
            {
                do_socket_server_start();
            }
            else if(action.equals("com.mivarex.smartcharger.action.SOCKET_SERVER_STOP"))
            {
                do_socket_server_stop();
            }
            else if (action.equals("com.mivarex.smartcharger.action.SOCKET_SERVER_RESTART"))
            {
                do_socket_server_restart();
            }
            else if (action.equals("com.mivarex.smartcharger.action.SOCKET_SERVER_SEND_COMMAND"))
            {
                do_socket_server_send_command(intent);
            }
            else if (action.equals("com.mivarex.smartcharger.action.SOCKET_SERVER_HANDLE_COMMAND"))
            {
                do_socket_server_handle_command(intent);
            }
            else if (action.equals("com.mivarex.smartcharger.action.UPGRADE_DOWNLOAD") ||
                    (action.equals("com.mivarex.smartcharger.action.SMARTCHARGER_INFO") && !SmartChargerApp.getApp().getFwFileReady()))
            {
                do_firmware_download();
            }
            else
            {
                Log.d(TAG, "Got other message? [action = " + action + " ]");
            }
        }
    }

    private class PowerSaveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String action = intent.getAction();
                if (action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // When power-save mode turns off, both this service and BluetoothLeService are
                    // started again. startService is called on the service, not on the receiver's
                    // context.
                    if (!pm.isPowerSaveMode()) {
                        Intent i = new Intent(context, SmartChargerService.class);
                        startService(i);
                        Intent g = new Intent(context, BluetoothLeService.class);
                        startService(g);
                    }
                }
            }
        }
    }

    public class PollingTask extends TimerTask {
        @Override
        public void run() {
            List<ActivityManager.ProcessErrorStateInfo> anr;
            // Runs on the Timer thread. A null result means no process is in an error state, and
            // then no message is posted.
            anr = am.getProcessesInErrorState();
            System.out.println("pollingTask !!!" + (anr == null ? "null" : anr.size()));
            if(anr != null) {
                boolean b_ANR_find = false;
                boolean b_Crash_find = false;

                Iterator<ActivityManager.ProcessErrorStateInfo> iter = anr.iterator();
                while (iter.hasNext()) {
                    ActivityManager.ProcessErrorStateInfo entry = iter.next();
                    System.out.println(entry.condition);
                    if (entry.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                        // Each list is cleared at most once per poll, on the first ANR or the
                        // first crash seen.
                        if (!b_ANR_find) {
                            b_ANR_find = true;
                            if (ANR_list.size() > 0) {
                                ANR_list.clear();
                            }
                        }
                        saveErrorProcess(entry.processName, 1);


                    } else if (entry.condition == ActivityManager.ProcessErrorStateInfo.CRASHED) {
                        if (!b_Crash_find) {
                            b_Crash_find = true;
                            if (Crash_list.size() > 0) {
                                Crash_list.clear();
                            }
                        }
                        saveErrorProcess(entry.processName, 2);
                    }
                }
                // what stays 0 when the error entries are neither ANRs nor crashes, and the
                // message is still sent.
                Message msg = handle.obtainMessage();
                if (b_ANR_find == true && b_Crash_find == true) {
                    msg.what = 3;
                } else if (b_ANR_find == true) {
                    msg.what = 1;
                } else if (b_Crash_find == true) {
                    msg.what = 2;
                }
                handle.sendMessage(msg);
            }
        }

    }

}
