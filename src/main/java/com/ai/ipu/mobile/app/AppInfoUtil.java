/*
 * Static helpers that return the current process name through Application and the absolute path of
 * the external storage root.
 */
package com.ai.ipu.mobile.app;

import android.app.Application;
import android.os.Environment;

/**
 * 应用信息
 */
public class AppInfoUtil {

    public static String getProcessName() {
        return Application.getProcessName();
    }

    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
