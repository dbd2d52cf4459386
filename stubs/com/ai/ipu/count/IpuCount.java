package com.ai.ipu.count;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Stand-in for the IPU usage statistics service: records start and operation events in the log
 * instead of sending them to a statistics server.
 */
public class IpuCount {

    private static final String TAG = "IpuCount";

    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static void sendDevice(String event) {
        Log.d(TAG, event + " " + android.os.Build.MODEL);
    }

    public static void sendOper(String code, String name, int result, Exception e)
            throws PackageManager.NameNotFoundException {
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        Log.d(TAG, code + " " + name + " " + result + " " + version + (e == null ? "" : " " + e));
    }
}
