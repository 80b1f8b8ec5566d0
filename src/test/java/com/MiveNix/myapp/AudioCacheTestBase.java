/*
 * Gives the cache tests a running AudioCacheService and a local HTTP server, and lets them drive
 * the service by Intents and wait on its broadcasts. Before each test the server starts on a free
 * port, a receiver starts recording the AudioCache broadcasts and FileDownloader's CANCELLED, and
 * newService builds and binds the service. After each test, everything that was started is
 * destroyed. command sends an action, await runs the started services and the main looper until a
 * condition holds or ten seconds pass, and last and has search the recorded broadcasts.
 */
package com.MiveNix.myapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Runs AudioCacheService as Android would: created from an Intent, the services it starts run
 * from their Intents, local broadcasts delivered on the main looper. Audio comes from a JDK
 * HttpServer on 127.0.0.1, which records the paths asked for; /missing.mp3 gives 404, and
 * /slow.mp3 answers once gate opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestBase {
    /**
     * Prefix for every extra key; tests append names such as FILENAME or TO_PATH.
     */
    static final String EXTRA = "com.MiveNix.myapp.extra.";
    /**
     * The body returned for every path except /missing.mp3, compared byte for byte with the cached
     * file.
     */
    static final byte[] BODY = "ID3 not really audio, but bytes all the same".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Added to only when the main looper is idled, which await and the Robolectric calls do on the
     * test thread.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Holds /slow.mp3 until counted down. stopAll opens it too, so no server thread is left
     * waiting.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Written from the server's threads while the tests read it, so it is a copy-on-write list.
     */
    final List<String> requested = new CopyOnWriteArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    HttpServer server;
    /**
     * Grows with each startCommand sent to the cache service, so every command gets a new start
     * id.
     */
    int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url reads the chosen port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            try {
                // An interrupt ends the wait early, restores the thread's interrupt flag and still
                // sends an answer.
                if (path.equals("/slow.mp3")) gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean found = !path.equals("/missing.mp3");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(BODY);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction("com.MiveNix.myapp.AudioCache.broadcast." + action);
        filter.addAction("com.MiveNix.myapp.FileDownloader.broadcast.CANCELLED");
        // Lets broadcasts that carry the default category match the filter; intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        newService();
    }

    @After
    public void stopAll() {
        // Opens the gate before shutdown, so a request still held for /slow.mp3 can finish.
        gate.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        for (ServiceController<? extends Service> started : services) started.destroy();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Clears the static cache maps, creates AudioCacheService from an Intent as Android does, and
     * binds to it as a client would.
     */
    @SuppressWarnings("unchecked")
    void newService() throws Exception {
        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        // Sets the static field to null, so each new service starts without cache maps left over
        // from an earlier test or instance.
        cacheMaps.set(null, null);
        Intent intent = new Intent("com.MiveNix.myapp.AudioCache.action.START", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, ++startId);
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent)).getService();
    }

    /** Destroys the service and starts a new one. */
    void restart() throws Exception {
        controller.destroy();
        // Drops start requests left by the old service, so await does not run them for the new
        // one.
        shadowOf(app).clearStartedServices();
        broadcasts.clear();
        newService();
    }

    void command(String action, String extra, String value) {
        Intent intent = new Intent("com.MiveNix.myapp.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + extra, value);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    ServiceController<? extends Service> run(Intent intent) throws ClassNotFoundException {
        // Loads the service class named by the Intent's component, so any service the cache
        // service starts can be run here.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Uses start id 1, because each controller built here is a new service.
        ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(started);
        return started;
    }

    /** Runs the services started so far and delivers their broadcasts until done holds. */
    void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every service started since the last pass, then idles the main looper so their
            // broadcasts reach the receiver, and only then checks done.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) run(started);
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Fails, printing the broadcasts so far, once ten seconds have passed.
            assertTrue("timed out; broadcasts: " + broadcasts, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith(".broadcast." + action)) found = intent;
        return found;
    }

    boolean has(String action) {
        return last(action) != null;
    }

    void download(String url) throws Exception {
        command("DOWNLOAD", "FROM_URI", url);
        await(() -> has("DOWNLOADED"));
    }
}
