/*
 * Holds battery and uptime readings as public fields, mostly strings, shared through one lazily
 * created instance. The class only stores values; none of its methods set them, and hasData starts
 * as false.
 */
package com.mivarex.smartcharger.DataProvider;

import java.util.ArrayList;
import java.util.List;

public class BatteryInfoData {
    public String total_run_time;
    public String time_On_battery;
    public String ac_powered;
    public String usb_powered;
    public String wireless_powered;
    public String status;
    public String health;
    public String present;
    public String level;
    public String scale;
    public String voltage;
    public String temperature;
    public String technology;

    public long system_starts;
    public String serial_no;
    public String time_left;
    public String reset_time;
    public String time_On_battery_screen_Off;
    public List<String> history = new ArrayList<String>();
    public boolean hasData = false;

    private static BatteryInfoData batteryInfo;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static BatteryInfoData getInstance(){
        if(batteryInfo == null){
            batteryInfo = new BatteryInfoData();
        }
        return batteryInfo;
    }
}
