/*
 * Ends the app by killing the current process by its own pid.
 */
package com.ai.ipu.mobile.app;

/**
 * 移动应用操作
 */
public class MobileOperation {

    /**
     * 退出应用：结束当前进程
     */
    public static void exitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
