/*
 * Runs playlist load, expand, save and cancel requests on a background worker, one request at a
 * time. Each request's outcome is recorded as a PlaylistStatus in a volatile field and in private
 * shared preferences, and posted as a local broadcast. The status is persisted so that the static
 * helpers can read it from any ContextWrapper. The playlist being worked on lives in a static
 * field: a successful load or expand replaces it, and expand and save read it, so one of those or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand, which stops
 * the running store or builder and sets a flag that onHandleIntent checks once the work returns.
 */
package com.MiveNix.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} used to load, expand and save playlists, per the
 * requested action. The outcome of each operation is stored in the shared
 * preferences and posted as a local broadcast.
 */
public class Audioplayer_1617872739_3decc485d6_PlaylistManager extends IntentService {

    /**
     * The action name for an {@link Intent} to load a playlist.
     */
    public static final String ACTION_LOAD =
            "com.MiveNix.myapp.Audioplayer_1617872739_3decc485d6.PlaylistManager.action.LOAD";

    /**
     * The action name for an {@link Intent} to expand the current playlist
     * from the string array resources given in the extras.
     */
    public static final String ACTION_EXPAND =
            "com.MiveNix.myapp.Audioplayer_1617872739_3decc485d6.PlaylistManager.action.EXPAND";

    /**
     * The action name for an {@link Intent} to save the current playlist.
     */
    public static final String ACTION_SAVE =
            "com.MiveNix.myapp.Audioplayer_1617872739_3decc485d6.PlaylistManager.action.SAVE";

    /**
     * The action name for an {@link Intent} to request cancellation of a
     * playlist load or expand operation.
     */
    public static final String ACTION_CANCEL =
            "com.MiveNix.myapp.Audioplayer_1617872739_3decc485d6.PlaylistManager.action.CANCEL";

    /**
     * Prefix for every broadcast action posted here, such as the prefix followed by
     * "broadcast.ERROR". Extras use a different prefix,
     * "com.MiveNix.myapp.PlaylistManager.extra.", so receivers must match each one exactly.
     */
    public static String getPackagePrefix() {
        return "com.MiveNix.myapp.Audioplayer_1617872739_3decc485d6.PlaylistManager.";
    }

    /**
     * Static, so it outlives a single service instance and is shared with the static accessors;
     * expand and save read it, and load and expand overwrite it on success.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1617872739_3decc485d6_PlaylistManager() {
        super("Audioplayer_1617872739_3decc485d6_PlaylistManager");
    }

    /**
     * The in-memory copy of the last status set. broadcastError and the not-loaded broadcast read
     * it after setStatus has run on the worker, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets the current playlist, which is the one expanded or saved by the
     * corresponding actions.
     * @param playlist the playlist to be expanded, or to be saved.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1617872739_3decc485d6_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by saveStatus under the same preference name and key, and falls
     * back to UNKNOWN when the preferences or the key are absent. valueOf throws
     * IllegalArgumentException if the stored string is not a constant's name. Nothing in this
     * class clears the key, so the last status written stays readable across service instances.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.MiveNix.myapp.Audioplayer_1617872739_3decc485d6.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Builds an explicit intent for this service. The caller still has to start the service with
     * it for the load to run.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617872739_3decc485d6_PlaylistManager.class);
        intent.putExtra("com.MiveNix.myapp.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the age check.
        intent.putExtra("com.MiveNix.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status again on each call rather than using the
     * instance field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by onStartCommand on the main thread. Nothing here resets it, so once set it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Both are created on the worker thread and held in fields so that onStartCommand and
     * onDestroy, on the main thread, can stop work still in progress.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Returns null whenever there is nothing usable: on a stop, a failed read, a stale file, a
     * missing file or an IOException. Every case except the stop also sets a status. Example with
     * the default one-day limit: a file saved two days ago gives an age of 172800000 ms, which
     * exceeds 86400000, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned before load() starts so that a cancel arriving meanwhile can set its stopMode.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before the load, so the time the load itself takes does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A stop comes from stopMode, set by onStartCommand or onDestroy. No status is set
                // for it here; the caller reports the cancellation. A failed read is ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Loading was stopped or failed; nothing to return.
                    if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - playlistStore.savedTimeMillis;
                    // A negative age, meaning a saved time later than now, also counts as stale. A
                    // maximum of 0 or less accepts any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
     * broadcast and nothing is written. Otherwise the playlist is wrapped in a new store and
     * saved, and the result is reported as SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves the store running, so a save is not
            // stopped part way.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first, so a broadcastError that follows reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        String prefName = "com.MiveNix.myapp.Audioplayer_1617872739_3decc485d6.PlaylistManager";
        SharedPreferences sharedPref = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so once it returns, getStatus on another thread
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent evt = new Intent();
        evt.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        evt.addCategory(Intent.CATEGORY_DEFAULT);
        evt.putExtra("com.MiveNix.myapp.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(evt);
    }

    /**
     * The STATUS extra comes from the field, so callers set the status before calling this.
     * Filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent evt = new Intent();
        evt.setAction(getPackagePrefix() + "broadcast.ERROR");
        evt.addCategory(Intent.CATEGORY_DEFAULT);
        evt.putExtra("com.MiveNix.myapp.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            evt.putExtra("com.MiveNix.myapp.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            evt.putExtra("com.MiveNix.myapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(evt);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent posts any broadcast; onCreate runs before the worker
        // handles the first intent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending store is told to stop unless a save is in progress. The builder is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.MiveNix.myapp.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.MiveNix.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null result, because loadPlaylist returns
                    // null on a stop without setting any status.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The STATUS extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                        Intent evt = new Intent();
                        evt.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        evt.addCategory(Intent.CATEGORY_DEFAULT);
                        evt.putExtra("com.MiveNix.myapp.PlaylistManager.extra.STATUS", status.name());
                        evt.putExtra("com.MiveNix.myapp.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(evt);
                    } else {
                        if (playlist != null) {
                            Intent evt = new Intent();
                            evt.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                            evt.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            evt.putExtra("com.MiveNix.myapp.PlaylistManager.extra.FILENAME", filename);
                            evt.putExtra("com.MiveNix.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(evt);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                // Expanding needs a current playlist from an earlier load or from
                // setCurrentPlaylist.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = basePlaylist.id;
                    // All four ids must be supplied. A missing one reads as 0, which is not a
                    // valid resource id for getStringArray.
                    int filesResId = intent.getIntExtra("com.MiveNix.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.MiveNix.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.MiveNix.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.MiveNix.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.MiveNix.myapp.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag to be true and a filename that is not empty. A null
                    // filename passes this test, but savePlaylist then rejects it as ERROR_SAVING.
                    boolean toBeSaved = !("".equals(filename))
                            && intent.getBooleanExtra("com.MiveNix.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist workingPlaylist = null;
                    // A cancel received before this request started stops it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the tracks are added, so a cancel can
                            // reach the builder while it works.
                            playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy the base playlist's properties to the builder
                                playlistBuilder.metadata = basePlaylist.metadata;
                                playlistBuilder.lastModified = basePlaylist.lastModified;
                                playlistBuilder.title = basePlaylist.title;
                                playlistBuilder.description = basePlaylist.description;
                                // The four arrays are passed together, each filled from its own
                                // resource.
                                workingPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Builder cancellation takes precedence over whatever build returned.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (workingPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before the
                            // PLAYLIST_EXPANDED broadcast is sent.
                            AudioService.onPlaylistExpanded(workingPlaylist);
                            if (workingPlaylist != null) {
                                Intent evt = new Intent();
                                evt.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                                evt.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes the current one.
                                currentPlaylist = workingPlaylist;
                                evt.putExtra("com.MiveNix.myapp.PlaylistManager.extra.PLAYLIST_ID", workingPlaylist.id);
                                localBroadcastManager.sendBroadcast(evt);
                            }
                            // The expanded broadcast goes out first. The status then moves from
                            // EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                            if (toBeSaved) {
                                savePlaylist(workingPlaylist, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.MiveNix.myapp.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // no-op, handled by onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker's queue, which
     * super.onStartCommand does. A cancel therefore acts at once on work already running, and is
     * still queued afterwards as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here so that it takes effect while
        // onHandleIntent() is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.stopMode = Playlist.PlaylistStore.StopMode.CANCEL;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Asks the whole service to stop, which leads to onDestroy, where any store or
                // builder still running is stopped as well.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
