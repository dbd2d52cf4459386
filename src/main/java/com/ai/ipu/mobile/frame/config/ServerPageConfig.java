/*
 * Lazily created singleton with no state of its own; getInstance is synchronized so that only one
 * instance is ever created.
 */
package com.ai.ipu.mobile.frame.config;

/**
 * 服务端页面配置，资源更新完成后取得
 */
public class ServerPageConfig {

    private static ServerPageConfig instance;

    private ServerPageConfig() {
    }

    public static synchronized ServerPageConfig getInstance() {
        if (instance == null) {
            instance = new ServerPageConfig();
        }
        return instance;
    }
}
