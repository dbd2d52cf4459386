/*
 * Tests DynamicApp.openNativeActivity for the nativeMenu entry. The menu apk comes from TestApp's
 * file server, and the version stored for it lives in shared preferences under
 * NATIVE_MENU_STORAGE. The started intent targets MenuActivity and carries the JSON object's
 * fields as extras. A repeat open skips the download unless the stored version is lowered. A
 * missing file leads to a download-failed alert and no started activity.
 */
package com.ai.ipu.mobile.dynamic.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.ai.ipu.mobile.data.SharedPrefUtil;
import com.ai.ipu.mobile.frame.activity.NetMobileActivity;
import com.ai.ipu.mobile.frame.activity.TestApp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeMenuTest {

    private File folder;

    private HttpServer server;

    private NetMobileActivity activity;

    private DynamicApp dynamicApp;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("files").toFile();
        server = TestApp.serve(folder);
        activity = TestApp.start();
        // The activity's plugin manager supplies the DynamicApp instance, so its calls go through
        // the same activity.
        dynamicApp = (DynamicApp) activity.getPluginManager().getPlugin(DynamicApp.class);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Intent open() throws Exception {
        dynamicApp.openNativeActivity(new JSONArray("[\"nativeMenu\", {\"user\": \"u1\"}]"));
        // Polls the looper because the activity starts only after the download has finished.
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openDownloadsMenuApkOnlyForANewVersion() throws Exception {
        TestApp.write(new File(folder, "menu/nativeMenu.apk"), "menu apk");

        assertEquals("com.ai.ipu.menu.MenuActivity", open().getComponent().getClassName());
        // The version recorded after this first download is 1.
        assertEquals("1", SharedPrefUtil.get("NATIVE_MENU_STORAGE", "nativeMenu", ""));
        // This second open reuses the stored file: the hit count below stays at 1 while the user
        // extra still arrives.
        assertEquals("u1", open().getStringExtra("user"));
        assertEquals(1, (int) TestApp.hits.get("/menu/nativeMenu.apk"));

        // Storing 0, below the recorded 1, forces the next open to fetch the apk again.
        SharedPrefUtil.put("NATIVE_MENU_STORAGE", "nativeMenu", "0");
        open();
        assertEquals(2, (int) TestApp.hits.get("/menu/nativeMenu.apk"));
    }

    @Test
    public void failedDownloadAlerts() throws Exception {
        // No apk was written to the served folder, so the server answers 404.
        dynamicApp.openNativeActivity(new JSONArray("[\"nativeMenu\", {}]"));

        // the loading dialog is an AlertDialog too: wait past it
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("下载失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
