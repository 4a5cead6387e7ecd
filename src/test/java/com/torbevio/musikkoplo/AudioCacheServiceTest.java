/*
 * Drives the real AudioCacheService under Robolectric against a local HTTP server. The tests cover
 * bound-client store access, downloads and cache hits, rejected and missing files, deletes, and
 * save and load round trips. Each test starts actions through onStartCommand.
 * HostExample.runStartedServices then plays Android's part, running queued IntentServices and
 * main-looper work until none remain. Results are read back from the recorded broadcasts.
 */
package com.torbevio.musikkoplo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body served for every non-HTML path; comparing the downloaded file against it proves the
     * file holds the server's body unchanged.
     */
    private final byte[] audio = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
    private HttpServer server;
    private String baseUri;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Serves audio/mpeg for any path, text/html for *.html and 404 for missing.*
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A 404 still carries the audio body, so only the status makes the download of
            // missing.mp3 fail.
            exchange.sendResponseHeaders(path.contains("missing.") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        baseUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Each test gets a new service; createService also makes AsyncTasks run inline.
        service = HostExample.createService();
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * For example, action("DOWNLOAD", "FROM_URI", uri) gives action
     * com.torbevio.musikkoplo.AudioCache.action.DOWNLOAD with uri as the extra
     * com.torbevio.musikkoplo.extra.FROM_URI.
     */
    private static Intent action(String name, String extra, String value) {
        Intent intent = new Intent("com.torbevio.musikkoplo.AudioCache.action." + name);
        intent.putExtra("com.torbevio.musikkoplo.extra." + extra, value);
        return intent;
    }

    /**
     * Returns the newest broadcast with the given AudioCache action, or null. Searching a reversed
     * copy finds the latest first, so a later step sees its own broadcast rather than an earlier
     * one with the same action.
     */
    private static Intent lastBroadcast(String name) {
        final List<Intent> sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        Collections.reverse(sent);
        for (Intent intent : sent) {
            if (intent.getAction().equals("com.torbevio.musikkoplo.AudioCache.broadcast." + name))
                return intent;
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsAndReadsItems() {
        // The binder from onBind hands out the service itself, which is used here only through
        // CacheStore.
        final CacheStore store = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<>();
        store.setListener((id, status) -> heard.add(id + " " + status));
        final String uri = "http://host/music/a.mp3";

        store.setItemStatus(uri, CacheItem.Status.QUEUED);
        store.setItemPath(uri, "/music/a.mp3");

        // The listener holding exactly one entry shows that setItemPath neither notifies nor
        // changes the status.
        final Intent change = lastBroadcast("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.torbevio.musikkoplo.extra.STATUS"));
        assertEquals(uri, change.getStringExtra("com.torbevio.musikkoplo.extra.FILE"));
        assertEquals(Collections.singletonList(uri + " QUEUED"), heard);
        assertEquals(CacheItem.Status.QUEUED, store.getItem(uri).getStatus());
        assertEquals("/music/a.mp3", store.getItemPath(uri));
        // The temp path is the cache directory joined with the URI's last segment, here "a.mp3".
        assertEquals(new File(store.getCacheDirectory(), "a.mp3").getPath(), store.getItemTempPath(uri));
        // An unknown URI is not made up by reading it
        assertEquals(CacheItem.Status.NONE, store.getItemStatus("http://host/b.mp3"));
        assertEquals("", store.getItemPath("http://host/b.mp3"));
        assertFalse(store.hasItem("http://host/b.mp3"));
    }

    @Test
    public void downloadFetchesFileOnceThenFindsItInCache() throws Exception {
        final String uri = baseUri + "a.mp3";
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", uri), 0, 1);
        // Runs whatever the command started and delivers the pending broadcasts, so the download
        // is finished before the asserts run.
        HostExample.runStartedServices();

        final Intent downloaded = lastBroadcast("DOWNLOADED");
        final String path = downloaded.getStringExtra("com.torbevio.musikkoplo.extra.TO_PATH");
        assertEquals(uri, downloaded.getStringExtra("com.torbevio.musikkoplo.extra.FROM_URI"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItemStatus(uri));
        // The first request must not report a cache hit.
        assertNull(lastBroadcast("ALREADY_IN_CACHE"));

        // A second request for the same URI must answer ALREADY_IN_CACHE with the same path and
        // leave the status READY.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", uri), 0, 2);
        HostExample.runStartedServices();

        assertEquals(path, lastBroadcast("ALREADY_IN_CACHE").getStringExtra("com.torbevio.musikkoplo.extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItemStatus(uri));
    }

    @Test
    public void downloadOfUnacceptableOrMissingFileIsAnError() throws Exception {
        final String page = baseUri + "page.html";
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", page), 0, 1);
        HostExample.runStartedServices();

        // The ERROR for a rejected type is expected to carry the content type in its FILE extra.
        assertTrue(lastBroadcast("ERROR").getStringExtra("com.torbevio.musikkoplo.extra.FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItemStatus(page));
        assertFalse(new File(service.getItemPath(page)).exists());

        final String missing = baseUri + "missing.mp3";
        // The server answers missing.mp3 with 404, which is expected to end as ERROR and not
        // cached.
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", missing), 0, 2);
        HostExample.runStartedServices();

        assertEquals(CacheItem.Status.ERROR, service.getItemStatus(missing));
        assertFalse(service.isCached(missing));
        assertFalse(new File(service.getItemPath(missing)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        final String uri = baseUri + "a.mp3";
        // The file is placed at the temp path and marked cached by hand, so the delete is tested
        // without a download.
        final File file = new File(service.getItemTempPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);
        service.setItemPath(uri, file.getPath());
        service.setItemFlag(uri, true);

        service.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 1);
        HostExample.runStartedServices();

        // DELETED carries both FROM_URI and the deleted path; afterwards the item is no longer
        // cached and its status is READY.
        final Intent deleted = lastBroadcast("DELETED");
        assertEquals(uri, deleted.getStringExtra("com.torbevio.musikkoplo.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.torbevio.musikkoplo.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItemStatus(uri));

        // A delete still running when the service is destroyed ends without the store
        Files.write(file.toPath(), audio);
        service.setItemFlag(uri, true);
        service.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 2);
        // Destroying the service before pending work is delivered: the test passes only if the
        // file still goes and delivering the result afterwards throws nothing.
        service.onDestroy();
        HostExample.runStartedServices();
        assertFalse(file.exists());
    }

    @Test
    public void failedDeleteIsAnErrorNamingThePath() throws Exception {
        final String uri = baseUri + "a.mp3";
        // A folder that holds a file cannot be deleted
        final File folder = new File(service.getCacheDirectory(), "folder");
        folder.mkdirs();
        Files.write(new File(folder, "inside").toPath(), audio);
        // The item's path points at the non-empty folder, so File.delete returns false.
        service.setItemPath(uri, folder.getPath());
        service.setItemFlag(uri, true);

        service.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 1);
        HostExample.runStartedServices();

        final Intent error = lastBroadcast("ERROR");
        assertEquals(uri, error.getStringExtra("com.torbevio.musikkoplo.extra.FILE"));
        // The message must be "Unable to delete file " followed by the path, and the item must
        // stay cached with no DELETED sent.
        assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra("com.torbevio.musikkoplo.extra.ERROR_MESSAGE"));
        assertTrue(service.isCached(uri));
        assertNull(lastBroadcast("DELETED"));
    }

    @Test
    public void savedCacheLoadsIntoFreshServiceWhichSavesItBackOnDestroy() throws Exception {
        final String uri = baseUri + "a.mp3";
        // All four item fields are set to non-default values so each one is checked after the
        // round trip.
        service.setItemStatusAndProgress(uri, 100, CacheItem.Status.DOWNLOADED);
        service.setItemPath(uri, "/music/a.mp3");
        service.setItemFlag(uri, true);

        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "test.dat"), 0, 1);
        // A load asked for during the save waits for it
        service.onStartCommand(action("LOAD_CACHE", "FILENAME", "test.dat"), 0, 2);
        // Only AudioCacheSaver may have started; the load requested during the save must not have
        // started yet.
        final List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        // Running the saver lets the held load go ahead, so both SAVED and LOADED follow.
        HostExample.runStartedServices();
        assertEquals("test.dat", lastBroadcast("SAVED").getStringExtra("com.torbevio.musikkoplo.extra.FILENAME"));
        assertEquals("test.dat", lastBroadcast("LOADED").getStringExtra("com.torbevio.musikkoplo.extra.FILENAME"));

        // A second service shares the app's file storage, so it can load the test.dat written
        // through the first.
        final AudioCacheService fresh = HostExample.createService();
        fresh.onStartCommand(action("LOAD_CACHE", "FILENAME", "test.dat"), 0, 1);
        HostExample.runStartedServices();

        final CacheItem item = fresh.getItem(uri);
        assertTrue(item.isCached());
        assertEquals("/music/a.mp3", item.getPath());
        assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
        assertEquals(100, item.getProgress());

        // Destroying a service that loaded test.dat is expected to start AudioCacheSaver with the
        // same FILENAME.
        fresh.onDestroy();
        final Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals("test.dat", save.getStringExtra("com.torbevio.musikkoplo.extra.FILENAME"));
    }

    @Test
    public void loadOfMissingFileIsCancelled() throws Exception {
        // No nothing.dat exists, so the load must end as CANCELLED carrying FILENAME, with no
        // LOADED.
        service.onStartCommand(action("LOAD_CACHE", "FILENAME", "nothing.dat"), 0, 1);
        HostExample.runStartedServices();

        assertEquals("nothing.dat", lastBroadcast("CANCELLED").getStringExtra("com.torbevio.musikkoplo.extra.FILENAME"));
        assertNull(lastBroadcast("LOADED"));
    }
}
