/*
 * Tests TemplateDownloader.updateResource against a res.version list that TestApp's file server
 * serves, mapping each resource key to the MD5 of template/<key>. update() subclasses the
 * downloader, captures getDownloadCount in downloadComplete and polls until it is set. The cases
 * cover fetching only listed files and then only changed ones. They also check that a lib for the
 * other CPU, a key that climbs out of the base path and a local file already matching its MD5 are
 * never fetched, while their local versions still match the remote ones.
 */
package com.ai.ipu.mobile.frame.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.mobile.frame.activity.NetMobileActivity;
import com.ai.ipu.mobile.frame.activity.TestApp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateDownloaderTest {

    /**
     * Two plain files, a lib under the x86_64 CPU folder, and a key whose ../ leads out of the
     * template folder.
     */
    private static final String[] KEYS = {"index.html", "js/app.js", "libs/x86_64/libother.so", "../outside.txt"};

    private File folder;

    private HttpServer server;

    private NetMobileActivity activity;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("files").toFile();
        TestApp.write(new File(folder, "template/index.html"), "<h1>home</h1>");
        TestApp.write(new File(folder, "template/js/app.js"), "var version = 1;");
        TestApp.write(new File(folder, "template/libs/x86_64/libother.so"), "other cpu");
        TestApp.write(new File(folder, "outside.txt"), "outside");
        writeVersions();
        server = TestApp.serve(folder);
        activity = TestApp.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The server's version list: resource key -> MD5 of the served file.
     */
    private void writeVersions() throws Exception {
        StringBuilder versions = new StringBuilder("{");
        for (String key : KEYS) {
            // A comma goes before every entry but the first, since the builder holds only "{"
            // until then.
            versions.append(versions.length() > 1 ? "," : "").append('"').append(key).append("\":\"")
                    .append(MD5.hexDigestByFile(new File(folder, "template/" + key))).append('"');
        }
        TestApp.write(new File(folder, "template/res.version"), versions.append('}').toString());
    }

    private int update() throws Exception {
        // -1 marks an unfinished update, so waitFor can tell a count of 0 from no result yet.
        AtomicInteger downloaded = new AtomicInteger(-1);
        new TemplateDownloader(activity) {
            @Override
            protected void downloadComplete() {
                downloaded.set(getDownloadCount());
            }
        }.updateResource();
        TestApp.waitFor(() -> downloaded.get() >= 0);
        return downloaded.get();
    }

    @Test
    public void updateDownloadsListedFilesThenOnlyChangedOnes() throws Exception {
        // Only index.html and js/app.js count; the lib and the outside path are skipped.
        assertEquals(2, update());
        assertEquals("var version = 1;", new String(Files.readAllBytes(
                new File(TemplateManager.getBasePath(), "js/app.js").toPath()), "UTF-8"));

        TestApp.write(new File(folder, "template/js/app.js"), "var version = 2;");
        writeVersions();
        // Only js/app.js changed its MD5, so one download; index.html stays at a single hit.
        assertEquals(1, update());
        assertEquals(1, (int) TestApp.hits.get("/template/index.html"));
        assertEquals(2, (int) TestApp.hits.get("/template/js/app.js"));
        assertEquals("var version = 2;", new String(Files.readAllBytes(
                new File(TemplateManager.getBasePath(), "js/app.js").toPath()), "UTF-8"));
    }

    @Test
    public void otherCpuLibsPathsOutsideBaseAndMatchingFilesAreNotDownloaded() throws Exception {
        // A local copy matching the served MD5 is written first, so index.html needs no download.
        TestApp.write(new File(TemplateManager.getBasePath(), "index.html"), "<h1>home</h1>");

        // Only js/app.js is fetched here.
        assertEquals(1, update());

        assertNull(TestApp.hits.get("/template/index.html"));
        assertNull(TestApp.hits.get("/template/libs/x86_64/libother.so"));
        assertTrue(TestApp.hits.keySet().stream().noneMatch(path -> path.contains("outside")));
        assertFalse(new File(TemplateManager.getBasePath(), "../outside.txt").exists());
        // Skipped entries still get a local version equal to the remote one.
        assertEquals(ResVersionManager.getRemoteResVersion("index.html"), ResVersionManager.getLocalResVersion("index.html"));
        assertEquals(ResVersionManager.getRemoteResVersion("libs/x86_64/libother.so"),
                ResVersionManager.getLocalResVersion("libs/x86_64/libother.so"));
    }
}
