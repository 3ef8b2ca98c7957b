/*
 * Logs every uncaught exception's stack trace to the crash log through SmartChargerApp, then
 * passes it on to the handler it replaced, if there was one.
 */
package com.mivarex.smartcharger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the stack trace of every uncaught exception to the crash log, then hands the exception
 * on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Lazily created singleton; getInstance is synchronized so two threads cannot make two
     * handlers.
     */
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not make this handler its own predecessor.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        SmartChargerApp.getApp().getMyLog().writeCrashLog("Thread " + thread.getName() + ": " + trace);
        // With no earlier handler the exception is only logged, and nothing else ends the process
        // here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
