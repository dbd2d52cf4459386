/*
 * Base class for plugins. It keeps the host IIpuMobile and that host's Activity in step, holds the
 * name of the page callback, and offers a no-op hook for Activity results and a blank-string
 * check.
 */
package com.ai.ipu.mobile.frame.plugin;

import android.app.Activity;
import android.content.Intent;

import com.ai.ipu.mobile.frame.IIpuMobile;

/**
 * 插件基类：页面调用的动作由插件的方法执行，方法参数为JSONArray
 */
public abstract class Plugin {

    protected IIpuMobile ipumobile;

    /**
     * 当前Activity
     */
    protected Activity context;

    /**
     * 页面回调函数名
     */
    protected String callback;

    public Plugin(IIpuMobile ipumobile) {
        setIpuMobile(ipumobile);
    }

    public void setIpuMobile(IIpuMobile ipumobile) {
        this.ipumobile = ipumobile;
        // context is refreshed together with the host, so a reused plugin points at the current
        // Activity.
        this.context = ipumobile.getActivity();
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    /**
     * startActivityForResult(Plugin, Intent, int) 启动的Activity返回时调用
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    protected boolean isNull(String value) {
        // Whitespace-only text counts as null; for example "  " returns true.
        return value == null || value.trim().length() == 0;
    }
}
