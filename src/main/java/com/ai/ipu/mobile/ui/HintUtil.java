/*
 * Shows either a dialog with an OK button or a short toast. Each is posted through runOnUiThread,
 * so callers on other threads can use them safely.
 */
package com.ai.ipu.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

/**
 * 提示：alert为对话框，tip为短暂提示；可在任意线程调用
 */
public class HintUtil {

    public static void alert(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // OK has no listener, so it only closes the dialog.
                new AlertDialog.Builder(activity).setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    public static void tip(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
