/*
 * Creates one app-wide USB monitor and registers it at process start, and keeps static references
 * to the application context and an Assistant.
 */
package com.melmelor;

import android.app.Application;
import android.content.Context;

import com.melmelor.camlist.USBMonitor;
import com.melmelor.util.Assistant;

public class MyApp extends Application {
    public static USBMonitor mUSBMonitor;
    public static Context app;
    public static Assistant assistant;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        mUSBMonitor = new USBMonitor(this);
        mUSBMonitor.register();
        assistant = new Assistant(this);
    }
}
