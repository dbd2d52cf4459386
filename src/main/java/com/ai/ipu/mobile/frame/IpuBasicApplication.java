/*
 * Application subclass that lazily creates one PluginManager bound to itself and tracks the active
 * IIpuMobile. That manager asks for the active host whenever a plugin needs one.
 */
package com.ai.ipu.mobile.frame;

import android.app.Application;

import com.ai.ipu.mobile.frame.plugin.PluginManager;

/**
 * IPU移动系统全局应用：所有Activity共用一个插件管理，插件的IIpuMobile为当前的Activity
 */
public class IpuBasicApplication extends Application {

    private IIpuMobile currentIpuMobile;

    private PluginManager pluginManager;

    /**
     * synchronized so that concurrent first calls still create only one manager.
     */
    public synchronized PluginManager getPluginManager() {
        if (pluginManager == null) {
            pluginManager = new PluginManager(this);
        }
        return pluginManager;
    }

    public void setCurrentIpuMobile(IIpuMobile ipuMobile) {
        this.currentIpuMobile = ipuMobile;
    }

    public IIpuMobile getCurrentIpuMobile() {
        return currentIpuMobile;
    }
}
