/*
 * Robolectric tests drive three IntentService playlist managers only through SAVE, LOAD, EXPAND
 * and CANCEL intents. They judge each manager by its local broadcasts and by the static current
 * playlist it exposes. start() builds the service and derives its action and broadcast prefix from
 * the class name, post() hands over intents with rising start ids, and finish() runs the worker
 * loopers before the main looper so the broadcasts reach received. Playlists are filled and
 * compared by reflection over their public fields, so added fields are covered as well. The static
 * current playlists are cleared before each test because they are not tied to any one service
 * instance.
 */
package com.MiveNix.myapp;

import static com.MiveNix.myapp.Audioplayer_1617872739_3decc485d6_PlaylistManager.createLoadIntent;
import static com.MiveNix.myapp.Audioplayer_1617872739_3decc485d6_PlaylistManager.getCurrentPlaylist;
import static com.MiveNix.myapp.Audioplayer_1617872739_3decc485d6_PlaylistManager.getStatus;
import static com.MiveNix.myapp.Audioplayer_1617872739_3decc485d6_PlaylistManager.setCurrentPlaylist;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Drives the three PlaylistManagers by Intents, as a player would, and reads their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * All three managers share this extra-key prefix; only the action and broadcast names differ
     * per manager.
     */
    private static final String EXTRA = "com.MiveNix.myapp.PlaylistManager.extra.";
    /** A player's template for EXPAND: files, titles, descriptions, track types. */
    private static final int[] ARRAYS_7AB = {R.array.Audioplayer_1617872739_7ab35a8255_files,
            R.array.Audioplayer_1617872739_7ab35a8255_titles,
            R.array.Audioplayer_1617872739_7ab35a8255_descriptions,
            R.array.Audioplayer_1617872739_7ab35a8255_track_types};
    /**
     * Same order as ARRAYS_7AB, since expand() reads index 0 as files through index 3 as track
     * types.
     */
    private static final int[] ARRAYS_913 = {R.array.Audioplayer_1617872739_913ec4923c_files,
            R.array.Audioplayer_1617872739_913ec4923c_titles,
            R.array.Audioplayer_1617872739_913ec4923c_descriptions,
            R.array.Audioplayer_1617872739_913ec4923c_track_types};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Set by start() and destroyed in stop(), so every test has to call start() first.
     */
    private ServiceController<? extends IntentService> controller;
    private String prefix;
    /**
     * Incremented by every post() so each command gets a new start id, as the system would give.
     */
    private int startId;

    @Before
    public void clearCurrentPlaylists() {
        // Resets the statics each manager reads and writes, so every test begins with no current
        // playlist.
        setCurrentPlaylist(null);
        Audioplayer_1617872739_913ec4923c_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1617872739_7ab35a8255_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void stop() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void start(Class<? extends IntentService> manager) {
        // A class named X_PlaylistManager gives com.MiveNix.myapp.X.PlaylistManager., so
        // Audioplayer_1617872739_3decc485d6_PlaylistManager becomes
        // com.MiveNix.myapp.Audioplayer_1617872739_3decc485d6.PlaylistManager.
        prefix = "com.MiveNix.myapp."
                + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() here; commands arrive later through post().
        controller = Robolectric.buildService(manager).create();
    }

    private void post(Intent... intents) {
        for (Intent intent : intents) {
            // startCommand queues the intent for the service's worker, and nothing runs there
            // until finish() idles that looper.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Lets the worker handle what was posted and delivers the broadcasts; returns them. */
    private List<Intent> finish() {
        // Cleared before idling, so only the broadcasts of this batch are returned.
        received.clear();
        // Worker loopers run first so their broadcasts are queued, then the main looper delivers
        // them to the receiver.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Copied so that a later clear does not empty the list already returned.
        return new ArrayList<>(received);
    }

    private List<Intent> send(Intent... intents) {
        post(intents);
        return finish();
    }

    private Intent action(String name, String filename) {
        // The filename may be null, which is how CANCEL is sent.
        return new Intent(prefix + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(int[] arrays) {
        // Puts the four array resource ids under their keys in the order files, titles,
        // descriptions, track types.
        return new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
    }

    private void assertBroadcast(Intent broadcast, String name, String status) {
        assertEquals(prefix + "broadcast." + name, broadcast.getAction());
        // A null status asserts that the broadcast carries no STATUS extra.
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    /** The named fields of the playlists are equal; with no names, all, each track's too. */
    private static void assertFields(Playlist expected, Playlist actual, String... names)
            throws Exception {
        // getFields returns only public fields; with no names every non-List one is compared and
        // the tracks follow below, while with names only those listed are compared.
        for (Field field : Playlist.class.getFields()) {
            if (names.length == 0 ? field.getType() != List.class
                    : Arrays.asList(names).contains(field.getName())) {
                assertEquals(field.getName(), field.get(expected), field.get(actual));
            }
        }
        if (names.length == 0) {
            // Tracks are compared by count, then each public AudioItem field at the same index.
            assertEquals(expected.tracks.size(), actual.tracks.size());
            for (int i = 0; i < expected.tracks.size(); i++) {
                for (Field field : AudioItem.class.getFields()) {
                    assertEquals(field.get(expected.tracks.get(i)), field.get(actual.tracks.get(i)));
                }
            }
        }
    }

    /** Every property set, each to its own value, and two tracks. */
    private static Playlist sample() throws Exception {
        Playlist playlist = new Playlist();
        int value = 1;
        // Gives each field a distinct value from one counter: a String becomes its name plus the
        // counter, so a field named title reached third gets title3; an int gets the counter and
        // any other non-List field a boxed long.
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class) {
                field.set(playlist, field.getName() + value++);
            } else if (field.getType() != List.class) {
                // The (Object) cast stops the ternary from widening both branches to long, so int
                // fields get an Integer and field.set accepts it.
                field.set(playlist, field.getType() == int.class ? value++ : (Object) (long) value++);
            }
        }
        // Two tracks with different values, so order and every track field count in the
        // comparison.
        playlist.tracks.add(new AudioItem("One", "https://example.com/1.mp3", "first", "mp3"));
        playlist.tracks.add(new AudioItem("Two", "https://example.com/2.ogg", "second", "ogg"));
        return playlist;
    }

    /**
     * EXPANDs the base with the player's arrays, saving it, then LOADs the file back into a cleared
     * current playlist, which it returns.
     */
    private Playlist expandSaveAndLoad(int[] arrays, Playlist base, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent) throws Exception {
        setCurrent.accept(base);
        // One EXPAND with a filename and SAVE_AFTER_EXPANDING must give two broadcasts in order:
        // expanded, then saved.
        List<Intent> b = send(expand(arrays).putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertBroadcast(b.get(0), "PLAYLIST_EXPANDED", null);
        // The expanded playlist keeps the base's id.
        assertEquals(base.id, b.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(b.get(1), "PLAYLIST_SAVED", null);
        Playlist expanded = current.get();
        // The manager also hands the very same expanded playlist to AudioService.
        assertSame(expanded, AudioService.playlist);
        String[][] template = new String[4][];
        for (int i = 0; i < 4; i++) {
            template[i] = app.getResources().getStringArray(arrays[i]);
        }
        // There is one track per entry of the files array, and track i is built from entry i of
        // each of the four arrays, so the base's own tracks are not kept.
        assertEquals(template[0].length, expanded.tracks.size());
        for (int i = 0; i < template[0].length; i++) {
            AudioItem track = expanded.tracks.get(i);
            // Joining the four strings checks all of a track's fields in one assertion: location,
            // title, description and type against files, titles, descriptions and track_types at
            // i.
            assertEquals(template[0][i] + template[1][i] + template[2][i] + template[3][i],
                    track.location + track.title + track.description + track.type);
        }
        // With no current playlist, the LOAD below proves the file alone restores it.
        setCurrent.accept(null);
        b = send(action("LOAD", "expanded"));
        assertBroadcast(b.get(0), "PLAYLIST_LOADED", null);
        // The loaded playlist must match the expanded one in every field, tracks included.
        assertFields(expanded, current.get());
        return current.get();
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        start(Audioplayer_1617872739_3decc485d6_PlaylistManager.class);
        Playlist playlist = sample();
        setCurrentPlaylist(playlist);
        // SAVE writes the current playlist to a file of that name in the app's files directory.
        List<Intent> b = send(action("SAVE", "saved"));
        assertBroadcast(b.get(0), "PLAYLIST_SAVED", null);
        assertEquals("saved", b.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), "saved").exists());
        assertEquals(PlaylistStatus.SAVED, getStatus(app));

        setCurrentPlaylist(null);
        // createLoadIntent builds a LOAD for the named file, like action() does by hand.
        b = send(createLoadIntent(app, "saved"));
        assertBroadcast(b.get(0), "PLAYLIST_LOADED", null);
        assertEquals(playlist.id, b.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getCurrentPlaylist();
        assertFields(playlist, loaded);
        assertSame(loaded, AudioService.playlist);
        // The stored status is SAVED after the save and FRESH after the load.
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
    }

    @Test
    public void loadRejectsAFileOlderThanTheMaximumAge() throws Exception {
        start(Audioplayer_1617872739_3decc485d6_PlaylistManager.class);
        setCurrentPlaylist(sample());
        send(action("SAVE", "saved"));
        // Sleeping 50 ms makes the file older than the 20 ms the first LOAD allows.
        Thread.sleep(50);
        List<Intent> b = send(action("LOAD", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 20L),
                createLoadIntent(app, "saved"),
                action("LOAD", "saved"));
        // Past the maximum age the answer is NOT_LOADED with status STALE, not an ERROR broadcast.
        assertBroadcast(b.get(0), "PLAYLIST_NOT_LOADED", "STALE");
        // A maximum age of 0 takes any age; without the extra, one day is allowed.
        assertBroadcast(b.get(1), "PLAYLIST_LOADED", null);
        assertBroadcast(b.get(2), "PLAYLIST_LOADED", null);
    }

    @Test
    public void expandAddsThePlayersTracksAndSaves() throws Exception {
        start(Audioplayer_1617872739_3decc485d6_PlaylistManager.class);
        Playlist loaded = expandSaveAndLoad(ARRAYS_7AB, sample(),
                Audioplayer_1617872739_3decc485d6_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1617872739_3decc485d6_PlaylistManager::setCurrentPlaylist);
        // These fields of the base must come through expanding, saving and loading unchanged.
        assertFields(sample(), loaded, "id", "name", "metadata", "lastModified", "title",
                "description");
    }

    @Test
    public void errorsAreBroadcastWithTheirStatus() throws Exception {
        start(Audioplayer_1617872739_3decc485d6_PlaylistManager.class);
        // A file that holds no playlist, for the LOAD of broken below.
        try (OutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Five commands in one batch, answered in order: missing file, empty name, unreadable
        // file, then EXPAND and SAVE with no current playlist.
        List<Intent> b = send(action("LOAD", "missing"), action("LOAD", ""),
                action("LOAD", "broken"), expand(ARRAYS_7AB), action("SAVE", "saved"));
        assertBroadcast(b.get(0), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        // An empty filename is reported as ERROR, unlike a missing or unreadable file, which gives
        // NOT_LOADED.
        assertBroadcast(b.get(1), "ERROR", "ERROR_LOADING");
        assertBroadcast(b.get(2), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        assertBroadcast(b.get(3), "ERROR", "ERROR_EXPANDING");
        assertBroadcast(b.get(4), "ERROR", "ERROR_SAVING");
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancelStopsALoadAndAnExpandThatAreUnderWay() throws Exception {
        start(Audioplayer_1617872739_3decc485d6_PlaylistManager.class);
        Playlist playlist = sample();
        setCurrentPlaylist(playlist);
        send(action("SAVE", "saved"));
        Looper worker = null;
        // The worker looper is found by its thread name, which contains the manager's suffix.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("3decc485d6")) {
                worker = looper;
            }
        }
        // The worker is busy while the CANCEL arrives.
        shadowOf(worker).pause();
        // All three queue behind the paused worker, so the CANCEL is already waiting when LOAD and
        // EXPAND start.
        post(action("LOAD", "saved"), expand(ARRAYS_7AB), action("CANCEL", null));
        shadowOf(worker).unPause();
        List<Intent> b = finish();
        // Each pending command reports its own cancelled status, and no load or expand result
        // follows.
        assertBroadcast(b.get(0), "ERROR", "CANCELLED_LOADING");
        assertBroadcast(b.get(1), "ERROR", "CANCELLED_EXPANDING");
        assertEquals(2, b.size());
        // The stored status is the one from the last cancelled operation, the EXPAND.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
        // Neither the cancelled LOAD nor the cancelled EXPAND replaces the current playlist.
        assertSame(playlist, getCurrentPlaylist());
    }

    @Test
    public void manager913ec4923cExpandsSavesAndLoads() throws Exception {
        start(Audioplayer_1617872739_913ec4923c_PlaylistManager.class);
        Playlist loaded = expandSaveAndLoad(ARRAYS_913, sample(),
                Audioplayer_1617872739_913ec4923c_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1617872739_913ec4923c_PlaylistManager::setCurrentPlaylist);
        // This manager keeps a different set of fields across expand, save and load than the other
        // two.
        assertFields(sample(), loaded, "id", "name", "category", "album", "artist", "genre");
    }

    @Test
    public void manager7ab35a8255ExpandsSavesAndLoads() throws Exception {
        start(Audioplayer_1617872739_7ab35a8255_PlaylistManager.class);
        Playlist loaded = expandSaveAndLoad(ARRAYS_7AB, sample(),
                Audioplayer_1617872739_7ab35a8255_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1617872739_7ab35a8255_PlaylistManager::setLoadedPlaylist);
        assertFields(sample(), loaded, "id", "imageResId", "offset", "gapDuration", "trackDuration",
                "nowPlayingMessage");
    }

    @Test
    public void manager7ab35a8255ReportsAFileWithAnUnknownClassAsAnError() throws Exception {
        start(Audioplayer_1617872739_7ab35a8255_PlaylistManager.class);
        // A playlist file whose class has since been renamed: reading it finds no class.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Laid out as a playlist file is read here: a long timestamp, then the Playlist
            // object.
            out.writeLong(System.currentTimeMillis());
            out.writeObject(new Playlist());
        }
        // ISO_8859_1 maps each byte to one char and back, so only the class-name bytes change;
        // both names have equal length, so no length field in the stream goes stale.
        String renamed = new String(bytes.toByteArray(), ISO_8859_1)
                .replace("myapp.Playlist", "myapp.Playlisx");
        try (OutputStream out = app.openFileOutput("renamed", Context.MODE_PRIVATE)) {
            out.write(renamed.getBytes(ISO_8859_1));
        }
        List<Intent> b = send(action("LOAD", "renamed"));
        assertBroadcast(b.get(0), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        // A failed load must also clear the loading-or-expanding flag.
        assertFalse(Audioplayer_1617872739_7ab35a8255_PlaylistManager.isLoadingOrExpanding(app));
    }
}
