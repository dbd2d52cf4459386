/*
 * Robolectric tests for AutoUpdate's update prompt. Before each test, app.apk is served from a
 * temp folder through TestApp's file server, the activity is started, update() runs and the main
 * looper is idled so the prompt dialog exists. Answering OK must save the served bytes as ipu.apk
 * under the sd-card path and start a package-archive ACTION_VIEW intent on that file. Answering
 * cancel must finish the activity and start nothing.
 */
package com.ai.ipu.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.ai.ipu.mobile.frame.activity.NetMobileActivity;
import com.ai.ipu.mobile.frame.activity.TestApp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

    private HttpServer server;

    private NetMobileActivity activity;

    @Before
    public void setUp() throws Exception {
        File folder = Files.createTempDirectory("files").toFile();
        TestApp.write(new File(folder, "app.apk"), "new apk");
        server = TestApp.serve(folder);
        activity = TestApp.start();
        new AutoUpdate(activity, "ipu").update();
        // Runs queued main-thread work so the update dialog is the latest one before the tests
        // fetch it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clears any interrupt flag left on the test thread, so the Thread.sleep in a later
        // waitFor is not cut short.
        Thread.interrupted();
    }

    @Test
    public void okDownloadsApkAndStartsInstall() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Polls because the install intent only appears once the download has completed.
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("new apk", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
        // The file is stored under the fixed name ipu.apk, taken from the name passed to
        // AutoUpdate, not the served app.apk.
        assertEquals(new File(AppInfoUtil.getSdcardPath(), "ipu.apk").getPath(), install.getData().getPath());
    }

    @Test
    public void cancelFinishesActivity() {
        assertFalse(activity.isFinishing());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
