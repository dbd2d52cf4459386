/*
 * Keeps the Application passed to initApplication in a static field so other helpers can reach it,
 * and starts native menu plugin management with it; getApplication returns null until
 * initApplication has run.
 */
package com.ai.ipu.mobile.app;

import android.app.Application;

import com.ai.ipu.mobile.dynamic.app.NativeMenuManager;

/**
 * 应用管理
 */
public class ApplicationManager {

    /**
     * 是否已发送启动信息
     */
    public static boolean hasSendStartInfo;

    private static Application application;

    /**
     * 初始化应用：记录应用并启动原生菜单插件管理
     */
    public static void initApplication(Application app) {
        application = app;
        NativeMenuManager.initPluginManager(app);
    }

    public static Application getApplication() {
        return application;
    }
}
