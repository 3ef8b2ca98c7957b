/*
 * Holds one app's row: name, package, icon, LED state and colour, auto-care flag (on by default),
 * power and CPU usage, time in front, crash details and uid. Memory usage is kept as readable text
 * such as "1.5MB". addMemory_usage totals it by parsing both texts back to bytes with
 * format(String), adding them, and rewriting the sum with format(double).
 */
package com.mivarex.smartcharger.Bean;

import android.graphics.drawable.Drawable;

import java.text.NumberFormat;
import java.util.Locale;

public class Program {
    private String name;
    private String packagename;
    private Drawable icon;
    private boolean led_state;
    private Integer color;
    private boolean auto_care_state = true;
    private double power_usage;
    private double cpu_usage;

    private String memory_usage;
    private long time_front;
    private long crash_time;
    private String crash_type;
    private String uid;


    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public boolean getLed_state() {
        return led_state;
    }

    public void setLed_state(boolean led_state) {
        this.led_state = led_state;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public double getPower_usage() {
        return power_usage;
    }

    public void setPower_usage(double power_usage) {
        this.power_usage = power_usage;
    }

    public String getMemory_usage() {
        return memory_usage;
    }

    public void setMemory_usage(String memory_usage) {
        this.memory_usage = memory_usage;
    }

    /**
     * "512KB" plus "1.5MB" is 524288 + 1572864 = 2097152 bytes, written as "2MB". Each total is
     * rebuilt from rounded text, so the two-decimal rounding of every earlier step carries into
     * the sum.
     */
    public void addMemory_usage(String memory_usage) {
        double new_usage = format(memory_usage);
        double old_usage = format(this.memory_usage);
        double result = new_usage + old_usage;
        this.memory_usage = format(result);
    }

    public long getTime_front() {
        return time_front;
    }

    public void addTime_front(long time_front) {
        // Adds to the running total rather than replacing it.
        this.time_front += time_front;
    }

    public long getCrash_time() {
        return crash_time;
    }

    public void setCrash_time(long crash_time) {
        this.crash_time = crash_time;
    }

    public String getCrash_type() {
        return crash_type;
    }

    public void setCrash_type(String crash_type) {
        this.crash_type = crash_type;
    }

    public boolean getAuto_care_state() {
        return auto_care_state;
    }

    public void setAuto_care_state(boolean auto_care_state) {
        this.auto_care_state = auto_care_state;
    }

    /**
     * KB needs strictly more than 1024, but MB and GB use >=, so exactly 1024 stays in bytes.
     * A dot separates at most two decimals, with no grouping; 1536 gives "1.5KB".
     */
    private String format(double F) {
        String mem_unit = "B";
        double tmp = 0.0;

        // 1024 * 1024 * 1024 is 1073741824, which still fits in int, so the constant does not
        // overflow.
        if (F >= 1024 * 1024 * 1024) {
            tmp = F / 1024 / 1024 / 1024;
            mem_unit = "GB";
        } else if (F >= 1024 * 1024) {

            tmp = F / 1024 / 1024;
            mem_unit = "MB";

        } else if (F > 1024) {
            tmp = F / 1024;
            mem_unit = "KB";
        } else {
            tmp = F;
        }
        // Read back by format(String), so a dot and no grouping, whatever the locale.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setGroupingUsed(false);
        // The default rounding is half-even, so 1100 bytes (1.07421875KB) prints as "1.07KB".
        nf.setMaximumFractionDigits(2);

        String result = nf.format(tmp);
        result += mem_unit;
        return result;
    }

    private double format(String F) {
        double tmp = 0.0;

        try {
            // GB, MB and KB are tested before plain B because each of them also contains "B".
            if (F.contains("GB")) {
                tmp = Double.parseDouble(F.replace("GB", ""));
                tmp = tmp * 1024 * 1024 * 1024;
            } else if (F.contains("MB")) {
                tmp = Double.parseDouble(F.replace("MB", ""));
                tmp = tmp * 1024 * 1024;
            } else if (F.contains("KB")) {
                tmp = Double.parseDouble(F.replace("KB", ""));
                tmp = tmp * 1024;
            } else if (F.contains("B")) {
                tmp = Double.parseDouble(F.replace("B", ""));
            }

        } catch (NumberFormatException ignored) {

        }
        return tmp;
    }

    public double getCpu_usage() {
        return cpu_usage;
    }

    public void setCpu_usage(double cpu_usage) {
        this.cpu_usage = cpu_usage;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
