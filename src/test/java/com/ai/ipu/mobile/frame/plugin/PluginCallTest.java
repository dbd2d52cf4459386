/*
 * Tests how a page's bridge call reaches a plugin. A configured action, openNativeActivity, runs
 * DynamicApp's method with the JSON params and leaves the callback name on the plugin. An action
 * missing from the config makes the activity evaluate the callback with the action name followed
 * by the undefined-action message. Each test starts only the server it needs, and the @After
 * method stops whichever one exists.
 */
package com.ai.ipu.mobile.frame.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ai.ipu.mobile.dynamic.DynamicPluginManager;
import com.ai.ipu.mobile.dynamic.app.DynamicApp;
import com.ai.ipu.mobile.frame.activity.NetMobileActivity;
import com.ai.ipu.mobile.frame.activity.TestApp;
import com.ai.ipu.mobile.util.Messages;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pluginmanager.PluginManagerServer;

@RunWith(RobolectricTestRunner.class)
public class PluginCallTest {

    private HttpServer fileServer;

    private PluginManagerServer pluginServer;

    @After
    public void stopServers() {
        // Each test creates only one of the two servers, so the other field stays null and is
        // skipped.
        if (fileServer != null) {
            fileServer.stop(0);
        }
        if (pluginServer != null) {
            pluginServer.stop();
        }
    }

    @Test
    public void configuredActionRunsPluginMethodWithParamsAndCallback() throws Exception {
        File folder = Files.createTempDirectory("files").toFile();
        TestApp.write(new File(folder, "menu/nativeMenu.apk"), "menu apk");
        // Serves the menu apk, which openNativeActivity downloads before starting MenuActivity.
        fileServer = TestApp.serve(folder);
        NetMobileActivity activity = TestApp.start();

        TestApp.pageCalls(activity, "openNativeActivity", "onOpened", "[\"nativeMenu\", {\"user\": \"u1\"}]");

        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ai.ipu.menu.MenuActivity", started.getComponent().getClassName());
        assertEquals("u1", started.getStringExtra("user"));
        // The plugin keeps the page's callback name from the call.
        assertEquals("onOpened", ((Plugin) activity.getPluginManager().getPlugin(DynamicApp.class)).callback);
    }

    @Test
    public void unknownActionTellsPageThroughCallback() throws Exception {
        File folder = Files.createTempDirectory("plugins").toFile();
        // The server's list has only a scan entry, so noSuchAction matches nothing there.
        TestApp.write(new File(folder, "plugins.json"), "[{\"PLUGIN_NAME\": \"scan\", \"RESOURCE_PATH\": \"scan.apk\","
                + " \"PLUGIN_CLASS\": \"a.Scan\", \"PLUGIN_METHOD\": \"scan\", \"RESOURCE_VERSION\": \"1\"}]");
        pluginServer = new PluginManagerServer(18081, folder);
        NetMobileActivity activity = TestApp.start();
        // Empties the static registry, then loads the server list synchronously before the page
        // call.
        DynamicPluginManager.getAllDynamicPlugins().clear();
        DynamicPluginManager.initPluginsConfig();

        TestApp.pageCalls(activity, "noSuchAction", "onFailed", "[]");

        // Checked with no wait, so the failure script is evaluated during the bridge call itself.
        assertEquals("onFailed(\"noSuchAction" + Messages.ACTION_NOT_SPECIFY + "\");",
                shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript());
    }
}
