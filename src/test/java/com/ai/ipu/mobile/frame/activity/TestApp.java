package com.ai.ipu.mobile.frame.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ai.ipu.count.IpuCount;
import com.ai.ipu.mobile.app.ApplicationManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Starts NetMobileActivity behind its licence check, serves files on this machine and waits for
 * background work.
 */
public class TestApp {

    /**
     * Requests per path of the file server.
     */
    public static final Map<String, Integer> hits = new ConcurrentHashMap<>();

    /**
     * Builds the activity, then runs onCreate's steps that follow the licence verify().
     */
    public static NetMobileActivity start() {
        // get() returns the built activity without calling onCreate, so the licence verify() step
        // never runs.
        NetMobileActivity activity = Robolectric.buildActivity(NetMobileActivity.class).get();
        // The application is initialised first, before the activity's own setup steps.
        ApplicationManager.initApplication(activity.getApplication());
        activity.initialize();
        activity.settingWindowStyle(activity.getWindow());
        // The created view is kept in mainLayout, which tests read through getMainLayout.
        activity.mainLayout = activity.createContentView();
        activity.setContentView(activity.mainLayout);
        activity.setWebViewStyle(activity.getCurrentWebView());
        try {
            activity.activityOverload.onCreate();
        } catch (Exception e) {
            // Turns a checked failure from the overload into an AssertionError, so start needs no
            // throws clause and the test fails.
            throw new AssertionError(e);
        }
        IpuCount.init(activity.getApplication());
        // The home page is loaded last, after the web view has been styled.
        activity.loadHomePage();
        return activity;
    }

    /**
     * Serves the folder's files on the port of the shipped config's URLs (127.0.0.1:18080).
     */
    public static HttpServer serve(File folder) throws IOException {
        // Counts restart with each server, so a test sees only its own requests.
        hits.clear();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // merge stores 1 for a new path and adds 1 to an existing count.
            hits.merge(path, 1, Integer::sum);
            // The request path is resolved under the folder, so /menu/nativeMenu.apk maps to
            // folder/menu/nativeMenu.apk.
            File file = new File(folder, path);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 means no body; a missing file gets 404, while an existing empty file
            // gets 200 with no body.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * What the page does: WadeMobileBridge.execute(action, callback, params).
     */
    public static void pageCalls(NetMobileActivity activity, String action, String callback, String params)
            throws Exception {
        // The bridge object is the one the activity registered on its web view under the name
        // WadeMobileBridge.
        Object bridge = shadowOf(activity.getCurrentWebView()).getJavascriptInterface("WadeMobileBridge");
        Method execute = bridge.getClass().getMethod("execute", String.class, String.class, String.class);
        // setAccessible lets the reflective call go through even when the bridge class is not
        // public.
        execute.setAccessible(true);
        execute.invoke(bridge, action, callback, params);
    }

    public static void write(File file, String content) throws IOException {
        // Creates parent folders so nested paths such as files/echo.apk can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    /**
     * Runs the main looper until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with 20 ms sleeps, about 10 seconds, before the test fails.
        for (int i = 0; i < 500; i++) {
            // Each round first runs queued main-thread tasks, so callbacks posted from background
            // threads get their turn.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
