/*
 * Immutable description of a native menu: where its APK lives on the device, where to download it,
 * its version, its target Activity and the parameters to hand over. The constructor fixes every
 * field. getIntent turns the parameters into string extras on a fresh Intent.
 */
package com.ai.ipu.mobile.dynamic.app;

import android.content.Intent;

import com.ailk.common.data.IData;

import java.util.Map;

/**
 * 原生菜单：菜单APK的本地路径、下载地址、版本、目标Activity与传给Activity的参数
 */
public class NativeMenu {

    private final String name;

    private final String apkPath;

    private final String downloadUrl;

    private final String version;

    private final String targetActivity;

    private final IData appParams;

    public NativeMenu(String name, String apkPath, String downloadUrl, String version, String targetActivity,
                      IData appParams) {
        this.name = name;
        this.apkPath = apkPath;
        this.downloadUrl = downloadUrl;
        this.version = version;
        this.targetActivity = targetActivity;
        this.appParams = appParams;
    }

    public String getName() {
        return name;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getVersion() {
        return version;
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    /**
     * 启动菜单Activity的Intent，参数作为extras
     */
    public Intent getIntent() {
        // Only extras are filled here; the intent gets no component or action in this method.
        Intent intent = new Intent();
        for (Map.Entry<String, Object> param : appParams.entrySet()) {
            // Each value goes through String.valueOf, so a number 3 arrives as "3" and a null
            // value arrives as the text "null".
            intent.putExtra(param.getKey(), String.valueOf(param.getValue()));
        }
        return intent;
    }
}
