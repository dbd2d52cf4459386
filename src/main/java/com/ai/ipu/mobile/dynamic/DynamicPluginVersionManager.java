/*
 * Stores each plugin's locally installed version string in the DYNAMIC_PLUGIN_VERSION preferences
 * file, keyed by plugin name; getLocalVersion yields null when nothing was recorded.
 */
package com.ai.ipu.mobile.dynamic;

import com.ai.ipu.mobile.data.SharedPrefUtil;

/**
 * 动态插件本地版本管理
 */
public class DynamicPluginVersionManager {

    private static final String PLUGIN_VERSION_STORAGE = "DYNAMIC_PLUGIN_VERSION";

    public static String getLocalVersion(String pluginName) {
        return SharedPrefUtil.get(PLUGIN_VERSION_STORAGE, pluginName, null);
    }

    public static void setLocalVersion(String pluginName, String version) {
        SharedPrefUtil.put(PLUGIN_VERSION_STORAGE, pluginName, version);
    }
}
