/*
 * Networked web view whose client passes load errors to its NetMobileActivity. It also exposes a
 * WadeMobileBridge object, so page scripts can invoke plugin actions through that Activity's
 * plugin manager.
 */
package com.ai.ipu.mobile.frame.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ai.ipu.mobile.frame.activity.NetMobileActivity;

/**
 * 联网版WebView：页面加载失败交给Activity处理，页面通过 WadeMobileBridge.execute 调用插件
 */
public class NetWebView extends IpuWebView {

    public NetWebView(final NetMobileActivity activity) {
        super(activity);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                activity.loadingError(NetWebView.this, errorCode, description, failingUrl);
            }
        });
        addJavascriptInterface(new Object() {
            // Without this annotation the method cannot be called from JavaScript on current
            // Android versions.
            @JavascriptInterface
            public void execute(final String action, final String callback, final String params) {
                // Bridge calls arrive on a WebView background thread, so the action is moved to
                // the UI thread before it reaches the plugin manager.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.getPluginManager().execute(action, callback, params);
                    }
                });
            }
        }, "WadeMobileBridge");
    }
}
