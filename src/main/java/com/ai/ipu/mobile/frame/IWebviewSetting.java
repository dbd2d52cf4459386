/*
 * Single hook that applies configuration to a given WebView.
 */
package com.ai.ipu.mobile.frame;

import android.webkit.WebView;

/**
 * WebView基本设置
 */
public interface IWebviewSetting {

    void setWebViewStyle(WebView webView);
}
