/*
 * Contract that an Activity host offers to plugins and key events: its Activity, its current web
 * view, starting an Activity on behalf of a plugin, and running page JavaScript.
 */
package com.ai.ipu.mobile.frame;

import android.app.Activity;
import android.content.Intent;

import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.frame.webview.IpuWebView;

/**
 * IPU移动系统：插件与按键事件使用的Activity功能
 */
public interface IIpuMobile {

    Activity getActivity();

    IpuWebView getCurrentWebView();

    void startActivityForResult(Plugin plugin, Intent intent, int requestCode);

    void executeJs(String jsCode);

    void executeJsBackFunction();
}
