/*
 * Horizontal progress dialog, titled with the update message, that the user cannot cancel. show
 * and dismiss are posted to the UI thread; setMax and setProgress are passed straight to the
 * dialog.
 */
package com.ai.ipu.mobile.ui.comp.dialog.impl;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ai.ipu.mobile.ui.comp.dialog.IUpdateDialog;
import com.ai.ipu.mobile.util.Messages;

/**
 * 默认APK更新进度窗：水平进度条，可在任意线程调用
 */
public class DefaultUpdateDialog implements IUpdateDialog {

    private final Activity activity;

    private final ProgressDialog progressDialog;

    public DefaultUpdateDialog(Activity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(Messages.UPDATE_APK);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The user cannot close it; only dismiss closes it.
        progressDialog.setCancelable(false);
    }

    @Override
    public void show() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.show();
            }
        });
    }

    @Override
    public void setMax(int max) {
        // Sets the range for setProgress; for example, max 200 with progress 50 shows the bar a
        // quarter full.
        progressDialog.setMax(max);
    }

    @Override
    public void setProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    @Override
    public void dismiss() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.dismiss();
            }
        });
    }
}
