/*
 * User-facing Chinese prompt strings, kept in one place for connection failure, exit confirmation,
 * undefined action, resource init and app-update dialogs.
 */
package com.ai.ipu.mobile.util;

/**
 * 提示信息
 */
public class Messages {

    public static final String CONN_SERVER_FAILED = "连接服务器失败，请检查网络后重试";

    public static final String CONFIRM_CLOSE = "确定要退出应用吗？";

    public static final String ACTION_NOT_SPECIFY = "方法未定义";

    public static final String RES_INIT = "资源初始化中，请稍后...";

    public static final String UPDATE_APK = "软件更新";

    public static final String FOUND_NEW_VERSION = "发现新版本，是否更新？";

    public static final String UPDATE_CONFIG_URL = "未配置更新地址";

    public static final String INSTALL_APK = "下载完成，开始安装";
}
