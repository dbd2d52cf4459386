/*
 * Puts dynamic plugin APKs into the local common directory and loads them through DLPluginManager.
 * checkPlugin() decides whether the file on disk can be used by comparing the configured version
 * with the version recorded by DynamicPluginVersionManager. Otherwise the file is fetched by a
 * POST to the plugin manager, either inline (loadPlugin), in an AsyncTask (downloadPlugin), or
 * across a thread pool for every known plugin (downloadAllPlugins). Plugin metadata always comes
 * from DynamicPluginManager's map, so that map must be filled before any of these calls.
 */
package com.ai.ipu.mobile.dynamic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.mobile.app.IpuAppInfo;
import com.ai.ipu.mobile.ui.HintUtil;
import com.ai.ipu.mobile.util.Constant;
import com.ai.ipu.mobile.util.IpuMobileUtility;
import com.ai.ipu.mobile.util.http.UnirestUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;
import com.ryg.dynamicload.internal.DLPluginManager;
import com.ryg.dynamicload.internal.DLPluginPackage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 动态插件下载管理类
 */
public class DynamicPluginLoadManager {
    /**
     * 加载动态插件
     *
     * @param context
     * @param pluginName
     */
    public static DynamicPlugin loadPlugin(Context context, String pluginName) throws Exception {
        // 根据插件名称获取插件类entity
        DynamicPlugin plugin = DynamicPluginManager.getDynamicPlugin(pluginName);
        // 检查插件信息
        String pluginPath = checkPlugin(pluginName);
        // 版本比对
        if (pluginPath == null) {
            // 下载插件
            FileUtil.writeFile(UnirestUtil.downloadByPost(getDownloadUrl(plugin), getDownloadParam(plugin)), getLocalPath(plugin));
            // Records the version before the second checkPlugin() call, so that check finds
            // matching versions and returns the path instead of null.
            DynamicPluginVersionManager.setLocalVersion(pluginName, plugin.getVersion());
            pluginPath = checkPlugin(pluginName);
        }
        // 加载插件
        DLPluginPackage dlPluginPackage = DLPluginManager.getInstance(context).loadApk(pluginPath);
        // The loaded package is stored on the shared DynamicPlugin instance from
        // DynamicPluginManager's map, so later lookups of the same name see it too.
        plugin.setDlPluginPackage(dlPluginPackage);
        return plugin;
    }

    /**
     * 采用异步方式加载动态插件
     *
     * @param context
     * @param pluginName
     * @param listener
     */
    public static void loadPluginWithAsync(Context context, String pluginName, LoadPluginListener listener) throws Exception {
        DynamicPlugin plugin = DynamicPluginManager.getDynamicPlugin(pluginName);
        String pluginPath = checkPlugin(pluginName);
        if (pluginPath == null) {
            // On a cache miss the listener runs later in onPostExecute on the UI thread. On a hit
            // it runs synchronously, on the caller's thread, before this method returns.
            downloadPlugin(context, plugin, listener);
        } else {
            DLPluginPackage dlPluginPackage = DLPluginManager.getInstance(context).loadApk(pluginPath);
            plugin.setDlPluginPackage(dlPluginPackage);
            if (listener != null) {
                listener.onComplete(plugin);
            }
        }
    }

    /**
     * 加载插件时检查插件
     *
     * @param pluginName
     * @return
     */
    public static String checkPlugin(String pluginName) {
        DynamicPlugin plugin = DynamicPluginManager.getDynamicPlugin(pluginName);
        // Throws NullPointerException if pluginName is not in DynamicPluginManager's map, because
        // plugin is then null.
        String pluginPath = FileUtil.connectFilePath(IpuAppInfo.getIpuCommonDir(), plugin.getPath());
        File pluginFile = new File(pluginPath);
        boolean isPluginExists = true;
        if (!pluginFile.exists()) {
            // Makes sure the parent directory exists, so the later download can write the file.
            // The directory is taken from the text before the last separator in the path.
            String dirPath = pluginPath.substring(0, pluginPath.lastIndexOf(Constant.FILE_SEPARATOR));
            if (!FileUtil.checkDir(dirPath)) {
                FileUtil.createDir(dirPath);
            }
            isPluginExists = false;
        } else {
            //比较版本
            if (!plugin.getVersion().equals(DynamicPluginVersionManager.getLocalVersion(pluginName))) {
                // A file whose recorded local version differs is treated as absent. For example,
                // configured "2" with recorded "1" gives null, which triggers a fresh download
                // over the old file.
                isPluginExists = false;
            }
        }
        return isPluginExists ? pluginPath : null;
    }

    /**
     * 获得插件管理系统的下载地址
     *
     * @param plugin
     * @return
     */
    public static String getDownloadUrl(DynamicPlugin plugin) {
        // The same endpoint is used for every plugin; the plugin is identified only by FILE_PATH
        // in getDownloadParam().
        return DynamicPluginManager.getPluginManagerUrl() + "/wlwdata";//WEB应用的action
    }

    /**
     * 获得插件管理系统的下载参数
     *
     * @param plugin
     * @return
     */
    public static Map<String, String> getDownloadParam(DynamicPlugin plugin) {
        Map<String, String> postData = new HashMap<String, String>();
        postData.put("action", DynamicPluginManager.PLUGIN_DOWNLOAD_ACTION);
        IData dataParam = new DataMap();
        dataParam.put("FILE_PATH", plugin.getPath());
        // The POST carries two fields: the download action name, and a data field holding the
        // plugin's relative path serialized by DataMap.
        postData.put("data", dataParam.toString());
        return postData;
    }

    /**
     * 获得文件的下载路径
     *
     * @param plugin
     * @return
     */
    public static String getLocalPath(DynamicPlugin plugin) {
        return FileUtil.connectFilePath(IpuAppInfo.getIpuCommonDir(), plugin.getPath());
    }

    /**
     * 采用异步方式下载插件
     *
     * @param context
     * @param plugin
     * @param listener
     */
    private static void downloadPlugin(final Context context,
                                       final DynamicPlugin plugin,
                                       final LoadPluginListener listener) {
        // Copied into an Object-valued map for UnirestUtil.downloadByPost inside the task.
        final Map<String, Object> postData = new HashMap<String, Object>();
        postData.putAll(getDownloadParam(plugin));
        new AsyncTask<String, Integer, String>() {
            private ProgressDialog progressDialog;

            protected void onPreExecute() {
                // onPreExecute runs on the UI thread, so the dialog appears before the background
                // download begins.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("加载中，请稍后...");
                progressDialog.show();
            }

            @Override
            protected String doInBackground(String... params) {
                // The two strings come from the execute() call below: the download URL first, then
                // the local save path.
                String downloadUrl = params[0];
                String savePath = params[1];
                InputStream in = null;
                try {
                    //使用HttpPost进行下载
                    in = UnirestUtil.downloadByPost(downloadUrl, postData);
                    File file = new File(savePath).getParentFile();
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            IpuMobileUtility.error("创建下载文件夹失败!");
                        }
                    }
                    FileUtil.writeFile(in, savePath);
                    return savePath;
                } catch (Exception e) {
                    // The error hints cast context to Activity, so context must be an Activity for
                    // these calls.
                    HintUtil.tip((Activity) context, "保存插件[" + savePath + "]异常:" + e.getMessage());
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Null tells onPostExecute the download failed; a successful write returns the
                // save path.
                return null;
            }

            @Override
            protected void onPostExecute(String pluginPath) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (pluginPath != null) {
                    try {
                        // 加载插件
                        DLPluginPackage dlPluginPackage = DLPluginManager.getInstance(context).loadApk(pluginPath);
                        // The version is recorded only after the package loads and the listener
                        // finishes without throwing. If either fails, checkPlugin() still sees a
                        // version mismatch and the plugin is downloaded again next time.
                        plugin.setDlPluginPackage(dlPluginPackage);
                        // 执行监听器
                        if (listener != null) {
                            listener.onComplete(plugin);
                        }
                        //set version
                        DynamicPluginVersionManager.setLocalVersion(plugin.getName(), plugin.getVersion());
                    } catch (Exception e) {
                        e.printStackTrace();
                        HintUtil.tip((Activity) context, "动态插件[" + pluginPath + "]执行异常" + e.getMessage());
                    }
                } else {
                    HintUtil.tip((Activity) context, "动态插件[ " + pluginPath + "]下载失败");
                }
            }
        }.execute(getDownloadUrl(plugin), getLocalPath(plugin));
    }

    /**
     * 下载多个插件
     * @param context
     * @throws InterruptedException
     */
    public static void downloadAllPlugins(Context context) throws InterruptedException{
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("加载插件中，请稍后...");
        progressDialog.show();
        // At most 10 downloads run at once; further plugins wait in the pool's queue.
        ExecutorService executorService= Executors.newFixedThreadPool(10);
        Map<String, DynamicPlugin> plugins=DynamicPluginManager.getAllDynamicPlugins();
        // One count per plugin. With an empty map the latch starts at zero and the waiter
        // dismisses the dialog at once.
        CountDownLatch latch=new CountDownLatch(plugins.size());

        Collection<DynamicPlugin> values = plugins.values();
        for(DynamicPlugin plugin:values){
            executorService.execute(new PluginDownloadRunnable(latch,plugin));
        }
        // Stops new submissions; tasks already queued still run to completion.
        executorService.shutdown();
        // 在后台等待下载结束，主线程不阻塞，对话框得以显示
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on its own thread so the calling thread is not blocked; the dialog is
                    // dismissed once every plugin task has counted down.
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // dialog
                progressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Downloads one plugin and records its version without loading it; failures are only logged.
     */
    static class PluginDownloadRunnable implements Runnable{
        CountDownLatch latch;
        DynamicPlugin plugin;
        private PluginDownloadRunnable(CountDownLatch latch,DynamicPlugin plugin){
            this.latch=latch;
            this.plugin=plugin;
        }
        @Override
        public void run() {
            try {
                FileUtil.writeFile(UnirestUtil.downloadByPost(getDownloadUrl(plugin), getDownloadParam(plugin)), getLocalPath(plugin));
                DynamicPluginVersionManager.setLocalVersion(plugin.getName(), plugin.getVersion());
            } catch (Exception e) {
                IpuMobileUtility.error(e);
            }finally {
                // Counts down in finally, so a failed download still releases the latch and cannot
                // leave the dialog showing.
                latch.countDown();
            }
        }
    }

    /**
     * 动态插件加载执行监听器
     */
    public interface LoadPluginListener {
        /**
         * 用于加载插件之后执行动作
         *
         * @param dlPlugin
         * @throws Exception
         */
        void onComplete(DynamicPlugin dlPlugin) throws Exception;
    }

}
