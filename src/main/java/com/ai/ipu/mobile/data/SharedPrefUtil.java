/*
 * Reads and writes string values in a named private SharedPreferences file of the Application held
 * by ApplicationManager, so initApplication must have run first.
 */
package com.ai.ipu.mobile.data;

import android.content.Context;

import com.ai.ipu.mobile.app.ApplicationManager;

/**
 * SharedPreferences存取
 */
public class SharedPrefUtil {

    public static String get(String name, String key, String defValue) {
        return ApplicationManager.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)
                .getString(key, defValue);
    }

    public static void put(String name, String key, String value) {
        // commit writes synchronously, so the value is stored before put returns.
        ApplicationManager.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).edit()
                .putString(key, value).commit();
    }
}
