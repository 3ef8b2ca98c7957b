/*
 * Appends timestamped lines to a regular log file and a separate crash file in SC_cache on
 * external storage. Once a file grows past 50 KB, it is renamed to a single backup (".0" or
 * "crash0") and any older backup is deleted. The constructor creates the directory and opens the
 * shared append stream that writeLog uses, writeCrashLog opens and closes its own stream on every
 * call, and close releases the shared stream.
 */
package com.mivarex.smartcharger;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyLog {
    private String file_name = "sc_log";
    private File file;
    private String path = Environment.getExternalStorageDirectory()+"/SC_cache/";
    private FileOutputStream fileOutputStream;
    private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    /**
     * 50 * 1024 = 51200 bytes; a file is rotated only once its length is above this.
     */
    private static final int log_size = 50 * 1024;

    public MyLog() {
        File file = new File(path);
        if (!file.exists()) {
            // mkdir creates only the last directory level, which is enough because external
            // storage itself already exists.
            file.mkdir();
        }
        try {
            init();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void init() throws IOException {
        file = new File(path,file_name);
        if (!file.exists()) {
            file.createNewFile();
        }
        // Append mode keeps entries already in the file across instances.
        fileOutputStream = new FileOutputStream(file,true);
    }

    public void writeLog(String log) {
        // If init failed in the constructor the stream is null and entries are dropped.
        if (fileOutputStream != null) {
            try {
                String s = date()+"  "+log+"\n";
                fileOutputStream.write(s.getBytes());
                fileOutputStream.flush();
                // The size is checked after the write, so a file can go past the limit by one
                // entry; at most two generations are kept, the current file and one backup.
                if (file.length() > log_size) {
                    File file0 = new File(path,file_name+".0");
                    if (file0.exists()) {
                        file0.delete();
                    }
                    file.renameTo(file0);
                    // reopen so further entries go to a fresh log file
                    fileOutputStream.close();
                    // init creates a new empty sc_log, because the old one was renamed away.
                    init();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeCrashLog(String log) {
        try {
            File crash_file = new File(path,file_name+".crash");
            if (!crash_file.exists()) {
                crash_file.createNewFile();
            }
            // A fresh stream per call means crash entries do not depend on the shared stream being
            // open.
            FileOutputStream crash_out = new FileOutputStream(crash_file, true);
            String s = date()+"  "+log+"\n";
            crash_out.write(s.getBytes());
            crash_out.flush();
            crash_out.close();
            if (crash_file.length() > log_size) {
                File crash_0 = new File(path,file_name+".crash0");
                if (crash_0.exists()) {
                    crash_0.delete();
                }
                crash_file.renameTo(crash_0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String date() {
        return "["+sdf.format(new Date())+"]";
    }
    public void close() {
        if (fileOutputStream == null) {
            return;
        }
        try {
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
