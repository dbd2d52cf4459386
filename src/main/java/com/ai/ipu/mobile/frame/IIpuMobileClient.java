/*
 * Client-side actions: window styling, an alert that calls a named method when acknowledged, and
 * shutdown after confirmation.
 */
package com.ai.ipu.mobile.frame;

import android.view.Window;

/**
 * IPU Client Api
 */
public interface IIpuMobileClient {

    void settingWindowStyle(Window window);

    /**
     * 提示信息，确定后调用本Client名为methodName的方法
     */
    void alert(String msg, String methodName, Object[] params);

    void shutdownByConfirm(String msg);
}
