/*
 * Holds one Wi-Fi network's details in one of three uses: a scan entry (SSID, signal, security,
 * encrypt), the joined network's state (SSID, IP, internet and password states), or hotspot
 * settings (AP SSID and password). security serves both the scan entry and the hotspot check, so
 * isAPInfoChanged overwrites the value is_the_same_wifi compares.
 */
package com.mivarex.smartcharger.Bean;

public class MyWifiInfo {
    private String SSID;
    private byte signal;
    private byte encrypt;
    private byte security;
    private int pwd_state;
    private int internet_state;
    private String wifi_ip;
    private String ap_pwd;
    private String ap_ssid;

    public MyWifiInfo() {
    }

    public MyWifiInfo(String SSID, byte signal, byte security, byte encrypt) {
        this.SSID = SSID;
        this.signal = signal;
        this.encrypt = encrypt;
        this.security = security;
    }

    /**
     * Compares and stores in one step: stored ("a","p",1) with ("a","p",2) returns true and keeps
     * 2, and the same call again returns false. While ap_ssid is still null, any call returns
     * true. SSID and pwd must be non-null.
     */
    public boolean isAPInfoChanged(String SSID, String pwd, byte security) {
        if (!(SSID.equals(ap_ssid) && pwd.equals(ap_pwd) && security == this.security)) {
            this.ap_ssid = SSID;
            this.ap_pwd = pwd;
            this.security = security;
            return true;
        }
        return false;
    }

    /**
     * Returns true on every call.
     */
    public boolean setInternetStatus(String SSID, String Info, int internet_state, int pwd_state) {
        this.SSID = SSID;
        wifi_ip = Info;
        this.pwd_state = pwd_state;
        this.internet_state = internet_state;
        return true;
    }


    /**
     * Signal is not compared, so a rescan of the same network with a new strength still matches;
     * this SSID must be non-null, which the no-argument constructor leaves unset.
     */
    public boolean is_the_same_wifi(MyWifiInfo newInfo) {
        if (SSID.equals(newInfo.getSSID()) && security == newInfo.getSecurity() && encrypt == newInfo.getEncrypt()) {
            return true;
        } else {
            return false;
        }
    }

    public byte getSignal() {
        return signal;
    }

    public void setSignal(byte signal) {
        this.signal = signal;
    }

    public byte getSecurity() {
        return security;
    }

    public void setSecurity(byte security) {
        this.security = security;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public byte getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(byte encrypt) {
        this.encrypt = encrypt;
    }

    public int getPwd_state() {
        return pwd_state;
    }

    public void setPwd_state(int pwd_state) {
        this.pwd_state = pwd_state;
    }

    public int getInternet_state() {
        return internet_state;
    }

    public void setInternet_state(int internet_state) {
        this.internet_state = internet_state;
    }

    public String getWifi_ip() {
        return wifi_ip;
    }

    public void setWifi_ip(String wifi_ip) {
        this.wifi_ip = wifi_ip;
    }

    public String getAp_pwd() {
        return ap_pwd;
    }

    public void setAp_pwd(String ap_pwd) {
        this.ap_pwd = ap_pwd;
    }

    public String getAp_ssid() {
        return ap_ssid;
    }

    public void setAp_ssid(String ap_ssid) {
        this.ap_ssid = ap_ssid;
    }
}
