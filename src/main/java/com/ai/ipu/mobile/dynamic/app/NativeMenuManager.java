/*
 * Opens an APK-packaged menu as a plugin activity. It downloads the APK first when the local file
 * is absent or when the version recorded for the menu differs from the configured one. The
 * recorded version is kept in shared preferences under NATIVE_MENU_STORAGE and is written only
 * just before a launch, so a failed download or load makes the next call try again. Loaded plugin
 * descriptors are cached per menu name in a static map that loadPluginActivity reads, so every
 * path puts the entry there before launching. initPluginManager passes the Application to the
 * plugin library's initialiser.
 */
package com.ai.ipu.mobile.dynamic.app;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.pluginmgr.PluginManager;
import androidx.pluginmgr.environment.PlugInfo;

import com.ai.ipu.basic.net.http.HttpTool;
import com.ai.ipu.mobile.data.SharedPrefUtil;
import com.ai.ipu.mobile.ui.HintUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NativeMenuManager {

    /**
     * Maps a menu name to the descriptor loaded from its APK. It is filled when an APK is loaded
     * and read when the activity is started, and it is shared by all callers in the process.
     */
    private static Map<String, PlugInfo> plugInfoMap = new HashMap<String, PlugInfo>();

    public static void initPluginManager(Application application) {
        PluginManager.init(application);
    }

    /**
     * context is cast to Activity for every alert, so callers must pass an Activity.
     */
    public static void openNativeMenu(final Context context, final NativeMenu menu) throws Exception {
        if (null == menu) {
            HintUtil.alert((Activity) context, "未找到菜单对应配置信息");
            return;
        }

        String apkPath = menu.getApkPath();
        final File apkFile = new File(apkPath);
        // Only the file name's extension is checked. For example, a path ending in "menu.zip"
        // shows an alert and returns before storage or the network is touched.
        if (!apkFile.getName().endsWith(".apk")) {
            HintUtil.alert((Activity) context, "菜单文件类型不正确");
            return;
        }

        // Defaults to an empty string when nothing was recorded, so an existing file with a
        // non-empty configured version still takes the download path the first time.
        String version = SharedPrefUtil.get("NATIVE_MENU_STORAGE", menu.getName(), "");
        if (apkFile != null && apkFile.exists()) {
            /**菜单已存在**/
            if (version.equals(menu.getVersion())) {
                // A descriptor already cached for this name is reused, so the APK is loaded once
                // per menu name while the versions match.
                PlugInfo plugInfo = plugInfoMap.get(menu.getName());
                if (plugInfo == null) {
                    PluginManager nativeMgr = PluginManager.getSingleton();
                    Collection<PlugInfo> plugInfos = nativeMgr.loadPlugin(apkFile);
                    // The first descriptor returned by loadPlugin is taken. An empty collection
                    // would throw NoSuchElementException out of openNativeMenu.
                    plugInfo = plugInfos.iterator().next();
                    plugInfoMap.put(menu.getName(), plugInfo);

                }
                loadPluginActivity(context, menu);
            } else {
                /**重新下载菜单**/
                downloadApk(context, menu, new DownloadCompListener() {

                    @Override
                    public void onSuccess() {
                        try {
                            // Runs on the UI thread after the download finishes. The file at the
                            // same path is loaded, and its descriptor replaces any cached one for
                            // this name.
                            PluginManager nativeMgr = PluginManager.getSingleton();
                            Collection<PlugInfo> plugInfos = nativeMgr.loadPlugin(apkFile);
                            PlugInfo plugInfo = plugInfos.iterator().next();
                            plugInfoMap.put(menu.getName(), plugInfo);
                            loadPluginActivity(context, menu);
                        } catch (Exception e) {
                            HintUtil.alert((Activity) context, "加载失败:" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed() {
                        HintUtil.alert((Activity) context, "下载失败");
                    }
                });
            }
        } else {
            /**菜单不存在 下载菜单 **/
            downloadApk(context, menu, new DownloadCompListener() {

                @Override
                public void onSuccess() {
                    try {
                        PluginManager nativeMgr = PluginManager.getSingleton();
                        Collection<PlugInfo> plugInfos = nativeMgr.loadPlugin(apkFile);
                        PlugInfo plugInfo = plugInfos.iterator().next();
                        plugInfoMap.put(menu.getName(), plugInfo);
                        loadPluginActivity(context, menu);
                    } catch (Exception e) {
                        HintUtil.alert((Activity) context, "加载失败:" + e.getMessage());
                    }
                }

                @Override
                public void onFailed() {
                    HintUtil.alert((Activity) context, "下载失败");
                }
            });
        }
    }

    /**
     * Callback for downloadApk. onPostExecute calls onSuccess for result 0 and onFailed for result
     * 1.
     */
    interface DownloadCompListener {
        public void onSuccess();

        public void onFailed();
    }


    /**
     * Downloads on a background thread while a progress dialog is shown. The params carry the URL
     * and then the destination path, matching the order in the execute call.
     */
    private static void downloadApk(final Context context, final NativeMenu menu, final DownloadCompListener listener) {
        new AsyncTask<String, Integer, Integer>() {

            ProgressDialog progressDialog;

            protected void onPreExecute() {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("加载中...请稍后");
                progressDialog.show();
            }

            @Override
            protected Integer doInBackground(String... params) {
                String downloadUrl = params[0];
                String apkPath = params[1];
                try {
                    File dirFile = new File(apkPath).getParentFile();
                    // The parent directory is created when it is missing. If creation fails, the
                    // task returns 1, so the listener's onFailed runs.
                    if (!dirFile.exists() && !dirFile.mkdirs()) {
                        HintUtil.tip((Activity) context, "下载文件夹创建失败!");
                        return 1;
                    }
                    HttpTool.httpDownload(downloadUrl, apkPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    return 1;
                }

                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The dialog is dismissed before the listener runs, so it is gone before any
                // launch or alert.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (0 == result) {
                    listener.onSuccess();
                } else if (1 == result) {
                    listener.onFailed();
                }
            }
        }.execute(menu.getDownloadUrl(), menu.getApkPath());
    }

    private static void loadPluginActivity(Context context, NativeMenu menu) {
        // The version is recorded here, before the activity starts, which marks the APK as current
        // so the next open with the same version skips the download.
        SharedPrefUtil.put("NATIVE_MENU_STORAGE", menu.getName(), menu.getVersion());
        PlugInfo plugInfo = plugInfoMap.get(menu.getName());
        String targetActivity = menu.getTargetActivity();
        // When no activity name is configured, the descriptor's main activity is started.
        if (targetActivity == null) {
            targetActivity = plugInfo.getMainActivity().activityInfo.name;
        }
        PluginManager nativeMgr = PluginManager.getSingleton();
        nativeMgr.startActivity(context, plugInfo, targetActivity, menu.getIntent());
    }
}
