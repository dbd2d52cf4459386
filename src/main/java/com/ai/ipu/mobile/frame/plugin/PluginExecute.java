/*
 * Routes a named action either to a statically configured plugin class or to a dynamic plugin.
 * When MobileActionConfig maps the upper-cased action to a class, the plugin instance comes from
 * the PluginManager, gets the callback set by reflection, and has the configured method invoked
 * with the JSON parameters. Otherwise the dynamic path is taken: if the dynamic plugin
 * configuration is not yet loaded, it is loaded in an AsyncTask behind a progress dialog, and the
 * plugin runs once loading succeeds.
 */
package com.ai.ipu.mobile.frame.plugin;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.mobile.dynamic.DynamicPlugin;
import com.ai.ipu.mobile.dynamic.DynamicPluginManager;
import com.ai.ipu.mobile.frame.config.MobileActionConfig;
import com.ai.ipu.mobile.ui.HintUtil;
import com.ai.ipu.mobile.util.IpuMobileLog;
import com.ai.ipu.mobile.util.IpuMobileUtility;
import com.ai.ipu.mobile.util.Messages;

import java.lang.reflect.Method;

import org.json.JSONArray;

public class PluginExecute {
    private final String TAG = PluginManager.class.getSimpleName();

    /**
     * Supplies the UI context, plugin instances, method lookup and error reporting back to the
     * callback.
     */
    private PluginManager pm;

    public PluginExecute(PluginManager pm) {
        this.pm = pm;
    }

    /**
     * Synchronous failures are logged and rethrown to the caller. Failures in the asynchronous
     * loading path happen after this returns, so they are reported through pm.error on the
     * callback instead.
     */
    public void execute(String action, final String callback, final JSONArray params) throws Exception {
        try {
            Method method = null;
            String className = MobileActionConfig.getActionClass(action.toUpperCase());
            if (className == null) {
                if (!DynamicPluginManager.isInitPluginsConfig()) { // 尚未加载插件配置文件
                    // execute returns immediately here, and the dynamic plugin runs later from
                    // onPostExecute.
                    new AsyncTask<String, Integer, String>() {
                        private ProgressDialog progressDialog;

                        @Override
                        protected void onPreExecute() {
                            progressDialog = new ProgressDialog(pm.getContext());
                            progressDialog.setMessage("加载中，请稍后...");
                            progressDialog.show();
                        }

                        @Override
                        protected String doInBackground(String... strings) {
                            try {
                                DynamicPluginManager.initPluginsConfig();
                                progressDialog.dismiss();
                                return "Successful";
                            } catch (Exception e) {
                                progressDialog.dismiss();
                                HintUtil.tip(pm.getContext(), "插件配置加载异常:" + e.getMessage());
                                pm.error(callback, "插件配置加载异常:" + e.getMessage());
                            }
                            // A null result tells onPostExecute to skip plugin execution, since
                            // the error was already reported.
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            if (result != null) {
                                try {
                                    executeDynamicPlugin(action, callback, params);
                                } catch (Exception e) {
                                    pm.error(callback, "插件执行异常：" + e.getMessage());
                                }
                            }
                        }
                    }.execute();
                } else {
                    executeDynamicPlugin(action, callback, params);
                }
            } else {
                Class<?> cls = Class.forName(className);
                Object plugin = pm.getPlugin(cls);

                // The callback is stored on the plugin instance before the call so the plugin's
                // results reach this caller.
                ReflectUtil.invokeMethod(plugin, "setCallback", new Object[]{callback}, new Class<?>[]{String.class});

                String methodName = MobileActionConfig.getActionMethod(action.toUpperCase());
                method = pm.getMethod(cls, methodName);

                if (method == null) {
                    IpuMobileUtility.error(methodName + Messages.ACTION_NOT_SPECIFY);
                }

                // Locking on the Method object serializes concurrent invocations that share this
                // Method instance.
                synchronized (method) {
                    method.invoke(plugin, params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            IpuMobileLog.e(TAG, e.getMessage(), e);
            throw e;
        }
    }

    private void executeDynamicPlugin(String action, final String callback, final JSONArray params) throws Exception {
        // The lookup uses the action as given, not upper-cased as in the static path.
        DynamicPlugin dynamicPlugin = DynamicPluginManager.getDynamicPlugin(action);
        if (dynamicPlugin == null) {
            IpuMobileUtility.error(action + Messages.ACTION_NOT_SPECIFY);
        } else {
            DynamicPluginManager.executeIpuPlugin(pm, action, callback, params, null);
        }
    }
}
