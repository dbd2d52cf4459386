/*
 * Progress window for an APK update, with calls to show it, set its maximum and progress, and
 * dismiss it.
 */
package com.ai.ipu.mobile.ui.comp.dialog;

/**
 * APK更新进度窗
 */
public interface IUpdateDialog {

    void show();

    void setMax(int max);

    void setProgress(int progress);

    void dismiss();
}
