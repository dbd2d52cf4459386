/*
 * Tests dynamic plugins whose list and files PluginManagerServer serves on port 18081 from a temp
 * folder. EchoPlugin stands in as the plugin class for every listed entry and records callback
 * plus params in a static field, so a test can see that a call reached it. setUp clears the
 * manager's static plugin registry and that field, so no state leaks between tests. The cases
 * cover a page call to an action the app does not configure, which downloads the plugin once and
 * records its version. They also cover a server error and a config load failure, both reported
 * through the page callback, synchronous loading, bulk download, and reading the config shipped
 * with the app.
 */
package com.ai.ipu.mobile.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.ai.ipu.mobile.app.IpuAppInfo;
import com.ai.ipu.mobile.dynamic.app.DynamicApp;
import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.activity.NetMobileActivity;
import com.ai.ipu.mobile.frame.activity.TestApp;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.util.Messages;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pluginmanager.PluginManagerServer;

@RunWith(RobolectricTestRunner.class)
public class DynamicPluginTest {

    /**
     * The plugin class that the plugin file names.
     */
    public static class EchoPlugin extends Plugin {
        /**
         * Static so the test can read what the reflectively created instance received; reset in
         * setUp.
         */
        static String calledWith;

        public EchoPlugin(IIpuMobile ipumobile) {
            super(ipumobile);
        }

        public void echo(JSONArray params) {
            // callback holds the page's callback name, so callback onEcho with params [1,"two"]
            // records onEcho[1,"two"].
            calledWith = callback + params;
        }
    }

    private File folder;

    private PluginManagerServer server;

    private NetMobileActivity activity;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("plugins").toFile();
        TestApp.write(new File(folder, "files/echo.apk"), "echo plugin");
        TestApp.write(new File(folder, "files/other.apk"), "other plugin");
        server = new PluginManagerServer(18081, folder);
        activity = TestApp.start();
        // The manager keeps its plugins in a static collection, so it is emptied to stop one
        // test's loaded config from reaching the next.
        DynamicPluginManager.getAllDynamicPlugins().clear();
        EchoPlugin.calledWith = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void listPlugins() throws Exception {
        // Two entries, echo and other, each pointing at its apk file under files/ and both at
        // version 2.
        TestApp.write(new File(folder, "plugins.json"), "[" + entry("echo", "files/echo.apk") + ","
                + entry("other", "files/other.apk") + "]");
    }

    private static String entry(String name, String path) {
        // PLUGIN_CLASS names EchoPlugin itself, so the class still resolves even though the apk
        // file only holds text.
        return "{\"PLUGIN_NAME\": \"" + name + "\", \"PLUGIN_DESC\": \"\", \"RESOURCE_PATH\": \"" + path
                + "\", \"PLUGIN_CLASS\": \"" + EchoPlugin.class.getName()
                + "\", \"PLUGIN_METHOD\": \"echo\", \"RESOURCE_VERSION\": \"2\"}";
    }

    @Test
    public void unconfiguredActionDownloadsPluginOnceAndRunsIt() throws Exception {
        listPlugins();

        TestApp.pageCalls(activity, "echo", "onEcho", "[1,\"two\"]");
        TestApp.waitFor(() -> EchoPlugin.calledWith != null);

        assertEquals("onEcho[1,\"two\"]", EchoPlugin.calledWith);
        // The download is saved under the common dir at the entry's RESOURCE_PATH.
        File local = new File(IpuAppInfo.getIpuCommonDir(), "files/echo.apk");
        assertEquals("echo plugin", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
        // The entry's RESOURCE_VERSION is recorded locally once the file is saved.
        assertEquals("2", DynamicPluginVersionManager.getLocalVersion("echo"));
        assertNull(activity.getDLPluginPackage());

        // the second call runs the local file: the server is gone
        server.stop();
        EchoPlugin.calledWith = null;
        // Succeeds only if the stored file and recorded version are reused, since no server
        // answers now.
        TestApp.pageCalls(activity, "echo", "again", "[3]");
        TestApp.waitFor(() -> EchoPlugin.calledWith != null);
        assertEquals("again[3]", EchoPlugin.calledWith);
    }

    @Test
    public void serverErrorReachesCallback() throws Exception {
        // no plugins.json: the server answers X_RESULTCODE -1

        TestApp.pageCalls(activity, "echo", "onEcho", "[]");
        // Waits for the JavaScript the activity sends back to the page, which carries the error
        // text.
        TestApp.waitFor(() -> shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript() != null);

        // The callback gets one string argument: a plugin-error prefix, the action name, then the
        // undefined-action message.
        assertTrue(shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript()
                .startsWith("onEcho(\"插件执行异常：echo" + Messages.ACTION_NOT_SPECIFY));
        assertNull(EchoPlugin.calledWith);
    }

    @Test
    public void configLoadFailureReachesCallbackAndClosesDialog() throws Exception {
        // Stopping the server first makes the config fetch itself fail.
        server.stop();

        TestApp.pageCalls(activity, "echo", "onEcho", "[]");
        TestApp.waitFor(() -> shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript() != null);

        assertTrue(shadowOf(activity.getCurrentWebView()).getLastEvaluatedJavascript()
                .startsWith("onEcho(\"插件配置加载异常:"));
        // The loading dialog shown during the fetch must be dismissed on failure as well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void syncLoadAndDownloadAllRecordVersions() throws Exception {
        listPlugins();
        // Loads the server's list synchronously, so loadPlugin below finds the echo entry.
        DynamicPluginManager.initPluginsConfig();

        DynamicPlugin echo = DynamicPluginLoadManager.loadPlugin(activity, "echo");
        // The plugin's class loader resolves the configured class name back to EchoPlugin.
        assertEquals(EchoPlugin.class, echo.getClassLoader().loadClass(echo.getClazz()));
        assertEquals("2", DynamicPluginVersionManager.getLocalVersion("echo"));

        DynamicPluginLoadManager.downloadAllPlugins(activity);
        // the main thread is free while the plugins download, so the dialog shows until they end
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TestApp.waitFor(() -> !dialog.isShowing());
        // The other plugin is saved and versioned too, although nothing called it.
        assertTrue(new File(IpuAppInfo.getIpuCommonDir(), "files/other.apk").isFile());
        assertEquals("2", DynamicPluginVersionManager.getLocalVersion("other"));
    }

    @Test
    public void pluginConfigReadsShippedFile() {
        // Read from the config shipped with the app, with no server involved.
        DynamicPlugin plugin = DynamicPluginConfig.getCountConfig("openNativeActivity");

        assertEquals(DynamicApp.class.getName(), plugin.getClazz());
        assertEquals("openNativeActivity", plugin.getMethod());
        assertEquals("1", plugin.getVersion());
        // A name missing from the config gives null.
        assertNull(DynamicPluginConfig.getCountConfig("unknown"));
    }
}
