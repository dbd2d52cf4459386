/*
 * Fluent wrapper that configures one ProgressDialog, created in the constructor. The setters
 * return this for chaining, and build and getProgressDialog both return that same instance, so
 * later setter calls still affect it.
 */
package com.ai.ipu.mobile.ui.build.dialog.progressdialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 进度窗构建
 */
public class SimpleProgressDialog {

    private final ProgressDialog progressDialog;

    public SimpleProgressDialog(Context context) {
        progressDialog = new ProgressDialog(context);
    }

    public SimpleProgressDialog setMessage(String message) {
        progressDialog.setMessage(message);
        return this;
    }

    public SimpleProgressDialog setProgressStyle(int style) {
        progressDialog.setProgressStyle(style);
        return this;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public ProgressDialog build() {
        return progressDialog;
    }
}
