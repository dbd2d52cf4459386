/*
 * Default IActivityOverload in which every hook does nothing, so a subclass can override only the
 * ones it needs. It keeps the IIpuMobile so that such subclasses can reach the host.
 */
package com.ai.ipu.mobile.frame.impl;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.ai.ipu.mobile.frame.IActivityOverload;
import com.ai.ipu.mobile.frame.IIpuMobile;

/**
 * 默认的重载事件：不做额外处理，按键不消费
 */
public class ActivityOverload implements IActivityOverload {

    /**
     * Host passed in at construction, available to subclasses.
     */
    protected IIpuMobile ipumobile;

    public ActivityOverload(IIpuMobile ipumobile) {
        this.ipumobile = ipumobile;
    }

    @Override
    public void onCreate() throws Exception {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) throws Exception {
        // Returning false reports the key as not consumed.
        return false;
    }

    @Override
    public void onBackPressed() throws Exception {
    }

    @Override
    public void onStart() throws Exception {
    }

    @Override
    public void onResume() throws Exception {
    }

    @Override
    public void onRestart() throws Exception {
    }

    @Override
    public void onPause() throws Exception {
    }

    @Override
    public void onStop() throws Exception {
    }

    @Override
    public void onDestroy() throws Exception {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
    }

    @Override
    public void onOptionsItemSelected(MenuItem item) {
    }
}
