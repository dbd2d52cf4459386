/*
 * Implements the client API on top of the host Activity. It removes the title bar and shows its
 * dialogs on the UI thread. After an alert is acknowledged it calls one of its own public methods
 * by name; after shutdown is confirmed it exits the process. close chooses between asking first
 * and exiting at once.
 */
package com.ai.ipu.mobile.frame.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;

import com.ai.ipu.mobile.app.MobileOperation;
import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.IIpuMobileClient;
import com.ai.ipu.mobile.ui.HintUtil;
import com.ai.ipu.mobile.util.Messages;

import java.lang.reflect.Method;

/**
 * IPU Client Api 实现
 */
public class IpuMobileClient implements IIpuMobileClient {

    protected IIpuMobile ipumobile;

    public IpuMobileClient(IIpuMobile ipumobile) {
        this.ipumobile = ipumobile;
    }

    /**
     * 无标题栏
     */
    @Override
    public void settingWindowStyle(Window window) {
        // requestFeature has to run before the Activity's content is set; Android throws if it is
        // called later.
        window.requestFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void alert(final String msg, final String methodName, final Object[] params) {
        final Activity activity = ipumobile.getActivity();
        // Posting to the UI thread lets alert be called from any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Not cancelable, so OK is the only way to close it, and OK always triggers the
                // method call.
                new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callMethod(methodName, params);
                            }
                        }).show();
            }
        });
    }

    /**
     * Uses the first public method, inherited ones included, whose name and parameter count match.
     * Parameter types are not compared, so overloads with the same count resolve to whichever
     * getMethods lists first. A null params array fails inside the try and is reported like any
     * other error.
     */
    private void callMethod(String methodName, Object[] params) {
        try {
            for (Method method : getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterTypes().length == params.length) {
                    method.invoke(this, params);
                    return;
                }
            }
            // When nothing matches, throwing sends the missing name through the same dialog path.
            throw new NoSuchMethodException(methodName);
        } catch (Exception e) {
            // Every failure, including an exception from the invoked method wrapped in
            // InvocationTargetException, is shown as a dialog instead of being propagated.
            HintUtil.alert(ipumobile.getActivity(), e.getMessage());
        }
    }

    @Override
    public void shutdownByConfirm(final String msg) {
        final Activity activity = ipumobile.getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Cancel has no listener, so it only closes the dialog and the app keeps running.
                new AlertDialog.Builder(activity).setMessage(msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MobileOperation.exitApp();
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }

    /**
     * 关闭应用，isConfirm为true时先确认
     */
    public void close(boolean isConfirm) {
        // The confirm path shows a dialog and returns at once; the process ends only if the user
        // presses OK.
        if (isConfirm) {
            shutdownByConfirm(Messages.CONFIRM_CLOSE);
        } else {
            MobileOperation.exitApp();
        }
    }
}
