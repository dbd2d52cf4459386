package com.ryg.dynamicload.internal;

import android.content.Context;

import dalvik.system.DexClassLoader;

/**
 * Stand-in for the dynamic-load library's plugin manager. loadApk gives a package whose
 * DexClassLoader is made over the plugin file with the app's class loader as parent; its assets
 * and resources are the context's own, since a JVM can't open an APK's.
 */
public class DLPluginManager {

    private final Context context;

    private DLPluginManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DLPluginManager getInstance(Context context) {
        return new DLPluginManager(context);
    }

    public DLPluginPackage loadApk(String apkPath) {
        String dexOutputPath = context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
        DexClassLoader classLoader = new DexClassLoader(apkPath, dexOutputPath, null, context.getClassLoader());
        return new DLPluginPackage(classLoader, context.getAssets(), context.getResources());
    }
}
