/*
 * Base WebView that remembers its Activity, so page JavaScript can be run on the UI thread
 * whatever thread the caller is on.
 */
package com.ai.ipu.mobile.frame.webview;

import android.app.Activity;
import android.webkit.WebView;

/**
 * IPU移动系统的WebView
 */
public abstract class IpuWebView extends WebView {

    protected Activity activity;

    public IpuWebView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * 加载远程页面
     */
    public void loadRemoteUrl(String url) {
        loadUrl(url);
    }

    /**
     * 在UI线程执行页面Js代码
     */
    public void executeJs(final String jsCode) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The null callback discards the script's result.
                evaluateJavascript(jsCode, null);
            }
        });
    }
}
