/*
 * Default IWebviewSetting that enables JavaScript and DOM storage and sets UTF-8 as the default
 * text encoding of the given WebView.
 */
package com.ai.ipu.mobile.frame.impl;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.IWebviewSetting;

/**
 * WebView基本设置：开启JavaScript与DOM存储
 */
public class WebviewSetting implements IWebviewSetting {

    protected IIpuMobile ipumobile;

    public WebviewSetting(IIpuMobile ipumobile) {
        this.ipumobile = ipumobile;
    }

    @Override
    public void setWebViewStyle(WebView webView) {
        WebSettings settings = webView.getSettings();
        // JavaScript must be enabled for page scripts to run, including their calls into the
        // WadeMobileBridge interface.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
    }
}
