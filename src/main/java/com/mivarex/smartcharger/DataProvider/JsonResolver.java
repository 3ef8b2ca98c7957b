/*
 * Reads, checks for and deletes cache files under SC_cache on external storage: three usage files
 * for memory, CPU and power, plus the pkgList.json that AppJsonProvider writes. Each public method
 * builds a full path and hands it to a private helper. The helpers print and catch their errors
 * instead of throwing, so callers see null, false or nothing.
 */
package com.mivarex.smartcharger.DataProvider;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class JsonResolver {
    public static String resolveMemory() {
        return resolveData(Environment.getExternalStorageDirectory() + "/SC_cache/adb_json_mem_usage");
    }
    public static boolean isMemoryExist() {
        return isFileExist(Environment.getExternalStorageDirectory() + "/SC_cache/adb_json_mem_usage");
    }
    public static String resolveCpu() {
        return resolveData(Environment.getExternalStorageDirectory() + "/SC_cache/adb_json_cpu_usage");
    }
    public static boolean isCpuExist() {
        return isFileExist(Environment.getExternalStorageDirectory() + "/SC_cache/adb_json_cpu_usage");
    }
    public static String resolveBattery() {
        return resolveData(Environment.getExternalStorageDirectory() + "/SC_cache/adb_json_power_usage");
    }
    public static boolean isBatteryExist() {
        return isFileExist(Environment.getExternalStorageDirectory() + "/SC_cache/adb_json_power_usage");
    }

    /**
     * Also removes the package list, using the same path as AppJsonProvider.filePath plus
     * fileName, so a later reader finds no leftover data from an earlier run.
     */
    public static void deleteJson() {
        deleteFile(Environment.getExternalStorageDirectory() + "/SC_cache/adb_json_mem_usage");
        deleteFile(Environment.getExternalStorageDirectory() + "/SC_cache/adb_json_cpu_usage");
        deleteFile(Environment.getExternalStorageDirectory() + "/SC_cache/adb_json_power_usage");
        deleteFile(Environment.getExternalStorageDirectory() + "/SC_cache/pkgList.json");
    }

    /**
     * Returns false both when the file is absent and when the check throws.
     */
    private static boolean isFileExist(String path) {
        boolean exist = false;
        try {
            File file = new File(path);
            exist = file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exist;
    }
    private static void deleteFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole file as a string, or null when the file is absent or a read fails. It
     * reads in 1024-byte chunks; for example, a 2500-byte file takes reads of 1024, 1024 and 452
     * bytes before read returns -1. bat.toString() decodes with the platform default charset.
     */
    private static String resolveData(String path) {
        FileInputStream fileInputStream = null;
        String jsonString = null;
        try {
            File file  = new File(path);
            if (file.exists()) {
                fileInputStream = new FileInputStream(file);
                byte[] temp = new byte[1024];
                ByteArrayOutputStream bat = new ByteArrayOutputStream();
                int len;
                while ((len = fileInputStream.read(temp)) != -1) {
                    bat.write(temp, 0, len);
                }
                jsonString = bat.toString();
                fileInputStream.close();
                bat.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return jsonString;
    }

}
