/*
 * Shows a health screen for the battery, memory and storage. onCreate finds the views, gives the
 * wave and the memory and storage rings one oval stroke drawable, and registers
 * SCBatteryChangeReceiver for battery-changed broadcasts. It then fills the fixed figures once:
 * design and full-charge capacity from kernel power-supply files, total and free RAM from
 * ActivityManager, and total and free space on the data partition from StatFs. The receiver then
 * rewrites health, level, wave animation and remaining time on each broadcast. onDestroy stops the
 * wave and unregisters the receiver, pairing with the registration in onCreate.
 */
package com.mivarex.smartcharger;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivarex.smartcharger.Widget.PieChart;
import com.mivarex.smartcharger.Widget.SwipeBackActivity;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.mivarex.smartcharger.Widget.WaveHelper;
import com.mivarex.smartcharger.Widget.WaveView;

import java.io.File;
import java.io.FileInputStream;

public class HealthReportActivity extends SwipeBackActivity {
    private WaveView waveView;
    private WaveHelper waveHelper;
    private View sinking_border;
    private TextView battery_health,battery_design,battery_full,battery_remaining,battery_level;
    private LinearLayout battery_design_layout,battery_full_layout;
    private TextView memory_total,memory_available;
    private View memory_border;
    private TextView storage_total,storage_available;
    private View storage_border;
    private PieChart memory_pie,storage_pie;
    /**
     * Sysfs root; the lookups join it with one battery_path entry and one file name, e.g. path +
     * "battery/" + "charge_full_design".
     */
    private static final String path = "/sys/class/power_supply/";
    /**
     * Directory names tried in this order; the first directory holding an existing candidate file
     * wins.
     */
    private static final String[] battery_path = new String[]{"battery/","Battery/"};
    /**
     * Candidate files for design capacity, tried in this order inside each directory by
     * get_full_charge_design.
     */
    private static final String[] full_design = new String[]{"charge_full_design","batt_capacity_max","full_bat","energy_full"};
    /**
     * Candidate files read by get_full_charge, searched the same way as full_design.
     */
    private static final String[] full_charge = new String[]{"charge_full","capacity_fcc"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_health);

        setTitle("Health Report");
        Toolbar toolbar= (Toolbar) findViewById(R.id.setting_health_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On KitKat and later the status bar is made translucent and tinted with status_bar_color;
        // older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.status_bar_color));
            tintManager.setStatusBarTintEnabled(true);
        }

        //init views
        waveView= (WaveView) findViewById(R.id.setting_health_wave_view);
        // WaveHelper drives waveView's animation; the battery receiver starts or stops it
        // according to charging status.
        waveHelper=new WaveHelper(waveView);
        sinking_border=findViewById(R.id.setting_health_wave_border);
        battery_design= (TextView) findViewById(R.id.setting_health_battery_design_value);
        battery_full= (TextView) findViewById(R.id.setting_health_battery_full_value);
        battery_health= (TextView) findViewById(R.id.setting_health_battery_health_value);
        battery_remaining= (TextView) findViewById(R.id.setting_health_battery_remaining_value);
        battery_level= (TextView) findViewById(R.id.setting_health_wave_view_level);
        battery_design_layout= (LinearLayout) findViewById(R.id.setting_health_battery_design);
        battery_full_layout=(LinearLayout) findViewById(R.id.setting_health_battery_full);
        memory_total= (TextView) findViewById(R.id.setting_health_memory_total_capacity);
        memory_available= (TextView) findViewById(R.id.setting_health_memory_available_capacity);
        memory_border=findViewById(R.id.setting_health_memory_border);
        storage_total= (TextView) findViewById(R.id.setting_health_storage_total_capacity);
        storage_available= (TextView) findViewById(R.id.setting_health_storage_available_capacity);
        storage_border=findViewById(R.id.setting_health_storage_border);
        memory_pie= (PieChart) findViewById(R.id.setting_health_memory_pie);
        storage_pie= (PieChart) findViewById(R.id.setting_health_storage_pie);



        //set circle border
        GradientDrawable drawable=new GradientDrawable();
        // One oval drawable, with a stroke whose width comes from the health_sinking_small_border
        // dimension, becomes the background of all three border views, so they share the same
        // instance.
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(getResources().getDimensionPixelSize(R.dimen.health_sinking_small_border),0x551E8ADE);
        sinking_border.setBackground(drawable);
        memory_border.setBackground(drawable);
        storage_border.setBackground(drawable);


        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the latest battery
        // state right away and the level and health fill without waiting for a change.
        IntentFilter battery_intentFilter = new IntentFilter();
        battery_intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(SCBatteryChangeReceiver, battery_intentFilter);
        // The three init methods run once; only the receiver's fields are refreshed later, so
        // memory and storage figures stay as they were when the screen opened.
        initBattery();
        initMemory();
        initStorage();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs on the main thread for every battery change, taking health, level and status from the
     * intent and remaining time from the app object.
     */
    private BroadcastReceiver SCBatteryChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Stays true only when status is exactly BATTERY_STATUS_CHARGING; full, discharging,
            // not charging or a missing status (-1) all stop the wave.
            boolean wave_state = true;
            int b_health=intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
            battery_health.setText(getHealth(b_health));

            int rawlevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            // Level stays 0 when level or scale is missing or scale is not positive, which also
            // avoids dividing by zero; otherwise it is an integer percentage, e.g. raw 128 of
            // scale 255 gives 12800 / 255 = 50.
            int level = 0;
            if (rawlevel >= 0 && scale > 0) {
                level = (rawlevel * 100) / scale;
            }

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
            if(status!=BatteryManager.BATTERY_STATUS_CHARGING){
                wave_state=false;
            }

            // The fill ratio is the level as a float fraction, e.g. 50 gives 0.5.
            waveView.setWaterLevelRatio(level/100.f);
            battery_level.setText(level+"%");
            if(wave_state){
                waveHelper.start();
                }else{
                waveHelper.stop();
            }

            // Remaining time comes from SmartChargerApp, not the intent; null blanks the label.
            String remaining_time=SmartChargerApp.getApp().getRemaining_time();
            if(remaining_time!=null){
                battery_remaining.setText("Remaining Time:"+remaining_time);
            }else{
                battery_remaining.setText("");
            }
        }
    };

    /**
     * Fills the capacity rows once; -1 from either reader means no candidate file existed or its
     * content could not be read or parsed, and the row is left empty rather than showing a number.
     */
    private void initBattery(){
        int full_charge_design=get_full_charge_design();
        if(full_charge_design==-1){
            battery_design.setText("");
        }else{
            battery_design.setText(full_charge_design+"mAh");
        }

        int full_charge_value=get_full_charge();
        if(full_charge_value==-1){
            battery_full.setText("");
        }else{
            battery_full.setText(full_charge_value+"mAh");
        }

        String remaining_time=SmartChargerApp.getApp().getRemaining_time();
        if(remaining_time!=null){
            battery_remaining.setText("Remaining Time:"+remaining_time);
        }else{
            battery_remaining.setText("");
        }
    }

    private void initMemory(){
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi=new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        memory_total.setText(Formatter.formatFileSize(this, mi.totalMem));
        memory_available.setText(Formatter.formatFileSize(this,mi.availMem));
        // Free share of RAM in whole percent; multiplying by 100 before dividing keeps precision
        // in long arithmetic, e.g. 1536 MiB free of 4096 MiB gives 153600 / 4096 = 37.
        int memory_percent= (int) (mi.availMem*100/mi.totalMem);
        memory_pie.setChartPercent(memory_percent);
    }

    private void initStorage(){
        // Measures the data partition; byte sizes are block size times block counts.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long totalBlocks = stat.getBlockCountLong();

        storage_total.setText(Formatter.formatFileSize(this,blockSize*totalBlocks));
        storage_available.setText(Formatter.formatFileSize(this,blockSize*availableBlocks));
        // Free share of blocks in whole percent, e.g. 250000 available of 1000000 total gives 25.
        int storage_percent= (int) (availableBlocks*100/totalBlocks);
        storage_pie.setChartPercent(storage_percent);
    }

    /**
     * Maps a BatteryManager health code to a label; any code not listed falls through to
     * "Unknown".
     */
    private String getHealth(int value){
        return value==BatteryManager.BATTERY_HEALTH_COLD? "Cold" : value==BatteryManager.BATTERY_HEALTH_DEAD? "Dead" :
                value==BatteryManager.BATTERY_HEALTH_GOOD? "Good" : value==BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE? "Over Voltage" :
                value==BatteryManager.BATTERY_HEALTH_OVERHEAT? "Overheat" : value==BatteryManager.BATTERY_HEALTH_UNKNOWN? "Unknown" :
                value==BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE? "Unspecified Failure" : "Unknown";
    }

    /**
     * Returns the design capacity from the first existing candidate file as an integer, or -1 when
     * no file exists or reading or parsing throws.
     */
    private int get_full_charge_design() {
        String result="";
        File file=null;
        int intValue=-1;
        FileInputStream fis=null;

        try {
            // The labelled break leaves both loops at the first existing file, trying every
            // full_design name under "battery/" before any under "Battery/". If none exists, file
            // is left at the last candidate, and the exists check below skips reading.
            search:for(String battery_path_str:battery_path){
                for(String fullPath: full_design){
                    file=new File(path+battery_path_str+fullPath);
                    if(file.exists()){
                        break search;
                    }
                }
            }

         if(file!=null&&file.exists()){
                 fis = new FileInputStream(file);
                 byte[] buff=new byte[1024];
                 int hasRead=0;
                 // Each chunk is trimmed before appending, so a trailing newline does not reach
                 // Integer.valueOf; text that is still not an integer throws and ends in -1.
                 while((hasRead=fis.read(buff))>0){
                     result+=new String(buff, 0, hasRead).trim();
                 }
                 fis.close();
                 intValue=Integer.valueOf(result);
                 // Readings above 100000 are divided by 1000 to match the mAh label, e.g. 3000000
                 // becomes 3000; values up to 100000 stay as read.
                 if(intValue>100000){//值异常
                     intValue=intValue/1000;
                 }
             }
        } catch (Exception e) {
            e.printStackTrace();
            intValue=-1;
        } finally {
            // Returning from finally means the method always yields intValue, so the caller only
            // ever gets a number, never an exception.
            return intValue;
        }

    }

    /**
     * Same search, read and scaling as get_full_charge_design, but over the full_charge file
     * names.
     */
    private int get_full_charge() {
        String result="";
        File file=null;
        int intValue=-1;
        FileInputStream fis=null;

        try {
            search:for(String battery_path_str:battery_path){
                for(String fullPath: full_charge){
                    file=new File(path+battery_path_str+fullPath);
                    if(file.exists()){
                        break search;
                    }
                }
            }

            if(file!=null&&file.exists()){
                fis = new FileInputStream(file);
                byte[] buff=new byte[1024];
                int hasRead=0;
                while((hasRead=fis.read(buff))>0){
                    result+=new String(buff, 0, hasRead).trim();
                }
                fis.close();
                intValue=Integer.valueOf(result);

                if(intValue>100000){//值异常
                    intValue=intValue/1000;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            intValue=-1;
        } finally {
            return intValue;
        }

    }

    @Override
    protected void onDestroy() {

        // Stops the wave before unregistering the receiver, so no broadcast can restart it
        // afterwards; the receiver was registered in onCreate, giving one unregister per create.
        waveHelper.stop();
        unregisterReceiver(SCBatteryChangeReceiver);
        super.onDestroy();
    }
}
