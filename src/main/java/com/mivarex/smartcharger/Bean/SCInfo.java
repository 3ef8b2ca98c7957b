/*
 * Caches the charger's identity: model name, firmware, u-boot, BLE version and model, MAC and
 * upgrade time. The hasData flag turns on only through setData and turns off through clear. MAC
 * and upgrade time sit outside setData and need their own setters.
 */
package com.mivarex.smartcharger.Bean;

public class SCInfo {
    private String m_model_name;
    private String m_fw_version;
    private String m_uboot_version;
    private String m_ble_model;
    private String m_ble_version;
    private String mac;
    private long upgrade_time;
    private boolean hasData = false;

    /**
     * The single-field setters leave this flag alone, so a value set through them alone still
     * reads as no data.
     */
    public boolean hasData() {
        return hasData;
    }

    /**
     * Resets every field, so a later hasData is false until setData runs again.
     */
    public void clear() {
        hasData = false;
        m_model_name = null;
        m_fw_version = null;
        m_uboot_version = null;
        m_ble_version = null;
        m_ble_model = null;
        upgrade_time = 0L;
        mac = null;
    }

    public void setData(String modelName, String firmwareVersion, String ubootVersion, String bleVersion, String bleModel) {
        m_model_name = modelName;
        m_fw_version = firmwareVersion;
        m_uboot_version = ubootVersion;
        m_ble_version = bleVersion;
        m_ble_model = bleModel;
        hasData = true;
    }

    public String getM_model_name() {
        return m_model_name;
    }

    public void setM_model_name(String m_model_name) {
        this.m_model_name = m_model_name;
    }

    /**
     * Only the firmware getter trims; the other strings come back as stored, with any padding
     * kept.
     */
    public String getM_fw_version() {
        if (m_fw_version == null) return null;
        return m_fw_version.trim();
    }

    public void setM_fw_version(String m_fw_version) {
        this.m_fw_version = m_fw_version;
    }

    public String getM_uboot_version() {
        return m_uboot_version;
    }

    public void setM_uboot_version(String m_uboot_version) {
        this.m_uboot_version = m_uboot_version;
    }

    public String getM_ble_model() {
        return m_ble_model;
    }

    public void setM_ble_model(String m_ble_model) {
        this.m_ble_model = m_ble_model;
    }

    public String getM_ble_version() {
        return m_ble_version;
    }

    public void setM_ble_version(String m_ble_version) {
        this.m_ble_version = m_ble_version;
    }

    public long getUpgrade_time() {
        return upgrade_time;
    }

    public void setUpgrade_time(long upgrade_time) {
        this.upgrade_time = upgrade_time;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
