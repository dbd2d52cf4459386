/*
 * Callbacks for the back, menu and home keys, plus a flag per key that decides whether the page
 * overrides the default handling.
 */
package com.ai.ipu.mobile.frame.event;

/**
 * 按键监听：将返回、菜单和Home键告知页面
 */
public interface IKeyListenerEvent {

    enum Action {
        back, menu, home
    }

    /**
     * 按键是否由页面重载：为true时不执行Activity的默认处理
     */
    boolean getOverloadFlag(Action action);

    void back();

    void menu();

    void home();
}
