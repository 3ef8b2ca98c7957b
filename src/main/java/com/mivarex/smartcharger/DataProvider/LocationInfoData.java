/*
 * Plain holder for one snapshot of location, memory and screen values. Every field is a string
 * that defaults to "", so unset fields print empty. LocationInfoProvider.getData fills the
 * coordinates, memory and brightness; the other fields stay empty there.
 */
package com.mivarex.smartcharger.DataProvider;

public class LocationInfoData {
    public String site_database = "";
    public String best_provider = "";
    public String mobile_latitude = "";
    public String mobile_longitude = "";
    public String mobile_heading = "";
    public String mobile_altitude = "";
    public String site_brg = "";
    public String speed = "";
    public String GPS_Accuracy = "";
    public String site_latitude = "";
    public String site_longitude = "";
    public String distance_to_site = "";
    public String total_mem = "";
    public String free_mem = "";
    public String brightness = "";

    /**
     * Prints only the five fields that getData fills.
     */
    @Override
    public String toString() {
        return "LocationInfoData{" +
                "mobile_latitude='" + mobile_latitude + '\'' +
                ", mobile_longitude='" + mobile_longitude + '\'' +
                ", total_mem='" + total_mem + '\'' +
                ", free_mem='" + free_mem + '\'' +
                ", brightness='" + brightness + '\'' +
                '}';
    }
}
