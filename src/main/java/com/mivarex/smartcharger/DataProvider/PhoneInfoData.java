/*
 * Plain holder for phone, SIM, battery, memory, network, screen and cell identity values, with two
 * helpers that lay out selected fields as string arrays in a fixed order. getGeneralArray mixes
 * stored fields with the live Build.DISPLAY and with an operator label worked out from app
 * settings on each call. getCarrierArray returns only stored SIM and network fields. The class
 * itself only stores values; its methods never set the fields, strings default to "" and ints to
 * 0.
 */
package com.mivarex.smartcharger.DataProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.mivarex.smartcharger.SmartChargerApp;

import java.util.Set;

public class PhoneInfoData {
    //-------------------------------phone_info_text-------------------------------------
    public String SerialNo = "";
    public String udid = "";
    public String imei_no = "";
    public String firmware_info = "";
    public String brandname = "";
    public String modelname = "";
    public String username = "";
    public String userpwd = "";
    public String mac_address = "";
    public String build_number = "";
    public String sys_property_file_path = "";
    public String dev_name = "";
    public String baseband_version = "";
    /**
     * An int, so it reads 0 until set.
     */
    public int in_service;

    //-------------------------------phone_sim_info_text-------------------------------------
    public String sim_status = "";
    public String imsi_no = "";
    public String iccid = "";
    public String msisdn = "";
    public String operator_number = "";
    public String remoting_operator_iso_country = "";
    public String remoting_operator_name = "";

    //-------------------------------phone_battery_info_text-------------------------------------
    public int battery_incharging;
    public int battery_level;
    public int battery_cyclecount;
    public int battery_designcapacity;
    public int battery_fullchargercapacity;
    public int battery_fullcharged;

    //-------------------------------phone_memory_info_text-------------------------------------
    public String memory_totaldataavailable = "";
    public String memory_totaldiskcapacity = "";
    public String memory_totalsystemavailable = "";
    public String memory_totalsystemcapacity = "";

    //-------------------------------phone_network_info_text-------------------------------------
    public String network_type = "";
    public String rssi = "";
    public String asu = "";
    public String cid = "";
    public String lac = "";

    //-------------------------------phone_screen_info_text-------------------------------------
    public String brightness = "";

    //-------------------------------gsm服务小区信息-------------------------------------
    public String mcc = "";
    public String mnc = "";
    /**
     * Returns seven values: model, Build.DISPLAY, serial, IMEI, firmware, brightness, then the
     * label from getByod. Position is the only link between a value and its meaning, so the order
     * must be kept.
     */
    public String[] getGeneralArray() {
        return new String[] {
                modelname,
                Build.DISPLAY,
                SerialNo,
                imei_no,
                firmware_info,
                brightness,
                getByod()
        };
    }

    /**
     * Reads the string set "com.mivarex.build_number" from the "app_setting" preferences. Returns ""
     * when the set is missing or empty, a fixed operator label when any entry equals Build.BOARD
     * exactly (case-sensitive), and "Others" otherwise.
     */
    private String getByod() {
        // Read on every call, so a changed setting takes effect without a restart.
        SharedPreferences sp = SmartChargerApp.getAppContext().getSharedPreferences("app_setting", Context.MODE_PRIVATE);
        Set<String> get_data = sp.getStringSet("com.mivarex.build_number", null);
        if (null == get_data || 0 == get_data.size()) return "";
        for (String s : get_data) {
            // For example, entries {"abc", "msm8996"} on a board named msm8996 match at the second
            // entry.
            if (s.equals(Build.BOARD)) {
                return "T-Mobile";
            }
        }
        return "Others";
    }
    /**
     * Returns twelve values in this order: operator name, ISO country, MSISDN, ICCID, IMSI, MCC,
     * MNC, network type, RSSI, ASU, CID and LAC.
     */
    public String[] getCarrierArray(){
        return new String[] {
            remoting_operator_name,
            remoting_operator_iso_country,
            msisdn,
            iccid,
            imsi_no,
            mcc,
            mnc,
            network_type,
            rssi,
            asu,
            cid,
            lac
        };
    };

    /**
     * Lists every field in declaration order, with strings in single quotes and ints bare.
     */
    @Override
    public String toString() {
        return "PhoneInfoData{" +
                "SerialNo='" + SerialNo + '\'' +
                ", udid='" + udid + '\'' +
                ", imei_no='" + imei_no + '\'' +
                ", firmware_info='" + firmware_info + '\'' +
                ", brandname='" + brandname + '\'' +
                ", modelname='" + modelname + '\'' +
                ", username='" + username + '\'' +
                ", userpwd='" + userpwd + '\'' +
                ", mac_address='" + mac_address + '\'' +
                ", build_number='" + build_number + '\'' +
                ", sys_property_file_path='" + sys_property_file_path + '\'' +
                ", dev_name='" + dev_name + '\'' +
                ", baseband_version='" + baseband_version + '\'' +
                ", in_service=" + in_service +
                ", sim_status='" + sim_status + '\'' +
                ", imsi_no='" + imsi_no + '\'' +
                ", iccid='" + iccid + '\'' +
                ", msisdn='" + msisdn + '\'' +
                ", operator_number='" + operator_number + '\'' +
                ", remoting_operator_iso_country='" + remoting_operator_iso_country + '\'' +
                ", remoting_operator_name='" + remoting_operator_name + '\'' +
                ", battery_incharging=" + battery_incharging +
                ", battery_level=" + battery_level +
                ", battery_cyclecount=" + battery_cyclecount +
                ", battery_designcapacity=" + battery_designcapacity +
                ", battery_fullchargercapacity=" + battery_fullchargercapacity +
                ", battery_fullcharged=" + battery_fullcharged +
                ", memory_totaldataavailable='" + memory_totaldataavailable + '\'' +
                ", memory_totaldiskcapacity='" + memory_totaldiskcapacity + '\'' +
                ", memory_totalsystemavailable='" + memory_totalsystemavailable + '\'' +
                ", memory_totalsystemcapacity='" + memory_totalsystemcapacity + '\'' +
                ", network_type='" + network_type + '\'' +
                ", rssi='" + rssi + '\'' +
                ", asu='" + asu + '\'' +
                ", cid='" + cid + '\'' +
                ", lac='" + lac + '\'' +
                ", brightness='" + brightness + '\'' +
                ", mcc='" + mcc + '\'' +
                ", mnc='" + mnc + '\'' +
                '}';
    }
}
