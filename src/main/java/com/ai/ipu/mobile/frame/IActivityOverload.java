/*
 * Hooks that mirror the Activity lifecycle, key and options-menu callbacks, so an implementation
 * can add behaviour to each. Every hook except the two menu ones may throw checked exceptions.
 */
package com.ai.ipu.mobile.frame;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Activity生命周期、按键与菜单的重载事件
 */
public interface IActivityOverload {

    void onCreate() throws Exception;

    /**
     * The boolean reports whether the key was consumed; the default implementation returns false.
     */
    boolean onKeyDown(int keyCode, KeyEvent event) throws Exception;

    void onBackPressed() throws Exception;

    void onStart() throws Exception;

    void onResume() throws Exception;

    void onRestart() throws Exception;

    void onPause() throws Exception;

    void onStop() throws Exception;

    void onDestroy() throws Exception;

    void onCreateOptionsMenu(Menu menu);

    void onOptionsItemSelected(MenuItem item);
}
