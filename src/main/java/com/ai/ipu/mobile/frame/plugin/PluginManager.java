/*
 * Runs actions invoked by the page by handing them to PluginExecute, and caches one plugin
 * instance per class. It serves either one fixed IIpuMobile or the application; in the second case
 * every lookup asks the application for its current host. Any failure becomes a call of the page's
 * callback with the error message.
 */
package com.ai.ipu.mobile.frame.plugin;

import android.app.Activity;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.IpuBasicApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 插件管理：执行页面调用的动作，每个插件类一个实例
 */
public class PluginManager {

    private IIpuMobile ipumobile;

    private IpuBasicApplication application;

    private final Map<Class<?>, Object> plugins = new HashMap<Class<?>, Object>();

    public PluginManager(IIpuMobile ipumobile) {
        this.ipumobile = ipumobile;
    }

    /**
     * 全局应用的插件管理，插件的IIpuMobile为应用当前的Activity
     */
    public PluginManager(IpuBasicApplication application) {
        this.application = application;
    }

    private IIpuMobile getIpuMobile() {
        // When the application is set it takes priority, so plugins follow whichever Activity is
        // current at the time of the call.
        return application == null ? ipumobile : application.getCurrentIpuMobile();
    }

    public Activity getContext() {
        return getIpuMobile().getActivity();
    }

    /**
     * 页面调用动作，params为JSON数组串，异常通过回调告知页面
     */
    public void execute(String action, String callback, String params) {
        try {
            // params must be a JSON array string; anything else makes JSONArray throw, which ends
            // in the error callback.
            new PluginExecute(this).execute(action, callback, new JSONArray(params));
        } catch (Exception e) {
            // Reflection wraps a plugin's exception in InvocationTargetException; unwrapping it
            // reports the plugin's own message.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            error(callback, cause.getMessage());
        }
    }

    /**
     * synchronized so that two threads cannot create two instances of one class; a cached Plugin
     * is rebound to the current host before it is returned.
     */
    public synchronized Object getPlugin(Class<?> cls) throws Exception {
        Object plugin = plugins.get(cls);
        if (plugin == null) {
            // Every plugin class needs a public constructor that takes an IIpuMobile.
            plugin = cls.getConstructor(IIpuMobile.class).newInstance(getIpuMobile());
            plugins.put(cls, plugin);
        } else if (plugin instanceof Plugin) {
            ((Plugin) plugin).setIpuMobile(getIpuMobile());
        }
        return plugin;
    }

    /**
     * 插件中参数为JSONArray的方法，没有时返回null
     */
    public Method getMethod(Class<?> cls, String methodName) {
        try {
            // Matches only a public method with exactly one JSONArray parameter.
            return cls.getMethod(methodName, JSONArray.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * 以错误信息调用页面的回调函数
     */
    public void error(String callback, String message) {
        // quote turns the message into a JavaScript string literal; a null message becomes "", so
        // the callback still receives a string.
        getIpuMobile().executeJs(callback + "(" + JSONObject.quote(message) + ");");
    }
}
