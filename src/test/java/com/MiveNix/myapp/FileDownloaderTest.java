/*
 * Robolectric tests of the FileDownloader service against a real HTTP server on a free loopback
 * port, with one context each for a full audio file, a 404, an HTML page and a slow file that
 * stalls mid-body. Each test builds a start Intent, runs the service through a ServiceController,
 * then polls the local broadcasts gathered in received until the awaited action appears. It then
 * checks the file on disk and the broadcasts' extras. The release latch holds the slow response
 * after its first 2 MiB until a test or tearDown counts it down, which lets the cancel test act
 * while a transfer is under way.
 */
package com.MiveNix.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.MiveNix.myapp.extra.";
    private static final String BROADCAST = "com.MiveNix.myapp.FileDownloader.broadcast.";
    /**
     * One mebibyte, 1 << 20 = 1,048,576 bytes; the audio body is 5 MiB and the slow context stalls
     * after 2 MiB.
     */
    private static final int MIB = 1 << 20;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] audio = new byte[5 * MIB];
    /**
     * Shared by every context through send; one countDown frees every stalled response, and
     * tearDown calls it so no handler is left waiting out its timeout when the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Collects every broadcast in arrival order; tests clear it between runs so all() only sees
     * intents from the current run.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String acceptSent;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Gives the buffer varying bytes, so a truncated or shifted copy fails assertArrayEquals.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 31 + i / 7);
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/track.mp3", exchange -> {
            acceptSent = exchange.getRequestHeaders().getFirst("Accept");
            send(exchange, 200, "audio/mpeg", audio.length, audio.length);
        });
        server.createContext("/missing.mp3", exchange -> send(exchange, 404, "text/plain", 0, 0));
        // Declares 20 bytes of text/html, taken from audio, so the MIME-type check has a response
        // to reject.
        server.createContext("/page.mp3", exchange -> send(exchange, 200, "text/html; charset=utf-8", 20, 20));
        // Declares the full 5 MiB length but sends only 2 MiB before waiting on release.
        server.createContext("/slow.mp3", exchange -> send(exchange, 200, "audio/mpeg", audio.length, 2 * MIB));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all appear in the filter to match, so broadcasts carrying
        // CATEGORY_DEFAULT are only received with it added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) filter.addAction(BROADCAST + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        release.countDown();
        server.stop(0);
    }

    /** Sends the first {@code before} bytes, waits for {@link #release}, then the rest. */
    private void send(HttpExchange exchange, int status, String type, int length, int before) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // HttpServer takes -1 as no body, so a length of 0 is sent that way; a positive length
        // becomes Content-Length.
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(audio, 0, before);
            out.flush();
            // Only the slow context has before < length; every other context writes its whole body
            // at once.
            if (before < length) {
                // Waits at most ten seconds, then writes the rest even if never released.
                release.await(10, TimeUnit.SECONDS);
                out.write(audio, before, length - before);
            }
        } catch (IOException | InterruptedException clientGone) {
        }
    }

    private Intent download(String path, String toPath) {
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", base + path)
                .putExtra(EXTRA + "TO_PATH", toPath);
    }

    private ServiceController<FileDownloader> start(Intent intent, String awaited) throws InterruptedException {
        // Start id 1 hands the intent to the service, whose work runs off the test thread, so the
        // call waits for the awaited broadcast before returning.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        await(awaited, 1);
        return controller;
    }

    /** Lets the worker thread run and delivers its broadcasts until {@code count} of action came. */
    private void await(String action, int count) throws InterruptedException {
        // Ten-second deadline; each pass sleeps 5 ms so the worker can progress, then idles the
        // main looper so queued broadcasts reach the receiver.
        long end = System.currentTimeMillis() + 10000;
        while (all(action).size() < count) {
            assertTrue("no " + action, System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String error() {
        // Reads the message of the first ERROR; callers clear received beforehand, so it belongs
        // to the current download.
        return all("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE");
    }

    private List<Intent> all(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + action).equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    @Test
    public void downloadsUrlIntoFolderAndReportsEachStep() throws Exception {
        File to = new File(folder.getRoot(), "track.mp3");
        // TO_PATH is a folder here, so the file is named track.mp3 after the last segment of the
        // URL path.
        start(download("/audio/track.mp3", folder.getRoot().getPath()).putExtra(EXTRA + "ACCEPT_HEADER", "audio/*"), "DOWNLOADED");

        assertArrayEquals(audio, Files.readAllBytes(to.toPath()));
        assertEquals("audio/*", acceptSent);
        assertEquals(to.getAbsolutePath(), all("DOWNLOADING").get(0).getStringExtra(EXTRA + "TO_PATH"));
        Intent first = all("PROGRESS").get(0);
        // The first report comes at 2 MiB of the 5 MiB even though the server sends the whole body
        // at once, so progress is not sent for every buffer read.
        assertEquals(2 * MIB, first.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(audio.length, first.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        Intent done = all("DOWNLOADED").get(0);
        assertEquals(base + "/audio/track.mp3", done.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(to.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));

        // OVERWRITE false keeps the file there and reports it downloaded without fetching it
        Files.write(to.toPath(), new byte[] {1, 2, 3});
        received.clear();
        // TO_PATH now names the existing file itself instead of its folder.
        start(download("/audio/track.mp3", to.getPath()).putExtra(EXTRA + "OVERWRITE", false), "DOWNLOADED");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(to.toPath()));
        // With received cleared, no DOWNLOADING shows that no transfer was started.
        assertTrue(all("DOWNLOADING").isEmpty());
    }

    @Test
    public void failuresReportErrorAndLeaveNoFile() throws Exception {
        File missing = new File(folder.getRoot(), "missing.mp3");
        start(download("/missing.mp3", missing.getPath()), "ERROR");
        // The error message carries the HTTP status code.
        assertTrue(error().contains("404"));
        assertFalse(missing.exists());

        File page = new File(folder.getRoot(), "page.mp3");
        received.clear();
        start(download("/page.mp3", page.getPath())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))), "ERROR");
        assertTrue(error().contains("text/html"));
        assertFalse(page.exists());

        received.clear();
        // Without FROM_URI the service must fail with the invalid-parameters string and never
        // report DOWNLOADED.
        start(new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "TO_PATH", folder.getRoot().getPath()), "ERROR");
        assertEquals(app.getString(R.string.error_invalid_parameters), error());
        assertTrue(all("DOWNLOADED").isEmpty());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File to = new File(folder.getRoot(), "slow.mp3");
        // Waiting for PROGRESS means at least the first 2 MiB arrived while the server still holds
        // the rest.
        ServiceController<FileDownloader> controller = start(download("/slow.mp3", to.getPath()), "PROGRESS");

        // A second command, start id 2, on the same service carries the CANCEL action and the URI
        // of the transfer to stop.
        controller.withIntent(new Intent(app, FileDownloader.class)
                .setAction("com.MiveNix.myapp.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", base + "/slow.mp3")).startCommand(0, 2);
        await("CANCELLED", 1);
        assertEquals(base + "/slow.mp3", all("CANCELLED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        // The service must stop itself after handling the cancel.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();

        // the transfer stops after its next chunk and reports no DOWNLOADED
        int progress = all("PROGRESS").size();
        release.countDown();
        // A second CANCELLED is expected once the freed transfer notices the cancel.
        await("CANCELLED", 2);
        assertEquals(progress, all("PROGRESS").size());
        assertTrue(all("DOWNLOADED").isEmpty());
        // length() is 0 for a missing file, so this holds whether a partial file was kept or
        // removed.
        assertTrue(to.length() < audio.length);
    }
}
