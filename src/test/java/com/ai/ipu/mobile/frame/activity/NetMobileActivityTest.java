/*
 * Tests NetMobileActivity started through TestApp.start. The cases cover loading the remote home
 * page into a NetWebView, error dialogs and when answering them kills the process, the error page
 * after a failed load, and back presses that either go back in history or ask to close. They also
 * cover menu, back and home keys reported to page JavaScript, lifecycle and menu calls forwarded
 * to IActivityOverload, and an activity result routed to the plugin that asked for it.
 * answerLatestDialog and latestMessage both idle the main looper so posted dialog work has run
 * before assertions.
 */
package com.ai.ipu.mobile.frame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.ai.ipu.mobile.frame.IActivityOverload;
import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.IpuBasicApplication;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.frame.webview.NetWebView;
import com.ai.ipu.mobile.util.Messages;

import java.lang.reflect.Proxy;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NetMobileActivityTest {

    private static AlertDialog answerLatestDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idles after the click so the button's handler has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String latestMessage() {
        // Idles first, so a dialog posted to the main thread is already the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startLoadsRemoteHomePageIntoNetWebView() {
        NetMobileActivity activity = TestApp.start();

        // The application records the started activity as its current IpuMobile.
        assertSame(activity, ((IpuBasicApplication) activity.getApplication()).getCurrentIpuMobile());
        LinearLayout layout = (LinearLayout) activity.getMainLayout();
        assertTrue(layout.getChildAt(0) instanceof NetWebView);
        assertSame(activity.getCurrentWebView(), layout.getChildAt(0));
        assertTrue(activity.getCurrentWebView().getSettings().getJavaScriptEnabled());
        assertEquals("http://127.0.0.1:18080/index.html", shadowOf(activity.getCurrentWebView()).getLastLoadedUrl());
    }

    @Test
    public void errorShowsMessageAndTimeoutClosesAppOnAnswer() {
        NetMobileActivity activity = TestApp.start();

        // A plain exception shows its own message and leaves the process alive.
        activity.error(new IllegalStateException("boom"));
        assertEquals("boom", latestMessage());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // A SocketTimeoutException shows the connection-failed text instead, and OK on that dialog
        // kills the process.
        activity.error(new SocketTimeoutException());
        assertEquals(Messages.CONN_SERVER_FAILED, latestMessage());
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void failedLoadShowsErrorPageAndExitsWhenAnsweredOk() {
        NetMobileActivity activity = TestApp.start();
        NetWebView webView = (NetWebView) activity.getCurrentWebView();
        // the user answers while show() waits
        new Handler(Looper.getMainLooper()).post(() -> answerLatestDialog(DialogInterface.BUTTON_POSITIVE));

        // The error handler blocks until the dialog is answered, so the click posted above runs
        // while it waits.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "unreachable", "http://127.0.0.1:18080/index.html");

        // An error page containing the resource-loading-failed text is loaded into the view as
        // data.
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("资源加载异常"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void backGoesBackInHistoryElseAsksToClose() {
        NetMobileActivity activity = TestApp.start();
        ShadowWebView webView = shadowOf(activity.getCurrentWebView());
        // With two history entries the web view can go back, so the first press navigates instead
        // of prompting.
        webView.pushEntryToHistory("http://127.0.0.1:18080/index.html");
        webView.pushEntryToHistory("http://127.0.0.1:18080/list.html");

        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // The second press makes no further goBack call and shows the close confirmation instead.
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertEquals(Messages.CONFIRM_CLOSE, latestMessage());
        // Negative leaves the app running; a later OK on a fresh prompt kills the process.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        activity.onBackPressed();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void keysTellThePage() {
        NetMobileActivity activity = TestApp.start();
        ShadowWebView webView = shadowOf(activity.getCurrentWebView());

        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The menu key is reported by evaluating the page's onMobileMenuPressed handler.
        assertTrue(webView.getLastEvaluatedJavascript().contains("WadeMobile.onMobileMenuPressed()"));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key goes to the page handler with a paramObj argument.
        assertTrue(webView.getLastEvaluatedJavascript().contains("WadeMobile.onMobileBackPressed(paramObj)"));

        // Resumes the activity before sending the close-system-dialogs broadcast with reason
        // homekey, which must reach the page as a home press.
        activity.onResume();
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView.getLastEvaluatedJavascript().contains("WadeMobile.onMobileHomePressed()"));
    }

    @Test
    public void lifecycleAndMenusGoToOverload() {
        NetMobileActivity activity = TestApp.start();
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records each overload call by name and answers true for boolean methods,
        // so the overload reports every event as handled.
        activity.activityOverload = (IActivityOverload) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IActivityOverload.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? true : null;
                });

        activity.onStart();
        activity.onResume();
        activity.onPause();
        activity.onStop();
        activity.onRestart();
        activity.onCreateOptionsMenu(new RoboMenu());
        activity.onOptionsItemSelected(new RoboMenuItem());
        // True comes back from the proxy, so the activity treats the key as consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        activity.onDestroy();

        // Each callback reached the overload exactly once, in call order.
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop", "onRestart", "onCreateOptionsMenu",
                "onOptionsItemSelected", "onKeyDown", "onDestroy"), calls);
        // the overload consumed the key, so the page is not told
        assertEquals(null, shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void activityResultReachesThePluginThatStartedIt() {
        NetMobileActivity activity = TestApp.start();
        int[] result = new int[2];
        Plugin plugin = new Plugin(activity) {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                result[0] = requestCode;
                result[1] = resultCode;
            }
        };

        // Passing the plugin with the request lets the result go to that plugin's onActivityResult
        // with request code 7.
        activity.startActivityForResult(plugin, new Intent(Intent.ACTION_PICK), 7);
        // Simulates the started picker returning RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());

        assertEquals(7, result[0]);
        assertEquals(Activity.RESULT_OK, result[1]);
    }
}
