/*
 * Forwards key presses to the page through IIpuMobile. Back calls the host's back function. Menu
 * and home run guarded JavaScript that invokes the matching WadeMobile function only when the page
 * defines it.
 */
package com.ai.ipu.mobile.frame.event.impl;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.config.MobileConfig;
import com.ai.ipu.mobile.frame.event.IKeyListenerEvent;

/**
 * 按键监听实现：返回键执行页面的返回函数，菜单键和Home键调用页面WadeMobile的对应函数
 */
public class KeyListenerEvent implements IKeyListenerEvent {

    protected IIpuMobile ipumobile;

    public KeyListenerEvent(IIpuMobile ipumobile) {
        this.ipumobile = ipumobile;
    }

    /**
     * 由配置项 overload_back / overload_menu 决定
     */
    @Override
    public boolean getOverloadFlag(Action action) {
        // Builds the config key from the enum constant's name, so Action.menu reads overload_menu;
        // an absent key parses to false.
        return Boolean.parseBoolean(MobileConfig.getInstance().getConfigValue("overload_" + action));
    }

    @Override
    public void back() {
        ipumobile.executeJsBackFunction();
    }

    @Override
    public void menu() {
        ipumobile.executeJs(pageEvent("onMobileMenuPressed"));
    }

    @Override
    public void home() {
        ipumobile.executeJs(pageEvent("onMobileHomePressed"));
    }

    private static String pageEvent(String function) {
        // The script checks both the object and the function, so a page without them runs nothing
        // and raises no script error.
        return "if (window.WadeMobile != undefined && window.WadeMobile." + function
                + " != undefined) WadeMobile." + function + "();";
    }
}
