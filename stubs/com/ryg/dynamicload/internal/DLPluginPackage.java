package com.ryg.dynamicload.internal;

import android.content.res.AssetManager;
import android.content.res.Resources;

import dalvik.system.DexClassLoader;

/**
 * Stand-in for the dynamic-load library's loaded plugin package.
 */
public class DLPluginPackage {

    public final DexClassLoader classLoader;

    public final AssetManager assetManager;

    public final Resources resources;

    public DLPluginPackage(DexClassLoader classLoader, AssetManager assetManager, Resources resources) {
        this.classLoader = classLoader;
        this.assetManager = assetManager;
        this.resources = resources;
    }
}
