/*
 * Gives the device directory for template resources, which is the template folder under the app's
 * private files directory, and the server base URL taken from the template_url setting. resKey
 * only records whatever initResKey receives.
 */
package com.ai.ipu.mobile.frame.template;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.mobile.app.ApplicationManager;
import com.ai.ipu.mobile.frame.config.MobileConfig;

/**
 * 模板资源管理：设备上的资源目录与服务端资源地址
 */
public class TemplateManager {

    private static String resKey;

    public static void initResKey(String key) {
        resKey = key;
    }

    /**
     * 设备上的资源目录
     */
    public static String getBasePath() {
        return FileUtil.connectFilePath(ApplicationManager.getApplication().getFilesDir().getAbsolutePath(), "template");
    }

    /**
     * 服务端资源地址，取自配置项template_url
     */
    public static String getBaseUrl() {
        return MobileConfig.getInstance().getConfigValue("template_url");
    }
}
